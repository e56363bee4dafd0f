/*
 * Manages subtitle files in the app's private files directory: it copies in picked documents and
 * .srt entries from zip archives, lists and deletes them, reads and saves them, and exports them
 * to the public Downloads folder. Reading goes through readFile, which picks a path by extension.
 * For .srt files, text in another detected charset is first rewritten as UTF-8 and then read with
 * any BOM dropped. For .ass files, the Dialogue lines are converted into SRT-style blocks of
 * number, time line and text. Both paths end in tidyLines, so callers get trimmed, non-empty
 * lines.
 */
package net.galnotor.www.easysrteditor.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns

import androidx.appcompat.app.AppCompatActivity

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader
import java.nio.charset.Charset
import java.util.Calendar

import net.galnotor.www.easysrteditor.R
import net.galnotor.www.easysrteditor.model.Subtitle
import net.galnotor.www.easysrteditor.model.Time

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream
import org.apache.commons.io.FileUtils
import org.apache.commons.io.FilenameUtils
import org.apache.commons.io.input.BOMInputStream
import org.mozilla.universalchardet.UniversalDetector

/**
 * Request code that MainViewModel passes when asking for write permission; the activity's
 * permission result callback receives this same value.
 */
const val MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2

object FileHelper {

    /**
     * Passed to startActivityForResult in browseFile, so the picked document comes back to the
     * activity's result callback under this code.
     */
    const val FILE_BROWSE_REQUEST_CODE = 101

    fun deleteFile(context: Context, name: String) {
        context.deleteFile(name)
    }


    /**
     * Deletes each file in filesDir whose name ends, ignoring case, with the srt or ass extension
     * resource; every other file stays.
     */
    fun deleteFiles(context: Context) {
        val files = with(context) {
            this.filesDir.listFiles()
        }
        val existFiles = files.filter {
            it.name.endsWith(context.getString(R.string.srt_file_extension), true)
                    || it.name.endsWith(context.getString(R.string.ass_file_extension), true)
        }

        existFiles.forEach {
            deleteFile(context, it.name)
        }
    }


    /**
     * Copies the picked document into filesDir under its display name, overwriting any file with
     * that name. A null uri does nothing. FilenameUtils.getName keeps only the last path segment,
     * so "a/b.srt" becomes "b.srt".
     */
    fun importFile(context: Context, data: Uri?) {
        data ?: return
        val filename: String? = FilenameUtils.getName(getFileName(context, data))
        // The folder must exist before FileOutputStream can create the copy inside it.
        if (!context.filesDir.exists()) context.filesDir.mkdir()
        val itemInputStream = context.contentResolver.openInputStream(data)
        itemInputStream?.also { inputStream: InputStream ->
            val newFile = context.applicationContext.filesDir.absolutePath + "/" + filename
            FileOutputStream(newFile).also { outputStream ->
                inputStream.copyTo(outputStream)
                inputStream.close()
                outputStream.close()
            }
        }
    }


    /**
     * A .srt name is deleted and rewritten under the same name. For an .ass name, the text goes to
     * the same name with ".ass" replaced by ".srt", so the .ass file itself is left as it was. Any
     * other extension writes nothing.
     */
    fun saveFile(context: Context, name: String, content: String) {
        when {
            name.toLowerCase().endsWith(".srt", false) -> {
                deleteFile(context, name)
                val savedFile =
                    "${context.filesDir.absolutePath}${File.separator}$name"
                // Kotlin's writeText defaults to UTF-8, matching what readSrtFile expects to read
                // back.
                File(savedFile).writeText(content)
            }

            name.toLowerCase().endsWith(".ass", false) -> {
                val savedFile = "${context.filesDir.absolutePath}${File.separator}${
                    name.replace(".ass", ".srt")
                }"
                File(savedFile).writeText(content)
            }
        }
    }


    /**
     * Runs juniversalchardet over the whole private file and falls back to UTF-8 when it cannot
     * decide; Charset.forName throws if the detected name is not supported.
     */
    fun fileCharset(context: Context, name: String): Charset {
        return context.openFileInput(name)?.let { inputStream ->
            val detectedCharset = UniversalDetector.detectCharset(inputStream) ?: "UTF-8"
            inputStream.close()
            Charset.forName(detectedCharset)
        } ?: Charset.defaultCharset()
    }


    /**
     * Copies each zip entry whose name ends with ".srt" (case-sensitive) into filesDir under its
     * last path segment and skips the others. Returns true once every entry has been read, and
     * false when the stream cannot be opened or any exception is thrown while reading.
     */
    fun unzip(context: Context, uri: Uri): Boolean {
        context.contentResolver.openInputStream(uri)?.also { inputStream ->
            try {
                val zis = ZipArchiveInputStream(inputStream)

                var zipEntry: ZipArchiveEntry?
                do {
                    // nextZipEntry returns null after the last entry, which ends the loop; copyTo
                    // reads only the current entry's data, because the zip stream stops at the
                    // entry's end.
                    zipEntry = zis.nextZipEntry
                    if (zipEntry?.name?.endsWith(".srt", false) == true) {
                        val filename: String? = FilenameUtils.getName(zipEntry?.name)
                        val outputFile = context.filesDir.absolutePath + File.separator + filename
                        filename?.also {
                            FileOutputStream(outputFile).also { outputStream ->
                                zis.copyTo(outputStream)
                            }
                        }
                    }
                } while (zipEntry != null)
                zis.close()
                inputStream.close()
                return true
            } catch (e: Exception) {
                return false
            }
        }
        return false
    }



    /**
     * Returns the file as trimmed, non-empty lines decoded as UTF-8.
     */
    fun readSrtFile(context: Context, name: String): MutableList<String> {
        val fileFullName = "${context.filesDir.absolutePath}${File.separator}$name"
        val charSet = fileCharset(context, name)

        // Re-encode files that are not UTF-8 so they can be read as UTF-8 below
        if (charSet.name().toUpperCase() != Charsets.UTF_8.name()) {
            // The text is decoded with the detected charset, and the file is then replaced by a
            // UTF-8 copy, so later reads and detections see UTF-8.
            val text = FileUtils.readFileToString(File(fileFullName), charSet.name())
            FileUtils.forceDelete(File(fileFullName))
            FileUtils.writeStringToFile(File(fileFullName), text, Charsets.UTF_8)
        }

        // BOMInputStream drops a leading UTF-8 BOM; InputStreamReader without a charset uses the
        // platform default, which is UTF-8 on Android.
        val contentLines = context.openFileInput(name)?.let { inputStream ->
            val text = BOMInputStream(inputStream)
            val data = BufferedReader(InputStreamReader(text)).readLines()
            text.close()
            data
        } ?: listOf()

        // Blank separator lines disappear here, so SubtitleTextReader must find block boundaries
        // from the time lines instead.
        val lines = tidyLines(contentLines)
        return lines.toMutableList()
    }



    /**
     * Takes the first line that starts with "format:" and mentions "text", and records the column
     * positions of Start, End and Text. Example: "Format: Layer, Start, End, Style, Name, MarginL,
     * MarginR, MarginV, Effect, Text" gives start 1, end 2, text 9. Returns the converted SRT
     * text, or null when there is no such line or a column is missing.
     */
    private fun readFormatLine(lines: List<String>): String? {
        //  Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text
        val formatLine = lines.firstOrNull {
            it.toLowerCase().startsWith("format:", false) && it.toLowerCase().contains("text", false)
        }

        var startIndex = -1
        var endIndex = -1
        var textIndex = -1

        // Removing spaces first turns "Format: Layer" into one field, so the indices line up with
        // the comma-separated fields of the Dialogue lines.
        formatLine?.replace(" ", "")?.split(",")?.let { fields ->
            fields.indices.forEach { index ->
                val part = fields[index].trim().toLowerCase()
                when (part) {
                    "start" -> startIndex = index
                    "end" -> {
                        endIndex = index
                    }

                    "text" -> {
                        textIndex = index
                    }
                }
            }

            if (startIndex >= 0 && endIndex >= 0 && textIndex >= 0) {
                val dialogLines = lines.filter { it.toLowerCase().startsWith("dialogue:", false) }
                return processDialogLines(startIndex, endIndex, textIndex, dialogLines)
            }
        }
        return null
    }



    /**
     * Builds SRT text from the Dialogue lines, numbering the kept blocks from 1. A line with fewer
     * than text+1 fields is skipped and does not use up a number. Example with text 9: "Dialogue:
     * 0,0:00:01.50,0:00:03.20,Default,,0,0,0,,Hi, there" gives start "0:00:01.500" and text "Hi,
     * there".
     */
    private fun processDialogLines(
        start: Int,
        end: Int,
        text: Int,
        dialogLines: List<String>
    ): String {

        var itemIndex = 0
        val textGroups: StringBuilder = StringBuilder()
        dialogLines.forEach { dialogLine ->
            // Text is the last field, so its own commas stay in it.
            val data = dialogLine.split(",", limit = text + 1)
            if (data.size > text) {
                itemIndex += 1
                // ASS times end in hundredths of a second; one more digit makes milliseconds.
                val timeStart = data[start] + "0"
                val timeEnd = data[end] + "0"
                val texts =
                    data[text].replace("\n", "\n\r").replace("\\N", "\n\r").replace("\\{(.*?)\\}".toRegex(),"")
                println(texts)
                val timeLine =
                    Subtitle.toTimeLine(Time.fromString(timeStart), Time.fromString(timeEnd))
                // Each block is written as number, time line and text, each followed by a newline.
                textGroups.append(itemIndex).appendLine().append(timeLine).appendLine()
                    .append(texts).appendLine()
            }
        }

        return textGroups.toString()
    }

    /**
     * Reads all lines once, then splits the converted text back into lines. When readFormatLine
     * returns null, the StringReader constructor throws NullPointerException, so a file without a
     * usable Format line fails here.
     */
    fun readAssFile(context: Context, name: String): MutableList<String> {

        val inputStream = BOMInputStream(context.openFileInput(name))
        val reader = BufferedReader(InputStreamReader(inputStream))
        val formatLine = readFormatLine(reader.readLines())
        inputStream.close()
        return tidyLines(BufferedReader(StringReader(formatLine)).readLines()).toMutableList()
    }


    /**
     * Any name that is neither .srt nor .ass, ignoring case, gives an empty list.
     */
    fun readFile(context: Context, name: String): MutableList<String> {
        return when {
            name.toLowerCase().endsWith(".srt", false) -> readSrtFile(context, name)
            name.toLowerCase().endsWith(".ass", false) -> readAssFile(context, name)
            else -> mutableListOf()
        }
    }


    /**
     * Removes every \r and \n, trims, and keeps only non-empty results; for example "  12 \r"
     * becomes "12".
     */
    private fun tidyLines(lines: List<String>): List<String> {
        val items = mutableListOf<String>()
        lines.onEach {
            val newItem = it.replace("\r", "").replace("\n", "").trim()
            if (newItem.isNotEmpty()) items.add(newItem)
        }
        return items.toList()
    }



    fun browseFile(context: AppCompatActivity) {
        val intent = Intent();
        intent.apply {
            action = Intent.ACTION_OPEN_DOCUMENT
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(
                Intent.EXTRA_MIME_TYPES,
                arrayOf("application/zip", "application/octet-stream")
            )
        }
        context.startActivityForResult(intent, FILE_BROWSE_REQUEST_CODE)
    }

    /**
     * Checks only how the string ends, ignoring case, so a full file name such as "a.SRT" also
     * passes.
     */
    fun supportedExtension(ext: String): Boolean {
        return (ext.toLowerCase().endsWith(".srt", false)
                ||
                ext.toLowerCase().endsWith(".ass", false))
    }


    /**
     * For content uris, reads DISPLAY_NAME from the first row of the query. Otherwise, or when
     * there is no row, it falls back to the last segment of uri.path, so "/storage/x/sub.srt"
     * gives "sub.srt". A uri with neither a display name nor a path throws at the !! below.
     */
    @SuppressLint("Range")
    fun getFileName(context: Context, uri: Uri?): String? {
        var result: String? = null
        if (null == uri) return null
        val scheme = uri.scheme ?: return null
        if (scheme == "content") {
            val cursor: Cursor? = context.contentResolver.query(uri, null, null, null, null)
            cursor.use {
                if (cursor?.moveToFirst() == true) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                }
            }
        }
        if (result == null) {
            result = uri.path
            val cut = result!!.lastIndexOf('/')
            if (cut != -1) {
                result = result!!.substring(cut + 1)
            }
        }
        return result
    }

    /**
     * Lists supported subtitle files in filesDir, in the order File.listFiles returns them.
     */
    fun listFiles(context: Context): List<File> {
        val files = context.filesDir.listFiles()
        return files.filter { supportedExtension(it.name) }.toList()
    }


    /**
     * Parsing a bare absolute path gives a Uri with no scheme.
     */
    fun getFileUri(context: Context, fileName: String): Uri? {
        return Uri.parse(context.getFileStreamPath(fileName).absolutePath)
    }

    /**
     * Builds the File without checking that it exists, so the result is never null.
     */
    fun getFile(context: Context, name: String): File? {
        val filePath = "${context.filesDir.absolutePath}${File.separator}$name"
        return File(filePath)
    }


    /**
     * An empty saveAsName becomes fromName with ".srt" replaced by a timestamp plus ".srt", so
     * "movie.srt" becomes "movie_<stamp>.srt". A name without a ".srt" ending (case-sensitive)
     * gets one appended. The private file is copied into public Downloads, replacing any file with
     * that name, and the method returns the Downloads folder path rather than the file path.
     */
    fun saveToDownloads(context: Context, fromName: String, saveAsName: String): String? {
        var destinationFileName = saveAsName
        if (destinationFileName.isEmpty()) {
            destinationFileName = fromName.replace(".srt", "${getNameWithTimeStamp()}.srt")
        }

        if (!destinationFileName.endsWith(".srt")) {
            destinationFileName = "${destinationFileName}.srt"
        }

        val downloads =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

        downloads.also { directory ->
            val file = File(directory, destinationFileName)
            FileOutputStream(file).also {
                context.openFileInput(fromName).also { inputStream ->
                    inputStream.copyTo(it)
                    inputStream.close()
                }
                it.close()
            }
        }
        return downloads.absolutePath
    }


    /**
     * Joins the last two digits of the year with month, day, hour, minute and second, without
     * separators or zero padding. Calendar.MONTH counts from 0 and HOUR is the 12-hour field.
     */
    private fun getNameWithTimeStamp(): String {

        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR).toString().substring(2)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val hh = calendar.get(Calendar.HOUR)
        val mm = calendar.get(Calendar.MINUTE)
        val ss = calendar.get(Calendar.SECOND)

        return "_$year$month$day$hh$mm${ss}"
    }


    /**
     * Uses whole-number division: 1536 bytes gives "1 Kb", anything under 1024 bytes gives "0 Kb",
     * and 2621440 bytes is 2560 KB, which gives "2 Mb".
     */
    fun getFileSizeString(file: File): String {
        val kb = file.length() / 1024
        return when (kb) {
            in Long.MIN_VALUE..1023 -> {
                "$kb Kb"
            }

            else -> {
                "${kb / 1024} Mb"
            }
        }
    }

    /**
     * Writes every non-directory entry of a private zip into filesDir under the entry's own name,
     * then deletes the zip. openFileOutput throws IllegalArgumentException for an entry name that
     * contains a path separator.
     */
    fun extractZip(context: Context, name: String) {
        context.openFileInput(name)?.also {
            val zis = ZipArchiveInputStream(it)
            var zipEntry: ZipArchiveEntry?
            do {
                zipEntry = zis.nextZipEntry
                if (zipEntry != null && !zipEntry.isDirectory) {
                    context.openFileOutput(zipEntry.name, Context.MODE_PRIVATE).also { os ->
                        zis.copyTo(os)
                        os.close()
                    }
                }
            } while (zipEntry != null)
            zis.close()
            context.deleteFile(name)
        }
    }

    /**
     * Deletes each file in filesDir whose dot-prefixed, lowercased extension matches neither the
     * srt nor the ass extension resource; any exception ends the sweep silently.
     */
    fun cleanJunkFiles(context: Context) {
        try {
            context.filesDir.listFiles().onEach { file: File ->
                val srtExtension = context.getString(R.string.srt_file_extension)
                val assExtension = context.getString(R.string.ass_file_extension)
                val fileExt = ".${file.extension.toLowerCase()}"
                if (fileExt != srtExtension
                    && fileExt != assExtension
                ) {
                    context.deleteFile(file.name)
                }
            }
        } catch (e: Exception) {

        }
    }
}
