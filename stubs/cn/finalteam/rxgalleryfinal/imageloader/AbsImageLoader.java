// Stand-in for RxGalleryFinal's AbsImageLoader (cn.finalteam.rxgalleryfinal.imageloader; RxGalleryFinal is not
// served by any registry): the image-loading hook the app implements (ui/ImageLoaderAdapter). Written from the callers.
package cn.finalteam.rxgalleryfinal.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public interface AbsImageLoader {
    /** Shows the image at [path] in [imageView]; [rotate] is the image's rotation in degrees. */
    void displayImage(Context context, String path, ImageView imageView, Drawable defaultImage,
                      Bitmap.Config config, boolean resize, boolean isGif, int width, int height, int rotate);
}
