/*
 * A bottom sheet for picking a time today or on the next two days, in quarter-hour steps, which
 * reports it as a formatted string plus a Calendar. onActivityCreated takes a snapshot of the
 * current time into baseDate, currentHour, currentMinute and minHour. It then sets up three
 * pickers whose raw values are indices, turned into labels by the nested formatters. The day and
 * hour change listeners narrow the hour range and call refreshMinuteVisibility, which limits or
 * hides the minute choices so that today's options do not fall before now. On OK, emitResult
 * rebuilds a Calendar from baseDate and the three indices and notifies the listener, and then the
 * sheet is dismissed.
 */
package xy.ixbero.vvlive.android.ui.order

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.NumberPicker

import biz.kasual.materialnumberpicker.MaterialNumberPicker

import butterknife.ButterKnife

import xy.ixbero.android.base.app.BottomSheetFragment
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class DatePickFragment : BottomSheetFragment() {
    lateinit var cancelButton: Button
    lateinit var okButton: Button

    lateinit var dayPicker: MaterialNumberPicker
    lateinit var hourPicker: MaterialNumberPicker
    lateinit var minutePicker: MaterialNumberPicker

    private var listener: DateListener? = null

    /**
     * The moment the pickers were set up. emitResult copies it and moves only the day, hour and
     * minute, so the result's seconds and milliseconds keep this moment's values.
     */
    private lateinit var baseDate: Calendar
    /**
     * Captured once in onActivityCreated and not refreshed while the sheet stays open.
     */
    private var currentHour: Int = 0
    /**
     * Holds the current hour minus one, so it is -1 at midnight. Every use clamps it with maxOf.
     */
    private var minHour = 0
    private var currentMinute = 0

    fun setListener(listener: DateListener) {
        this.listener = listener
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.layout_order_date_picker, container, false)
        view?.apply {
            cancelButton = ButterKnife.findById(this, R.id.cancel)
            okButton = ButterKnife.findById(this, R.id.ok)

            dayPicker = ButterKnife.findById(this, R.id.day)
            hourPicker = ButterKnife.findById(this, R.id.hour)
            minutePicker = ButterKnife.findById(this, R.id.second)

            cancelButton.setOnClickListener { this@DatePickFragment.dismissAllowingStateLoss() }
            okButton.setOnClickListener {
                emitResult()
                this@DatePickFragment.dismissAllowingStateLoss()
            }
        }
        return view
    }

    override fun getTheme(): Int {
        return R.style.AppTheme_CustomDialog_InApp_BottomSheet
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // 日期控制
        dayPicker.apply {
            // The listener is detached so that setting the range and value cannot reach
            // dayChangeListener, which reads the other pickers.
            setOnValueChangedListener(null)
            minValue = 0
            // Day indices are offsets from today: 0 is today and 2 is two days ahead.
            maxValue = 2
            setFormatter(dayFormatter)
            value = minValue
            setOnValueChangedListener(dayChangeListener)
        }

        // 小时控制
        val baseCalendar = Calendar.getInstance()
        baseCalendar.time = Date()
        val hour = baseCalendar.get(Calendar.HOUR_OF_DAY)
        val minute = baseCalendar.get(Calendar.MINUTE)

        currentHour = hour
        // 为了便于后续计算，提前存储一份初始状态
        baseDate = baseCalendar
        minHour = hour - 1
        hourPicker.apply {
            setOnValueChangedListener(null)
            // At 14:20 the range is 13..23 and the formatter's minHour is 14. Value 13 then shows
            // the index-0 label, and 14..23 show their own hours. At hour 0 the clamp gives 0, and
            // no entry falls below minHour.
            minValue = maxOf(hour - 1, 0)
            maxValue = 23
            hourFormatter.minHour = hour
            setFormatter(hourFormatter)
            value = minValue
            setOnValueChangedListener(hourChangeListener)
        }
        // 分钟控制
        currentMinute = minute
        minutePicker.apply {
            minValue = 0
            // Indices 0..3 stand for quarter hours. emitResult multiplies them by 15.
            maxValue = 3
            setFormatter(minuteFormatter)
            value = minValue
        }

        // This must run after all three pickers are set up, so that the minute range matches the
        // starting day and hour.
        refreshMinuteVisibility()
    }

    override fun onResume() {
        super.onResume()
        // The pickers are measured and laid out again after onActivityCreated changed their ranges
        // and formatters.
        dayPicker.requestLayout()
        hourPicker.requestLayout()
        minutePicker.requestLayout()
    }

    //<editor-fold desc="Formatter">
    private val dayFormatter by lazy { DayFormatter() }

    class DayFormatter : NumberPicker.Formatter {
        override fun format(value: Int): String {
            return when (value) {
                0 -> "今天"
                1 -> "明天"
                2 -> "后天"
                else -> "你说哪天就哪天"
            }
        }
    }

    private val hourFormatter by lazy { HourFormatter() }

    class HourFormatter : NumberPicker.Formatter {
        companion object {
            private val hourLabels =
                arrayOf(
                    "现在",
                    /*小时*/ "00", "01", "02", "03", "04", "05", "06", "07", "08", "09",
                    "10", "11", "12", "13", "14", "15", "16", "17", "18", "19",
                    "20", "21", "22", "23"
                )
        }

        var minHour = 1

        override fun format(value: Int): String {
            return when {
                // Values below minHour show the index-0 label. Other values skip past it, so value
                // 9 shows hourLabels[10], which is 09.
                value < minHour -> hourLabels[0]
                else -> hourLabels[1 + (value)]
            }
        }
    }

    private val minuteFormatter by lazy { MinuteFormatter() }

    class MinuteFormatter : NumberPicker.Formatter {
        override fun format(value: Int): String {
            return when (value) {
                0 -> "00"
                1 -> "15"
                2 -> "30"
                3 -> "45"
                else -> "你定"
            }
        }
    }
    // </editor-fold>

    private val dayChangeListener = NumberPicker.OnValueChangeListener { _, _, newVal ->
        if (newVal > 0) {
            // On a later day the hours run 1..23, all labelled by number, because none falls below
            // minHour 1.
            hourFormatter.minHour = 1
            hourPicker.apply {
                minValue = 1
                maxValue = 23
            }
        } else {
            // Back on today, the range from onActivityCreated is restored. Since the value can be
            // no lower than the new minValue, minOf resets it to minValue.
            hourFormatter.minHour = minHour + 1
            hourPicker.apply {
                minValue = maxOf(minHour, 0)
                maxValue = 23
                value = minOf(minValue, value)
            }
        }

        refreshMinuteVisibility()
    }

    private val hourChangeListener = NumberPicker.OnValueChangeListener { picker, oldVal, newVal ->
        refreshMinuteVisibility()
    }

    private fun refreshMinuteVisibility() {
        val date = dayPicker.value
        val hour = hourPicker.value
        val min = minutePicker.value

        // Minutes are free on a later day or a later hour. Today's index-0 entry and the current
        // hour itself both take the restricted branch.
        if (date > 0 || hour > currentHour) {
            minutePicker.apply {
                visibility = View.VISIBLE
                minValue = 0
                maxValue = 3
                value = min
            }
        } else {
            // 当前日期且小时匹配，刷新分钟数，过滤掉早于现在的分钟
            if (currentMinute >= 45) {
                // From :45 on, no quarter is left in this hour, so the picker is hidden.
                // emitResult still reads its value.
                minutePicker.visibility = View.INVISIBLE
            } else {
                minutePicker.apply {
                    visibility = View.VISIBLE
                    // The next quarter after now. At 14:20, 20/15+1 = 2, so the choices start at
                    // :30.
                    minValue = maxOf((currentMinute / 15) + 1, 0)
                    maxValue = 3
                    value = maxOf(minValue, min)
                }
            }
        }
    }

    private fun emitResult() {
        val date = dayPicker.value
        val hour = hourPicker.value
        val min = minutePicker.value

        if (Logger.isLogEnabled()) {
            Logger.getDefault().debug("picked: day -> $date, hour -> $hour, min -> $min")
        }

        val resultCalendar = Calendar.getInstance()
        resultCalendar.time = baseDate.time

        if (date > 0) {
            resultCalendar.add(Calendar.DAY_OF_MONTH, date)
        }

        // An hour below minHour, which is the index-0 entry, keeps the base hour.
        if (hour >= hourFormatter.minHour) {
            resultCalendar.set(Calendar.HOUR_OF_DAY, hour)
        }

        // At 14:20, with the index-0 hour and quarter 2, the calendar still equals baseDate.
        // Minute 30 passes the check, giving 14:30. A quarter below the current minute is raised
        // to the current minute, or to 59 from :45 on.
        if (!resultCalendar.after(baseDate)) {
            // 结果不晚于基准时间时，分钟不早于当前分钟
            var minute = min * 15
            if (minute < currentMinute) {
                minute = if (currentMinute < 45) currentMinute else 59
            }
            resultCalendar.set(Calendar.MINUTE, minute)
        } else {
            resultCalendar.set(Calendar.MINUTE, min * 15)
        }

        // Formats in the device's default locale and time zone.
        val finalFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
        val desc = finalFormat.format(resultCalendar.time)

        listener?.onDatePicked(desc, resultCalendar)
    }

    interface DateListener {
        fun onDatePicked(dateString: String, dateCalendar: Calendar)
    }
}
