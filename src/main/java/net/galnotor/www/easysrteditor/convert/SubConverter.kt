/*
 * Contract: read an InputStream and return its content as strings.
 */
package net.galnotor.www.easysrteditor.convert

import java.io.InputStream

interface SubConverter {
    fun convert(inputStream: InputStream): List<String>
}
