/*
 * Keeps the list of subtitle files in app-private storage for the main screen. Each action that
 * changes files (import, zip import, delete, delete all) first runs through FileHelper and then
 * posts a fresh listing to files. postValue delivers later on the main thread, so observers get
 * the latest posted listing. getFiles also posts a listing before returning the LiveData, so a new
 * observer gets current data.
 */
package net.galnotor.www.easysrteditor.viewmodel

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.net.Uri

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import java.io.File
import java.io.IOException

import net.galnotor.www.easysrteditor.util.FileHelper
import net.galnotor.www.easysrteditor.util.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE

class MainViewModel(val app: Application) : AndroidViewModel(app) {
	private val files = MutableLiveData<List<File>>()

	fun browseFile(fromActivity: AppCompatActivity) {
		FileHelper.browseFile(fromActivity)
	}

	fun addFile(uri: Uri?) {
		FileHelper.importFile(app.applicationContext, uri)
		files.postValue(FileHelper.listFiles(app.applicationContext))
	}

	fun getFiles(): LiveData<List<File>> {
		files.postValue(FileHelper.listFiles(app.applicationContext))
		return files
	}

	fun refreshFiles() {
		files.postValue(FileHelper.listFiles(app.applicationContext))
	}

	fun deleteFile(name: String) {
		FileHelper.deleteFile(app.applicationContext, name)
		files.postValue(FileHelper.listFiles(app.applicationContext))
	}

	fun deleteAll() {
		FileHelper.deleteFiles(app.applicationContext)
		files.postValue(FileHelper.listFiles(app.applicationContext))
	}

	/**
	 * Copies the file to Downloads and returns the folder path when write permission is already
	 * granted. Without permission, it only starts the request and returns null, so the user must
	 * export again after granting. It also returns null when fileName is null. A null newFileName
	 * throws at !!, and IO errors from the copy propagate.
	 */
	@Throws(IOException::class)
	fun exportWithWritePermission(activity: AppCompatActivity, fileName: String?, newFileName: String?): String? {
		fileName?.run {
			if (ContextCompat.checkSelfPermission(activity.applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) { // go to export
				return FileHelper.saveToDownloads(activity.applicationContext, this, newFileName!!)
			} else {
				ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
			}
		}
		return null
	}

	/**
	 * The true/false result from unzip is ignored; the listing is posted either way.
	 */
	fun addZippedFile(uri: Uri) {
		FileHelper.unzip(app.applicationContext, uri)
		files.postValue(FileHelper.listFiles(app.applicationContext))
	}

}
