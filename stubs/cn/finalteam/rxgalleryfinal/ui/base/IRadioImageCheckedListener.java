// Stand-in for RxGalleryFinal's IRadioImageCheckedListener (cn.finalteam.rxgalleryfinal.ui.base; RxGalleryFinal is
// not served by any registry): told about the cropped file of single-image mode. Written from the callers.
package cn.finalteam.rxgalleryfinal.ui.base;

public interface IRadioImageCheckedListener {
    /** The cropped image (a java.io.File). */
    void cropAfter(Object t);

    /** Whether the picker closes after cropAfter. */
    boolean isActivityFinish();
}
