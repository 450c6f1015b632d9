package app.core.ui.listeners

import com.sf.swipefood.Activity.MainActivity

/**
 * After a reorder has put the old order's lines in the cart, opens the cart to review them.
 */
class ReorderEmptyCartCallback(val activity: MainActivity) : MainActivity.OnSuccessCallback {
    override fun onSuccess() {
        activity.openCart()
    }
}
