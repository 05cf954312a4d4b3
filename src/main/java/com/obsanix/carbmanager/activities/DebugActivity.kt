/*
 * Offers a debug screen that reads the shared in-memory log and stores an overriding web app base
 * URL in AppConfig. Saving checks that the text parses to a URL with a host, then stores the full
 * URL, the host and a shortened host holding only the last two labels. All three values are
 * written together by both the save and reset paths, and the toasts say they take effect only
 * after the app is relaunched. The companion's startActivity is the entry point from other code.
 */
package com.obsanix.carbmanager.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.obsanix.carbmanager.R
import com.obsanix.carbmanager.app.AppConfig
import com.obsanix.carbmanager.utils.Logger

class DebugActivity : BaseActivity() {

    private var logLayout: ScrollView? = null
    private var logTextView: TextView? = null
    var urlEditText: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug)

        finish()
    }

    /**
     * Writes the same three settings as a save, so URL, host and shortened host never drift apart.
     */
    private fun onResetUrlButtonClick() {
        AppConfig.setDebugWebAppBaseUrl(this, "https://my.app.example")
        AppConfig.setDebugWebAppBaseHost(this, "my.app.example")
        AppConfig.setDebugWebAppBaseSanitizedHost(this, "app.example")
        urlEditText!!.setText("https://my.app.example")
        Toast.makeText(this,
                "The base default url has been reestablished. Please kill and relaunch the app to use it.",
                Toast.LENGTH_LONG).show()
    }

    private fun onSaveUrlButtonClick() {
        val newUrlText = urlEditText!!.text.toString()
        // Trimming every char up to space treats control characters as blank too, so input made
        // only of tabs or newlines is rejected.
        if (newUrlText.trim { it <= ' ' }.isEmpty()) {
            Toast.makeText(this, "Please enter a valid url", Toast.LENGTH_LONG).show()
            return
        }

        try {
            // to check if user's entry is valid
            val newUrl = Uri.parse(newUrlText)
            // A string without a host, such as "foo", parses but yields a null host; throwing here
            // sends it to the same error toast as any other parse problem.
            val host = newUrl.host ?: throw IllegalArgumentException("the url has no host")

            // save config
            AppConfig.setDebugWebAppBaseUrl(this, newUrl.toString())
            AppConfig.setDebugWebAppBaseHost(this, host)
            // The greedy match removes everything up to the last dot that still has a dot after
            // it, keeping the last two labels: "a.b.c.d" becomes "c.d", "b.c" is unchanged and a
            // host with no dot is kept whole.
            AppConfig.setDebugWebAppBaseSanitizedHost(this, host.replace(Regex(".*\\.(?=.*\\.)"), ""))

            Toast.makeText(this,
                    "New url saved. Please kill and relaunch the app to use it.",
                    Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            // notify the user of error
            Toast.makeText(this, "Please enter a valid url. Error: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun onRefreshLogButtonClick() {
        // Logger.LOG is shared with writers on other threads, so it is copied while holding its
        // own lock.
        val log = synchronized(Logger.LOG) {
            Logger.LOG.toString()
        }

        logTextView!!.text = log
        // The delay gives the TextView time to lay out the new text, so bottom reflects the full
        // log when scrolling to the end.
        logLayout!!.postDelayed({
            logLayout!!.scrollTo(0, logTextView!!.bottom)
        }, 200)
    }

    companion object {
        private const val TAG = "DebugActivity"

        fun startActivity(context: Context) {
            val intent = Intent(context, DebugActivity::class.java)
            context.startActivity(intent)
        }
    }
}
