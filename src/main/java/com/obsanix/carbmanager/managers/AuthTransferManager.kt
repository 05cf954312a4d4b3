/*
 * Moves the user's sign-in from CM6 to CM7 at most once, as recorded by AppConfig's transfer flag.
 * setup registers for AppLoaded and CM6AuthReady events. If no transfer has happened and a premium
 * config exists, it loads the transfer page in the shared web view. The page's CM6AuthReady event
 * supplies an ID token, which is posted with the secret to the backend on a background thread. The
 * reply is parsed on the UI thread, and onTransferCompleted marks the transfer done and tells the
 * activity. The next AppLoaded event then redirects the web view using the kept token.
 */
package com.obsanix.carbmanager.managers

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.obsanix.carbmanager.activities.MainActivity
import com.obsanix.carbmanager.app.AppConfig
import com.obsanix.carbmanager.app.CMApp
import com.obsanix.carbmanager.bridge.data.V6AuthReadyData
import com.obsanix.carbmanager.utils.ConnectivityUtils
import com.obsanix.carbmanager.utils.HTTPURLConnection
import com.obsanix.carbmanager.utils.Logger
import com.obsanix.carbmanager.utils.Utils
import com.obsanix.carbmanager.utils.events.EventType
import org.json.JSONException
import org.json.JSONObject

class AuthTransferManager : BaseManager() {
    companion object {
        const val SECRET_KEY = "auth_exchange_key"
        const val SECRET_KEY_INVALID = "SECRET_KEY_INVALID"

        /**
         * exchangeToken checks the secret five times, about four seconds in all, before giving up.
         */
        private const val SECRET_RETRY_MAX = 5
        private const val SECRET_RETRY_TIME: Long = 1000

        private var instance: AuthTransferManager? = null

        fun getInstance(): AuthTransferManager {
            if (instance == null) {
                instance = AuthTransferManager()
            }
            return instance!!
        }
    }

    var isLoadingCMv6InProgress: Boolean = false
        private set

    private var activity: MainActivity? = null
    private var newAuthToken: String? = null
    /**
     * Set on the first CM6AuthReady and never reset here, so any later events are only logged.
     */
    private var cm6WebReadyHappened: Boolean = false
    private var secretRetryCount = 0
    private val secretRetryHandler = Handler(Looper.getMainLooper())
    /**
     * Stays at the SECRET_KEY_INVALID sentinel until setSecretValue gets a non-null value.
     * exchangeToken keeps waiting while it matches.
     */
    private var secretValue: String = SECRET_KEY_INVALID

    fun setSecretValue(secretValue: String?){
        if (secretValue == null) return
        this.secretValue = secretValue
    }

    fun setup(activity: MainActivity) {
        val notifier = CMApp.getNotifierManager()
        notifier.registerObserver(EventType.AppLoaded, this)
        notifier.registerObserver(EventType.CM6AuthReady, this)
        this.activity = activity
        transferIfNeeded()
    }

    private fun transferIfNeeded() {
        try {
            if (transferIsRequired()) {
                Logger.d(logTag, "transferIfNeeded - starting auth transfer")
                startTransfer()
            }
        } catch (e: Exception) {
            Logger.e(logTag, "transferIfNeeded - error transferring auth state", e)
        }
    }

    /**
     * Users without a premium config are marked done at once, so every false answer leaves the
     * flag set.
     */
    private fun transferIsRequired(): Boolean {
        var result = false
        if (!AppConfig.authTransferHasHappened(context)) {
            Logger.d(logTag, "transferIsRequired - transfer hasn't happened")
            result = if (AppConfig.isUserPremiumConfigExists(context)) {
                Logger.d(logTag, "transferIsRequired - we are running on CM7 and the user had the CM6 before")
                true
            } else {
                Logger.d(logTag, "transferIsRequired - we are running on CM7 and the user did NOT had the CM6 before")
                AppConfig.setAuthTransferHasHappened(context, true)
                false
            }
        } else {
            Logger.d(logTag, "transferIsRequired - transfer already happened or not needed")
        }
        return result
    }

    private fun startTransfer() {
        // When offline, the transfer is marked done without being tried.
        if (ConnectivityUtils.hasInternetConnection(context)) {
            Logger.d(logTag, "startTransfer - loading v6 web app")
            isLoadingCMv6InProgress = true
            MainActivity.webView!!.loadUrl("https://webapp.example/auth-transfer")
        } else {
            Logger.w(logTag, "startTransfer - no Internet connecting detected. Skipping")
            AppConfig.setAuthTransferHasHappened(context, true)
        }
    }

    private fun onCM6AuthReady(authReadyData: V6AuthReadyData) {
        if (!cm6WebReadyHappened) {
            cm6WebReadyHappened = true
            if (authReadyData.isSuccess) {
                Logger.d(logTag, "onCM6AuthReady - token received")
                exchangeToken(authReadyData.idToken)
            } else {
                Logger.w(logTag, "onCM6AuthReady - token not received")
                onTransferCompleted(false)
            }
        } else {
            Logger.w(logTag, "onCM6AuthReady - authReady already received")
        }
    }

    private fun exchangeToken(v6IdToken: String?) {
        // Clearing queued callbacks first keeps at most one delayed retry pending.
        secretRetryHandler.removeCallbacksAndMessages(null)
        if (secretValue == SECRET_KEY_INVALID) {
            // The count is pre-incremented, so calls one to four see counts 1 to 4 and schedule a
            // retry a second later. The fifth call sees 5, resets the count and fails the
            // transfer.
            if (++secretRetryCount < SECRET_RETRY_MAX) {
                Logger.w(logTag, "exchangeToken - secret not ready. Retrying in 1 sec")
                secretRetryHandler.postDelayed({ exchangeToken(v6IdToken) }, SECRET_RETRY_TIME)
            } else {
                Logger.w(logTag, "exchangeToken - secret was not ready after 5 retries")
                secretRetryCount = 0
                onTransferCompleted(false)
            }
        } else backgroundThreadPoster.post {
            try {
                Logger.d(logTag, "exchangeToken - token received ")
                val url = "https://backend.example/exchangeCM6Token"
                // The body is form-encoded: a token "a b" becomes "token=a%20b&secret=" plus the
                // encoded secret. Uri.encode escapes & and = so that values cannot split fields.
                val data = (
                        "token="
                                + Uri.encode(v6IdToken)
                                + "&secret=" + Uri.encode(secretValue)
                        )
                val response = HTTPURLConnection().doPost(url, data)
                onNewTokenRetrieved(response)
            } catch (e: Exception) {
                Logger.e(logTag, "exchangeToken - error exchanging token", e)
                onTransferCompleted(false)
            }
        }
    }

    /**
     * Runs on the UI thread. A reply such as {"token":"abc"} stores abc and succeeds. A blank
     * body, a missing token field (optString then gives "") or unparsable JSON fails the transfer.
     */
    private fun onNewTokenRetrieved(tokenObject: String?) = uiThreadPoster.post {
        try {
            if (Utils.isNotEmpty(tokenObject)) {
                val result = JSONObject(tokenObject!!)
                val newToken = result.optString("token")
                if (Utils.isNotEmpty(newToken)) {
                    Logger.d(logTag, "onNewTokenRetrieved - newToken received")
                    newAuthToken = newToken
                    onTransferCompleted(true)
                } else {
                    Logger.e(logTag, "onNewTokenRetrieved - token is null or empty")
                    onTransferCompleted(false)
                }
            } else {
                Logger.e(logTag, "onNewTokenRetrieved - token object is null or empty")
                onTransferCompleted(false)
            }
        } catch (e: JSONException) {
            Logger.e(logTag, "onNewTokenRetrieved - error parsing response", e)
            onTransferCompleted(false)
        }
    }

    /**
     * Sets the done flag whatever the outcome, so a failed transfer is not started again. The
     * activity is told only while it is neither destroyed nor finishing.
     */
    private fun onTransferCompleted(success: Boolean) {
        Logger.d(logTag, "onTransferCompleted() - success: $success, newAuthToken present: ${newAuthToken != null}")
        isLoadingCMv6InProgress = false
        AppConfig.setAuthTransferHasHappened(context, true)
        if (activity != null && !activity!!.isDestroyed && !activity!!.isFinishing) activity!!.onAuthTransferCompleted(success) else Logger.w(logTag, "onTransferCompleted() - user is exiting the app before the auth transfer has been completed")
    }

    private fun onCM7AppLoaded() {
        // The token is used once: for token abc the web view loads the URL resolved for
        // /token-authorization/abc. The token is cleared even when no URL resolves.
        if (newAuthToken != null) {
            Logger.d(logTag, "onCM7AppLoaded - existing token detected. Redirecting...")
            val route = "/token-authorization/$newAuthToken"
            val url = AppConfig.resolveWebAppUrl(context, route)
            if (url != null) {
                MainActivity.webView?.loadUrl(url)
            }
            newAuthToken = null
        }
    }

    override fun onEventReceived(eventType: EventType, data: Any?) {
        super.onEventReceived(eventType, data)
        if (eventType == EventType.CM6AuthReady) {
            // The data for CM6AuthReady must be a V6AuthReadyData, since any other type throws
            // ClassCastException.
            onCM6AuthReady(data as V6AuthReadyData)
        } else if (eventType == EventType.AppLoaded) {
            onCM7AppLoaded()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the activity, so a completion arriving afterwards is only logged.
        activity = null
    }
}
