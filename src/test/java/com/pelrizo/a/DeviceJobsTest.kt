/*
 * Checks game calls that answer from the device and its packages rather than from the backend.
 * Each test drives calls through JobTest. It then changes Robolectric's shadows of the
 * application, package manager, location manager or clipboard to move the app onto another branch.
 * Screens started by calling Cocos2dxJsBridgeCallee.callNative directly stay in the
 * started-activity queue. They are then built with Robolectric so their views can be clicked or
 * inspected.
 */
package com.pelrizo.a

import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.pelrizo.a.activity.FeedbackActivity
import com.pelrizo.a.js.Cocos2dxJsBridgeCallee
import com.pelrizo.a.web.WebViewActivity
import com.pelrizo.support.Backend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DeviceJobsTest : JobTest() {
    /**
     * The launched activity's application. Its shadow holds the started intents, granted
     * permissions and package info that these tests read and change.
     */
    private val app get() = host.activity.application

    @Test
    fun permissionsAnswerGrantedOrDenied() {
        val ask = """{"func":"permissionAction","permission":"android.permission.ACCESS_FINE_LOCATION","callBack":1}"""
        val has = """{"func":"hasPermissionAction","permission":"android.permission.ACCESS_FINE_LOCATION","callBack":2}"""
        // A permission request prints nothing until the host answers. The deny line then delivers
        // 0 to callBack 1, and the later check also reports 0.
        call(ask)
        assertEquals(reply(1, "0"), call("""{"host":"deny"}"""))
        assertEquals(reply(2, "0"), call(has))
        // A grant is kept in the application, so the following check answers 1.
        call(ask)
        assertEquals(reply(1, "1"), call("""{"host":"grant"}"""))
        assertEquals(reply(2, "1"), call(has))
    }

    @Test
    fun feedbackReportsTheTextOnSend() {
        // Called directly rather than through call, because output would drain the started intent
        // that nextStartedActivity reads below.
        Cocos2dxJsBridgeCallee.callNative("""{"func":"openFeedback"}""")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(FeedbackActivity::class.java.name, intent.component!!.className)
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java, intent).setup().get()
        // The feedback screen's content root is a LinearLayout with the text field first and the
        // send button second.
        val views = feedback.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        (views.getChildAt(1) as Button).performClick()
        // Sending with an empty field reports nothing.
        assertTrue(Backend.sent.none { it.startsWith("event feedback") })
        (views.getChildAt(0) as EditText).setText("too hard")
        (views.getChildAt(1) as Button).performClick()
        assertEquals("event feedback:too hard", Backend.sent.last())
        // Sending with text reports event feedback:<text> and finishes the screen.
        assertTrue(feedback.isFinishing)
    }

    @Test
    fun shareGoesToWeChatOrTheClipboard() {
        // forEachIndexed makes the list index the shareType, so types 0, 1 and 2 must each start
        // the screen named at that position.
        listOf("ShareImgUI", "ShareToTimeLineUI", "AddFavoriteUI").forEachIndexed { type, screen ->
            val started = call("""{"func":"share","shareType":$type,"shareContent":"hi"}""").single()
            assertTrue(started, started.contains("cmp=com.tencent.mm/.ui.tools.$screen"))
        }
        // An unknown shareType starts nothing and prints nothing.
        assertEquals(none, call("""{"func":"share","shareType":7,"shareContent":"hi"}"""))
        // Type 3 copies the content to the clipboard instead of starting a screen.
        call("""{"func":"share","shareType":3,"shareContent":"copied"}""")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("copied", clipboard.primaryClip!!.getItemAt(0).text)
        // checkActivities(true) makes starting an intent with no matching activity fail, so type 0
        // must then end with nothing started.
        shadowOf(app).checkActivities(true)
        assertEquals(none, call("""{"func":"share","shareType":0,"shareContent":"hi"}"""))
    }

    @Test
    fun appFacts() {
        // Fixed answers of this build: service type 1, not scb, preload code 1 and the identity
        // themos.
        assertEquals(reply(1, "1"), call("""{"func":"getServiseType","callBack":1}"""))
        assertEquals(reply(1, "0"), call("""{"func":"isScb","callBack":1}"""))
        assertEquals(reply(1, """{"code":"1"}"""), call("""{"func":"nativePreLoad","callBack":1}"""))
        assertEquals(reply(1, "themos"), call("""{"func":"getApplicationIdentity","callBack":1}"""))
        // A missing asset directory answers an empty JSON array.
        assertEquals(reply(1, "[]"), call("""{"func":"assetsList","dirPath":"absent","callBack":1}"""))
        // Putting CHANNEL=scb into the package's metadata flips isScb from 0 to 1.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.putString("CHANNEL", "scb")
        assertEquals(reply(1, "1"), call("""{"func":"isScb","callBack":1}"""))
    }

    @Test
    fun openWebViewLoadsTheUrl() {
        // Called directly so the intent stays queued for building the web screen.
        Cocos2dxJsBridgeCallee.callNative("""{"func":"openWebView","url":"http://localhost/help"}""")
        val page = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The web screen's content root is the WebView itself, and its shadow records the last URL
        // loaded.
        val webView = page.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("http://localhost/help", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun captchaShowsOnlyForTypeTwo() {
        // cpType 1 shows nothing; only cpType 2 shows a dialog titled your_app_name with the
        // challenge text.
        assertEquals(none, call("""{"func":"showVerifyImgCode","cpTxt":"1+1","cpType":"1","callBack":1}"""))
        assertEquals(listOf("dialog: your_app_name | 1+1"), call("""{"func":"showVerifyImgCode","cpTxt":"1+1","cpType":"2","callBack":1}"""))
    }

    @Test
    fun riskAndAppInfo() {
        val risk = call("""{"func":"getRiskInfo","callBack":1}""").single()
        // Only the start of the reply is fixed: the JSON must begin with the token field, and the
        // rest is not compared.
        assertTrue(risk, risk.startsWith("js: __WZR_CALLBACK_1('{\"token\":\"risk-token-1\""))
        val info = call("""{"func":"getNativeAppInfo","callBack":1}""").single()
        // Being a substring check, this needs package, versionName, versionCode and channel
        // adjacent and in this order in the serialized JSON.
        assertTrue(info, info.contains("\"package\":\"com.ppcr.themos\",\"versionName\":\"1.0\",\"versionCode\":1,\"channel\":\"official\""))
    }

    @Test
    fun enVLogEncodesTheData() {
        // The data comes back encoded; a call without data answers an empty string.
        assertEquals(reply(1, "aGVsbG8="), call("""{"func":"enVLog","data":"hello","callBack":1}"""))
        assertEquals(reply(1, ""), call("""{"func":"enVLog","callBack":1}"""))
    }

    @Test
    fun locationInfoLeavesOutWhatIsUnknown() {
        // Without the location permission nothing is known, so the reply is an empty object rather
        // than null fields.
        assertEquals(reply(1, "{}"), call("""{"func":"getLocationInfo","callBack":1}"""))
        // Granting the permission, enabling GPS and setting a last fix of 31.5, 121.25 makes the
        // reply carry exactly lat and lng.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION")
        val manager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.5
            longitude = 121.25
        })
        assertEquals(reply(1, """{"lat":31.5,"lng":121.25}"""), call("""{"func":"getLocationInfo","callBack":1}"""))
    }

    @Test
    fun marketRawAnswersTheStoreFacts() {
        // The store facts arrive asynchronously. The call is made directly, then every 50 ms the
        // host runs a zero wait until a line is printed. After 100 tries, about 5 seconds, first
        // throws and the test fails.
        val marketRaw = {
            Cocos2dxJsBridgeCallee.callNative("""{"func":"getMarketRaw","callBack":1}""")
            generateSequence { Thread.sleep(50); call("""{"host":"wait","ms":0}""") }.take(100).first { it.isNotEmpty() }
        }
        // With no installer set and no known store installed, the reply is empty.
        assertEquals(reply(1, ""), marketRaw())
        // Setting the installer and installing a store package fills installer and stores. The
        // reply JSON is read after stripping the callback wrapper.
        @Suppress("DEPRECATION")
        app.packageManager.setInstallerPackageName(app.packageName, "com.xiaomi.market")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.huawei.appmarket" })
        val facts = JSONObject(marketRaw().single().removePrefix("js: __WZR_CALLBACK_1('").removeSuffix("')"))
        assertEquals("com.xiaomi.market", facts.getString("installer"))
        assertEquals("com.huawei.appmarket", facts.getString("stores"))
    }
}
