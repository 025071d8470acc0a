/*
 * Builder collects a frame's format, width, height and rotation, and build() copies them into
 * package-private fields that FirebaseVisionImage.fromByteBuffer reads to size-check its buffer.
 */
package com.google.firebase.ml.vision.common;

import android.graphics.ImageFormat;

/** Stand-in for Firebase ML Vision's image metadata, which no registry serves: a frame's format, size and rotation. */
public class FirebaseVisionImageMetadata {
    public static final int IMAGE_FORMAT_NV21 = ImageFormat.NV21;

    final int format;
    final int width;
    final int height;
    final int rotation;

    private FirebaseVisionImageMetadata(Builder builder) {
        this.format = builder.format;
        this.width = builder.width;
        this.height = builder.height;
        this.rotation = builder.rotation;
    }

    public static class Builder {
        private int format;
        private int width;
        private int height;
        private int rotation;

        public Builder setFormat(int format) {
            this.format = format;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public FirebaseVisionImageMetadata build() {
            return new FirebaseVisionImageMetadata(this);
        }
    }
}
