/*
 * Turns the tidied lines from FileHelper.readFile into Subtitle objects in two passes.
 * readLineInfo tags each line: a line that Subtitle.parseTimeLine splits into two parts is a time
 * line, and the line just before it is an id line. read then walks these tags. An id line starts a
 * new Subtitle, a time line goes to that subtitle's readTimeLine, and other non-blank lines become
 * its text lines. Lines before the first id line are dropped.
 */
package net.galnotor.www.easysrteditor.util

import net.galnotor.www.easysrteditor.model.Subtitle

class SubtitleTextReader(val list: List<String>) {

	private fun isTimeLine(line: String) = Subtitle.parseTimeLine(line).size == 2

	private fun readLineInfo(): MutableList<LineInfo> {
		val list = mutableListOf<LineInfo>()

		(0 until this.list.size).forEach { i ->
			val line = this.list[i]
			val lineInfo = LineInfo()
			lineInfo.content = line
			// A time line at index 0 makes list[i - 1] throw IndexOutOfBoundsException, so the
			// input must have an id line before each time line.
			if (isTimeLine(line)) { // This is time line
				lineInfo.time = true
				// set sub id line
				list[i - 1].id = true
			}
			list.add(lineInfo)
		}
		return list
	}

	fun read(): MutableList<Subtitle> {
		val subs = mutableListOf<Subtitle>()
		val readLineInfo = readLineInfo()
		var cSub: Subtitle? = null
		readLineInfo.forEach { info ->
			when {
				info.id -> { // sub id
					// A non-numeric id line throws NumberFormatException here, which loadSubtitles
					// passes on through onError.
					cSub = Subtitle(info.content.toInt()).also {
						subs.add(it)
					}
				}
				info.time -> { // time line
					cSub?.readTimeLine(info.content)
				}
				else -> {
					if(info.content.trim().isNotEmpty()) { // sub line text (content)
						cSub?.textLines?.add(info.content)
					}
				}
			}
		}

		return subs
	}

	class LineInfo {
		var id = false
		var time = false
		var content = ""
		override fun toString(): String {
			return "id: $id, time: $time, content: $content"

		}
	}
}
