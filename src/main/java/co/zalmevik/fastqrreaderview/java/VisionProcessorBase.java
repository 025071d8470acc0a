/*
 * Runs camera frames, bitmaps or media images through a detector that subclasses supply, one
 * detection at a time. Each process overload turns its input into a FirebaseVisionImage, plus
 * frame metadata where it can, and hands both to one private routine. That routine starts the
 * detector's task and registers success and failure listeners. The shared throttle flag drops any
 * input that arrives while a detection is pending and is cleared when the task finishes. Because
 * the flag starts set, nothing is processed until some other code clears it.
 */
package co.zalmevik.fastqrreaderview.java;

import android.graphics.Bitmap;
import android.media.Image;

import co.zalmevik.fastqrreaderview.common.FrameMetadata;
import co.zalmevik.fastqrreaderview.common.VisionImageProcessor;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/** Abstract base class for ML Kit frame processors. Subclasses need to implement {@link #onSuccess(T, FrameMetadata)} to define what they want to with the detection results and {@link #detectInImage(FirebaseVisionImage)} to specify the detector object.
 *
 * @param <T> The type of the detected feature.
 */
public abstract class VisionProcessorBase<T> implements VisionImageProcessor {
    // While set, incoming frames are dropped; cleared when a detection finishes.
    public final AtomicBoolean shouldThrottle = new AtomicBoolean(true);
    @Override
    public void process(ByteBuffer data, final FrameMetadata frameMetadata) {
        if (shouldThrottle.get()) {
            return; // Drop frame.
        }
        // The byte buffer is read as NV21, with width, height and rotation taken from the caller's
        // frame metadata.
        FirebaseVisionImageMetadata metadata = new FirebaseVisionImageMetadata.Builder().setFormat(FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21).setWidth(frameMetadata.getWidth()).setHeight(frameMetadata.getHeight()).setRotation(frameMetadata.getRotation()).build();
        FirebaseVisionImage image = FirebaseVisionImage.fromByteBuffer(data, metadata);
        detectInVisionImage(image, frameMetadata);
    }
    @Override
    public void process(Bitmap bitmap) {
        if (shouldThrottle.get()) {
            return; // Drop frame.
        }
        FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(bitmap);
        // A bitmap carries no frame metadata, so the subclass's onSuccess receives null for it.
        detectInVisionImage(image, null);
    }
    @Override
    public void process(Image image, int rotation) {
        if (shouldThrottle.get()) {
            return; // Drop frame.
        }
        // This metadata holds only width and height; rotation goes straight to fromMediaImage
        // instead.
        FrameMetadata metadata = new FrameMetadata.Builder().setWidth(image.getWidth()).setHeight(image.getHeight()).build();
        FirebaseVisionImage firebaseVisionImage = FirebaseVisionImage.fromMediaImage(image, rotation);
        detectInVisionImage(firebaseVisionImage, metadata);
    }
    @Override
    public void stop() {
    }
    private void detectInVisionImage(FirebaseVisionImage image, final FrameMetadata metadata) {
        detectInImage(image).addOnSuccessListener(new OnSuccessListener<T>() {
            @Override
            public void onSuccess(T results) {
                // The flag is cleared before the subclass callback runs, which opens the gate for
                // the next frame.
                shouldThrottle.set(false);
                VisionProcessorBase.this.onSuccess(results, metadata);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                shouldThrottle.set(false);
                VisionProcessorBase.this.onFailure(e);
            }
        });
        // The flag is set after the listeners are attached, so later frames are dropped until one
        // of them clears it.
        shouldThrottle.set(true);
    }
    protected abstract Task<T> detectInImage(FirebaseVisionImage image);
    protected abstract void onSuccess(T results, FrameMetadata frameMetadata);
    protected abstract void onFailure(Exception e);
}
