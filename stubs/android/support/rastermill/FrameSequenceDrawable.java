// Stand-in for AOSP FrameSequenceDrawable (android.support.rastermill.FrameSequenceDrawable; no artifact is
// served): draws the single frame of the stand-in FrameSequence. As an Animatable it "plays" that frame for
// FRAME_DURATION_MS per loop once started (it starts when it becomes visible); with finite loop behaviour
// (LOOP_FINITE) it stops after loopCount loops and calls the OnFinishedListener. destroy() hands the frame
// bitmap back to the BitmapProvider. Written from the app's callers.
package android.support.rastermill;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public class FrameSequenceDrawable extends Drawable implements Animatable, Runnable {
    /** Plays loopCount loops, then finishes. */
    public static final int LOOP_FINITE = 1;
    /** Plays until stopped. */
    public static final int LOOP_INF = 2;

    /** How long the single frame counts as one loop. */
    static final long FRAME_DURATION_MS = 1000;

    /** Hands out and takes back the bitmaps frames are drawn into. */
    public interface BitmapProvider {
        Bitmap acquireBitmap(int minWidth, int minHeight);

        void releaseBitmap(Bitmap bitmap);
    }

    /** Called once a finite animation has played all its loops. */
    public interface OnFinishedListener {
        void onFinished(FrameSequenceDrawable drawable);
    }

    private final FrameSequence frameSequence;
    private final BitmapProvider provider;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect srcRect;
    private Bitmap bitmap;
    private boolean destroyed;
    private boolean running;
    private int loopBehavior = LOOP_INF;
    private int loopCount = 1;
    private int loopsDone;
    private OnFinishedListener onFinishedListener;

    public FrameSequenceDrawable(FrameSequence frameSequence) {
        this(frameSequence, null);
    }

    public FrameSequenceDrawable(FrameSequence frameSequence, BitmapProvider provider) {
        if (frameSequence == null) throw new IllegalArgumentException("frameSequence is null");
        this.frameSequence = frameSequence;
        this.provider = provider;
        Bitmap frame = frameSequence.getFrame();
        this.srcRect = new Rect(0, 0, frame.getWidth(), frame.getHeight());
        if (provider != null) {
            bitmap = provider.acquireBitmap(frame.getWidth(), frame.getHeight());
            new Canvas(bitmap).drawBitmap(frame, 0, 0, null);
        } else {
            bitmap = frame;
        }
    }

    public void setLoopBehavior(int loopBehavior) {
        this.loopBehavior = loopBehavior;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public void setOnFinishedListener(OnFinishedListener listener) {
        this.onFinishedListener = listener;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** Stops and gives the frame bitmap back to the provider; the drawable draws nothing afterwards. */
    public void destroy() {
        if (destroyed) return;
        destroyed = true;
        stop();
        if (provider != null && bitmap != null) provider.releaseBitmap(bitmap);
        bitmap = null;
    }

    @Override
    public void draw(Canvas canvas) {
        if (destroyed || bitmap == null) return;
        canvas.drawBitmap(bitmap, srcRect, getBounds(), paint);
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (visible) {
            if (restart || changed) start();
        } else {
            stop();
        }
        return changed;
    }

    @Override
    public void start() {
        if (destroyed || running) return;
        running = true;
        loopsDone = 0;
        scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DURATION_MS);
    }

    @Override
    public void stop() {
        if (!running) return;
        running = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /** End of one loop of the single frame. */
    @Override
    public void run() {
        if (!running) return;
        loopsDone++;
        if (loopBehavior == LOOP_FINITE && loopsDone >= loopCount) {
            running = false;
            if (onFinishedListener != null) onFinishedListener.onFinished(this);
        } else {
            invalidateSelf();
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DURATION_MS);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return frameSequence.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return frameSequence.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
