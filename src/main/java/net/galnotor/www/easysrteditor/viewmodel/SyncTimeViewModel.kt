/*
 * Asks the shared Repository to shift subtitle times by the given milliseconds, then saves the
 * content under the repository's file name right away, without checking the changed flag.
 */
package net.galnotor.www.easysrteditor.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import net.galnotor.www.easysrteditor.data.Repository
import net.galnotor.www.easysrteditor.util.FileHelper

class SyncTimeViewModel(val app: Application) : AndroidViewModel(app) {

	private val repo: Repository? = Repository.get()

	fun syncTime(milisecond: Int) {
		repo?.syncTime(milisecond)
		saveSubtitles()
	}

	fun saveSubtitles() {
		repo?.let {
			val content = it.content
			FileHelper.saveFile(app.applicationContext, it.fileName, content)
		}

	}
}
