/*
 * Mutable holder for an application's image, audio and video attachments and description, all
 * optional and starting null.
 */
package xy.ixbero.vvlive.android.ui.user

import xy.ixbero.vvlive.android.model2.Attachment

class ApplyForm {
    var images: List<Attachment>? = null
    var audio: Attachment? = null
    var video: Attachment? = null
    var description: String? = null
}
