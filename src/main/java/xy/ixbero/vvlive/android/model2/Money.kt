/*
 * Formatting helpers for amounts held as integer fen, payment channel labels and codes,
 * one-decimal numbers and thousands separators. Transaction.amountText chains formatFen into
 * addThousandsSeparators.
 */
package xy.ixbero.vvlive.android.model2

object Money {
    /**
     * Maps a channel number to its display label; 5 and any other unlisted value get the default
     * label.
     */
    @JvmStatic
    fun getChannelName(channel: Int): String {
        return when (channel) {
            1 -> "微信"
            2 -> "支付宝"
            3 -> "余额"
            4 -> "收入"
            6 -> "魅力票"
            else    -> "来自宇宙的力量"
        }
    }

    fun getChannelCode(channel: Int): String {
        return when (channel) {
            1 -> "wechat"
            2 -> "alipay"
            3 -> "balance"
            4 -> "income"
            6 -> "charm"
            else    -> "unknown (" + channel + ")"
        }
    }

    @JvmStatic
    fun formatYuan(amount: Int): String {
        // Appends the yuan unit to formatFen's output.
        return formatFen(amount) + "元"
    }

    @JvmStatic
    fun formatFen(amount: Int): String {
        val yuan: Int = amount/100
        // Decimals appear only when the amount is not a whole multiple of 100, e.g. 1250 gives
        // "12.50" while 1200 gives "12".
        return if (amount > yuan*100) {
            String.format("%.2f", amount/100f)
        }
        else {
            yuan.toString()
        }
    }

    @JvmStatic
    fun formatDecimal(hours: Float): String {
        val hoursTenth = hours*10
        // The output is the value times ten: with no hundredths digit it prints as an integer, so
        // 2.5 gives "25"; otherwise it uses one decimal, so 2.55 gives "25.5".
        return if (hoursTenth.toInt()*10 == (hours*100).toInt()) {
            hoursTenth.toInt().toString()
        }
        else {
            String.format("%.1f", hoursTenth)
        }
    }

    /**
     * Adds thousands separators to a number string.
     */
    @JvmStatic
    fun addThousandsSeparators(rawNumString: String): String {
        // separatingIndex ends up as the index of the last integer digit, which is the character
        // before the last '.', or the last character when there is no '.'.
        var separatingIndex = rawNumString.lastIndexOf('.')
        if (separatingIndex == -1) {
            separatingIndex = rawNumString.lastIndex
        }
        else {
            separatingIndex--
        }
        // Only a capacity hint; the builder grows if needed.
        val buffer = StringBuilder(if (rawNumString.length > 3) rawNumString.length + 3  else rawNumString.length)
        val integerLength = separatingIndex + 1

        // Three or fewer integer digits need no separator.
        if (integerLength < 4) {
            buffer.append(rawNumString)
        }
        else {
            // groupCount is preset so the first comma follows the leading partial group: for
            // "1234567", integerLength is 7, first is 1 and groupCount starts at 2, so a comma
            // follows "1" and then every third digit.
            val first = integerLength % 3
            // Digits of the current group already written before the first one
            var groupCount = 3 - (if (first == 0) 3 else first)
            for (i in 0..rawNumString.lastIndex) {
                // The last integer digit and everything after it take the else branch, so no comma
                // trails the final group, e.g. "1,234,567".
                if (i < separatingIndex) {
                    buffer.append(rawNumString[i])
                    if (++groupCount == 3) {
                        buffer.append(',')
                        groupCount = 0
                    }
                }
                else {
                    buffer.append(rawNumString[i])
                }
            }
        }
        return buffer.toString()
    }
}
