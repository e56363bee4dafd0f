package net.galnotor.www.easysrteditor.util

/**
 * Null or empty gives false; a BOM found anywhere, not only at the start, counts.
 */
fun isUTF8Bom(str: String?): Boolean {
	if (str.isNullOrEmpty()) return false
	return str.contains("\uFEFF")
}

fun String.tryToRemoveBom(): String {
	if (isUTF8Bom(this)) {
		return this.replace("\uFEFF", "")
	}
	return this
}

/**
 * Encodes as US-ASCII and decodes as UTF-8, so any non-ASCII character is already replaced before
 * decoding.
 */
fun String.getUTF8String() = String(this.toByteArray(Charsets.US_ASCII), Charsets.UTF_8)
