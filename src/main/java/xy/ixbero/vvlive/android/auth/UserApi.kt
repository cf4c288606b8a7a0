/*
 * Declares the Retrofit login call, which posts username and password as form fields and emits the
 * parsed User.
 */
package xy.ixbero.vvlive.android.auth

import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import xy.ixbero.vvlive.android.model2.User

/**
 * user apis
 */
interface UserApi {

    @FormUrlEncoded
    @POST("users/login")
    fun login(@Field("username") username: String,
              @Field("password") password: String): Observable<User>

    companion object
}
