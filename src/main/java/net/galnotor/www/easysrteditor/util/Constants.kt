/*
 * Holds shared string constants; SrtException uses CRYING_FACE as its exception message.
 */
package net.galnotor.www.easysrteditor.util

class Constants {
	companion object {
		const val THUMBS_UP = "\uD83D\uDC4D"
		const val HEART = "\u2764\uFE0F"
		const val CRYING_FACE = "\uD83D\uDE22"
	}
}
