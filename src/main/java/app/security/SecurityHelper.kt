/*
 * Stores app values encrypted in the "ntd" preferences file, gates screens on a stored login,
 * builds the signed Retrofit service and records device risk signals. saveEncrypted, readEncrypted
 * and removeEncrypted each open the same EncryptedSharedPreferences file on every call. The first
 * two also add an AES/GCM layer keyed from SignatureKeyProvider, so a saved value reads back only
 * through readEncrypted. checkLogin and collectRiskData build on that store: checkLogin looks for
 * "aid" or "nid", and collectRiskData appends JSON entries under "paramj" and "paramk". The class
 * keeps no state besides the hexDigits table, so its methods can be called in any order.
 */
package app.security

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Build
import android.util.Base64
import android.view.View
import android.widget.TextView

import app.net.auth.InterceptorConfig
import app.net.auth.SignatureInterceptor
import app.net.auth.SignatureKeyProvider

import com.google.android.material.snackbar.Snackbar
import com.sf.swipefood.Activity.LoginActivity
import com.sf.swipefood.Connection.Interface
import com.sf.swipefood.Connection.Model.DataDetails
import com.sf.swipefood.R

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.google.gson.GsonBuilder

import java.net.NetworkInterface
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.concurrent.TimeUnit

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import okhttp3.OkHttpClient

import org.json.JSONArray

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class SecurityHelper {
    interface Callback {
        fun onSuccess()
        fun onError()
    }
    fun readEncrypted(context: Context, key: String): Any? {
        val masterKeyBuilder = MasterKey.Builder(context)

        masterKeyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        val masterKey = masterKeyBuilder.build()
        val sharedPreferences = EncryptedSharedPreferences.create(
            context, "ntd", masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )

        // The whole map is scanned for an exact key match, so an absent key falls through to the
        // null return instead of throwing.
        val map = sharedPreferences.all
        val iv = SignatureKeyProvider().getSignatureKey(context)
        // The key and the IV both come from getSignatureKey, and saveEncrypted derives them the
        // same way; the two must stay in step, or every stored value fails to decrypt.
        val secretKey = SignatureKeyProvider().getSignatureKey(context)

        for ((storedKey, storedValue) in map) {
            if (storedKey == key) {
                val encrypted = Base64.decode(storedValue.toString(), Base64.DEFAULT)
                // Cipher.init accepts only 16, 24 or 32 UTF-8 bytes here. Any other length throws
                // InvalidKeyException to the caller.
                val skeySpec = SecretKeySpec(secretKey!!.toByteArray(StandardCharsets.UTF_8), "AES")
                val ivSpec = IvParameterSpec(iv!!.toByteArray(StandardCharsets.UTF_8))
                val c: Cipher = Cipher.getInstance("AES/GCM/NoPadding")
                c.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec)
                // GCM checks its tag here, so a value written under a different key or IV throws
                // instead of returning garbage.
                val originalBytes = c.doFinal(encrypted)

                val value = String(originalBytes, StandardCharsets.UTF_8)
                // A hit is always returned as a String, whatever type was passed to saveEncrypted,
                // because that method stores value.toString().
                return value
            }
        }
        return null
    }

    fun saveEncrypted(context: Context, key: String, value: Any) {
        val masterKeyBuilder = MasterKey.Builder(context)

        masterKeyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        val masterKey = masterKeyBuilder.build()
        val sharedPreferences = EncryptedSharedPreferences.create(
            context, "ntd", masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )

        val iv = SignatureKeyProvider().getSignatureKey(context)
        val secretKey = SignatureKeyProvider().getSignatureKey(context)
        val sharedPreferencesEditor = sharedPreferences.edit()

        val skeySpec = SecretKeySpec(secretKey!!.toByteArray(StandardCharsets.UTF_8), "AES")
        val ivSpec = IvParameterSpec(iv!!.toByteArray(StandardCharsets.UTF_8))
        val cipher: Cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec)
        // Any value is flattened with toString(), so numbers and booleans come back from
        // readEncrypted as their text form.
        val encryptedBytes = cipher.doFinal(value.toString().toByteArray(StandardCharsets.UTF_8))
        // Base64.DEFAULT may insert line breaks, and the matching decode in readEncrypted accepts
        // them.
        val encoded = Base64.encodeToString(encryptedBytes, Base64.DEFAULT)

        // commit() writes synchronously, so a readEncrypted call right after this sees the new
        // value.
        sharedPreferencesEditor
            .putString(key, encoded)
            .commit()
    }

    fun showSnackbar(context: Context, view: View, msg: String, color: Int) {
        val snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_LONG)
        val sbView = snackbar.view
        val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
        // Codes 0 to 3 pick white, yellow, red and green; any other code leaves the Snackbar's
        // default text color.
        if (color == 0) textView.setTextColor(Color.WHITE)
        else if (color == 1) textView.setTextColor(Color.YELLOW)
        else if (color == 2) textView.setTextColor(Color.RED)
        else if (color == 3) textView.setTextColor(Color.GREEN)

        snackbar.show()
    }

    fun checkLogin(
        activity: Activity,
        incomingView: View,
        incomingIntent: Intent
    ): Boolean {


        val aid = readEncrypted(activity, "aid")


        // The "nid" lookup runs only when "aid" is missing, and either key alone counts as logged
        // in.
        if (aid == null && readEncrypted(activity, "nid") == null) {


            val snackbar = Snackbar.make(incomingView, activity.getString(R.string.login_error), Snackbar.LENGTH_INDEFINITE)
            // Navigation happens only when the user taps the action. Until then the method has
            // already returned false and the indefinite Snackbar stays on screen.
            snackbar.setAction("Login", View.OnClickListener {

                removeEncrypted(activity, "skip_login")

                val mainIntent = Intent(activity, LoginActivity::class.java)

                // The incoming extras are carried over so LoginActivity receives the same values
                // the gated screen was opened with.
                copyExtras(mainIntent, incomingIntent)

                activity.startActivity(mainIntent)
                // Finishing the gated activity keeps it from remaining behind the login screen.
                activity.finish()
            })

            snackbar.setActionTextColor(Color.RED)
            val sbView = snackbar.view
            val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
            textView.setTextColor(Color.YELLOW)
            snackbar.show()

            return false
        } else return true
    }

    fun removeEncrypted(context: Context, key: String) {
        val masterKeyBuilder = MasterKey.Builder(context)

        masterKeyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        val masterKey = masterKeyBuilder.build()
        val sharedPreferences = EncryptedSharedPreferences.create(
            context, "ntd", masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )


        val sharedPreferencesEditor = sharedPreferences.edit()
        // Removing a key that is not stored leaves the file unchanged.
        sharedPreferencesEditor.remove(key).commit()
    }

    val hexDigits = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')
    /**
     * Each byte becomes two lowercase digits, high nibble first. Byte 0xAB is -85 as a signed
     * Kotlin Byte; masking with 0xFF gives 171, 171 shr 4 is 10 ('a') and 171 and 0x0F is 11
     * ('b'), giving "ab". An empty array gives "".
     */
    fun toHex(buf: ByteArray): String {
        val result = CharArray(2 * buf.size)
        var i = 0
        var j = 0
        while (j < buf.size) {
            val byteHex: Int = 0xFF and buf[j].toInt()
            result[i++] = hexDigits[byteHex shr 4]
            result[i++] = hexDigits[0x0F and byteHex]
            j += 1
        }
        return String(result)
    }

    fun fromHex(input: String): ByteArray? {
        // Input shorter than two characters, including "", yields null rather than an empty array.
        if (input.length < 2) return null
        // Integer division drops an odd trailing character: "abc" has length 3, so one byte is
        // built from "ab", and 171.toByte() stores -85. A non-hex pair throws
        // NumberFormatException.
        val result = ByteArray(input.length / 2)
        for (i in 0 until result.size) {
            val pair = input.substring(2 * i, 2 * i + 2)
            val value = Integer.parseInt(pair, 16)
            result[i] = value.toByte()
        }
        return result
    }

    fun createService(context: Context, url: String): Interface {
        // The base URL is set on ApiConfig before anything else and is read from there when the
        // Retrofit builder runs.
        ApiConfig.baseUrl = url
        val interceptorConfig = InterceptorConfig(context)
        val signatureInterceptor = SignatureInterceptor(interceptorConfig)
        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.interceptors().add(signatureInterceptor)
        clientBuilder.connectTimeout(120L, TimeUnit.SECONDS)
        clientBuilder.readTimeout(120L, TimeUnit.SECONDS)
        val httpClient = clientBuilder.build()
        val gsonBuilder = GsonBuilder()
        gsonBuilder.setLenient()
        val gson = gsonBuilder.create()
        // A Retrofit instance is built only when interceptorConfig has none. Otherwise the
        // existing one is reused, and the client and Gson made above are not attached to it.
        if (interceptorConfig.retrofit == null) {
            val retrofitBuilder = Retrofit.Builder()
            retrofitBuilder.baseUrl(ApiConfig.baseUrl)
            retrofitBuilder.addConverterFactory(GsonConverterFactory.create(gson))
            retrofitBuilder.client(httpClient)
            interceptorConfig.retrofit = retrofitBuilder.build()
        }
        return interceptorConfig.retrofit!!.create(Interface::class.java)
    }

    /**
     * The same newIntent is mutated and returned. An extra missing from sourceIntent is put as a
     * null String under its name.
     */
    fun copyExtras(newIntent: Intent, sourceIntent: Intent) : Intent {
        newIntent.putExtra("com_data_a", sourceIntent.getStringExtra("com_data_a"))
        newIntent.putExtra("com_data_b", sourceIntent.getStringExtra("com_data_b"))
        newIntent.putExtra("com_data_c", sourceIntent.getStringExtra("com_data_c"))
        newIntent.putExtra("com_data_d", sourceIntent.getStringExtra("com_data_d"))
        newIntent.putExtra("com_data_e", sourceIntent.getStringExtra("com_data_e"))
        newIntent.putExtra("adset", sourceIntent.getStringExtra("adset"))
        newIntent.putExtra("com_data_g", sourceIntent.getStringExtra("com_data_g"))

        return newIntent
    }


    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager
        val info = cm.activeNetworkInfo
        // With no active network, activeNetworkInfo is null, so the result is false.
        return info != null && info.isConnected
    }

    fun isEmulator(): Boolean {
        // The result is true if any one of these Build property checks matches; a single matching
        // field is enough.
        val isEmulator = Build.FINGERPRINT.startsWith("generic") ||
                Build.FINGERPRINT.startsWith("unknown") ||
                Build.MODEL.contains("google_sdk") ||
                Build.MODEL.contains("Emulator") ||
                Build.MODEL.contains("Android SDK built for x86") ||
                Build.MANUFACTURER.contains("Genymotion") ||
                (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
                "google_sdk" == Build.PRODUCT

        return isEmulator
    }

    fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException for a package it cannot find, which is
            // turned into false.
            packageManager.getPackageInfo(packagename, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Returns true only when nothing matches. Every match appends to an encrypted JSON array and
     * clears the flag, and the later checks still run after a match.
     */
    fun collectRiskData(context: Context, list: ArrayList<DataDetails>?) : Boolean {
        try {
            var whetherClean = true
            val currentTime = Date()
            // The timestamp uses the device's default locale and time zone.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val formatted = sdf.format(currentTime)
            var interfaceName = ""
            for (intf in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // An interface that is down gets an empty name, which matches none of the
                // substrings below.
                interfaceName = if (intf.isUp) intf.name else ""
                // Each matching interface appends its own entry, so two matching interfaces add
                // two identical timestamps in one call.
                if (interfaceName.contains("tun") || interfaceName.contains("ppp") || interfaceName.contains(
                        "pptp"
                    ) || interfaceName.contains("tun0") || interfaceName.contains("ppp0") || interfaceName.contains(
                        "pptp0"
                    )
                ) { // vpn
                    // Every append reads the full array, adds one element and rewrites it, so the
                    // array grows by one entry per match and is never trimmed.
                    val storedVpn = readEncrypted(context, "paramj")
                    if (storedVpn == null) {
                        val array = JSONArray()
                        array.put(formatted)
                        saveEncrypted(context, "paramj", array.toString())
                    } else {
                        val array: JSONArray = JSONArray(storedVpn.toString())
                        array.put(formatted)

                            saveEncrypted(context, "paramj", array.toString())
                    }
                    whetherClean = false
                }
            }

            val pm = context.packageManager
            if (isPackageInstalled("com.example.appdm.pro", pm)) {
                val storedApps = readEncrypted(context, "paramk")
                if (storedApps == null) {
                    val array = JSONArray()
                    array.put("3")
                    saveEncrypted(context, "paramk", array.toString())
                } else {
                    val array: JSONArray = JSONArray(storedApps.toString())
                    array.put("3")

                        saveEncrypted(context, "paramk", array.toString())
                }
                whetherClean = false
            }

            if (list != null) {
                for (dataDetails in list) {
                    // A null paramb throws here. The catch below then returns false, while entries
                    // saved earlier in this call stay stored.
                    val packageName: String = dataDetails.paramb!!
                    if (isPackageInstalled(packageName, context.packageManager)) {
                        val storedApps = readEncrypted(context, "paramk")
                        if (storedApps == null) {
                            val array = JSONArray()
                            // parama is appended to "3" as text, so a null parama gives "3null".
                            val a: String = "3" + dataDetails.parama
                            array.put(a)
                            saveEncrypted(context, "paramk", array.toString())
                        } else {
                            val array: JSONArray = JSONArray(storedApps.toString())
                            val a: String = "3" + dataDetails.parama
                            array.put(a)

                                saveEncrypted(context, "paramk", array.toString())
                        }
                        whetherClean = false
                    }
                }
            }

            return whetherClean

        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Each NUL character encodes to one byte, so the result's byte length is always a multiple of
     * 16, and an empty string gets 16 NULs.
     */
    fun padToBlock(input: String): String {
        var result: String = input
        // The loop adds exactly padLength NUL characters, always at least one. UTF-8 length 5 gets
        // 11 and becomes 16. Length 16 gets 16 and becomes 32.
        val padLength: Int = 16 - (input.toByteArray().size % 16)
        for (i in padLength - 1 downTo 0) result += "\u0000"
        return result
    }

}
