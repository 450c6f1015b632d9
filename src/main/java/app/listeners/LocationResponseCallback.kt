/*
 * Handles the server's reply to a submitted address. The body's data is decrypted and parsed as
 * DataArDetails, and its flag picks between opening the address screen and showing the server's
 * message. A missing body or a failed decryption goes to onFailure, which shows the generic
 * failure toast.
 */
package app.listeners

import android.widget.Toast
import com.sf.swipefood.Activity.LocationActivity
import com.sf.swipefood.Connection.Model.CommonResponse
import com.sf.swipefood.Connection.Model.DataArDetails
import com.sf.swipefood.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * Reply to a saved address: on success the address list opens with the returned list, otherwise
 * the server's message is shown.
 */
class LocationResponseCallback(val activity: LocationActivity) : Callback<CommonResponse> {
    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
        activity.hideLoader()
        // A reply with no body or no data is passed to onFailure wrapped as an HttpException.
        val data = response.body()?.data ?: return onFailure(call, HttpException(response))
        val decryptedData = try { String(activity.decryptor.decrypt(data), Charsets.UTF_8) } catch (e: Exception) { return onFailure(call, e) }
        val responseDetails = activity.gson.fromJson(decryptedData, DataArDetails::class.java)
        if (responseDetails.flag!!) {
            // The decrypted JSON text is passed on as a string, not the parsed object.
            activity.openAddressActivity(decryptedData)
        } else {
            Toast.makeText(activity, responseDetails.msg, Toast.LENGTH_LONG).show()
        }
    }

    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
        activity.hideLoader()
        t.printStackTrace()
        Toast.makeText(activity, activity.getString(R.string.failure_error), Toast.LENGTH_LONG).show()
    }
}
