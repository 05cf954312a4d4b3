/*
 * Runs a Sign in with Apple dialog for a web message and replies to that message through
 * CarbWebJSExecutor. setup must store an activity first, because the dialog is shown with that
 * activity's fragment manager. Each request makes a fresh random nonce and puts only its SHA-256
 * hex digest into the dialog configuration. On success it returns the raw nonce with the
 * authorization code and ID token. Once onDestroy clears the stored message, late callbacks return
 * without replying.
 */
package com.obsanix.carbmanager.managers

import com.obsanix.carbmanager.activities.BaseActivity
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.managers.signinwithapple.SignInWithAppleCallback
import com.obsanix.carbmanager.managers.signinwithapple.SignInWithAppleConfiguration
import com.obsanix.carbmanager.managers.signinwithapple.SignInWithAppleService
import com.obsanix.carbmanager.utils.Logger
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import org.apache.commons.text.StringEscapeUtils
import org.json.JSONException
import org.json.JSONObject

class AppleManager : BaseManager() {
    companion object {
        private var instance: AppleManager? = null
        fun getInstance(): AppleManager {
            if (instance == null) {
                instance = AppleManager()
            }
            return instance!!
        }

        /**
         * Returns exactly length ASCII characters drawn from SecureRandom. For length 32, a pass
         * of 32 bytes keeps about 16 characters on average, so the loop usually runs several
         * times.
         */
        fun generateNonce(length: Int): String {
            val secureRandom = SecureRandom()
            val asciiCharset = StandardCharsets.US_ASCII
            val decoder = asciiCharset.newDecoder()
            // Bytes from 0x80 up are malformed in US-ASCII. IGNORE skips them instead of throwing,
            // so only codes 0 to 127 reach the buffer, control characters included.
            decoder.onUnmappableCharacter(CodingErrorAction.IGNORE)
            decoder.onMalformedInput(CodingErrorAction.IGNORE)
            val byteArray = ByteArray(length)
            val byteBuffer = ByteBuffer.wrap(byteArray)
            val charBuffer = CharBuffer.allocate(length)
            // Keep drawing random bytes until enough valid ASCII chars have been decoded
            while (charBuffer.hasRemaining()) {
                secureRandom.nextBytes(byteArray)
                // rewind rereads the refilled array from its start, and reset clears decoder
                // state. Bytes still undecoded when the char buffer fills are simply overwritten
                // on the next pass.
                byteBuffer.rewind()
                decoder.reset()
                decoder.decode(byteBuffer, charBuffer, false)
            }
            return charBuffer.flip().toString()
        }

        /**
         * Yields the 64-character lowercase hex digest of the string's UTF-8 bytes, or an empty
         * string if SHA-256 is unavailable. A null argument throws at the !! instead of reaching
         * the catch.
         */
        fun sha256(string: String?): String {
            try {
                val digest = MessageDigest.getInstance("SHA-256")
                val hash = digest.digest(string!!.toByteArray())
                val hexString = StringBuilder()
                for (b in hash) {
                    // %02x formats a Byte as unsigned with two digits, so -1 becomes "ff" and 10
                    // becomes "0a".
                    val hex = String.format("%02x", b)
                    hexString.append(hex)
                }
                return hexString.toString()
            } catch (e: NoSuchAlgorithmException) {
                Logger.w("AppleManager", "sha256() - error encrypting string", e)
            }
            return ""
        }
    }

    private val jsExecutor = CarbWebJSExecutor.instance
    private var signInWithAppleRequestMessage: WebMessage? = null
    private var activity: BaseActivity? = null
    /**
     * Holds the raw nonce of the latest request. A second call before a callback fires replaces
     * both this and the stored message.
     */
    private var currentNonce: String? = null

    fun setup(activity: BaseActivity) {
        this.activity = activity
    }

    fun signInWithApple(message: WebMessage) {
        Logger.d(logTag, "signInWithApple - message: $message")
        signInWithAppleRequestMessage = message
        val clientId = "YOUR_APPLE_SERVICES_ID"
        val scope = "email name"
        val redirectUri = "https://backend.example/appleAuthHandler"
        Logger.d(logTag, "signInWithApple - clientId: $clientId, scope: $scope, redirectUri: $redirectUri")
        currentNonce = generateNonce(32)
        val hashedNonce = sha256(currentNonce)
        val appleConfig = SignInWithAppleConfiguration(
                clientId,
                redirectUri,
                hashedNonce,
                scope
        )
        // Throws if setup has not run or onDestroy has cleared the activity.
        val fragmentManager = activity!!.supportFragmentManager
        val callback: SignInWithAppleCallback = object : SignInWithAppleCallback {
            override fun onSignInWithAppleSuccess(code: String, idToken: String) {
                if (signInWithAppleRequestMessage == null) return
                try {
                    val responseJSON = JSONObject()
                    responseJSON.put("authorizationCode", code)
                    responseJSON.put("idToken", idToken)
                    // JSExecutor turns every ' into ’, so the escaped apostrophe goes as \u0027.
                    responseJSON.put("nonce", StringEscapeUtils.escapeEcmaScript(currentNonce).replace("\\'", "\\u0027"))
                    // If put throws a JSONException, the same message is completed as a failure
                    // carrying the exception text.
                    jsExecutor.onMessageCompleted(signInWithAppleRequestMessage!!, responseJSON)
                } catch (e: JSONException) {
                    Logger.w(logTag, "signInWithApple - error parsing json", e)
                    jsExecutor.onMessageCompleted(signInWithAppleRequestMessage!!, false, "An error parsing the JSON happened: " + e.message)
                }
            }

            override fun onSignInWithAppleFailure(error: Throwable) {
                if (signInWithAppleRequestMessage == null) return
                jsExecutor.onMessageCompleted(signInWithAppleRequestMessage!!, false, "An error happened: " + error.message)
            }

            override fun onSignInWithAppleCancel() {
                if (signInWithAppleRequestMessage == null) return
                jsExecutor.onMessageCompleted(signInWithAppleRequestMessage!!, false, "The user canceled the process")
            }
        }
        val dialog = SignInWithAppleService(fragmentManager,
                "SignInWithAppleButton-\$id-SignInWebViewDialogFragment",
                appleConfig,
                callback)
        dialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        activity = null
        signInWithAppleRequestMessage = null
    }
}
