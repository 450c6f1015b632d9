/*
 * Fills each row of an address list from a DataDetails entry. The holder finds its views once, and
 * onBindViewHolder writes the name, the joined address, the phone, the type label and icon, the
 * default marker and the divider. It then wires either the edit icon or the select radio to an
 * AddressClickListener. The constructor's mode decides which of those two controls a row shows.
 * Each listener gets this adapter and the row position, so it can reach items and activity through
 * the adapter.
 */
package app.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sf.swipefood.Connection.Model.DataDetails
import com.sf.swipefood.R
import unnamed.AddressClickListener

class AddressAdapter(
    val activity: Activity,
    val items: ArrayList<DataDetails>,
    val mode: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set in onCreateViewHolder and never read by this class; reading it before any row is created
     * throws UninitializedPropertyAccessException.
     */
    lateinit var parent: ViewGroup

    inner class AddressHolder(view: View) : RecyclerView.ViewHolder(view) {
        val typeIcon: ImageView = itemView.findViewById(R.id.ivAddressType)
        val editIcon: ImageView = itemView.findViewById(R.id.ivAddressEdit)
        val nameText: TextView = itemView.findViewById(R.id.tvPersonName)
        val addressText: TextView = itemView.findViewById(R.id.tvAddress)
        val typeText: TextView = itemView.findViewById(R.id.tvAddressType)
        val phoneText: TextView = itemView.findViewById(R.id.tvContactNumber)
        val divider: View = itemView.findViewById(R.id.vwDivider)
        val defaultRadio: RadioButton = itemView.findViewById(R.id.rbDefault)
        val selectRadio: RadioButton = itemView.findViewById(R.id.rbSelectAddress)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val addressHolder = holder as AddressHolder
        addressHolder.nameText.text = items[position].paramb

        // Starts from paramd, adds paramf, paramh and paramj each after a comma and adds paramg
        // after a hyphen, skipping any of them that are null or empty. With paramd "x", paramf
        // "y", paramh empty, paramj "z" and paramg "9", the text is "x, y, z-9".
        var address = items[position].paramd
        if (!items[position].paramf.isNullOrEmpty()) {
            address += ", ${items[position].paramf}"
        }
        if (!items[position].paramh.isNullOrEmpty()) {
            address += ", ${items[position].paramh}"
        }
        if (!items[position].paramj.isNullOrEmpty()) {
            address += ", ${items[position].paramj}"
        }
        if (!items[position].paramg.isNullOrEmpty()) {
            address += "-${items[position].paramg}"
        }
        addressHolder.addressText.text = address

        addressHolder.phoneText.text = items[position].paramc

        // A parame of "0" gives the home label and icon, "1" gives the work ones, and any other
        // value gives the other ones.
        if (items[position].parame.equals("0")) {
            addressHolder.typeText.text = activity.getString(R.string.address_home)
            addressHolder.typeIcon.setImageResource(R.drawable.ic_home)
        } else if (items[position].parame.equals("1")) {
            addressHolder.typeText.text = activity.getString(R.string.address_work)
            addressHolder.typeIcon.setImageResource(R.drawable.ic_address)
        } else {
            addressHolder.typeText.text = activity.getString(R.string.address_other)
            addressHolder.typeIcon.setImageResource(R.drawable.ic_place)
        }

        // The default radio shows only when paramo is "1". Both branches set visibility because a
        // recycled holder keeps the last row's state.
        if (items[position].paramo.equals("1")) {
            addressHolder.defaultRadio.visibility = View.VISIBLE
        } else {
            addressHolder.defaultRadio.visibility = View.GONE
        }

        // Only the last row hides its divider.
        if (position == items.size - 1) {
            addressHolder.divider.visibility = View.GONE
        } else {
            addressHolder.divider.visibility = View.VISIBLE
        }

        // Mode 0 lets the user edit addresses; any other mode lets them pick one
        if (mode == 0) {
            addressHolder.editIcon.visibility = View.VISIBLE
            addressHolder.selectRadio.visibility = View.GONE
            // The listener gets code 0, the position from this bind and this adapter.
            addressHolder.editIcon.setOnClickListener(
                AddressClickListener(
                    0,
                    position,
                    this
                )
            )
        } else {
            addressHolder.editIcon.visibility = View.GONE
            addressHolder.selectRadio.visibility = View.VISIBLE
            // The select radio gets the same listener type with code 1.
            addressHolder.selectRadio.setOnClickListener(
                AddressClickListener(
                    1,
                    position,
                    this
                )
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        this.parent = parent
        return AddressHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.list_address,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
