package xy.ixbero.vvlive.android.service

/**
 * Switches of the room background music, from the app's remote properties.
 */
object MusicConfig {

    /**
     * Whether guests on a mic may play background music too (the host always may).
     */
    fun isMicMusicEnabled(): Boolean = AppComponentHolder.appc.getDataStore().getBoolean("mic_music_enabled", false)
}
