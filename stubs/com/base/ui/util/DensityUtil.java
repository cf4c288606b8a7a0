// Stand-in for com.base.ui.util.DensityUtil, a dp-to-pixel helper of the "com.base" utility library
// that no registry serves (the app code also names it by its obfuscated name com.b.b.a.a_2.a).
// Only the member the app calls: dp(int), the pixel size of a dp value at the display's density.
package com.base.ui.util;

import android.content.res.Resources;

public final class DensityUtil {

    private DensityUtil() {
    }

    public static int dp(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
