/*
 * Maps a VIP level to its badge drawable, plain or glowing, and clamps levels above 9 to the
 * level-9 icon.
 */
package xy.ixbero.vvlive.android.ui

import xy.ixbero.vvlive.android.R

object VipIconMapper {
    /**
     * JvmStatic lets Java callers use VipIconMapper.getVipIcon without going through INSTANCE.
     */
    @JvmStatic
    fun getVipIcon(level: Int): Int {
        var iconResId = R.mipmap.ic_vip_0
        when (level) {
            1 -> iconResId = R.mipmap.ic_vip_1
            2 -> iconResId = R.mipmap.ic_vip_2
            3 -> iconResId = R.mipmap.ic_vip_3
            4 -> iconResId = R.mipmap.ic_vip_4
            5 -> iconResId = R.mipmap.ic_vip_5
            6 -> iconResId = R.mipmap.ic_vip_6
            7 -> iconResId = R.mipmap.ic_vip_7
            8 -> iconResId = R.mipmap.ic_vip_8
            9 -> iconResId = R.mipmap.ic_vip_9
            else -> if (level > 9) {
                // Level 12 returns ic_vip_9; 0 and negative levels keep the default ic_vip_0.
                iconResId = R.mipmap.ic_vip_9
            }
        }
        return iconResId
    }

    @JvmStatic
    fun getVipGlowIcon(level: Int): Int {
        // There is no glow variant for level 0: 0 and negative levels return the plain ic_vip_0,
        // while level 10 and up return ic_vip_9g.
        var iconResId = R.mipmap.ic_vip_0
        when (level) {
            1 -> iconResId = R.mipmap.ic_vip_1g
            2 -> iconResId = R.mipmap.ic_vip_2g
            3 -> iconResId = R.mipmap.ic_vip_3g
            4 -> iconResId = R.mipmap.ic_vip_4g
            5 -> iconResId = R.mipmap.ic_vip_5g
            6 -> iconResId = R.mipmap.ic_vip_6g
            7 -> iconResId = R.mipmap.ic_vip_7g
            8 -> iconResId = R.mipmap.ic_vip_8g
            9 -> iconResId = R.mipmap.ic_vip_9g
            else -> if (level > 9) {
                iconResId = R.mipmap.ic_vip_9g
            }
        }
        return iconResId
    }
}
