/*
 * Holds a gift's animation settings as read by Gson and turns its relative file names into files
 * once bindPackage is called with the resource package; until then effectConfig, frameFile and
 * voiceFile stay null. The effect JSON is not opened at bind time but wrapped in a callable that
 * opens a reader on demand.
 */
package xy.ixbero.vvlive.android.gift.model

import android.util.JsonReader
import com.google.gson.annotations.SerializedName
import java.io.File
import java.io.FileReader
import java.util.concurrent.Callable

class GiftConfig {
    @SerializedName("type") var type = 1
        private set
    @SerializedName("c") var minHitCount = 0
        private set
    @SerializedName("effect") private var effect = ""
    var effectConfig : JsonReaderCallable? = null
        private set
    @SerializedName("frame") private var frame = ""
    @Transient var frameFile : File? = null
        private set
    @SerializedName("voice") private var voice = ""
    @Transient var voiceFile : File? = null
        private set
    /**
     * -1 means unset, in which case bindPackage copies the package's value; only 1 makes
     * isHardware true.
     */
    @SerializedName("hardware") private var hardware = -1

    @Transient var localPath = ""

    val isHardware get() = hardware == 1


    fun bindPackage(pkg : AnimResource) {
        if(hardware == -1) hardware = pkg.hardware
        if(effect.isNotEmpty()) {
            effectConfig = JsonReaderCallable(File(pkg.localFile, effect))
        }
        if(voice.isNotEmpty()) {
            voiceFile = File(pkg.localFile, voice)
        }
        if(frame.isNotEmpty()) {
            frameFile = File(pkg.localFile, frame)
        }
    }




    class JsonReaderCallable(private val jsonFile : File) : Callable<JsonReader?> {
        override fun call() = openReader()

        /**
         * Returns null instead of throwing when the file is missing or unreadable; the caller must
         * close the reader it gets.
         */
        fun openReader() : JsonReader? {
            return try {
                JsonReader(FileReader(jsonFile))
            } catch (e: Exception) {
                null
            }
        }
    }


    companion object
}
