/*
 * Extension functions that let any AppCompatActivity show a Toasty toast of the error, success,
 * info or warning kind, with the given message.
 */
package net.galnotor.www.easysrteditor.util

import androidx.appcompat.app.AppCompatActivity

import es.dmoral.toasty.Toasty

fun AppCompatActivity.errorMsg(msg: String) {
	Toasty.error(this, msg).show()
}

fun AppCompatActivity.okMsg(msg: String) {
	Toasty.success(this, msg).show()
}

fun AppCompatActivity.infoMsg(msg: String) {
	Toasty.info(this, msg).show()
}

fun AppCompatActivity.warnMsg(msg: String) {
	Toasty.warning(this, msg).show()
}
