/*
 * Displays an image chat message: it sizes the picture view to fit its maximum bounds and fills it
 * from a local file, a cached thumbnail or a download. bind picks the source from the message's
 * send status, trying the sender's own local path first and then the Thumb entry. loadLocalImage
 * is the shared sink that measures a file and passes it to the image loader. A click opens
 * PreviewActivity on the best cached copy. When the chosen image is not cached, the click also
 * downloads it to a temp file, renames it into the cache and posts the final path on RxBus.
 */
package xy.ixbero.vvlive.android.ui.im.message

import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import butterknife.ButterKnife
import com.tencent.TIMImage
import com.tencent.TIMImageElem
import com.tencent.TIMImageType
import com.tencent.TIMMessage
import com.tencent.TIMMessageStatus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.File
import xy.ixbero.android.chat.message.ChatMessage
import xy.ixbero.android.chat.message.ImageMessage
import xy.ixbero.android.chat.message.SendStatus
import xy.ixbero.android.im.MediaDownloader
import xy.ixbero.android.glide.ImageLoader
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.media.CacheDirs
import xy.ixbero.vvlive.android.model.PathHolder
import xy.ixbero.vvlive.android.ui.im.ChatItemHolder
import xy.ixbero.vvlive.android.ui.im.PreviewActivity

class ImageMessageHolder(itemView: View) : ChatItemHolder(itemView), View.OnClickListener {

    private val sendStateView: View? = ButterKnife.findById(itemView, R.id.send_state)

    val imageView: ImageView = ButterKnife.findById(itemView, R.id.picture)

    init {
        imageView.setOnClickListener(this)
    }

    override fun bind(holder: ChatItemHolder, position: Int, glide: ImageLoader, msg: ChatMessage) {
        super.bind(holder, position, glide, msg)

        when (msg) {
            is ImageMessage -> {

                val m = msg.message
                if (m != null) {
                    if (msg.isSelf) {
                        // The indicator follows the wrapper's SendStatus, while the image source
                        // below is chosen from the underlying message's own status.
                        sendStateView?.visibility = if (msg.status == SendStatus.Sending) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                        loadAvatar(glide)
                    } else {
                        loadAvatarByUserId(msg.getPeer(), glide)
                    }

                    val status = m.status();
                    // Sending tries only the local file, and SendSucc falls back to thumbnails
                    // when no local file loads; every other status leaves the view as it was.
                    when (status) {
                        TIMMessageStatus.Sending -> {
                            loadSelfImage(m, glide)
                        }
                        TIMMessageStatus.SendSucc -> {
                            if (!loadSelfImage(m, glide)) {
                                loadThumbnails(msg, glide)
                            }
                        }
                        else -> {
                        }
                    }
                }
            }
        }
    }

    override fun onClick(v: View?) {
        val msg = message as? ImageMessage ?: return

        // For the sender's own image, an existing local file is previewed directly and nothing is
        // downloaded.
        if (msg.isSelf) {
            val imageElem = msg.imageElem
            if (imageElem != null) {
                val file = imageElem.path
                if (CacheDirs.fileExists(file)) {
                    PreviewActivity.startPreview(getContext(), imageElem.path, false)
                    return
                }
            }
        }

        val elem = msg.imageElem
        if (elem != null) {
            // Tries Original, then Large, then Thumb, and previews whichever one is picked if its
            // file is already cached under its uuid.
            var image = elem.findImage(TIMImageType.Original)
            if (image == null) {
                image = elem.findImage(TIMImageType.Large)
            }
            if (image == null) {
                image = elem.findImage(TIMImageType.Thumb)
            }

            if (image != null) {
                val id = image.uuid
                val imageFile = CacheDirs.getImageFile(id)
                if (imageFile.exists()) {
                    PreviewActivity.startPreview(getContext(), imageFile.absolutePath, false)
                } else {
                    // When the chosen file is missing, the preview opens on the cached thumbnail
                    // if there is one, or else with an empty path, and the download starts either
                    // way.
                    var hasThumb = false
                    val thumb = elem.findImage(TIMImageType.Thumb)
                    if (thumb != null) {
                        val thumbId = thumb.uuid
                        val thumbFile = CacheDirs.getImageFile(thumbId)
                        if (thumbFile.exists()) {
                            PreviewActivity.startPreview(getContext(), thumbFile.absolutePath, false)
                            hasThumb = true
                        }
                    }
                    if (!hasThumb) {
                        PreviewActivity.startPreview(getContext(), "", false)
                    }

                    val target = imageFile.absolutePath
                    // The download writes to a temp path derived from the target and is renamed
                    // into place only after it completes, so a file at the cache path comes only
                    // from a finished rename.
                    val tempFile = CacheDirs.getTempPath(target)

                    MediaDownloader.downloadImage(image, tempFile.absolutePath)
                            .observeOn(Schedulers.io())
                            .map(DownloadRenameFunc(tempFile, imageFile))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeBy {
                                // Posts the renamed cache file, or the temp file if the rename
                                // failed.
                                RxBus.instance.post(PathHolder(it.absolutePath))
                            }
                }
            }
        }
    }

    /**
     * Returns the first entry of the requested type, or null when the element lists none.
     */
    private fun TIMImageElem.findImage(type: TIMImageType): TIMImage? {
        return imageList.find { img -> img.type == type }
    }

    private fun loadThumbnails(msg: ImageMessage, glide: ImageLoader) {
        val elem = msg.imageElem

        if (elem != null) {

            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("has images: " + elem.imageList.size)
            }

            // Each Thumb entry is handled in turn. A cached file is loaded at once and skips the
            // download; otherwise the view is sized from the reported dimensions before the
            // download starts.
            for (image in elem.imageList.filter { it.type == TIMImageType.Thumb }) {

                val id = image.uuid
                val imageFile = CacheDirs.getImageFile(id)

                if (imageFile.exists()) {
                    loadLocalImage(imageFile.absolutePath, glide)
                    continue
                }

                val width = image.width.toInt()
                val height = image.height.toInt()
                var maxWidth = imageView.maxWidth
                var maxHeight = imageView.maxHeight

                // A size at or over either bound, or a negative size, is scaled; for example
                // 800x400 with maxWidth 400 and maxHeight 600 gives rate min(1.5, 0.5) = 0.5 and a
                // 400x200 view.
                if (width >= maxWidth || height >= maxHeight || width < 0 || height < 0) {
                    // Negative size reported: scale against zero bounds
                    if (width < maxWidth && height < maxHeight) {
                        // With both bounds at zero the rate is zero or NaN, so w and h round to 0.
                        maxHeight = 0
                        maxWidth = 0
                    }

                    // The smaller of the two axis ratios decides the rate, so neither side
                    // exceeds its own bound.
                    val rate: Float = Math.min(maxHeight.toFloat() / height, maxWidth.toFloat() / width)

                    val w = Math.round(width * rate)
                    val h = Math.round(height * rate)

                    val lp = imageView.layoutParams
                    // A layout is requested only when the size changes, which avoids a pass on
                    // each rebind with the same dimensions.
                    if (lp.width != w || lp.height != h) {
                        lp.width = w
                        lp.height = h
                        imageView.requestLayout()
                    }

                } else {
                    val lp = imageView.layoutParams
                    if (lp.width != width || lp.height != height) {
                        lp.width = width
                        lp.height = height
                        imageView.requestLayout()
                    }
                }
                val tempFile = CacheDirs.getTempPath(imageFile.absolutePath)
                MediaDownloader.downloadImage(image, tempFile.absolutePath)
                        .observeOn(Schedulers.io())
                        .map(ThumbRenameFunc(tempFile, imageFile))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy {
                            // The result is drawn only if the holder still refers to the same
                            // message object, so a download that finishes after the holder shows
                            // another message does not overwrite it.
                            path -> if (message === msg) loadLocalImage(path.absolutePath, glide)
                        }
            }
        }
    }

    private fun loadSelfImage(m: TIMMessage, glide: ImageLoader): Boolean {
        // Only messages the TIM SDK reports as self are tried, and only when element 0 is an image
        // element whose path loadLocalImage can load.
        if (m.isSelf()) {
            val imageElement = m.getElement(0) as? TIMImageElem
            if (imageElement != null) {
                val path = imageElement.path
                if (loadLocalImage(path, glide)) {
                    return true
                }
            }
        }
        return false
    }

    fun loadLocalImage(path: String, glide: ImageLoader): Boolean {

        // A path that CacheDirs.fileExists rejects returns false and leaves the view unchanged.
        val file = path.takeIf { CacheDirs.fileExists(it) }

        if (file != null) {

            if (Logger.isLogEnabled()) {
                Logger.getDefault().info("Load local image: " + path)
            }

            val maxWidth = imageView.maxWidth
            val maxHeight = imageView.maxHeight

            val options = BitmapFactory.Options()

            // Decodes only the bounds into outWidth and outHeight, without pixels; these set both
            // the view size and the loader's override size.
            options.inJustDecodeBounds = true
            val height: Int
            val width: Int

            BitmapFactory.decodeFile(path, options)
            height = options.outHeight
            width = options.outWidth

            // An image strictly smaller on both axes keeps its native size. Otherwise it is scaled
            // to fit both bounds; for example, 600x1200 with maxHeight 600 gives rate 0.5 and
            // 300x600.
            if (width < maxWidth && height < maxHeight) {
                val lp = imageView.layoutParams
                if (lp.width != width || lp.height != height) {
                    lp.width = width
                    lp.height = height
                    imageView.requestLayout()
                }
                glide.load(file)
                      .override(width, height)
                      .into(imageView)

            } else {

                val rate: Float = Math.min(maxHeight.toFloat() / height, maxWidth.toFloat() / width)

                val w = Math.round(width * rate)
                val h = Math.round(height * rate)


                val lp = imageView.layoutParams
                if (lp.width != w || lp.height != h) {
                    lp.width = w
                    lp.height = h
                    imageView.requestLayout()
                }

                glide.load(file)
                      .override(w, h)
                      .into(imageView)
            }

            return true
        }
        return false
    }

    /**
     * After a successful rename it waits 500 ms and returns the target. If the rename fails it
     * logs a warning and returns the temp file, so the subscriber still receives a path. The path
     * passed in by the downloader is not used.
     */
    private class ThumbRenameFunc(private val source: File,
                                  private val target: File) : Function<String, File> {
        override fun apply(path: String): File {
            if (source.renameTo(target)) {
                Thread.sleep(500L)
                return target
            } else {
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().warn("download image file error with rename. " + source.toString())
                }
                return source
            }
        }
    }

    /**
     * Same steps as ThumbRenameFunc, used by the download that a click starts.
     */
    private class DownloadRenameFunc(private val source: File,
                                     private val target: File) : Function<String, File> {

        override fun apply(path: String): File {
            if (source.renameTo(target)) {
                Thread.sleep(500L)
                return target
            } else {

                if (Logger.isLogEnabled()) {
                    Logger.getDefault().warn("download image file error with rename. " + source.toString())
                }
                return source
            }
        }
    }
}
