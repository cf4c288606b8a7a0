package xy.ixbero.vvlive.android.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import cn.finalteam.rxgalleryfinal.ui.widget.FixImageView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import xy.ixbero.android.glide.ImageLoader
import xy.ixbero.vvlive.android.service.AppComponentHolder

class ImageLoaderAdapter : cn.finalteam.rxgalleryfinal.a_2.b_2, cn.finalteam.rxgalleryfinal.b.a_2 {

    private val imageLoader:ImageLoader = AppComponentHolder.getInstance().appComponentLazy

    @SuppressLint("CheckResult")
    override fun a(context: Context?, url: String?, imageView: FixImageView?, defaultImage: Drawable?, config: Bitmap.Config?, resize: Boolean, gif: Boolean, maxWidth: Int, maxHeight: Int, loaderKey: Int) {
        // Nothing is loaded when imageView is null. The default drawable serves as both
        // placeholder and error image.
        imageView?.let {
            var request = imageLoader.load(url)
            defaultImage?.let {
                request = request.placeholder(it).error(it)
            }
            if (resize) {
                request.resize(maxWidth, maxHeight)
            }
            // Loaded images are never written to the disk cache.
            request.diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView)
        }
    }

    /**
     * Returns this same adapter for every key.
     */
    override fun a(key: Int): cn.finalteam.rxgalleryfinal.b.a_2 {
        return this
    }

}
