/*
 * Drives MainActivity under Robolectric the way a user does, with files written straight into the
 * app's files folder. The list is read by measuring and laying out the RecyclerView and collecting
 * each row's name and size texts. Helpers open a row's popup menu, pick an item by title and
 * answer the latest dialog. They idle the main looper after every step so that posted list updates
 * and dialog results have run. Each test first calls newApplication(), and the After hook resets
 * RxJavaPlugins so that the preview test's scheduler overrides do not reach other tests.
 */
package net.galnotor.www.easysrteditor

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** MainActivity's file list and its menus, driven as a user does. */
@RunWith(RobolectricTestRunner::class)
class FileListTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * A single small SRT block, far below 1 KB, which is why a.srt reports Size: 0 Kb.
     */
    private val srt = "1\n00:00:01,000 --> 00:00:02,000\nHi\n"

    @Before
    fun freshApp() = newApplication()

    @After
    fun resetRx() = RxJavaPlugins.reset()

    /**
     * The permission is granted before the activity is built. With permitted false, the activity
     * only asks for it, as importWithoutPermissionOnlyAsksForIt checks.
     */
    private fun launch(intent: Intent? = null, permitted: Boolean = true): MainActivity {
        if (permitted) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
        return controller.setup().get()
    }

    private fun recycler(activity: Activity): RecyclerView {
        // Idles first so that posted list updates land before the rows are read.
        ShadowLooper.idleMainLooper()
        val recycler = activity.findViewById<RecyclerView>(R.id.mainRecyclerView)!!
        // A RecyclerView creates child rows only after measure and layout. A height of 5000 pixels
        // leaves room for every row these tests create.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 5000)
        return recycler
    }

    private fun rows(activity: Activity): List<String> {
        val recycler = recycler(activity)
        // Sorted so that the assertions do not depend on the order in which the activity lists
        // files.
        return (0 until recycler.childCount).map {
            val row = recycler.getChildAt(it)
            row.findViewById<TextView>(R.id.file_name_text_view)!!.text.toString() + " " +
                row.findViewById<TextView>(R.id.file_size_text_view)!!.text
        }.sorted()
    }

    /**
     * Keeps the text before the first space, which works because no test file name contains a
     * space.
     */
    private fun names(activity: Activity) = rows(activity).map { it.substringBefore(" ") }

    /** Three dots of the file's row, then the popup item with that title. */
    private fun fileMenu(activity: Activity, fileName: String, title: String) {
        val recycler = recycler(activity)
        val row = (0 until recycler.childCount).map { recycler.getChildAt(it) }.first {
            it.findViewById<TextView>(R.id.file_name_text_view)!!.text == fileName
        }
        row.findViewById<View>(R.id.dot_image_view)!!.performClick()
        // The popup's items live in a ListView somewhere inside the popup window's content view.
        val list = findList(shadowOf(app).latestPopupWindow.contentView)!!
        val position = (0 until list.adapter.count).first {
            (list.adapter.getItem(it) as MenuItem).title == title
        }
        // Passes no view and id 0; the position alone selects the menu item.
        list.performItemClick(null, position, 0)
        ShadowLooper.idleMainLooper()
    }

    /**
     * Depth-first search that returns the first ListView found, or null if the tree has none.
     */
    private fun findList(view: View): ListView? = view as? ListView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findList(group.getChildAt(it)) } }

    /**
     * button is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. Idling afterwards lets the
     * click's effects run.
     */
    private fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun file(name: String, content: String) = File(app.filesDir, name).apply { writeText(content) }

    private fun outside(name: String, content: ByteArray) =
        Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(content) })

    @Test
    fun launchListsSubtitleFiles() {
        file("a.srt", srt)
        // 3000 zero bytes show as Size: 2 Kb, whole kilobytes rounded down (3000 / 1024 = 2.93).
        // c.txt does not appear because of its extension.
        File(app.filesDir, "b.ass").writeBytes(ByteArray(3000))
        file("c.txt", "no")
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Checks that the launcher intent resolves to MainActivity before launching through it.
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        assertEquals(listOf("a.srt Size: 0 Kb", "b.ass Size: 2 Kb"), rows(launch(launcher)))
    }

    @Test
    fun importFromFilePicker() {
        val activity = launch()
        activity.findViewById<View>(R.id.fab)!!.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().setData(outside("picked.srt", srt.toByteArray())))
        assertEquals(listOf("picked.srt"), names(activity))
        assertEquals(srt, File(app.filesDir, "picked.srt").readText())
    }

    @Test
    fun openedFilesAreImportedByKind() {
        // The zip holds an .srt inside a folder and a .txt. Only in.srt is listed afterwards, so
        // the folder path is dropped and the .txt entry is skipped.
        val zip = java.io.ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip ->
                for (name in listOf("dir/in.srt", "notes.txt")) {
                    zip.putNextEntry(ZipEntry(name))
                    zip.write(srt.toByteArray())
                    zip.closeEntry()
                }
            }
        }.toByteArray()
        launch(Intent(Intent.ACTION_VIEW, outside("pack.zip", zip)))
        // Upper-case .ASS is still accepted.
        launch(Intent(Intent.ACTION_VIEW, outside("show.ASS", "x".toByteArray())))
        // All three launches share one files folder, so the last activity lists what the first two
        // imported, while its own .mkv only produces the toast.
        val last = launch(Intent(Intent.ACTION_VIEW, outside("movie.mkv", "x".toByteArray())))
        ShadowLooper.idleMainLooper()
        assertEquals("This file is not supported", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("in.srt", "show.ASS"), names(last))
    }

    @Test
    fun importWithoutPermissionOnlyAsksForIt() {
        // Without the permission the opened file is not imported; the activity requests
        // WRITE_EXTERNAL_STORAGE instead.
        val activity = launch(Intent(Intent.ACTION_VIEW, outside("x.srt", srt.toByteArray())), permitted = false)
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        assertEquals(emptyList<String>(), names(activity))
    }

    @Test
    fun deleteOneFileAfterYes() {
        file("a.srt", srt)
        file("b.srt", srt)
        val activity = launch()
        fileMenu(activity, "a.srt", "Delete")
        // Answering No keeps both files. The second round, answered Yes, removes a.srt from both
        // the list and the disk.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("a.srt", "b.srt"), names(activity))
        fileMenu(activity, "a.srt", "Delete")
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("b.srt"), names(activity))
        assertFalse(File(app.filesDir, "a.srt").exists())
    }

    @Test
    fun deleteAllFromToolbar() {
        file("a.srt", srt)
        file("b.ass", srt)
        val activity = launch()
        // A toolbar item rather than a row menu: one confirmation empties the whole files folder.
        shadowOf(activity).clickMenuItem(R.id.action_delete_all_file)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(emptyList<String>(), names(activity))
        assertEquals(0, app.filesDir.listFiles()!!.size)
    }

    @Test
    fun saveAsCopiesToDownloads() {
        file("a.srt", srt)
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        downloads.mkdirs()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Kept as a controller so that the activity can be recreated with the Save as dialog open.
        // The dialog's field and buttons are then checked after recreation.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        fileMenu(controller.get(), "a.srt", "Save as")
        val activity = controller.recreate().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val name = dialog.findViewById<EditText>(R.id.save_as_file_edit_text)!!
        // The field starts with the file's name. Typing copy saves copy.srt, so the .srt extension
        // is added back.
        assertEquals("a.srt", name.text.toString())
        name.setText("copy")
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(srt, File(downloads, "copy.srt").readText())
        // Success is reported by a second dialog whose title holds the Downloads path.
        val saved = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Saved in ${downloads.absolutePath}",
            saved.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())

        fileMenu(activity, "a.srt", "Save as")
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<EditText>(R.id.save_as_file_edit_text)!!.setText("")
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("copy.srt"), downloads.list()!!.toList())
    }

    @Test
    fun previewShowsSubtitlesAsTheTimerTicks() {
        val clock = TestScheduler()
        // The computation scheduler is replaced by this TestScheduler so that advanceTimeBy moves
        // the preview in exact steps. The single scheduler runs its work on the calling thread.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        RxJavaPlugins.setSingleSchedulerHandler { Schedulers.trampoline() }
        // Three blocks starting at 1 s, 2 s and 3 s, each half a second long.
        file("a.srt", (1..3).joinToString("") { "$it\n00:00:0$it,000 --> 00:00:0$it,500\nline $it\n\n" })
        val main = launch()
        fileMenu(main, "a.srt", "Preview")
        val intent = shadowOf(main).nextStartedActivity
        val preview = Robolectric.buildActivity(SubPreviewActivity::class.java, intent).setup().get()
        val ids = listOf(R.id.preview_TV1, R.id.preview_TV2, R.id.preview_TV3, R.id.preview_TV4, R.id.preview_TV5,
            R.id.preview_TV6, R.id.preview_TV7, R.id.preview_TV8, R.id.preview_TV9)
        // Each tick advances 2100 ms and returns all nine preview lines from top to bottom.
        fun tick(): List<String> {
            clock.advanceTimeBy(2100, TimeUnit.MILLISECONDS)
            ShadowLooper.idleMainLooper()
            return ids.map { preview.findViewById<TextView>(it)!!.text.toString() }
        }
        assertEquals(listOf("", "", "", "", "line 1", "line 2", "line 3", "", ""), tick())
        assertEquals(listOf("", "", "", "line 1", "line 2", "line 3", "", "", ""), tick())
        // Tapping the middle line pauses the preview, so the next tick leaves the lines where they
        // were. The second tap resumes it.
        preview.findViewById<View>(R.id.preview_TV5)!!.performClick()
        assertEquals(listOf("", "", "", "line 1", "line 2", "line 3", "", "", ""), tick())
        preview.findViewById<View>(R.id.preview_TV5)!!.performClick()
        val last = listOf("", "", "line 1", "line 2", "line 3", "", "", "", "")
        assertEquals(last, tick())
        assertEquals(last, tick())
        assertEquals(last, tick())

        // A preview destroyed right after setup must not update on a later tick, so its middle
        // line stays empty.
        val left = Robolectric.buildActivity(SubPreviewActivity::class.java, intent).setup().pause().stop().destroy().get()
        clock.advanceTimeBy(2100, TimeUnit.MILLISECONDS)
        ShadowLooper.idleMainLooper()
        assertEquals("", left.findViewById<TextView>(R.id.preview_TV5)!!.text.toString())
    }
}
