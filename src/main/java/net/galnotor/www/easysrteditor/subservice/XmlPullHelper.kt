/*
 * Parses XML with a non-namespace-aware pull parser into lists: languages from a bundled raw
 * resource, and movies and subtitles from subtitle-search XML streams. Each parse walks the events
 * from the current one to END_DOCUMENT, acting on start tags and, for movies, also on end tags and
 * text. Malformed input, or a parser that cannot be created, gives an empty list instead of an
 * exception. Only parseLanguagesOS opens its own stream and closes it on every path; the other two
 * close the given stream only when parsing throws.
 */
package net.galnotor.www.easysrteditor.subservice

import android.content.Context

import java.io.InputStream
import java.io.InputStreamReader

import net.galnotor.www.easysrteditor.R

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

object XmlPullHelper {
    /**
     * Returns null for a null stream or for any factory or setInput failure, so callers handle
     * both cases the same way. The reader decodes with the platform default charset.
     */
    private fun createXpp(inputStream: InputStream?): XmlPullParser? {
            inputStream ?: return null
            try {
                val factory = XmlPullParserFactory.newInstance()
                factory.isNamespaceAware = false
                val xpp = factory.newPullParser()
                xpp.setInput(InputStreamReader(inputStream))
                return xpp
            } catch (e: Exception) {
                return null
            }
    }
    fun parseLanguagesOS(context: Context): List<Language> {
        val inputStream = context.resources.openRawResource(R.raw.languages)
        return try {
            val xpp = createXpp(inputStream)
            // When no parser could be made, the stream is closed here, because the catch below is
            // not reached.
            xpp ?: return emptyList<Language>().also { inputStream.close() }
            val languageList = mutableListOf<Language>()
            while (xpp.eventType != XmlPullParser.END_DOCUMENT) {
                when (xpp.eventType) {
                    XmlPullParser.START_TAG -> {
                        if (xpp.name == "language") {
                            val iso2 = xpp.getAttributeValue(null, "iso639")
                            val iso3 = xpp.getAttributeValue(null, "iso")
                            val name = xpp.getAttributeValue(null, "name")
                            // A language element missing any of the three attributes is skipped;
                            // iso639 is stored as iso2 and iso as iso3.
                            if (iso3 != null && iso2 != null && name != null) {
                                languageList.add(Language(iso3, iso2, name))
                            }
                        }
                    }
                }
                xpp.next()
            }
            inputStream.close()
            languageList
        } catch (e: Exception) {
            inputStream.close()
            emptyList()
        }
    }

    /**
     * Builds one MovieInfo per subtitle element and keeps it only if a MovieID end tag inside it
     * set movieLink. Entries are not deduplicated, so the same movie can appear once per subtitle.
     */
    fun parseMoviesOS(inputStream: InputStream?): List<MovieInfo> {
        val xpp = createXpp(inputStream)
        xpp ?: return emptyList()
        val movieList = mutableListOf<MovieInfo>()
        // inMovieName and inMovieId mark that the text since the last start belongs to MovieName
        // or MovieID, so an end tag only takes curText when its own start was seen.
        var inMovieName = false
        var inMovieId = false
        // curText holds the most recent TEXT or CDATA event, which is the element's content when
        // its end tag arrives.
        var curText = ""
        var curMovie: MovieInfo? = null
        try {
            while (xpp.eventType != XmlPullParser.END_DOCUMENT) {
                when (xpp.eventType) {
                    XmlPullParser.START_TAG -> {
                        if (xpp.name == "subtitle") {
                            curMovie = MovieInfo()
                        }
                        if (xpp.name == "MovieName") {
                            inMovieName = true
                        }
                        if (xpp.name == "MovieID") {
                            curMovie?.let {
                                // A MovieID without LinkImdb leaves imdbLink null.
                                it.imdbLink = xpp.getAttributeValue(null, "LinkImdb")?.replace("/redirect/", "")
                            }
                            inMovieId = true
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        // A subtitle without a movieLink is neither added nor cleared here; the
                        // next subtitle start tag replaces it.
                        if (xpp.name == "subtitle" && curMovie != null && curMovie.movieLink != null) {
                            movieList.add(curMovie)
                            curMovie = null
                        }
                        if (xpp.name == "MovieName") {
                            if (inMovieName) curMovie?.let {
                                it.name = curText
                            }
                            inMovieName = false
                        }
                        if (xpp.name == "MovieID") {
                            if (inMovieId) {
                                curMovie?.let {
                                    it.id = curText
                                }
                                curMovie?.let {
                                    // Fills the OSProvider template with all for the language list
                                    // and idmovie-<id> for the movie, then removes xml/; e.g. id
                                    // 123 gives idmovie-123.
                                    it.movieLink = OSProvider.SUB_LIST_URL
                                        .replace(OSProvider.LANG_LIST, "all")
                                        .replace(OSProvider.MOV_ID, "idmovie-$curText")
                                        .replace("xml/", "")
                                }
                            }
                            inMovieId = false
                        }
                    }
                    XmlPullParser.TEXT -> {
                        curText = xpp.text
                    }
                    XmlPullParser.CDSECT -> {
                        curText = xpp.text
                    }
                }
                xpp.next()
            }
            return movieList
        } catch (e: Exception) {
            inputStream?.close()
            return emptyList()
        }
    }

    fun parseSubtitlesOS(inputStream: InputStream?): List<SubInfo> {
        val xpp = createXpp(inputStream)
        xpp ?: return emptyList()
        val idList = mutableListOf<SubInfo>()
        try {
            while (xpp.eventType != XmlPullParser.END_DOCUMENT) {
                when (xpp.eventType) {
                    XmlPullParser.START_TAG -> {
                        if (xpp.name == "IDSubtitle") {
                            val id = xpp.getAttributeValue(null, "Link")
                            val downloadLink = xpp.getAttributeValue(null, "LinkDownload")
                            if (id != null && downloadLink != null) {
                                idList.add(SubInfo(
                                    refererLink = "https://www.opensubtitles.org$id",
                                    link = downloadLink
                                ))
                            }
                        }
                    }
                }
                xpp.next()
            }
            return idList
        } catch (e: Exception) {
            inputStream?.close()
            return emptyList()
        }
    }
}
