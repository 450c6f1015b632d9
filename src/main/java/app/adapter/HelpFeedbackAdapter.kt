/*
 * Shows a chat-style list of DataDetails rows in a RecyclerView, drawn from the last element to
 * the first. Each row is inflated from list_help_feedback and holds both a message layout and a
 * reply layout. Binding shows one and hides the other based on paramd. The text comes from parama,
 * and parame is reparsed into a shorter time label, left blank when parsing fails. Reply rows
 * whose paramb is non-empty get a link button wired to OpenLinkClickListener with this adapter and
 * the reversed index.
 */
package app.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.security.SecurityHelper
import com.sf.swipefood.Connection.Model.DataDetails
import com.sf.swipefood.R
import java.text.SimpleDateFormat

class HelpFeedbackAdapter(@JvmField val activity: Activity, @JvmField val chatListResponse: ArrayList<DataDetails>) : RecyclerView.Adapter<HelpFeedbackAdapter.HelpFeedbackViewHolder>() {

    private var security = SecurityHelper()

    //Responsible for setting values for view of individual position
    override fun onBindViewHolder(holder: HelpFeedbackViewHolder, position: Int) {
        //Items are shown in reverse order
        val revPosition = chatListResponse.size - position - 1
        // The revPosition above maps the adapter position to the list from the end. With 5
        // elements, position 0 binds element 4 and position 4 binds element 0. Both formatters are
        // built on every bind with the default locale, so parsing needs parame to match the input
        // pattern exactly.
        val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val outputFormat = SimpleDateFormat("hh:mm a dd MMM")
        //Set values
        if (chatListResponse[revPosition].paramd == "1") {
            // Every view on both sides gets its visibility set on each bind, because a recycled
            // holder may still show the layout of the other row type.
            holder.messageLayout.visibility = View.GONE
            holder.dateMessageText.visibility = View.GONE
            holder.replyLayout.visibility = View.VISIBLE
            holder.replyText.linksClickable = true
            holder.dateReplyText.visibility = View.VISIBLE
            holder.replyText.text = chatListResponse[revPosition].parama
            // If parame is null or does not match the pattern, the exception is caught and the
            // date text is left empty for this row.
            try {
                val date = inputFormat.parse(chatListResponse[revPosition].parame)
                val shownDate = outputFormat.format(date!!)
                holder.dateReplyText.text = shownDate
            } catch (e: Exception) {
                e.printStackTrace()
                holder.dateReplyText.text = ""
            }
            // Null and empty paramb both hide the button. Otherwise a new listener is set on each
            // bind so that it carries this row's reversed index and not the index of an earlier
            // row.
            if (chatListResponse[revPosition].paramb == null || chatListResponse[revPosition].paramb == "") {
                holder.replyLinkButton.visibility = View.GONE
            } else {
                holder.replyLinkButton.visibility = View.VISIBLE
                holder.replyLinkButton.setOnClickListener(OpenLinkClickListener(this, revPosition))
            }
        } else {
            // The link button belongs to the reply side only, so message rows always hide it.
            holder.replyLayout.visibility = View.GONE
            holder.dateReplyText.visibility = View.GONE
            holder.replyLinkButton.visibility = View.GONE
            holder.messageLayout.visibility = View.VISIBLE
            holder.dateMessageText.visibility = View.VISIBLE
            holder.messageText.linksClickable = true
            holder.messageText.text = chatListResponse[revPosition].parama
            try {
                val date = inputFormat.parse(chatListResponse[revPosition].parame)
                val shownDate = outputFormat.format(date!!)
                holder.dateMessageText.text = shownDate
            } catch (e: Exception) {
                e.printStackTrace()
                holder.dateMessageText.text = ""
            }
        }
    }

    //Responsible for inflating the layout to recycler view
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HelpFeedbackViewHolder {
        // The parent is passed only for layout params and the view is not attached, since
        // RecyclerView attaches it itself.
        val view = LayoutInflater.from(activity).inflate(R.layout.list_help_feedback, parent, false)
        return HelpFeedbackViewHolder(view)
    }

    //Gives item count of recyclerView for which adapter will create views
    override fun getItemCount(): Int = chatListResponse.size

    //Responsible for providing viewHolders
    class HelpFeedbackViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each view lookup runs once per holder, and binds reuse the result.
         */
        val messageText: TextView = itemView.findViewById(R.id.tv_message)
        val replyText: TextView = itemView.findViewById(R.id.tv_reply)
        val dateMessageText: TextView = itemView.findViewById(R.id.tv_date_message)
        val dateReplyText: TextView = itemView.findViewById(R.id.tv_date_reply)
        val replyLinkButton:ImageButton = itemView.findViewById(R.id.btn_link_reply)
        val messageLayout:LinearLayout = itemView.findViewById(R.id.ll_message)
        val replyLayout:LinearLayout = itemView.findViewById(R.id.ll_reply)
    }
}
