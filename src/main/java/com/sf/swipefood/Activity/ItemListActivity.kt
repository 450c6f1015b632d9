/*
 * Shows one items list through ItemListAdapter. onCreate fills that list either from the home feed
 * passed in or, for a category, from paged server calls, and each path ends in mapCartCounts so
 * every row shows its cart quantity. Every server request is built by commonRequest, which first
 * checks the network, the risk data and the stored duid, and is then sent by send, which encrypts
 * it, shows the loader and decrypts the reply. cartDetails is shared state that each cart reply
 * replaces. apiInterface, encryptor and decryptor must be set in onCreate before any request.
 */
package com.sf.swipefood.Activity

import android.app.AlertDialog
import android.os.Bundle
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ItemListAdapter
import app.adapter.PriceAdapter
import app.crypto.AesCipher
import app.crypto.AesCipherKeyFirst
import app.security.SecurityHelper
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.sf.swipefood.Connection.Interface
import com.sf.swipefood.Connection.Model.CommonResponse
import com.sf.swipefood.Connection.Model.DataArDetails
import com.sf.swipefood.Connection.Model.DataDetails
import com.sf.swipefood.R
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The item list screen: page_type 0 shows the home feed's recommended items, 1 its trending items (both handed in
 * under "data"), 2 a category's items (id in "data", name in "param"), fetched page by page from serviced/apib.
 * Rows add to the cart as on the home tab; the counts come from the cart (com_data_f at start, then each reply).
 */
class ItemListActivity : AppCompatActivity() {

    /**
     * fetchCart runs this after a successful cart reply, before the row counts are remapped.
     */
    interface SuccessCallback {
        fun onSuccess()
    }

    var imageDialogBuilder: AlertDialog.Builder? = null
    var imageDialog: AlertDialog? = null
    lateinit var appUtils: SecurityHelper
    lateinit var gson: Gson
    lateinit var uiAds: DataArDetails
    lateinit var appSettings: DataArDetails
    lateinit var fbToken: String
    var apiInterface: Interface? = null
    var encryptor: AesCipherKeyFirst? = null
    var decryptor: AesCipher? = null
    /**
     * Holds the latest cart. It starts from the com_data_f extra, and each fetchCart reply
     * replaces it whole rather than merging into it.
     */
    var cartDetails: DataArDetails? = null
    /**
     * The only list the adapter shows. Category pages are appended to it, and its size is the
     * offset of the next page.
     */
    val items = ArrayList<DataDetails>()
    lateinit var itemAdapter: ItemListAdapter
    /**
     * The category's item count as reported by the server. It stays 0 until the first page
     * arrives, which keeps the scroll trigger off until then.
     */
    var total = 0
    /** True while a page of the category is on its way: scrolling asks for the next one only after it. */
    var pageLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item_list)
        appUtils = SecurityHelper()
        gson = Gson()
        uiAds = gson.fromJson(intent.getStringExtra("com_data_a"), DataArDetails::class.java)
        // The service is built from uiAds.data, so the com_data_a extra must parse and carry data
        // or the !! throws.
        apiInterface = appUtils.createService(this, uiAds.data!!)
        decryptor = AesCipher(intent.getStringExtra("com_data_b")!!, intent.getStringExtra("com_data_c")!!)
        encryptor = AesCipherKeyFirst(intent.getStringExtra("com_data_d")!!, intent.getStringExtra("com_data_e")!!)
        appSettings = gson.fromJson(intent.getStringExtra("adset"), DataArDetails::class.java)
        fbToken = intent.getStringExtra("com_data_g")!!
        cartDetails = gson.fromJson(intent.getStringExtra("com_data_f"), DataArDetails::class.java)
        hideLoader()
        itemAdapter = ItemListAdapter(this, items, Int.MAX_VALUE, 0)
        val rvItems = findViewById<RecyclerView>(R.id.rvItems)
        rvItems.layoutManager = GridLayoutManager(this, 1, RecyclerView.VERTICAL, false)
        rvItems.adapter = itemAdapter
        findViewById<ImageButton>(R.id.ibBack).setOnClickListener { finish() }
        val pageType = intent.getIntExtra("page_type", 0)
        if (pageType == 2) {
            findViewById<TextView>(R.id.tvPageTitle).text = intent.getStringExtra("param")
            // The bottom is reached once scrollY reaches the content height minus the viewport
            // height. For example, with 2000 of content and an 800 viewport it triggers at scrollY
            // 1200, and only while fewer than total items are held and no page is on its way.
            findViewById<NestedScrollView>(R.id.nsvItems).setOnScrollChangeListener(
                NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, _ ->
                    if (scrollY >= v.getChildAt(0).measuredHeight - v.measuredHeight && items.size < total && !pageLoading) loadCategoryItems()
                })
            // The first page is requested at once, with offset 0 because items is still empty.
            loadCategoryItems()
        } else {
            findViewById<TextView>(R.id.tvPageTitle).text =
                getString(if (pageType == 0) R.string.item_list_recommended else R.string.item_list_trending)
            val home = gson.fromJson(intent.getStringExtra("data"), DataArDetails::class.java)
            (if (pageType == 0) home?.datae else home?.datad)?.let { items.addAll(it) }
            if (items.isEmpty()) showEmptyView()
            // No server call is made on this path; the counts come from the cartDetails passed in.
            mapCartCounts()
        }
    }

    /** Same dispatch as MainActivity.handleSelection: "0" opens the price options, another price id updates the cart. */
    fun handleSelection(itemId: String?, priceKey: String?, action: String?, callback: SuccessCallback?, itemName: String?) {
        // A null priceKey does nothing. For "0", both itemId and itemName must be non-null.
        if (priceKey == null) return
        else if (priceKey != "0") fetchCart(itemId, priceKey, action, callback)
        else showItemPrices(itemId!!, itemName!!)
    }

    /** Reports an item event ("1" image opened, "2" full description opened); nothing reads the reply. */
    fun reportItemEvent(itemId: String?, event: String?) {
        if (itemId.isNullOrEmpty() || event.isNullOrEmpty()) return
        val request = commonRequest { reportItemEvent(itemId, event) } ?: return
        request.put("parame", itemId)
        request.put("paramf", event)
        // The call runs on a new thread through CallRunnable, with no loader and none of send's
        // reply handling.
        Thread(CallRunnable(apiInterface!!.reportItemEvent(appUtils.toHex(encryptor!!.encrypt(request.toString())!!)))).start()
    }

    private fun fetchCart(itemId: String?, priceKey: String?, action: String?, callback: SuccessCallback?) {
        // When offline, the snackbar's RETRY repeats this call with the same arguments.
        val request = commonRequest { fetchCart(itemId, priceKey, action, callback) } ?: return
        request.put("parame", itemId)
        request.put("paramf", priceKey)
        request.put("paramg", action)
        // The callback runs before mapCartCounts, so it sees the new cartDetails while the rows
        // still show the old counts.
        send(request, { apiInterface!!.fetchCart(it) }) { reply ->
            cartDetails = reply
            callback?.onSuccess()
            mapCartCounts()
        }
    }

    private fun showItemPrices(itemId: String, itemName: String) {
        val request = commonRequest { showItemPrices(itemId, itemName) } ?: return
        request.put("parame", itemId)
        send(request, { apiInterface!!.fetchPrices(it) }) { reply ->
            if (reply.dataa.isNullOrEmpty()) showEmptyView()
            else {
                val sheetDialog = BottomSheetDialog(this, R.style.SheetDialog)
                sheetDialog.setContentView(R.layout.sheet_item_price)
                sheetDialog.findViewById<TextView>(R.id.tvItemName)!!.text = itemName
                val rvItemPrice = sheetDialog.findViewById<RecyclerView>(R.id.rvItemPrice)!!
                rvItemPrice.layoutManager = GridLayoutManager(this, 1, RecyclerView.VERTICAL, false)
                rvItemPrice.adapter = PriceAdapter(this, reply.dataa!!, itemId)
                sheetDialog.show()
            }
        }
    }

    private fun loadCategoryItems() {
        val request = commonRequest { loadCategoryItems() } ?: return
        request.put("parame", appSettings.paramm)
        // The offset is the current item count: with 20 items held, the next page starts at 20.
        request.put("paramf", items.size.toString())
        // Every page sends the same category id, taken from the data extra.
        request.put("paramg", intent.getStringExtra("data"))
        // Set before sending so that scrolling during the call cannot ask for the same offset
        // again; onEnd clears it on either a reply or a failure.
        pageLoading = true
        send(request, { apiInterface!!.fetchCategoryItems(it) }, { pageLoading = false }) { reply ->
            total = reply.parama?.toIntOrNull() ?: 0
            reply.dataa?.let { items.addAll(it) }
            if (items.isEmpty()) showEmptyView()
            mapCartCounts()
        }
    }

    /** Sets each row's count (paraml) to the quantities the cart holds for that item, as MainActivity does. */
    private fun mapCartCounts() {
        for (item in items) {
            var count = 0
            // Adds up every cart line with the same item id. For example, two lines with parami 2
            // and 3 give a count of 5. Each matching parami must be a non-null integer string, or
            // this throws.
            cartDetails?.dataa?.forEach { if (it.parama == item.parama) count += it.parami!!.toInt() }
            item.paraml = count.toString()
        }
        // The whole list is redrawn because the count of any row may have changed.
        itemAdapter.notifyDataSetChanged()
    }

    /**
     * The four keys every request carries, after the same checks as the other screens; null when one fails. Offline,
     * the snackbar's RETRY calls retry, which asks again for the same request.
     */
    private fun commonRequest(retry: () -> Unit): JSONObject? {
        if (!appUtils.isNetworkConnected(applicationContext)) {
            // The snackbar stays until dismissed, and each offline attempt shows a new one.
            val snackbar = Snackbar.make(findViewById(R.id.llRoot), getString(R.string.internet_error), Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction("RETRY") { retry() }
            snackbar.setActionTextColor(android.graphics.Color.RED)
            snackbar.show()
            return null
        }
        if (!appUtils.collectRiskData(applicationContext, uiAds.dataa)) {
            Toast.makeText(this, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
            return null
        }
        // readEncrypted may return null, which toString turns into "null", so both values are
        // rejected.
        val duid = appUtils.readEncrypted(this, "duid").toString()
        if (duid == "" || duid == "null") {
            Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show()
            return null
        }
        val request = JSONObject()
        request.put("parama", duid)
        request.put("paramb", appSettings.parama)
        request.put("paramc", fbToken)
        request.put("paramd", appSettings.paramac)
        return request
    }

    /** onEnd runs once the reply or the failure has come, before either is handled. */
    private fun send(request: JSONObject, api: (String) -> Call<CommonResponse>, onEnd: () -> Unit = {}, onOk: (DataArDetails) -> Unit) {
        showLoader()
        api(appUtils.toHex(encryptor!!.encrypt(request.toString())!!)).enqueue(object : Callback<CommonResponse> {
            override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                hideLoader()
                // onEnd runs before the reply is decoded, so pageLoading is cleared even when the
                // reply turns out to be bad.
                onEnd()
                // A decryption or parse exception is sent to onFailure, which runs hideLoader and
                // onEnd again before the generic toast.
                val reply = try { gson.fromJson(String(decryptor!!.decrypt(response.body()?.data), Charsets.UTF_8), DataArDetails::class.java) } catch (e: Exception) { return onFailure(call, e) }
                // When the flag is false, only the server's msg is shown and onOk is skipped.
                if (reply.flag!!) onOk(reply)
                else Toast.makeText(this@ItemListActivity, reply.msg, Toast.LENGTH_LONG).show()
            }

            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                hideLoader()
                onEnd()
                Toast.makeText(this@ItemListActivity, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * These three helpers switch between the loader and the empty view so that at most one shows.
     * The safe calls (?.) skip a view the layout does not have.
     */
    fun hideLoader() {
        findViewById<RelativeLayout>(R.id.rlLoader)?.visibility = RelativeLayout.GONE
        findViewById<LinearLayout>(R.id.lvEmptyView)?.visibility = LinearLayout.GONE
    }

    fun showLoader() {
        findViewById<RelativeLayout>(R.id.rlLoader)?.visibility = RelativeLayout.VISIBLE
        findViewById<LinearLayout>(R.id.lvEmptyView)?.visibility = LinearLayout.GONE
    }

    fun showEmptyView() {
        findViewById<RelativeLayout>(R.id.rlLoader)?.visibility = RelativeLayout.GONE
        findViewById<LinearLayout>(R.id.lvEmptyView)?.visibility = LinearLayout.VISIBLE
    }
}
