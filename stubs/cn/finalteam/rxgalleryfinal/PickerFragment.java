// Part of the RxGalleryFinal stand-in (RxGalleryFinal is not served by any registry): headless fragment that
// starts the system image picker, turns its answer into files, crops when asked and delivers the result events.
package cn.finalteam.rxgalleryfinal;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import cn.finalteam.rxgalleryfinal.bean.ImageCropBean;
import cn.finalteam.rxgalleryfinal.bean.MediaBean;
import cn.finalteam.rxgalleryfinal.rxbus.RxBusResultDisposable;
import cn.finalteam.rxgalleryfinal.rxbus.event.ImageMultipleResultEvent;
import cn.finalteam.rxgalleryfinal.rxbus.event.ImageRadioResultEvent;
import cn.finalteam.rxgalleryfinal.ui.RxGalleryListener;
import cn.finalteam.rxgalleryfinal.ui.base.IRadioImageCheckedListener;

public class PickerFragment extends Fragment {
    private static final String TAG = "RxGalleryFinal.picker";
    private static final int REQUEST_PICK = 0x6761;

    private RxGalleryFinal request;

    static void start(Activity activity, RxGalleryFinal request) {
        FragmentManager manager = activity.getFragmentManager();
        PickerFragment fragment = (PickerFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new PickerFragment();
            manager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            manager.executePendingTransactions();
        }
        fragment.request = request;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (!request.radio && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        fragment.startActivityForResult(Intent.createChooser(intent, null), REQUEST_PICK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK || request == null) return;
        RxGalleryFinal req = request;
        request = null;
        if (resultCode != Activity.RESULT_OK || data == null) return;

        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        Context context = getActivity();
        List<MediaBean> beans = new ArrayList<>();
        for (Uri uri : uris) {
            // The system picker knows nothing of maxSize, so this stub drops extra picks after the
            // fact and treats a maxSize below 1 as 1; RxGalleryFinal's own gallery enforces the
            // limit while the user is still selecting.
            if (!req.radio && beans.size() >= Math.max(req.maxSize, 1)) break;
            String path = toPath(context, uri);
            if (path == null) continue;
            MediaBean bean = req.radio ? new ImageCropBean() : new MediaBean();
            bean.setOriginalPath(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            bean.setWidth(options.outWidth);
            bean.setHeight(options.outHeight);
            beans.add(bean);
            if (req.radio) break;
        }
        if (beans.isEmpty()) return;

        if (req.radio) {
            ImageCropBean bean = (ImageCropBean) beans.get(0);
            File cropped = req.crop ? crop(context, req, bean.getOriginalPath()) : null;
            if (cropped != null) bean.setCropPath(cropped.getPath());
            deliver(req.subscriber, new ImageRadioResultEvent(bean));
            IRadioImageCheckedListener listener = RxGalleryListener.getInstance().getRadioImageCheckedListener();
            if (cropped != null && listener != null) {
                listener.cropAfter(cropped);
            }
        } else {
            deliver(req.subscriber, new ImageMultipleResultEvent(beans));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void deliver(RxBusResultDisposable<? extends T> subscriber, T event) {
        if (subscriber == null || subscriber.isDisposed()) return;
        RxBusResultDisposable<T> target = (RxBusResultDisposable<T>) subscriber;
        target.onNext(event);
        target.dispose();
    }

    /** A file path for the picked uri: the file itself, the MediaStore path, or a copy in the cache directory. */
    private static String toPath(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equals(uri.getScheme())) return uri.getPath();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).canRead()) return path;
            }
        } catch (RuntimeException ignored) {
            // not a MediaStore uri: copied below
        } finally {
            if (cursor != null) cursor.close();
        }
        File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) return null;
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return copy.getPath();
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + uri, e);
            return null;
        }
    }

    /** Centre crop to the requested aspect ratio (whole image if none), saved as JPEG in the cache directory. */
    private static File crop(Context context, RxGalleryFinal req, String path) {
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null) return null;
        int w = source.getWidth();
        int h = source.getHeight();
        int cw = w;
        int ch = h;
        if (req.aspectRatioX > 0 && req.aspectRatioY > 0) {
            float ratio = req.aspectRatioX / req.aspectRatioY;
            if (w / (float) h > ratio) {
                cw = Math.round(h * ratio);
            } else {
                ch = Math.round(w / ratio);
            }
        }
        Bitmap cropped = Bitmap.createBitmap(source, (w - cw) / 2, (h - ch) / 2, Math.max(cw, 1), Math.max(ch, 1));
        File file = new File(context.getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, req.compressionQuality, out);
            return file;
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + file, e);
            return null;
        }
    }
}
