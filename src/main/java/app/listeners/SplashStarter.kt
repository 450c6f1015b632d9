/*
 * Plays the splash intro on the UI thread. It caches the RelativeLayout params of the logo and
 * name plate views in SplashActivity fields, reveals rlRevealWhite in a circle, posts
 * SplashDelayRunnable, and starts int animators with staggered delays. The name plate and spoon
 * listeners mutate the cached params frame by frame. The spoons are not started here; their growth
 * follows from the end of the centre ring animator.
 */
package app.listeners

import android.animation.ValueAnimator
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewAnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import com.sf.swipefood.Activity.SplashActivity
import com.sf.swipefood.R
import unnamed.LogoAnimationListener

class SplashStarter(val activity: SplashActivity) : Runnable {
    override fun run() {
        // run may be called from any thread, so all view reads and animator starts go through
        // runOnUiThread, which runs at once when already on the UI thread.
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                // The casts require each view to sit in a RelativeLayout. These params are cached
                // before any animator starts because NamePlateAnimator and LogoSpoonAnimator write
                // into them on each frame.
                activity.logoFaceParams = activity.findViewById<ImageView>(R.id.ivLogoFace)
                    .layoutParams as RelativeLayout.LayoutParams
                val logoCenterParams = activity.findViewById<ImageView>(R.id.ivLogoCenter)
                    .layoutParams as RelativeLayout.LayoutParams
                activity.logoCenterRingParams =
                    activity.findViewById<ImageView>(R.id.ivLogoCenterRing)
                        .layoutParams as RelativeLayout.LayoutParams
                activity.logoSpoonAParams =
                    activity.findViewById<ImageView>(R.id.ivLogoSpoonA)
                        .layoutParams as RelativeLayout.LayoutParams
                activity.logoSpoonBParams =
                    activity.findViewById<ImageView>(R.id.ivLogoSpoonB)
                        .layoutParams as RelativeLayout.LayoutParams
                activity.namePlateParams =
                    activity.findViewById<ImageView>(R.id.ivNamePlate)
                        .layoutParams as RelativeLayout.LayoutParams

                // Reveal centre in the view's own coordinates. right/2 and bottom/2 equal width/2
                // and height/2 when the view starts at its parent's left and top edges.
                val cx = activity.findViewById<RelativeLayout>(R.id.rlRevealWhite).right / 2
                val cy = activity.findViewById<RelativeLayout>(R.id.rlRevealWhite).bottom / 2

                // get the final radius for the clipping circle
                val finalRadius = Math.hypot(
                    activity.findViewById<RelativeLayout>(R.id.rlRevealWhite).width.toDouble(),
                    activity.findViewById<RelativeLayout>(R.id.rlRevealWhite).height.toDouble()
                ).toInt()

                // create the animator for this view (the start radius is zero)
                val anim = ViewAnimationUtils.createCircularReveal(
                    activity.findViewById<RelativeLayout>(R.id.rlRevealWhite),
                    cx,
                    cy,
                    0f,
                    finalRadius.toFloat()
                )


                activity.findViewById<RelativeLayout>(R.id.rlRevealWhite).visibility = View.VISIBLE
                anim.start()

                // Each dp size is converted to whole pixels with the display density. At density
                // 2.0 the logo is 700 px, the plate 300 px, the padding 36 px and the under-logo
                // gap 24 px.
                val logoSizeDp = 350F
                val logoSize = Math.round(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        logoSizeDp,
                        activity.resources.displayMetrics
                    )
                )

                val namePlateHeightDp = 150F
                val namePlateHeight = Math.round(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        namePlateHeightDp,
                        activity.resources.displayMetrics
                    )
                )

                val namePlatePaddingDp = 18F
                val namePlatePadding = Math.round(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        namePlatePaddingDp,
                        activity.resources.displayMetrics
                    )
                )

                val namePlateUnderLogoDp = 12F
                val namePlateUnderLogo = Math.round(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        namePlateUnderLogoDp,
                        activity.resources.displayMetrics
                    )
                )

                val handler = Handler(Looper.getMainLooper())
                val nextScreenRunnable = SplashDelayRunnable(activity)
                // SplashDelayRunnable fires 500 ms from now, independently of the animators below.
                // The centre ring ends at 700 + 800 = 1500 ms, and the spoons finish 600 ms later.
                handler.postDelayed(nextScreenRunnable, 500)
                val namePlateAnim = ValueAnimator.ofInt(0, namePlateHeight)
                namePlateAnim.duration = 900
                namePlateAnim.startDelay = 100
                // Scale maps the animated 0..namePlateHeight to 0..namePlateUnderLogo of extra
                // height. At density 2.0 it is 24 / 300 = 0.08, so the plate ends 36 + 24 = 60 px
                // tall with a top margin of 300 + 300 = 600 px.
                val namePlateScale = namePlateUnderLogo.toFloat() / namePlateHeight.toFloat()
                namePlateAnim.addUpdateListener(
                    NamePlateAnimator(
                        activity, namePlateHeight, namePlatePadding,
                        namePlateScale
                    )
                )
                namePlateAnim.start()
                val logoFaceAnim = ValueAnimator.ofInt(0, logoSize)
                logoFaceAnim.duration = 800
                logoFaceAnim.startDelay = 300
                logoFaceAnim.addUpdateListener(LogoAnimationListener(0, activity))
                logoFaceAnim.start()
                val logoCenterRingAnim = ValueAnimator.ofInt(0, logoSize)
                logoCenterRingAnim.duration = 800
                logoCenterRingAnim.startDelay = 700
                logoCenterRingAnim.addUpdateListener(LogoAnimationListener(1, activity))
                // As an end listener, LogoSpoonAnimator starts the spoon growth only after this
                // ring animation completes.
                logoCenterRingAnim.addListener(LogoSpoonAnimator(activity, logoSize))
                logoCenterRingAnim.start()
            }
        })
    }
}
