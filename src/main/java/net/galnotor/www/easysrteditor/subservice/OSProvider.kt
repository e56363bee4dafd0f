/*
 * Searches OpenSubtitles for movies, lists subtitles at a given URL and downloads a subtitle file,
 * each as an RxJava Single backed by an asynchronous OkHttp call. Search URLs are built by filling
 * the companion's template tokens, and XML replies are turned into MovieInfo or SubInfo lists by
 * XmlPullHelper. Downloads are written to app-private storage and reported by file name. The
 * language list is loaded once at construction and afterwards only read. Network failures surface
 * as SrtException.get() rather than the IOException.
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

class OSProvider (context: Context? = null) {
    /**
     * Filled only in init and stays empty when no Context is given, so lookups then return null.
     */
    private val languages : MutableList<Language> = ArrayList()

    init {
        if (context != null) {
            languages.addAll(XmlPullHelper.parseLanguagesOS(context))
        }
    }

    /**
     * Compares the two-letter code only and returns the first match; a null code matches the first
     * Language whose iso2 is null.
     */
    fun getLanguageFromCode(iso639: String?) : Language? {
        return languages.firstOrNull { it.iso2 == iso639 }
    }

    /**
     * Emits the parsed movies, or an empty list when the server answers non-2xx. Single.create
     * runs its body per subscriber, so nothing is sent until subscription.
     */
    fun getMovieInfoList(movieName: String, langCodes: List<String>): Single<List<MovieInfo>> {
        return Single.create<List<MovieInfo>> {
            try {
                // E.g. "Star Wars" becomes "Star+Wars"; an empty langCodes list becomes "all".
                val filmName = Utils.formatName(movieName)
                // Fill the language and search placeholders of the URL template
                val url = MOV_SEARCH_URL.replace(LANG_LIST, Utils.formatOpenSubtitleLangPara(langCodes))
                        .replace(SEARCH_STRING, filmName)
                val request = Request.Builder().url(url).build()
                // OkHttp runs the callbacks on its own thread, so the Single completes off the
                // subscribing thread.
                val client = OkHttpClient()
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        it.onError(SrtException.get())
                    }

                    override fun onResponse(call: Call, response: Response) {
                        if (!response.isSuccessful) {
                            // A rejected search counts as no results, whereas getSubLinkList emits
                            // an error instead.
                            it.onSuccess(emptyList())
                        } else {
                            val stream = response.body()?.byteStream()
                            if (stream != null) {
                                val movies = XmlPullHelper.parseMoviesOS(stream)
                                // Tags every parsed movie with the OpenSubtitles base URL as its
                                // source.
                                for (mov in movies) mov.provider = PROVIDER_OPEN_SUBTITLES
                                it.onSuccess(movies)
                            }
                        }
                    }
                })
            } catch (ex: Exception) {
                // Only catches errors thrown while building the URL or request, such as a
                // malformed URL; the callbacks run later, outside this try.
                it.onError(SrtException.get())
            }
        }
    }

    /**
     * Fetches movieURL unchanged, so any template tokens must already be filled by the caller;
     * emits the parsed SubInfo list.
     */
    fun getSubLinkList(movieURL: String): Single<List<SubInfo>> {
        return Single.create<List<SubInfo>> {
            val request = Request.Builder().url(movieURL).build()
            val client = OkHttpClient()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    it.onError(SrtException.get())
                }

                override fun onResponse(call: Call, response: Response) {
                    // A non-2xx reply and parse exceptions become SrtException.
                    if (response.isSuccessful) {
                        try {
                            val stream = response.body()?.byteStream()
                            if (stream != null) {
                                val subList = XmlPullHelper.parseSubtitlesOS(stream)
                                it.onSuccess(subList)
                                stream.close()
                            }
                        } catch (ex: Exception) {
                            it.onError(SrtException.get())
                        }
                    } else {
                        it.onError(SrtException.get())
                    }
                }
            })
        }
    }

    /**
     * Copies the response body into a new file in the app's private files directory and emits that
     * file's name, which can be opened with context.openFileInput.
     */
    fun download(context: Context, dlUrl: String, referer: String) : Single<String> {
        // Sends browser-style Accept and User-Agent headers plus the caller's Referer. OkHttp asks
        // for gzip itself and unpacks it.
        return Single.create<String> { emitter ->
            val request = Request.Builder().url(dlUrl).addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                    .addHeader("Referer", referer)
                    .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.77 Safari/537.36")
                    .build()
            val client = OkHttpClient()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    emitter.onError(SrtException.get())
                }
                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        println(request.url())
                        val inputStream = response.body()?.byteStream()
                        // Save the download to a randomly named private file and emit its name
                        val fileName = UUID.randomUUID().toString()
                        try {
                            // use closes both the output file and the response stream even when
                            // copying throws.
                            context.openFileOutput(fileName, Context.MODE_PRIVATE).use { outputStream -> inputStream?.use { it.copyTo(outputStream) } }
                        } catch (ex: Exception) {
                            // Returning here ensures a failed write emits only the error and never
                            // the file name.
                            return emitter.onError(SrtException.get())
                        }
                        emitter.onSuccess(fileName)
                    } else {
                        emitter.onError(SrtException.get())
                    }
                }
            })
        }
    }

    /**
     * MOV_SEARCH_URL carries the LANG_LIST and SEARCH_STRING tokens, and SUB_LIST_URL carries
     * LANG_LIST and MOV_ID; they are filled by plain String.replace.
     */
    companion object {
        const val PROVIDER_OPEN_SUBTITLES = "https://www.opensubtitles.org"
        const val PROVIDER_SUB_SCENE = "http://subscene.com"
        const val BASE_URL = PROVIDER_OPEN_SUBTITLES
        const val MOV_SEARCH_URL = "https://www.opensubtitles.org/en/search2/sublanguageid-lang_list/moviename-search_string/xml"
        const val SUB_LIST_URL = "https://www.opensubtitles.org/en/getSub/sublanguageid-lang_list/movie_id/xml"
        const val LANG_LIST = "lang_list"
        const val SEARCH_STRING = "search_string"
        const val MOV_ID = "movie_id"
    }
}
