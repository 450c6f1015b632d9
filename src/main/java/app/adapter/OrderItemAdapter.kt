/*
 * Binds DataDetails records to the item rows of an order, inflating list_order_item once per
 * holder and filling it in onBindViewHolder. Each bind sets the name, the ic_veg or ic_non_veg
 * icon, paramg struck through when it differs from paramh, the description, the quantity and the
 * line total. It also posts a check that runs after layout to decide whether the "see full
 * description" link appears. A tap on that link hands the holder and position to
 * SeeFullDescClickListener, which expands the text in place.
 */
package app.adapter

import android.app.Activity
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sf.swipefood.Connection.Model.DataDetails
import com.sf.swipefood.R
import kotlin.math.ceil

class OrderItemAdapter(val activity: Activity, val items: ArrayList<DataDetails>) : RecyclerView.Adapter<OrderItemAdapter.OrderItemViewHolder>() {
    lateinit var parentGroup: ViewGroup


    /*
Initializing view
 */
    inner class OrderItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var itemTypeIcon = view.findViewById(R.id.tvItemType) as ImageView
        var itemNameText = view.findViewById(R.id.tvItemName) as TextView
        var itemSfpText = view.findViewById(R.id.tvItemSfp) as TextView
        var itemMrpText = view.findViewById(R.id.tvItemMrp) as TextView
        var quantityText = view.findViewById(R.id.tvQuantity) as TextView
        var totalSfpText = view.findViewById(R.id.tvTotalSfp) as TextView
        var descText = view.findViewById(R.id.tvDesc) as TextView
        var seeFullDescText = view.findViewById(R.id.tvSeeFullDesc) as TextView
        var dividerView = view.findViewById(R.id.vwDivider) as View
    }


    /*
Initializing list
 */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderItemViewHolder {
        parentGroup = parent

        val orderItemView = LayoutInflater.from(parent.context).inflate(R.layout.list_order_item, parent, false)

        return OrderItemViewHolder(orderItemView)
    }


    /*
Binding values to list
 */
    override fun onBindViewHolder(holder: OrderItemViewHolder, position: Int) {
        // paraml must be an integer string, or parseInt throws NumberFormatException. When it is
        // above 1, paramj is appended in parentheses, so paramb "X" with paramj "Y" reads "X (Y)".
        if (Integer.parseInt(items[position].paraml) > 1)
            holder.itemNameText.text = "${items[position].paramb} (${items[position].paramj})"
        else
            holder.itemNameText.text = items[position].paramb

        // Only "1" selects ic_veg, and every other value, null included, gets ic_non_veg.
        if (items[position].paramd.equals("1")) {
            holder.itemTypeIcon.setImageResource(R.drawable.ic_veg)
        } else {
            holder.itemTypeIcon.setImageResource(R.drawable.ic_non_veg)
        }

        run {
            // When paramg equals paramh only the paramh price is shown; otherwise paramg is shown
            // with strike-through OR-ed into its existing paint flags.
            if (items[position].paramg.equals(items[position].paramh)) {
                holder.itemMrpText.visibility = View.GONE
            } else {
                holder.itemMrpText.text = "₹${items[position].paramg}"
                holder.itemMrpText.paintFlags =
                    holder.itemMrpText.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                holder.itemMrpText.visibility = View.VISIBLE
            }
        }
        holder.itemSfpText.text = "₹${items[position].paramh}"

        holder.descText.text = items[position].paramf

        // Show the "see full description" link only when the text needs more lines than fit, once
        // the row has been laid out with this text
        holder.descText.post { with(holder.descText) {
            // The line estimate is total text width divided by view width, rounded up. For
            // example, 900 px of text in a 300 px view needs 3 lines, and with a 40 px lineHeight
            // that is 120 px; if measuredHeight is 80, the link shows.
            val textRequiredLines =
                ceil((paint.measureText(text.toString()) / measuredWidth).toDouble())

            if (lineHeight * textRequiredLines > measuredHeight) {
                holder.seeFullDescText.visibility = View.VISIBLE

                // The listener receives this holder and position, so a tap expands the description
                // of exactly this row.
                holder.seeFullDescText.setOnClickListener(
                    SeeFullDescClickListener(
                        this@OrderItemAdapter,
                        holder,
                        position
                    )
                )
            } else
                holder.seeFullDescText.visibility = View.GONE
        } }

        holder.quantityText.text = "x ${items[position].parami}"

        // parami and paramh must both be integer strings. For example, quantity "3" and price
        // "120" give a line total of ₹360.
        val qty = Integer.parseInt(items[position].parami)

        val totalPrice = qty * Integer.parseInt(items[position].paramh)
        holder.totalSfpText.text = "₹$totalPrice"

        // Hidden only under the last row and set back to visible otherwise, because holders are
        // reused.
        if (position == items.size - 1)
            holder.dividerView.visibility = View.GONE
        else
            holder.dividerView.visibility = View.VISIBLE
    }


    /*
Total items
 */
    override fun getItemCount() = items.size
}
