/*
 * Encrypts and decrypts with AES in CBC mode without built-in padding, using a key and IV taken
 * from the UTF-8 bytes of the constructor strings. encrypt pads the text with the helper's
 * padToBlock, encrypts it, and returns raw bytes. decrypt expects hex text, turns it back into
 * bytes with fromHex, decrypts it, and strips trailing zero bytes. Both methods reuse one Cipher
 * object, so calls on one instance must not overlap across threads.
 */
package app.crypto

import app.security.SecurityHelper
import java.security.NoSuchAlgorithmException
import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AesCipher(iv: String, secretKey: String) {
    val codec = SecurityHelper()
    private var cipher: Cipher? = null
    private val ivSpec: IvParameterSpec
    private val keySpec: SecretKeySpec

    @Throws(Exception::class)
    fun decrypt(cipherText: String?): ByteArray {
        // A null or empty input throws before the cipher is touched.
        if (cipherText.isNullOrEmpty()) throw Exception("Empty string")
        try {
            // The cipher is re-initialised on every call with the same key and IV, so no state
            // carries over from an earlier call.
            cipher!!.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
            var b = cipher!!.doFinal(codec.fromHex(cipherText))
            // For example, decrypted bytes 41 42 00 00 give count 2 and return 41 42. Bytes that
            // are all zero return an empty array. Zero bytes at the end of the plaintext itself
            // are removed too.
            if (b.size > 0) {  // strip zero padding: drops the zero bytes at the end
                var i: Int = b.size - 1
                var count: Int = 0
                while (i >= 0) {
                    if (b[i] == 0.toByte()) count++ else break
                    i--
                }
                if (count > 0) {
                    val output = ByteArray(b.size - count)
                    System.arraycopy(b, 0, output, 0, b.size - count)
                    return output
                }
            }
            return b

        } catch (e: Exception) {
            // Every failure is rethrown as a plain Exception with this prefix. That includes a bad
            // hex string, a wrong key length, or a cipher that is still null.
            throw Exception("[decrypt] " + e.message)
        }
    }


    @Throws(Exception::class)
    fun encrypt(plainText: String?): ByteArray {
        if (plainText.isNullOrEmpty()) throw Exception("Empty string")
        try {
            cipher!!.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
            var paddedText = codec.padToBlock(plainText)

            return cipher!!.doFinal(paddedText.toByteArray())
        } catch (e: Exception) {
            throw Exception("[Encrypt] " + e.message)
        }
    }

    init {
        // AES needs a 16, 24 or 32 byte key and a 16 byte IV. Other lengths fail only later, when
        // init runs in encrypt or decrypt.
        ivSpec = IvParameterSpec(iv.toByteArray())
        keySpec = SecretKeySpec(secretKey.toByteArray(), "AES")
        try {
            // If getInstance fails, cipher stays null, and each later call throws inside its try
            // block.
            cipher = Cipher.getInstance("AES/CBC/NoPadding")
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: NoSuchPaddingException) {
            e.printStackTrace()
        }
    }
}
