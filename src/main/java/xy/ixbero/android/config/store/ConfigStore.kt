package xy.ixbero.android.config.store

/**
 * Holder of the stored configuration. App touches it off the main thread only to load the class.
 */
object ConfigStore
