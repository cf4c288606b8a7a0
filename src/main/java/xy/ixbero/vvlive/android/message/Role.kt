/*
 * Enumerates room roles; toString gives None its name and gives Liver and Guest Chinese display
 * labels, so its output won't round-trip through valueOf.
 */
package xy.ixbero.vvlive.android.message

enum class Role {
    None {
        override fun toString(): String {
            return "None"
        }
    },
    Liver {
        override fun toString(): String {
            return "主播"
        }
    },
    Guest {
        override fun toString(): String {
            return "观众"
        }
    }
}
