package xy.ixbero.android.glide

import android.content.Context
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.module.AppGlideModule

/**
 * Glide module that keeps Glide's default options.
 */
class GlideConfigModule : AppGlideModule() {

    /**
     * Adding any builder call here changes options for every Glide load in the app.
     */
    override fun applyOptions(context: Context, builder: GlideBuilder) {
    }

}
