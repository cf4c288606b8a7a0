// Stand-in for the Tencent iLive SDK (com.tencent.ilivesdk.view, not served by any registry):
// AVRootView, the view that would show the room's video streams. It is an empty FrameLayout that
// keeps its layout settings and the user views closed; no video is drawn.
package com.tencent.ilivesdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import java.util.HashSet;
import java.util.Set;

public class AVRootView extends FrameLayout {
    private int gravity;
    private int subMarginX;
    private int subMarginY;
    private final Set<String> closedViews = new HashSet<>();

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
}
