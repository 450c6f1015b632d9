/*
 * A search screen that sends the typed key to the server one page at a time and shows the reply as
 * either a suggestion list or a result list. onViewCreated sets the page size, the layouts and the
 * listeners. The scroll listener and the text watcher get this fragment as an argument. The search
 * icon sets isSearching to true and asks for the first page. search checks its inputs, then
 * encrypts and hex-encodes a JSON request and enqueues it. The callback decrypts the reply and
 * either replaces or grows the list that isSearching selects, and showPanel switches the visible
 * panel.
 */
package app.account

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ItemListAdapter
import app.adapter.SearchAdapter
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

class SearchFragment : Fragment(), View.OnClickListener {

    /**
     * Stays null until the first suggestion reply that has rows. It is rebuilt on every reply for
     * offset 0.
     */
    var suggestionAdapter: SearchAdapter? = null

    /**
     * The list backing suggestionAdapter. A fresh reply swaps in a new list, and appendResults
     * grows the current one.
     */
    @JvmField var suggestionData:ArrayList<DataDetails>?=null
    /**
     * Built the same way as suggestionAdapter, but from search replies.
     */
    var resultAdapter: ItemListAdapter? = null
    @JvmField var resultData:ArrayList<DataDetails>?=null
    /**
     * The default of 16 is replaced in onViewCreated before any request is sent. The search icon
     * uses it as the limit, and it is passed on to ItemListAdapter.
     */
    @JvmField var pageSize = 16
    /**
     * Overwritten from the reply's parama on every reply whose flag is true.
     */
    @JvmField var totalCount = 0
    @JvmField var canLoad = true
    /**
     * Chooses both the endpoint and the target list. The callback reads it again when the reply
     * arrives, so it must stay unchanged until then.
     */
    @JvmField var isSearching=false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
}

    override fun onDestroyView() {
        super.onDestroyView()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Runs before any request, so the first page already uses the configured size.
        pageSize= (activity as MainActivity).appSettings.paramo.toInt()

        // A grid with one column makes both lists behave as plain vertical lists.
        requireView().findViewById<RecyclerView>(R.id.rvSearchSuggetion).layoutManager =
            GridLayoutManager(requireActivity(), 1, RecyclerView.VERTICAL, false)

        requireView().findViewById<RecyclerView>(R.id.rvSearchResult).layoutManager =
            GridLayoutManager(requireActivity(), 1, RecyclerView.VERTICAL, false)

        // An already expanded cart gets the same margin change that adjustLoadMargin(1) applies
        // later.
        if ((activity as MainActivity).cartExpanded) {
            adjustLoadMargin(1)
        }

        // Panel 0 stays visible until a reply with rows or an empty reply arrives.
        showPanel(0)

        requireView().findViewById<ImageView>(R.id.ivSearch).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivClear).setOnClickListener(this)
        requireView().findViewById<NestedScrollView>(R.id.nsvSearch).setOnScrollChangeListener(SearchListLoadMoreListener(this))
        requireView().findViewById<EditText>(R.id.etSearch).addTextChangedListener(SearchTextWatcher(this))
    }

    // Show/hide panels by state
    fun showPanel(panel: Int) {
        // Panels 0 and 1 hide only the scroll view and leave the two lists' own visibility as it
        // was. Panels 2 and 3 show exactly one list. Any other number changes nothing.
        when (panel) {
            0 -> { // DEFAULT
                requireView().findViewById<RelativeLayout>(R.id.rlStartSearch).visibility =
                    View.VISIBLE
                requireView().findViewById<NestedScrollView>(R.id.nsvSearch).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rlEmptySearch).visibility =
                    View.GONE
            }

            1 -> { // EMPTY
                requireView().findViewById<RelativeLayout>(R.id.rlStartSearch).visibility = View.GONE
                requireView().findViewById<NestedScrollView>(R.id.nsvSearch).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rlEmptySearch).visibility =
                    View.VISIBLE
            }

            2 -> { // LIST
                requireView().findViewById<RelativeLayout>(R.id.rlStartSearch).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rlEmptySearch).visibility =
                    View.GONE
                requireView().findViewById<NestedScrollView>(R.id.nsvSearch).visibility =
                    View.VISIBLE

                requireView().findViewById<RecyclerView>(R.id.rvSearchSuggetion)
                    .visibility = View.GONE

                requireView().findViewById<RecyclerView>(R.id.rvSearchResult)
                    .visibility = View.VISIBLE
            }

            3 -> { // SUGGESTIONS
                requireView().findViewById<RelativeLayout>(R.id.rlStartSearch).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rlEmptySearch).visibility =
                    View.GONE
                requireView().findViewById<NestedScrollView>(R.id.nsvSearch).visibility =
                    View.VISIBLE

                requireView().findViewById<RecyclerView>(R.id.rvSearchSuggetion)
                    .visibility = View.VISIBLE

                requireView().findViewById<RecyclerView>(R.id.rvSearchResult)
                    .visibility = View.GONE

            }
        }
    }

    /**
     * Hides the loading row, then adds the rows to the list chosen by isSearching and redraws that
     * whole list. The adapter and list for that mode must already exist, or the !! throws. search
     * calls this only when the matching adapter is non-null and the offset is not DEFAULT_FLAG.
     */
    fun appendResults(data:ArrayList<DataDetails>) {
        requireView().findViewById<View>(R.id.lv_itemload).visibility = View.GONE
        if (isSearching){
            resultData!!.addAll(data)
            resultAdapter!!.notifyDataSetChanged()
        }else{
            suggestionData!!.addAll(data)
            suggestionAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Sends one page of results for key. While isSearching is true it calls search and fills the
     * result list; otherwise it calls fetchSuggestions and fills the suggestion list. Callers must
     * therefore set isSearching before calling.
     */
    fun search(limit:Int,offset:Int,key:String) {
        // Each early return leaves the request unsent and shows either the failure toast or the
        // error toast. With no network the method skips to the snackbar branch instead.
        var appUtils = (activity as MainActivity).appUtils
        var appContext = requireActivity().applicationContext
        if (appUtils.isNetworkConnected(appContext)) {
            if (!appUtils.collectRiskData(appContext, (activity as MainActivity).uiAds.dataa)) {
                Toast.makeText(activity, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
                return
            }
            val duid=appUtils.readEncrypted(requireActivity(),"duid").toString()
            if (duid=="" || duid.equals(null))
            {
                Toast.makeText(activity, getString(R.string.unknown_error), Toast.LENGTH_LONG).show()
                return
            }
            if (key=="" || key.equals(null))
            {
                Toast.makeText(activity, getString(R.string.unknown_error), Toast.LENGTH_LONG).show()
                return
            }
            (activity as MainActivity).showLoader()
            try {
                // limit and offset go out as text. For example, the first search with a page size
                // of 16 sends parame "16" and paramf "0".
                val jObject = JSONObject()
                jObject.put("parama", duid)
                jObject.put("paramb", (activity as MainActivity).appSettings.parama)
                jObject.put("paramc", (activity as MainActivity).fbToken)
                jObject.put("paramd", (activity as MainActivity).appSettings.paramac)
                jObject.put("parame", limit.toString())
                jObject.put("paramf", offset.toString())
                jObject.put("paramg", key)
                // The encrypted body is turned into hex by toHex before it is passed to either API
                // call.
                val body = (activity as MainActivity).encryptor!!.encrypt(jObject.toString())!!

                var request:Call<CommonResponse>?=null
                if (isSearching) {
                    request = (activity as MainActivity).apiInterface!!.search(appUtils.toHex(body))
                } else {
                    request = (activity as MainActivity).apiInterface!!.fetchSuggestions(appUtils.toHex(body))
                }
                request.enqueue(object : Callback<CommonResponse?> {
                    override fun onResponse(call: Call<CommonResponse?>, response: Response<CommonResponse?>) {
                        // A reply that comes after the user has left the screen is dropped.
                        if (view == null) return
                        (activity as MainActivity).hideLoader()
                        // A missing body or missing data is sent to onFailure wrapped in an
                        // HttpException, so the user sees the failure toast.
                        val encrypted=response.body()?.data ?: return onFailure(call, HttpException(response))
                        // If decryption throws, the reply takes the failure path.
                        var json=""
                        try {
                             json = (activity as MainActivity).decryptor!!.decrypt(encrypted).toString(Charsets.UTF_8)
                        }catch (ex:Exception){
                             return onFailure(call, ex)
                        }
                        // When flag is false, only the server's msg is shown, and both lists and
                        // panels stay as they are.
                        var res= (activity as MainActivity).gson!!.fromJson(json, DataArDetails::class.java)
                        val msg=res.msg
                        val flag=res.flag
                        // Offset DEFAULT_FLAG (0) is treated as a fresh query: the list and adapter
                        // are replaced. Any other offset appends to the existing list.
                        if(flag!!) {
                            // totalCount comes from the response's parama field.
                            totalCount = res.parama!!.toInt()
                            // A fresh list also happens when no adapter exists yet. For example, a
                            // first search at offset 0 with 16 rows builds a new adapter and shows
                            // panel 2. A later call at offset 16 that returns 10 rows appends
                            // them, for 26 rows.
                            if (isSearching) {
                                if (resultAdapter == null || offset == DEFAULT_FLAG) {
                                    resultData= res.dataa!!
                                    // An empty fresh reply shows panel 1, but it does not clear
                                    // the adapter already attached to the RecyclerView.
                                    if (resultData!!.size > 0) {
                                        resultAdapter = ItemListAdapter(activity!!, resultData!!, pageSize, DEFAULT_FLAG)
                                        requireView().findViewById<RecyclerView>(R.id.rvSearchResult).adapter = resultAdapter
                                        showPanel(2)
                                    } else {
                                        showPanel(1)
                                    }
                                } else {
                                    appendResults(res.dataa!!)
                                }
                            } else {
                                // Mirrors the result branch. The difference is that SearchAdapter
                                // gets 1 as its last argument and panel 3 is shown.
                                if (suggestionAdapter == null || offset == DEFAULT_FLAG) {
                                    suggestionData= res.dataa!!
                                    if (suggestionData!!.size > 0) {
                                        suggestionAdapter = SearchAdapter(activity!!, suggestionData!!, 1)
                                        requireView().findViewById<RecyclerView>(R.id.rvSearchSuggetion).adapter = suggestionAdapter
                                        showPanel(3)
                                    } else {
                                        showPanel(1)
                                    }
                                } else {
                                    appendResults(res.dataa!!)
                                }
                            }
                        }else{
                            // The lists are left as they were.
                            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                        }
                    }

                    // Also reached directly from onResponse, for a missing body or a decryption
                    // error.
                    override fun onFailure(call: Call<CommonResponse?>, t: Throwable) {
                        if (view == null) return
                        (activity as MainActivity).hideLoader()
                        t.printStackTrace()
                        Toast.makeText(activity, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
                    }
                })

            } catch (e: Exception) {
                (activity as MainActivity).hideLoader()
                // Catches errors thrown while the request is built or enqueued, such as a null
                // from encrypt hitting the !!. Errors after enqueue arrive in onFailure instead.
                e.printStackTrace()
                Toast.makeText(activity, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
            }
        } else {

            // The snackbar stays until its action is tapped. RETRY re-runs the same limit, offset
            // and key.
            val snackbar = Snackbar.make(requireView().findViewById<LinearLayout>(R.id.llSearch), getString(R.string.internet_error), Snackbar.LENGTH_INDEFINITE)
            // The retry reads isSearching when it is tapped, not when the snackbar was made.
            snackbar.setAction("RETRY", View.OnClickListener {
                search(limit, offset, key)
            })
            snackbar.setActionTextColor(Color.RED)
            val snackbarView = snackbar.view
            // Only the message text is recolored. The action text is set to red just above.
            val textView = snackbarView.findViewById<View>(R.id.snackbar_text) as TextView
            textView.setTextColor(Color.YELLOW)
            snackbar.show()
        }
    }

    /**
     * With 0 it subtracts the rounded cartSmallHeight from the loading row's bottom margin, and
     * with any other value it adds it. The change is relative to the current margin, so calls must
     * alternate to return to the start. For example, a margin of 10 with cartSmallHeight 48.4
     * becomes 58 after a call with 1, then 10 again after a call with 0. The row's layout params
     * must be LinearLayout.LayoutParams, or the cast throws.
     */
    fun adjustLoadMargin(cartExpanded: Int) {
        val load = requireView().findViewById<View>(R.id.lv_itemload)
        val params =  load.layoutParams as LinearLayout.LayoutParams
        if (cartExpanded  == 0) {
            params.setMargins(
                params.leftMargin,
                params.topMargin,
                params.rightMargin,
                params.bottomMargin - (Math.round((activity as MainActivity).cartSmallHeight))
            )
        } else {
            params.setMargins(
                params.leftMargin,
                params.topMargin,
                params.rightMargin,
                params.bottomMargin + Math.round((activity as MainActivity).cartSmallHeight)
            )
        }
        load.layoutParams = params
    }

    /**
     * Handles only the two icons registered in onViewCreated.
     */
    override fun onClick(view: View) {
        when(view.id) {
            R.id.ivSearch -> {
                // An empty field ends the click with no request sent.
                if (requireView().findViewById<EditText>(R.id.etSearch).text.toString().equals("") ||
                    requireView().findViewById<EditText>(R.id.etSearch).text.toString().equals(null))
                    return
                isSearching=true
                // Always asks for the first page at DEFAULT_FLAG, so the reply replaces the result
                // list instead of appending to it.
                search(pageSize,DEFAULT_FLAG,requireView().findViewById<EditText>(R.id.etSearch).text.toString())
                // Stops any fling in progress and returns to the top, so the new first page is
                // seen from its start.
                requireView().findViewById<NestedScrollView>(R.id.nsvSearch).fling(0)
                requireView().findViewById<NestedScrollView>(R.id.nsvSearch).smoothScrollTo(0, 0)
            }

            R.id.ivClear -> {
                // Only the text is cleared here. isSearching keeps its current value.
                requireView().findViewById<EditText>(R.id.etSearch).setText("")
                requireView().findViewById<EditText>(R.id.etSearch).setSelection(requireView().findViewById<EditText>(R.id.etSearch).length())
            }
        }
    }

    /**
     * Holds the shared constant used by search and onClick.
     */
    companion object {
        /**
         * Used both as the first offset and as the last argument to ItemListAdapter.
         */
        const val DEFAULT_FLAG = 0
    }
}
