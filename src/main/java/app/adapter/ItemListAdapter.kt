package app.adapter

import android.app.Activity
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.sf.swipefood.Connection.Model.DataDetails
import com.sf.swipefood.R
import kotlin.math.ceil
import unnamed.ItemImageClickListener

/**
 * A layoutStyle of 0 uses list_item with a divider and shows every element. Any other value uses
 * list_item_small and shows at most maxCount rows.
 */
class ItemListAdapter(val activity: Activity, val data: ArrayList<DataDetails>, private val maxCount: Int, private val layoutStyle: Int): RecyclerView.Adapter<ItemListAdapter.ItemViewHolder>() {

    //Variable Declaration
    private lateinit var parentViewGroup : ViewGroup
    //Responsible for inflating the layout to recycler view
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // The parent is kept as the Glide context. A holder is created before any bind, so this is
        // set before onBindViewHolder reads it.
        parentViewGroup = parent
        val view = if(layoutStyle == 0) {
            LayoutInflater.from(parent.context).inflate(R.layout.list_item, parent, false)
        } else {
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_small, parent, false)
        }
        return ItemViewHolder(view)
    }

    //Responsible for setting values for view of individual position
    override fun onBindViewHolder(holder: ItemViewHolder,position: Int) {
        //Set values
        holder.itemNameText.text = data[position].paramb
        holder.categoryText.text = data[position].paramc
        if(data[position].paramd == "1") {
            holder.itemTypeIcon.setImageResource(R.drawable.ic_veg)
        } else {
            holder.itemTypeIcon.setImageResource(R.drawable.ic_non_veg)
        }
        if(data[position].parame == null || data[position].parame == "") {
            // INVISIBLE keeps the image's space, so rows without an image stay aligned.
            holder.itemImage.visibility = View.INVISIBLE
        } else {
            Glide.with(parentViewGroup.context)
                .load(data[position].parame)
                .placeholder(R.drawable.img_no_data)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.itemImage)
            holder.itemImage.visibility = View.VISIBLE
            holder.itemImage.setOnClickListener(ItemImageClickListener(0, position, this))
        }
        holder.descriptionText.text = data[position].paramf
        // A holder that showed a full description before a page was appended gets back its line cap.
        holder.descriptionText.maxLines = holder.descriptionLines
        holder.descriptionText.ellipsize = holder.descriptionEllipsize
        // This estimates the line count as text width divided by view width, rounded up. For
        // example, 600px of text in a 200px view is 3 lines. With a lineHeight of 40 that is
        // 120px, and if measuredHeight is 80 the "see full" link is shown. The sizes are read once
        // the row has been laid out with this text. Empty text gives NaN and the link stays
        // hidden.
        holder.descriptionText.post {
            val text = holder.descriptionText.text.toString()
            // Calculate the number of lines in the text
            val lineCount = ceil((holder.descriptionText.paint.measureText(text) / holder.descriptionText.measuredWidth).toDouble())
            //Calculate the height of each line
            val lineHeight = holder.descriptionText.lineHeight
            // Calculate the total height of the text
            val totalHeight = lineHeight * lineCount
            //Check for available number of lines
            if(totalHeight > holder.descriptionText.measuredHeight) {
                holder.seeFullDescText.visibility = View.VISIBLE
                holder.seeFullDescText.setOnClickListener(ShowFullDescClickListener(this, holder, position))
            } else {
                holder.seeFullDescText.visibility = View.GONE
            }
        }
        holder.ratingText.text = data[position].paramg

        //Check for offer and then set layout
        if(data[position].paramh == "0") {
            holder.offerCard.visibility = View.GONE
        } else {
            holder.offerCard.visibility = View.VISIBLE
            val offerText = if(data[position].parami == "1") {
                data[position].paramh + "% OFF"
            } else {
                "FLAT ₹" + data[position].paramh
            }
            holder.offerText.text = offerText
        }

        // The prices are compared as strings, so "100" and "100.0" count as different and the
        // struck-through MRP is shown.
        if(data[position].paramj == data[position].paramk) {
            holder.mrpText.visibility = View.GONE
        } else {
            holder.mrpText.text = "₹" + data[position].paramj
            // The strike flag is only ever added. mrpText is visible only in this branch, so it
            // never shows without the strike.
            holder.mrpText.paintFlags = holder.mrpText.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            holder.mrpText.visibility = View.VISIBLE
        }
        holder.sellingPriceText.text = "₹" + data[position].paramk
        if(layoutStyle == 0) {
            // The last row has no divider. divider is non-null only for layoutStyle 0, which is
            // why this check is nested.
            if (position == data.size - 1) {
                holder.divider!!.visibility = View.GONE
            } else {
                holder.divider!!.visibility = View.VISIBLE
            }
        }

        //Check for quantity and update views
        val quantity = data[position].paraml
        // The click codes are 4 when paraml is null, 3 when it is "0", and 1 and 2 for plus and
        // minus. A non-numeric paraml makes toInt throw NumberFormatException.
        if(quantity == null) {
            holder.addText.visibility = View.VISIBLE
            holder.addLayout.visibility = View.GONE
            holder.addText.setOnClickListener(ItemImageClickListener(4, position, this))
        } else {
            if(quantity.toInt() == 0) {
                holder.addText.visibility = View.VISIBLE
                holder.addLayout.visibility = View.GONE
                holder.addText.setOnClickListener(ItemImageClickListener(3, position, this))
            } else {
                holder.addText.visibility = View.GONE
                holder.addLayout.visibility = View.VISIBLE
                holder.quantityText.text = quantity
                holder.plusQuantityButton.setOnClickListener(ItemImageClickListener(1, position, this))
                holder.quantityText.text = quantity
                holder.minusQuantityButton.setOnClickListener(ItemImageClickListener(2, position, this))
            }
        }
    }

    //Gives item count of recyclerView for which adapter will create views
    override fun getItemCount(): Int {
        // For the small layout, at most maxCount rows, never more than data holds.
        return if(layoutStyle == 0) {
            data.size
        } else {
            minOf(maxCount, data.size)
        }
    }

    //Responsible for providing viewHolders
    inner class ItemViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val itemImage = itemView.findViewById<ImageView>(R.id.ivItemImage)!!
        val addText = itemView.findViewById<TextView>(R.id.tvAdd)!!
        val offerCard: CardView = itemView.findViewById(R.id.cvOffer)
        val offerText: TextView = itemView.findViewById(R.id.tvOffer)
        val itemTypeIcon: ImageView = itemView.findViewById(R.id.tvItemType)
        val itemNameText: TextView = itemView.findViewById(R.id.tvItemName)
        val sellingPriceText: TextView = itemView.findViewById(R.id.tvItemSfp)
        val mrpText: TextView = itemView.findViewById(R.id.tvItemMrp)
        val ratingText: TextView = itemView.findViewById(R.id.tvRating)
        val categoryText: TextView = itemView.findViewById(R.id.tvCat)
        val descriptionText: TextView = itemView.findViewById(R.id.tvDesc)
        // the layout's line cap and ellipsis, which a see-full tap lifts
        val descriptionLines = descriptionText.maxLines
        val descriptionEllipsize = descriptionText.ellipsize
        val seeFullDescText: TextView = itemView.findViewById(R.id.tvSeeFullDesc)
        val quantityText: TextView = itemView.findViewById(R.id.tvQuantity)
        val minusQuantityButton = itemView.findViewById<ImageView>(R.id.ivMinusQuantity)!!
        val plusQuantityButton = itemView.findViewById<ImageView>(R.id.ivPlusQuantity)!!
        /**
         * Only list_item contains vwDivider, so the small layout leaves this null.
         */
        val divider: View? = if(layoutStyle == 0) { itemView.findViewById(R.id.vwDivider) } else { null }
        val addLayout: LinearLayout = itemView.findViewById(R.id.llAdd)
    }
}
