/*
 * Keeps the app's face catalogue, unpacked from the bundled fs.dat zip into faces/def under the
 * app's files directory. loadFaces compares the bundled and unpacked VERSION texts and re-extracts
 * when they differ, then parses metadata.json into FaceData and indexes every entry by id.
 * Double-checked locking on faceData means one successful load is shared by later calls and by
 * getFace. createAnimation and loadAnimatedFace turn WebP files into drawables on the IO
 * scheduler.
 */
package xy.ixbero.vvlive.android.face.cache

import android.graphics.drawable.Drawable
import android.support.rastermill.FrameSequence
import android.support.rastermill.FrameSequenceDrawable
import android.support.v4.util.SparseArrayCompat
import app.json.JsonUtils
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okio.Okio
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.enums.WebpLoader
import xy.ixbero.vvlive.android.gift.model.ZipExtractor
import xy.ixbero.vvlive.android.service.AppComponentHolder
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class FaceCache private constructor() {
    companion object {
        val instance by lazy {
            FaceCache()
        }

        val faceDir by lazy {
            val f = File(AppComponentHolder.appc.getContext().filesDir, "faces" + File.separator)
            if (!f.exists()) {
                f.mkdirs()
            }
            f
        }

        fun getFaceFile(id: String): File {
            return File(faceDir, id)
        }
    }

    @Volatile
    private var faceData: FaceData? = null
    /**
     * Only written inside synchronized(this), and fully filled before faceData is published, so it
     * is only read after faceData is seen as non-null.
     */
    private val facesById = SparseArrayCompat<WebpConfig>(16)

    // Compares the bundled faces version with the extracted one and re-extracts on mismatch; returns the bundled version.
    private fun syncFaceAssets(): String {
        val app = AppComponentHolder.appc.getContext()
        // c first holds the bundled VERSION and is then reused for the extracted one, while o
        // keeps the bundled text.
        var c = ""
        var o: String
        val stream = app.assets.open("fs.dat")
        ZipInputStream(stream).use {
            var entry: ZipEntry?
            while (true) {
                entry = it.nextEntry
                if (entry == null) {
                    break
                }
                if (entry.name == "VERSION") {
                    Okio.buffer(Okio.source(it)).use {
                        c = it.readUtf8()
                    }
                    break
                }
            }
        }
        try {
            stream.close()
        } catch (ignore: Exception) {
        }
        o = c
        c = ""
        // "def/" resolves to the faces/def directory, where the extracted copy and its VERSION
        // file live.
        val faceDir = getFaceFile("def" + File.separator)
        if (faceDir.exists()) {
            val versionFile = File(faceDir, "VERSION")
            if (versionFile.exists()) {
                try {
                    Okio.buffer(Okio.source(versionFile)).use {
                        c = it.readUtf8()
                    }
                } catch (ignore: Exception) {
                }
            }
        } else {
            faceDir.mkdirs()
        }
        if (Logger.isLogEnabled()) {
            Logger.getDefault().debug("face check, o: $o, c: $c")
        }
        // Any difference re-extracts, including when no extracted VERSION file could be read, for
        // example bundled "3" against extracted "2".
        if (c != o) {
            if (faceDir.exists()) {
                // Only the entries listed directly in faces/def are deleted.
                faceDir.listFiles().forEach { f -> f.delete() }
            }
            ZipExtractor.copyAsset("fs.dat", faceDir)
            val tS = System.currentTimeMillis()
            var success = false
            // waits up to 500 ms for the extraction marker file
            while (System.currentTimeMillis() - tS <= 500) {
                // The loop ends on the .done marker or after 500 ms; in both cases o is returned,
                // and success only controls the log line.
                if (isExtracted(faceDir)) {
                    success = true
                    if (Logger.isLogEnabled()) {
                        Logger.getDefault().debug("waitFor cost: ${System.currentTimeMillis() - tS}")
                    }
                    break
                }
                Thread.yield()
            }
            if (success && Logger.isLogEnabled()) {
                Logger.getDefault().debug("face extracted success")
            }
        }
        // The bundled version is returned, and loadFaces stores it in FaceData.version.
        return o
    }

    fun loadFaces(): Observable<List<WebpConfig>> {
        // Nothing runs until subscription, and then it runs on the IO scheduler.
        return Observable.fromCallable {
            var fc = faceData
            if (fc != null) {
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("face from cache")
                }
                return@fromCallable fc.resolvedFaces
            }
            // The lock re-reads faceData so that concurrent first subscribers parse metadata.json
            // only once.
            synchronized(this) {
                fc = faceData
                if (fc == null) {
                    val version = syncFaceAssets()
                    val faceDir = getFaceFile("def${File.separator}")
                    val metadata = File(faceDir, "metadata.json")
                    val fcd = BufferedInputStream(FileInputStream(metadata)).use {
                        InputStreamReader(it, "UTF-8").use {
                            JsonUtils.getGson().fromJson(it, FaceData::class.java)
                        }
                    }
                    if (Logger.isLogEnabled()) {
                        Logger.getDefault().debug("face loaded.")
                    }
                    fc = fcd
                    // If Gson yields null, faceData stays null, an empty list is returned, and the
                    // next call tries again.
                    if (fc != null) {
                        fc!!.version = version
                        facesById.clear()
                        fc!!.faces.forEach { c ->
                            c.resolve(faceDir)
                            // With duplicate ids, the later entry replaces the earlier one in the
                            // index.
                            facesById.put(c.id, c)
                        }
                        // Only enabled faces are returned, while facesById still holds the
                        // disabled ones for getFace.
                        fc!!.resolvedFaces = fc!!.faces.filter { c -> c.isEnabled }
                        // Published last, after the index and resolvedFaces are complete.
                        faceData = fc
                        return@fromCallable fc!!.resolvedFaces
                    }
                }
                fc?.resolvedFaces ?: listOf()
            }
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Never triggers a load: it returns null until a loadFaces call has succeeded.
     */
    fun getFace(id: Int): WebpConfig? {
        if (faceData != null) {
            return facesById.get(id)
        }
        synchronized(this) {
            if (faceData != null) {
                return facesById.get(id)
            }
        }
        return null
    }

    private fun isExtracted(faceDir: File): Boolean {
        return File(faceDir, ".done").exists()
    }

    /**
     * Emits a started WebpAnimDrawable, then completes when that wrapper's finish listener fires;
     * a positive loopCount overrides the drawable's loop count.
     */
    fun createAnimation(file: File, loopCount: Int, provider: FrameSequenceDrawable.BitmapProvider?, resultFile: File): Observable<WebpAnimDrawable> {
        return Observable.create<WebpAnimDrawable> { emitter ->
            FileInputStream(file).use {
                BufferedInputStream(it).use {
                    val fs = FrameSequence.decodeStream(it)
                    val fd = FrameSequenceDrawable(fs, provider)
                    fd.setLoopBehavior(1)
                    if (loopCount > 0) {
                        fd.setLoopCount(loopCount)
                    }
                    // submit().get() blocks the IO thread until Glide has loaded resultFile.
                    val target = AppComponentHolder.appc.getGlideRequests().asDrawable()
                            .load(resultFile).submit().get()
                    val wad = WebpAnimDrawable(fd, target)
                    wad.listener = object : WebpAnimDrawable.FinishListener {
                        override fun onFinished(drawable: Drawable) {
                            emitter.run {
                                if (!isDisposed) {
                                    onComplete()
                                }
                            }
                        }
                    }
                    // When the frame sequence finishes, the wrapper is stopped and the sequence
                    // drawable destroyed, unless the subscriber has already disposed.
                    fd.setOnFinishedListener {
                        emitter.run {
                            if (!isDisposed) {
                                wad.stop()
                                if (Logger.isLogEnabled()) {
                                    Logger.getDefault().debug("webp anim destroyed")
                                }
                                if (!fd.isDestroyed) {
                                    fd.destroy()
                                }
                            }
                        }
                    }
                    emitter.run {
                        if (!isDisposed) {
                            wad.start()
                            onNext(wad)
                        } else {
                            // If the subscriber disposed before emission, the drawable is
                            // destroyed without ever being started.
                            if (!fd.isDestroyed) {
                                fd.destroy()
                            }
                        }
                    }
                }
            }
        }.subscribeOn(Schedulers.io())
    }

    fun loadAnimatedFace(faceFile: File, loopBehaviour: Int, provider: FrameSequenceDrawable.BitmapProvider?): Observable<FrameSequenceDrawable> {
        return WebpLoader.load(faceFile, loopBehaviour, provider)
    }
}
