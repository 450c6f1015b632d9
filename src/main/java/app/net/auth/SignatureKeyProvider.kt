/*
 * Derives a short string from the app's signing certificates. It hashes each signature with MD5
 * and Base64-encodes the digest. Only the last signature's hash is kept, and the first 16
 * characters of it are returned.
 */
package app.net.auth

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest

class SignatureKeyProvider {
    fun getSignatureKey(context: Context?): String? {
        var sig = ""
        var partialSignature: String? = ""
        try {
            val info = context!!.getPackageManager().getPackageInfo(
                context.getPackageName(),
                PackageManager.GET_SIGNATURES
            )
            val signatures = info.signatures
            // Each pass overwrites sig, so only the last signature in the array is used.
            for (signature in signatures) {
                val md = MessageDigest.getInstance("MD5")
                md.update(signature.toByteArray())
                // Base64.DEFAULT adds a line break to its output. The trim below removes it before
                // the string is cut.
                sig = String(Base64.encode(md.digest(), Base64.DEFAULT), Charsets.UTF_8)
            }
            // on failure below, the trimmed full signature is returned
            partialSignature = sig.trim { it <= ' ' }
            // A 16-byte MD5 digest encodes to 24 characters, so the cut always fits. With no
            // signatures, sig is empty, substring throws, and the empty string is returned.
            return partialSignature.substring(0, 16)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return partialSignature
    }
}
