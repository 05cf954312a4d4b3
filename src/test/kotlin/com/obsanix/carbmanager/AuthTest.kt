/*
 * Checks each sign-in flow the web app can request through the bridge, from the request to the
 * answer it gets back. The OAuth providers open a custom tab, whose page is read from the next
 * started activity, and they finish when the test delivers the provider's callback link to the
 * running activity as a new intent. Google sign-in goes through a screen started for a result.
 * Sign in with Apple goes through a dialog whose WebView client is made to reach the capture url.
 * Answers are looked up by request id among the messages the harness collects.
 */
package com.obsanix.carbmanager

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.obsanix.carbmanager.managers.AppleManager
import com.obsanix.carbmanager.managers.signinwithapple.view.SignInWebViewDialogFragment
import org.apache.commons.text.StringEscapeUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class AuthTest {
    private val harness = AppHarness()

    @After
    fun tearDown() {
        if (GoogleSignIn.getLastSignedInAccount(harness.app) != null)
            GoogleSignIn.getClient(harness.activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
        harness.finish()
    }

    /** The page the custom tab opened. */
    private fun customTab(): Uri = shadowOf(harness.app).nextStartedActivity.data!!
    /** The provider's page sends the browser back to the app with this link. */
    private fun callback(link: String) = harness.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    /**
     * Both helpers throw when no answer with that id was posted; to assert that there is no
     * answer, call harness.reply directly.
     */
    private fun data(id: String) = harness.reply(id)!!.getJSONObject("data")
    private fun status(id: String) = harness.reply(id)!!.getJSONObject("status").getString("message")

    // --- Sign in with Apple: the dialog's WebView reaches a url
    private fun appleDialog() = harness.activity.supportFragmentManager.fragments.filterIsInstance<SignInWebViewDialogFragment>().single()
    private fun appleReaches(url: String) {
        val webView = appleDialog().view as WebView
        // The client must take over the url (return true) rather than let the dialog load it;
        // settle() then lets the answer be posted.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, webRequest(url)))
        harness.settle()
    }

    @Test
    fun authFitbitAnswersTheCodeOfItsOwnState() {
        harness.start().post("1", "authFitbit", JSONObject().put("clientId", "FB1").put("redirectUri", "nutritracker://fitbitauth").put("scope", "weight activity"))
        val page = customTab()
        assertEquals("/oauth2/authorize", page.path)
        assertEquals("weight activity", page.getQueryParameter("scope"))
        // The callback has to carry back this same state for its code to be accepted.
        val state = page.getQueryParameter("state")!!
        // The trailing #_=_ fragment does not stop the code from being read.
        callback("nutritracker://fitbitauth?code=fbcode&state=$state#_=_")

        assertEquals("fbcode", data("1").getString("code"))
    }

    @Test
    fun authFitbitIgnoresAnotherStateAndFailsWithoutCode() {
        harness.start().post("1", "authFitbit", JSONObject().put("clientId", "FB1").put("redirectUri", "nutritracker://fitbitauth").put("scope", "weight"))
        val state = customTab().getQueryParameter("state")!!
        // A state the app did not send is ignored without any answer, so the request stays open
        // for the real callback.
        callback("nutritracker://fitbitauth?code=forged&state=0123")
        assertNull(harness.reply("1"))

        // The right state without a code fails the request.
        callback("nutritracker://fitbitauth?error=access_denied&state=$state")
        assertEquals("An error happened and the code was not received", status("1"))
    }

    @Test
    fun authGarminAnswersTheVerifier() {
        harness.start().post("1", "authGarmin", JSONObject().put("token", "req-token"))
        assertEquals("req-token", customTab().getQueryParameter("oauth_token"))
        callback("carbmanager://garminauth?oauth_token=req-token&oauth_verifier=ver42")

        assertEquals("ver42", data("1").getString("oauthVerifier"))
    }

    @Test
    fun authGarminFailsWithoutVerifier() {
        harness.start().post("1", "authGarmin", JSONObject().put("token", "req-token"))
        callback("carbmanager://garminauth?oauth_token=req-token")

        assertEquals("An error happened and the oauth verifier was not received", status("1"))
    }

    @Test
    fun authKetoMojoAnswersCodeAndRegion() {
        harness.start().post("1", "authKetoMojo", JSONObject().put("clientId", "KM").put("redirectUri", "carbmanager://ketomojoauth")
            .put("scope", "openid").put("codeChallenge", "chal"))
        assertEquals("chal", customTab().getQueryParameter("code_challenge"))
        callback("carbmanager://ketomojoauth?code=kmcode&region=2")

        data("1").let { assertEquals("kmcode", it.getString("code")); assertEquals("2", it.getString("region")) }
    }

    @Test
    fun authKetoMojoFailsWithoutRegion() {
        harness.start().post("1", "authKetoMojo", JSONObject().put("clientId", "KM").put("redirectUri", "carbmanager://ketomojoauth")
            .put("scope", "openid").put("codeChallenge", "chal"))
        callback("carbmanager://ketomojoauth?code=kmcode")

        assertEquals("An error happened and the code was not received", status("1"))
    }

    @Test
    fun authGoogleAnswersCodeAndScope() {
        harness.start().post("1", "authGoogle", JSONObject().put("scope", "email profile").put("redirectUri", "com.obsanix.carbmanager:/googleauth")
            .put("clientId", "G1").put("codeChallenge", "xyz").put("codeChallengeMethod", "S256"))
        val page = customTab()
        assertEquals("accounts.google.com", page.host)
        assertEquals("S256", page.getQueryParameter("code_challenge_method"))
        // The scope comes back percent-decoded: %20 becomes a space.
        callback("com.obsanix.carbmanager:/googleauth?code=gcode&scope=email%20profile")

        data("1").let { assertEquals("gcode", it.getString("code")); assertEquals("email profile", it.getString("scope")) }
    }

    @Test
    fun authGoogleReportsTheProvidersError() {
        harness.start().post("1", "authGoogle", JSONObject().put("scope", "email").put("redirectUri", "com.obsanix.carbmanager:/googleauth").put("clientId", "G1"))
        // When the request has no codeChallenge, the page has no code_challenge either.
        assertNull(customTab().getQueryParameter("code_challenge"))
        callback("com.obsanix.carbmanager:/googleauth?error=access_denied")

        assertEquals("An error happened: access_denied", status("1"))
    }

    @Test
    fun signInWithGoogleAnswersTheAccountOfTheSignInScreen() {
        harness.start().post("1", "signInWithGoogle")
        harness.deliverResult(Activity.RESULT_OK, GoogleSignIn.resultIntent("ann@mail.example", "g-17", "id-token-1"))

        data("1").let {
            assertEquals("ann@mail.example", it.getString("email"))
            assertEquals("g-17", it.getString("googleId"))
            assertEquals("id-token-1", it.getString("idToken"))
        }
    }

    @Test
    fun signInWithGoogleReusesTheAccountUntilLogoutAndReportsFailures() {
        harness.start().post("1", "signInWithGoogle")
        harness.deliverResult(Activity.RESULT_OK, GoogleSignIn.resultIntent("ann@mail.example", "g-17", "id-token-1"))
        // Once the user is signed in, a second request is answered from the last account without
        // opening the sign-in screen again.
        harness.post("2", "signInWithGoogle")
        assertEquals("g-17", data("2").getString("googleId"))
        assertNull(shadowOf(harness.activity).peekNextStartedActivityForResult())

        // Logout clears the account, so request 4 opens the screen again, and its cancelled result
        // reports the error code.
        harness.post("3", "logout").post("4", "signInWithGoogle")
        assertNull(GoogleSignIn.getLastSignedInAccount(harness.app))
        harness.deliverResult(Activity.RESULT_CANCELED, GoogleSignIn.errorResultIntent(12501))
        assertEquals("The google sign in failed with error.code: 12501", status("4"))
    }

    @Test
    fun signInWithAppleAnswersCodeTokenAndTheNonceOfTheHashSent() {
        harness.start()
        // About one nonce in five holds an apostrophe, which the bridge must not change: sign in
        // until one did.
        for (id in 1..60) {
            harness.post("$id", "signInWithApple")
            // The page the dialog loaded carries the hash of the nonce.
            val page = Uri.parse(shadowOf(appleDialog().view as WebView).lastLoadedUrl)
            assertEquals("appleid.apple.com", page.host)
            appleReaches("https://cloud-functions.example/appleAuthCapture?code=apcode&id_token=aptoken")

            val answer = data("$id")
            assertEquals("apcode", answer.getString("authorizationCode"))
            assertEquals("aptoken", answer.getString("idToken"))
            // The nonce arrives ECMAScript-escaped in the reply, so it is unescaped before hashing
            // and then compared with the nonce query parameter.
            val nonce = StringEscapeUtils.unescapeEcmaScript(answer.getString("nonce"))
            assertEquals(AppleManager.sha256(nonce), page.getQueryParameter("nonce"))
            if ('\'' in nonce) return
        }
        // Reached only if all 60 tries lacked an apostrophe; at one chance in five per try, the
        // odds of that are about 1.5 in a million.
        throw AssertionError("no nonce held an apostrophe")
    }

    @Test
    fun signInWithAppleReadsEitherOrderFailsWithoutCodeAndCancels() {
        harness.start().post("1", "signInWithApple")
        // With id_token before code, the url is read the same way as in the other order.
        appleReaches("https://cloud-functions.example/appleAuthCapture?id_token=t1&code=c1")
        assertEquals("c1", data("1").getString("authorizationCode"))

        harness.post("2", "signInWithApple")
        // An empty code counts as a missing one.
        appleReaches("https://cloud-functions.example/appleAuthCapture?code=&id_token=t2")
        assertEquals("An error happened: code not returned", status("2"))

        harness.post("3", "signInWithApple")
        // Cancelling the dialog answers the pending request as cancelled by the user.
        appleDialog().dialog!!.cancel()
        harness.settle()
        assertEquals("The user canceled the process", status("3"))
    }
}
