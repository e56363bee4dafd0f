/*
 * Exercises the online search screens against a local Java process, started once per class from
 * stubs/sites/SubtitleSites.java, which prints ready when it can take requests. Tests go from
 * MainActivity's menu to MovieSearchActivity and then SubtitleSearchActivity, building each next
 * activity from the intent the previous one started. Because results arrive from RxJava's IO
 * threads, checks poll with waitUntil, which idles the main looper between tries. One test stops
 * the process to check error handling and restarts it in finally so that later tests still have
 * it.
 */
package net.galnotor.www.easysrteditor

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Single
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import net.galnotor.www.easysrteditor.subservice.OSProvider
import net.galnotor.www.easysrteditor.subservice.SCProvider
import net.galnotor.www.easysrteditor.util.Constants
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Searching and downloading from MainActivity's "search online", against the sites' stand-in
 * (stubs/sites).
 */
@RunWith(RobolectricTestRunner::class)
class OnlineSearchTest {

    companion object {
        /**
         * Shared by all tests. startSites replaces it with a new process each time it runs.
         */
        private var sites: Process? = null

        @BeforeClass
        @JvmStatic
        fun startSites() {
            // Runs this JVM's own java launcher on the source file, passing it the trust store
            // path from the system properties.
            val java = File(System.getProperty("java.home"), "bin/java").path
            sites = ProcessBuilder(java, "stubs/sites/SubtitleSites.java", System.getProperty("javax.net.ssl.trustStore"))
                .redirectErrorStream(true).start()
            val output = sites!!.inputStream.bufferedReader()
            while (true) {
                // fail throws, so the wait ends with an error if the output ends before ready;
                // lines before ready are skipped.
                val line = output.readLine() ?: fail("the sites' stand-in stopped")
                if (line == "ready") break
            }
        }

        @AfterClass
        @JvmStatic
        fun stopSites() {
            sites?.destroy()
            // Waits for the process to exit so that a following startSites does not overlap it.
            sites?.waitFor()
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshApp() = newApplication()

    /**
     * Polls up to 300 times, 50 ms apart (about 15 seconds), idling the main looper each round so
     * that results posted from background threads are delivered.
     */
    private fun waitUntil(check: () -> Boolean) {
        repeat(300) {
            ShadowLooper.idleMainLooper()
            if (check()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    private fun rows(activity: Activity, list: Int, vararg texts: Int): List<String> {
        ShadowLooper.idleMainLooper()
        val recycler = activity.findViewById<RecyclerView>(list)!!
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 5000)
        // Each row becomes the texts of the given view ids joined with a bar, for example The
        // Matrix|English.
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }.map { row ->
            texts.joinToString("|") { row.findViewById<TextView>(it)!!.text }
        }
    }

    private fun searchOnline(query: String): MovieSearchActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_search_sub_online)
        val search = Robolectric.buildActivity(MovieSearchActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        searchAgain(search, query)
        return search
    }

    private fun searchAgain(search: MovieSearchActivity, query: String) {
        // The search box and button sit in the action bar's custom view, not in the content
        // layout.
        val bar = search.supportActionBar!!.customView
        bar.findViewById<EditText>(R.id.action_bar_movie_search_box)!!.setText(query)
        bar.findViewById<View>(R.id.action_bar_search_button)!!.performClick()
    }

    private fun spinner(search: MovieSearchActivity) =
        search.findViewById<View>(R.id.movieSearchProgressBar)!!.visibility

    private fun movies(search: MovieSearchActivity) = rows(search, R.id.movieRecyclerView, R.id.movieTV, R.id.providerNameTV)

    private fun openMovie(name: String, provider: String): SubtitleSearchActivity {
        val search = searchOnline("matrix")
        // The matrix query gives four movies, two titles from each provider.
        waitUntil { search.movieInfoList.size == 4 }
        val recycler = search.findViewById<RecyclerView>(R.id.movieRecyclerView)!!
        // movies() is not sorted, so this index matches the child position used by getChildAt.
        val row = movies(search).indexOf("$name|$provider")
        recycler.getChildAt(row).performClick()
        val subtitles = Robolectric.buildActivity(SubtitleSearchActivity::class.java, shadowOf(search).nextStartedActivity)
            .setup().get()
        waitUntil { subtitles.findViewById<RecyclerView>(R.id.subRecyclerView)!!.adapter!!.itemCount > 0 }
        return subtitles
    }

    private fun subtitleRows(activity: SubtitleSearchActivity) =
        rows(activity, R.id.subRecyclerView, R.id.subNameTV, R.id.subLanguageTV)

    private fun rowView(activity: SubtitleSearchActivity, row: Int, id: Int): View =
        activity.findViewById<RecyclerView>(R.id.subRecyclerView)!!.getChildAt(row).findViewById(id)!!

    @Test
    fun searchListsMoviesOfBothSites() {
        // The mixed-case query still gives the four matrix movies.
        val search = searchOnline("the MATRIX")
        waitUntil { search.movieInfoList.size == 4 }
        assertEquals(listOf("The Matrix|https://www.opensubtitles.org", "The Matrix Reloaded|https://www.opensubtitles.org",
            "The Matrix (1999)|http://subscene.com", "The Matrix Reloaded (2003)|http://subscene.com").sorted(),
            movies(search).sorted())

        // Two searches back to back: only the results of the last query may remain.
        searchAgain(search, "matrix")
        searchAgain(search, "reloaded")
        waitUntil { spinner(search) == View.GONE }
        // The extra pause gives a late result of the superseded matrix search time to appear and
        // fail the check.
        Thread.sleep(300)
        assertEquals(listOf("The Matrix Reloaded (2003)|http://subscene.com", "The Matrix Reloaded|https://www.opensubtitles.org"),
            movies(search).sorted())

        searchAgain(search, "casablanca")
        waitUntil { search.movieInfoList.size == 2 }
        assertEquals(listOf("Casablanca|http://subscene.com", "Casablanca|https://www.opensubtitles.org"), movies(search).sorted())

        // An empty query clears the list at once, with no wait.
        searchAgain(search, "")
        assertEquals(emptyList<String>(), movies(search))
    }

    @Test
    fun movieOpensItsSiteSubtitles() {
        assertEquals(listOf("The Matrix|English", "The Matrix|Spanish", "The Matrix|French"),
            subtitleRows(openMovie("The Matrix", "https://www.opensubtitles.org")))
        // The second provider's rows show a release name for each subtitle instead of the movie
        // title.
        assertEquals(listOf("The.Matrix.Reloaded.2003.DVDRip|German", "The.Matrix.Reloaded.2003.720p|English"),
            subtitleRows(openMovie("The Matrix Reloaded (2003)", "http://subscene.com")))
    }

    private fun download(activity: SubtitleSearchActivity, row: Int, file: String) {
        rowView(activity, row, R.id.downloadButton).performClick()
        // A download is confirmed by its file appearing in the files folder, under the release
        // name rather than the row's text.
        waitUntil { File(app.filesDir, file).exists() }
        assertEquals(View.GONE, rowView(activity, row, R.id.downloadButton).visibility)
        assertEquals(View.VISIBLE, rowView(activity, row, R.id.closeButton).visibility)
    }

    @Test
    fun downloadPutsTheSubtitleInTheFileList() {
        val fromOS = openMovie("The Matrix", "https://www.opensubtitles.org")
        subtitleRows(fromOS)
        download(fromOS, 1, "The.Matrix.1999.1080p.es.srt")
        // The close button that took the download button's place finishes the activity.
        rowView(fromOS, 1, R.id.closeButton).performClick()
        assertTrue(fromOS.isFinishing)
        val fromSC = openMovie("The Matrix (1999)", "http://subscene.com")
        subtitleRows(fromSC)
        download(fromSC, 0, "The.Matrix.1999.720p.BluRay.en.srt")

        // Checks that the subtitle's text, not just its name, reached the disk.
        assertTrue(File(app.filesDir, "The.Matrix.1999.1080p.es.srt").readText().contains("Necesitaremos más tiempo."))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf("The.Matrix.1999.1080p.es.srt", "The.Matrix.1999.720p.BluRay.en.srt"),
            rows(main, R.id.mainRecyclerView, R.id.file_name_text_view).sorted())
    }

    @Test
    fun providersFailOnWhatTheyCannotRead() {
        // Each Single must end in an error, not a value, within 10 seconds.
        fun fails(single: Single<*>) = single.test().apply { awaitTerminalEvent(10, TimeUnit.SECONDS) }.assertError(Exception::class.java)
        fails(OSProvider().getSubLinkList("https://www.opensubtitles.org/en/getSub/nothing"))
        fails(SCProvider().download(app, "https://subscene.com/subtitles/the-matrix", ""))
        // A one-connection local server that announces 1000 bytes, sends only a few and closes, so
        // the cut-off download must fail.
        val cutOff = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            cutOff.accept().use {
                it.getInputStream().read(ByteArray(4096))
                it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n1\n00:00:01,000".toByteArray())
            }
        }
        fails(OSProvider().download(app, "http://127.0.0.1:${cutOff.localPort}/sub", ""))
        cutOff.close()
    }

    @Test
    fun failedSearchOrDownloadSaysSo() {
        val subtitles = openMovie("The Matrix", "https://www.opensubtitles.org")
        subtitleRows(subtitles)
        // Stopping the process makes the next download and search fail; finally restarts it even
        // if an assertion fails.
        stopSites()
        try {
            val button = rowView(subtitles, 0, R.id.downloadButton)
            button.performClick()
            // The button hides while the download runs. It comes back after the failure toast,
            // with no close button.
            assertEquals(View.GONE, button.visibility)
            waitUntil { ShadowToast.getTextOfLatestToast() == Constants.CRYING_FACE }
            assertEquals(View.VISIBLE, button.visibility)
            assertEquals(View.GONE, rowView(subtitles, 0, R.id.closeButton).visibility)
            // Reset so that the second wait sees the search's toast, not the download's.
            ShadowToast.reset()
            val search = searchOnline("matrix")
            waitUntil { ShadowToast.getTextOfLatestToast() == Constants.CRYING_FACE }
            // The spinner is hidden again after a failed search.
            assertEquals(View.GONE, spinner(search))
        } finally {
            startSites()
        }
    }
}
