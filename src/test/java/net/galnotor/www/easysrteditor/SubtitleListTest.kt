/*
 * Runs Robolectric tests that drive the app end to end. Each test writes one subtitle file into
 * the app's files folder, taps it in MainActivity, and starts SubtitleListActivity with the intent
 * MainActivity fired. setUp clears the cached view model factory and routes RxJava's io scheduler
 * to trampoline, so background loading finishes on the test thread before the looper is idled. The
 * list helpers give each RecyclerView an explicit size, because rows exist as children only after
 * a layout pass. The rows are then read as "number|text|start|end" strings.
 */
package net.galnotor.www.easysrteditor

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** A file opened from MainActivity, then SubtitleListActivity's menu and rows. */
@RunWith(RobolectricTestRunner::class)
class SubtitleListTest {

    /**
     * Read on each use, because Robolectric makes a new Application for every test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Subtitle n starts at n seconds and lasts 500 ms, so srt(2) gives "1\n00:00:01,000 -->
     * 00:00:01,500\nline 1\n\n2\n00:00:02,000 --> 00:00:02,500\nline 2\n\n". The seconds field is
     * padded to two digits, so a count above 59 would write a seconds field of 60 or more.
     */
    private fun srt(count: Int) = (1..count).joinToString("") {
        "$it\n00:00:${"%02d".format(it)},000 --> 00:00:${"%02d".format(it)},500\nline $it\n\n"
    }

    @Before
    fun setUp() {
        // This must run before any activity is built, so that view models get this test's
        // Application.
        newApplication()
        // Trampoline runs io work at once on the calling thread, so the file read has finished by
        // the next idleMainLooper.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun resetRx() = RxJavaPlugins.reset()

    /** Taps the file's name in MainActivity and starts the screen that it asks for. */
    private fun open(name: String, content: String): ActivityController<SubtitleListActivity> {
        // The tap below takes the list's first row, so this file has to be the first one
        // MainActivity shows.
        File(app.filesDir, name).writeText(content)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val files = main.findViewById<RecyclerView>(R.id.mainRecyclerView)!!
        // Robolectric does no layout pass by itself; measuring with unspecified specs and laying
        // out creates the row views that getChildAt(0) needs.
        files.measure(0, 0)
        files.layout(0, 0, 1000, 2000)
        files.getChildAt(0).findViewById<View>(R.id.file_name_text_view)!!.performClick()
        // This is the intent MainActivity passed to startActivity, handed on unchanged, so
        // whatever it carries to pick the file reaches SubtitleListActivity.
        val intent = shadowOf(main).nextStartedActivity
        val controller = Robolectric.buildActivity(SubtitleListActivity::class.java, intent).setup()
        // Idles again so the posted work that fills the list has run before the caller reads
        // anything.
        ShadowLooper.idleMainLooper()
        return controller
    }

    private fun list(activity: SubtitleListActivity): RecyclerView {
        ShadowLooper.idleMainLooper()
        val recycler = activity.findViewById<RecyclerView>(R.id.subtitle_recycler_view)!!
        // An exact 1000×600 viewport makes the set of bound rows and the visible positions
        // repeatable. Only rows that fit become children.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1000, 600)
        return recycler
    }

    private fun rows(activity: SubtitleListActivity): List<String> {
        val recycler = list(activity)
        // Reads only the laid-out children, not every subtitle, so a long list returns just its
        // visible rows.
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }.map { row ->
            listOf(R.id.sub_id_text_view, R.id.sub_string_text_view, R.id.start_time_TV, R.id.end_time_TV)
                .joinToString("|") { row.findViewById<TextView>(it)!!.text }
        }
    }

    private fun actionBarText(activity: SubtitleListActivity, id: Int) =
        activity.supportActionBar!!.customView.findViewById<TextView>(id)!!

    @Test
    fun openShowsEverySubtitle() {
        val activity = open("a_long_file_name_for_a_movie.srt", srt(3)).get()
        assertEquals(listOf("1|line 1|00:00:01,000|00:00:01,500", "2|line 2|00:00:02,000|00:00:02,500",
            "3|line 3|00:00:03,000|00:00:03,500"), rows(activity))
        // The 32-character name is expected to show as its first 24 characters followed by three
        // dots.
        assertEquals("a_long_file_name_for_a_m...", actionBarText(activity, R.id.action_bar_title).text)
        assertEquals("Total: 3", actionBarText(activity, R.id.action_bar_subtitle).text)
    }

    @Test
    fun searchShowsMatchesUntilBack() {
        val activity = open("a.srt", srt(12)).get()
        shadowOf(activity).clickMenuItem(R.id.action_search_subtitles)
        val box = activity.supportActionBar!!.customView.findViewById<EditText>(R.id.action_bar_search_box)!!
        assertEquals(View.VISIBLE, box.visibility)
        box.setText("line 1")
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(listOf("1", "10", "11", "12"), rows(activity).map { it.substringBefore("|") })
        activity.supportActionBar!!.customView.findViewById<View>(R.id.action_bar_back_button)!!.performClick()
        assertEquals(View.GONE, box.visibility)
        // Checked through the adapter's count, because the children are only the rows that fit in
        // 600 px.
        assertEquals(12, list(activity).adapter!!.itemCount)
    }

    private fun jumpTo(activity: SubtitleListActivity, number: String) {
        shadowOf(activity).clickMenuItem(R.id.action_jump_to)
        ShadowLooper.idleMainLooper()
        // The jump dialog is an androidx AlertDialog found through ShadowDialog, while the sync
        // dialog below is a platform AlertDialog found through ShadowAlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.findViewById<EditText>(R.id.go_to_number_editText)!!.setText(number)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun jumpToScrollsOrSaysHowMany() {
        val activity = open("a.srt", srt(30)).get()
        val recycler = list(activity)
        jumpTo(activity, "30")
        // Lays out again so the scroll requested by the jump has taken effect before the positions
        // are read.
        list(activity)
        // Numbers typed are 1-based and positions are 0-based, so 30 is position 29; as the last
        // item it can only show as the last visible one.
        assertEquals(29, (recycler.layoutManager as LinearLayoutManager).findLastVisibleItemPosition())
        jumpTo(activity, "12")
        list(activity)
        // Here 12 becomes position 11, scrolled to the top as the first fully visible row.
        assertEquals(11, (recycler.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition())
        jumpTo(activity, "31")
        // 31 is past the 30 subtitles, so a toast shows instead of a scroll.
        assertEquals("This file only has 30 subtitles", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun syncShiftsEveryTimeAndSaves() {
        val activity = open("a.srt", srt(2)).get()
        shadowOf(activity).clickMenuItem(R.id.action_sync_time)
        ShadowLooper.idleMainLooper()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val value = dialog.findViewById<EditText>(R.id.input_time_value_edit_text)!!
        val label = dialog.findViewById<TextView>(R.id.milisecond_value_text_view)!!
        value.setText("x")
        // The label follows each edit of the value; text that is not a number reads "invalid".
        assertEquals("invalid", label.text)
        value.setText("2")
        assertEquals("2 milliseconds", label.text)
        dialog.findViewById<RadioButton>(R.id.radioButtonMinute)!!.performClick()
        // Switching the unit reinterprets the same value: 2 minutes is 2 × 60000 = 120000 ms.
        assertEquals("120000 milliseconds", label.text)
        dialog.findViewById<RadioButton>(R.id.radioButtonSecond)!!.performClick()
        assertEquals("2000 milliseconds", label.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The 2000 ms are added to both the start and the end of every subtitle, so 00:00:01,000
        // becomes 00:00:03,000.
        assertEquals(listOf("1|line 1|00:00:03,000|00:00:03,500", "2|line 2|00:00:04,000|00:00:04,500"), rows(activity))
        // The file is already rewritten after confirming, without the activity being paused.
        assertTrue(File(app.filesDir, "a.srt").readText().startsWith("1\n00:00:03,000 --> 00:00:03,500\nline 1\n"))
    }

    @Test
    fun editOneSubtitleThenSaveOnLeaving() {
        // Input in .ass form: its second Dialogue line, "Bye" from 0:00:03.00 to 0:00:04.00, is
        // the row tapped below.
        val controller = open("c.ass", "Format: Layer, Start, End, Style, Text\n" +
            "Dialogue: 0,0:00:01.00,0:00:02.00,Default,Hi\nDialogue: 0,0:00:03.00,0:00:04.00,Default,Bye\n")
        val activity = controller.get()
        list(activity).getChildAt(1).performClick()
        ShadowLooper.idleMainLooper()
        // single() also checks that exactly one dialog fragment is open.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single().dialog!!
        val text = dialog.findViewById<EditText>(R.id.sub_string_edit_text)!!
        assertEquals("Bye", text.text.toString())
        dialog.findViewById<View>(R.id.clear_text_IM)!!.performClick()
        assertEquals("0 characters", dialog.findViewById<TextView>(R.id.char_count_TV)!!.text)
        text.setText("See you")
        assertEquals("7 characters", dialog.findViewById<TextView>(R.id.char_count_TV)!!.text)
        // Pressed before any field is tapped, this lowers the start's seconds from 03 to 02, as
        // the row checked afterwards shows.
        dialog.findViewById<View>(R.id.time_down_button)!!.performClick()
        dialog.findViewById<View>(R.id.start_minute_text_view)!!.performClick()
        dialog.findViewById<View>(R.id.time_up_button)!!.performClick()
        assertEquals("01", dialog.findViewById<TextView>(R.id.start_minute_text_view)!!.text)
        dialog.findViewById<View>(R.id.end_milisecond_text_view)!!.performClick()
        // Lowering 000 ms gives 999 and borrows one second, so the end goes from 00:00:04,000 to
        // 00:00:03,999.
        dialog.findViewById<View>(R.id.time_down_button)!!.performClick()
        assertEquals("999", dialog.findViewById<TextView>(R.id.end_milisecond_text_view)!!.text)
        dialog.findViewById<View>(R.id.done_editing_button)!!.performClick()
        assertEquals("2|See you|00:01:02,000|00:00:03,999", rows(activity)[1])
        // The save happens on leaving: it writes c.srt beside c.ass, in SRT form, with .ass
        // centiseconds like 0:00:01.00 written as 00:00:01,000.
        controller.pause().stop()
        assertEquals("1\n00:00:01,000 --> 00:00:02,000\nHi\n\n2\n00:01:02,000 --> 00:00:03,999\nSee you\n\n",
            File(app.filesDir, "c.srt").readText())
    }
}
