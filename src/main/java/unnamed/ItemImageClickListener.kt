/*
 * Handles clicks on rows of an ItemListAdapter, with the action chosen by the mode fixed at
 * construction. Mode 0 shows the row's image: it inflates the image dialog layout, loads the row's
 * parame URL into it with Glide, stores the builder and dialog on the host activity, shows the
 * dialog and reports an event "1" for the row's parama. Modes 1 to 4 pass the row's parama, paramm
 * and paramb to the host's handleSelection with action "1" or "2". The host is matched by exact
 * class, MainActivity first, then ItemListActivity, and any other host is cast to CartActivity.
 */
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
 * adapter is typed Any and is cast to ItemListAdapter in each mode, so any other adapter throws
 * ClassCastException on click; position is fixed when the listener is built and indexes
 * adapter.data at click time.
 */
class ItemImageClickListener(val mode: Int,
                             val position: Int,
                             val adapter: Any): View.OnClickListener {
    /**
     * The clicked view v is not used; all inputs come from mode, position and adapter.
     */
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                // This cast also smart-casts adapter for the rest of the branch, so data and
                // activity can be read without a further cast.
                adapter as ItemListAdapter
                // Show the item image in a dialog on whichever activity hosts the list
                if (adapter.activity::class.java == MainActivity::class.java) {
                    // The class test uses ==, so only a MainActivity itself lands here; a subclass
                    // does not match and falls through to the CartActivity cast in the last
                    // branch.
                    val activity = adapter.activity as MainActivity
                    // Both values are forced with !!, so a row with a null parama or parame throws
                    // NullPointerException before any dialog is built, unlike modes 1 to 4, which
                    // pass nulls on.
                    val itemId = adapter.data[position].parama!!
                    val imageUrl = adapter.data[position].parame!!
                    // Inflated with a null parent because the view is handed to the dialog through
                    // setView rather than attached to a layout.
                    val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_image_view, null)
                    // A new builder and dialog are made on each click and overwrite the activity's
                    // fields, so those fields hold only the most recent dialog.
                    activity.imageDialogBuilder = AlertDialog.Builder(activity)
                    activity.imageDialogBuilder!!.setView(dialogView)
                    val ivItemImage = dialogView.findViewById<ImageView>(R.id.ivItemImage)
                    // The placeholder shows until the load ends; DiskCacheStrategy.ALL keeps the
                    // fetched image on disk for later clicks.
                    Glide.with(activity)
                        .load(imageUrl)
                        .placeholder(R.drawable.img_no_data)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(ivItemImage)
                    // The dialog's window is read only after create, which is why create comes
                    // before the background is set.
                    activity.imageDialog = activity.imageDialogBuilder!!.create()
                    // A transparent window background lets the dialog layout's own shape show
                    // instead of the default dialog frame.
                    activity.imageDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    activity.imageDialog!!.setCancelable(true)
                    activity.imageDialog!!.show()
                    // The event is reported after show, so it follows the dialog being displayed.
                    activity.reportItemEvent(itemId, "1")
                }
                else if (adapter.activity::class.java == ItemListActivity::class.java) {
                    // Same steps as the MainActivity branch, applied to an ItemListActivity host.
                    val activity = adapter.activity as ItemListActivity
                    val itemId = adapter.data[position].parama!!
                    val imageUrl = adapter.data[position].parame!!
                    val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_image_view, null)
                    activity.imageDialogBuilder = AlertDialog.Builder(activity)
                    activity.imageDialogBuilder!!.setView(dialogView)
                    val ivItemImage = dialogView.findViewById<ImageView>(R.id.ivItemImage)
                    Glide.with(activity)
                        .load(imageUrl)
                        .placeholder(R.drawable.img_no_data)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(ivItemImage)
                    activity.imageDialog = activity.imageDialogBuilder!!.create()
                    activity.imageDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    activity.imageDialog!!.setCancelable(true)
                    activity.imageDialog!!.show()
                    activity.reportItemEvent(itemId, "1")
                }
                else {
                    // Any host that is neither MainActivity nor ItemListActivity is cast here; a
                    // host of another type throws ClassCastException.
                    val activity = adapter.activity as CartActivity
                    val itemId = adapter.data[position].parama!!
                    val imageUrl = adapter.data[position].parame!!
                    val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_image_view, null)
                    activity.imageDialogBuilder = AlertDialog.Builder(activity)
                    activity.imageDialogBuilder!!.setView(dialogView)
                    val ivItemImage = dialogView.findViewById<ImageView>(R.id.ivItemImage)
                    Glide.with(activity)
                        .load(imageUrl)
                        .placeholder(R.drawable.img_no_data)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(ivItemImage)
                    activity.imageDialog = activity.imageDialogBuilder!!.create()
                    activity.imageDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    activity.imageDialog!!.setCancelable(true)
                    activity.imageDialog!!.show()
                    // A CartActivity host uses reportItemEvent instead of reportItemEvent.
                    activity.reportItemEvent(itemId, "1")
                }
            }

            // Modes 1 and 2 pass "1" (plus) and "2" (minus) to the host's handler.
            1 -> {
                adapter as ItemListAdapter
                if (adapter.activity::class.java == MainActivity::class.java) {
                    val activity = adapter.activity as MainActivity
                    // No !! here, so a null parama, paramm or paramb is passed to handleSelection
                    // as is.
                    val itemId = adapter.data[position].parama
                    val priceKey = adapter.data[position].paramm
                    val itemName = adapter.data[position].paramb
                    // Arguments go as item id, price key, action code, null, item name; only the
                    // action code differs between modes.
                    activity.handleSelection(itemId, priceKey, "1", null, itemName)
                }
                else if (adapter.activity::class.java == ItemListActivity::class.java) {
                    val activity = adapter.activity as ItemListActivity
                    val itemId = adapter.data[position].parama
                    val priceKey = adapter.data[position].paramm
                    val itemName = adapter.data[position].paramb
                    activity.handleSelection(itemId, priceKey, "1", null, itemName)
                }
                else {
                    val activity = adapter.activity as CartActivity
                    val itemId = adapter.data[position].parama
                    val priceKey = adapter.data[position].paramm
                    val itemName = adapter.data[position].paramb
                    activity.handleSelection(itemId, priceKey, "1", null, itemName)
                }
            }

            // Same as mode 1 but with action "2" for every host type.
            2 -> {
                adapter as ItemListAdapter
                if (adapter.activity::class.java == MainActivity::class.java) {
                    val activity = adapter.activity as MainActivity
                    val itemId = adapter.data[position].parama
                    val priceKey = adapter.data[position].paramm
                    val itemName = adapter.data[position].paramb
                    activity.handleSelection(itemId, priceKey, "2", null, itemName)
                }
                else if (adapter.activity::class.java == ItemListActivity::class.java) {
                    val activity = adapter.activity as ItemListActivity
                    val itemId = adapter.data[position].parama
                    val priceKey = adapter.data[position].paramm
                    val itemName = adapter.data[position].paramb
                    activity.handleSelection(itemId, priceKey, "2", null, itemName)
                }
                else {
                    val activity = adapter.activity as CartActivity
                    val itemId = adapter.data[position].parama
                    val priceKey = adapter.data[position].paramm
                    val itemName = adapter.data[position].paramb
                    activity.handleSelection(itemId, priceKey, "2", null, itemName)
                }
            }

            // Modes 3 and 4 are identical and match mode 1.
            3 -> {
                // Mode 3 sends action "1", as mode 1 does.
                adapter as ItemListAdapter
                if (adapter.activity::class.java == MainActivity::class.java) {
                    val activity = adapter.activity as MainActivity
                    val itemId = adapter.data[position].parama
                    val priceKey = adapter.data[position].paramm
                    val itemName = adapter.data[position].paramb
                    activity.handleSelection(itemId, priceKey, "1", null, itemName)
                }
                else if (adapter.activity::class.java == ItemListActivity::class.java) {
                    val activity = adapter.activity as ItemListActivity
                    val itemId = adapter.data[position].parama
                    val priceKey = adapter.data[position].paramm
                    val itemName = adapter.data[position].paramb
                    activity.handleSelection(itemId, priceKey, "1", null, itemName)
                }
                else {
                    val activity = adapter.activity as CartActivity
                    val itemId = adapter.data[position].parama
                    val priceKey = adapter.data[position].paramm
                    val itemName = adapter.data[position].paramb
                    // For a CartActivity, paramm goes in the second slot of handleSelection, the
                    // same slot CartClickListener fills with paramm.
                    activity.handleSelection(itemId, priceKey, "1", null, itemName)
                }
            }

            // Mode 4 also sends action "1", the same call as mode 3.
            4 -> {
                adapter as ItemListAdapter
                if (adapter.activity::class.java == MainActivity::class.java) {
                    val activity = adapter.activity as MainActivity
                    val itemId = adapter.data[position].parama
                    val priceKey = adapter.data[position].paramm
                    val itemName = adapter.data[position].paramb
                    activity.handleSelection(itemId, priceKey, "1", null, itemName)
                }
                else if (adapter.activity::class.java == ItemListActivity::class.java) {
                    val activity = adapter.activity as ItemListActivity
                    val itemId = adapter.data[position].parama
                    val priceKey = adapter.data[position].paramm
                    val itemName = adapter.data[position].paramb
                    activity.handleSelection(itemId, priceKey, "1", null, itemName)
                }
                else {
                    val activity = adapter.activity as CartActivity
                    val itemId = adapter.data[position].parama
                    val priceKey = adapter.data[position].paramm
                    val itemName = adapter.data[position].paramb
                    activity.handleSelection(itemId, priceKey, "1", null, itemName)
                }
            }

            else -> throw NullPointerException()
        }
    }
}
