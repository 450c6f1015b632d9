/*
 * Shows a two-column grid of categories that the server sends one page at a time. loadCategories
 * builds a JSON request and encrypts it with the activity's encryptor. It hex-encodes the result
 * and sends it through fetchCategories. The reply is decrypted with the activity's decryptor and
 * parsed by gson into DataArDetails. The first good reply creates the adapter around its list, and
 * later pages are appended to that same list. onViewCreated must set the grid layout manager and
 * read pageSize before it asks for the first page. adjustLoadMargin shifts the bottom loading view
 * by the activity's cartSmallHeight.
 */
package app.account

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.CategoryAdapter
import com.google.android.material.snackbar.Snackbar
import com.sf.swipefood.Activity.MainActivity
import com.sf.swipefood.Connection.Model.CommonResponse
import com.sf.swipefood.Connection.Model.DataArDetails
import com.sf.swipefood.Connection.Model.DataDetails
import com.sf.swipefood.R
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class CategoryFragment: Fragment(), View.OnClickListener {

    companion object {
        const val START_OFFSET = 0

    }

    @JvmField var totalCount = 0
    /**
     * Null until the first successful reply. After that it holds the list that was handed to
     * CategoryAdapter, and later pages are added to it.
     */
    @JvmField var categories : ArrayList<DataDetails>? = null
    private var categoryAdapter: CategoryAdapter? = null
    /**
     * The default of 16 is used only until onViewCreated replaces it with appSettings.paramn.
     */
    @JvmField var pageSize = 16
    @JvmField var canLoad = true
    /**
     * Three checks run before any request: network, collectRiskData and a non-empty stored "duid".
     * Each failed check shows its own message and sends nothing. The reply is handled later, on
     * Retrofit's callback, not in this call.
     */
    fun loadCategories(limit: Int,offset:Int) {
        val main = activity as MainActivity
        val mActivity = requireActivity()
        val appUtils  = main.appUtils
        if (appUtils.isNetworkConnected(mActivity.applicationContext)) {
            // When collectRiskData returns false, the user sees the generic failure toast and no
            // request is made.
            if (appUtils.collectRiskData(mActivity.applicationContext, main.uiAds.dataa)) {
                var duid = appUtils.readEncrypted(mActivity, "duid").toString()
                // An empty "duid" leads to the unknown_error toast instead of a request.
                if (duid != null && duid != "") {
                    // The loader is shown only once all checks pass. The failure callback, the
                    // response callback and the catch block below each hide it again.
                    main.showLoader()
                    try {
                        val obj = JSONObject()
                        obj.put("parama", duid)
                        obj.put("paramb", main.appSettings.parama)
                        obj.put("paramc", main.fbToken)
                        obj.put("paramd", main.appSettings.paramac)
                        // The limit and offset are sent as decimal strings. For example, the first
                        // page becomes "16" and "0" when pageSize is 16.
                        obj.put("parame", limit.toString())
                        obj.put("paramf", offset.toString())
                        val cipher = main.encryptor
                        val requestBytes = cipher!!.encrypt(obj.toString())
                        // The request body is the hex text of the encrypted JSON, not the JSON
                        // itself.
                        val hexstr = appUtils.toHex(requestBytes!!)
                        val mApiInterface = main.apiInterface
                        val call = mApiInterface!!.fetchCategories(hexstr)
                        // enqueue returns at once. On Android, Retrofit runs these callbacks on
                        // the main thread, so they can touch views.
                        call.enqueue(object : Callback<CommonResponse?> {
                            override fun onFailure(call: Call<CommonResponse?>, t: Throwable) {
                                // A reply that comes after the user has left the screen is dropped.
                                if (view == null) return
                                (activity as MainActivity).hideLoader()
                                t.printStackTrace()
                                Toast.makeText(
                                    activity,
                                    getString(R.string.failure_error),
                                    Toast.LENGTH_LONG
                                ).show()
                            }

                            override fun onResponse(
                                call: Call<CommonResponse?>,
                                response: Response<CommonResponse?>
                            ) {
                                if (view == null) return
                                (activity as MainActivity).hideLoader()
                                // A reply with no body or no data field is routed to onFailure, so
                                // the user sees the same failure toast as for a network error.
                                var encrypted = response.body()?.data ?: return onFailure(call, HttpException(response))
                                var resStr = ""
                                try {
                                    resStr = String(
                                        (activity as MainActivity).decryptor!!.decrypt(encrypted),
                                        Charsets.UTF_8
                                    )
                                } catch (e: Exception) {
                                    // A decryption error also goes through onFailure rather than
                                    // being thrown out of the callback.
                                    return onFailure(call, e)
                                }
                                val dataRes =
                                    (activity as MainActivity).gson!!.fromJson<DataArDetails>(
                                        resStr,
                                        DataArDetails::class.java
                                    )
                                val msg =  dataRes.msg
                                // Throws if the reply has no flag. When flag is false, the
                                // server's msg is shown as a toast.
                                if(dataRes.flag!!) {
                                    totalCount = dataRes.parama!!.toInt()
                                    var responseCategories = dataRes.dataa!!
                                    // With no adapter yet, this is the first page, so the adapter
                                    // is created and attached. Otherwise the page is appended and
                                    // the bottom loading view is hidden.
                                    if (categoryAdapter == null) {
                                        categories = responseCategories
                                        categoryAdapter =
                                            CategoryAdapter(
                                                requireActivity()
                                                , categories!!
                                            )
                                        (requireView().findViewById(R.id.rvCategories) as RecyclerView).adapter = categoryAdapter

                                    } else {
                                        (requireView().findViewById(R.id.lv_itemload) as View).visibility = View.GONE
                                        // addAll changes the list that was passed to
                                        // CategoryAdapter's constructor, and notifyDataSetChanged
                                        // asks the grid to redraw.
                                        categories!!.addAll(responseCategories)
                                        categoryAdapter!!.notifyDataSetChanged()
                                    }
                                } else {
                                    Toast.makeText(
                                        activity,
                                        msg, Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        })

                    } catch (ex: Exception) {
                        (activity as MainActivity).hideLoader()
                        ex.printStackTrace()
                        Toast.makeText(
                            activity,
                            getString(R.string.failure_error),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else
                    Toast.makeText(
                        activity,
                        getString(R.string.unknown_error),
                        Toast.LENGTH_LONG
                    ).show()
            } else
                Toast.makeText(
                    activity,
                    getString(R.string.failure_error),
                    Toast.LENGTH_LONG
                ).show()
        } else {
            // The snackbar stays until the user acts on it, because LENGTH_INDEFINITE never times
            // out.
            var snackBar = Snackbar.make(
                requireView().findViewById<LinearLayout>(R.id.llCategory),
                getString(R.string.internet_error),
                Snackbar.LENGTH_INDEFINITE
            )

            snackBar.setAction(
                "RETRY"
            ) {
                // Retry repeats the same limit and offset, so a failed page is requested again
                // rather than skipped.
                loadCategories(limit,offset)
            }
            snackBar.setActionTextColor(Color.RED)
            var snackbarView: View = snackBar.getView()
            var snackTextView: TextView =
                snackbarView.findViewById<TextView>(R.id.snackbar_text)
            snackTextView.setTextColor(Color.YELLOW)

            snackBar.show()
        }
    }
    /**
     * When cartExpanded is 0, cartSmallHeight is subtracted from the bottom margin of the loading
     * view. Any other value adds it. Calls must alternate, or the margin drifts.
     */
    fun adjustLoadMargin(cartExpanded:Int){
        val bottomParams = (requireView().findViewById(R.id.lv_itemload) as View).layoutParams as LinearLayout.LayoutParams
        // For example, with a bottom margin of 40 and cartSmallHeight of 55.6, rounding gives 56.
        // Expanding sets the margin to 96, and collapsing brings it back to 40.
        if(cartExpanded == 0) {
            bottomParams.setMargins(
                bottomParams.leftMargin, bottomParams.topMargin, bottomParams!!.rightMargin,
                bottomParams!!.bottomMargin - Math.round((activity as MainActivity).cartSmallHeight)
            )
        }
        else {
            bottomParams.setMargins(
                bottomParams.leftMargin, bottomParams.topMargin, bottomParams!!.rightMargin,
                bottomParams!!.bottomMargin + Math.round((activity as MainActivity).cartSmallHeight)
            )
        }
        (requireView().findViewById(R.id.lv_itemload) as View).layoutParams = bottomParams
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Throws if paramn is null or not a number, and this happens before the first request is
        // made.
        pageSize = (activity as MainActivity).appSettings.paramn!!.toInt()

        val layoutManager = GridLayoutManager(requireActivity(), 2, GridLayoutManager.VERTICAL, false)
        var rvCategories = (requireView().findViewById(R.id.rvCategories) as RecyclerView)
        rvCategories.layoutManager = layoutManager
        // If the cart is already expanded when the view is created, the extra margin is added once
        // here.
        if ((activity as MainActivity).cartExpanded) {
            adjustLoadMargin(1)
        }
        // calling method
        // to get data in our list view.
        loadCategories(pageSize, START_OFFSET)
        var sNestedScrollView = requireView().findViewById<NestedScrollView>(R.id.nsvCategory)

        // load the next page once the list is scrolled to the bottom
        sNestedScrollView.setOnScrollChangeListener(CategoryListLoadMoreListener(this))



    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager adds the returned view to its
        // container.
        val view = inflater.inflate(R.layout.fragment_category,container,false)


        return view
    }

    override fun onClick(v: View) {
    }


}
