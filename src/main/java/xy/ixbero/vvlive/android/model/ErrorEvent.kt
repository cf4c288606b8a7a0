package xy.ixbero.vvlive.android.model

// ================= Error ================================
class ErrorEvent(val cause: Throwable?)
