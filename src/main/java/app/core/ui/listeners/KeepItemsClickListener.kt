package app.core.ui.listeners

import android.app.AlertDialog
import android.view.View
import com.sf.swipefood.Activity.MainActivity
import kotlin.jvm.internal.Ref

/**
 * Reorder dialog choice: closes the dialog and puts the old order's lines in the cart ("4" keeps the lines already in the cart).
 */
class KeepItemsClickListener(val activity: MainActivity, val cartId: String, val dialog: Ref.ObjectRef<AlertDialog?>) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.element?.dismiss()
        activity.fetchCart(cartId, null, "4", ReorderNoCartCallback(activity))
    }
}
