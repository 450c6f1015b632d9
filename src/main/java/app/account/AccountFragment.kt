/*
 * Shows the account screen: either a login prompt or the stored user details with a logout row, a
 * set of menu rows that open other activities, and a paged list of past orders. onViewCreated
 * reads the page size, picks the logged-in or logged-out layout from two encrypted keys, wires the
 * click and scroll listeners and calls reloadOrders. reloadOrders clears adapter and asks
 * loadOrders for the first page. The callback of loadOrders either replaces the list when adapter
 * is null or appends a page. The host must be MainActivity, which is cast on every use to reach
 * appUtils, appSettings, the crypto helpers, gson and the API interface.
 */
package app.account

import com.sf.swipefood.R
import com.sf.swipefood.Activity.MainActivity

class AccountFragment : androidx.fragment.app.Fragment(), android.view.View.OnClickListener {
    /**
     * Number of orders asked for per request. The default of 16 is always replaced in
     * onViewCreated before the first load.
     */
    @JvmField var pageSize: Int = 16
    /**
     * Set from parama of each successful reply. It is kept as a field so it stays available after
     * the callback returns.
     */
    @JvmField var totalCount: Int = 0
    /**
     * Holds every order loaded so far. It is replaced on a first page and grown with addAll on
     * later pages.
     */
    @JvmField var orderList: ArrayList<com.sf.swipefood.Connection.Model.DataDetails>? = null
    /**
     * Null means the next reply is treated as a first page. reloadOrders sets it to null, and the
     * first successful reply creates it.
     */
    var adapter: app.adapter.OrderAdapter? = null
    @JvmField var canLoad: Boolean = true
    /**
     * Offset used for the first page, so that paging starts from the top of the list.
     */
    companion object { const val NO_OFFSET = 0 }
    override fun onCreateView(
        inflater: android.view.LayoutInflater,
        container: android.view.ViewGroup?,
        savedInstanceState: android.os.Bundle?
    ): android.view.View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    /**
     * Runs after the layout is inflated, so requireView() is valid here. The login state is
     * checked before reloadOrders, and reloadOrders repeats the same check.
     */
    override fun onViewCreated(view: android.view.View, savedInstanceState: android.os.Bundle?) {
        // The page size comes from appSettings.paramn. It throws if that value or appSettings is
        // null, or if the value is not numeric.
        pageSize =  (activity as MainActivity).appSettings.paramn!!.toInt()
        // A span count of 1 in vertical orientation, not reversed, gives a single-column list.
        val mLayoutManager = androidx.recyclerview.widget.GridLayoutManager(requireActivity(), 1, android.widget.LinearLayout.VERTICAL, false)
        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvOrder).layoutManager = mLayoutManager
        // The user counts as logged out only when both "aid" and "nid" read as null. If either key
        // is present, the logged-in layout is shown.
        if( ((activity as MainActivity).appUtils.readEncrypted(requireActivity(), "aid") == null ) && ( (activity as MainActivity).appUtils.readEncrypted(requireActivity(), "nid") ==  null ) ) {//NOT LOGGED IN
            requireView().findViewById<android.widget.LinearLayout>(R.id.llLoginDetails).setVisibility(android.view.View.GONE)
            requireView().findViewById<android.widget.LinearLayout>(R.id.llLogout).setVisibility(android.view.View.GONE)
            requireView().findViewById<android.widget.TextView>(R.id.tvPastOrders).setVisibility(android.view.View.VISIBLE)
            requireView().findViewById<android.widget.LinearLayout>(R.id.llLogin).setVisibility(android.view.View.VISIBLE)
        } else {//LOGGED IN
            // The result of readEncrypted passes through toString(), so the text view always
            // receives a String, even when the stored value is absent.
            requireView().findViewById<android.widget.TextView>(R.id.tvUserName).text = (activity as MainActivity).appUtils.readEncrypted(requireActivity(), "user_name").toString()
            requireView().findViewById<android.widget.TextView>(R.id.tvMobileNo).text = (activity as MainActivity).appUtils.readEncrypted(requireActivity(), "user_number").toString()
            requireView().findViewById<android.widget.TextView>(R.id.tvEmailId).text = (activity as MainActivity).appUtils.readEncrypted(requireActivity(), "user_email").toString()
            requireView().findViewById<android.widget.LinearLayout>(R.id.llLoginDetails).setVisibility(android.view.View.VISIBLE)
            requireView().findViewById<android.widget.LinearLayout>(R.id.llLogout).setVisibility(android.view.View.VISIBLE)
            requireView().findViewById<android.widget.TextView>(R.id.tvPastOrders).setVisibility(android.view.View.GONE)
            requireView().findViewById<android.widget.LinearLayout>(R.id.llLogin).setVisibility(android.view.View.GONE)
        }
        // A new view starts at its layout margin, so the cart offset is added once with 1 and
        // never removed here. adjustLoadMargin must be called in matching 1/0 pairs to stay
        // balanced.
        if((activity as MainActivity).cartExpanded) adjustLoadMargin(1)//PUSHING ITEM LOAD VIEW AHEAD OF CART SMALL
        // Does nothing when logged out, so the past-orders text shown above stays visible.
        reloadOrders()
        requireView().findViewById<android.widget.LinearLayout>(R.id.llAddress).setOnClickListener(this)
        requireView().findViewById<android.widget.LinearLayout>(R.id.llOffers).setOnClickListener(this)
        requireView().findViewById<android.widget.LinearLayout>(R.id.llHelp).setOnClickListener(this)
        requireView().findViewById<android.widget.LinearLayout>(R.id.llPrivacy).setOnClickListener(this)
        requireView().findViewById<android.widget.LinearLayout>(R.id.llLogout).setOnClickListener(this)
        requireView().findViewById<android.widget.LinearLayout>(R.id.llLogin).setOnClickListener(this)
        requireView().findViewById<android.widget.LinearLayout>(R.id.llShare).setOnClickListener(this)
        // The fragment itself is handed to the scroll listener, which gets access to the public
        // paging fields.
        requireView().findViewById<androidx.core.widget.NestedScrollView>(R.id.nsvAccount).setOnScrollChangeListener(
            OrderListLoadMoreListener(this)
        )
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
    /**
     * Rows that open a plain screen only assign i and then fall through to the shared
     * copyExtras/startActivity at the end. Logout, login and share return early, and unknown ids
     * return before i is read, so the lateinit value is never read before it is set.
     */
    override fun onClick(view: android.view.View) {
        // Stays unassigned on the branches that return, which is allowed because they never reach
        // the read below.
        lateinit var i: android.content.Intent
        when(view.getId()) {
            R.id.llPrivacy-> i = android.content.Intent(activity, com.sf.swipefood.Activity.TermsActivity::class.java)
            R.id.llHelp-> i = android.content.Intent(requireActivity(), com.sf.swipefood.Activity.HelpActivity::class.java)
            R.id.llOffers-> i = android.content.Intent(requireActivity(), com.sf.swipefood.Activity.OffersActivity::class.java)
            R.id.llAddress-> i = android.content.Intent(requireActivity(), com.sf.swipefood.Activity.AddressActivity::class.java)
            R.id.llLogout-> {
                // Signs out of Firebase and deletes the five stored user keys. MainActivity then
                // starts LoginActivity with its own extras and finishes, so the main screen does
                // not stay in the back stack.
                com.google.firebase.auth.FirebaseAuth.getInstance().signOut()
                (activity as MainActivity).appUtils.removeEncrypted(requireActivity(), "aid")
                (activity as MainActivity).appUtils.removeEncrypted(requireActivity(), "nid")
                (activity as MainActivity).appUtils.removeEncrypted(requireActivity(), "user_name")
                (activity as MainActivity).appUtils.removeEncrypted(requireActivity(), "user_number")
                (activity as MainActivity).appUtils.removeEncrypted(requireActivity(), "user_email")
                // This local i shadows the outer lateinit one, so the code after when never uses
                // it.
                val i = android.content.Intent(activity, com.sf.swipefood.Activity.LoginActivity::class.java)
                (activity as MainActivity).appUtils.copyExtras(i, (activity as MainActivity).intent)
                (activity as MainActivity).startActivity(i)
                (activity as MainActivity).finish()
                return
            }
            R.id.llLogin-> {
                (activity as MainActivity).appUtils.removeEncrypted(requireActivity(), "skip_login")
                val i = android.content.Intent(activity, com.sf.swipefood.Activity.LoginActivity::class.java)
                (activity as MainActivity).appUtils.copyExtras(i, (activity as MainActivity).intent)
                (activity as MainActivity).startActivity(i)
                (activity as MainActivity).finish()
                return
            }
            R.id.llShare-> {
                // The configured share text is used as is when it is non-empty.
                var paramy = (activity as MainActivity).appSettings.paramy
                // Fall back to a default share text when none is configured
                if (paramy == null || paramy.equals("")) {
                    // The default text ends with a Play Store details link built from this app's
                    // package name, so it matches whichever build is installed.
                    paramy = "Hey, Order Food Online At " + getString(R.string.app_name) + " App Download From Google Play Store "
                    paramy += " \n Download Link : "
                    paramy += "\n" + "https://play.google.com/store/apps/details?id=" + (activity as MainActivity).applicationContext.packageName
                }
                val intent = android.content.Intent(android.content.Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(android.content.Intent.EXTRA_TEXT, paramy)
                // The chooser lets the user pick any app that accepts plain text, and it is titled
                // with the app name.
                startActivity(android.content.Intent.createChooser(intent, resources.getString(R.string.app_name)))
                return
            }
            else -> return
        }
        (activity as MainActivity).appUtils.copyExtras(i, (activity as MainActivity).intent)
        (activity as MainActivity).startActivity(i)
    }
    /**
     * Clearing adapter before the request makes the callback replace orderList rather than append
     * to it. No request is sent when logged out.
     */
    fun reloadOrders() {
        if( ((activity as MainActivity).appUtils.readEncrypted(requireActivity(), "aid") == null ) && ( (activity as MainActivity).appUtils.readEncrypted(requireActivity(), "nid") ==  null ) ) return
        adapter = null
        loadOrders(pageSize, NO_OFFSET)
    }
    /**
     * Gates, in order: the network check (failure shows a Snackbar with retry), collectRiskData
     * (failure shows a toast and sends nothing), then a non-empty "duid". Only after all three
     * pass is the loader shown and the request sent.
     */
    fun loadOrders(count: Int, offset: Int) {
        if((activity as MainActivity).appUtils.isNetworkConnected(requireActivity().applicationContext)) {
            if((activity as MainActivity).appUtils.collectRiskData(requireActivity().applicationContext, (activity as MainActivity).uiAds.dataa)) {
                val duid = (activity as MainActivity).appUtils.readEncrypted(
                    requireActivity(),
                    "duid"
                ).toString()
                // The value was already turned into a String by toString(), so the empty check is
                // the one that rejects a blank value.
                if ((duid == "" || duid == null)) {
                    android.widget.Toast.makeText(
                        activity,
                        getString(R.string.unknown_error),
                        android.widget.Toast.LENGTH_LONG
                    )
                        .show()
                    return
                } else {
                    (activity as MainActivity).showLoader()
                    // Covers building the JSON, the encryption, the hex step, creating the call
                    // and enqueue. The asynchronous reply is handled outside this block.
                    try {
                        var request = org.json.JSONObject()
                        request.put("parama", duid)
                        request.put("paramb", (activity as MainActivity).appSettings.parama)
                        request.put("paramc", (activity as MainActivity).fbToken)
                        request.put("paramd", (activity as MainActivity).appSettings.paramac)
                        // count and offset are sent as strings. For example, the first page with
                        // pageSize 16 sends "16" and "0".
                        request.put("parame", count.toString())
                        request.put("paramf", offset.toString())
                        // The request JSON is encrypted with encryptor and hex-encoded. The
                        // encrypt result is asserted non-null.
                        val hexRequest = (activity as MainActivity).appUtils.toHex(
                            (activity as MainActivity).encryptor!!.encrypt(
                                request.toString()
                            )!!
                        )
                        // Enqueued asynchronously, so loadOrders returns before either callback
                        // runs.
                        var mCall = (activity as MainActivity).apiInterface!!.fetchOrders(hexRequest)
                        mCall.enqueue(object :
                            retrofit2.Callback<com.sf.swipefood.Connection.Model.CommonResponse> {
                            override fun onResponse(
                                call: retrofit2.Call<com.sf.swipefood.Connection.Model.CommonResponse>,
                                response: retrofit2.Response<com.sf.swipefood.Connection.Model.CommonResponse>
                            ) {
                                // A reply that comes after the user has left the screen is dropped.
                                if (view == null) return
                                (activity as MainActivity).hideLoader()
                                // This callback runs after loadOrders has returned, so the
                                // try/catch around the request does not cover exceptions thrown
                                // here. An error status or a decrypt failure takes the failure path.
                                var encrypted = response.body()?.data ?: return onFailure(call, retrofit2.HttpException(response))
                                // A decrypt exception is routed to onFailure, so the user sees the
                                // same generic failure toast as for a network error.
                                val stringResponse = try {
                                    String( (activity as MainActivity).decryptor!!.decrypt(encrypted), Charsets.UTF_8 )
                                } catch (e: Exception) {
                                    return onFailure(call, e)
                                }
                                val jsonModel = (activity as MainActivity).gson!!.fromJson(
                                    stringResponse,
                                    com.sf.swipefood.Connection.Model.DataArDetails::class.java
                                )
                                // A null flag makes the !! throw. False takes the no-orders
                                // branch.
                                if (jsonModel.flag!!) {
                                    totalCount = jsonModel.parama!!.toInt()
                                    // Build an "item x count(unit)" summary for each order of every page
                                    for (i in jsonModel.dataa!!.indices) {
                                        // The four fields are comma-plus-space lists that must
                                        // line up by index. count, unit and amt need at least as
                                        // many entries as product, and every amt entry must parse
                                        // as an Int.
                                        val product = jsonModel.dataa!![i].paramn!!.split(
                                            ", "
                                        )
                                        val count = jsonModel.dataa!![i].paramo!!.split(
                                            ", "
                                        )
                                        val unit = jsonModel.dataa!![i].paramp!!.split(
                                            ", "
                                        )
                                        val amt = jsonModel.dataa!![i].paramq!!.split(
                                            ", "
                                        )
                                        var sp = ""
                                        // Example: product "Rice, Dal", count "2, 1", unit "1 kg,
                                        // 500 g", amt "3, 1". Index 0 gives "Rice x 2(1 kg)"
                                        // because 3 > 1. Index 1 adds ", Dal x 1" with no unit
                                        // because 1 is not above 1.
                                        for (j in 0..product.size - 1) {
                                            sp += if (sp == "") "" else ", "
                                            sp += product[j] + " x " + count[j]
                                            if (amt[j].toInt() > 1)
                                                sp += "(" + unit[j] + ")"
                                        }
                                        // The summary overwrites paramn in place, so the adapter
                                        // receives the formatted text and not the raw list.
                                        jsonModel.dataa!![i].paramn = sp
                                    }
                                    // A null adapter marks a first page: the list is replaced.
                                    // Otherwise the page is appended. reloadOrders clears the
                                    // adapter to force a replace.
                                    if (adapter == null) {
                                        orderList = jsonModel.dataa!!
                                        // The adapter is built on orderList, the same reference
                                        // that later pages are added to below.
                                        adapter = app.adapter.OrderAdapter(
                                            requireActivity(),
                                            orderList!!
                                        )
                                        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(
                                            R.id.rvOrder
                                        ).adapter = adapter
                                        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(
                                            R.id.rvOrder
                                        ).setVisibility(android.view.View.VISIBLE)
                                        requireView().findViewById<android.widget.TextView>(
                                            R.id.tvPastOrders
                                        ).setVisibility(android.view.View.GONE)
                                    } else {
                                        // A page that is not the first also hides the lv_itemload
                                        // view.
                                        val page = jsonModel.dataa
                                        requireView().findViewById<android.view.View>(
                                            R.id.lv_itemload
                                        ).setVisibility(android.view.View.GONE)
                                        // Grows the list handed to the adapter on the first page,
                                        // then tells the adapter to rebind everything.
                                        orderList!!.addAll(page!!)
                                        adapter!!.notifyDataSetChanged()
                                    }
                                } else {
                                    // When flag is false, the list is hidden and no_orders is
                                    // shown, even if earlier pages had been displayed. The
                                    // server's msg is shown as a toast.
                                    requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(
                                        R.id.rvOrder
                                    )
                                        .setVisibility(android.view.View.GONE)
                                    requireView().findViewById<android.widget.TextView>(
                                        R.id.tvPastOrders
                                    )
                                        .setVisibility(android.view.View.VISIBLE)
                                    requireView().findViewById<android.widget.TextView>(
                                        R.id.tvPastOrders
                                    ).text = activity!!.getString(R.string.no_orders)
                                    android.widget.Toast.makeText(
                                        activity,
                                        jsonModel.msg,
                                        android.widget.Toast.LENGTH_LONG
                                    ).show()
                                }
                            }

                            // Reached on a network or conversion failure, an error status or a reply
                            // that does not decrypt. The loader is hidden and a generic failure toast
                            // is shown.
                            override fun onFailure(
                                call: retrofit2.Call<com.sf.swipefood.Connection.Model.CommonResponse>,
                                t: Throwable
                            ) {
                                // Same rule as in onResponse: once the view is gone, the loader
                                // and the toast are skipped.
                                if (view == null) return
                                (activity as MainActivity).hideLoader()
                                t.printStackTrace()
                                android.widget.Toast.makeText(
                                    activity,
                                    getString(R.string.failure_error),
                                    android.widget.Toast.LENGTH_LONG).show()
                            }
                        })
                    } catch (ex2: Exception) {
                        (activity as MainActivity).hideLoader()
                        // Reached on a synchronous failure before the call is queued, so neither
                        // callback will run for this attempt.
                        ex2.printStackTrace()
                        android.widget.Toast.makeText(
                            activity,
                            getString(R.string.failure_error),
                            android.widget.Toast.LENGTH_LONG).show()
                    }
                }
            } else {
                // collectRiskData returned false, so no request was built and the loader was never
                // shown.
                android.widget.Toast.makeText(
                    activity,
                    getString(R.string.failure_error),
                    android.widget.Toast.LENGTH_LONG).show()
            }
        } else {
            // LENGTH_INDEFINITE keeps the bar on screen until the user acts on it or it is
            // replaced.
            var snackbar = com.google.android.material.snackbar.Snackbar.make(
                requireView().findViewById<android.widget.LinearLayout>(R.id.llAccount),
                getString(R.string.internet_error),
                com.google.android.material.snackbar.Snackbar.LENGTH_INDEFINITE
            )
                .setAction(
                    "RETRY",
                    object : android.view.View.OnClickListener {
                        override fun onClick(view: android.view.View) {
                            // The retry repeats the same count and offset, so a failed later page
                            // is retried as that same page and not as the first.
                            loadOrders(
                                count,
                                offset
                            )
                        }
                    })
                .setActionTextColor(android.graphics.Color.RED)
            val snackbarView: android.view.View = snackbar.view
            val textView =
                snackbarView.findViewById<android.widget.TextView>(R.id.snackbar_text)
            // Colors the message text via the Material snackbar_text id. The action text is set to
            // red above.
            textView.setTextColor(android.graphics.Color.YELLOW)
            snackbar.show()
        }
    }
    /**
     * 0 subtracts the rounded cartSmallHeight from the bottom margin of lv_itemload, and any other
     * value adds it. For example, a bottom margin of 10 with a height of 48.4 becomes 58 after 1
     * and returns to 10 after a following 0.
     */
    fun adjustLoadMargin(cartExpanded:Int) {
        val params =  requireView().findViewById<android.view.View>(R.id.lv_itemload).layoutParams as android.widget.LinearLayout.LayoutParams
        if(cartExpanded == 0) {
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin - Math.round((activity as MainActivity).cartSmallHeight))
        } else {
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin + Math.round((activity as MainActivity).cartSmallHeight))
        }
        // The params are assigned back so that the view requests a new layout with the changed
        // margin.
        requireView().findViewById<android.view.View>(R.id.lv_itemload).layoutParams = params
    }
}
