/*
 * Resolves a device identifier from three sources in turn: an in-memory field, then shared
 * preferences, then an MD5 hash of device info plus IMEI that is saved back to preferences.
 * IdentityProvider reads and writes only through the outer object's field, so one resolved id
 * serves the whole process.
 */
package xy.ixbero.android.cache

import android.content.Context
import android.text.TextUtils
import okio.ByteString
import xy.ixbero.android.cache.device.ImeiProvider

object IdentityCache {
    private var cachedUuid: String? = null

    fun getUuid(): String? = cachedUuid

    fun setUuid(uuid: String?) {
        cachedUuid = uuid
    }

    class IdentityProvider {
        private fun readCachedUuid(): String? = getUuid()

        private fun writeCachedUuid(uuid: String?) {
            setUuid(uuid)
        }

        fun resolveUuid(context: Context): String? {
            // Null and empty both count as missing, so an empty stored id also falls through to
            // the next source.
            if (TextUtils.isEmpty(readCachedUuid())) {
                writeCachedUuid(UuidStore.loadUuid(context))
                if (TextUtils.isEmpty(readCachedUuid())) {
                    // Derive a stable id from the device info and IMEI
                    val rawValue = DeviceInfo.getDeviceInfo(context) + ImeiProvider.getImei(context)
                    // An MD5 hex digest is always 32 characters, so the id saved below is never
                    // empty.
                    writeCachedUuid(ByteString.encodeUtf8(rawValue).md5().hex())
                    val uuid = readCachedUuid()
                    if (!uuid.isNullOrEmpty()) {
                        UuidStore.saveUuid(context, uuid)
                    }
                }
            }
            return readCachedUuid()
        }
    }

    object UuidStore {
        fun saveUuid(context: Context, uuid: String) {
            context.getSharedPreferences("st__pref", Context.MODE_PRIVATE).edit().putString("uuid", uuid).apply()
        }

        fun loadUuid(context: Context): String? {
            return context.getSharedPreferences("st__pref", Context.MODE_PRIVATE).getString("uuid", null)
        }
    }

    val instance: IdentityProvider = IdentityProvider()
}
