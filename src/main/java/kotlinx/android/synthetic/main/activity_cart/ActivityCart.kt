/*
 * Each property calls findViewById on every read rather than caching, so callers in a loop repeat
 * the tree search. The declared type is cast on read: an id absent from the current layout throws
 * NullPointerException, and a view of another class throws ClassCastException. Several names also
 * exist in the sibling layout packages, so a file that star-imports more than one of them needs an
 * explicit import.
 */
package kotlinx.android.synthetic.main.activity_cart

import android.app.Activity
import android.widget.Button
import androidx.cardview.widget.CardView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import android.widget.RelativeLayout
import android.widget.TextView
import com.sf.swipefood.R

// The views of activity_cart that CartActivity uses, looked up by id.
val Activity.llCart: LinearLayout get() = findViewById(R.id.llCart)
val Activity.rvCart: RecyclerView get() = findViewById(R.id.rvCart)
val Activity.rvCartSuggetion: RecyclerView get() = findViewById(R.id.rvCartSuggetion)
val Activity.llSuggest: LinearLayout get() = findViewById(R.id.llSuggest)
val Activity.nsvCart: NestedScrollView get() = findViewById(R.id.nsvCart)
val Activity.llCartEmpty: LinearLayout get() = findViewById(R.id.llCartEmpty)
/**
 * Typed RelativeLayout despite the ll prefix; the cast on read follows the declared type.
 */
val Activity.llCartBottom: RelativeLayout get() = findViewById(R.id.llCartBottom)
/**
 * Same name as in activity_address, activity_location, activity_offers and, for ibBack,
 * activity_terms; the import decides which package's property is used.
 */
val Activity.tvPageTitle: TextView get() = findViewById(R.id.tvPageTitle)
val Activity.ibBack: ImageButton get() = findViewById(R.id.ibBack)
val Activity.tvAddAddress: TextView get() = findViewById(R.id.tvAddAddress)
/**
 * tvAddAddress and tvAddAddres are two distinct ids, and each getter finds only its own view.
 */
val Activity.tvAddAddres: TextView get() = findViewById(R.id.tvAddAddres)
val Activity.llAddAddress: LinearLayout get() = findViewById(R.id.llAddAddress)
val Activity.llSetAddress: LinearLayout get() = findViewById(R.id.llSetAddress)
val Activity.tvPersonName: TextView get() = findViewById(R.id.tvPersonName)
val Activity.tvAddress: TextView get() = findViewById(R.id.tvAddress)
val Activity.tvContactNumber: TextView get() = findViewById(R.id.tvContactNumber)
val Activity.tvAddressType: TextView get() = findViewById(R.id.tvAddressType)
val Activity.ivAddressType: ImageView get() = findViewById(R.id.ivAddressType)
val Activity.tvChangeAddress: TextView get() = findViewById(R.id.tvChangeAddress)
val Activity.llDelNotAvailable: LinearLayout get() = findViewById(R.id.llDelNotAvailable)
val Activity.etOfferCode: EditText get() = findViewById(R.id.etOfferCode)
val Activity.ivOfferLogo: ImageView get() = findViewById(R.id.ivOfferLogo)
val Activity.btnApplyOffer: Button get() = findViewById(R.id.btnApplyOffer)
val Activity.tvItemTotalMrp: TextView get() = findViewById(R.id.tvItemTotalMrp)
val Activity.tvItemTotalDis: TextView get() = findViewById(R.id.tvItemTotalDis)
val Activity.tvCouponDis: TextView get() = findViewById(R.id.tvCouponDis)
val Activity.tvDeliveryCharge: TextView get() = findViewById(R.id.tvDeliveryCharge)
val Activity.tvTaxCharge: TextView get() = findViewById(R.id.tvTaxCharge)
val Activity.tvGrandTot: TextView get() = findViewById(R.id.tvGrandTot)
val Activity.tvAmount: TextView get() = findViewById(R.id.tvAmount)
val Activity.btnConfirmOrder: Button get() = findViewById(R.id.btnConfirmOrder)
val Activity.ivDial: ImageView get() = findViewById(R.id.ivDial)
val Activity.ivWp: ImageView get() = findViewById(R.id.ivWp)
/**
 * CardView here comes from androidx.cardview, unlike the framework widgets above.
 */
val Activity.cvExploreItem: CardView get() = findViewById(R.id.cvExploreItem)
