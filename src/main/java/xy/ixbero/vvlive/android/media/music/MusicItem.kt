/*
 * Mutable record of one track's metadata and file path; fields default to zero or empty.
 */
package xy.ixbero.vvlive.android.media.music

class MusicItem constructor() {

    var id: Long = 0

    var title: String = ""

    var genre: String = ""

    var path: String = ""

    var dateAdded: Long = 0

    var album: String = ""

    var artist: String = ""

    var duration: Long = 0
}
