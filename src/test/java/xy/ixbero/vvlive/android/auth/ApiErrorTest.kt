/*
 * Checks how ApiError and getErrorCode read failed HTTP calls built with Retrofit's
 * Response.error. A JSON body yields the server's errcode and msg plus the HTTP status. A body
 * that is not JSON, or a failure with no HTTP response, yields no ApiError.
 */
package xy.ixbero.vvlive.android.auth

import java.io.IOException
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response
import xy.ixbero.vvlive.android.util.getErrorCode

class ApiErrorTest {

    /**
     * Builds the HttpException Retrofit raises for a non-2xx response, with a JSON content type
     * and the given body.
     */
    private fun httpError(status: Int, body: String): HttpException =
            HttpException(Response.error<Any>(status, ResponseBody.create(MediaType.parse("application/json"), body)))

    @Test
    fun anErrorResponseCarriesTheServersCodeAndMessage() {
        val e = httpError(400, """{"errcode": 400702, "msg": "已拉黑"}""")

        val error = ApiError.fromException(e)!!
        assertEquals(400702, error.errcode)
        assertEquals("已拉黑", error.msg)
        assertEquals(400, error.statusCode)

        // wrapped as the callers do, the code is what getErrorCode reports
        assertEquals(400702, getErrorCode(ApiException(error, e)))
    }

    @Test
    fun noServerErrorWithoutAnErrorResponse() {
        assertNull(ApiError.fromException(IOException("offline")))
        // The HTML body is not JSON, so no ApiError results even though the call got an HTTP
        // error.
        assertNull(ApiError.fromException(httpError(502, "<html>bad gateway</html>")))
    }

    @Test
    fun anHttpFailureWithoutBodyReportsTheHttpStatus() {
        // Without an ApiError, getErrorCode falls back to the HTTP status, here 502, and to -1 for
        // an exception that has no HTTP response.
        assertEquals(502, getErrorCode(httpError(502, "")))
        assertEquals(-1, getErrorCode(IOException("offline")))
    }
}
