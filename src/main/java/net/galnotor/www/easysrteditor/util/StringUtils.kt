/*
 * String helpers: shortening text with an ellipsis, and taking the text after the last hyphen.
 */
package net.galnotor.www.easysrteditor.util

class StringUtils {
	companion object {
		fun shorten(limit: Int, string: String?): String? {
			if (limit < 1) return string
			if (string == null) return string
			val length = string.length
			if (length <= 0) return string
			// Limit 5 on "subtitle" gives "subt...", that is limit-1 characters plus three dots.
			return if (length <= limit) string else "${string.substring(0, limit - 1)}..."
		}

		fun getLanguageCodeFromURL(url: String): String {
			return url.substring(url.lastIndexOf("-") + 1)
		}
	}


}
