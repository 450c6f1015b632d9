/*
 * Builds the home screen from a server reply and loads further relevance pages on demand.
 * onViewCreated sets each section's layout manager and visibility from the appSettings switches,
 * then calls loadHomeData, which posts an encrypted, hex-encoded request and, on reply, decrypts
 * and parses it into homeData and fills the slider, recommend, category, trending and relevance
 * lists. loadPagedItems in the companion sends the same kind of request with count and start
 * added, and hands the reply to LoadMoreCallback. Both request paths check, in order, the network,
 * collectRiskData and a stored duid before anything is sent. The slider's autoSlideTask runs on
 * the main-thread handler, posted in onResume and removed in onPause.
 */
package app.account

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.CompositePageTransformer
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.sf.swipefood.Activity.ItemListActivity
import com.sf.swipefood.Activity.MainActivity
import com.sf.swipefood.Connection.Model.CommonResponse
import com.sf.swipefood.Connection.Model.DataArDetails
import com.sf.swipefood.Connection.Model.DataDetails
import com.sf.swipefood.R
import app.adapter.HomeCategoryAdapter
import app.adapter.ItemListAdapter
import app.adapter.SliderAdapter
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * Listens for clicks on the two "more" rows registered in onViewCreated; onClick maps them to
 * openItemList.
 */
class HomeFragment : Fragment(), View.OnClickListener {
    companion object {
        const val DEFAULT_INDEX = 0

        // Requests the next page of items starting at the given start.
        @JvmStatic fun loadPagedItems(f: HomeFragment, count: Int, start: Int) {
            // Three gates run in order, each with its own report: no network gives an indefinite
            // snackbar with a retry action, a false collectRiskData gives the failure toast, and a
            // missing duid gives the unknown-error toast.
            if ((f.activity as MainActivity).appUtils.isNetworkConnected(
                    f.requireActivity().applicationContext
                )
            ) {
                if ((f.activity as MainActivity).appUtils.collectRiskData(
                        f.requireActivity().applicationContext,
                        (f.activity as MainActivity).uiAds.dataa
                    )
                ) {
                    val duid = (f.activity as MainActivity).appUtils.readEncrypted(
                        f.requireActivity(), "duid"
                    ).toString()
                    // readEncrypted's result goes through toString(), and a null becomes the text
                    // "null" in Kotlin, so both that text and an empty string count as no stored
                    // duid.
                    if (duid == "" || duid == "null") {
                        Toast.makeText(
                            f.activity, f.getString(R.string.unknown_error), Toast.LENGTH_LONG
                        ).show()
                    } else {
                        (f.activity as MainActivity).showLoader()
                        // Anything thrown while building, encrypting or enqueueing the request
                        // lands in the catch, which hides the loader shown just above so it does
                        // not stay on screen.
                        try {
                            // The first four fields match the home request in loadHomeData; only
                            // parame and paramf are added for paging.
                            val param =
                                JSONObject().apply {
                                    put("parama", (f.activity as MainActivity).appSettings.parama)
                                    put("paramb", duid)
                                    put("paramc", (f.activity as MainActivity).fbToken)
                                    put("paramd", (f.activity as MainActivity).appSettings.paramac)
                                    // Count and start are sent as decimal strings; for example,
                                    // count 40 with start 20 goes out as "40" and "20".
                                    put("parame", count.toString())
                                    put("paramf", start.toString())
                                }
                            // Encrypted request payload, hex-encoded for the API
                            val hexRequest = (f.activity as MainActivity).appUtils.toHex(
                                f.activity.let { (it as MainActivity).encryptor!!.encrypt(param.toString())!! }
                            )
                            // enqueue returns at once, and this method does not hide the loader on
                            // the success path. From here on the reply goes to LoadMoreCallback,
                            // built with the same fragment.
                            f.activity.let { (it as MainActivity).apiInterface!!.fetchItemPage(hexRequest) }
                                .enqueue(LoadMoreCallback(f))
                        } catch (e: Exception) {
                            (f.activity as MainActivity).hideLoader()
                            e.printStackTrace()
                            Toast.makeText(
                                f.activity, f.getString(R.string.failure_error), Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } else {
                    // Reached when collectRiskData returns false; no request is sent and the
                    // loader is never shown.
                    Toast.makeText(
                        f.activity, f.getString(R.string.failure_error), Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                // The snackbar is anchored on the llHome layout, and LENGTH_INDEFINITE keeps it up
                // until the action is tapped or it is dismissed.
                Snackbar.make(
                    f.requireView().findViewById<LinearLayout>(R.id.llHome),
                    f.getString(R.string.internet_error),
                    Snackbar.LENGTH_INDEFINITE
                ).apply {
                    // The retry action gets the same fragment, count and start as this call.
                    setAction("RETRY", PagedItemsRetryListener(f, count, start))
                    setActionTextColor(Color.RED)
                    val snackbarView = this.view
                    snackbarView.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.YELLOW)
                    show()
                }
            }
        }
    }

    @JvmField var relevanceList: ArrayList<DataDetails>? = null
    /**
     * trendingList and recommendList hold the same list objects that their adapters were built
     * with in onResponse.
     */
    var trendingList: ArrayList<DataDetails>? = null
    var recommendList: ArrayList<DataDetails>? = null
    var relevanceAdapter: ItemListAdapter? = null
    var recommendAdapter: ItemListAdapter? = null
    var trendingAdapter: ItemListAdapter? = null
    /**
     * Last parsed home reply, replaced on each successful response. openItemList serializes it
     * whole, so before the first reply it goes out as Gson's "null".
     */
    var homeData: DataArDetails? = null

    /**
     * Bound to the main looper, so autoSlideTask runs on the UI thread where it may touch the
     * slider's views.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * Null until a reply fills the slider, so onResume and onPause do nothing with it before then.
     */
    @JvmField var autoSlideTask: Runnable? = null
    /**
     * Set from the home reply's parama together with the first relevance page.
     */
    @JvmField var totalCount = 0
    /**
     * Defaults to 20 but is overwritten in onViewCreated from appSettings.paramm, the same setting
     * the relevance adapter gets as its third argument.
     */
    @JvmField var pageSize = 20
    @JvmField var canLoad = true

    /**
     * Sends the home request without count or start, using the same gates as loadPagedItems. It is
     * called from onViewCreated and from the retry action of its own snackbar.
     */
    fun loadHomeData() {
        if ((activity as MainActivity).appUtils.isNetworkConnected(
                requireActivity().applicationContext
            )
        ) {
            if ((activity as MainActivity).appUtils.collectRiskData(
                    requireActivity().applicationContext,
                    (activity as MainActivity).uiAds.dataa
                )
            ) {
                val duid = (activity as MainActivity).appUtils.readEncrypted(
                    requireActivity(), "duid"
                ).toString()

                if (duid == "" || duid == "null") {
                    Toast.makeText(
                        activity, getString(R.string.unknown_error), Toast.LENGTH_LONG
                    ).show()
                } else {
                    (activity as MainActivity).showLoader()
                    try {
                        // Only the four base fields are sent; paging fields belong to
                        // loadPagedItems.
                        val param =
                            JSONObject().apply {
                                put("parama", (activity as MainActivity).appSettings.parama)
                                put("paramb", duid)
                                put("paramc", (activity as MainActivity).fbToken)
                                put("paramd", (activity as MainActivity).appSettings.paramac)
                            }
                        // Encrypted request payload, hex-encoded for the API
                        val hexRequest = (activity as MainActivity).appUtils.toHex(
                            (activity as MainActivity).encryptor!!.encrypt(param.toString())!!
                        )
                        (activity as MainActivity).apiInterface!!.fetchHome(hexRequest).enqueue(object : Callback<CommonResponse> {
                            // Retrofit's enqueue delivers this on the Android main thread, so
                            // views can be updated directly here.
                            override fun onResponse(
                                call: Call<CommonResponse>,
                                response: Response<CommonResponse>
                            ) {
                                // A reply that comes after the user has left the screen is dropped.
                                if (view == null) return
                                (activity as MainActivity).hideLoader()

                                // A missing body or data field is turned into an HttpException
                                // built from the response and routed to onFailure. Because
                                // onFailure returns Unit, the return also ends onResponse.
                                val body = response.body()?.data ?: return onFailure(call, HttpException(response))
                                // An error status or a reply that does not decrypt takes the
                                // failure path.
                                val json = try {
                                    // The decryptor yields bytes that are read as UTF-8 JSON text.
                                    String((activity as MainActivity).decryptor!!.decrypt(body), Charsets.UTF_8)
                                } catch (e: Exception) {
                                    return onFailure(call, e)
                                }

                                // Parsing replaces homeData even when flag turns out false.
                                homeData = (activity as MainActivity).gson.fromJson(json, DataArDetails::class.java)

                                // A true flag lays out the sections below; a false one shows the
                                // server's msg as a toast and changes no view.
                                if (homeData!!.flag!!) {
                                    // A section is shown only when its switch in appSettings is
                                    // "1" and the response holds a non-empty list for it.
                                    // Otherwise both its container and its list are set to GONE.
                                    if ((activity as MainActivity).appSettings.paramc.equals("1")
                                        && homeData!!.datab != null && homeData!!.datab!!.size > 0
                                    ) {
                                        // The slider path reads the datab list; the other sections
                                        // read datae, datac, datad and dataa.
                                        val previewList = homeData!!.datab!!
                                        val vpSlider = requireView().findViewById<ViewPager2>(R.id.vpTopSlider)
                                        val sliderAdapter = SliderAdapter(previewList)
                                        vpSlider.adapter = sliderAdapter
                                        // With clipping off on both padding and children,
                                        // neighbouring pages can draw beside the current one;
                                        // offscreenPageLimit 3 keeps pages on either side
                                        // attached.
                                        vpSlider.clipToPadding = false
                                        vpSlider.clipChildren = false
                                        vpSlider.offscreenPageLimit = 3
                                        // Child 0 of a ViewPager2 is its inner RecyclerView, so
                                        // this turns off the overscroll effect on the pages
                                        // themselves.
                                        vpSlider.getChildAt(0).overScrollMode = View.OVER_SCROLL_NEVER
                                        val compositePageTransformer = CompositePageTransformer().apply {
                                            // MarginPageTransformer adds a fixed 40 px gap between
                                            // pages, and DepthPageTransformer is applied after it
                                            // inside the same composite.
                                            addTransformer(MarginPageTransformer(40))
                                            addTransformer(DepthPageTransformer())
                                        }
                                        vpSlider.setPageTransformer(compositePageTransformer)
                                        // The task is only stored here; it is first posted by
                                        // onResume and removed by onPause.
                                        autoSlideTask = AutoSlideRunnable(this@HomeFragment, previewList)
                                        vpSlider.registerOnPageChangeCallback(TopSliderPageChangeCallback(this@HomeFragment))
                                        // The empty configure lambda leaves every tab without text
                                        // or icon, so the TabLayout gets one blank tab per slider
                                        // page.
                                        val tabLayoutMediator = TabLayoutMediator(requireView().findViewById(R.id.tlTopSlider),vpSlider){_,_->}
                                        tabLayoutMediator.attach()
                                        vpSlider.visibility = View.VISIBLE
                                        requireView().findViewById<TabLayout>(R.id.tlTopSlider).visibility = View.VISIBLE
                                    } else {
                                        requireView().findViewById<ViewPager2>(R.id.vpTopSlider).visibility = View.GONE
                                        requireView().findViewById<TabLayout>(R.id.tlTopSlider).visibility = View.GONE
                                    }

                                    // The recommend section passes paraml and 1 as the adapter's
                                    // last two arguments, whereas relevance passes paramm and 0.
                                    if ((activity as MainActivity).appSettings.paramk.equals("1")
                                        && homeData!!.datae != null && homeData!!.datae!!.size > 0
                                    ) {
                                        recommendList = homeData!!.datae
                                        recommendAdapter = ItemListAdapter(
                                            requireActivity(), recommendList!!, (activity as MainActivity).appSettings.paraml.toInt(), 1
                                        )
                                        requireView().findViewById<RecyclerView>(R.id.rvRecomendItem).adapter = recommendAdapter
                                        requireView().findViewById<LinearLayout>(R.id.llRecommend).visibility = View.VISIBLE
                                        requireView().findViewById<RecyclerView>(R.id.rvRecomendItem).visibility = View.VISIBLE
                                    } else {
                                        requireView().findViewById<LinearLayout>(R.id.llRecommend).visibility = View.GONE
                                        requireView().findViewById<RecyclerView>(R.id.rvRecomendItem).visibility = View.GONE
                                    }

                                    if ((activity as MainActivity).appSettings.paramf.equals("1")
                                        && homeData!!.datac != null && homeData!!.datac!!.size > 0
                                    ) {
                                        // The category adapter is not kept in a field, unlike the
                                        // three item-list adapters.
                                        requireView().findViewById<RecyclerView>(R.id.rvTopCategories).adapter = HomeCategoryAdapter(requireActivity(), homeData!!.datac!!)
                                        requireView().findViewById<LinearLayout>(R.id.llTopCat).visibility = View.VISIBLE
                                        requireView().findViewById<RecyclerView>(R.id.rvTopCategories).visibility = View.VISIBLE
                                    } else {
                                        requireView().findViewById<LinearLayout>(R.id.llTopCat).visibility = View.GONE
                                        requireView().findViewById<RecyclerView>(R.id.rvTopCategories).visibility = View.GONE
                                    }

                                    if ((activity as MainActivity).appSettings.paramd.equals("1")
                                        && homeData!!.datad != null && homeData!!.datad!!.size > 0
                                    ) {
                                        // Same rule as the recommend section, keyed on paramd and
                                        // datad, with parame as the adapter's third argument.
                                        trendingList = homeData!!.datad
                                        trendingAdapter = ItemListAdapter(
                                            requireActivity(), trendingList!!, (activity as MainActivity).appSettings.parame.toInt(), 1
                                        )
                                        requireView().findViewById<RecyclerView>(R.id.rvTrending).adapter = trendingAdapter
                                        requireView().findViewById<LinearLayout>(R.id.llTrending).visibility = View.VISIBLE
                                        requireView().findViewById<RecyclerView>(R.id.rvTrending).visibility = View.VISIBLE
                                    } else {
                                        requireView().findViewById<LinearLayout>(R.id.llTrending).visibility = View.GONE
                                        requireView().findViewById<RecyclerView>(R.id.rvTrending).visibility = View.GONE
                                    }

                                    // There is no else branch here. A missing or empty dataa
                                    // leaves rvRelevance and totalCount as they were.
                                    homeData!!.dataa?.let {
                                        // A reply whose dataa is empty keeps any earlier
                                        // relevanceList and relevanceAdapter.
                                        if (it.size > 0) {
                                            relevanceList = it
                                            // totalCount is parsed from the response's parama. It
                                            // is only updated together with a non-empty first
                                            // relevance page.
                                            totalCount = homeData!!.parama!!.toInt()
                                            // paramm is the same setting read into pageSize, so
                                            // the adapter and the paging size agree.
                                            relevanceAdapter = ItemListAdapter(
                                                requireActivity(), relevanceList!!, (activity as MainActivity).appSettings.paramm.toInt(), 0
                                            )
                                            requireView().findViewById<RecyclerView>(R.id.rvRelevance).adapter = relevanceAdapter
                                        }
                                    }
                                } else {
                                    // The message comes from the reply itself, not from string
                                    // resources.
                                    Toast.makeText(
                                        activity, homeData!!.msg, Toast.LENGTH_LONG
                                    ).show()
                                }
                            }

                            // Reached on transport errors and also directly from onResponse for
                            // bad bodies and failed decryption. The view check keeps a late reply
                            // from touching a destroyed layout.
                            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                                if (view == null) return
                                (activity as MainActivity).hideLoader()
                                t.printStackTrace()
                                Toast.makeText(
                                    activity, getString(R.string.failure_error), Toast.LENGTH_LONG
                                ).show()
                            }
                        })
                    } catch (e: Exception) {
                        (activity as MainActivity).hideLoader()
                        e.printStackTrace()
                        Toast.makeText(
                            activity, getString(R.string.failure_error), Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } else {
                Toast.makeText(
                    activity, getString(R.string.failure_error), Toast.LENGTH_LONG
                ).show()
            }
        } else {
            // Same anchor and colours as the snackbar in loadPagedItems; the retry runs
            // loadHomeData again, so every gate is checked once more.
            Snackbar.make(requireView().findViewById<LinearLayout>(R.id.llHome),
                getString(R.string.internet_error), Snackbar.LENGTH_INDEFINITE)
                .apply {
                    setAction("RETRY", object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            loadHomeData()
                        }
                    })
                    setActionTextColor(Color.RED)
                    view.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.YELLOW)
                    show()
                }
        }
    }

    /**
     * category becomes page_type: 0 from the recommend row, 1 from the trending row. The
     * activity's own extras are copied first, so the three putExtra calls below replace any extras
     * with the same keys.
     */
    fun openItemList(category: Int) {
        val intent = Intent(activity as MainActivity, ItemListActivity::class.java)
        (activity as MainActivity).appUtils.copyExtras(
            intent, (activity as MainActivity).intent
        )
        intent.putExtra("page_type", category)
        intent.putExtra("com_data_f", (activity as MainActivity).gson.toJson((activity as MainActivity).cartDetails))
        // The whole home reply goes along as JSON, so ItemListActivity receives every section's
        // list, not only the chosen one.
        intent.putExtra("data", (activity as MainActivity).gson.toJson(homeData))
        startActivity(intent)
    }

    /**
     * A cartExpanded of 0 subtracts cartSmallHeight from the bottom margin, and any other value adds it
     * back. Repeated calls with the same cartExpanded stack up, so calls have to alternate. Example: a
     * bottom margin of 0 and cartSmallHeight 56.4 gives -56, then 0 again.
     */
    fun adjustLoadMargin(cartExpanded: Int) {
        // The cast below requires lv_itemload to sit inside a LinearLayout; any other parent type
        // throws ClassCastException.
        val v = requireView().findViewById<View>(R.id.lv_itemload)
        val param = (v.layoutParams as LinearLayout.LayoutParams)
        if (cartExpanded == 0) {
            param.setMargins(
                param.leftMargin,
                param.topMargin,
                param.rightMargin,
                param.bottomMargin - Math.round((activity as MainActivity).cartSmallHeight)
            )
        } else {
            param.setMargins(
                param.leftMargin,
                param.topMargin,
                param.rightMargin,
                param.bottomMargin + Math.round((activity as MainActivity).cartSmallHeight)
            )
        }
        // Setting layoutParams again makes the view request a new layout, so the changed margin
        // takes effect.
        v.layoutParams = param
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Clears any pending post of the slide task so the slider does not advance while the
        // fragment is paused.
        autoSlideTask?.let { handler.removeCallbacks(it) }
    }

    override fun onResume() {
        super.onResume()
        // The first run comes 3000 ms after resuming.
        autoSlideTask?.let { handler.postDelayed(it, 3000) }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // toInt() throws NumberFormatException if paramm is not a decimal integer, so the setting
        // must hold digits only.
        pageSize = (activity as MainActivity).appSettings.paramm.toInt()

        // Visibility is first set from the switches alone, before any data arrives; onResponse may
        // later hide a section whose list comes back empty.
        if ((activity as MainActivity).appSettings.paramc.equals("1")) {
            requireView().findViewById<ViewPager2>(R.id.vpTopSlider).visibility = View.VISIBLE
            requireView().findViewById<TabLayout>(R.id.tlTopSlider).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ViewPager2>(R.id.vpTopSlider).visibility = View.GONE
            requireView().findViewById<TabLayout>(R.id.tlTopSlider).visibility = View.GONE
        }

        if ((activity as MainActivity).appSettings.paramk.equals("1")) {
            requireView().findViewById<RecyclerView>(R.id.rvRecomendItem).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvRecomendItem).layoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.HORIZONTAL, false)
        } else {
            requireView().findViewById<RecyclerView>(R.id.rvRecomendItem).visibility = View.GONE
        }

        if ((activity as MainActivity).appSettings.paramf.equals("1")) {
            requireView().findViewById<RecyclerView>(R.id.rvTopCategories).visibility = View.VISIBLE
            // In a horizontal grid the span count paramg is the number of rows the categories are
            // laid out in.
            requireView().findViewById<RecyclerView>(R.id.rvTopCategories).layoutManager =  GridLayoutManager(requireActivity(), (activity as MainActivity).appSettings.paramg.toInt(), GridLayoutManager.HORIZONTAL, false)
        } else {
            requireView().findViewById<RecyclerView>(R.id.rvTopCategories).visibility = View.GONE
        }

        if ((activity as MainActivity).appSettings.paramd.equals("1")) {
            requireView().findViewById<RecyclerView>(R.id.rvTrending).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvTrending).layoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.HORIZONTAL, false)
        } else {
            requireView().findViewById<RecyclerView>(R.id.rvTrending).visibility = View.GONE
        }

        // A one-span vertical grid lays out the relevance items in a single column.
        requireView().findViewById<RecyclerView>(R.id.rvRelevance).layoutManager =  GridLayoutManager(requireActivity(), 1, GridLayoutManager.VERTICAL, false)

        // loadHomeData runs after every layout manager is set, so the adapters it attaches go onto
        // RecyclerViews that are ready to lay out.
        loadHomeData()
        // The scroll listener receives this fragment; its loading of later pages goes through the
        // fields above and loadPagedItems.
        requireView().findViewById<NestedScrollView>(R.id.nsvHome).setOnScrollChangeListener(RelevanceListLoadMoreListener(this))
        requireView().findViewById<RelativeLayout>(R.id.rlMoreRecomend).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rlMoreTrending).setOnClickListener(this)
    }

    /**
     * Clicks from any other view id match no branch and do nothing.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.rlMoreRecomend-> {
                openItemList(0)
            }
            R.id.rlMoreTrending-> {
                openItemList(1)
            }
        }
    }
}
