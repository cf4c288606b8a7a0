/*
 * Lets the gallery library load images through the app's Glide-based loader. The class is both the
 * factory and the loader, so create returns this same instance for every key. displayImage builds
 * one request per call. It adds placeholder and error images, and a size override, only when those
 * are requested.
 */
package xy.ixbero.vvlive.android.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import cn.finalteam.rxgalleryfinal.ImageLoaderManager
import cn.finalteam.rxgalleryfinal.imageloader.AbsImageLoader
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import xy.ixbero.android.glide.ImageLoader
import xy.ixbero.vvlive.android.service.AppComponentHolder

class ImageLoaderAdapter : ImageLoaderManager.Factory, AbsImageLoader {

    private val imageLoader:ImageLoader = AppComponentHolder.appc.getGlideRequests()

    @SuppressLint("CheckResult")
    override fun displayImage(context: Context?, url: String?, imageView: ImageView?, defaultImage: Drawable?, config: Bitmap.Config?, resize: Boolean, gif: Boolean, maxWidth: Int, maxHeight: Int, loaderKey: Int) {
        imageView?.let {
            val request = imageLoader.load(url)
            defaultImage?.let {
                request.apply(RequestOptions().placeholder(it).error(it))
            }
            if (resize) {
                request.override(maxWidth, maxHeight)
            }
            // Disk caching is switched off for every request. When imageView is null, nothing is
            // loaded.
            request.diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView)
        }
    }

    override fun create(key: Int): AbsImageLoader {
        return this
    }

}
