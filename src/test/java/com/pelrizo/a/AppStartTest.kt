/*
 * Checks launch and lifecycle through the same call helper: the launch output, the cover image's
 * five seconds, back presses, return to the foreground, bridge release, exitApp and bad or unknown
 * calls.
 */
package com.pelrizo.a

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AppStartTest : JobTest() {
    /**
     * The cover is found by its tag anywhere under the container.
     */
    private fun cover() = container.findViewWithTag<View>("coverImage")

    @Test
    fun launchShowsTheCoverForFiveSeconds() {
        // The launch output already pushes grade 2 to the game.
        assertTrue(launched.contains("js: __WZR_NATIVE_CALL('{\"func\":\"syncTopVideoGrade\",\"grade\":2}')"))
        assertNotNull(cover())
        // The cover is still there at 4.9 s and gone at exactly 5 s.
        call("""{"host":"wait","ms":4900}""")
        assertNotNull(cover())
        call("""{"host":"wait","ms":100}""")
        assertNull(cover())
    }

    @Test
    fun removeDefaultBgTakesTheCoverAtOnce() {
        call("""{"func":"removeDefaultBg"}""")
        assertNull(cover())
    }

    @Test
    fun backKeyAsksTheGameWithCountingIds() {
        // Each back press sends checkBackAction with the next index, 0 then 1; the game's complete
        // answer for index 0 has no output.
        assertEquals(listOf("js: __WZR_NATIVE_CALL('{\"func\":\"checkBackAction\",\"callBackIndex\":\"0\"}')"), call("""{"host":"back"}"""))
        assertEquals(none, call("""{"func":"checkBackAction","callBackIndex":"0","complete":1}"""))
        assertEquals(listOf("js: __WZR_NATIVE_CALL('{\"func\":\"checkBackAction\",\"callBackIndex\":\"1\"}')"), call("""{"host":"back"}"""))
    }

    @Test
    fun backToForegroundTellsTheGame() {
        // Stopped first, so the restart is a return from the background.
        call("""{"host":"stop"}""")
        assertEquals(listOf("js: __WZR_NATIVE_CALL('{\"func\":\"onAppForeground\"}')"), call("""{"host":"restart"}"""))
    }

    @Test
    fun releaseUnbindsTheBridge() {
        // After destroy nothing is bound to callNative, so even a valid query gets no reply.
        call("""{"host":"destroy"}""")
        assertEquals(none, call("""{"func":"getOnlineParams","key":"plan","callBack":1}"""))
    }

    @Test
    fun exitAppFinishes() {
        call("""{"func":"exitApp"}""")
        // exitApp asks the activity to finish, which isFinishing shows.
        assertTrue(host.activity.isFinishing)
    }

    @Test
    fun unknownCallAnswersEmpty() {
        // An unknown func still answers its callback, with an empty payload.
        assertEquals(reply(3, ""), call("""{"func":"noSuchFunc","callBack":3}"""))
    }

    @Test
    fun badCallsAreDroppedAndTheAppGoesOn() {
        // Broken JSON and a call without a key give no output, and the next good call still
        // answers, so a bad call doesn't stop the bridge.
        assertEquals(none, call("""{"func":"getOnlineParams","""))
        assertEquals(none, call("""{"func":"getOnlineParams","callBack":1}"""))
        assertEquals(reply(1, "A"), call("""{"func":"getOnlineParams","key":"plan","callBack":1}"""))
    }
}
