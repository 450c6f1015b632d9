/*
 * Views of the activity_address layout as Activity extension properties. Each read runs
 * findViewById again, and an id missing from the current content view throws NullPointerException
 * on read.
 */
package kotlinx.android.synthetic.main.activity_address

import android.app.Activity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sf.swipefood.R

val Activity.rvAddress: RecyclerView get() = findViewById(R.id.rvAddress)
val Activity.tvPageTitle: TextView get() = findViewById(R.id.tvPageTitle)
val Activity.tvAddAddress: TextView get() = findViewById(R.id.tvAddAddress)
val Activity.rlLoader: RelativeLayout get() = findViewById(R.id.rlLoader)
val Activity.lvEmptyView: LinearLayout get() = findViewById(R.id.lvEmptyView)
/**
 * Typed as plain View, so callers get only View methods from it.
 */
val Activity.llAddress: View get() = findViewById(R.id.llAddress)
val Activity.ibBack: ImageButton get() = findViewById(R.id.ibBack)
