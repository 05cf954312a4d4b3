/*
 * Handles links opened from email: the incoming mail link is resolved to find where it points, and
 * the result is routed by destination. Links to the app's link domains or the web app are handed
 * back to the activity as a fresh VIEW intent. Short links are resolved a second time and the
 * result is kept in deepLink until the web app signals it is ready. Because onDeepLinkReady and
 * the second resolution both call processDeepLinkIfReady, the pending link opens whichever of the
 * two comes last. A ready link turns into a message that opens a recipe or an article.
 */
package com.obsanix.carbmanager.managers

import android.content.Intent
import android.net.Uri
import com.obsanix.carbmanager.activities.MainActivity
import com.obsanix.carbmanager.app.CMApp
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.messages.OpenArticleAppMessage
import com.obsanix.carbmanager.bridge.messages.OpenRecipeAppMessage
import com.obsanix.carbmanager.utils.Logger
import com.obsanix.carbmanager.utils.ResolveUrl
import com.obsanix.carbmanager.utils.events.EventType

class LeanplumDynamicLinkManager private constructor() : BaseManager() {

    companion object {

        private var instance: LeanplumDynamicLinkManager? = null

        // Deep link urls
        private const val CM_DL_URL_1 = "vendorapp.links.example"
        private const val CM_DL_URL_2 = "vendor.links.example"
        private const val LEANPLUM_URL = "link.mail.vendor.example"
        private const val CM_SHORT_URL = "link.vendor.example"

        fun getInstance(): LeanplumDynamicLinkManager {
            if (instance == null) {
                instance =
                    LeanplumDynamicLinkManager()
            }
            return instance!!
        }
    }

    private var activity: MainActivity? = null
    private var deepLink: String? = null
    /**
     * Becomes true on the DeepLinkReady event and stays so until onDestroy.
     */
    private var isDeepLinkReady = false

    var jsExecutor = CarbWebJSExecutor.instance

    fun setup(activity: MainActivity?) {
        this.activity = activity
        CMApp.getNotifierManager().registerObserver(EventType.DeepLinkReady, this)
        CMApp.getNotifierManager().registerObserver(EventType.DeepLinkReceived, this)
    }

    override fun onEventReceived(eventType: EventType, data: Any?) {
        super.onEventReceived(eventType, data)
        if (eventType === EventType.DeepLinkReady) {
            onDeepLinkReady()
        } else if (eventType === EventType.DeepLinkReceived) {
            onDeepLinkReceived(data as Intent)
        }
    }

    private fun onDeepLinkReady() {
        Logger.d(logTag, "onDeepLinkReady")
        isDeepLinkReady = true
        processDeepLinkIfReady()
    }

    private fun onDeepLinkReceived(intent: Intent?) {
        // Does nothing until setup has stored an activity.
        if (activity == null || intent == null) {
            return
        }
        Logger.d(logTag, "onDeepLinkReceived - Lean Plum - intent:  $intent")
        val action = intent.action
        val realData = intent.dataString

        if (Intent.ACTION_VIEW == action && realData != null && realData.contains(
                LEANPLUM_URL
            ) && realData != null
        ) {
            // Resolve the mail link to find out where it points.
            ResolveUrl.resolve(
                realData
            ) { longUrl ->
                Logger.d(logTag, "onDeepLinkReceived resolved :  $longUrl")
                var trigEvent: Boolean
                // The target counts as an app link if it contains either link domain, or if it
                // starts with the web app address.
                trigEvent =
                    (longUrl.contains(CM_DL_URL_1)
                            || longUrl.contains(CM_DL_URL_2))

                if (longUrl.startsWith("https://my.vendor.example")) {
                    // Deep link from the web app
                    trigEvent = true
                }

                if (trigEvent) {
                    // A new intent holding only the resolved URL, so nothing else from the mail
                    // intent is passed on.
                    val filteredWebIntent = Intent(
                        Intent.ACTION_VIEW
                    ).apply {
                        addCategory(Intent.CATEGORY_BROWSABLE)
                        addCategory(Intent.CATEGORY_DEFAULT)
                        data = Uri.parse(longUrl)
                    }

                    activity?.triggerDeepLinkEvent(filteredWebIntent)
                } else if (longUrl.contains(CM_SHORT_URL)) {
                    // keep looking for the long link
                    ResolveUrl.resolve(
                        longUrl
                    ) { finalLongUrl ->
                        deepLink = finalLongUrl
                        processDeepLinkIfReady()
                    }
                }
            }
        }
    }

    private fun processDeepLinkIfReady() {
        // Returns when no link is pending, including after a link has been opened and cleared.
        if (activity == null || deepLink == null || deepLink!!.isEmpty()) {
            return
        }

        // The link is kept, so the later ready event can open it.
        if (!isDeepLinkReady) {
            Logger.w(logTag, "processDeepLinkIfReady - web app not ready")
            return
        }

        // A link matching neither prefix is not cleared and is checked again on the next call.
        val openRecipe = deepLink!!.startsWith("https://www.vendor.example/recipe-detail")
        val openArticle = deepLink!!.startsWith("https://www.vendor.example/article")

        if (openRecipe) {
            jsExecutor.postMessage(OpenRecipeAppMessage.newRecipeMessageFromUrl(deepLink))
            // Cleared so a later ready event does not open the same link again.
            deepLink = null
            return
        }

        if (openArticle) {
            val parts = Uri.parse(deepLink).pathSegments
            // The article id is the last path segment, e.g. ".../article/abc/?x=1" gives "abc".
            val articleId = parts[parts.size - 1]
            // E.g. an article id of "abc" gives "/connect/articles?dialog=article-detail:abc".
            val url = "/connect/articles?dialog=article-detail:$articleId"
            jsExecutor.postMessage(OpenArticleAppMessage.newOpenArticleMessage(url))
            deepLink = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        activity = null
        deepLink = null
        // Reset so that after a new setup, pending links wait for a fresh ready event.
        isDeepLinkReady = false
    }
}
