package xy.ixbero.vvlive.android.media.pick

import android.content.Context
import android.content.ContextWrapper

/**
 * Hands out the audio service of the application context instead of this one.
 */
class AppContextWrapper(context: Context) : ContextWrapper(context) {

    /**
     * Only the audio service comes from the application context; every other name uses the wrapped
     * context.
     */
    override fun getSystemService(name: String?): Any? {
        return if (Context.AUDIO_SERVICE == name) {
            applicationContext.getSystemService(name)
        } else {
            super.getSystemService(name)
        }
    }
}
