/*
 * Robolectric tests of VisionProcessorBase through Processor, a subclass that records each image
 * sent to detection, each result with its metadata, and each failure. Every detection returns the
 * task of a fresh TaskCompletionSource, so the test decides when and how it completes and then
 * idles the main looper so the completion listeners run. The tests check that each frame form
 * reaches detection, that frames are dropped while shouldThrottle is set or a detection is
 * pending, and that a failure clears the throttle.
 */
package co.zalmevik.fastqrreaderview.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Looper;

import co.zalmevik.fastqrreaderview.common.FrameMetadata;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VisionProcessorBaseTest {

    /** A QR reader's processor: each frame gets a detection that the test completes. */
    static class Processor extends VisionProcessorBase<String> {
        final List<FirebaseVisionImage> detected = new ArrayList<>();
        final List<FrameMetadata> succeeded = new ArrayList<>();
        final List<String> results = new ArrayList<>();
        final List<Exception> failures = new ArrayList<>();
        /**
         * Replaced by each detectInImage call, so finish and setException complete only the latest
         * detection; null until a frame first gets through.
         */
        TaskCompletionSource<String> detection;

        @Override
        protected Task<String> detectInImage(FirebaseVisionImage image) {
            detected.add(image);
            detection = new TaskCompletionSource<>();
            return detection.getTask();
        }

        @Override
        protected void onSuccess(String result, FrameMetadata frameMetadata) {
            results.add(result);
            succeeded.add(frameMetadata);
        }

        @Override
        protected void onFailure(Exception e) {
            failures.add(e);
        }

        /**
         * Completes the pending detection, then runs the main looper's queued work, where the
         * task's listeners are delivered, so onSuccess has run by the time this returns.
         */
        void finish(String result) {
            detection.setResult(result);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * An Image that reports YUV_420_888 and the given size but has no planes and a no-op close.
     */
    private static Image mediaImage(final int width, final int height) {
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return new Plane[0]; }
            @Override public void close() { }
        };
    }

    @Test
    public void eachKindOfFrameReachesTheDetectorAndItsResultOnSuccess() {
        Processor processor = new Processor();
        // A new processor starts throttled, as framesAreDroppedWhileThrottled shows, so the flag
        // is cleared before any frame is sent.
        processor.shouldThrottle.set(false);
        FrameMetadata nv21 = new FrameMetadata.Builder().setWidth(4).setHeight(2).setRotation(1).build();

        // 4 * 2 * 3 / 2 = 12 bytes, the size of a 4x2 NV21 frame: 8 luma bytes plus 4 interleaved
        // chroma bytes.
        processor.process(ByteBuffer.allocate(4 * 2 * 3 / 2), nv21);
        // Each frame is finished before the next is sent, because a pending detection makes the
        // next frame be dropped.
        processor.finish("from buffer");
        processor.process(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        processor.finish("from bitmap");
        processor.process(mediaImage(640, 480), 90);
        processor.finish("from image");

        assertEquals(3, processor.detected.size());
        assertEquals(List.of("from buffer", "from bitmap", "from image"), processor.results);
        // The buffer's metadata is expected back as the very same instance, the bitmap frame with
        // none, and the media frame with metadata built from the Image's 640 by 480 size with
        // rotation 0 rather than the 90 passed in.
        assertSame(nv21, processor.succeeded.get(0));
        assertNull(processor.succeeded.get(1));
        assertEquals(640, processor.succeeded.get(2).getWidth());
        assertEquals(480, processor.succeeded.get(2).getHeight());
        assertEquals(0, processor.succeeded.get(2).getRotation());
    }

    @Test
    public void framesAreDroppedWhileThrottled() {
        Processor processor = new Processor();
        Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Dropped, because throttling is on from construction.
        processor.process(frame);
        assertTrue(processor.detected.isEmpty());

        processor.shouldThrottle.set(false);
        processor.process(frame);
        processor.process(frame);
        processor.process(mediaImage(4, 4), 0);
        // Of the three frames sent while the first detection is pending, only that first one
        // reached detectInImage; the media image was dropped as well.
        assertEquals(1, processor.detected.size());
        processor.finish("done");
        // Finishing the detection cleared the throttle, so the next frame reaches detection.
        processor.process(frame);
        assertEquals(2, processor.detected.size());
    }

    @Test
    public void aFailedDetectionReachesOnFailureAndClearsTheThrottle() {
        Processor processor = new Processor();
        processor.shouldThrottle.set(false);
        processor.process(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        Exception failure = new Exception("no code found");
        // Fails the pending detection directly instead of through finish, then idles the main
        // looper so onFailure runs.
        processor.detection.setException(failure);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(failure), processor.failures);
        assertTrue(processor.results.isEmpty());
        assertFalse(processor.shouldThrottle.get());
    }
}
