/*
 * Shows a swipeable full-screen preview of a list of image paths read from ObjectCache, opening at
 * a cached position. Each path gets a PhotoPageItem. When the ViewPager creates a page,
 * PreviewPagerAdapter binds that item: it borrows a PhotoView from a shared PhotoViewPool and
 * starts a Glide request that fetches the path as a file. When the file is ready, its size and
 * orientation are read on an IO thread, and the image is displayed on the main thread, scaled to
 * fit the screen. A destroyed page unbinds its item, which clears the PhotoView and returns it to
 * the pool for other pages to reuse.
 */
package xy.ixbero.vvlive.android.ui.im

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.media.ExifInterface
import android.os.Bundle
import android.support.v4.util.Pools
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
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
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.UiConfig

class ImageListPreviewFragment : LazyFragment() {

    /**
     * Set only when the cached list is non-empty; otherwise it stays null.
     */
    private var mediaPaths: List<String>? = null
    private var isOnlineUrl = false

    @BindView(R.id.titleBar)
    lateinit var titleBar: Toolbar

    @BindView(R.id.preview_pager)
    lateinit var previewPager: ViewPager

    @BindView(R.id.ok)
    lateinit var ok: Button

    override fun getLayoutId(): Int {
        return R.layout.layout_image_pager_preview
    }

    override fun initData() {
        rootView?.also {
            ButterKnife.bind(this, it)

            titleBar.setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    (activity as? LifecycleActivity)?.onHomeSelected()
                }
            })
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        arguments?.also { bundle ->
            if (bundle.containsKey("showOk") && !bundle.getBoolean("showOk", true)) {
                ok.visibility = View.GONE
            }

            if (bundle.containsKey("isOnlineUrl")) {
                isOnlineUrl = bundle.getBoolean("isOnlineUrl", false)
            }
        }

        // The paths and the start position arrive through the ObjectCache singleton under fixed
        // keys, not through arguments. A missing or non-list entry counts as empty.
        val paths = ObjectCache.getInstance().get("mediaPathList") as? List<String>
        if (paths != null && paths.isNotEmpty()) {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("preview $paths")
            }

            // A missing or non-Int position falls back to the first page.
            val position = (ObjectCache.getInstance().get("mediaPosition") as? Int) ?: 0
            this.mediaPaths = paths

            // One pool of up to four PhotoViews is shared by every page, so views freed by
            // destroyed pages are reused by new ones. context!! throws if the fragment has no
            // context.
            val pool = PhotoViewPool(context!!, 4)
            val views = paths.map { PhotoPageItem(this, it, pool) }

            val adapter = PreviewPagerAdapter(views)
            previewPager.adapter = adapter
            // false jumps straight to the cached page without a scroll animation.
            previewPager.setCurrentItem(position, false)

            if (Logger.isLogEnabled()) {
                val message = "Init position $position"
                tip(message)
                Logger.getDefault().debug(message)
            }
        } else {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().warn("Preview a empty path.")
            }
        }
    }

    /**
     * acquire and release are routed to obtainView and recycleView, so both entry points create
     * views on demand and clear them on return.
     */
    private class PhotoViewPool(private val context: Context, size: Int) :
        Pools.SimplePool<PhotoView>(size) {
        override fun acquire(): PhotoView {
            return obtainView()
        }

        override fun release(instance: PhotoView): Boolean {
            return recycleView(instance)
        }

        fun obtainView(): PhotoView {
            // An empty pool yields a new PhotoView instead of null.
            return super.acquire() ?: PhotoView(context)
        }

        fun recycleView(instance: PhotoView): Boolean {
            // Clearing the drawable first stops a pooled view from showing its old image on
            // another page. When the pool is already full, release returns false and the view is
            // not kept.
            instance.setImageDrawable(null)
            return super.release(instance)
        }
    }

    private class PhotoPageItem(
        private val fragment: ImageListPreviewFragment,
        private val url: String,
        private val viewPool: PhotoViewPool
    ) : PhotoViewAttacher.OnPhotoTapListener {
        /**
         * Non-null only between bind and unbind; the async callbacks check it and drop results for
         * pages that were destroyed.
         */
        var view: View? = null
        /**
         * Set by the adapter once the page has been primary; while it is true, loadImage does
         * nothing.
         */
        var bound: Boolean = false
        /**
         * True while a request is in flight, so repeated loadImage calls do not start a second
         * one.
         */
        var loading: Boolean = false

        /**
         * group is not used; the adapter adds the view to its container after this returns.
         */
        fun bind(group: ViewGroup?) {
            view = viewPool.obtainView()
            (view as? PhotoView)?.setOnPhotoTapListener(this)
            loadImage()
        }

        /**
         * Resets both flags, so a later bind of this item loads its image again.
         */
        fun unbind() {
            val v = view
            view = null
            bound = false
            loading = false
            (v as? PhotoView)?.also {
                it.setOnPhotoTapListener(null)
                viewPool.recycleView(it)
            }
        }

        fun loadImage() {
            // The adapter calls this from both instantiateItem and setPrimaryItem, and these flags
            // keep it to a single request.
            if (!bound && !loading) {
                loading = true
                AppComponentHolder.appc.getGlideRequests().asFile().load(url).into(object : SimpleTarget<File>() {

                    override fun onResourceReady(p0: File, transition: Transition<in File>?) {
                        view?.also {
                            loadFullImage(p0.absolutePath)
                        }
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        view?.also {
                            // Clears loading only while the item is still bound, so a later
                            // loadImage can retry.
                            loading = false
                        }
                    }

                })
            }
        }

        private fun loadFullImage(file: String) {
            // readMedia runs on an IO thread, and its result is delivered on the main thread,
            // where views can be touched.
            val observable = Observable.fromCallable(Callable { readMedia(file) })
                .compose(fragment.createConsumer())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

            observable.subscribeBy { ShowMediaCallback(file).invoke(it) }
        }

        private fun readMedia(path: String): MediaBean {
            // Falls back to reading the file itself when MediaUtils returns no record.
            var mediaBean: MediaBean? = MediaUtils.getMediaBeanWithImage(fragment.activity, path)

            if (mediaBean == null) {
                mediaBean = MediaBean()
                val options = BitmapFactory.Options()
                // Reads only the header, so the size is found without allocating pixels. A failed
                // decode leaves outWidth and outHeight at -1, which the display step turns into 0.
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

        /**
         * Tapping the photo closes the preview through the activity's back navigation.
         */
        override fun onPhotoTap(view: View?, x: Float, y: Float) {
            (fragment.activity as? LifecycleActivity)?.also {
                it.onNavigateBack()
            }
        }

        fun onOutsidePhotoTap() {

        }

        /**
         * Inner, so it reads the item's view at the moment the result arrives. If the page was
         * unbound in the meantime, it shows nothing.
         */
        private inner class ShowMediaCallback(private val path: String) : (MediaBean) -> Unit {

            override fun invoke(mediaBean: MediaBean) {
                fragment.activity?.also { activity ->
                    (view as? PhotoView)?.also { photoView ->

                        val width = mediaBean.width
                        val height = mediaBean.height

                        // For example, a 1080x1920 screen gives limits of 1188x2112. An 800x600
                        // image is kept as is, while a 4000x3000 image scales by min(2112/3000,
                        // 1188/4000) = 0.297 to 1188x891.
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

                        ImageLoaderManager.getInstance().get(10).displayImage(activity, path, photoView,
                            null,
                            null,
                            true, false, requestWidth, requestHeight, mediaBean.orientation)
                    }
                }
            }
        }
    }

    private class PreviewPagerAdapter(private val items: List<PhotoPageItem>) : PagerAdapter() {

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // A page is recognised only while its item is bound, because the match uses the item's
            // current view.
            return obj is PhotoPageItem && obj.view == view
        }

        override fun getCount(): Int {
            return items.size

        }

        /**
         * bind must run before addView, since bind is what gives the item a view.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = items[position]
            item.bind(container)
            container.addView(item.view)
            return item
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            val item = items[position]
            if (obj is PhotoPageItem) {
                // The view is removed before unbind recycles it, so a pooled view is never still
                // attached to the pager.
                container.removeView(obj.view)
            }
            item.unbind()
        }

        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
            super.setPrimaryItem(container, position, obj)
            // Starts a load if the current page has none running, then marks the item bound so
            // that later calls skip loading until the page is destroyed.
            val view = items[position]
            view.loadImage()
            view.bound = true
        }
    }

    companion object
}
