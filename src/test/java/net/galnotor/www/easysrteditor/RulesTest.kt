/*
 * Checks the rules below the screens directly: reading files with SubtitleTextReader, Time and
 * Subtitle parsing, and Repository search and shift. read() writes raw bytes into the files folder
 * and reads them back through FileHelper. It then flattens each subtitle to id, time line and text
 * lines joined by a slash. The Repository check idles the main looper because search and shift
 * results are posted there before its subtitles value is read.
 */
package net.galnotor.www.easysrteditor

import android.text.style.BackgroundColorSpan
import java.io.File
import net.galnotor.www.easysrteditor.data.Repository
import net.galnotor.www.easysrteditor.model.Subtitle
import net.galnotor.www.easysrteditor.model.Time
import net.galnotor.www.easysrteditor.util.FileHelper
import net.galnotor.www.easysrteditor.util.getUTF8String
import net.galnotor.www.easysrteditor.util.SubtitleTextReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The rules that the screens rest on: reading files, times, subtitles, search and shift. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun read(name: String, bytes: ByteArray): List<String> {
        File(app.filesDir, name).writeBytes(bytes)
        return SubtitleTextReader(FileHelper.readFile(app, name)).read().map {
            "${it.id}|${it.toTimeLineString()}|${it.textLines.joinToString("/")}"
        }
    }

    @Test
    fun srtWithBomAndCrLfReadsEveryBlock() {
        // The byte-order mark and CRLF endings must not leak into the id or the text lines.
        val text = "\uFEFF1\r\n00:00:01,000 --> 00:00:02,500\r\nHello\r\nthere\r\n\r\n" +
            "2\r\n00:01:00,020 --> 00:01:03,000\r\nBye\r\n"
        assertEquals(listOf("1|00:00:01,000 --> 00:00:02,500|Hello/there", "2|00:01:00,020 --> 00:01:03,000|Bye"),
            read("a.srt", text.toByteArray()))
    }

    @Test
    fun nonUtf8SrtIsDecodedAndRewrittenAsUtf8() {
        val line = "Привет, как дела? Это проверка кодировки для субтитров."
        val text = (1..6).joinToString("") { "$it\n00:00:0$it,000 --> 00:00:0$it,500\n$line\n\n" }
        // windows-1251 bytes are read correctly, and the readText check below shows that the file
        // is rewritten as UTF-8.
        val read = read("ru.srt", text.toByteArray(charset("windows-1251")))
        assertEquals("1|00:00:01,000 --> 00:00:01,500|$line", read[0])
        assertEquals(6, read.size)
        assertEquals(text, File(app.filesDir, "ru.srt").readText())
        // getUTF8String turns UTF-8 bytes that were read as ISO-8859-1 back into the original
        // text.
        assertEquals(line, String(line.toByteArray(), Charsets.ISO_8859_1).getUTF8String())
    }

    @Test
    fun assDialoguesBecomeSrtBlocks() {
        val text = "[Script Info]\nTitle: x\n\n[Events]\n" +
            "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n" +
            "Dialogue: 0,0:00:01.50,0:00:03.05,Default,,0,0,0,,{\\i1}Hello\\Nworld{\\i0}\n" +
            "Comment: 0,0:00:02.00,0:00:03.00,Default,,0,0,0,,not shown\n" +
            "Dialogue: 0,1:02:03.00,1:02:04.99,Default,,0,0,0,,Yes, it is.\n"
        // ASS times count centiseconds, so 1.50 becomes 500 ms and 3.05 becomes 050. Brace tags
        // are dropped, \N splits lines, Comment lines are skipped and commas inside the Text field
        // are kept.
        assertEquals(listOf("1|00:00:01,500 --> 00:00:03,050|Hello/world", "2|01:02:03,000 --> 01:02:04,990|Yes, it is."),
            read("a.ass", text.toByteArray()))
    }

    @Test
    fun timeParsingAndShifting() {
        // Single-digit fields and a dot before the milliseconds are accepted. Minutes of 60,
        // four-digit milliseconds, missing milliseconds or non-digits give null.
        assertEquals("01:02:03,004", Time.fromString("1:2:3.4").toString())
        assertNull(Time.fromString("00:60:00,000"))
        assertNull(Time.fromString("00:00:00,1000"))
        assertNull(Time.fromString("00:00:00"))
        assertNull(Time.fromString("aa:00:00,000"))
        val time = Time.fromString("00:00:01,200")!!
        // 1200 - 500 = 700 ms. The next -701 would go below zero, so that shift is refused and the
        // time is left as it was.
        time.plus(-500)
        assertEquals("00:00:00,700", time.toString())
        time.plus(-701)
        assertEquals("00:00:00,700", time.toString())
        // 700 ms + 3,599,300 ms = 3,600,000 ms, exactly one hour.
        time.plus(3599 * 1000 + 300)
        assertEquals("01:00:00,000", time.toString())
        val late = Time.fromString("23:59:59,999")!!
        // Going past 23:59:59,999 is refused too, leaving the time unchanged.
        late.plus(2)
        assertEquals("23:59:59,999", late.toString())
    }

    @Test
    fun subtitleTimeLineAndBlock() {
        // A wrong arrow, a third time or an hour of 25 each give an empty list rather than an
        // error.
        assertEquals(0, Subtitle.parseTimeLine("00:00:01,000 -> 00:00:02,000").size)
        assertEquals(0, Subtitle.parseTimeLine("00:00:01,000 --> 00:00:02,000 --> 00:00:03,000").size)
        assertEquals(0, Subtitle.parseTimeLine("00:00:01,000 --> 25:00:02,000").size)
        val sub = Subtitle(3)
        assertEquals(false, sub.readTimeLine("bad"))
        // Spaces around the arrow are optional.
        sub.readTimeLine("00:00:01,000-->00:00:02,000")
        sub.textLines = Subtitle.getTextLines("a\r\nb")
        // Output uses \n line breaks and ends with a blank line, even when the text came with
        // CRLF.
        assertEquals("3\n00:00:01,000 --> 00:00:02,000\na\nb\n\n", sub.toString())
    }

    @Test
    fun repositorySearchesAndShifts() {
        val repository = Repository.get()!!
        val subs = listOf("one cat", "two dogs", "cat three").mapIndexed { i, text ->
            Subtitle(i + 1, Time(0, 0, i + 1), Time(0, 0, i + 2), mutableListOf(text))
        }
        repository.loadSubtitles(subs, "x.srt")
        // The filter keeps ids 1 and 3, and the matching word in each is marked with a
        // BackgroundColorSpan.
        repository.getSubtitlesHas("cat")
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(1, 3), repository.subtitles.value!!.map { it.id })
        val html = subs[0].htmlText()!!
        val span = html.getSpans(0, html.length, BackgroundColorSpan::class.java).single()
        assertEquals("cat", html.substring(html.getSpanStart(span), html.getSpanEnd(span)))
        // Shifting by 1500 ms brings back all three subtitles and moves every start and end time.
        // content then equals the blocks joined together.
        repository.syncTime(1500)
        // Runs the post, as Android's main loop would; a post left pending stops later ones.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(1, 2, 3), repository.subtitles.value!!.map { it.id })
        assertEquals("00:00:02,500 --> 00:00:03,500", subs[0].toTimeLineString())
        assertEquals("00:00:04,500 --> 00:00:05,500", subs[2].toTimeLineString())
        assertEquals(subs.joinToString("") { it.toString() }, repository.content)
    }
}
