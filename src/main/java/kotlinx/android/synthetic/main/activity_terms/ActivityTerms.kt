/*
 * Views of the activity_terms layout, found by id on each read, including the WebView that the
 * terms page loads into; a missing id throws NullPointerException.
 */
package kotlinx.android.synthetic.main.activity_terms

import android.app.Activity
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.sf.swipefood.R

val Activity.ibBack: ImageButton get() = findViewById(R.id.ibBack)
val Activity.rlLoader: RelativeLayout get() = findViewById(R.id.rlLoader)
val Activity.lvEmptyView: LinearLayout get() = findViewById(R.id.lvEmptyView)
val Activity.wvTerms: WebView get() = findViewById(R.id.wvTerms)
val Activity.rlTerms: RelativeLayout get() = findViewById(R.id.rlTerms)
