// Stand-in for AOSP FrameSequence (android.support.rastermill.FrameSequence, AOSP frameworks/ex with native
// code; no artifact is served): a plain stand-in that decodes only the first (static) image of the stream with
// BitmapFactory, so an animated WebP/GIF shows as a still picture. Written from the app's callers.
package android.support.rastermill;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class FrameSequence {
    private final Bitmap frame;

    private FrameSequence(Bitmap frame) {
        this.frame = frame;
    }

    /** The decoded sequence, or null when the stream holds no image BitmapFactory can read. */
    public static FrameSequence decodeStream(InputStream stream) {
        if (stream == null) throw new IllegalArgumentException("stream is null");
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        return bitmap == null ? null : new FrameSequence(bitmap);
    }

    public int getWidth() {
        return frame.getWidth();
    }

    public int getHeight() {
        return frame.getHeight();
    }

    /** The one frame this stand-in holds. */
    Bitmap getFrame() {
        return frame;
    }
}
