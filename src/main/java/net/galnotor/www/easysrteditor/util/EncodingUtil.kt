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
 * Takes each character back to its ISO-8859-1 byte and decodes the bytes as UTF-8, so UTF-8 text
 * that was read as ISO-8859-1 ("Ã©") becomes itself again ("é").
 */
fun String.getUTF8String() = String(this.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
