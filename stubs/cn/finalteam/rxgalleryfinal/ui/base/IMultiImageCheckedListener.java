// Stand-in for RxGalleryFinal's IMultiImageCheckedListener (cn.finalteam.rxgalleryfinal.ui.base; RxGalleryFinal is
// not served by any registry): told when images are checked in multiple-image mode. Written from the callers.
package cn.finalteam.rxgalleryfinal.ui.base;

public interface IMultiImageCheckedListener {
    void selectedImg(Object t, boolean isChecked);

    void selectedImgMax(Object t, boolean isChecked, int maxSize);
}
