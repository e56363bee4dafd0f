/*
 * Loads one subtitle file into the shared Repository and saves it back. loadSubtitles records the
 * file name and returns a Single that reads and parses the file when subscribed, on whatever
 * scheduler the caller picks. saveSubtitles writes the repository's content under that recorded
 * name, and only when the repository's changed flag is set, so it must follow loadSubtitles.
 * subtitles is the repository's LiveData, or null when Repository.get() returns null.
 */
package net.galnotor.www.easysrteditor.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import io.reactivex.Single
import io.reactivex.SingleEmitter

import net.galnotor.www.easysrteditor.data.Repository
import net.galnotor.www.easysrteditor.model.Subtitle
import net.galnotor.www.easysrteditor.util.FileHelper
import net.galnotor.www.easysrteditor.util.SubtitleTextReader

class SubtitleViewModel(val app: Application) : AndroidViewModel(app) {

	val subtitles: MutableLiveData<List<Subtitle>>?
	private var fileName = ""

	private val repository = Repository.get()

	init {
		subtitles = repository?.subtitles
	}

	fun loadSubtitles(fileName: String): Single<Int> {
		this.fileName = fileName
		return Single.create { emitter: SingleEmitter<Int> ->
			try {
				val fileContent = FileHelper.readFile(app.applicationContext, fileName)
				val subtitleReader = SubtitleTextReader(fileContent)
				val list = subtitleReader.read()
				repository?.loadSubtitles(list, fileName)
				// Emits the number of parsed subtitles; any exception, including parse errors,
				// goes to onError instead.
				emitter.onSuccess(list.size)
			} catch (ex: Exception) {
				emitter.onError(ex)
			}
		}
	}

	// post filtered
	fun searchSubtitles(word: String = "") = repository?.getSubtitlesHas(word)

	fun saveSubtitles() {
		repository?.let {
			if (it.changed) {
				val content = it.content
				FileHelper.saveFile(app.applicationContext, fileName, content)
			}
		}

	}
}
