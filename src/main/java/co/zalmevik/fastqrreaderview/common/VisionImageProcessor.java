package co.zalmevik.fastqrreaderview.common;

import android.graphics.Bitmap;
import android.media.Image;

import java.nio.ByteBuffer;

/** A processor that camera frames are handed to, in whichever form the camera gives them. */
public interface VisionImageProcessor {
    /**
     * The buffer carries no size or rotation of its own, so frameMetadata supplies them.
     */
    void process(ByteBuffer data, FrameMetadata frameMetadata);

    void process(Bitmap bitmap);

    void process(Image image, int rotation);

    void stop();
}
