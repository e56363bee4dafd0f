package net.galnotor.www.easysrteditor

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FileJobsTest {

    private val context get() = RuntimeEnvironment.getApplication()

    private fun rows(activity: MainActivity): List<String> {
        ShadowLooper.idleMainLooper()
        val recycler = activity.findViewById<RecyclerView>(R.id.mainRecyclerView)!!
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 5000)
        return (0 until recycler.childCount).map {
            val row = recycler.getChildAt(it)
            row.findViewById<TextView>(R.id.file_name_text_view)!!.text.toString() + " " +
                row.findViewById<TextView>(R.id.file_size_text_view)!!.text
        }.sorted()
    }

    @Test
    fun launchListsSubtitleFiles() {
        File(context.filesDir, "a.srt").writeText("1\n00:00:01,000 --> 00:00:02,000\nHi\n")
        File(context.filesDir, "b.ass").writeBytes(ByteArray(3000))
        File(context.filesDir, "c.txt").writeText("no")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf("a.srt Size: 0 Kb", "b.ass Size: 2 Kb"), rows(activity))
    }
}
