/*
 * Holds one subtitle result and derives its language from refererLink.
 */
package net.galnotor.www.easysrteditor.subservice

import android.content.Context

import net.galnotor.www.easysrteditor.util.StringUtils

class SubInfo(
    val refererLink: String? = null,
    val link: String? = null,
    var name: String? = null,
    var language: String? = null,
    var isDownloaded: Boolean = false) {

    /**
     * Text after the last dash of refererLink, e.g. .../movie-en gives en; with no dash,
     * lastIndexOf is -1, so the whole link is returned.
     */
    val languageCode: String?
        get() {
            refererLink ?: return null
            val start = refererLink.lastIndexOf("-") + 1
            return refererLink.substring(start)
        }

    /**
     * Re-parses the language resource on each call; if no entry's iso2 matches, language becomes
     * null.
     */
    fun updateLanguage(context: Context) {
        refererLink?.let {
            val languageList = XmlPullHelper.parseLanguagesOS(context)
            val langCode = StringUtils.getLanguageCodeFromURL(refererLink)
            val realLanguage = languageList.firstOrNull { it.iso2 == langCode }
            language = realLanguage?.name
        }
    }
}
