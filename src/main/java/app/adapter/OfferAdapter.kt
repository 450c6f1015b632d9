/*
 * Renders each DataDetails as a list_offer row showing title, coupon code, optional description, a
 * discount line and a terms block built from minimum cart amount, minimum item count and validity
 * window. In mode 1 every bound row also gets an OfferClickListener, which saves that row's code
 * and closes OffersActivity; other modes set no click handler on the row.
 */
package app.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sf.swipefood.Connection.Model.DataDetails
import com.sf.swipefood.R
import java.text.SimpleDateFormat
import java.util.ArrayList

class OfferAdapter(val activity: Activity, val data: ArrayList<DataDetails>, val mode: Int): RecyclerView.Adapter<OfferAdapter.OfferViewHolder>() {

    lateinit var parentView: ViewGroup

    override fun onBindViewHolder(holder: OfferViewHolder, position: Int) {
        holder.titleText.text = data[position].paramb
        holder.codeText.text = data[position].paramc
        // A null or empty paramd hides the description, so a recycled row never shows a previous
        // item's text.
        if (data[position].paramd.isNullOrEmpty()){
            holder.descriptionText.visibility = View.GONE
        }
        else {
            holder.descriptionText.text = data[position].paramd
            holder.descriptionText.visibility = View.VISIBLE
        }
        // A paramf equal to "1" gives a percent offer, e.g. parame "20" reads "Get Instant 20%
        // OFF"; any other paramf, null included, reads "Get FLAT ₹20 Discount".
        holder.discountText.text = ("Get ${if (data[position].paramf.equals("1")) "Instant ${data[position].parame}% OFF" else "FLAT \u20B9${data[position].parame} Discount"}")
        // terms gathers up to three lines; each later line adds "\n" only when something is
        // already there, so the text never starts with a break.
        var terms = ""
        // A minimum cart amount of zero or below adds no line.
        if(data[position].paramg != null && data[position].paramg!!.toInt() > 0){
            terms = "${terms}* Minimum \u20B9${data[position].paramg} cart amount required to avail this offer"
        }
        if(data[position].paramh != null && data[position].paramh!!.toInt() > 0){
            if (terms != ""){
                terms = "$terms\n"
            }
            terms = "${terms}* Minimum ${data[position].paramh} item required in cart to avail this offer"
        }
        val inputDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val outputDateFormat = SimpleDateFormat("hh:mm a dd MMM")
        // The validity line needs both start and end; if either fails to parse, the exception is
        // printed and the line is skipped, leaving earlier terms intact.
        if(data[position].parami != null && data[position].paramj != null){
            try {
                val startTimeString = outputDateFormat.format(inputDateFormat.parse(data[position].parami!!)!!)
                val endTimeString = outputDateFormat.format(inputDateFormat.parse(data[position].paramj!!)!!)
                if (terms != ""){
                    terms = "$terms\n"
                }
                terms = "${terms}Offer valid from $startTimeString and valid till $endTimeString"
            }
            catch (e: Exception){
                e.printStackTrace()
            }
        }
        // With no terms at all the view is hidden rather than left empty.
        if (terms != ""){
            holder.termsText.text = terms
            holder.termsText.visibility = View.VISIBLE
        }
        else {
            holder.termsText.visibility = View.GONE
        }
        // The last row drops its divider.
        if (position == (data.size - 1)) {
            holder.divider.visibility = View.GONE
        } else {
            holder.divider.visibility = View.VISIBLE
        }
        // in mode 1 tapping an offer picks its coupon code
        if (mode == 1){
            holder.offerLayout.setOnClickListener(OfferClickListener(this, position))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfferViewHolder {
        parentView = parent
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_offer, parent, false)
        return OfferViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class OfferViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var titleText: TextView = view.findViewById(R.id.tvOfferName)
        var descriptionText: TextView = view.findViewById(R.id.tvDesc)
        var termsText: TextView = view.findViewById(R.id.tvTerms)
        var codeText: TextView = view.findViewById(R.id.tvCode)
        var discountText: TextView = view.findViewById(R.id.tvDiscount)
        var divider: View = view.findViewById(R.id.vwDivider)
        var offerLayout: LinearLayout = view.findViewById(R.id.llOffer)
    }
}
