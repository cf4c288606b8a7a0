/*
 * Defines the contract for the publish screen: a mutable draft holding text, tags, images and an
 * optional video, a presenter that hands out and publishes that draft, and a view that receives
 * the post once it is published.
 */
package xy.ixbero.vvlive.android.ui.flow

import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.vvlive.android.model2.Attachment
import xy.ixbero.vvlive.android.model2.Post

interface FlowContract {

    class FlowDraft {

        var type: Int = 0
        var text = ""
        var tags: List<String>? = null
        var images: MutableList<Attachment>? = null
        var video: Attachment? = null

        val paths: List<String>?
            get() {
                // Returns null when the draft has no media; otherwise collects the ids of the
                // images and then the video, skipping any whose url is empty, so attachments not
                // yet uploaded are left out.
                val count = (images?.size ?: 0) + if (video != null) 1 else 0
                if (count <= 0) return null

                val result = ArrayList<String>(count)
                images?.forEach { item ->
                    if (!item.url.isNullOrEmpty()) {
                        result.add(item.id)
                    }
                }
                video?.apply {
                    if (!url.isNullOrEmpty()) {
                        result.add(id)
                    }
                }
                return result
            }


        fun hasContent(): Boolean {
            // Tags alone don't count as content; text, at least one image or a video is needed.
            return !(text.isEmpty() && images.isNullOrEmpty() && video == null)
        }
    }

    interface FlowPresenter : Startable {

        fun publish(modify: FlowDraft)

        fun getDraft(): FlowDraft
    }

    interface FlowView : BaseListListener<FlowPresenter> {

        fun showPublishedFlow(flow: Post)
    }
}
