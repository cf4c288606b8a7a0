/*
 * Gson adapter that maps a Tencent live SDK custom command to a JSON object with an integer
 * userAction and an optional string actionParam, and back.
 */
package xy.ixbero.vvlive.android.message

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.tencent.livesdk.ILVCustomCmd

class CustomCmdAdapter : TypeAdapter<ILVCustomCmd>() {
    companion object {

    }

    override fun write(out: JsonWriter?, value: ILVCustomCmd?) {
        // A null writer or value writes nothing, not even a JSON null.
        if (out == null || value == null) return
        out.beginObject()
        out.name("userAction").value(value.cmd)
        // Null or empty params are left out, so reading such JSON back never sets param.
        if (!value.param.isNullOrEmpty()) {
            out.name("actionParam").value(value.param)
        }
        out.endObject()
    }

    override fun read(`in`: JsonReader?): ILVCustomCmd? {
        return `in`?.run {
            val cmd = ILVCustomCmd()
            beginObject()
            while (hasNext()) {
                when (nextName()) {
                    "userAction" -> {
                        cmd.cmd = nextInt()
                    }
                    "actionParam" -> {
                        cmd.param = nextString()
                    }
                    else -> {
                        // Unknown keys are skipped so that extra fields don't break parsing.
                        skipValue()
                    }
                }
            }

            endObject()
            cmd
        }
    }
}
