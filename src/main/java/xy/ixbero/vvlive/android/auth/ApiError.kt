/*
 * Turns a failed Retrofit call into an ApiError by parsing the response body JSON into errcode and
 * msg with the shared Gson. The HTTP status and request URL are then set on the result; they are
 * transient, so Gson neither reads nor writes them.
 */
package xy.ixbero.vvlive.android.auth

import app.json.JsonUtils
import okhttp3.HttpUrl
import okhttp3.ResponseBody
import com.google.gson.annotations.SerializedName
import retrofit2.HttpException

class ApiError {
    @SerializedName("errcode")
    var errcode = -1

    @SerializedName("msg")
    var msg = ""

    @Transient
    var requestUrl: HttpUrl? = null

    @Transient
    var statusCode: Int = 0

    companion object {

        fun fromException(exception: Exception): ApiError? {
            if (exception is HttpException) {
                // Falls back to the success body when there is no error body; with neither, the
                // result is null.
                val errorBody = exception.response()?.errorBody() ?: exception.response()?.body() ?: return null
                if (errorBody is ResponseBody) {
                    try {
                        return JsonUtils.getGson().fromJson(errorBody.string(), ApiError::class.java).apply {
                            // A failure while reading the status or URL is ignored, so the parsed
                            // error is still returned.
                            try {
                                statusCode = exception.code()
                                requestUrl = exception.response()!!.raw().request().url()
                            } catch (e: Throwable) {
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        // Closes the body whether or not parsing succeeded.
                        errorBody.close()
                    }
                }
            }
            // Non-HTTP exceptions and bodies that fail to parse end here.
            return null
        }

    }
}
