/*
 * Checks the app's answers to game calls that depend on backend data. Each test sends JSON lines
 * through the JobTest helpers and compares what the host printed. Some tests first rewrite
 * backend.json with backend or params. A reply shows up as a __WZR_CALLBACK_n script line, where n
 * is the call's callBack field. Calls without a callBack are checked by their side effects
 * instead, in Backend.sent, AdClickSwitch or started activities.
 */
package com.pelrizo.a

import com.pelrizo.a.activity.AppActivity
import com.pelrizo.a.js.Cocos2dxJsBridgeCallee
import com.pelrizo.a.utils.AdClickSwitch
import com.pelrizo.support.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class BackendJobsTest : JobTest() {
    /**
     * Shared sync call; its callBack of 2 is why every expected answer here is reply(2, ...).
     */
    private val sync = """{"func":"syncNativeUserId","uid":"u-1","callBack":2}"""

    @Test
    fun syncWithAnOptionalUpdateAnswersOne() {
        // Only callback lines are compared, so any other lines the sync prints cannot change the
        // result.
        assertEquals(reply(2, "1"), call(sync).filter { it.contains("CALLBACK") })
    }

    @Test
    fun syncWithAForcedUpdateShowsTheForceDialog() {
        // Setting forceUpgrade in the version block turns the answer from 1 to 0 and adds a
        // dialog. Only NATIVE_CALL lines are filtered out, so the dialog's title and message are
        // compared too.
        backend { getJSONObject("version").put("forceUpgrade", true) }
        assertEquals(reply(2, "0") + "dialog: Version 1.1 | Bug fixes", call(sync).filter { !it.contains("NATIVE_CALL") })
        // The forced-update dialog must not be cancelable.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable)
    }

    @Test
    fun syncAnswersZeroOnAnUpdateError() {
        // With no version block the update check fails, and the sync still answers, with 0.
        backend { remove("version") }
        assertEquals(reply(2, "0"), call(sync).filter { it.contains("CALLBACK") })
    }

    @Test
    fun syncAnswersZeroWhenInitIsNotReadyByTwoSeconds() {
        backend { remove("init") }
        // Without init the sync waits. Nothing is printed at the call or after 1999 ms of looper
        // time. The 0 reply appears only when one more millisecond brings the total to 2000 ms.
        assertEquals(none, call(sync))
        assertEquals(none, call("""{"host":"wait","ms":1999}"""))
        assertEquals(reply(2, "0"), call("""{"host":"wait","ms":1}"""))
    }

    @Test
    fun updateAppShowsOneDialogWhileChecking() {
        // The first updateApp bypasses the host's output, so its dialog is reported by the next
        // call. Exactly one line there means the second call showed no dialog of its own while the
        // first check was running.
        Cocos2dxJsBridgeCallee.callNative("""{"func":"updateApp"}""")
        assertEquals(listOf("dialog: Version 1.1 | Bug fixes"), call("""{"func":"updateApp"}"""))
    }

    @Test
    fun switchesAndOnlineParams() {
        assertEquals(reply(1, "A"), call("""{"func":"checkPlan","callBack":1}"""))
        assertEquals(reply(1, "1"), call("""{"func":"checkBAdClickEnable","callBack":1}"""))
        assertEquals(reply(1, "0"), call("""{"func":"checkAdErrorClick","callBack":1}"""))
        assertEquals(reply(1, "1"), call("""{"func":"rewardVideoErrorClick","callBack":1}"""))
        // A key missing from the online params answers an empty string.
        assertEquals(reply(1, ""), call("""{"func":"getOnlineParams","key":"absent","callBack":1}"""))
        // This call has no callBack, so its effect is read from AdClickSwitch.
        call("""{"func":"splashErrorClickEnable","enable":"1"}""")
        assertTrue(AdClickSwitch.splashErrorClickEnabled)
        // These two params change the answers below: b_ad_click_enable 0 turns checkBAdClickEnable
        // from 1 to 2, and video_receive_ad 0 turns rewardVideoErrorClick from 1 to 0.
        params("b_ad_click_enable" to "0", "video_receive_ad" to "0")
        assertEquals(reply(1, "2"), call("""{"func":"checkBAdClickEnable","callBack":1}"""))
        assertEquals(reply(1, "0"), call("""{"func":"rewardVideoErrorClick","callBack":1}"""))
    }

    @Test
    fun createNewTaskLeavesOutANextRewardOfZero() {
        // The task is answered as JSON with only taskId and reward. With no task block the reply
        // is the text null.
        assertEquals(reply(1, """{"taskId":"t-1","reward":"100"}"""), call("""{"func":"createNewTask","callBack":1}"""))
        backend { remove("task") }
        assertEquals(reply(1, "null"), call("""{"func":"createNewTask","callBack":1}"""))
    }

    @Test
    fun mobClickReportsTheEvent() {
        call("""{"func":"mobClick","eventId":"level","label":"3"}""")
        // The event is sent as eventId and label joined by a colon.
        assertEquals("event level:3", Backend.sent.last())
    }

    @Test
    fun syncNativeCookieRefreshesTheFilterWithIt() {
        assertEquals(reply(1, "1"), call("""{"func":"syncNativeCookie","cookie":"sid=7","callBack":1}"""))
        // The cookie is passed on to the filter request as cookie=<value>.
        assertEquals("filter cookie=sid=7", Backend.sent.last())
    }

    @Test
    fun bindingThirdAccounts() {
        // Binding state carries across calls: type 1 reports 0 before a successful bind and 1
        // after. Type 2 answers with a refusal message, and an unknown type names itself in the
        // message.
        assertEquals(reply(1, "0"), call("""{"func":"checkThirdEnable","type":1,"callBack":1}"""))
        assertEquals(reply(1, """{"code":"1"}"""), call("""{"func":"bindThirdAction","type":1,"callBack":1}"""))
        assertEquals(reply(1, "1"), call("""{"func":"checkThirdEnable","type":1,"callBack":1}"""))
        assertEquals(reply(1, """{"code":"0","msg":"sign-in refused"}"""), call("""{"func":"bindThirdAction","type":2,"callBack":1}"""))
        assertEquals(reply(1, """{"code":"0","msg":"unknown type 3"}"""), call("""{"func":"bindThirdAction","type":3,"callBack":1}"""))
    }

    @Test
    fun openInstallStartAnswersTheParams() {
        // The install params come back as JSON; without the install block the reply is empty.
        assertEquals(reply(1, """{"channel":"official","inviter":"u-7"}"""), call("""{"func":"openInstallStart","callBack":1}"""))
        backend { remove("install") }
        assertEquals(reply(1, ""), call("""{"func":"openInstallStart","callBack":1}"""))
    }

    @Test
    fun retentionOpensTheBackendsAppOnlyWhenTheParamPasses() {
        // With the default params exactly one activity is started, and its intent names
        // AppActivity.
        val started = call("""{"func":"startRetentionTask"}""")
        assertTrue(started.single().contains(AppActivity::class.java.name))
        // Removing app_retention_probability from the init params makes the same call start
        // nothing.
        backend { getJSONObject("init").getJSONObject("params").remove("app_retention_probability") }
        assertEquals(none, call("""{"func":"startRetentionTask"}"""))
    }
}
