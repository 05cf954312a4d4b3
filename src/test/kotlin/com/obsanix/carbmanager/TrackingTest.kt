/*
 * Tests the bridge actions that feed the analytics, support and inbox libraries. Each test starts
 * the app through AppHarness and posts action messages with string ids. It then checks the reply
 * status for that id and the state that RudderClient, CleverTapAPI, FirebaseAnalytics, Intercom
 * and GoogleSignIn report. FirebaseAnalytics is reset before and after every test, so events from
 * one test cannot show up in the next. Replies carry code 200 on success and code 500 with a
 * message on failure.
 */
package com.obsanix.carbmanager

import com.clevertap.android.sdk.CleverTapAPI
import com.clevertap.android.sdk.inbox.CTInboxMessage
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.analytics.FirebaseAnalytics
import com.obsanix.carbmanager.app.AppConfig
import com.obsanix.carbmanager.utils.Config as AppSettings
import com.rudderstack.android.sdk.core.RudderClient
import io.intercom.android.sdk.Intercom
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class TrackingTest {
    private val harness = AppHarness()
    /**
     * These are getters, not stored values, so each read asks the library again after the harness
     * has started the app.
     */
    private val rudder get() = RudderClient.with(harness.app)
    private val cleverTap get() = CleverTapAPI.getDefaultInstance(harness.app)
    private val intercom get() = Intercom.client()

    @Before
    fun setUp() = FirebaseAnalytics.reset()

    @After
    fun tearDown() {
        harness.finish()
        FirebaseAnalytics.reset()
    }

    /**
     * Status code of the reply with that id; the !! fails the test when no reply arrived.
     */
    private fun code(id: String) = harness.reply(id)!!.getJSONObject("status").getInt("code")

    /**
     * Asserts that the reply is a failure with code 500 and returns its message for further
     * checks.
     */
    private fun failure(id: String) = harness.reply(id)!!.getJSONObject("status").let {
        assertEquals(500, it.getInt("code")); it.getString("message")
    }

    private fun identify(id: String, userId: String, traits: JSONObject = JSONObject()) =
        harness.post(id, "identifyUser", JSONObject().put("userId", userId).put("traits", traits))

    /**
     * The latest track message with that event name. last throws when none was sent, which fails
     * the test.
     */
    private fun tracked(event: String) = rudder.messages.last { it.type == "track" && it.eventName == event }

    /**
     * Builds inbox JSON with title "Title <id>", the single tag tips and a wzrk_id of c-<id>
     * inside wzrkParams.
     */
    private fun inboxMessage(id: String, read: Boolean) = CTInboxMessage(JSONObject().put("id", id).put("isRead", read)
        .put("title", "Title $id").put("tags", JSONArray().put("tips")).put("wzrkParams", JSONObject().put("wzrk_id", "c-$id")))

    @Test
    fun identifyUserIdentifiesToEveryTracker() {
        harness.start()
        identify("1", "user-1", JSONObject().put("email", "a@example.com").put("premium", true))

        assertEquals(200, code("1"))
        assertEquals("user-1", rudder.userId)
        assertEquals("a@example.com", rudder.traits["email"])
        assertEquals("user-1", cleverTap.getProperty("Identity"))
        assertEquals("a@example.com", cleverTap.getProperty("Email"))
        // The Boolean trait reaches CleverTap as the string "true".
        assertEquals("true", cleverTap.getProperty("premium"))
        assertEquals("user-1", FirebaseAnalytics.getInstance(harness.app).userId)
    }

    @Test
    fun anotherUserLogsInAfreshAndANullUserIdentifiesNobody() {
        harness.start()
        // After a second identify, the first user's traits are gone from CleverTap, so the new
        // identity does not inherit them.
        identify("1", "user-1", JSONObject().put("plan", "keto"))
        identify("2", "user-2", JSONObject().put("goal", "lose"))
        assertEquals("user-2", cleverTap.getProperty("Identity"))
        assertNull(cleverTap.getProperty("plan"))

        // The literal string null as userId still gets status 200 but leaves the previous Rudder
        // user in place.
        identify("3", "null")
        assertEquals(200, code("3"))
        assertEquals("user-2", rudder.userId)
    }

    @Test
    fun logEventTracksToRudderAndCleverTap() {
        harness.start().post("1", "logEvent", JSONObject().put("eventName", "Food Logged")
            .put("properties", JSONObject().put("meal", "lunch")))

        assertEquals(200, code("1"))
        assertEquals("lunch", tracked("Food Logged").properties["meal"])
        assertEquals("lunch", cleverTap.events.last { it.name == "Food Logged" }.properties["meal"])
    }

    @Test
    fun logEventWithoutPropertiesOrWithBadData() {
        harness.start().post("1", "logEvent", JSONObject().put("eventName", "Opened Diary"))
        assertEquals(200, code("1"))
        // Without properties, the event is still tracked, with an empty property map.
        assertTrue(tracked("Opened Diary").properties.isEmpty())
        assertTrue(cleverTap.events.any { it.name == "Opened Diary" })

        // A properties value that is a string rather than an object fails the action with the
        // "Error processing events - " prefix, and nothing is tracked.
        harness.post("2", "logEvent", JSONObject().put("eventName", "Bad").put("properties", "not an object"))
        assertTrue(failure("2").startsWith("Error processing events - "))
        assertFalse(rudder.messages.any { it.eventName == "Bad" })
    }

    @Test
    fun pageEventTracksAPage() {
        // pageEvent is recorded as a track message named page.
        harness.start().post("1", "pageEvent", JSONObject().put("properties", JSONObject().put("path", "/diary")))

        assertEquals("/diary", tracked("page").properties["path"])
    }

    @Test
    fun analyticsDeviceIdIsRuddersAnonymousId() {
        // Two calls return the same id, equal to Rudder's anonymousId.
        harness.start().post("1", "getAnalyticsDeviceId").post("2", "getAnalyticsDeviceId")

        val id = harness.reply("1")!!.getJSONObject("data").getString("deviceId")
        assertEquals(rudder.anonymousId, id)
        assertEquals(id, harness.reply("2")!!.getJSONObject("data").getString("deviceId"))
    }

    @Test
    fun emptyAnalyticsDeviceIdAnswersTheFailure() {
        // An empty anonymous id in Rudder's preferences, written before start, makes the action
        // fail instead of answering an empty id.
        harness.app.getSharedPreferences("rl_prefs", 0).edit().putString("rl_anonymous_id", "").commit()
        harness.start().post("1", "getAnalyticsDeviceId")

        assertEquals("Could not get the Android deviceId", failure("1"))
    }

    @Test
    fun logoutSignsOutEverywhere() {
        // Signs a Google account in before start by reading a sign-in result intent.
        GoogleSignIn.getSignedInAccountFromIntent(GoogleSignIn.resultIntent("a@example.com", "g-1", "token"))
        harness.start()
        identify("1", "user-1")
        // openSupport logs the user into Intercom, so logout has an Intercom user to log out.
        harness.post("2", "openSupport", JSONObject().put("userHash", "hash").put("email", "a@example.com"))
        harness.post("3", "logout")

        assertEquals(200, code("3"))
        assertNull(GoogleSignIn.getLastSignedInAccount(harness.app))
        assertNull(rudder.userId)
        // Logout clears the Rudder user id, yet Rudder still holds a ga4AppInstanceId external id
        // afterwards.
        assertTrue(rudder.externalIds.containsKey("ga4AppInstanceId"))
        assertNull(intercom.loggedInUser)
    }

    @Test
    fun firstInstallIsTrackedAtStart() {
        harness.start()

        // With no earlier install recorded, start tracks Application Installed with the current
        // version 1.0.0.
        assertEquals("1.0.0", tracked("Application Installed").properties["version"])
        assertTrue(cleverTap.events.any { it.name == "Application Installed" })
    }

    @Test
    fun appUpdateIsTrackedAtStart() {
        // Marking the install as not first and storing 0.9.0 as the last version makes start track
        // an update from 0.9.0 to 1.0.0 rather than an install.
        AppConfig.setAppFirstTimeInstall(harness.app, false)
        AppSettings.set(harness.app, "app_last_version", "0.9.0")
        harness.start()

        val updated = tracked("Application Updated").properties
        assertEquals("1.0.0", updated["version"])
        assertEquals("0.9.0", updated["previousVersion"])
        assertFalse(rudder.messages.any { it.eventName == "Application Installed" })
    }

    @Test
    fun openSupportLogsTheIdentifiedUserInAndShowsTheMessenger() {
        harness.start()
        identify("1", "user-1")
        // Presentations are counted before the action, so only the one it causes is measured.
        val shown = intercom.presented.size
        harness.post("2", "openSupport", JSONObject().put("userHash", "hash-1").put("email", "a@example.com"))

        assertEquals(200, code("2"))
        assertEquals("user-1", intercom.loggedInUser.userId)
        assertEquals("a@example.com", intercom.loggedInUser.email)
        assertEquals("hash-1", intercom.userHash)
        assertEquals(shown + 1, intercom.presented.size)
    }

    @Test
    fun openSupportLoginErrors() {
        harness.start()
        val shown = intercom.presented.size
        // With login error 3002 the reply still succeeds and the messenger is shown.
        intercom.setNextLoginError(3002)
        harness.post("1", "openSupport", JSONObject().put("userHash", "h").put("email", "a@example.com"))
        assertEquals(200, code("1"))
        assertEquals(shown + 1, intercom.presented.size)

        // With login error 1001 the reply fails and the presentation count stays where it was.
        intercom.setNextLoginError(1001)
        harness.post("2", "openSupport", JSONObject().put("userHash", "h").put("email", "a@example.com"))
        assertEquals("Error opening Intercom", failure("2"))
        assertEquals(shown + 1, intercom.presented.size)
    }

    @Test
    fun openHelpCenterShowsTheMessenger() {
        harness.start()
        val shown = intercom.presented.size
        harness.post("1", "openHelpCenter")

        assertEquals(200, code("1"))
        assertEquals(shown + 1, intercom.presented.size)
    }

    @Test
    fun inboxIsInitializedCountedAndListed() {
        harness.start()
        cleverTap.addInboxMessage(inboxMessage("m1", read = false))
        cleverTap.addInboxMessage(inboxMessage("m2", read = true))
        // Two messages, one of them unread, are added after start and before the inbox is
        // initialized. They are listed in the order added, with id, title, read flag and tags.
        harness.post("1", "cleverTapInitializeAppInbox").post("2", "cleverTapGetInboxMessageCount")
            .post("3", "cleverTapGetUnreadInboxMessageCount").post("4", "cleverTapGetAllInboxMessages")

        assertEquals(200, code("1"))
        assertEquals(2, harness.reply("2")!!.getJSONObject("data").getInt("count"))
        assertEquals(1, harness.reply("3")!!.getJSONObject("data").getInt("count"))
        val all = harness.reply("4")!!.getJSONObject("data").getJSONArray("inboxMessages")
        assertEquals(listOf("m1", "m2"), (0 until all.length()).map { all.getJSONObject(it).getString("messageId") })
        assertEquals("Title m1", all.getJSONObject(0).getString("title"))
        assertTrue(all.getJSONObject(1).getBoolean("isRead"))
        assertEquals("tips", all.getJSONObject(0).getJSONArray("tags").getString(0))
    }

    @Test
    fun inboxMessagesAreReadViewedClickedAndDeleted() {
        harness.start()
        cleverTap.addInboxMessage(inboxMessage("m1", read = false))
        cleverTap.addInboxMessage(inboxMessage("m2", read = false))
        val m1 = JSONObject().put("messageId", "m1")
        // Marking m1 read and deleting m2 leaves no unread message and a single message in total.
        harness.post("1", "cleverTapInitializeAppInbox")
            .post("2", "cleverTapMarkReadInboxMessageById", m1)
            .post("3", "cleverTapHandleInboxMessageView", m1)
            .post("4", "cleverTapHandleInboxMessageClick", m1)
            .post("5", "cleverTapDeleteInboxMessageById", JSONObject().put("messageId", "m2"))
            .post("6", "cleverTapGetUnreadInboxMessageCount").post("7", "cleverTapGetInboxMessageCount")

        (2..5).forEach { assertEquals(200, code("$it")) }
        assertEquals(0, harness.reply("6")!!.getJSONObject("data").getInt("count"))
        assertEquals(1, harness.reply("7")!!.getJSONObject("data").getInt("count"))
        // Viewing and clicking m1 each log one CleverTap event carrying its messageId, in that
        // order.
        val inboxEvents = cleverTap.events.filter { it.properties["messageId"] == "m1" }.map { it.name }
        assertEquals(listOf("Notification Viewed", "Notification Clicked"), inboxEvents)
    }

    @Test
    fun inboxActionsRefuseAnEmptyMessageId() {
        harness.start().post("0", "cleverTapInitializeAppInbox")
        val actions = listOf("cleverTapMarkReadInboxMessageById", "cleverTapDeleteInboxMessageById",
            "cleverTapHandleInboxMessageView", "cleverTapHandleInboxMessageClick")
        // Each action gets its own id i-x, such as 0-x for the first, so every failure is checked
        // separately.
        actions.forEachIndexed { i, action -> harness.post("$i-x", action, JSONObject().put("messageId", "")) }

        actions.indices.forEach { assertEquals("messageId is null or empty", failure("$it-x")) }
    }
}
