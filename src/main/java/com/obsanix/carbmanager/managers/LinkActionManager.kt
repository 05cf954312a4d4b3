package com.obsanix.carbmanager.managers

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import com.obsanix.carbmanager.activities.MainActivity
import com.obsanix.carbmanager.app.CMApp
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.messages.LinkActionAppMessage
import com.obsanix.carbmanager.utils.Logger
import com.obsanix.carbmanager.utils.events.EventType

/**
 * Manages deep link navigation in the app.
 *
 * This singleton class handles the "LinkAction" flow, which remaps incoming deep links
 * to an in-app route, which can then be passed to the web app layer.
 *
 * The deep link is stored and only processed once the web app is ready, which is
 * signalled by `EventType.DeepLinkReady`; incoming links arrive with `EventType.DeepLinkReceived`.
 *
 * Initialize this manager by calling [setup] to start observing these events.
 *
 * ### Injectability
 *
 * - [jsExecutor] provides communication with the web app, allowing sending
 *   deep link actions to the web layer.
 *
 * Example usage:
 *
 * ```kotlin
 * LinkActionManager.getInstance().setup(mainActivity)
 * ```
 *
 * Once the web app is ready, messages are sent to the web layer via [CarbWebJSExecutor].
 *
 */
class LinkActionManager : BaseManager() {

    var jsExecutor: CarbWebJSExecutor = CarbWebJSExecutor.instance

    companion object {

        private var instance: LinkActionManager? = null
        fun getInstance(): LinkActionManager {
            if (LinkActionManager.instance == null) {
                LinkActionManager.instance = LinkActionManager()
            }
            return LinkActionManager.instance!!
        }

        // Paths that are always opened in an external browser instead of the app
        private val externalPaths = listOf("/go-premium")
    }

    private var activity: MainActivity? = null

    private var isDeepLinkReady: Boolean = false

    private var linkActionAppMessage: LinkActionAppMessage? = null

    // --------------------- Initialization ---------------------

    /**
     * Initializes the LinkActionManager with the given activity and registers
     * for deep-link related events ([EventType.DeepLinkReady], [EventType.DeepLinkReceived]).
     *
     * @param activity Application's main activity.
     */
    fun setup(activity: MainActivity?) {
        this.activity = activity

        CMApp.notifierManager.registerObserver(EventType.DeepLinkReady, this)
        CMApp.notifierManager.registerObserver(EventType.DeepLinkReceived, this)
    }

    // --------------------- Tools functions ---------------------

    override fun onEventReceived(eventType: EventType, data: Any?) {
        super.onEventReceived(eventType, data);

        Logger.d(logTag, "onEventReceived - isDeepLinkReady: $isDeepLinkReady")

        if (eventType == EventType.DeepLinkReady) {
            onDeepLinkReady()
        } else if (eventType == EventType.DeepLinkReceived) {
            // DeepLinkReceived data must be a non-null Intent; any other payload throws at this
            // cast, before onDeepLinkReceived's own null check is reached.
            onDeepLinkReceived(data as Intent)
        }
    }

    private fun onDeepLinkReady() {
        // Without an activity the ready signal is dropped, and isDeepLinkReady stays false until
        // another DeepLinkReady arrives after setup.
        if (activity == null) return

        Logger.d(logTag, "onWebReady")
        // The flag is set before processing, so a link stored while the web app was still loading
        // is delivered now.
        isDeepLinkReady = true
        processDeepLinkIfReady()
    }

    private fun onDeepLinkReceived(intent: Intent?) {
        if (activity == null
            || intent == null
            || Intent.ACTION_VIEW != intent.action
        ) return

        Logger.d(logTag, "onDeepLinkReceived - intent: $intent")

        val deepLinkUri = intent.data

        if (deepLinkUri != null) {
            val deepLink = deepLinkUri.toString()

            if (deepLink.startsWith("https://web.nutrition.example")) {

                // A URI with no path becomes the string "null" here, which matches no external
                // path.
                val deepLinkPath = deepLinkUri.path.toString()
                // This is a prefix match, so "/go-premium" also sends paths like
                // "/go-premium/annual" or "/go-premium-x" to the browser.
                for(extPath in externalPaths) {
                    if(deepLinkPath.startsWith(extPath)) {
                        forceLinkOpenInBrowser(deepLinkUri)
                        return
                    }
                }

                // App Link to webapp
                // Transform deep link to relative path before sending to webapp
                // replaceFirst is used to replace only the relative url, not other references of it.
                val relativePath = deepLink.replaceFirst("https://web.nutrition.example", "")
                linkActionAppMessage = LinkActionAppMessage.newOpenRouteMessage(relativePath)
                processDeepLinkIfReady()
                return
            }
            else if(deepLink.startsWith("carbmanager") && deepLink.contains("linkaction")) {
                // Custom-scheme links need both the "carbmanager" prefix and "linkaction"
                // somewhere in the string; any other link is ignored.
                linkActionAppMessage = LinkActionAppMessage.newMessageFromUri(deepLinkUri)
                processDeepLinkIfReady()
            }

        }
    }

    private fun forceLinkOpenInBrowser(uri: Uri) {
        val activity = this.activity ?: return

        val openLinkIntent = Intent(Intent.ACTION_VIEW, uri).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
        }

        val pm: PackageManager = activity.packageManager
        val queryIntentActivities = pm.queryIntentActivities(openLinkIntent, PackageManager.MATCH_ALL)

        // This app's own package is filtered out so the intent is not routed back into this app.
        val queryIntentActivitiesFiltered = queryIntentActivities.filter { it.activityInfo.packageName != activity.packageName }

        if(queryIntentActivitiesFiltered.isNotEmpty()) {
            val queryActivity = queryIntentActivitiesFiltered.first()
            // Pinning the first remaining handler as an explicit component skips the
            // disambiguation dialog.
            openLinkIntent.component = ComponentName(queryActivity.activityInfo.packageName, queryActivity.activityInfo.name)
            activity.startActivity(openLinkIntent)
        }
        else
        {
            Log.e("DeepLink", "Error: No external browser found to handle URI: $uri")
            // With no other handler found, a chooser is shown so the user still gets a prompt.
            val chooserIntent = Intent.createChooser(openLinkIntent, null)
            activity.startActivity(chooserIntent)
        }
    }

    private fun processDeepLinkIfReady() {
        // Links that arrive before DeepLinkReady stay in linkActionAppMessage and are sent from
        // onDeepLinkReady.
        if (activity == null || !isDeepLinkReady) {
            Log.w(logTag, "processDeepLinkIfReady - web app not ready or deep link not present")
            return
        }

        // The message is cleared after posting, so each link is delivered once; the return skips
        // the warning below.
        linkActionAppMessage?.let { message ->
            jsExecutor.postMessage(message)
            linkActionAppMessage = null
            return
        }
        Log.w(logTag, "processDeepLinkIfReady - web app not ready or deep link not present")
    }

    override fun onDestroy() {
        super.onDestroy()

        activity = null
        linkActionAppMessage = null
        // The flag is reset so that, after teardown, a new setup must wait for DeepLinkReady again
        // before links are sent.
        isDeepLinkReady = false
    }

}
