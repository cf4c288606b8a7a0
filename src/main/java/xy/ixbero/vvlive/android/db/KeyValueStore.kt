/*
 * Stores strings and JSON-serialized objects by key in the "kvs" table of AppDatabase, exposing
 * each read and write as an RxJava Completable or Single subscribed on the io scheduler. put
 * serializes the value, then delegates to putValue or putEntry, which update an existing row or
 * insert a new one. getValue and getEntry read rows back and fail with CacheException when the row
 * or its value is absent. delete nulls the value but keeps the row, so later reads of that key
 * fail as for an unknown key.
 */
package xy.ixbero.vvlive.android.db

import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.Single
import app.json.JsonUtils
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import xy.ixbero.android.util.Logger

object KeyValueStore {

    private val scheduler: Scheduler = io.reactivex.schedulers.Schedulers.io()

    private var whereClause = "key = ?"

    /**
     * Save a entry for [key]
     */
    fun put(key: String, value: Any, entry: Entry? = null): Completable {
        // CharSequence values are stored as their text; anything else goes through Gson, so
        // listOf(1, 2) is stored as "[1,2]".
        return Single.create<String> {
            if (!it.isDisposed) {
                if (value is CharSequence) {
                    it.onSuccess(value.toString())
                } else {
                    it.onSuccess(JsonUtils.getGson().toJson(value))
                }
            }
        }.subscribeOn(scheduler).flatMapCompletable {
            if (entry == null) {
                putValue(key, it)
            } else {
                // The caller's Entry is changed in place: its value is replaced by the serialized
                // text before saving.
                entry.value = it
                putEntry(key, entry)
            }
        }
    }

    fun putValue(key: String, value: String): Completable {
        return Completable.create { emitter ->
            AppDatabase.getInstance().use { db ->
                val cnt = db.update("kvs", "value" to value).whereSimple(whereClause, key).exec()
                if (cnt == 0) {
                    db.insert("kvs", "key" to key, "value" to value, "INT1" to 0L)
                }

                if (!emitter.isDisposed) {
                    emitter.onComplete()
                }
            }
        }.subscribeOn(scheduler)
    }

    fun putEntry(key: String, entry: Entry): Completable {
        return Completable.create { emitter ->
            AppDatabase.getInstance().use { db ->
                val cnt = db.update("kvs", *entry.toPairs()).whereSimple(whereClause, key).exec()
                if (cnt == 0) {
                    db.insert("kvs", "key" to key, *entry.toPairs())
                }

                if (!emitter.isDisposed) {
                    emitter.onComplete()
                }
            }
        }.subscribeOn(scheduler)
    }

    fun getValue(key: String): Single<String> {
        return Single.create<String> { emitter ->
            AppDatabase.getInstance().use { db ->
                db.select("kvs", "value").whereSimple(whereClause, key).exec { cursor ->
                    if (cursor.moveToFirst()) {
                        if (!emitter.isDisposed) {
                            // A row whose value is null, as delete leaves it, is reported the same
                            // way as a missing key.
                            if (!cursor.isNull(0)) {
                                emitter.onSuccess(cursor.getString(0))
                            } else {
                                emitter.onError(CacheException("No found Key: $key", null))
                            }
                        }
                    } else if (!emitter.isDisposed) {
                        emitter.onError(CacheException("No found Key: $key", null))
                    }
                }
            }
        }.subscribeOn(scheduler)
    }

    fun getEntry(key: String): Single<Entry> {
        return Single.create<Entry> { emitter ->
            AppDatabase.getInstance().use { db ->
                db.select("kvs",
                        "value",
                        "desc",
                        "ext",
                        "INT1"
                ).whereSimple(whereClause, key).exec { cursor ->
                    if (cursor.moveToFirst()) {
                        if (!emitter.isDisposed) {
                            if (!cursor.isNull(0)) {
                                val e = Entry()
                                e.value = cursor.getString(0)
                                if (!cursor.isNull(1)) {
                                    e.desc = cursor.getString(1)
                                }

                                if (!cursor.isNull(2)) {
                                    e.ext = cursor.getString(2)
                                }


                                // int1 is read without a null check because the schema declares
                                // that column NOT NULL.
                                e.int1 = cursor.getLong(3)

                                emitter.onSuccess(e)
                            } else {
                                emitter.onError(CacheException("No found Key: $key", null))
                            }
                        }
                    } else if (!emitter.isDisposed) {
                        emitter.onError(CacheException("No found Key: $key", null))
                    }
                }
            }
        }.subscribeOn(scheduler)
    }

    fun delete(key: String): Completable {
        return Completable.create { emitter ->
            AppDatabase.getInstance().use { db ->
                val cnt = db.update("kvs", "value" to null).whereSimple(whereClause, key).exec()
                if (Logger.isLogEnabled()) Logger.getDefault().debug("delete $key, $cnt")
                if (!emitter.isDisposed) {
                    emitter.onComplete()
                }
            }
        }.subscribeOn(scheduler)
    }

    /**
     * Row shape used by putEntry and getEntry; value defaults to an empty string and int1 to 0.
     */
    class Entry {

        var value: String = ""

        var desc: String? = null

        var ext: String? = null

        var int1: Long = 0

        /**
         * Column-to-value pairs for every column except key, shared by the update and the insert
         * in putEntry.
         */
        fun toPairs(): Array<Pair<String, Any?>> {
            return arrayOf("value" to value, "desc" to desc, "ext" to ext, "INT1" to int1)
        }

    }

}
