package unnamed

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import app.adapter.ItemListAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.sf.swipefood.Activity.CartActivity
import com.sf.swipefood.Activity.ItemListActivity
import com.sf.swipefood.Activity.MainActivity
import com.sf.swipefood.R

/**
 * Click handler for ItemListAdapter rows. The host is matched by exact class, so a subclass of
 * MainActivity or ItemListActivity fails its check and falls to the next branch.
 */
class ItemImageClickListener(val mode: Int,
                             val position: Int,
                             val holder: Any): View.OnClickListener {
    override fun onClick(v: View?) {
        // Mode 0 shows the row's image in a dialog. Modes 1 to 4 pass parama, paramm and paramb to
        // the host's handler. Any other mode throws NullPointerException.
        when (mode) {
            0 -> {
                holder as ItemListAdapter
                // Show the item image in a dialog on whichever activity hosts the list
                if (holder.activity::class.java == MainActivity::class.java) {
                    val activity = holder.activity as MainActivity
                    // The !! on parama and parame throws if either is null, and it does so before
                    // any dialog is built.
                    val itemId = holder.data[position].parama!!
                    val imageUrl = holder.data[position].parame!!
                    val binding = LayoutInflater.from(activity).inflate(R.layout.dialog_image_view, null)
                    // The builder and dialog are stored on the activity, so each click overwrites
                    // the previous references.
                    activity.alertBuilder = AlertDialog.Builder(activity)
                    activity.alertBuilder!!.setView(binding)
                    val ivItemImage = binding.findViewById<View>(R.id.ivItemImage) as ImageView
                    // DiskCacheStrategy.ALL keeps both the source and the transformed image on
                    // disk. The placeholder is shown until the load completes.
                    Glide.with(activity)
                        .load(imageUrl)
                        .placeholder(R.drawable.img_no_data)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(ivItemImage)
                    activity.alertDialog = activity.alertBuilder!!.create()
                    // The transparent window background leaves only the inflated layout's own
                    // background visible.
                    activity.alertDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    activity.alertDialog!!.setCancelable(true)
                    activity.alertDialog!!.show()
                    // The price request is made after show(), so the dialog is already on screen
                    // when it starts.
                    activity.fetchItemPrice(itemId, "1")
                }
                else if (holder.activity::class.java == ItemListActivity::class.java) {
                    val activity = holder.activity as ItemListActivity
                    val itemId = holder.data[position].parama!!
                    val imageUrl = holder.data[position].parame!!
                    val binding = LayoutInflater.from(activity).inflate(R.layout.dialog_image_view, null)
                    activity.dialogBuilder = AlertDialog.Builder(activity)
                    activity.dialogBuilder!!.setView(binding)
                    val ivItemImage = binding.findViewById<View>(R.id.ivItemImage) as ImageView
                    Glide.with(activity)
                        .load(imageUrl)
                        .placeholder(R.drawable.img_no_data)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(ivItemImage)
                    activity.dialog = activity.dialogBuilder!!.create()
                    activity.dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    activity.dialog!!.setCancelable(true)
                    activity.dialog!!.show()
                    activity.fetchItemPrice(itemId, "1")
                }
                else {
                    // Any host that is neither MainActivity nor ItemListActivity is cast to
                    // CartActivity here. Any other class throws ClassCastException.
                    val activity = holder.activity as CartActivity
                    val itemId = holder.data[position].parama!!
                    val imageUrl = holder.data[position].parame!!
                    val binding = LayoutInflater.from(activity).inflate(R.layout.dialog_image_view, null)
                    activity.dialogBuilder = AlertDialog.Builder(activity)
                    activity.dialogBuilder!!.setView(binding)
                    val ivItemImage = binding.findViewById<View>(R.id.ivItemImage) as ImageView
                    Glide.with(activity)
                        .load(imageUrl)
                        .placeholder(R.drawable.img_no_data)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(ivItemImage)
                    activity.orderDialog = activity.dialogBuilder!!.create()
                    activity.orderDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    activity.orderDialog!!.setCancelable(true)
                    activity.orderDialog!!.show()
                    // A CartActivity host uses requestInBackground instead of fetchItemPrice.
                    activity.requestInBackground(itemId, "1")
                }
            }

            // Modes 1 and 2 pass "1" (plus) and "2" (minus) to the host's handler.
            1 -> {
                holder as ItemListAdapter
                if (holder.activity::class.java == MainActivity::class.java) {
                    val activity = holder.activity as MainActivity
                    // Modes 1 to 4 read fields without !!, so nulls are passed through to the
                    // handlers.
                    val itemId = holder.data[position].parama
                    val itemName = holder.data[position].paramm
                    val cartFlag = holder.data[position].paramb
                    activity.handleSelection(itemId, itemName, "1", null, cartFlag)
                }
                else if (holder.activity::class.java == ItemListActivity::class.java) {
                    val activity = holder.activity as ItemListActivity
                    val itemId = holder.data[position].parama
                    val itemName = holder.data[position].paramm
                    val cartFlag = holder.data[position].paramb
                    activity.loadOrShowPrices(itemId, itemName, "1", null, cartFlag)
                }
                else {
                    val activity = holder.activity as CartActivity
                    val itemId = holder.data[position].parama
                    val itemName = holder.data[position].paramm
                    val cartFlag = holder.data[position].paramb
                    activity.dispatchOffer(itemId, itemName, "1", null, cartFlag)
                }
            }

            2 -> {
                holder as ItemListAdapter
                if (holder.activity::class.java == MainActivity::class.java) {
                    val activity = holder.activity as MainActivity
                    val itemId = holder.data[position].parama
                    val itemName = holder.data[position].paramm
                    val cartFlag = holder.data[position].paramb
                    activity.handleSelection(itemId, itemName, "2", null, cartFlag)
                }
                else if (holder.activity::class.java == ItemListActivity::class.java) {
                    val activity = holder.activity as ItemListActivity
                    val itemId = holder.data[position].parama
                    val itemName = holder.data[position].paramm
                    val cartFlag = holder.data[position].paramb
                    activity.loadOrShowPrices(itemId, itemName, "2", null, cartFlag)
                }
                else {
                    val activity = holder.activity as CartActivity
                    val itemId = holder.data[position].parama
                    val itemName = holder.data[position].paramm
                    val cartFlag = holder.data[position].paramb
                    activity.dispatchOffer(itemId, itemName, "2", null, cartFlag)
                }
            }

            // Modes 3 and 4 are identical and match mode 1.
            3 -> {
                holder as ItemListAdapter
                if (holder.activity::class.java == MainActivity::class.java) {
                    val activity = holder.activity as MainActivity
                    val itemId = holder.data[position].parama
                    val itemName = holder.data[position].paramm
                    val cartFlag = holder.data[position].paramb
                    activity.handleSelection(itemId, itemName, "1", null, cartFlag)
                }
                else if (holder.activity::class.java == ItemListActivity::class.java) {
                    val activity = holder.activity as ItemListActivity
                    val itemId = holder.data[position].parama
                    val itemName = holder.data[position].paramm
                    val cartFlag = holder.data[position].paramb
                    activity.loadOrShowPrices(itemId, itemName, "1", null, cartFlag)
                }
                else {
                    val activity = holder.activity as CartActivity
                    val itemId = holder.data[position].parama
                    val itemName = holder.data[position].paramm
                    val cartFlag = holder.data[position].paramb
                    // For a CartActivity, paramm goes in the second slot of dispatchOffer, the
                    // same slot CartClickListener fills with paramm.
                    activity.dispatchOffer(itemId, itemName, "1", null, cartFlag)
                }
            }

            4 -> {
                holder as ItemListAdapter
                if (holder.activity::class.java == MainActivity::class.java) {
                    val activity = holder.activity as MainActivity
                    val itemId = holder.data[position].parama
                    val itemName = holder.data[position].paramm
                    val cartFlag = holder.data[position].paramb
                    activity.handleSelection(itemId, itemName, "1", null, cartFlag)
                }
                else if (holder.activity::class.java == ItemListActivity::class.java) {
                    val activity = holder.activity as ItemListActivity
                    val itemId = holder.data[position].parama
                    val itemName = holder.data[position].paramm
                    val cartFlag = holder.data[position].paramb
                    activity.loadOrShowPrices(itemId, itemName, "1", null, cartFlag)
                }
                else {
                    val activity = holder.activity as CartActivity
                    val itemId = holder.data[position].parama
                    val itemName = holder.data[position].paramm
                    val cartFlag = holder.data[position].paramb
                    activity.dispatchOffer(itemId, itemName, "1", null, cartFlag)
                }
            }

            else -> throw NullPointerException()
        }
    }
}
