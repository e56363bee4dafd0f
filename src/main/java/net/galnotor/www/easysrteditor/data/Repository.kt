/*
 * Keeps one shared in-memory subtitle list and publishes it through LiveData. Loading replaces the
 * list; search and time shift work on it and post their result, so observers get either the full
 * list or a filtered subset.
 */
package net.galnotor.www.easysrteditor.data

import androidx.lifecycle.MutableLiveData

import net.galnotor.www.easysrteditor.model.Subtitle

class Repository private constructor() {
    private val subList = mutableListOf<Subtitle>()

    val subtitles = MutableLiveData<List<Subtitle>>()
    var fileName = ""
    var changed = false

    fun loadSubtitles(list: List<Subtitle>, name: String) {
        fileName = name
        subList.clear()
        subList.addAll(list)
        // Observers receive subList itself, not a copy, so later edits to it reach what they hold.
        subtitles.postValue(subList)
    }

    /**
     * Joins each subtitle's toString() in list order; an empty list yields an empty string.
     */
    val content: String get() {
        val content = StringBuilder()
        for (subtitle in subList) {
            content.append(subtitle.toString())
        }
        return content.toString()
    }

    fun getSubtitlesHas(word: String) {
        val matches = subList.filter {
            it.contains(word)
        }
        matches.forEach {
            it.highlight(word)
        }

        // Only the matches are posted, while subList stays complete for later calls.
        subtitles.postValue(matches)
    }

    fun syncTime(milisecond: Int) {
        for (sub in subList) {
            sub.start.plus(milisecond)
            sub.end.plus(milisecond)
        }
        subtitles.postValue(subList)
    }

    companion object {
        private var instance: Repository? = null
        /**
         * Builds the instance on the first call and returns that same one afterwards.
         */
        fun get(): Repository? {
            if (instance == null) {
                instance = Repository()
            }
            return instance
        }
    }
}
