/*
 * Handles a tap on a row of an address list, and what it does depends on a mode code fixed at
 * construction. Mode 0 sends the hosting AddressActivity's extras, the tapped position and its
 * responseDetails as JSON to LocationActivity, then closes the list. Mode 1 stores the tapped item
 * as encrypted JSON under "tmp_address" and closes the activity. Any other mode throws, and the
 * adapter's activity must be an AddressActivity or the cast fails.
 */
package unnamed

import android.content.Intent
import android.view.View
import app.adapter.AddressAdapter
import com.sf.swipefood.Activity.AddressActivity
import com.sf.swipefood.Activity.LocationActivity
import com.sf.swipefood.Connection.Model.DataDetails

class AddressClickListener(
    private val mode: Int,
    private val position: Int,
    private val adapter: AddressAdapter,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (mode) {
            0 -> {
                adapter.let {
                    val addressActivity: AddressActivity = it.activity as AddressActivity
                    val locationActivityIntent = Intent(addressActivity, LocationActivity::class.java)
                    addressActivity.appUtils.copyExtras(locationActivityIntent, addressActivity.intent)
                    locationActivityIntent.putExtra("param", position)
                    // The whole response goes as a Gson JSON string under "data", so the receiving
                    // screen has to parse it back with Gson.
                    locationActivityIntent.putExtra("data", addressActivity.gson.toJson(addressActivity.responseDetails))
                    addressActivity.startActivity(locationActivityIntent)
                    // LocationActivity opens a fresh list when it closes, so this one finishes.
                    addressActivity.finish()
                }
            }
            1 -> {
                adapter.let {
                    val addressActivity: AddressActivity = it.activity as AddressActivity
                    // The position must be inside the items list, and that entry must be a
                    // DataDetails, or this line throws.
                    val dataAddress = it.items[position] as DataDetails
                    // The choice is not returned through a result intent but left in encrypted
                    // storage under "tmp_address" for code that reads that key after this screen
                    // closes.
                    addressActivity.appUtils.saveEncrypted(addressActivity, "tmp_address", addressActivity.gson.toJson(dataAddress))
                    addressActivity.finish()
                }
            }
            else -> throw NullPointerException()
        }
    }
}
