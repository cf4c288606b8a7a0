// Stand-in for the Tencent iLive SDK (com.tencent.ilivesdk.view, not served by any registry):
// AVVideoView, one video slot of an AVRootView. It keeps the user it shows and its rendering and
// mirror flags; no video is drawn.
package com.tencent.ilivesdk.view;

public class AVVideoView {
    private String identifier = "";
    private boolean rendering;
    private boolean mirror;

    public String getIdentifier() {
        return identifier;
    }

    public void setRendering(boolean rendering) {
        this.rendering = rendering;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }
}
