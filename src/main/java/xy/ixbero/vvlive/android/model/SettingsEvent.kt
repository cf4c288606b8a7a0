package xy.ixbero.vvlive.android.model

// ============== Settings =============================
class SettingsEvent
