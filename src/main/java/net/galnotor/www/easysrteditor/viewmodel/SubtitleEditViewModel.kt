/*
 * Finds a subtitle by id in the shared Repository's current list and exposes it through LiveData
 * for editing. The posted object is the same one the repository holds. changed() only sets the
 * flag that SubtitleViewModel.saveSubtitles checks before writing.
 */
package net.galnotor.www.easysrteditor.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import net.galnotor.www.easysrteditor.data.Repository
import net.galnotor.www.easysrteditor.model.Subtitle

class SubtitleEditViewModel(val app: Application) : AndroidViewModel(app) {
	private val subtitle: MutableLiveData<Subtitle> = MutableLiveData()
	private val repository = Repository.get()

	/**
	 * An id that matches nothing posts no value, so the LiveData keeps its previous subtitle.
	 */
	fun getSubtitle(subID: Int): LiveData<Subtitle> {
		val subtitles: List<Subtitle> = repository?.subtitles?.value ?: listOf()
		for (subtitle in subtitles) {
			if (subtitle.id == subID) {
				this.subtitle.postValue(subtitle)
			}
		}
		return this.subtitle
	}

	fun changed() { // changed subtitle, must save
		repository?.changed = true
	}

}
