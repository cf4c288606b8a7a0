// Stand-in for the Tencent iLive SDK (com.tencent.ilivesdk.view, not served by any registry):
// AVRootView, the view that would show the room's video streams. It is an empty FrameLayout that
// keeps its layout settings, the user views closed and its video slots; no video is drawn.
package com.tencent.ilivesdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AVRootView extends FrameLayout {
    private int gravity;
    private int subMarginX;
    private int subMarginY;
    private final Set<String> closedViews = new HashSet<>();
    private final List<AVVideoView> videoViews = new ArrayList<>();

    public AVRootView(Context context) {
        super(context);
    }

    public AVRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setSubMarginX(int margin) {
        subMarginX = margin;
    }

    public void setSubMarginY(int margin) {
        subMarginY = margin;
    }

    public void closeUserView(String identifier, int srcType, boolean remove) {
        closedViews.add(identifier + "/" + srcType);
    }

    public void clearUserView() {
        closedViews.clear();
    }

    /** The video slot at index (slot 0 is the big view), made on first use. */
    public AVVideoView getViewByIndex(int index) {
        while (videoViews.size() <= index) {
            videoViews.add(new AVVideoView());
        }
        return videoViews.get(index);
    }

    public void swapVideoView(int first, int second) {
        getViewByIndex(Math.max(first, second));
        Collections.swap(videoViews, first, second);
    }
}
