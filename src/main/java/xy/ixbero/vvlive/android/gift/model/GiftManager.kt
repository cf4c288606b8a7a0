/*
 * Keeps an in-memory map from gift id to unpacked animation package, filling it from the app's
 * gift directory and bundled assets on first load and refreshing entries from the online catalog.
 * loadGifts scans disk once on the io scheduler, restoring each directory from its manifest if a
 * .done marker exists or else by re-extracting the matching asset zip. syncOnline downloads each
 * online gift whose id is missing or whose version differs, and the download callback unzips it
 * and replaces the cache entry. All map access goes through a read-write lock, since downloads
 * write it from background threads.
 */
package xy.ixbero.vvlive.android.gift.model

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import xy.ixbero.android.download.FileDownloader
import xy.ixbero.android.download.HttpClientFactory
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.media.CacheDirs
import xy.ixbero.vvlive.android.service.AppComponentHolder
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock

class GiftManager private constructor() {

    val loadLimiter = AnimCache(1)

    private val cacheLocker = ReentrantReadWriteLock()

    /**
     * Guarded by cacheLocker; only putCache writes it, while readCache and the snapshot in
     * loadGifts read it.
     */
    private val cache = HashMap<String, AnimResource>(16)

    /**
     * Set once loadGifts has scanned disk; syncOnline refuses to run before that when given an
     * empty local list.
     */
    private var localLoaded = false


    fun getGift(id : String):AnimResource? {
        return readCache(id)
    }




    fun loadGifts() : Observable<List<AnimResource>> {
        return Observable.fromCallable<List<AnimResource>> {
            // Serializes concurrent loads so only the first caller scans disk while the cache is
            // empty; later callers fall through to the snapshot. If every directory fails to load,
            // the cache stays empty and the next call scans again.
            synchronized(this) {
                if (cache.isEmpty()) {
                    if(Logger.isLogEnabled())Logger.getDefault().debug("load local gifts")
                    val loader = ManifestLoader()
                    // Load unpacked directories, extract the others again from the assets
                    giftDir.listFiles(FileFilter{ it.isDirectory }).forEach { f ->
                        val key : String = f.name
                        if(isUnpacked(f)) {
                            try {
                                val manifest = loader.loadManifest(f)
                                putCache(key, manifest)
                            } catch(e : Exception) {
                                e.printStackTrace()
                            }
                        } else {
                            loadAssetGift(key,f,loader)
                        }
                    }

                    EMPTY.forEach { giftId ->
                        val dir = File(giftDir,giftId)
                        if(!dir.exists()) {
                            dir.mkdirs()
                            loadAssetGift(giftId, dir,loader)
                        }
                    }

                    localLoaded = true
                    if(Logger.isLogEnabled())Logger.getDefault().debug("gift loaded!")
                } else {
                    if(Logger.isLogEnabled())Logger.getDefault().debug("load cached gifts")
                }
                // Returns a copy so callers can iterate while downloads keep writing the map.
                cacheLocker.read {
                    cache.values.toList()
                }
            }
        }.subscribeOn(Schedulers.io())
    }

    private fun loadAssetGift(key : String, dir : File, loader : ManifestLoader) {
        val assets = AppComponentHolder.appc.getContext().assets
        val assetName = toAssetPath(key)
        // Probes for the asset by opening and immediately closing it; any failure means no bundled
        // copy exists and the directory is left as is.
        val exist = try {
            assets.open(assetName).use { true }
        } catch(e1 : Exception) {
            false
        }
        if(exist) {
            ZipExtractor.copyAsset(assetName, dir)
            var loaded = false
            val ts = System.currentTimeMillis()
            // Busy waiting at most 500 ms.
            while(System.currentTimeMillis() - ts <= 500) {
                if(isUnpacked(dir)) {
                    loaded = true
                    if(Logger.isLogEnabled()) {
                        Logger.getDefault().debug("waitFor cost: " + (System.currentTimeMillis() - ts))
                    }
                    break
                } else {
                    Thread.yield()
                }
            }

            if(loaded) {
                try {
                    val manifest = loader.loadManifest(dir)
                    putCache(key, manifest)
                } catch(e : Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Removes an old .done marker first, so the wait below only succeeds once this extraction has
     * finished and written a new one; the zip is unpacked over any existing files.
     */
    private fun unpackGift(giftId : String, src : File, dst : File) {
        if(!dst.exists()) {
            dst.mkdirs()
        } else {
            val done = File(dst,".done")
            if(done.exists()) done.delete()
        }
        FileInputStream(src).use { ins ->
            ZipExtractor.unzip(ins,dst)
        }
        var loaded = false
        val ts = System.currentTimeMillis()
        while(System.currentTimeMillis() - ts <= 500) {
            if(isUnpacked(dst)) {
                loaded = true
                if(Logger.isLogEnabled()) {
                    Logger.getDefault().debug("waitFor cost: " + (System.currentTimeMillis() - ts))
                }
                break
            } else {
                Thread.yield()
            }
        }

        // If no marker appears within 500 ms or the manifest fails to load, the cache keeps its
        // previous entry for this id.
        if(loaded) {
            val loader = ManifestLoader()
            try {
                val manifest = loader.loadManifest(dst)
                putCache(giftId, manifest)
            } catch(e : Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun downloadGift(giftItem: GiftItem, giftFile : File) {
        val httpClient = HttpClientFactory.create(true,false)

        val downloader = FileDownloader(httpClient, giftItem.effects, giftFile.absolutePath, null)
        // unpackGift runs for each item the downloader emits, on an io thread, into giftDir/<id>.
        Observable.create(downloader).subscribeOn(Schedulers.io()).doOnNext {
            unpackGift(giftItem.id, giftFile, getGiftFile(giftItem.id))
        }.subscribeBy {  }
    }

    private fun isSameVersion(item : GiftItem, f : AnimResource) : Boolean {
        val r = item.effectsUuid == f.version
        if(!r && Logger.isLogEnabled()) {
            Logger.getDefault().debug("not same: " + item.effectsUuid +" -- " + item.effects +" :: " + f.version)
        }
        return r
    }

    fun syncOnline(online: List<GiftItem>, local: List<AnimResource>) {
        // Before loadGifts has run the cache is empty, so without this check every online gift
        // would be downloaded.
        if (local.isEmpty() && !localLoaded) {
            if (Logger.isLogEnabled()) Logger.getDefault().debug("local package not loaded")
            return
        }
        for(giftItem in online) {
            val cached = readCache(giftItem.id)
            if (cached != null && isSameVersion(giftItem, cached)) continue
             val cacheFile = CacheDirs.getOrCreateDir("g")
             val giftFile = File(cacheFile, giftItem.id + ".dat")
             // Ids that resolve outside their base, such as one containing "../", are skipped for
             // both the .dat file and the unpack directory.
             if (!isInsideDir(cacheFile, giftFile) || !isInsideDir(giftDir, getGiftFile(giftItem.id))) continue
             downloadGift(giftItem, giftFile)
        }
    }

    private fun isInsideDir(base : File, f : File) : Boolean {
        // Appending the separator keeps a sibling like /data/gift2 from matching base /data/gift
        // and excludes the base itself.
        return f.canonicalPath.startsWith(base.canonicalPath + File.separator)
    }

    private fun putCache(key : String, f : AnimResource) {
        cacheLocker.writeLock().withLock {
            cache[key] = f
        }
    }


    private fun readCache(key : String) = cacheLocker.read {
        cache[key]
    }

    private fun isUnpacked(dir : File) : Boolean {
        val doneFile = File(dir,".done")
        return doneFile.exists()
    }


    companion object {

        fun getGiftFile(id : String) : File {
            return File(giftDir, id)
        }


        private val EMPTY : Array<String> = arrayOf()

        /**
         * Created once, on first access, with the class object as the lock.
         */
        private val instanceHolder = lazy(GiftManager::class.java) { GiftManager() }


        /**
         * Resolves to filesDir/gift and creates it on first use; every gift directory lives under
         * it.
         */
        private val giftDirHolder = lazy {
            val filesDir = AppComponentHolder.appc.getContext().filesDir
            val ret = File(filesDir, "gift" + File.separator)
            if(!ret.exists()) {
                ret.mkdirs()
            }
            ret
        }

        val instance get() = instanceHolder.value

        val giftDir get() = giftDirHolder.value

        /**
         * For id 42 the asset path is g/42, a zip inside the app's assets.
         */
        fun toAssetPath(id : String) : String {
            return "g/" + id
        }

    }

}
