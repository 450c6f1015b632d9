/*
 * Binds a list of DataDetails records to order rows in a RecyclerView, with one row per record.
 * RecyclerView calls onCreateViewHolder to inflate list_order and cache its child views in
 * OrderViewHolder. It then calls onBindViewHolder for each visible position, which fills the
 * address, address type, amount, status, item counts, date and divider from that record. Taps on
 * the rate button, reorder button and detail area all go to an OrderClickListener that holds a
 * code, the position and this adapter.
 */
package app.adapter

import android.app.Activity
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.sf.swipefood.Connection.Model.DataDetails
import com.sf.swipefood.R
import java.text.SimpleDateFormat
import unnamed.OrderClickListener

/**
 * activity supplies the strings and colors used in binding, and it is public so click listeners
 * can reach it. items is indexed directly by adapter position.
 */
class OrderAdapter(val activity: Activity, val items: ArrayList<DataDetails>) : RecyclerView.Adapter<OrderAdapter.OrderViewHolder>() {
    /**
     * Assigned on each onCreateViewHolder call, so reading it before the first row is created
     * throws UninitializedPropertyAccessException.
     */
    lateinit var parentGroup: ViewGroup


    /*
    Initializing view
     */
    inner class OrderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var addressText = view.findViewById(R.id.tvAddress) as TextView
        var addressTypeText = view.findViewById(R.id.tvAddressType) as TextView
        var addressTypeIcon = view.findViewById(R.id.ivAddressType) as ImageView
        var personNameText = view.findViewById(R.id.tvPersonName) as TextView
        var amountText = view.findViewById(R.id.tvAmount) as TextView
        var statusText = view.findViewById(R.id.tvStatus) as TextView
        var statusIcon = view.findViewById(R.id.ivStatus) as ImageView
        var totalItemsText = view.findViewById(R.id.tvTotItem) as TextView
        var itemsText = view.findViewById(R.id.tvItems) as TextView
        var orderDateText = view.findViewById(R.id.tvOrderDate) as TextView
        var reorderButton = view.findViewById(R.id.btnReorder) as Button
        var rateButton = view.findViewById(R.id.btnRate) as Button
        var dividerView = view.findViewById(R.id.vwDivider) as View
        var orderDetailLayout = view.findViewById(R.id.llOrderDetail) as LinearLayout
    }


    /*
    Initializing list
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        parentGroup = parent

        // attachToRoot is false because RecyclerView attaches the row itself, while passing parent
        // still lets the row's layout params be resolved.
        val orderView = LayoutInflater.from(parent.context).inflate(R.layout.list_order, parent, false)

        return OrderViewHolder(orderView)
    }


    /*
    Binding values to list
     */
    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        holder.personNameText.text = items[position].paramb

        // The address is built by appending the optional parts. With paramd "A", paramf "B",
        // paramh "C", parami empty and paramg "D", the text becomes "A, B, C-D": paramg is joined
        // with a hyphen and the others with a comma and space.
        var address = items[position].paramd

        if (!items[position].paramf.isNullOrEmpty())
            address = "$address, ${items[position].paramf}"

        if (!items[position].paramh.isNullOrEmpty())
            address = "$address, ${items[position].paramh}"

        if (!items[position].parami.isNullOrEmpty())
            address = "$address, ${items[position].parami}"

        if (!items[position].paramg.isNullOrEmpty())
            address = "$address-${items[position].paramg}"

        holder.addressText.text = address

        // Only "0" and "1" map to specific labels and icons, and any other value, including null,
        // falls to the third branch.
        if (items[position].parame.equals("0")) {
            holder.addressTypeText.text = activity.getString(R.string.address_home)
            holder.addressTypeIcon.setImageResource(R.drawable.ic_home)
        } else if (items[position].parame.equals("1")) {
            holder.addressTypeText.text = activity.getString(R.string.address_work)
            holder.addressTypeIcon.setImageResource(R.drawable.ic_address)
        } else {
            holder.addressTypeText.text = activity.getString(R.string.address_other)
            holder.addressTypeIcon.setImageResource(R.drawable.ic_place)
        }

        // The amount is shown exactly as received, with a rupee sign in front and no number
        // formatting.
        holder.amountText.text = "₹${items[position].paramj}"

        // Status codes "1" to "6" each set a label, a text color and an icon tinted in the same
        // color, where SRC_IN repaints the icon's opaque pixels in that color.
        if (items[position].paramk.equals("1")) {
            holder.statusText.text = activity.getString(R.string.order_preparing)
            holder.statusText.setTextColor(ContextCompat.getColor(activity, R.color.grey_400))
            holder.statusIcon.setImageResource(R.drawable.ic_food_preparing)
            holder.statusIcon.setColorFilter(
                ContextCompat.getColor(activity, R.color.grey_400),
                PorterDuff.Mode.SRC_IN
            )
        } else if (items[position].paramk.equals("2")) {
            holder.statusText.text = activity.getString(R.string.order_cancel)
            holder.statusText.setTextColor(ContextCompat.getColor(activity, R.color.red_900))
            holder.statusIcon.setImageResource(R.drawable.ic_cancel)
            holder.statusIcon.setColorFilter(
                ContextCompat.getColor(activity, R.color.red_900),
                PorterDuff.Mode.SRC_IN
            )
        } else if (items[position].paramk.equals("3")) {
            holder.statusText.text = activity.getString(R.string.order_failed)
            holder.statusText.setTextColor(ContextCompat.getColor(activity, R.color.red_900))
            holder.statusIcon.setImageResource(R.drawable.ic_error)
            holder.statusIcon.setColorFilter(
                ContextCompat.getColor(activity, R.color.red_900),
                PorterDuff.Mode.SRC_IN
            )
        } else if (items[position].paramk.equals("4")) {
            holder.statusText.text = activity.getString(R.string.order_prepared)
            holder.statusText.setTextColor(ContextCompat.getColor(activity, R.color.teal_400))
            holder.statusIcon.setImageResource(R.drawable.ic_food_prepared)
            holder.statusIcon.setColorFilter(
                ContextCompat.getColor(activity, R.color.teal_400),
                PorterDuff.Mode.SRC_IN
            )
        }  else if (items[position].paramk.equals("5")) {
            holder.statusText.text = activity.getString(R.string.order_out)
            holder.statusText.setTextColor(ContextCompat.getColor(activity, R.color.yellow_500))
            holder.statusIcon.setImageResource(R.drawable.ic_delivery)
            holder.statusIcon.setColorFilter(
                ContextCompat.getColor(activity, R.color.yellow_500),
                PorterDuff.Mode.SRC_IN
            )
        } else if (items[position].paramk.equals("6")) {
            holder.statusText.text = activity.getString(R.string.order_deliverd)
            holder.statusText.setTextColor(ContextCompat.getColor(activity, R.color.green_500))
            holder.statusIcon.setImageResource(R.drawable.ic_check)
            holder.statusIcon.setColorFilter(
                ContextCompat.getColor(activity, R.color.green_500),
                PorterDuff.Mode.SRC_IN
            )
        }

        holder.totalItemsText.text = items[position].paramm
        holder.itemsText.text = items[position].paramn

        // Input times are 24-hour and output times are 12-hour with the month spelled out, so an
        // hour of 18:30 is shown as 06:30 PM. Both formatters are created again on every bind.
        val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val outputFormat = SimpleDateFormat("dd MMMM yyyy hh:mm a")

        // An empty or null value skips parsing, and a value that fails to parse only prints its
        // stack trace. In both cases orderDateText is not assigned during this bind.
        if (!items[position].paraml.isNullOrEmpty()) {
            try {
                val orderTime = inputFormat.parse(items[position].paraml)

                holder.orderDateText.text = outputFormat.format(orderTime)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The divider is hidden only under the last row, and both states are set because holders
        // are reused across positions.
        if (position == items.size - 1)
            holder.dividerView.visibility = View.GONE
        else
            holder.dividerView.visibility = View.VISIBLE

        // Only status "6" shows the rate button, whose listener carries code 0, and every other
        // status hides it.
        if (items[position].paramk.equals("6")) {
            holder.rateButton.visibility = View.VISIBLE
            holder.rateButton.setOnClickListener(OrderClickListener(0, position, this))
        } else
            holder.rateButton.visibility = View.GONE

        // Reorder (code 1) and the detail area (code 2) get a new listener on every bind, so the
        // position they carry is the one used by this bind.
        holder.reorderButton.setOnClickListener(OrderClickListener(1, position, this))

        holder.orderDetailLayout.setOnClickListener(OrderClickListener(2, position, this))
    }


    /*
    Total items
     */
    override fun getItemCount() = items.size
}
