/*
 * Handles a tap on a notification entry. The adapter is typed Any and cast to NotificationAdapter,
 * and the action follows a mode code fixed at construction. Mode 0 shows the item's image
 * (getParamd) in a cancelable dialog with a transparent background and reports event "3". Mode 1
 * reports "2" and opens the getParame link in an external viewer. Mode 2 only reports "5". Each
 * mode uses getParama as the notification id, so a null id throws before anything is reported, and
 * an unknown mode throws NullPointerException.
 */
package unnamed

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import app.adapter.NotificationAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.sf.swipefood.Activity.NotificationActivity
import com.sf.swipefood.R

class NotificationClickListener(
    private val mode: Int,
    private val position: Int,
    private val adapter: Any,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (mode) {
            0 -> {
                (adapter as NotificationAdapter).let { it ->
                    val notificationActivity: NotificationActivity = it.activity as NotificationActivity
                    // Both values are read before any UI is built, so a missing id or image URL
                    // throws here and no half-built dialog appears.
                    val notificationId = it.data[position].getParama()!!
                    val imageUrl = it.data[position].getParamd()!!

                    // The layout is inflated with a null parent, so the root's layout_ attributes
                    // are not applied. The dialog then sizes this view itself.
                    val viewDialogImage =
                        LayoutInflater.from(notificationActivity)
                            .inflate(R.layout.dialog_image_view, null)

                    // The builder and dialog go into the activity's fields and replace any earlier
                    // ones, so the activity keeps a handle on the dialog now on screen.
                    notificationActivity.dialogBuilder = AlertDialog.Builder(notificationActivity)
                    notificationActivity.dialogBuilder!!.setView(viewDialogImage)

                    val ivItemImage: ImageView = viewDialogImage.findViewById(R.id.ivItemImage)

                    // Glide loads the image asynchronously and shows img_no_data until it arrives.
                    // The dialog may therefore open with the placeholder showing.
                    // DiskCacheStrategy.ALL keeps both source and transformed data on disk, so
                    // reopening the same image avoids a network fetch.
                    Glide.with(notificationActivity)
                        .load(imageUrl)
                        .placeholder(R.drawable.img_no_data)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(ivItemImage)

                    notificationActivity.dialog = notificationActivity.dialogBuilder!!.create()
                    // A transparent window background removes the default dialog frame, so only
                    // the inflated layout is visible.
                    notificationActivity.dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    notificationActivity.dialog!!.setCancelable(true)
                    notificationActivity.dialog!!.show()

                    // The event is reported only after show() returns, so an exception while
                    // building the dialog means no "3" event is sent.
                    notificationActivity.reportNotificationEvent(notificationId, "3")
                }
            }
            1 -> {
                (adapter as NotificationAdapter).let { it ->
                    val notificationActivity: NotificationActivity = it.activity as NotificationActivity
                    // The click is reported before the launch is tried, so "2" is sent even when
                    // no app can open the link.
                    notificationActivity.reportNotificationEvent(it.data[position].getParama()!!, "2")
                    val browserIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(it.data[position].getParame())
                    )
                    // With NO_HISTORY the viewer leaves no back-stack entry once the user moves
                    // away. NEW_DOCUMENT together with MULTIPLE_TASK opens a new task on every tap
                    // instead of reusing one.
                    browserIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY or
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                    )
                    try {
                        notificationActivity.startActivity(browserIntent)
                    } catch (e: ActivityNotFoundException) {
                        // A missing handler is only logged, so the tap has no visible effect and
                        // does not crash.
                        e.printStackTrace()
                    }
                }
            }
            2 -> {
                (adapter as NotificationAdapter).let { it ->
                    val notificationActivity: NotificationActivity = it.activity as NotificationActivity
                    notificationActivity.reportNotificationEvent(it.data[position].getParama()!!, "5")
                }
            }
            else -> throw NullPointerException()
        }
    }
}
