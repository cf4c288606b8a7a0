// Stand-in for RxGalleryFinal's ImageCropBean (cn.finalteam.rxgalleryfinal.bean.ImageCropBean; RxGalleryFinal is
// not served by any registry): the image picked in single mode, with the path of its cropped copy when cropping
// was asked for. Written from the callers.
package cn.finalteam.rxgalleryfinal.bean;

public class ImageCropBean extends MediaBean {
    private String cropPath;

    public String getCropPath() {
        return cropPath;
    }

    public void setCropPath(String cropPath) {
        this.cropPath = cropPath;
    }
}
