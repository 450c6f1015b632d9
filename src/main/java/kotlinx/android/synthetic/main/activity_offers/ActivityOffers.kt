/*
 * Views of the activity_offers layout, found again by id on each read; reading one while another
 * layout is shown throws NullPointerException.
 */
package kotlinx.android.synthetic.main.activity_offers

import android.app.Activity
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sf.swipefood.R

val Activity.rvOffers: RecyclerView get() = findViewById(R.id.rvOffers)
val Activity.tvPageTitle: TextView get() = findViewById(R.id.tvPageTitle)
val Activity.ibBack: ImageButton get() = findViewById(R.id.ibBack)
val Activity.rlLoader: RelativeLayout get() = findViewById(R.id.rlLoader)
val Activity.lvEmptyView: LinearLayout get() = findViewById(R.id.lvEmptyView)
/**
 * Typed RelativeLayout; the view with this id must be one, or reading throws ClassCastException.
 */
val Activity.llOffers: RelativeLayout get() = findViewById(R.id.llOffers)
