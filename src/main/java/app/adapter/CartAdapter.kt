/*
 * Renders each cart line from a DataDetails entry: the name with an optional variant, a veg or
 * non-veg icon, a struck-through original price when it differs from the selling price, the
 * description with a conditional expand link, the quantity and the line total. The plus, minus and
 * delete buttons each get a CartClickListener with a code, the position from this bind and this
 * adapter. The expand link gets an ExpandDescriptionListener together with the holder. Holders are
 * recycled, so the visibility of the price, the expand link and the divider is set on both
 * branches.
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
import unnamed.CartClickListener

class CartAdapter(
    val activity: Activity,
    val items: ArrayList<DataDetails>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set in onCreateViewHolder before each row is inflated and used there for the inflater's
     * context.
     */
    lateinit var parentGroup: ViewGroup

    inner class CartHolder(view: View) : RecyclerView.ViewHolder(view) {
        val typeIcon: ImageView = itemView.findViewById(R.id.tvItemType)
        val nameText: TextView = itemView.findViewById(R.id.tvItemName)
        val sfpText: TextView = itemView.findViewById(R.id.tvItemSfp)
        val mrpText: TextView = itemView.findViewById(R.id.tvItemMrp)
        val quantityText: TextView = itemView.findViewById(R.id.tvQuantity)
        val totalText: TextView = itemView.findViewById(R.id.tvTotalSfp)
        val minusButton: ImageView = itemView.findViewById(R.id.ivMinusQuantity)
        val plusButton: ImageView = itemView.findViewById(R.id.ivPlusQuantity)
        val deleteButton: ImageView = itemView.findViewById(R.id.ivItemDelete)
        val descText:TextView=itemView.findViewById(R.id.tvDesc)
        val seeFullText:TextView=itemView.findViewById(R.id.tvSeeFullDesc)
        val divider: View = itemView.findViewById(R.id.vwDivider)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cartHolder = holder as CartHolder
        // paraml must parse as an Int, or toInt throws NumberFormatException. Above 1, the name
        // gets paramj in parentheses, as in "b (j)".
        if (items[position].paraml.toInt() > 1) {
            cartHolder.nameText.text = "${items[position].paramb} (${items[position].paramj})"
        } else {
            cartHolder.nameText.text = items[position].paramb
        }
        if (items[position].paramd.equals("1")) {
            cartHolder.typeIcon.setImageResource(R.drawable.ic_veg)
        } else {
            cartHolder.typeIcon.setImageResource(R.drawable.ic_non_veg)
        }
        // The original price paramg shows, struck through, only when it differs as text from
        // paramh, which always shows as the selling price.
        if (items[position].paramg.equals(items[position].paramh)) {
            cartHolder.mrpText.visibility = View.GONE
        } else {
            cartHolder.mrpText.text = "₹${items[position].paramg}"
            cartHolder.mrpText.paintFlags =
                cartHolder.mrpText.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            cartHolder.mrpText.visibility = View.VISIBLE
        }
        cartHolder.sfpText.text = "₹${items[position].paramh}"

        cartHolder.descText.text=items[position].paramf
        // Show the expand link when the description needs more height than the view has. The
        // sizes are read once the row has been laid out with this text.
        cartHolder.descText.post {
            // Estimated lines are the text width divided by the view width. For example, 900 px of
            // text in a 300 px view makes 3 lines; with a 40 px line height that needs 120 px, so
            // a view measured at 80 px shows the link.
            val lineCount = cartHolder.descText.paint.measureText(cartHolder.descText.text.toString()) / cartHolder.descText.measuredWidth
            val textHeight = cartHolder.descText.lineHeight * Math.ceil(lineCount.toDouble())
            if(textHeight>cartHolder.descText.measuredHeight) {
               cartHolder.seeFullText.visibility=View.VISIBLE

                cartHolder.seeFullText.setOnClickListener(ExpandDescriptionListener(this,cartHolder,position))
            }
            else{
                cartHolder.seeFullText.visibility=View.GONE
            }
        }

        cartHolder.quantityText.text = items[position].parami

        // Both parami and paramh must parse as Int. A quantity of "3" at a price of "120" shows
        // "₹360".
        var quantity = items[position].parami.toInt()
        var totalSfp = quantity * items[position].paramh.toInt()
        cartHolder.totalText.text = "₹${totalSfp}"

        // Each button gets its own code: 0 for plus, 1 for minus and 2 for delete.
        cartHolder.plusButton.setOnClickListener(
            CartClickListener(
                0,
                position,
                this
            )
        )
        cartHolder.minusButton.setOnClickListener(
            CartClickListener(
                1,
                position,
                this
            )
        )
        cartHolder.deleteButton.setOnClickListener(
            CartClickListener(
                2,
                position,
                this
            )
        )
        // Only the last row hides its divider.
        if (position == itemCount - 1) {
            cartHolder.divider.visibility = View.GONE
        } else {
            cartHolder.divider.visibility = View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        this.parentGroup = parent
        return CartHolder(
            LayoutInflater.from(parentGroup.context).inflate(
                R.layout.list_cart_item,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
