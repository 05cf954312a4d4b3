/*
 * Serves two Google flows for the web bridge. The first is an OAuth authorization code obtained
 * through a Custom Tab and a redirect link. The second is a Google Sign-In account obtained
 * through the Play services sign-in screen. authGoogle stores its request and builds the
 * authorization URL from the message's fields; onDeepLinkReceived answers it from the redirect's
 * query. signInWithGoogle stores its own request and either answers at once from the last
 * signed-in account or starts the sign-in activity, whose result returns as an ActivityResult
 * event handled in onActivityResult. setup supplies the activity and registers for both events, so
 * it must come before the other calls.
 */
package com.obsanix.carbmanager.managers

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.obsanix.carbmanager.app.CMApp
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.utils.Logger
import com.obsanix.carbmanager.utils.events.ActivityResultData
import com.obsanix.carbmanager.utils.events.EventType
import org.json.JSONException
import org.json.JSONObject

class GoogleManager : BaseManager() {

    /* VARS */
    private var activity: Activity? = null
    private var authGoogleRequestMessage: WebMessage? = null
    /**
     * Pending sign-in request, answered by onGoogleAccountRetrieved or onActivityResult. Both
     * return early while it is null.
     */
    private var signInWithGoogleRequestMessage: WebMessage? = null

    /* LC */
    override fun onDestroy() {
        super.onDestroy()
        activity = null
        authGoogleRequestMessage = null
        signInWithGoogleRequestMessage = null
    }

    /* PUBLIC METHODS */
    fun setup(activity: Activity?) {
        this.activity = activity

        // Register the observers
        CMApp.getNotifierManager().registerObserver(EventType.DeepLinkReceived, this)
        // The sign-in result reaches this manager only as an ActivityResult event, which
        // onActivityResult filters by request code.
        CMApp.getNotifierManager().registerObserver(EventType.ActivityResult, this)
    }

    override fun onEventReceived(eventType: EventType, data: Any?) {
        super.onEventReceived(eventType, data)

        if (eventType === EventType.DeepLinkReceived) {
            onDeepLinkReceived(data as Intent)
        } else if (eventType === EventType.ActivityResult) {
            // Each branch casts to the type its event is expected to carry; a mismatched or null
            // payload throws here.
            onActivityResult(data as ActivityResultData)
        }
    }

    fun authGoogle(message: WebMessage) {
        Logger.d(logTag, "authGoogle - message: $message")
        this.authGoogleRequestMessage = message

        // Values are percent-encoded, so a scope such as "email profile" becomes email%20profile
        // and cannot break the query.
        var urlString = "https://accounts.google.com/o/oauth2/v2/auth?response_type=code" +
                "&scope=" + Uri.encode(message.getDataString("scope"))

        urlString += "&redirect_uri=" + Uri.encode(message.getDataString("redirectUri"))

        urlString += "&client_id=" + Uri.encode(message.getDataString("clientId"))

        // The optional PKCE fields are added only when the message carries them, so requests
        // without them still produce a complete URL.
        if (message.hasData("codeChallenge")) {
            urlString += "&code_challenge=" + message.getDataString("codeChallenge")
        }

        if (message.hasData("codeChallengeMethod")) {
            urlString += "&code_challenge_method=" + message.getDataString("codeChallengeMethod")
        }

        Logger.d(logTag, "authGoogle - opening url: $urlString")

        val customTabsBuilder = CustomTabsIntent.Builder()
        val customTabsIntent = customTabsBuilder.build()
        customTabsIntent.intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
        // FLAG_ACTIVITY_NO_HISTORY drops the tab from the back stack after the redirect. The
        // activity!! throws if setup got no activity.
        customTabsIntent.launchUrl(activity!!, Uri.parse(urlString))
    }

    private fun onDeepLinkReceived(intent: Intent?) {
        if (authGoogleRequestMessage == null) {
            return
        }

        Logger.d(logTag, "onDeepLinkReceived - intent: ${if (intent != null) intent.data else "intent is null"}")
        if (!(intent != null && Intent.ACTION_VIEW == intent.action)) {
            return
        }

        val data = intent.data
        // Only URIs whose text begins with this scheme and path count as the Google redirect; any
        // other link returns here without answering.
        if (data == null
            || !data.toString().startsWith("com.obsanix.carbmanager:/googleauth")
        ) {
            return
        }

        Logger.d(logTag, "onDeepLinkReceived - google callback detected: $data")

        // A code parameter means success. Without one, the redirect is treated as a failure and
        // its error parameter is reported.
        val responseCode = data.getQueryParameter("code")

        if (responseCode != null) {
            val scope = Uri.decode(data.getQueryParameter("scope"))

            // The web side receives both the code and the scope that the redirect reports.
            val responseJSON = JSONObject()
            try {
                responseJSON.put("code", responseCode)
                responseJSON.put("scope", scope)
            } catch (e: JSONException) {
            }

            // Everything is ok, callback responded with success
            jsExecutor.onMessageCompleted(authGoogleRequestMessage, responseJSON)
        } else {
            // Callback responded with a failure
            val error = data.getQueryParameter("error")
            // If the redirect has no error parameter either, the template yields "An error
            // happened: null".
            jsExecutor.onMessageCompleted(
                authGoogleRequestMessage,
                false, "An error happened: $error"
            )
        }
    }

    fun signInWithGoogle(message: WebMessage) {
        Logger.d(logTag, "signInWithGoogle - message: $message")
        Logger.d(
            logTag,
            "signInWithGoogle - token: YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"
        )
        this.signInWithGoogleRequestMessage = message

        // Check if there was already a user logged in
        val account = activity?.let { GoogleSignIn.getLastSignedInAccount(it) }
        if (account != null) {
            Logger.d(logTag, "signInWithGoogle - The user is already signed in")
            // A cached account is answered at once, with no sign-in screen shown.
            onGoogleAccountRetrieved(account)
            return
        }

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .build()

        val signInClient = GoogleSignIn.getClient(activity!!, gso)
        val signInIntent = signInClient.signInIntent
        // The request code lets onActivityResult ignore results meant for other activities.
        activity!!.startActivityForResult(signInIntent, SIGN_IN_WITH_GOOGLE_REQUEST_CODE)
    }

    /**
     * Returns silently when nobody is signed in or the activity is null. The signOut task's
     * outcome is not observed, and nothing is sent to the web side.
     */
    fun logoutFromGoogle() {
        // Check if there was already a user logged in
        val account = activity?.let { GoogleSignIn.getLastSignedInAccount(it) }
        if (account == null) {
            return
        }

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .build()

        val signInClient = GoogleSignIn.getClient(activity!!, gso)
        signInClient.signOut()
    }

    private fun onActivityResult(data: ActivityResultData) {
        if (signInWithGoogleRequestMessage == null) {
            return
        }

        Logger.d(logTag, "onActivityResult - data: $data")
        // Results from other startActivityForResult calls share this event and are skipped here.
        if (data.requestCode != SIGN_IN_WITH_GOOGLE_REQUEST_CODE) {
            return
        }

        Logger.d(logTag, "onActivityResult - resultCode: ${data.resultCode}")
        // getResult rethrows a failed sign-in as ApiException, whose statusCode ends up in the
        // error message sent to the web side.
        val task = GoogleSignIn.getSignedInAccountFromIntent(data.data)
        try {
            val account = task.getResult(ApiException::class.java)
            Logger.d(logTag, "onActivityResult - success: $account")
            if (account != null) {
                try {
                    val responseJSON = JSONObject()
                    responseJSON.put("email", account.email)
                    responseJSON.put("googleId", account.id)
                    responseJSON.put("idToken", account.idToken)
                    jsExecutor.onMessageCompleted(signInWithGoogleRequestMessage, responseJSON)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            } else {
                Logger.w(logTag, "onActivityResult - google sign in failed")
                // Google Sign In failed, update UI appropriately
                jsExecutor.onMessageCompleted(
                    signInWithGoogleRequestMessage, false,
                    "The google sign in failed. The account is null"
                )
            }
        } catch (e: ApiException) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Logger.e(logTag, "onActivityResult - error.code: ${e.statusCode}", e)
            // Google Sign In failed, update UI appropriately
            jsExecutor.onMessageCompleted(
                signInWithGoogleRequestMessage,
                false, "The google sign in failed with error.code: ${e.statusCode}"
            )
        }
    }

    /**
     * Builds the same email, googleId and idToken fields as onActivityResult, so the web side sees
     * one shape whether the account was cached or freshly signed in.
     */
    private fun onGoogleAccountRetrieved(account: GoogleSignInAccount) {
        if (signInWithGoogleRequestMessage == null) {
            return
        }

        Logger.d(logTag, "onGoogleAccountRetrieved - account: $account")
        try {
            val responseJSON = JSONObject()
            responseJSON.put("email", account.email)
            responseJSON.put("googleId", account.id)
            responseJSON.put("idToken", account.idToken)
            jsExecutor.onMessageCompleted(signInWithGoogleRequestMessage, responseJSON)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /* ACCESSORS */
    var jsExecutor = CarbWebJSExecutor.instance

    /* SINGLETON */
    companion object {

        private var instance: GoogleManager? = null

        /**
         * Creates the instance on the first call and returns that same one afterwards, so the
         * result is never null despite the nullable type.
         */
        fun getInstance(): GoogleManager? {
            if (instance == null) {
                instance = GoogleManager()
            }

            return instance
        }

        /**
         * Matched against ActivityResultData.requestCode in onActivityResult.
         */
        private const val SIGN_IN_WITH_GOOGLE_REQUEST_CODE = 432
    }
}
