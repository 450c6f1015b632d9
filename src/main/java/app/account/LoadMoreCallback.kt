/*
 * Handles the reply to a home-list load-more request: the encrypted data field is decrypted by the
 * activity's decryptor, parsed with its Gson, and the items are added to the fragment's list
 * before its adapter is refreshed. A missing body, missing data or a decryption error goes to
 * onFailure, which shows a generic error toast. A false flag shows the server's message instead.
 * Both paths cast the host activity to MainActivity.
 */
package app.account

import android.view.View
import android.widget.Toast
import com.google.gson.Gson
import com.sf.swipefood.Activity.MainActivity
import com.sf.swipefood.Connection.Model.CommonResponse
import com.sf.swipefood.Connection.Model.DataArDetails
import com.sf.swipefood.Connection.Model.DataDetails
import com.sf.swipefood.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class LoadMoreCallback(private val fragment: HomeFragment) : Callback<CommonResponse> {

    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
        // A reply that comes after the user has left the screen is dropped.
        if (fragment.view == null) return
        (fragment.activity as MainActivity).hideLoader()
        // A null body or null data is passed to onFailure as an HttpException built from this
        // response.
        val encryptedData: String = response.body()?.data ?: return onFailure(call, HttpException(response))
        var decryptedString = ""
        try {
            val decryptedData: ByteArray =
                (fragment.activity as MainActivity).decryptor!!.decrypt(encryptedData)
            decryptedString = String(decryptedData)
        } catch (e: Exception) {
            return onFailure(call, e)
        }
        val gson: Gson = (fragment.activity as MainActivity).gson!!
        var dataAr: DataArDetails = gson.fromJson(decryptedString, DataArDetails::class.java)
        var msg: String = dataAr.msg
        if (dataAr.flag!!) {
            // The total count is replaced by the server's value, so the next load-more request
            // follows this response.
            fragment.totalCount = dataAr.parama!!.toInt()
            var dataArList: ArrayList<DataDetails> = dataAr.dataa!!
            val loadItems = fragment.requireView()
                .findViewById<View>(R.id.lv_itemload)
            // The lv_itemload view is hidden only when new items arrive; the other branch leaves
            // it as it is.
            loadItems.visibility = View.GONE
            // New items are added after the existing ones, so earlier pages stay in the list;
            // notifyDataSetChanged then redraws the whole list.
            fragment.relevanceList!!.addAll(dataArList)
            fragment.relevanceAdapter!!.notifyDataSetChanged()
        } else {

            Toast.makeText(fragment.activity, msg, Toast.LENGTH_LONG).show()
        }
    }

    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
        // onResponse also hands its error cases to this method, which repeats the view check and
        // hides the loader again.
        if (fragment.view == null) return
        (fragment.activity as MainActivity).hideLoader()
        t.printStackTrace()
        Toast.makeText(
            fragment.activity, fragment.getString(R.string.failure_error),
            Toast.LENGTH_LONG
        ).show()
    }
}
