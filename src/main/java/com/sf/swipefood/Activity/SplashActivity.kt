/*
 * Picks and opens the screen that follows the splash. onCreate shows the splash layout and posts a
 * SplashStarter to the decor view, so it runs after layout. startNextScreen makes sure a "duid"
 * value is stored and reads the push token and the raw app_settings JSON. It starts MainActivity
 * when "aid" or "nid" is stored or "skip_login" is "true", and LoginActivity otherwise, handing on
 * six settings and the token as string extras before finishing.
 */
package com.sf.swipefood.Activity

import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import app.listeners.SplashStarter
import app.security.SecurityHelper
import com.google.firebase.iid.FirebaseInstanceId
import com.sf.swipefood.R
import org.json.JSONObject
import java.util.UUID

/**
 * Launcher: plays the logo animation (SplashStarter, once the views are laid out) and then, from
 * SplashDelayRunnable, opens MainActivity or LoginActivity with the app's settings as extras.
 */
class SplashActivity : AppCompatActivity() {
    lateinit var logoFaceParams: RelativeLayout.LayoutParams
    lateinit var logoCenterRingParams: RelativeLayout.LayoutParams
    lateinit var logoSpoonAParams: RelativeLayout.LayoutParams
    lateinit var logoSpoonBParams: RelativeLayout.LayoutParams
    lateinit var namePlateParams: RelativeLayout.LayoutParams

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        window.decorView.post(SplashStarter(this))
    }

    fun startNextScreen() {
        val appUtils = SecurityHelper()
        // Saved only when absent, so the same value is kept across launches.
        if (appUtils.readEncrypted(this, "duid") == null) {
            appUtils.saveEncrypted(this, "duid", UUID.randomUUID().toString())
        }
        var pushToken = ""
        try {
            // A null token also becomes "", so "com_data_g" is always a string.
            pushToken = FirebaseInstanceId.getInstance().token ?: ""
        } catch (e: IllegalStateException) {
            // Firebase is not set up in this process: go on without a push token.
            e.printStackTrace()
        }
        val settings = JSONObject(resources.openRawResource(R.raw.app_settings).bufferedReader().use { it.readText() })
        val loggedIn = appUtils.readEncrypted(this, "aid") != null || appUtils.readEncrypted(this, "nid") != null ||
                appUtils.readEncrypted(this, "skip_login") == "true"
        val i = Intent(this, if (loggedIn) MainActivity::class.java else LoginActivity::class.java)
        for (key in arrayOf("com_data_a", "com_data_b", "com_data_c", "com_data_d", "com_data_e", "adset")) {
            // JSONObject.get throws JSONException when app_settings lacks one of these keys.
            i.putExtra(key, settings.get(key).toString())
        }
        i.putExtra("com_data_g", pushToken)
        startActivity(i)
        finish()
    }
}
