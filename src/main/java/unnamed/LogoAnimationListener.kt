/*
 * Animates the splash logo's size: on each animator frame it writes the current Int value into
 * both height and width of one SplashActivity layout params object, mode 0 for the face image and
 * mode 1 for the center ring, then assigns the params back to the view so it is laid out again.
 */
package unnamed

import android.animation.ValueAnimator
import android.widget.ImageView
import android.widget.RelativeLayout
import com.sf.swipefood.Activity.SplashActivity
import com.sf.swipefood.R

class LogoAnimationListener(val mode: Int,
                            val activity: SplashActivity): ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator?) {
        when (mode) {
            0 -> {
                val params: RelativeLayout.LayoutParams = activity.logoFaceParams
                // animatedValue must be an Int, as from an Int animator; a Float value throws
                // ClassCastException.
                params.height = animation!!.animatedValue as Int
                activity.logoFaceParams.width = animation.animatedValue as Int
                val ivLogoFace: ImageView = activity.findViewById(R.id.ivLogoFace)
                // Assigning layoutParams again requests a new layout, which editing the shared
                // params object alone does not do.
                ivLogoFace.layoutParams = activity.logoFaceParams
            }

            1 -> {
                val params: RelativeLayout.LayoutParams = activity.logoCenterRingParams
                params.height = animation!!.animatedValue as Int
                activity.logoCenterRingParams.width = animation.animatedValue as Int
                val ivLogoCenterRing: ImageView = activity.findViewById(R.id.ivLogoCenterRing)
                ivLogoCenterRing.layoutParams = activity.logoCenterRingParams
            }

            else -> throw NullPointerException()
        }
    }
}
