/*
 * Watches the sign-in page's navigation in a WebView and turns the final redirect into a result
 * for the caller. Page start, finish and resource loads are only logged. shouldOverrideUrlLoading
 * hands each requested URL to isUrlOverridden. That method keeps Apple ID pages loading in the
 * same view. When it sees the capture redirect, it parses the code and id token from the query
 * string and passes a Success or Failure to the callback.
 */
package com.obsanix.carbmanager.managers.signinwithapple.view

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.obsanix.carbmanager.managers.signinwithapple.SignInWithAppleResult
import com.obsanix.carbmanager.utils.Logger

class SignInWebViewClient(
    private val callback: (SignInWithAppleResult) -> Unit
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Logger.d(javaClass.simpleName, "onPageStarted - url: $url")
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Logger.d(javaClass.simpleName, "onPageFinished - url: $url")
    }

    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
        Logger.d(javaClass.simpleName, "onLoadResource - url: $url")
    }

    /**
     * Returning true stops the WebView's own handling of this request, and false lets it load
     * normally.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        Logger.d(
            javaClass.simpleName,
            "shouldOverrideUrlLoading2 - request?.url: ${request?.url}"
        )
        return isUrlOverridden(view, request?.url)
    }

    private fun isUrlOverridden(view: WebView?, url: Uri?): Boolean {
        if (url == null) return false
        // This is a substring match anywhere in the URL, so the host may also appear in a path or
        // query. The page is loaded explicitly before returning true.
        if (url.toString().contains("appleid.apple.com")) {
            view?.loadUrl(url.toString())
            return true
        }
        if (url.toString()
                .contains("https://cloud-functions.example/appleAuthCapture")
        ) {
            Logger.d(javaClass.simpleName, "Web view was forwarded to redirect URI")
            // Example: "...appleAuthCapture?code=abc&id_token=xyz" gives ["code=abc",
            // "id_token=xyz"]. Only the first and last pairs are read, so with a single pair both
            // values come from that same pair.
            val queryParams = url.toString().split("?").last().split("&")
            val firstQueryParam = queryParams.first()
            val lastQueryParam = queryParams.last()
            val code: String
            val idToken: String
            // The code and the id token may come in either order
            if (firstQueryParam.startsWith("code")) {
                // The value is the text after the final "=". A pair such as "code=" yields an
                // empty string, which the checks below report as a Failure.
                code = firstQueryParam.split("=").last()
                idToken = lastQueryParam.split("=").last()
            } else {
                idToken = firstQueryParam.split("=").last()
                code = lastQueryParam.split("=").last()
            }

            // The code is checked first, so if both values are empty the failure names the missing
            // code.
            if (code.isEmpty()) {
                callback(SignInWithAppleResult.Failure(IllegalArgumentException("code not returned")))
            } else if (idToken.isEmpty()) {
                callback(SignInWithAppleResult.Failure(IllegalArgumentException("id token not returned")))
            } else {
                callback(SignInWithAppleResult.Success(code, idToken))
            }
            // Returns true on failure as well, so the WebView never loads the redirect page
            // itself.
            return true
        }

        return false
    }
}
