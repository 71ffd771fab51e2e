/*
 * Runs the app under Robolectric as a scripted session. launch builds AppActivity through its full
 * setup, then run feeds each non-blank line of the file named by the calls property to line. Both
 * go through output, which runs the action, idles the main looper and collects what appeared since
 * the previous step. That means new engine scripts, started activities and newly shown dialogs.
 * The job tests reuse launch and line to drive the same path, and GameRunner supplies the class
 * loading this needs.
 */
package com.pelrizo.a

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.pelrizo.a.activity.AppActivity
import com.pelrizo.a.js.Cocos2dxJsBridgeCallee
import com.pelrizo.support.adp.videocache.VideoCacheManager
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start: Android launches AppActivity, then each line of the calls file (-Dcalls) is a game
 * call, handed to the engine entry, or a "host" line, which does what Android or the user would.
 * After each line the main looper runs and what the app did is printed.
 */
@RunWith(GameRunner::class)
class GameHost {
    /**
     * Set by launch; activity and every host line read it, so launch must run first.
     */
    lateinit var controller: ActivityController<AppActivity>
    val activity: AppActivity get() = controller.get()
    /**
     * Number of shown dialogs already reported, so each output lists only newer ones.
     */
    private var dialogs = 0

    @Test
    fun run() {
        launch()
        // The calls property must name a readable file; blank lines are skipped.
        File(System.getProperty("calls")).forEachLine { if (it.isNotBlank()) line(it) }
    }

    fun launch() = output { controller = Robolectric.buildActivity(AppActivity::class.java).setup() }

    /** Does one line; returns the scripts the engine was asked to run, the activities started and the dialogs shown. */
    fun line(json: String) = output {
        // A line that is not JSON gives null here, and one without a host field gives an empty
        // optString. Both become "" and are handed to the engine as a game call.
        val host = runCatching { JSONObject(json) }.getOrNull()?.optString("host") ?: ""
        // wait advances the looper clock by ms; stop, restart and destroy move the activity
        // through those lifecycle steps. An unknown host value, or an unknown ad action, does
        // nothing, but output still collects and prints.
        when (host) {
            "" -> Cocos2dxJsBridgeCallee.callNative(json)
            "wait" -> ShadowLooper.idleMainLooper(JSONObject(json).getLong("ms"), TimeUnit.MILLISECONDS)
            "back" -> @Suppress("DEPRECATION") activity.onBackPressed()
            "stop" -> controller.pause().stop()
            "restart" -> controller.restart().resume()
            "destroy" -> controller.destroy()
            "grant", "deny" -> answerPermission(host == "grant")
            "ad" -> when (JSONObject(json).getString("do")) {
                "click" -> VideoCacheManager.click()
                "skip" -> VideoCacheManager.skip()
                "keyboard" -> VideoCacheManager.keyboard()
                "close" -> VideoCacheManager.close()
            }
        }
    }

    private fun answerPermission(granted: Boolean) {
        // Answers the most recent permission request with one result for every permission in it,
        // so a grant or deny line needs a request before it.
        val request = shadowOf(activity).lastRequestedPermission
        // Granting in the application as well means later permission checks pass, not only the
        // result delivered to the activity.
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Names and results go in the extras that Activity's permission-result dispatch reads.
        // That method is not public, hence the reflective call below.
        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result })
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.java, request.requestCode), ClassParameter.from(Intent::class.java, answer))
    }

    private fun output(action: () -> Unit): List<String> {
        val scripts = Cocos2dxJavascriptJavaBridge.scripts
        // The list size before the action marks where this step's scripts begin.
        val seen = scripts.size
        action()
        // Idling runs what the action posted to the main looper, so those results belong to this
        // step.
        shadowOf(Looper.getMainLooper()).idle()
        val out = scripts.drop(seen).map { "js: $it" }.toMutableList()
        // Lines from here on are printed below; the script lines collected above are returned but
        // not printed here.
        val printed = out.size
        // nextStartedActivity removes each intent from the queue and returns null when none is
        // left, which ends the sequence.
        generateSequence { shadowOf(activity.application).nextStartedActivity }.forEach { out += "start: $it" }
        val shown = ShadowDialog.getShownDialogs()
        // Only dialogs beyond the count reported last time are new; an AlertDialog prints its
        // title and message, any other dialog its toString.
        shown.drop(dialogs).forEach {
            out += if (it is AlertDialog) "dialog: ${shadowOf(it).title} | ${shadowOf(it).message}" else "dialog: $it"
        }
        dialogs = shown.size
        out.drop(printed).forEach(::println)
        return out
    }
}

/**
 * Robolectric with the app's classes instrumented, so that their clock moves with the main looper;
 * not the bridge's numbered anonymous classes, as the instrumented copy of its lifecycle observer's
 * annotated method would be called too.
 */
class GameRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    /**
     * The regex matches only AppManagerJsBridge's numbered inner classes, such as
     * AppManagerJsBridge$1, not AppManagerJsBridge itself.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).addInstrumentedPackage("com.pelrizo")
            .setDoNotInstrumentClassRegex("""com\.pelrizo\.a\.utils\.AppManagerJsBridge\$\d+""").build()
}
