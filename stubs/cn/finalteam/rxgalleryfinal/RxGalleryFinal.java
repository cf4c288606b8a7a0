// Stand-in for RxGalleryFinal (cn.finalteam.rxgalleryfinal.RxGalleryFinal; not served by any registry): the picker
// builder the app calls. openGallery() opens the system image picker (ACTION_GET_CONTENT, image/*) from a headless
// fragment of the calling activity instead of the library's own gallery screens; the picked images come back
// through the subscribed RxBusResultDisposable (ImageRadioResultEvent or ImageMultipleResultEvent). With crop(),
// the single image is centre-cropped to the aspect ratio (if one is set) and saved as a JPEG in the cache
// directory, without a crop screen; RxGalleryListener's radio listener then gets that file (cropAfter).
// Written from the app's callers.
package cn.finalteam.rxgalleryfinal;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import cn.finalteam.rxgalleryfinal.rxbus.RxBusResultDisposable;
import cn.finalteam.rxgalleryfinal.rxbus.event.BaseResultEvent;

public class RxGalleryFinal {
    final Context context;
    boolean image;
    boolean radio = true;
    boolean crop;
    boolean hidePreview;
    int maxSize = 1;
    int imageLoaderType;
    int compressionQuality = 90;
    float aspectRatioX;
    float aspectRatioY;
    RxBusResultDisposable<? extends BaseResultEvent> subscriber;

    private RxGalleryFinal(Context context) {
        this.context = context;
    }

    public static RxGalleryFinal with(Context context) {
        return new RxGalleryFinal(context);
    }

    /** Picks images. */
    public RxGalleryFinal image() {
        image = true;
        return this;
    }

    /** One image, delivered as ImageRadioResultEvent. */
    public RxGalleryFinal radio() {
        radio = true;
        return this;
    }

    /** Several images, delivered as ImageMultipleResultEvent. */
    public RxGalleryFinal multiple() {
        radio = false;
        return this;
    }

    /** Crops the single picked image. */
    public RxGalleryFinal crop() {
        crop = true;
        return this;
    }

    /** No preview step (the system picker has none). */
    public RxGalleryFinal hidePreview() {
        hidePreview = true;
        return this;
    }

    /** At most this many images in multiple mode. */
    public RxGalleryFinal maxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    /** Key of the image loader in ImageLoaderManager (not needed by the system picker). */
    public RxGalleryFinal imageLoader(int type) {
        this.imageLoaderType = type;
        return this;
    }

    /** JPEG quality (0-100) of the cropped image. */
    public RxGalleryFinal cropCompressionQuality(int quality) {
        this.compressionQuality = quality;
        return this;
    }

    /** Aspect ratio x:y of the cropped image. */
    public RxGalleryFinal cropWithAspectRatio(float x, float y) {
        this.aspectRatioX = x;
        this.aspectRatioY = y;
        return this;
    }

    public RxGalleryFinal subscribe(RxBusResultDisposable<? extends BaseResultEvent> subscriber) {
        this.subscriber = subscriber;
        return this;
    }

    /** Opens the system picker; needs an Activity context. */
    public void openGallery() {
        Activity activity = findActivity(context);
        if (activity == null) throw new IllegalStateException("RxGalleryFinal needs an Activity context");
        PickerFragment.start(activity, this);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
