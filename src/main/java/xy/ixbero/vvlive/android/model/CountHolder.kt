package xy.ixbero.vvlive.android.model

// =========== Count ================
class CountHolder(
        val count: Int)
