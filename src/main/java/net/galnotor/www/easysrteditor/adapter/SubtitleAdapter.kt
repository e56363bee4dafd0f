/*
 * Shows a list of Subtitle items in a RecyclerView, one row per list entry. Each new holder looks
 * up its views once, hides the play and edit icons and installs click handlers; binding then fills
 * the row from the subtitle at that position. Clicks are posted as messages on the default
 * EventBus, so a subscriber elsewhere reacts to them.
 */
package net.galnotor.www.easysrteditor.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.galnotor.www.easysrteditor.R
import net.galnotor.www.easysrteditor.eventbus.EditButtonClickMessage
import net.galnotor.www.easysrteditor.eventbus.PlayButtonClickMessage
import net.galnotor.www.easysrteditor.model.Subtitle

import org.greenrobot.eventbus.EventBus

class SubtitleAdapter(val context: Context, val subList: List<Subtitle>) : RecyclerView.Adapter<SubtitleAdapter.SubtitleHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubtitleHolder  {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the row's layout params are resolved against it.
        return SubtitleHolder(LayoutInflater.from(context).inflate(R.layout.recycler_view_subtitle_item, parent, false))
    }

    override fun getItemCount(): Int {
        return subList.size
    }

    override fun onBindViewHolder(holder: SubtitleHolder, pos: Int) {
        holder.bind(subList[pos])
    }

    inner class SubtitleHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Id of the currently bound subtitle; the row click listener reads it at click time, so a
         * recycled holder reports the item it shows now.
         */
        var id: Int = 0

        private lateinit var idTV: TextView
        private lateinit var subTextTV: TextView
        private lateinit var startTV: TextView
        private lateinit var endTV: TextView
        private lateinit var playButton: ImageView
        private lateinit var editButton: ImageView

        init {
            idTV = view.findViewById(R.id.sub_id_text_view)
            subTextTV = view.findViewById(R.id.sub_string_text_view)
            startTV = view.findViewById(R.id.start_time_TV)
            endTV = view.findViewById(R.id.end_time_TV)

            playButton = view.findViewById(R.id.play_img)
            // Both icons start hidden and nothing in this adapter makes them visible again.
            playButton.visibility = View.GONE
            editButton = view.findViewById(R.id.edit_img)
            editButton.visibility = View.GONE
            setupListener()
        }

        private fun setupListener() {
            playButton.setOnClickListener {
                EventBus.getDefault().post(PlayButtonClickMessage())
            }
            editButton.setOnClickListener {

            }

            // A tap anywhere on the row, not the edit icon, posts the edit message with this
            // holder's current id.
            this.itemView.setOnClickListener {
                EventBus.getDefault().post(EditButtonClickMessage(this.id))
            }
        }

        fun bind(sub: Subtitle) {
            id = sub.id
            idTV.text = sub.id.toString()
            // Sets the text produced by htmlText(), which is not necessarily the raw subtitle
            // text.
            subTextTV.text = sub.htmlText()
            startTV.text = sub.start.toString()
            endTV.text = sub.end.toString()
        }
    }
}
