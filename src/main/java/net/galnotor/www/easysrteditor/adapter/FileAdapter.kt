/*
 * A RecyclerView adapter that lists subtitle files. Each row shows the name, a size string and an
 * icon chosen by whether the name ends in ".ass". Row actions are not carried out here. Tapping
 * the name or picking a menu item posts a message carrying the file name on the default EventBus,
 * and subscribers elsewhere handle it. Each holder stores the name of the file it last bound, so a
 * recycled row reports the file it currently shows.
 */
package net.galnotor.www.easysrteditor.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.io.File

import net.galnotor.www.easysrteditor.R
import net.galnotor.www.easysrteditor.eventbus.FileDeleteMessage
import net.galnotor.www.easysrteditor.eventbus.FileExportMessage
import net.galnotor.www.easysrteditor.eventbus.FilePreviewMessage
import net.galnotor.www.easysrteditor.eventbus.FileSelectMessage
import net.galnotor.www.easysrteditor.util.FileHelper

import org.greenrobot.eventbus.EventBus

/**
 * Rows map one-to-one to indices of fileList, which is read as given.
 */
class FileAdapter(val context: Context, val fileList: List<File>): RecyclerView.Adapter<FileAdapter.FileHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileAdapter.FileHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.recycler_view_file_item, parent, false)
        return FileHolder(view)
    }

    override fun getItemCount(): Int {
        return fileList.size
    }

    override fun onBindViewHolder(holder: FileAdapter.FileHolder, pos: Int) {
        // bind overwrites the holder's stored name, so any later events from this row carry this
        // file's name.
        holder.bind(fileList.get(pos))
    }

    /**
     * The holder is inner so it can use the adapter's context for inflating menus and loading
     * drawables.
     */
    inner class FileHolder(view: View): RecyclerView.ViewHolder(view) {
        private lateinit var fileNameTextView: TextView
        private lateinit var fileSizeTextView: TextView
        private lateinit var fileIconImageView: ImageView
        private lateinit var dotImageView: ImageView
        /**
         * This stays null until the first bind, so a message posted before binding would carry
         * null.
         */
        private var fileName: String? = null
        /**
         * Listeners are attached once, when the holder is created. They read fileName only when a
         * click happens, so recycling needs no rewiring.
         */
        init {
            fileNameTextView = view.findViewById(R.id.file_name_text_view)
            fileSizeTextView = view.findViewById(R.id.file_size_text_view)
            fileNameTextView.setOnClickListener {
                selectFile(it)
            }
            dotImageView = view.findViewById(R.id.dot_image_view)
            dotImageView.setOnClickListener {
                onThreeDotImageClicked(it)
            }

            fileIconImageView = view.findViewById(R.id.fileIconImageView)
        }

        fun bind(file: File) {
            fileNameTextView.text = file.name
            fileName = file.name
            // The human-readable size comes from FileHelper.getFileSizeString and is inserted into
            // a localized template.
            val sizeString = context.getString(R.string.file_adapter__size, FileHelper.getFileSizeString(file))
            fileSizeTextView.text = sizeString
            val assDrawable = ContextCompat.getDrawable(context, R.drawable.ic_file_ass)
            val srtDrawable = ContextCompat.getDrawable(context, R.drawable.ic_file_srt)

            // The name is lowercased before the check, so "Movie.ASS" becomes "movie.ass" and gets
            // the ASS icon. Every other name, including ".srt" files, gets the SRT icon.
            fileIconImageView.setImageDrawable(
                if (fileName?.toLowerCase()?.endsWith(".ass") == true) {
                    assDrawable } else { srtDrawable }
            )
        }

        fun onThreeDotImageClicked(view: View?) {
            // The tapped dot view anchors the popup menu.
            PopupMenu(context, view!!).apply {
                inflate(R.menu.menu_file)
                setOnMenuItemClickListener  {
                    when(it.itemId) {
                        R.id.menu_item_save_as -> {
                            exportFile()
                        }
                        R.id.menu_item_preview -> {
                            previewFile()
                        }
                        R.id.menu_item_delete -> {
                            deleteFile()
                        }
                    }
                    // Returning true marks the click as handled for every item, including ids that
                    // match no branch.
                    return@setOnMenuItemClickListener true
                }
            }.show()
        }

        /**
         * All three menu events send only the file name, so receivers must work out the location
         * themselves.
         */
        fun previewFile() {
            EventBus.getDefault().post(FilePreviewMessage(fileName))
        }

        fun exportFile() {
            EventBus.getDefault().post(FileExportMessage(fileName))
        }

        fun deleteFile() {
            EventBus.getDefault().post(FileDeleteMessage(fileName))
        }

        /**
         * The view parameter is unused; the message depends only on the bound name.
         */
        fun selectFile(view: View?) {
            EventBus.getDefault().post(FileSelectMessage(fileName))
        }
    }
}
