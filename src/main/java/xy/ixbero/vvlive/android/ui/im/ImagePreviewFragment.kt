/*
 * Shows a single image full screen from a path read from ObjectCache. The path is either a local
 * file or, when the isOnlineUrl argument is true, a URL that Glide first downloads to a file.
 * loadMedia reads the file's size and EXIF rotation on an IO thread, then passes them on the main
 * thread to MediaDisplayCallback, which scales the request to fit the screen and displays the
 * image. PathHolder events on RxBus replace the path and reload the same PhotoView. The ok button
 * posts the current path as a PathPairHolder and then finishes the activity.
 */
package xy.ixbero.vvlive.android.ui.im

import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button

import butterknife.BindView
import butterknife.ButterKnife

import cn.finalteam.rxgalleryfinal.ImageLoaderManager
import cn.finalteam.rxgalleryfinal.bean.MediaBean

import cn.finalteam.rxgalleryfinal.utils.MediaUtils
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.File
import java.util.concurrent.Callable

import uk.co.senab.photoview.PhotoView
import uk.co.senab.photoview.PhotoViewAttacher

import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model.PathHolder
import xy.ixbero.vvlive.android.model.PathPairHolder
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.UiConfig

class ImagePreviewFragment : LazyFragment() {

    /**
     * Assigned only from a non-empty cached path or from a PathHolder event; being lateinit,
     * reading it before then throws.
     */
    private lateinit var mediaPath: String
    private var isOnlineUrl = false

    @BindView(R.id.titleBar)
    lateinit var titleBar: Toolbar

    @BindView(R.id.preview)
    lateinit var photoView: PhotoView

    @BindView(R.id.ok)
    lateinit var ok: Button

    override fun getLayoutId(): Int {
        return R.layout.layout_image_preview
    }

    override fun initData() {
        rootView?.also {
            ButterKnife.bind(this, it)

            titleBar.setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    (activity as? LifecycleActivity)?.onHomeSelected()
                }
            })

            // Both halves of the posted pair are the current mediaPath, which stays the URL when
            // isOnlineUrl is set.
            ok.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    RxBus.instance.post(PathPairHolder(mediaPath, mediaPath))
                    activity?.also {
                        it.finish()
                    }
                }
            })

            photoView.setOnPhotoTapListener(object : PhotoViewAttacher.OnPhotoTapListener {

                // A tap on the photo closes the preview through the activity's back navigation.
                override fun onPhotoTap(view: View?, x: Float, y: Float) {
                    (activity as? LifecycleActivity)?.also {
                        it.onNavigateBack()
                    }
                }

                fun onOutsidePhotoTap() {

                }
            })
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Subscribing before the initial path is read lets any later PathHolder replace the shown
        // image.
        RxBus.instance.observeOfType(PathHolder::class.java)
            .compose(createConsumer())
            .subscribeBy { PreviewChangeCallback().invoke(it) }

        arguments?.also { bundle ->
            if (bundle.containsKey("showOk") && !bundle.getBoolean("showOk", true)) {
                ok.visibility = View.GONE
            }

            if (bundle.containsKey("isOnlineUrl")) {
                isOnlineUrl = bundle.getBoolean("isOnlineUrl", false)
            }
        }

        val path = ObjectCache.getInstance().get("mediaPath") as? String
        // A null, missing or empty cached path leaves the view blank and mediaPath unset.
        if (path.isNullOrEmpty()) {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().warn("Preview a empty path.")
            }
        } else {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("preview $path")
            }

            mediaPath = path

            if (!isOnlineUrl) {
                loadMedia(mediaPath)
            } else {
                loadRemoteMedia()
            }
        }
    }

    private fun loadRemoteMedia() {
        val imageRequest = AppComponentHolder.appc.getGlideRequests().asFile()
        // The downloaded file's path is what gets displayed, while mediaPath keeps the URL.
        imageRequest.load(mediaPath).into(object : SimpleTarget<File>() {
            override fun onResourceReady(p0: File, transition: Transition<in File>?) {
                val path = p0.absolutePath
                loadMedia(path)
            }
        })
    }

    private fun loadMedia(path: String) {
        // Size and orientation are read off the main thread, and the display callback runs back on
        // it.
        val observable = Observable.fromCallable(Callable { readMedia(path) })
            .compose(createConsumer())
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        observable.subscribeBy { MediaDisplayCallback(path).invoke(it) }
    }

    private fun readMedia(path: String): MediaBean {
        var mediaBean: MediaBean? = MediaUtils.getMediaBeanWithImage(activity, path)

        if (mediaBean == null) {
            mediaBean = MediaBean()
            val options = BitmapFactory.Options()
            // A header-only decode fills outWidth and outHeight (-1 on failure) without loading
            // pixels.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)
            mediaBean.setWidth(options.outWidth)
            mediaBean.setHeight(options.outHeight)

            var orientation = ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            // Only 90, 180 and 270 are recorded; any other EXIF orientation adds nothing.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> mediaBean.setOrientation(90)
                ExifInterface.ORIENTATION_ROTATE_180 -> mediaBean.setOrientation(180)
                ExifInterface.ORIENTATION_ROTATE_270 -> mediaBean.setOrientation(270)
            }
        }

        return mediaBean
    }

    private inner class PreviewChangeCallback : (PathHolder) -> Unit {
        override fun invoke(pathHolder: PathHolder) {
            // The new path is loaded directly as a local file, without the isOnlineUrl download
            // step.
            mediaPath = pathHolder.path

            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("preview changed $mediaPath")
            }

            loadMedia(mediaPath)
        }
    }

    private inner class MediaDisplayCallback(private val path: String) : (MediaBean) -> Unit {

        /**
         * Draws into the one bound photoView and does nothing once the fragment has no activity.
         */
        override fun invoke(mediaBean: MediaBean) {
            activity?.also { activity ->
                val width = mediaBean.width
                val height = mediaBean.height

                // For example, with a 720x1280 screen the limits are 792x1408. A 3000x4000 image
                // scales by min(1408/4000, 792/3000) = 0.264 to 792x1056.
                val deviceWidth = (UiConfig.deviceWidth * 1.1f).toInt()
                val deviceHeight = (UiConfig.deviceHeight * 1.1f).toInt()

                // Keep the original size when it fits within 110% of the screen
                // (invalid sizes become 0), otherwise scale it down to fit.
                var requestWidth: Int
                var requestHeight: Int
                if (width < deviceWidth && height < deviceHeight) {
                    requestHeight = height
                    requestWidth = width
                    if (width < 0 || height < 0) {
                        requestWidth = 0
                        requestHeight = 0
                    }
                } else {
                    val scaleFactor = Math.min(deviceHeight / height.toFloat(), deviceWidth / width.toFloat())
                    requestWidth = Math.round(width * scaleFactor)
                    requestHeight = Math.round(height * scaleFactor)
                }

                // Unlike the list preview, this passes ic_default_pic to the loader alongside the
                // path.
                val drawable = ContextCompat.getDrawable(activity, R.drawable.ic_default_pic)
                ImageLoaderManager.getInstance().get(10).displayImage(activity, path, photoView,
                    drawable,
                    null,
                    true, false, requestWidth, requestHeight, mediaBean.orientation)
            }
        }
    }

    companion object
}
