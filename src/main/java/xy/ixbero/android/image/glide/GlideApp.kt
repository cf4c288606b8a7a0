package xy.ixbero.android.image.glide

import android.content.Context
import android.support.v4.app.Fragment
import com.bumptech.glide.manager.RequestManagerRetriever
import xy.ixbero.android.glide.ImageLoader

/**
 * Entry to the app's Glide API (what Glide's generated "GlideApp" is): the [ImageLoader] of a
 * context or fragment, following its lifecycle as Glide.with does.
 */
object GlideApp {

    private val retriever = RequestManagerRetriever(
        RequestManagerRetriever.RequestManagerFactory { glide, lifecycle, treeNode, context ->
            ImageLoader(glide, lifecycle, treeNode, context)
        })

    @JvmStatic
    fun with(context: Context): ImageLoader = retriever.get(context) as ImageLoader

    @JvmStatic
    fun with(fragment: Fragment): ImageLoader = retriever.get(fragment) as ImageLoader
}
