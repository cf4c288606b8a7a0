/*
 * Checks a remote endpoint for a newer app build, downloads the package into a cache directory,
 * verifies its MD5 and can launch the system installer. startCheck wraps UpdateChecker in an
 * Observable that runs on the io scheduler and records the check time when it ends, and
 * checkIfNeeded limits that to once per hour. Callers pass the resulting UpdateInfo to
 * handleUpdate, which picks whether to download by network type. download reuses an already
 * verified file, or fetches into a temp path through Downloader, checks the hash and renames the
 * file into place. The singleton holds shared mutable state: the in-flight check and download
 * disposables, and the forceUpdate flag that decides whether a finished download is installed at
 * once.
 */
package xy.ixbero.vvlive.android.service

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.support.v4.content.FileProvider
import com.google.gson.JsonElement
import com.tencent.stat.StatConfig
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Cancellable
import io.reactivex.schedulers.Schedulers
import lib.core.app.info.AppUtils
import app.json.JsonUtils
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.HashingSource
import okio.Okio
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import xy.ixbero.android.cache.ClassInitializer
import xy.ixbero.android.cache.ContextUtils
import xy.ixbero.android.download.HttpClientFactory
import xy.ixbero.android.download.writeTo
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.media.CacheDirs
import xy.ixbero.vvlive.android.prefs.ConfPrefs

/**
 * The object keeps the application Context in a static field, which this lint suppression covers.
 */
@SuppressLint("StaticFieldLeak")
object UpdateManager {
    /**
     * code tells failures apart: 1 check already running, 100 no data, 101 HTTP or parsing
     * failure, 102 no JSON value, 103 server version not newer, 104 empty download URL, 105 hash
     * mismatch after download.
     */
    class UpdateException(val code: Int, message: String?, cause: Throwable?) : Exception(message, cause)

    /**
     * Filled from the response's "data" object; any key that is absent or JSON null keeps its
     * default of an empty string or 0.
     */
    class UpdateInfo {
        var hash = ""
        var downUrl = ""
        var versionCode: Int = 0
        var updateInfo = ""
        var updateInfoHtml = ""
        var size = ""
    }

    private val appContext: Context = AppComponentHolder.appc.getContext()
    /**
     * Every package lands here as up_<versionCode>, so download, startDownload and verifyUpdate
     * all resolve the same path for one version.
     */
    private var upDir = CacheDirs.getOrCreateDir("upa")
    /**
     * Built on first use, shared by UpdateChecker and Downloader.
     */
    private val httpClient by lazy { HttpClientFactory.create(true, true) }
    private val CHECK_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(1)

    /**
     * Non-null and not disposed while a subscribed check runs; startCheck uses it to refuse a
     * second one.
     */
    private var checkDisposable: Disposable? = null
    /**
     * Same role for downloads: download starts nothing while this is active.
     */
    private var downloadDisposable: Disposable? = null
    /**
     * Set by handleUpdate and read only when a download finishes, to decide whether to install.
     */
    private var forceUpdate = false
    private var upFile: File? = null
    fun isForceUpdate() = forceUpdate

    /**
     * Runs once, when the object is first touched, before any AppSettings constant is read below.
     */
    init {
        if (!AppSettings.isEnabled())
            ClassInitializer.initialize(AppSettings::class.java)
    }

    /**
     * Example: last check at 10:00, now 10:40, so 40 minutes is under the hour and an empty
     * Observable completes with no item. Math.abs also treats a stored time in the future (clock
     * moved back) as recent until the gap reaches an hour.
     */
    fun checkIfNeeded(): Observable<UpdateInfo> {
        val now = System.currentTimeMillis()
        val lastTs = ConfPrefs.getInstance().getLastChkUp()
        return if (Math.abs(now - lastTs) < CHECK_INTERVAL_MILLIS)
            Observable.empty()
        else
            startCheck()
    }

    fun startCheck(): Observable<UpdateInfo> {
        // The flag is set only in doOnSubscribe, so merely building the returned Observable does
        // nothing and blocks nothing.
        return if (checkDisposable != null && !checkDisposable!!.isDisposed)
            Observable.error(UpdateException(1, "is checking", null))
        else
            Observable.create(UpdateChecker())
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe { checkDisposable = it }
                    .doFinally {
                        // doFinally runs after success, error or dispose, so even a "no update" or
                        // failed check pushes the next checkIfNeeded back by an hour.
                        checkDisposable = null
                        ConfPrefs.getInstance().setLastChkUp(System.currentTimeMillis())
                    }
    }

    fun handleUpdate(up: UpdateInfo, forceByServer: Boolean) {
        // Stored before the network test, so it changes even when no download starts.
        forceUpdate = forceByServer
        val networkType = ContextUtils.getNetworkType(appContext)

        // Wi-Fi always downloads, mobile data only when the update is forced
        when {
            // Any other network type, or mobile without force, starts nothing.
            networkType == ConnectivityManager.TYPE_WIFI -> startDownload(up)
            networkType == ConnectivityManager.TYPE_MOBILE && forceByServer -> startDownload(up)
        }
    }

    private fun startDownload(up: UpdateInfo) {
        upFile = File(upDir, "up_${up.versionCode}")
        upFile?.apply {
            download(up.hash, up.downUrl, absolutePath)
        }
    }

    /**
     * Emits false when no file for that version exists yet.
     */
    fun verifyUpdate(up: UpdateInfo): Observable<Boolean> {
        val file = File(upDir, "up_${up.versionCode}")
        return verifyHash(up.hash, file.absolutePath)
    }

    /**
     * Lazy: nothing is read until subscription, and it runs on the subscriber's scheduler. An
     * empty hash, a missing file or any read error gives false, so a record without a hash never
     * passes. The hex comparison ignores case, so an upper-case server hash still matches.
     */
    fun verifyHash(hash: String, save: String): Observable<Boolean> {
        val file = File(save)
        return Observable.fromCallable(Callable {
            if (file.exists() && hash.isNotEmpty()) {
                try {
                    val source = HashingSource.md5(Okio.source(file))
                    val buffered = Okio.buffer(source)

                    // The loop only drains the stream; HashingSource updates the MD5 as bytes
                    // pass, and the digest is complete only after reading hits -1.
                    val buffer = ByteArray(1024 * 4)
                    while (buffered.read(buffer) != -1);
                    return@Callable source.hash().hex().equals(hash, ignoreCase = true)

                } catch (e: Exception) {
                }
            }
            return@Callable false
        })
    }

    private fun download(hash: String, url: String, save: String) {
        // A call while a download is active is dropped without any signal.
        if (downloadDisposable == null || downloadDisposable!!.isDisposed) {
            val downloadFile = File(save)
            // Bytes are written to a temp path derived from save, so the final path only ever
            // holds a file that has passed the hash check.
            val tmpFile = CacheDirs.getTempPath(save)
            // An earlier, already verified file at the final path skips the network entirely.
            val task = verifyHash(hash, save)
                    .subscribeOn(Schedulers.io())
                    .flatMap {
                        if (!it)
                            Observable.create<String>(Downloader(httpClient, url, tmpFile.absolutePath))
                                    .flatMap { path -> verifyHash(hash, path) }
                                    .map { matched ->
                                        if (!matched) {
                                            // A mismatched temp file is deleted so the next
                                            // attempt starts clean; the error ends the chain with
                                            // code 105.
                                            if (tmpFile.exists())
                                                tmpFile.delete()
                                            throw UpdateException(105, "hash mismatch", null)
                                        }
                                        // Moved into place only after the hash matches.
                                        tmpFile.renameTo(downloadFile)
                                        Thread.sleep(1000)
                                        downloadFile.absolutePath
                                    }
                        else
                            Observable.just<String>(downloadFile.absolutePath)
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally { downloadDisposable = null }

            // Only the success path is handled here; without forceUpdate the verified file just
            // stays in upDir.
            downloadDisposable = task.subscribeBy {
                if (forceUpdate)
                    installApk(appContext, it)
            }
        }
    }

    /**
     * Emits the temp path once after the whole body is written, then completes.
     */
    private class Downloader(
            private val client: OkHttpClient,
            val url: String,
            private val toFile: String) : ObservableOnSubscribe<String> {
        override fun subscribe(emitter: ObservableEmitter<String>) {
            if (emitter.isDisposed) return
            val request = Request.Builder().url(url).get().build()
            if (emitter.isDisposed) return
            try {
                val call = client.newCall(request)
                // Disposing the subscription cancels the OkHttp call, which makes execute throw;
                // the catch below then deletes the partial file, and onError is skipped because
                // the emitter is disposed.
                emitter.setCancellable(object : Cancellable {
                    override fun cancel() {
                        if (Logger.isLogEnabled())
                            Logger.getDefault().debug("down: $url canceled")
                        call.cancel()
                    }
                })
                val response = call.execute()
                if (emitter.isDisposed) return
                try {
                    if (response.isSuccessful) {
                        val body = response.body()
                        // With a null body nothing is written but the path is still emitted;
                        // verifyHash then finds no file, returns false and the chain fails with
                        // 105.
                        if (body != null) {
                            body.writeTo(toFile)
                        }
                        if (emitter.isDisposed) return
                        emitter.onNext(toFile)
                        emitter.onComplete()
                    } else {
                        // A non-2xx status reports an error and removes any temp file.
                        if (!emitter.isDisposed)
                            emitter.onError(RuntimeException("down http error. HTTP ${response.code()}"))
                        val tmp = File(toFile)
                        if (tmp.exists())
                            tmp.delete()
                    }
                } finally {
                    // Closing here releases the connection on every path, including early returns.
                    response.close()
                }
            } catch (e: Exception) {
                if (!emitter.isDisposed)
                    emitter.onError(e)
                val tmp = File(toFile)
                if (tmp.exists())
                    tmp.delete()
            }
        }
    }

    /**
     * Sends a GET carrying the app name, installed version code and install channel, then emits
     * one UpdateInfo only when the server offers a higher version with a non-empty download URL.
     */
    private class UpdateChecker : ObservableOnSubscribe<UpdateInfo> {
        override fun subscribe(emitter: ObservableEmitter<UpdateInfo>) {
            if (emitter.isDisposed) return

            val url = HttpUrl.parse(AppSettings.CHECK_URL)
            if (url != null) {
                val versionCode = AppUtils.getVersionCode(appContext)
                val checkUrl = url.newBuilder()
                        .addQueryParameter(AppSettings.PARAM_APP, "mimi")
                        .addQueryParameter(AppSettings.PARAM_VERSION, versionCode.toString())
                        .addQueryParameter("CID", StatConfig.getInstallChannel(appContext))
                        .build()

                val request = Request.Builder().url(checkUrl).get().build()
                if (emitter.isDisposed) return
                try {
                    val call = httpClient.newCall(request)
                    val response = call.execute()
                    try {
                        if (response.isSuccessful) {
                            // A body that parses to a non-object makes asJsonObject throw, which
                            // the outer catch reports as code 101.
                            val jr = JsonUtils.getGson().fromJson(response.body()?.charStream(), JsonElement::class.java)
                            if (jr != null) {
                                val jo = jr.asJsonObject

                                if (jo.has("data") &&
                                        !jo.get("data").isJsonNull) {
                                    val json = jo.getAsJsonObject("data")
                                    val resInfo = UpdateInfo()
                                    // Each field is optional; a non-numeric version code makes
                                    // asInt throw, also reported as 101.
                                    json.get(AppSettings.HASH)?.let { c ->
                                        if (!c.isJsonNull)
                                            resInfo.hash = c.asString
                                    }
                                    json.get(AppSettings.DOWNURL)?.let { c ->
                                        if (!c.isJsonNull)
                                            resInfo.downUrl = c.asString
                                    }
                                    json.get(AppSettings.VERSIONCODE)?.let { c ->
                                        if (!c.isJsonNull)
                                            resInfo.versionCode = c.asInt
                                    }
                                    json.get(AppSettings.UPDATEINFO)?.let { c ->
                                        if (!c.isJsonNull)
                                            resInfo.updateInfo = c.asString
                                    }
                                    json.get(AppSettings.UPDATEINFOHTML)?.let { c ->
                                        if (!c.isJsonNull)
                                            resInfo.updateInfoHtml = c.asString
                                    }
                                    json.get(AppSettings.SIZE)?.let { c ->
                                        if (!c.isJsonNull)
                                            resInfo.size = c.asString
                                    }

                                    // Example: server 120 and installed 120 fails with 103; server
                                    // 121 passes on.
                                    if (resInfo.versionCode <= versionCode) {
                                        if (!emitter.isDisposed)
                                            emitter.onError(UpdateException(103, "no need low ver. o:${resInfo.versionCode}, c:$versionCode", null))
                                        return
                                    }
                                    if (resInfo.downUrl.isEmpty()) {
                                        if (!emitter.isDisposed)
                                            emitter.onError(UpdateException(104, "unkown add", null))
                                        return
                                    }
                                    if (emitter.isDisposed) return
                                    emitter.onNext(resInfo)
                                    emitter.onComplete()
                                } else {
                                    // A missing or null "data" object means the server offers no
                                    // update.
                                    if (!emitter.isDisposed)
                                        emitter.onError(UpdateException(100, "No update", null))
                                }
                            } else {
                                if (!emitter.isDisposed)
                                    emitter.onError(UpdateException(102, "Error struct", null))
                            }
                        } else if (!emitter.isDisposed) {
                            emitter.onError(UpdateException(101, "check error. HTTP ${response.code()}", null))
                        }
                    } finally {
                        response.close()
                    }
                } catch (e: Exception) {
                    // Any exception, including parsing errors, is wrapped as 101 with the original
                    // as cause.
                    if (!emitter.isDisposed)
                        emitter.onError(UpdateException(101, "check error", e))
                }
            } else {
                emitter.onError(RuntimeException("Error url"))
            }
        }
    }

    fun installApk(context: Context, apkPath: String): Boolean {
        val apkFile = File(apkPath)
        val i = Intent()
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        i.action = Intent.ACTION_VIEW
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val uri = FileProvider.getUriForFile(
                    context,
                    context.packageName + ".fileprovider",
                    apkFile)
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            i.setDataAndType(uri, AppSettings.APK_MIME_TYPE)
        } else {
            i.setDataAndType(Uri.fromFile(apkFile), AppSettings.APK_MIME_TYPE)
        }
        return try {
            context.startActivity(i)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
