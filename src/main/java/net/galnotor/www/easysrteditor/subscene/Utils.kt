package net.galnotor.www.easysrteditor.subscene

object Utils {
    /**
     * Joins space-separated words with '+', e.g. "The Matrix" -> "The+Matrix"; repeated spaces
     * leave empty words, so "a  b" -> "a++b".
     */
    fun formatName(name: String) : String {
        if (!name.contains(" ")) return name
        val names = name.split(" ")
        val stringBuilder = StringBuilder()
        for (str in names) {
            stringBuilder.append(str).append("+")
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
