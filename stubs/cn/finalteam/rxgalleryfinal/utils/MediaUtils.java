// Stand-in for RxGalleryFinal's MediaUtils (cn.finalteam.rxgalleryfinal.utils; RxGalleryFinal is not served by any
// registry): looks an image file up in the MediaStore. Written from the callers.
package cn.finalteam.rxgalleryfinal.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import cn.finalteam.rxgalleryfinal.bean.MediaBean;

public class MediaUtils {
    /** The MediaStore entry of the image at [path], or null when there is none. */
    public static MediaBean getMediaBeanWithImage(Context context, String path) {
        if (context == null || path == null) return null;
        String[] projection = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.ORIENTATION
        };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, MediaStore.Images.Media.DATA + "=?", new String[]{path}, null);
            if (cursor == null || !cursor.moveToFirst()) return null;
            MediaBean bean = new MediaBean();
            bean.setOriginalPath(cursor.getString(0));
            bean.setWidth(cursor.getInt(1));
            bean.setHeight(cursor.getInt(2));
            bean.setOrientation(cursor.getInt(3));
            return bean;
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }
}
