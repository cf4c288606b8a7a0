/*
 * Builds an ApiService.UserInfoRequest from a base User, taking each field from this builder's
 * override when one is set and from the base user otherwise. String overrides apply when non-null,
 * the two Int overrides treat -1 as unset, and the Attachment sources contribute their id.
 */
package xy.ixbero.vvlive.android.ui.user

import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.model2.Attachment
import xy.ixbero.vvlive.android.model2.User

class RelationUserBuilder {
    var avatarSource: Attachment? = null
    var coverSource: Attachment? = null
    var badgeSource: Attachment? = null
    var nameOverride: String? = null
    var tags: String? = null
    var remark: String? = null
    var signature: String? = null
    var location: String? = null
    var gender: String? = null
    var idOverride = -1
    var levelOverride = -1
    var verified = false

    fun toModel(base: User): ApiService.UserInfoRequest {
        val request = ApiService.UserInfoRequest(nameOverride ?: base.nickname,
                if (idOverride != -1) idOverride else base.gender)
        if (avatarSource != null) {
            request.headImageId = avatarSource!!.id
        } else {
            request.headImageId = base.headImage?.id
        }
        request.birthday = remark ?: base.birthday
        request.tagline = signature ?: base.tagline
        // When tags is null, interests are joined with the default ", " separator, so [a, b]
        // becomes "a, b".
        request.interests = tags ?: base.interests?.joinToString { it }
        request.occupation = location ?: base.occupation
        request.school = gender ?: base.school
        // Any value of 0 or more sets age; the default -1 leaves age as the request created it.
        if (levelOverride >= 0) {
            request.age = levelOverride
        }
        if (coverSource != null) {
            request.voiceId = coverSource!!.id
        } else {
            request.voiceId = base.voice?.id
        }
        if (badgeSource != null) {
            request.album = badgeSource!!.id
        } else {
            val album = base.album
            // Album ids are joined with "," and no space, so ids x and y give "x,y". A null or
            // empty album sets the field to null.
            if (album == null || album.isEmpty()) {
                request.album = null
            } else {
                request.album = album.joinToString(separator = ",") { it.id }
            }
        }
        return request
    }
}
