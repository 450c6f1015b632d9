package app.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.sf.swipefood.Activity.NotificationActivity
import com.sf.swipefood.Connection.Model.DataDetails
import com.sf.swipefood.R
import java.util.ArrayList
import kotlin.math.ceil
import unnamed.NotificationClickListener

/**
 * Binds each DataDetails to a list_notification row. Taps on the image, the redirect icon and the
 * message go to unnamed.NotificationClickListener modes 0, 1 and 2; the expand link sends "1".
 */
class NotificationAdapter(val activity: Activity, val data: ArrayList<DataDetails>): RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>() {

    lateinit var parentViewGroup: ViewGroup

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        holder.titleText.text = data[position].paramb
        holder.messageText.text = data[position].paramc
        // INVISIBLE keeps the image's space in the row, unlike the redirect icon below, which uses
        // GONE.
        if (data[position].paramd.isNullOrEmpty()){
            holder.imageView.visibility = View.INVISIBLE
        }
        else {
            Glide.with(parentViewGroup.context)
                .load(data[position].paramd)
                .placeholder(R.drawable.img_no_data)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.imageView)
            holder.imageView.visibility = View.VISIBLE
            holder.imageView.setOnClickListener(NotificationClickListener(0, position, this))
        }
        if (data[position].parame.isNullOrEmpty()){
            holder.redirectIcon.visibility = View.GONE
        }
        else {
            holder.redirectIcon.visibility = View.VISIBLE
            holder.redirectIcon.setOnClickListener(NotificationClickListener(1, position, this))
        }
        holder.messageText.setOnClickListener(NotificationClickListener(2, position, this))
        // A row that was expanded before it was recycled gets back its line cap.
        holder.messageText.maxLines = holder.messageLines
        holder.messageText.ellipsize = holder.messageEllipsize
        // height the whole message would need on the view's width; more than the view shows means it is ellipsized,
        // read once the row has been laid out with this message
        holder.messageText.post {
            val textHeight = (ceil((holder.messageText.paint.measureText(holder.messageText.text.toString()) / holder.messageText.measuredWidth).toDouble())) * holder.messageText.lineHeight
            if(textHeight > holder.messageText.measuredHeight) {
                holder.expandText.visibility = View.VISIBLE
                holder.expandText.setOnClickListener(ExpandMessageClickListener(this, holder, position))
            }
            else {
                holder.expandText.visibility = View.GONE
            }
        }
        // with neither "aid" nor "nid" stored every item gets the yellow dot
        if ((activity as NotificationActivity).appUtils.readEncrypted(activity, "aid") == null && activity.appUtils.readEncrypted(activity, "nid") == null){
            holder.statusIcon.setImageResource(R.drawable.yellow_big_dot)
        }
        else if (data[position].paramh.equals("1")) {
            holder.statusIcon.setImageResource(R.drawable.default_dot)
        } else {
            holder.statusIcon.setImageResource(R.drawable.yellow_big_dot)
        }
        // The last row has no divider beneath it.
        if (position == (data.size - 1)) {
            holder.divider.visibility = View.GONE
        } else {
            holder.divider.visibility = View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        // Kept so onBindViewHolder can hand its context to Glide.
        parentViewGroup = parent
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_notification, parent, false)
        return NotificationViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class NotificationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var statusIcon: ImageView = view.findViewById(R.id.ivNotifStatus)
        var titleText: TextView = view.findViewById(R.id.tvNotifTitle)
        var messageText: TextView = view.findViewById(R.id.tvNotifMsg)
        // the layout's line cap and ellipsis, which the expand link lifts
        val messageLines = messageText.maxLines
        val messageEllipsize = messageText.ellipsize
        var expandText: TextView = view.findViewById(R.id.tvNotifExpand)
        var imageView: ImageView = view.findViewById(R.id.ivNotifImage)
        var redirectIcon: ImageView = view.findViewById(R.id.ivNotifRedirect)
        var divider: View = view.findViewById(R.id.vwDivider)
    }
}
