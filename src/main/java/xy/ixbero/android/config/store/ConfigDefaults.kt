package xy.ixbero.android.config.store

/**
 * Holder of the configuration defaults. App touches it off the main thread only to load the class.
 */
object ConfigDefaults
