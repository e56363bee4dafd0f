/*
 * Represents a clock time of up to one day with millisecond precision, as used in SRT timing
 * lines. fromString parses text into a range-checked Time, and toString and the padded getters
 * write it back. A millisecond total kept beside the fields backs plus, equals and
 * totalMilisecond.
 */
package net.galnotor.www.easysrteditor.model

import java.util.concurrent.TimeUnit

class Time(var hour: Int = 0,
           var minute: Int = 0,
           var second: Int = 0,
           var milisecond: Int = 0) {

    companion object {
        fun fromString(timeString: String): Time? {
            // hour:min:sec,ms
            val times = timeString.split(":", ",", ".")
            // Splitting on ':', ',' and '.' accepts a comma or a dot before the milliseconds.
            // Anything other than four parts gives null, e.g. "01:02:03".
            if (times.size != 4) return null
            // A non-numeric part becomes -1, so the range check rejects it.
            val hour = times[0].toIntOrNull() ?: -1
            val min = times[1].toIntOrNull() ?: -1
            val sec = times[2].toIntOrNull() ?: -1
            val ms = times[3].toIntOrNull() ?: -1
            if (hour > 23 || hour < 0 || min > 59 || min < 0 || sec > 59 || sec < 0 || ms > 999 || ms < 0)
                return null
            return Time(hour, min, sec, ms)
        }
    }

    /**
     * One day in milliseconds.
     */
    private val MAX: Int = 86400000
    /**
     * Computed from the fields only here and changed only by plus; assigning a field directly
     * leaves it as it was.
     */
    private var totalMs: Long = (hour * 3600000 + minute * 60000 + second * 1000 + milisecond).toLong()

    /**
     * Adds a signed offset and restores the old total if the result leaves 0..MAX, then rebuilds
     * the fields. For example, 00:00:59,900 plus 200 gives 60100 ms, which is 0 h, 1 min, 0 s, 100
     * ms.
     */
    fun plus(ms: Int) {
        val currentMs: Long = totalMs
        totalMs += ms
        // check if result time is valid
        if (!validTime()) {
            totalMs = currentMs // cancel change
        }
        hour = TimeUnit.MILLISECONDS.toHours(totalMs).toInt()
        val msAfterHours: Long = totalMs % 3600000
        minute = TimeUnit.MILLISECONDS.toMinutes(msAfterHours).toInt()
        val msAfterMinutes: Long = msAfterHours % 60000
        second = TimeUnit.MILLISECONDS.toSeconds(msAfterMinutes).toInt()
        milisecond = (msAfterMinutes % 1000).toInt()
    }

    private fun validTime(): Boolean {
        // The upper bound is inclusive, so plus can reach 24:00:00,000, which fromString would
        // reject.
        return totalMs <= MAX && totalMs >= 0
    }

    fun totalMilisecond(): Long {
        return totalMs
    }

    /**
     * Two Times are equal when their millisecond totals match.
     */
    override fun equals(other: Any?): Boolean {
        val time = other as Time
        return totalMilisecond() == time.totalMilisecond()
    }

    /**
     * Pads to two digits and milliseconds to three, e.g. 1 h 2 min 3 s 4 ms gives "01:02:03,004".
     */
    override fun toString(): String {
        // hour:min:sec,ms
        val hourStr = if (hour < 10) "0" + hour.toString() else hour.toString()
        val minStr = if (minute < 10) "0" + minute.toString() else minute.toString()
        val secStr = if (second < 10) "0" + second.toString() else second.toString()
        val msStr = if (milisecond in 0..9) "00" + milisecond.toString() else if (10 <= milisecond && 99 >= milisecond) "0" + milisecond.toString() else milisecond.toString()
        return "$hourStr:$minStr:$secStr,$msStr"
    }

    /**
     * Each getter pads one field the same way toString does.
     */
    val hourString: String get() {
        return if (hour < 10) "0" + hour.toString() else hour.toString()
    }

    val minuteString: String get() {
        return if (minute < 10) "0" + minute.toString() else minute.toString()
    }

    val secondString: String get() {
        return if (second < 10) "0" + second.toString() else second.toString()
    }

    val milisecondString: String get() {
        return if (milisecond < 10) "00" + milisecond.toString() else if (milisecond < 100) "0" + milisecond.toString() else milisecond.toString()
    }
}
