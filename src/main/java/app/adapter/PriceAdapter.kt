/*
 * Lists the size and price options of one item, whose itemId the adapter keeps, from DataDetails
 * rows. Each bind shows paramb as the name and paramd as the selling price. It shows paramc struck
 * through only when it differs from paramd, shows parame as an optional description, and hides the
 * divider on the last row. The add controls depend on paramf. Null wires AddItemClickListener, "0"
 * wires AddToCartClickListener, and any other count shows a stepper with IncreaseQuantityListener
 * and DecreaseQuantityListener. Each of these listeners gets the adapter, the position and the
 * holder. animateScale gives any view a 300 ms scale pulse around its centre.
 */
package app.adapter

import android.app.Activity
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sf.swipefood.Connection.Model.DataDetails
import com.sf.swipefood.R

class PriceAdapter( val activity: Activity, val data: ArrayList<DataDetails>, val itemId: String): RecyclerView.Adapter<PriceAdapter.PriceViewHolder>() {

    /**
     * This stays null until the first onCreateViewHolder call, and then holds the most recent
     * parent.
     */
    var parentViewGroup : ViewGroup? = null

    //Responsible for inflating the layout to recycler view
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PriceViewHolder {
        parentViewGroup = parent
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_price, parent, false)
        return PriceViewHolder(view)
    }

    //Responsible for setting values for view of individual position
    override fun onBindViewHolder(holder: PriceViewHolder, position: Int) {
        //Set values
        holder.sizeNameText.text = data[position].paramb
        // This is a plain string comparison. For paramc "120" and paramd "100" the row shows a
        // struck "₹120" beside "₹100". Equal strings hide the MRP entirely.
        if(data[position].paramc == data[position].paramd) {
            holder.mrpText.visibility = View.GONE
        } else {
            holder.mrpText.text = "₹" + data[position].paramc
            // The strike flag is OR-ed in, so the other paint flags are kept and a rebind adds
            // nothing new.
            holder.mrpText.paintFlags = holder.mrpText.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            holder.mrpText.visibility = View.VISIBLE
        }
        holder.sfpText.text = "₹" + data[position].paramd
        // Null and empty descriptions are treated alike and take the row's description line away.
        if(data[position].parame == "" || data[position].parame == null) {
            holder.descriptionText.visibility = View.GONE
        } else {
            holder.descriptionText.text = data[position].parame
            holder.descriptionText.visibility = View.VISIBLE
        }
        // With 3 rows, position 2 hides its divider and positions 0 and 1 show it. A recycled
        // holder gets the divider back because both branches set visibility.
        if(position == data.size-1) {
            holder.divider.visibility = View.GONE
        } else {
            holder.divider.visibility = View.VISIBLE
        }

        //Check for quantity and update views
        val quantity = data[position].paramf
        // A null quantity and a quantity of "0" both show the add text, but each wires a different
        // listener.
        if(quantity == null) {
            holder.addText.visibility = View.VISIBLE
            holder.addLayout.visibility = View.GONE
            holder.addText.setOnClickListener(AddItemClickListener(this, position, holder))
        } else {
            // Here paramf must hold integer text, because toInt is applied directly.
            if(quantity.toInt() == 0) {
                holder.addText.visibility = View.VISIBLE
                holder.addLayout.visibility = View.GONE
                holder.addText.setOnClickListener(AddToCartClickListener(this, position, holder))
            } else {
                holder.addText.visibility = View.GONE
                holder.addLayout.visibility = View.VISIBLE
                holder.quantityText.text = quantity
                holder.plusQuantityButton.setOnClickListener(IncreaseQuantityListener(this, position, holder))
                holder.quantityText.text = quantity
                holder.minusQuantityButton.setOnClickListener(DecreaseQuantityListener(this, position, holder))
            }
        }

    }

    //Gives item count of recyclerView for which adapter will create views
    override fun getItemCount(): Int = data.size

    //Responsible for providing viewHolders
    inner class PriceViewHolder(view:View): RecyclerView.ViewHolder(view) {
        /**
         * The `!!` makes a missing view id fail at holder creation, not later at bind time.
         */
        val sizeNameText = itemView.findViewById<TextView>(R.id.tvSizeName)!!
        val sfpText = itemView.findViewById<TextView>(R.id.tvItemSfp)!!
        val mrpText = itemView.findViewById<TextView>(R.id.tvItemMrp)!!
        val descriptionText = itemView.findViewById<TextView>(R.id.tvDesc)!!
        val divider = itemView.findViewById<View>(R.id.vwDivider)!!
        val addText = itemView.findViewById<TextView>(R.id.tvAdd)!!
        val quantityText: TextView = itemView.findViewById(R.id.tvQuantity)
        val minusQuantityButton = itemView.findViewById<ImageView>(R.id.ivMinusQuantity)!!
        val plusQuantityButton = itemView.findViewById<ImageView>(R.id.ivPlusQuantity)!!
        val addLayout: LinearLayout = itemView.findViewById(R.id.llAdd)
    }

    //Create an animation for views
    fun animateScale(v: View, startScale: Float, endScale: Float) {
        // Scales both axes from startScale to endScale, pivoting at the view's own centre (0.5,
        // 0.5). For example, 1f to 1.2f grows the view by 20% about its middle. The view's real
        // size does not change.
        val scaleAnimation = ScaleAnimation(
            startScale, endScale,
            startScale, endScale,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        scaleAnimation.duration = 300 // animation duration in milliseconds
        v.startAnimation(scaleAnimation)
    }
}
