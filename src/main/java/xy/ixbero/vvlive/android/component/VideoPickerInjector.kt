/*
 * Declares a single inject method whose argument is a VideoPickerActivity.
 */
package xy.ixbero.vvlive.android.component

import xy.ixbero.vvlive.android.media.pick.VideoPickerActivity

interface VideoPickerInjector {
    fun inject(fragment: VideoPickerActivity)
}
