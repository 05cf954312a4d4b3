/*
 * Builds the authorization URL from a SignInWithAppleConfiguration and opens it in a
 * SignInWebViewDialogFragment under fragmentTag. The fragment's single result becomes one call on
 * the callback. Each show() creates a new fragment.
 */
package com.obsanix.carbmanager.managers.signinwithapple

import android.net.Uri
import androidx.fragment.app.FragmentManager
import com.obsanix.carbmanager.managers.signinwithapple.view.SignInWebViewDialogFragment

/**
 * Shows the Sign in with Apple page in a dialog and hands its result to the callback.
 */
class SignInWithAppleService(
    private val fragmentManager: FragmentManager,
    private val fragmentTag: String,
    private val configuration: SignInWithAppleConfiguration,
    private val callback: SignInWithAppleCallback
) {

    companion object {
        private const val AUTHORIZATION_URL = "https://appleid.apple.com/auth/authorize"

        /**
         * Asks for both an authorization code and an id token, posted back to redirectUri as a
         * form. Uri.Builder percent-encodes each value, so the space in the response type, or in a
         * scope such as name email, travels encoded.
         */
        fun buildAuthorizationUrl(configuration: SignInWithAppleConfiguration): String =
            Uri.parse(AUTHORIZATION_URL).buildUpon()
                .appendQueryParameter("response_type", "code id_token")
                .appendQueryParameter("response_mode", "form_post")
                .appendQueryParameter("client_id", configuration.clientId)
                .appendQueryParameter("redirect_uri", configuration.redirectUri)
                .appendQueryParameter("scope", configuration.scope)
                .appendQueryParameter("nonce", configuration.nonce)
                .build()
                .toString()
    }

    fun show() {
        val fragment = SignInWebViewDialogFragment.newInstance(buildAuthorizationUrl(configuration))
        // The handler is attached before show(); the when covers every subclass of the sealed
        // result.
        fragment.onResult = { result ->
            when (result) {
                is SignInWithAppleResult.Success -> callback.onSignInWithAppleSuccess(result.code, result.idToken)
                is SignInWithAppleResult.Failure -> callback.onSignInWithAppleFailure(result.error)
                SignInWithAppleResult.Cancel -> callback.onSignInWithAppleCancel()
            }
        }
        fragment.show(fragmentManager, fragmentTag)
    }
}
