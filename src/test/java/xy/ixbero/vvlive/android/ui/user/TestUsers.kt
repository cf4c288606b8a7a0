package xy.ixbero.vvlive.android.ui.user

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import okio.ByteString
import org.robolectric.Shadows.shadowOf
import server.xy.ixbero.vvlive.server.StubServer
import xy.ixbero.vvlive.android.auth.ApiRequest
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.user.UserManager
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** Test support: own users on the shared server stand-in, and waiting on the main looper. */
object TestUsers {
    private val next = AtomicInteger((System.nanoTime() % 90000).toInt() + 10000)

    /** Registers a fresh phone user the way the register screen does, leaves it logged in, and returns it. */
    fun register(password: String = "123456"): User {
        val api = AppComponentHolder.appc.getApi()
        val phone = "136" + String.format("%08d", next.incrementAndGet())
        api.sendRandomCode(phone).flatMapCompletable { api.sendVerifyCode(phone, it.hashPhone(phone), null) }.blockingAwait()
        return api.verifyPhone(phone, StubServer.smsCode(phone)!!)
                .andThen(api.register(phone, ByteString.encodeUtf8(password).md5().hex(), null))
                .map(ApiRequest())
                .flatMap { UserManager.instance.refreshUser() }
                .blockingFirst()
    }

    /** A fresh logged-in user whose profile is complete (nickname, gender, birthday), as after PersonLiteActivity. */
    fun other(nickname: String): User {
        register()
        val profile = ApiService.UserInfoRequest(nickname, 1).apply { birthday = "1995-5-5" }
        AppComponentHolder.appc.getApi().modifyUserInfo(profile.toParams()).blockingAwait()
        return UserManager.instance.refreshUser().blockingFirst()
    }

    fun awaitUntil(condition: () -> Boolean) {
        repeat(500) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20) // lets io and computation threads run between looks
        }
        throw AssertionError("condition not met in 50 s (toasts: " + org.robolectric.shadows.ShadowToast.shownToastCount() + " " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + ")")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun findText(view: View, text: String): View? = when {
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findText(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    fun findText(screen: Activity, text: String) = findText(screen.window.decorView, text)
}
