/*
 * Turns Unix times in seconds and durations in milliseconds into short Chinese display strings for
 * chat screens. formatChatTime compares a timestamp with calendar boundaries built from the
 * current moment, formatElapsed buckets the gap to now, and formatDuration renders a
 * minutes:seconds clock, using the shared lazily created formatters.
 */
package xy.ixbero.vvlive.android.ui.im

import java.text.SimpleDateFormat
import java.util.Calendar

object TimeFormatter {
        val dateFormatFull by lazy { SimpleDateFormat("yyyy-MM-dd") }
        val dateFormatDate by lazy { SimpleDateFormat("M-d") }
        val dateFormatTime by lazy { SimpleDateFormat("HH:mm") }

    /**
     * 返回聊天使用的时间
     *
     * @param seconds 以秒为单位
     */
    fun formatChatTime(seconds: Long): String = when {
        seconds <= 0 -> ""
        else -> {
            // One Calendar (this) is mutated step by step, so the checks must run in this order:
            // after today's 23:59 gives the full date, after today's midnight gives HH:mm, after
            // yesterday's midnight gives 昨天, after January 1 gives M-d, else the full date.
            val time = Calendar.getInstance()
            time.timeInMillis = 1000L * seconds
            with(Calendar.getInstance()) {
                val today23 = this
                today23[Calendar.HOUR_OF_DAY] = 23
                today23[Calendar.MINUTE] = 59
                if (today23.before(time)) {
                    return dateFormatFull.format(time.time)
                }

                val today0 = this
                today0[Calendar.HOUR_OF_DAY] = 0
                today0[Calendar.MINUTE] = 0
                today0[Calendar.SECOND] = 0
                today0[Calendar.MILLISECOND] = 0

                if (today0.before(time)) {
                    return dateFormatTime.format(time.time)
                }

                val yestoday = this
                yestoday.add(Calendar.DATE, -1)
                if (yestoday.before(time)) {
                    return "昨天"
                }

                // 今年
                val month = this
                // Adding the day back first restores today's year, so when today is January 1 the
                // month and day edits do not land in the previous year.
                month.add(Calendar.DATE, 1)
                month[Calendar.DAY_OF_MONTH] = 1
                month[Calendar.MONTH] = Calendar.JANUARY
                if (month.before(time)) {
                    return dateFormatDate.format(time.time)
                }

                return dateFormatFull.format(time.time)
            }
        }
    }

    /** 去掉第一个空格及其后的内容 */
    fun stripTime(timeText: String): String {
        // E.g. "abc def" becomes "abc"; text without a space comes back unchanged.
        val timeIndex = timeText.indexOf(' ')
        return if (timeIndex > -1) {
            timeText.substring(0, timeIndex)
        } else {
            timeText
        }
    }


    /** 以秒为单位的时间距今多久 */
    fun formatElapsed(timesec: Long) = when {
        // The ranges share endpoints and when takes the first match, so exactly 60000 ms, or a
        // future time giving a negative gap, reads 现在; a gap of 150000 ms gives 150000 / 60000 =
        // 2, so 2分钟前.
        timesec <= 0 -> ""
        else -> when (val elapsed = System.currentTimeMillis() - 1000L * timesec) {
            in Long.MIN_VALUE..(1000L * 60L) -> "现在"
            in (1000L * 60L)..(1000L * 60L * 60L) -> "${elapsed / (60L * 1000L)}分钟前"
            in (1000L * 60L * 60L)..(1000L * 60L * 60L * 24L) -> "${elapsed / (60L * 60L * 1000L)}小时前"
            in (1000L * 60L * 60L * 24L)..(1000L * 60L * 60L * 24L * 30L) -> "${elapsed / (60L * 60L * 1000L * 24L)}天前"
            else -> "很久很久前"
        }
    }

    /** 毫秒转为 mm:ss */
    fun formatDuration(duration: Int): String {
        // E.g. 125500 ms gives s = 125, min = 2 and 125 - 120 = 5, so 02:05; the leftover fraction
        // of a second is dropped.
        val s = duration / 1000
        val min = s / 60
        return "${min.padTwoDigits()}:${(s - min * 60).padTwoDigits()}"
    }

    private fun Int.padTwoDigits(): String {
        return if (this < 10) {
            "0$this"
        } else {
            toString()
        }
    }
}
