package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Stand-in for Firebase ML Vision's image, which no registry serves: it keeps the frame it is
 * built from for a detector to read.
 */
public class FirebaseVisionImage {
    private final ByteBuffer buffer;
    private final FirebaseVisionImageMetadata metadata;
    private final Bitmap bitmap;
    private final Image mediaImage;
    private final int rotation;

    private FirebaseVisionImage(ByteBuffer buffer, FirebaseVisionImageMetadata metadata, Bitmap bitmap,
                                Image mediaImage, int rotation) {
        this.buffer = buffer;
        this.metadata = metadata;
        this.bitmap = bitmap;
        this.mediaImage = mediaImage;
        this.rotation = rotation;
    }

    /** The buffer is read as NV21: a full-size luma plane and a quarter-size interleaved chroma plane. */
    public static FirebaseVisionImage fromByteBuffer(ByteBuffer buffer, FirebaseVisionImageMetadata metadata) {
        int expected = metadata.width * metadata.height * 3 / 2;
        if (buffer.remaining() != expected) {
            throw new IllegalArgumentException("NV21 buffer of " + buffer.remaining() + " bytes, expected "
                    + expected + " for " + metadata.width + "x" + metadata.height);
        }
        return new FirebaseVisionImage(buffer, metadata, null, null, metadata.rotation);
    }

    public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
        return new FirebaseVisionImage(null, null, bitmap, null, 0);
    }

    public static FirebaseVisionImage fromMediaImage(Image image, int rotation) {
        return new FirebaseVisionImage(null, null, null, image, rotation);
    }
}
