/*
 * Checks the bridge's first answers after a plain start, matching each reply to the id its message
 * carried. webReady gets status 200 with data naming the platform and package. An unknown action
 * gets status 500 with a fixed message.
 */
package com.obsanix.carbmanager

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class StartTest {
    private val harness = AppHarness()

    @After
    fun tearDown() = harness.finish()

    @Test
    fun startAnswersWebReadyAndRefusesUnknownActions() {
        harness.start()
            .post("""{"id":"1","action":"webReady"}""")
            .post("""{"id":"2","action":"noSuchAction"}""")

        // The !! fails the test when no reply with that id came back.
        val ready = harness.reply("1")!!
        assertEquals(200, ready.getJSONObject("status").getInt("code"))
        assertEquals("android", ready.getJSONObject("data").getString("platform"))
        assertEquals("com.obsanix.carbmanager", ready.getJSONObject("data").getString("packageName"))

        val unknown = harness.reply("2")!!
        assertEquals(500, unknown.getJSONObject("status").getInt("code"))
        assertEquals("Error, action not supported yet", unknown.getJSONObject("status").getString("message"))
    }
}
