/*
 * Scrapes subscene.com pages with Jsoup and returns the results as RxJava Singles. A title search
 * gives MovieInfo entries, a movie page gives SubInfo rows, and a subtitle page gives a download
 * link whose body is saved to app-private storage. Each method does its network work inside
 * Single.create, so nothing runs until subscription. Jsoup's blocking get() then runs on whichever
 * scheduler the caller subscribes on. Relative hrefs are made absolute by prefixing BASE_URL, and
 * every failure reaches the subscriber as SrtException.get(), never the original exception.
 */
package net.galnotor.www.easysrteditor.subservice

import android.content.Context

import io.reactivex.Single

import java.io.IOException
import java.util.UUID

import net.galnotor.www.easysrteditor.subscene.Utils
import net.galnotor.www.easysrteditor.util.SrtException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.jsoup.Jsoup
import org.jsoup.select.Elements

class SCProvider(val context: Context? = null) {
    companion object {
        private const val MOVIE_NAME = "movie_name_place_holder"
        /**
         * Search URL template: the placeholder is swapped for the formatted movie name on each
         * call, and because it is a var it can be replaced from outside.
         */
        var URL = "https://subscene.com/subtitles/title?q=$MOVIE_NAME"
        private const val BASE_URL = "https://subscene.com"
    }

    fun getMovieInfoList(movieName: String, langCodes: List<String>): Single<List<MovieInfo>> {
        return Single.create<List<MovieInfo>> {
            try {
                val formattedName = Utils.formatName(movieName)
                val url = URL.replace(MOVIE_NAME, formattedName)
                val movieInfoList = ArrayList<MovieInfo>()
                val titles: Elements = Jsoup.connect(url).get().select("div.title")
                for (title in titles) {
                    val a = title.select("a")
                    val movieInfo = MovieInfo()
                    movieInfo.name = a.text()
                    movieInfo.movieLink = BASE_URL + a.attr("href")
                    movieInfo.provider = OSProvider.PROVIDER_SUB_SCENE
                    movieInfoList.add(movieInfo)
                }
                it.onSuccess(movieInfoList)
            } catch (e: Exception) {
                it.onError(SrtException.get())
            }
        }
    }
    fun getSubLinkList(movieURL: String): Single<List<SubInfo>> {
        return Single.create<List<SubInfo>> {
            try {
                val subInfoList = ArrayList<SubInfo>()
                // Each td.a1 cell is one subtitle row; its first span is taken as the language and
                // the next sibling as the subtitle's name.
                val cells: Elements = Jsoup.connect(movieURL).get().select("td.a1")
                for (td in cells) {
                    val a = td.select("a")
                    val refLink = BASE_URL + a.attr("href")
                    // If a cell has no span, or the span has no following element, a null is
                    // dereferenced and the catch fails the whole list, not just that row.
                    val languageSpan = a.select("span").first()
                    val language = languageSpan.text()
                    val name = languageSpan.nextElementSibling().text()
                    subInfoList.add(SubInfo(null, refLink, name, language, false))
                }
                it.onSuccess(subInfoList)
            } catch (e: Exception) {
                it.onError(SrtException.get())
            }
        }
    }
    /**
     * Works in two steps: Jsoup fetches the subtitle page synchronously to find the href, then
     * OkHttp fetches the file asynchronously, so the Single completes later from OkHttp's callback
     * thread. On success it emits the generated file name, which callers open through a Context.
     */
    fun download(context: Context, dlUrl: String, referer: String): Single<String> {
        return Single.create<String> {
            try {
                val downloadButtons: Elements = Jsoup.connect(dlUrl).get().select("a[id=downloadButton]")
                // A page without a download link fails the Single.
                val attr = downloadButtons.attr("href").ifEmpty { throw SrtException.get() }
                val url = "$BASE_URL$attr"
                val request = Request.Builder()
                    .url(url)
                    .build()
                OkHttpClient().newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        it.onError(SrtException.get())
                    }

                    override fun onResponse(call: Call, response: Response) {
                        if (!response.isSuccessful) {
                            it.onError(SrtException.get())
                            return
                        }
                        // A random UUID as the name keeps each download from overwriting an
                        // earlier one in the app's files directory.
                        val fileName = UUID.randomUUID().toString()
                        val inputStream = response.body()?.byteStream()
                        try {
                            val fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)
                            fileOutputStream.use { inputStream?.use { stream -> stream.copyTo(fileOutputStream) } }
                        } catch (e: Exception) {
                            return it.onError(SrtException.get())
                        }
                        it.onSuccess(fileName)
                    }
                })
            } catch (e: Exception) {
                it.onError(SrtException.get())
            }
        }
    }
}
