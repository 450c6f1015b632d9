/*
 * Binds DataDetails records to rating rows that show an image, a name and a RatingBar, and sends a
 * user's rating change through RatingChangeListener along with the row position.
 */
package app.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.makeramen.roundedimageview.RoundedImageView
import com.sf.swipefood.Connection.Model.DataDetails
import com.sf.swipefood.R

class RateItemAdapter(val activity: Activity, val items: ArrayList<DataDetails>) : RecyclerView.Adapter<RateItemAdapter.RateViewHolder>() {
    /**
     * Assigned when a holder is created. onBindViewHolder uses its context for Glide, which works
     * because RecyclerView creates a holder before binding one.
     */
    lateinit var parentGroup: ViewGroup


    /*
    Initializing view
     */
    inner class RateViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var itemImage = view.findViewById(R.id.ivItemImage) as RoundedImageView
        var itemNameText = view.findViewById(R.id.tvItemName) as TextView
        var ratingBar = view.findViewById(R.id.rBarItem) as RatingBar
    }


    /*
    Initializing list
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RateViewHolder {
        parentGroup = parent

        val rateView = LayoutInflater.from(parent.context).inflate(R.layout.list_rate_item, parent, false)

        return RateViewHolder(rateView)
    }


    /*
    Binding values to list
     */
    override fun onBindViewHolder(holder: RateViewHolder, position: Int) {
        holder.itemNameText.text = items[position].paramb

        // Without an image address the view becomes INVISIBLE rather than GONE, so it keeps its
        // space and the rows stay aligned.
        if (!items[position].parame.isNullOrEmpty()) {
            Glide.with(parentGroup.context).load(items[position].parame).placeholder(R.drawable.img_no_data).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.itemImage)
            holder.itemImage.visibility = View.VISIBLE
        } else {
            holder.itemImage.visibility = View.INVISIBLE
        }

        // paramm must parse as a float when it is present, and an empty or null value shows zero
        // stars.
        if (!items[position].paramm.isNullOrEmpty())
            holder.ratingBar.rating = items[position].paramm!!.toFloat()
        else
            holder.ratingBar.rating = 0.0f

        // The rating is set before the new listener is attached, so a recycled holder's old
        // listener may see that change. RatingChangeListener ignores it because fromUser is false.
        holder.ratingBar.setOnRatingBarChangeListener(RatingChangeListener(this, position))
    }


    /*
    Total items
     */
    override fun getItemCount() = items.size
}
