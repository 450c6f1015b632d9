/*
 * Views of the activity_location layout, looked up by id on each read. A missing id throws
 * NullPointerException, and a mismatched view class throws ClassCastException.
 */
package kotlinx.android.synthetic.main.activity_location

import android.app.Activity
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.skyfishjy.library.RippleBackground
import com.sf.swipefood.R

val Activity.tvPageTitle: TextView get() = findViewById(R.id.tvPageTitle)
/**
 * RippleBackground comes from the com.skyfishjy library, so the layout must declare that class for
 * this id.
 */
val Activity.rbLocation: RippleBackground get() = findViewById(R.id.rbLocation)
/**
 * Typed RelativeLayout although prefixed ll.
 */
val Activity.llLocation: RelativeLayout get() = findViewById(R.id.llLocation)
val Activity.ibBack: ImageButton get() = findViewById(R.id.ibBack)
val Activity.btnConfirmLocation: Button get() = findViewById(R.id.btnConfirmLocation)
/**
 * FloatingActionButton from the Material components library.
 */
val Activity.fabGps: FloatingActionButton get() = findViewById(R.id.fabGps)
val Activity.llDelNotAvailable: LinearLayout get() = findViewById(R.id.llDelNotAvailable)
val Activity.tvAddress: TextView get() = findViewById(R.id.tvAddress)
val Activity.rlLoader: RelativeLayout get() = findViewById(R.id.rlLoader)
val Activity.lvEmptyView: LinearLayout get() = findViewById(R.id.lvEmptyView)
