/*
 * Narrows Glide's request types to GlideRequest: ImageLoader creates every typed request in `as`,
 * and its asDrawable, asBitmap and load overrides only cast what the superclass returns, which
 * holds while the superclass builds those requests through `as`. GlideRequest wraps single
 * RequestOptions settings as chainable methods, so a chain such as
 * load(url).placeholder(id).centerCrop().into(view) stays typed as GlideRequest throughout.
 */
package xy.ixbero.android.glide

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.manager.Lifecycle
import com.bumptech.glide.manager.RequestManagerTreeNode
import com.bumptech.glide.request.RequestOptions
import java.io.File

/**
 * The app's Glide request manager (what Glide's generated "GlideRequests" is): its requests are
 * [GlideRequest]s, which take the request options directly (placeholder, error, override, ...).
 * Made by [xy.ixbero.android.image.glide.GlideApp.with].
 */
class ImageLoader(
    glide: Glide,
    lifecycle: Lifecycle,
    treeNode: RequestManagerTreeNode,
    context: Context
) : RequestManager(glide, lifecycle, treeNode, context) {

    /**
     * The one place where requests are created; the casts in the other overrides rely on it
     * returning GlideRequest.
     */
    override fun <ResourceType> `as`(resourceClass: Class<ResourceType>): GlideRequest<ResourceType> {
        return GlideRequest(glide, this, resourceClass, context)
    }

    override fun asDrawable(): GlideRequest<Drawable> = super.asDrawable() as GlideRequest<Drawable>

    override fun asBitmap(): GlideRequest<Bitmap> = super.asBitmap() as GlideRequest<Bitmap>

    override fun load(model: Any?): GlideRequest<Drawable> = super.load(model) as GlideRequest<Drawable>

    override fun load(string: String?): GlideRequest<Drawable> = super.load(string) as GlideRequest<Drawable>

    override fun load(file: File?): GlideRequest<Drawable> = super.load(file) as GlideRequest<Drawable>

    override fun load(resourceId: Int?): GlideRequest<Drawable> = super.load(resourceId) as GlideRequest<Drawable>
}

/**
 * A request of [ImageLoader] with the request options as its own chainable members.
 */
class GlideRequest<TranscodeType>(
    glide: Glide,
    requestManager: RequestManager,
    transcodeClass: Class<TranscodeType>,
    context: Context
) : RequestBuilder<TranscodeType>(glide, requestManager, transcodeClass, context) {

    /**
     * apply is declared to return the plain RequestBuilder type, so this helper applies the
     * options and returns this GlideRequest to keep chains typed.
     */
    private fun options(options: RequestOptions): GlideRequest<TranscodeType> {
        apply(options)
        return this
    }

    /**
     * RequestBuilder.load returns the same builder, so the cast only restates the subclass type.
     */
    override fun load(model: Any?): GlideRequest<TranscodeType> = super.load(model) as GlideRequest<TranscodeType>

    override fun load(string: String?): GlideRequest<TranscodeType> = super.load(string) as GlideRequest<TranscodeType>

    override fun load(file: File?): GlideRequest<TranscodeType> = super.load(file) as GlideRequest<TranscodeType>

    override fun load(resourceId: Int?): GlideRequest<TranscodeType> = super.load(resourceId) as GlideRequest<TranscodeType>

    /**
     * Each option method builds a fresh RequestOptions holding just that one setting and applies
     * it to this request, so each chained call adds its one option.
     */
    fun placeholder(resourceId: Int) = options(RequestOptions().placeholder(resourceId))

    fun error(resourceId: Int) = options(RequestOptions().error(resourceId))

    fun override(width: Int, height: Int) = options(RequestOptions().override(width, height))

    /**
     * Uses one size for both width and height.
     */
    fun override(size: Int) = options(RequestOptions().override(size))

    fun centerCrop() = options(RequestOptions().centerCrop())

    fun circleCrop() = options(RequestOptions().circleCrop())

    fun fitCenter() = options(RequestOptions().fitCenter())

    fun dontAnimate() = options(RequestOptions().dontAnimate())

    fun skipMemoryCache(skip: Boolean) = options(RequestOptions().skipMemoryCache(skip))

    fun diskCacheStrategy(strategy: DiskCacheStrategy) = options(RequestOptions().diskCacheStrategy(strategy))

    /**
     * The vararg is spread into RequestOptions.transforms, which applies the given transformations
     * in sequence.
     */
    fun transforms(vararg transformations: Transformation<Bitmap>) =
        options(RequestOptions().transforms(*transformations))
}
