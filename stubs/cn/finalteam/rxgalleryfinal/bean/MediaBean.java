// Stand-in for RxGalleryFinal's MediaBean (cn.finalteam.rxgalleryfinal.bean.MediaBean; RxGalleryFinal is not
// served by any registry): a picked or looked-up image with its path, size and rotation. Written from the callers.
package cn.finalteam.rxgalleryfinal.bean;

public class MediaBean {
    private String originalPath;
    private int width;
    private int height;
    private int orientation;

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** Rotation in degrees (0, 90, 180, 270). */
    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
