/*
 * Pairs a drawable icon resource with a title for one share option.
 */
package xy.ixbero.vvlive.android.ui

import android.support.annotation.DrawableRes

data class ShareItem(@DrawableRes val iconRes:Int,val title:String)
