package xy.ixbero.vvlive.android.auth

import app.json.JsonUtils
import b.ad
import b.t
import com.google.gson.annotations.SerializedName
import retrofit2.HttpException

class ApiError {
    @SerializedName("errcode")
    var errcode = -1

    @SerializedName("msg")
    var msg = ""

    @Transient
    var response: t? = null

    @Transient
    var statusCode: Int = 0

    companion object {

        fun fromException(exception: Exception): ApiError? {
            if (exception is HttpException) {
                val errorBody = exception.response().g() ?: exception.response().f() ?: return null
                if (errorBody is ad) {
                    try {
                        return JsonUtils.getGson().fromJson(errorBody.e(), ApiError::class.java).apply {
                            try {
                                statusCode = exception.code()
                                response = exception.response().a().a().a()
                            } catch (e: Throwable) {
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        errorBody.close()
                    }
                }
            }
            return null
        }

    }
}
