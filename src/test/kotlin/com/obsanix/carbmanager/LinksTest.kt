/*
 * Checks how links, launcher shortcuts and reminder taps reach the web page when they are fed to
 * the app through an AppHarness under Robolectric. Intents go in through harness.start or
 * newIntent, and the tests read back the messages posted under each action name with posted and
 * data. Most routes are held until the page sends deepLinkReady through ready, so a test usually
 * checks that nothing is posted before it and the expected message after it. Mail links that
 * redirect are answered by OutsideServers through the JVM's proxy, and tearDown stops both the
 * harness and any server a test started.
 */
package com.obsanix.carbmanager

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import com.obsanix.carbmanager.app.CMApp
import com.obsanix.carbmanager.receivers.RemindersBroadcastReceiver
import com.obsanix.carbmanager.utils.events.EventType
import com.obsanix.carbmanager.utils.events.INotifierObserver
import example.OutsideServers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.xmlpull.v1.XmlPullParser
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class LinksTest {
    /**
     * JUnit builds a new LinksTest for each test, so every test gets its own harness; servers is
     * set only by tests that call redirects or start one, which is why tearDown uses a safe call.
     */
    private val harness = AppHarness()
    private var servers: OutsideServers? = null

    @After
    fun tearDown() {
        harness.finish()
        servers?.stop()
    }

    /**
     * A browser-opened link arrives as ACTION_VIEW with CATEGORY_BROWSABLE, and the check that
     * handed-back intents keep that category relies on this shape.
     */
    private fun view(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)

    /**
     * appendQueryParameter percent-encodes the deep link, so a link to food abc123 travels as
     * link=https%3A%2F%2F… and the app must decode the parameter to find the food id.
     */
    private fun dynamicLink(deepLink: String) =
        view(Uri.parse("https://carbs.page.link/").buildUpon().appendQueryParameter("link", deepLink).build().toString())

    /**
     * Returns what harness.post returns, so tests can chain newIntent on it and send a link to a
     * page that is already ready.
     */
    private fun ready() = harness.post("ready", "deepLinkReady")

    /**
     * last() throws NoSuchElementException when nothing was posted under action, so a missing
     * message fails the test at the read itself.
     */
    private fun data(action: String): JSONObject = harness.posted(action).last().getJSONObject("data")

    /**
     * Settles the harness in short steps until done is true or 10 seconds of wall-clock time pass;
     * a timeout does not fail here, and the asserts that follow report it.
     */
    private fun settleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) harness.settle(200, 50)
    }

    /** The launcher's intent for a static shortcut, read from the app's res/xml/shortcuts.xml. */
    private fun shortcut(id: String): Intent {
        val ns = "http://schemas.android.com/apk/res/android"
        val xml = harness.app.resources.getXml(R.xml.shortcuts)
        // mine is true only between the start of the shortcut element whose shortcutId equals id
        // and the next shortcut tag, so the intent and extra tags of other shortcuts are skipped.
        var mine = false
        val intent = Intent()
        // Every start tag is visited up to the end of the document; if no shortcut has this id,
        // the returned Intent has no action, component or extras.
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.eventType != XmlPullParser.START_TAG) continue
            when (xml.name) {
                "shortcut" -> mine = xml.getAttributeValue(ns, "shortcutId") == id
                "intent" -> if (mine) intent.setAction(xml.getAttributeValue(ns, "action"))
                    .setClassName(xml.getAttributeValue(ns, "targetPackage"), xml.getAttributeValue(ns, "targetClass"))
                "extra" -> if (mine) intent.putExtra(xml.getAttributeValue(ns, "name"), xml.getAttributeValue(ns, "value"))
            }
        }
        return intent
    }

    /** Fires the reminder alarm for [id] and returns the intent its notification opens when tapped. */
    private fun reminderTap(id: String): Intent {
        // The receiver is invoked directly with the extras an alarm would carry, and EXTRA_BODY
        // reuses the id so each reminder's notification is distinct.
        RemindersBroadcastReceiver().onReceive(harness.app, Intent(harness.app, RemindersBroadcastReceiver::class.java)
            .putExtra("intentType", "reminders_notification").putExtra("EXTRA_ID", id)
            .putExtra("EXTRA_TITLE", "Time to log").putExtra("EXTRA_BODY", id))
        // The notification is fetched under id.hashCode(), which is the id the receiver posts it
        // with; savedIntent is the intent its PendingIntent wraps, and that is what a tap would
        // start.
        val notification = shadowOf(harness.app.getSystemService(NotificationManager::class.java)).getNotification(id.hashCode())
        return shadowOf(notification.contentIntent).savedIntent
    }

    /** The outside servers' stand-in, which the JVM's proxy now reaches: it answers each link with a redirect. */
    private fun redirects(vararg hops: Pair<String, String>) {
        // Each pair maps a link to the Location it redirects to, and a target may itself be
        // another pair's source, which chains hops.
        servers = OutsideServers.start(null, hops.toMap())
    }

    @Test
    fun webAppLinkWaitsForDeepLinkReadyThenOpensItsRoute() {
        // The link arrives before deepLinkReady, so no linkAction may be posted until ready is
        // sent.
        harness.start().newIntent(view("https://web.nutrition.example/diary?date=2024-05-01"))
        assertTrue(harness.posted("linkAction").isEmpty())

        ready()
        // The route keeps the link's path and query and drops its scheme and host.
        assertEquals("openRoute", data("linkAction").getString("action"))
        assertEquals("/diary?date=2024-05-01", data("linkAction").getString("route"))
    }

    @Test
    fun goPremiumOpensInAnOutsideBrowserOrAChooser() {
        harness.start()
        ready().newIntent(view("https://web.nutrition.example/go-premium"))
        // With no browser installed, the go-premium link is handed to a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(harness.activity).nextStartedActivity.action)

        // Once a browser activity with a BROWSABLE, DEFAULT https filter is registered, the link
        // resolves to it and is started there directly, and the page gets no linkAction.
        val browser = ComponentName("org.example.browser", "org.example.browser.Browse")
        shadowOf(harness.app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(harness.app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE); addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https")
        })
        harness.newIntent(view("https://web.nutrition.example/go-premium/annual"))
        val opened = shadowOf(harness.activity).nextStartedActivity
        assertEquals(browser, opened.component)
        assertEquals("https://web.nutrition.example/go-premium/annual", opened.dataString)
        assertTrue(harness.posted("linkAction").isEmpty())
    }

    @Test
    fun linkActionSchemeSendsItsQueryParametersAndOtherSchemesNothing() {
        harness.start()
        // Every query parameter of the linkaction link is copied into the message's data under its
        // own name.
        ready().newIntent(view("carbmanager://linkaction?action=openPremium&source=mail"))
        assertEquals("openPremium", data("linkAction").getString("action"))
        assertEquals("mail", data("linkAction").getString("source"))

        // A carbmanager link with another host and an https link whose path is linkaction both
        // post nothing, so the count stays at 1.
        harness.newIntent(view("carbmanager://settings?action=x")).newIntent(view("https://elsewhere.example/linkaction"))
        assertEquals(1, harness.posted("linkAction").size)
    }

    @Test
    fun dynamicLinkToAFoodOpensTheFoodScreenOnceDeepLinkReady() {
        // The food id is the last path segment of the decoded deep link.
        harness.start().newIntent(dynamicLink("https://nutritracker.example/food/abc123"))
        assertTrue(harness.posted("openFoodScreen").isEmpty())

        ready()
        assertEquals("abc123", data("openFoodScreen").getString("foodId"))
    }

    @Test
    fun afterTheAppIsReopenedLinksAndShortcutsWaitForTheNewPagesDeepLinkReady() {
        harness.start()
        ready()
        // Finishing and restarting puts a new page in place, so the deepLinkReady sent to the old
        // page must not release what the new start receives.
        harness.finish()
        harness.start(shortcut("searchFood")).newIntent(dynamicLink("https://nutritracker.example/food/abc123"))
        // Both the launch shortcut and the later dynamic link are held until the new page is
        // ready.
        assertTrue(harness.posted("openLogFoodScreen").isEmpty() && harness.posted("openFoodScreen").isEmpty())

        ready()
        assertEquals("abc123", data("openFoodScreen").getString("foodId"))
        assertEquals("openSearchSuggestions", data("openLogFoodScreen").getString("action"))
    }

    @Test
    fun dynamicLinksToArticlesAndOtherPagesBecomeLinkActions() {
        harness.start()
        // An article link with a dialog parameter becomes openArticle with its path and query kept
        // as the route, while any other path becomes openRoute.
        ready().newIntent(dynamicLink("https://nutritracker.example/connect/articles?dialog=article-detail:42"))
        assertEquals("openArticle", data("linkAction").getString("action"))
        assertEquals("/connect/articles?dialog=article-detail:42", data("linkAction").getString("route"))

        harness.newIntent(dynamicLink("https://nutritracker.example/progress?tab=weight"))
        assertEquals("openRoute", data("linkAction").getString("action"))
        assertEquals("/progress?tab=weight", data("linkAction").getString("route"))

        // A link on the dynamic-link host without a link parameter posts nothing, so the count
        // stays at 2 and no food screen opens.
        harness.newIntent(view("https://carbs.page.link/no-link-parameter"))
        assertEquals(2, harness.posted("linkAction").size)
        assertTrue(harness.posted("openFoodScreen").isEmpty())
    }

    @Test
    fun mailLinkResolvedToARecipeOpensItOnceDeepLinkReady() {
        // Two hops lead from the mail link to a recipe page; the recipe id is the path segment
        // after recipe-detail, r42 here.
        redirects("http://link.mail.vendor.example/m/1" to "http://link.vendor.example/s/2",
            "http://link.vendor.example/s/2" to "https://www.vendor.example/recipe-detail/r42/lemon-cake")
        harness.start().newIntent(view("http://link.mail.vendor.example/m/1"))
        // The redirects resolve while the harness settles, yet the recipe is still held because
        // the page has not sent deepLinkReady.
        harness.settle(1500, 1500)
        assertTrue(harness.posted("openRecipe").isEmpty())

        ready()
        assertEquals("r42", data("openRecipe").getString("recipeId"))
    }

    @Test
    fun mailLinksToArticlesOpenThemAndToTheWebAppComeBackAsDeepLinks() {
        // The article slug keto-basics becomes the route's article-detail:keto-basics and the utm
        // query is dropped; the third hop ends on the web app's own host, which the app hands back
        // rather than opening.
        redirects("http://link.mail.vendor.example/a" to "http://link.vendor.example/b",
            "http://link.vendor.example/b" to "https://www.vendor.example/article/keto-basics/?utm_source=mail",
            "http://link.mail.vendor.example/w" to "https://my.vendor.example/diary")
        harness.start()
        ready().newIntent(view("http://link.mail.vendor.example/a"))
        settleUntil { harness.posted("linkAction").isNotEmpty() }
        assertEquals("openArticle", data("linkAction").getString("action"))
        assertEquals("/connect/articles?dialog=article-detail:keto-basics", data("linkAction").getString("route"))

        // Collects every intent the app publishes as DeepLinkReceived, so both the incoming mail
        // link and its resolved target can be checked.
        val handedBack = mutableListOf<Intent>()
        CMApp.notifierManager.registerObserver(EventType.DeepLinkReceived, object : INotifierObserver {
            override fun onEventReceived(eventType: EventType, data: Any?) { handedBack.add(data as Intent) }
        })
        harness.newIntent(view("http://link.mail.vendor.example/w"))
        // Two entries are awaited: the mail link as it arrives and the web-app link it resolved
        // to.
        settleUntil { handedBack.size >= 2 }
        assertTrue(handedBack.last().hasCategory(Intent.CATEGORY_BROWSABLE))

        // no Location header: nothing comes of the link
        harness.newIntent(view("http://link.mail.vendor.example/gone")).settle(1000, 1000)
        // The gone link is still published as it arrives, but since it has no redirect nothing
        // more follows and the linkAction count stays at 1.
        assertEquals(listOf("http://link.mail.vendor.example/w", "https://my.vendor.example/diary",
            "http://link.mail.vendor.example/gone"), handedBack.map { it.dataString })
        assertEquals(1, harness.posted("linkAction").size)
    }

    @Test
    fun mailLinkResolvedAfterTheAppClosedIsDropped() {
        // The block given to answerOnce awaits this latch, and the latch is opened only after
        // harness.finish, so the redirect can come back no earlier than the app's close.
        val closed = CountDownLatch(1)
        val proxy = answerOnce("HTTP/1.1 302 Found\r\nLocation: https://my.vendor.example/diary\r\nContent-Length: 0\r\n\r\n") { closed.await() }
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught exceptions on any thread are collected, so a late callback that touches the
        // finished app shows up in crashes instead of ending the test run.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        // These properties route plain http requests through the local port answerOnce listens on.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", "$proxy")
        try {
            harness.start().newIntent(view("http://link.mail.vendor.example/late"))
            harness.finish()
            closed.countDown()
            // Gives the late redirect one second to be handled after the close.
            Thread.sleep(1000)
        } finally {
            System.clearProperty("http.proxyHost")
            System.clearProperty("http.proxyPort")
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun mailLinkToTheAppsDynamicLinkHostOpensItsFood() {
        // The redirect target is on a dynamic-link host whose encoded link parameter decodes to a
        // food link, so a mail link can lead to food f-31.
        redirects("http://link.mail.vendor.example/f" to "https://vendorapp.links.example/?link=https%3A%2F%2Fnutritracker.example%2Ffood%2Ff-31")
        harness.start()
        ready().newIntent(view("http://link.mail.vendor.example/f"))
        settleUntil { harness.posted("openFoodScreen").isNotEmpty() }
        assertEquals("f-31", data("openFoodScreen").getString("foodId"))
    }

    @Test
    fun searchFoodShortcutOpensSearchSuggestionsOnceDeepLinkReady() {
        // The shortcut is the launch intent here, and its route is still held until the page is
        // ready.
        harness.start(shortcut("searchFood"))
        assertTrue(harness.posted("openLogFoodScreen").isEmpty())

        ready()
        assertEquals("openSearchSuggestions", data("openLogFoodScreen").getString("action"))
    }

    @Test
    fun logWeightAndScanBarcodeShortcutsOpenTheirScreens() {
        harness.start()
        ready().newIntent(shortcut("logWeight"))
        // Only the count is checked for logWeight, while scanBarcode's openLogFoodScreen carries
        // action scan.
        assertEquals(1, harness.posted("openLogWeightScreen").size)

        harness.newIntent(shortcut("scanBarcode"))
        assertEquals("scan", data("openLogFoodScreen").getString("action"))
    }

    @Test
    fun tappedWeightReminderOpensItsScreenOnceDeepLinkReady() {
        // A reminder tap used as the launch intent is held like a link until deepLinkReady.
        harness.start(reminderTap("weight"))
        assertTrue(harness.posted("openLogWeightReminderScreen").isEmpty())

        ready()
        assertEquals(1, harness.posted("openLogWeightReminderScreen").size)
    }

    @Test
    fun tappedExerciseAndMealRemindersOpenTheirScreensAndUnknownOnesNothing() {
        harness.start()
        ready().newIntent(reminderTap("exercise"))
        assertEquals(1, harness.posted("openLogExerciseReminderScreen").size)

        harness.newIntent(reminderTap("breakfast"))
        // Meal reminders open the food log screen with the reminder id passed as reminderId.
        assertEquals("breakfast", data("openLogFoodScreen").getString("reminderId"))

        // Comparing the total message count shows that an unknown reminder id posts nothing under
        // any action.
        val before = harness.messages().size
        harness.newIntent(reminderTap("brunch"))
        assertEquals(before, harness.messages().size)
    }
}
