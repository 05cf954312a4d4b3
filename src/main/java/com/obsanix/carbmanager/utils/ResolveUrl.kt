/*
 * Resolves one level of HTTP redirect on a new background thread. It opens the URL with redirect
 * following turned off, reads the Location header of that first response, and hands the result to
 * the callback as an absolute URL string. The callback runs on that worker thread. It is skipped
 * when a malformed URL or an I/O error occurs; only Logger.e is called then.
 */
package com.obsanix.carbmanager.utils

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

class ResolveUrl {
    companion object {
        var logtag = "ResolveUrl"

        fun resolve(encodedURL: String, successCallback: (url: String) -> Unit) {
            // A new Thread is started on every call, and resolve returns at once without waiting
            // for it.
            Thread(Runnable {
                try {
                    val url = URL(encodedURL)
                    val connection = url.openConnection() as HttpURLConnection
                    // With redirects off, the headers that are read belong to the first response
                    // rather than to the final target, so the Location header points at the next
                    // hop.
                    connection.instanceFollowRedirects = false
                    // Reading a header field sends the request, so no explicit connect call is
                    // needed.
                    val location = connection.getHeaderField("Location")
                    connection.disconnect()
                    // Parsing through URL rejects a relative Location such as "/path", because it
                    // has no protocol; the MalformedURLException is caught and the callback is
                    // never called.
                    val resolvedLink = URL(location).toString()
                    Logger.d(logtag, "resolvedLink - $resolvedLink")
                    successCallback(resolvedLink)
                } catch (ex: MalformedURLException) {
                    Logger.e(logtag, Log.getStackTraceString(ex))
                } catch (ex: IOException) {
                    Logger.e(logtag, Log.getStackTraceString(ex))
                }
            }).start()
        }

    }
}
