/*
 * Runs once the animation it is attached to ends and grows the two spoon images in turn. Spoon A
 * goes from 0 to targetSize pixels square over 300 ms, and when that ends spoon B does the same.
 * Both write into layout params held by SplashActivity, which SplashStarter assigns before it
 * attaches this listener.
 */
package app.listeners

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.widget.ImageView
import com.sf.swipefood.Activity.SplashActivity
import com.sf.swipefood.R

class LogoSpoonAnimator(
    val activity: SplashActivity,
    val targetSize: Int
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        val anim = ValueAnimator.ofInt(0, targetSize)
        anim.duration = 300
        anim.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                activity.logoSpoonAParams.height = animation.animatedValue as Int
                activity.logoSpoonAParams.width = animation.animatedValue as Int
                // Writing layoutParams back makes the view lay out again at the new size on each
                // frame.
                activity.findViewById<ImageView>(R.id.ivLogoSpoonA).layoutParams =
                    activity.logoSpoonAParams
            }
        })
        // Spoon B's animator is created only in this end callback, so B starts after A is full
        // size, 600 ms in total.
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                val anim = ValueAnimator.ofInt(0, targetSize)
                anim.duration = 300
                anim.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                    override fun onAnimationUpdate(animation: ValueAnimator) {
                        activity.logoSpoonBParams.height = animation.animatedValue as Int
                        activity.logoSpoonBParams.width = animation.animatedValue as Int
                        activity.findViewById<ImageView>(R.id.ivLogoSpoonB).layoutParams =
                            activity.logoSpoonBParams
                    }
                })
                anim.start()
            }
        })
        anim.start()
    }
}
