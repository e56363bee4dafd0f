/*
 * Holds one SRT subtitle entry (an index, start and end Time, and text lines) and converts it to
 * and from SRT text. The companion functions parse a "start --> end" line and split raw text into
 * lines. readTimeLine and toTimeLineString use them for the timing line, and toString writes the
 * whole block. The word set by highlight is used only by htmlText.
 */
package net.galnotor.www.easysrteditor.model

import android.os.Build
import android.text.Html
import android.text.Spanned

class Subtitle(var id: Int = 0,
               var start: Time = Time(),
               var end: Time = Time(),
               var textLines: MutableList<String> = ArrayList()) {

    /**
     * Writes the block as index, timing line and each text line, then an empty line that separates
     * it from the next entry.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(id)
        sb.appendLine()
        sb.append(toTimeLineString())
        sb.appendLine()
        for (line in textLines) {
            sb.append(line).appendLine()
        }
        sb.appendLine()
        return sb.toString()
    }

    /**
     * Empty means htmlText marks nothing.
     */
    private var highlight: String = ""

    companion object {
        /**
         * Returns [start, end], or an empty list when the line is null, has no arrow or more than
         * one, or either time fails Time.fromString. Spaces are removed first, so "00:00:01,000
         * --> 00:00:02,500" yields two Times.
         */
        fun parseTimeLine(timeLine: String?): MutableList<Time> {
            // start --> end
            val list = mutableListOf<Time>()
            if (timeLine == null) return list
            if (!timeLine.contains("-->")) return list
            val times = timeLine.replace(" ", "").split("-->")
            if (times.size != 2) return list
            val start = Time.fromString(times[0])
            val end = Time.fromString(times[1])
            if (start == null || end == null) return list
            list.add(start)
            list.add(end)
            return list
        }

        fun toTimeLine(start: Time?, end: Time?): String {
            return (start?.toString() ?: "00:00:00,000") + " --> " + (end?.toString()
                    ?: "00:00:00,000")
        }

        /**
         * Drops carriage returns and splits on newlines, so an empty string gives one empty line
         * and a trailing newline gives a trailing empty line.
         */
        fun getTextLines(text: String): MutableList<String> {
            val list = mutableListOf<String>()
            val lines = text.replace("\r", "").split("\n")
            for (line in lines) {
                list.add(line)
            }
            return list
        }
    }

    fun highlight(word: String) {
        this.highlight = word
    }

    fun clearHighlight() {
        this.highlight = ""
    }

    // read time only
    // @true: valid
    fun readTimeLine(timeLine: String): Boolean {
        val list = parseTimeLine(timeLine)
        // On failure start and end are left unchanged.
        if (list.size != 2) return false
        start = list[0]
        end = list[1]
        return true
    }

    // make time only
    fun toTimeLineString(): String {
        // start_hour:start_min:start_sec,start_ms --> end_hour:end_min:end_sec,end_ms
        return start.toString() + " --> " + end.toString()
    }

    /**
     * Searches the newline-joined text case-sensitively, so a word containing a newline can match
     * across two lines.
     */
    fun contains(word: String): Boolean {
        return text().contains(word)
    }

    // text lines as html, with the highlighted word marked
    fun htmlText(): Spanned? {
        val sb = StringBuilder()
        // every line gets a leading break tag <br>
        for (line in textLines) {
            sb.append("<br>" + line)
        }
        var html: String = sb.toString()
        // Every occurrence is wrapped. Braces are stripped afterwards, so a match inside {...}
        // disappears along with them.
        if (highlight.isNotEmpty()) {
            // remove first line break tag
            html = html.replaceFirst("<br>".toRegex(), "")
                    .replace(highlight,"<span style=\"background-color: #BF360C\">"+highlight+"</span>")
        } else {
            html = html.replaceFirst("<br>".toRegex(), "")
        }
        // remove part {any}
        html = html.replace("\\{([^}]+)\\}".toRegex(), "").replace("{}", "")

        // The overload with flags exists only from API 24; older devices use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
        }
        return Html.fromHtml(html)
    }

    // only for global text
    fun text(): String {
        val sb = StringBuilder()
        for (line in textLines) {
            sb.appendLine(line)
        }
        // remove last breakline
        return sb.removeSuffix("\n").toString()
    }
}
