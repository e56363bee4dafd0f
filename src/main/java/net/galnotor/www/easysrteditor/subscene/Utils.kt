package net.galnotor.www.easysrteditor.subscene

import java.net.URLEncoder

object Utils {
    /**
     * Joins space-separated words with '+', each percent-encoded for a URL, e.g. "The Matrix" ->
     * "The+Matrix" and "AC/DC" -> "AC%2FDC"; repeated spaces leave empty words, so "a  b" -> "a++b".
     */
    fun formatName(name: String) : String {
        if (!name.contains(" ")) return URLEncoder.encode(name, "UTF-8")
        val names = name.split(" ")
        val stringBuilder = StringBuilder()
        for (str in names) {
            stringBuilder.append(URLEncoder.encode(str, "UTF-8")).append("+")
        }
        return stringBuilder.removeSuffix("+").toString()
    }

    fun formatOpenSubtitleLangPara(langCodes: List<String>) : String {
        // An empty list becomes "all"; otherwise codes are comma-joined, e.g. [eng, vie] ->
        // "eng,vie".
        if (langCodes.isEmpty()) return "all"
        val sb = StringBuilder()
        for (code in langCodes) {
            sb.append(code).append(",")
        }
        return sb.removeSuffix(",").toString()
    }
}
