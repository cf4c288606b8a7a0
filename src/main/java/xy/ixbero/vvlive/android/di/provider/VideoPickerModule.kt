/*
 * A Dagger module that holds the video list callback and binds ResultCallback to the presenter.
 */
package xy.ixbero.vvlive.android.di.provider

import dagger.Module
import dagger.Provides
import xy.ixbero.vvlive.android.media.pick.VideoListPresenter
import xy.ixbero.vvlive.android.media.pick.VideoPickerTypes

@Module
class VideoPickerModule(val view: VideoPickerTypes.VideoListCallback) {
    /**
     * A request for ResultCallback is served by the VideoListPresenter instance the graph injects.
     */
    @Provides
    fun providePicker(presenter: VideoListPresenter): VideoPickerTypes.ResultCallback {
        return presenter
    }
}
