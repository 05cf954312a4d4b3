/*
 * A dialog fragment whose whole view is a JavaScript-enabled WebView loading the URL given to
 * newInstance. SignInWebViewClient and a user cancel both feed onCallback, which delivers only the
 * first result.
 */
package com.obsanix.carbmanager.managers.signinwithapple.view

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import com.obsanix.carbmanager.managers.signinwithapple.SignInWithAppleResult

/**
 * A dialog with a WebView on the authorization page; SignInWebViewClient reports the result, and
 * closing the dialog is a cancel.
 */
class SignInWebViewDialogFragment : DialogFragment() {

    companion object {
        private const val AUTHENTICATION_URL = "authenticationUrl"

        /**
         * The URL travels in the arguments bundle, which the system keeps when it recreates the
         * fragment.
         */
        fun newInstance(authenticationUrl: String) = SignInWebViewDialogFragment().apply {
            arguments = Bundle().apply { putString(AUTHENTICATION_URL, authenticationUrl) }
        }
    }

    var onResult: ((SignInWithAppleResult) -> Unit)? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = WebView(requireContext())
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = SignInWebViewClient(::onCallback)
        // newInstance always puts this argument, so the !! holds for fragments created through it.
        webView.loadUrl(requireArguments().getString(AUTHENTICATION_URL)!!)
        return webView
    }

    private fun onCallback(result: SignInWithAppleResult) {
        // onResult is cleared before dismissing, so a later client callback or cancel finds it
        // null and the caller receives a single result.
        val callback = onResult
        onResult = null
        dismissAllowingStateLoss()
        callback?.invoke(result)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCallback(SignInWithAppleResult.Cancel)
    }
}
