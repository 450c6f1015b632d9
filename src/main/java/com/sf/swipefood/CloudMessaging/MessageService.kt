/*
 * Turns Firebase Cloud Messaging data messages into app broadcasts or system notifications,
 * depending on a status field. onMessageReceived parses the data map as JSON, fills defaults for a
 * missing link, image_url or status, and branches on status. Some statuses only broadcast, status
 * 4 notifies and broadcasts, and the rest notify, with an optional picture fetched by
 * ImageDownloadTask. showNotification builds a tappable notification that opens SplashActivity or
 * the link, registers the channel on Oreo and later, and vibrates for 500 ms.
 */
package com.sf.swipefood.CloudMessaging

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import app.security.SecurityHelper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.sf.swipefood.Activity.SplashActivity
import com.sf.swipefood.R
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Random

class MessageService : FirebaseMessagingService() {

    init{
        SecurityHelper()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            //receiving data by hashmap from firebase
            val data = remoteMessage.data
            // An empty data map gives a JSONObject of length 0, and the message is then ignored.
            val json = JSONObject(data)
            if (json.length() != 0) {
                // title and message are required: getString throws JSONException if either is
                // missing, and the catch below only logs it, so nothing is shown.
                val title = json.getString("title")
                var message = json.getString("message")
                var link = ""
                var imgUrl = ""
                // status defaults to 1 when absent, so a message without status only sends the
                // vefQueRes broadcast.
                var status = 1

                if (!json.isNull("link")) {
                    link = json.getString("link")
                }
                if (!json.isNull("image_url")) {
                    imgUrl = json.getString("image_url")
                }
                if(!json.isNull("status")){
                    // A non-numeric status makes toInt throw NumberFormatException, which is not a
                    // JSONException and so leaves this method.
                    status = json.getString("status").toInt()
                }
                // Only the literal %20 sequence becomes a space; other percent escapes stay as
                // they are.
                message = message.replace("%20", " ")

                //getting image by image url
                if(status == 1){
                    // Only statuses other than 1, 4, 0 and 420 reach the picture and plain
                    // branches, so image_url is ignored for those four.
                    sendBroadcast(Intent("vefQueRes"))
                } else if(status == 4){
                    showNotification(title, message, null, link, status)
                    sendBroadcast(Intent("orUpdt"))
                } else if(status == 0){
                    // status 0 shows nothing
                }else if(status==420){
                    // For 420 the message text travels as the msg extra of the vefRegReq
                    // broadcast.
                    val broadcast = Intent("vefRegReq")
                    broadcast.putExtra("msg", message)
                    sendBroadcast(broadcast)
                } else if (imgUrl != "") {
                    // get() waits, on this worker thread, for the download to finish before the
                    // notification is built. A failed download yields null, which gives a
                    // notification without a picture.
                    val picture = ImageDownloadTask(imgUrl).execute().get()
                    Handler(Looper.getMainLooper()).post {
                        showNotification(
                            title,
                            message,
                            picture,
                            link,
                            status
                        )
                    }
                } else {
                    showNotification(
                        title, message,
                        null,
                        link,
                        status
                    )
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun showNotification(
        title: String,
        messageBody: String,
        picture: Bitmap?,
        link: String,
        notificationType: Int
    ) {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        /**
         * add functionality for notification
         * @param link convert it to uri and open by action view
         */
        var intent = Intent(this, SplashActivity::class.java)
        // notification_type is carried only when there is no link. A non-empty link replaces the
        // whole intent, which drops this extra and the SplashActivity target.
        intent.putExtra("notification_type", notificationType)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (link != "") {
            val uri = Uri.parse(link)
            intent = Intent(Intent.ACTION_VIEW, uri)
            // These flags open the link's viewer in its own new task and keep it out of the
            // history stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        }
        // PendingIntent matching ignores extras, so each notification takes its own request code
        // and keeps its own notification_type. FLAG_ONE_SHOT allows one send, shared by the tap and
        // the Download action.
        val pendingIntent = PendingIntent.getActivity(this, Random().nextInt(), intent, PendingIntent.FLAG_ONE_SHOT)

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // The same channel id goes on the builder and on the channel created below. On Oreo and
        // later a notification whose channel does not exist is not shown.
        val channelId = "noti01"; // The id of the channel.

        val builder = NotificationCompat.Builder(this)
        builder.setSmallIcon(R.mipmap.ic_launcher)
        builder.setContentTitle(title)
        builder.setContentText(messageBody)
        builder.setAutoCancel(true)
        builder.setChannelId(channelId)
        builder.setSound(soundUri)
        builder.setContentIntent(pendingIntent)
        if (picture != null) {
            val style = NotificationCompat.BigPictureStyle()
            style.bigPicture(picture)
            builder.setStyle(style)
        }
        if (link != "") {
            // The Download action reuses the tap's pending intent, so both open the same link.
            val action = NotificationCompat.Action(R.mipmap.ic_launcher, "Download", pendingIntent)
            builder.addAction(action)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Since android Oreo notification channel is needed.
            val channelName = this.getString(R.string.app_name)
            val channel =
                NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }
        // IDs are drawn from the whole int range, so one still showing is not replaced.
        val notificationID = Random().nextInt()
        notificationManager.notify(notificationID, builder.build())

        //Vibrate when message comes
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(500)
        }
    }

    // Bitmap conversion and Asyntask
    class ImageDownloadTask(val imageUrl: String) :
        AsyncTask<String, Void, Bitmap>() {
        /**
         * The URL comes from the constructor, and the vararg parameter is not read. The result is
         * null for a bad URL, an I/O failure, or data BitmapFactory cannot decode.
         */
        override fun doInBackground(vararg strings: String): Bitmap? {
            try {
                val url = URL(imageUrl)
                val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
                connection.doInput = true
                connection.connect()
                val input: InputStream = connection.inputStream
                // use closes the stream after decoding, even if decoding throws.
                return input.use { BitmapFactory.decodeStream(it) }
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return null
        }
    }
}
