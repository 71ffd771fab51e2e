/*
 * Checks calls that show a prompt or send a report: vibration, captcha dialogs, install reports
 * and alerts. click presses a dialog's positive button and then runs a zero wait, so the reply the
 * click leads to is collected.
 */
package com.pelrizo.a

import android.app.AlertDialog
import android.content.Context
import android.os.Vibrator
import android.widget.EditText
import com.pelrizo.support.Backend
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PromptAndReportJobsTest : JobTest() {
    private fun click(dialog: AlertDialog): List<String> {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return call("""{"host":"wait","ms":0}""")
    }

    @Test
    fun startVibratorVibratesForTheDuration() {
        call("""{"func":"startVibrator","duration":300}""")
        assertEquals(300L, shadowOf(host.activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).milliseconds)
    }

    @Test
    fun captchaAnswerGoesToThePendingCallBackOnce() {
        call("""{"func":"showVerifyImgCode","cpTxt":"1+1","cpType":"2","callBack":1}""")
        call("""{"func":"showVerifyImgCode","cpTxt":"2+2","cpType":"2","callBack":2}""")
        // Both captcha dialogs stay shown. Answering the second replies to callBack 2, and the
        // first then replies nothing, so a callBack is used at most once.
        val (first, second) = ShadowDialog.getShownDialogs().map { it as AlertDialog }
        (shadowOf(second).view as EditText).setText("4")
        assertEquals(reply(2, "4"), click(second))
        assertEquals(none, click(first))
    }

    @Test
    fun installReportsReachTheStandIn() {
        call("""{"func":"openInstallReportRegister"}""")
        call("""{"func":"openInstallReportEffectPoint","event":"pay","label":5}""")
        // A label that is not a number is not reported, so only the first two calls add entries.
        call("""{"func":"openInstallReportEffectPoint","event":"pay","label":"five"}""")
        assertEquals(listOf("install register", "install effect pay=5"), Backend.sent.takeLast(2))
    }

    @Test
    fun alertShowsTheDataAndAnswersWhenClosed() {
        // The alert's title is empty, which leaves two spaces before the bar; closing it with OK
        // replies 1.
        assertEquals(listOf("dialog:  | level up"), call("""{"func":"showFragmentAlert","data":"level up","callBack":1}"""))
        assertEquals(reply(1, "1"), click(ShadowDialog.getLatestDialog() as AlertDialog))
    }
}
