/*
 * Implements SubConverter by returning its own held list from convert.
 */
package net.galnotor.www.easysrteditor.convert

import java.io.InputStream

class AssConverter: SubConverter {
    private var lines: ArrayList<String> = arrayListOf()

    override fun convert(inputStream: InputStream): List<String> {
        return lines
    }
}
