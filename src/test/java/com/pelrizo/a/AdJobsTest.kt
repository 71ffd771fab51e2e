/*
 * Drives the bridge with the JSON calls the game sends and checks the replies for reward videos,
 * full-screen and interstitial ads, the splash and feed ads. call takes one JSON string and
 * returns the lines it caused, such as js evaluations and dialogs; a "host" key makes it act on
 * the host instead: wait, stop, back or an action on the playing ad. reply(index, payload) is an
 * expected callback answer and none means no output. backend edits the backend's JSON data and
 * params sets online params before a call.
 */
package com.pelrizo.a

import android.view.WindowManager
import com.pelrizo.a.ad.AdContainerLayout
import com.pelrizo.a.ad.VideoPlayState
import com.pelrizo.a.js.Cocos2dxJsBridgeCallee
import com.pelrizo.a.utils.SdkInitHelper
import com.pelrizo.a.utils.splash.SplashView
import com.pelrizo.support.Backend
import com.pelrizo.support.adp.videocache.VideoCacheManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowSystemClock
import java.net.URLDecoder
import java.time.Duration

class AdJobsTest : JobTest() {
    /**
     * The game's reward-video call; its answers come back on callback 5, the wrapper that answer
     * strips.
     */
    private val play = """{"func":"playRewardVideo","callBack":5}"""

    /** Plays a reward video, lets ms pass, does the user's actions on it and returns the reply. */
    private fun rewardVideo(ms: Long, vararg actions: String): JSONObject {
        call(play)
        Thread.sleep(200) // the host lookup runs off the main thread
        call("""{"host":"wait","ms":$ms}""")
        // The actions together must give exactly one line, or single fails: with "click" and
        // "close", the click gives none and the close gives the reply.
        return answer(actions.flatMap { call("""{"host":"ad","do":"$it"}""") }.single())
    }

    /** The JSON that a callBack 5 reply carries. */
    private fun answer(reply: String) =
        JSONObject(reply.removePrefix("js: __WZR_CALLBACK_5('").removeSuffix("')").replace("\\\\", "\\"))

    /**
     * Sets a key on the first reward entry of the init data, then SdkInitHelper.refresh requests
     * init if it isn't ready and loads the video cache once it is.
     */
    private fun reward(key: String, value: Any) {
        backend { getJSONObject("init").getJSONObject("ads").getJSONArray("reward").getJSONObject(0).put(key, value) }
        SdkInitHelper.refresh()
    }

    @Test
    fun rewardVideoAnswersSixBeforeTheFirstCacheLoad() {
        // With the normal task's first cache load unfinished, play answers state 6 at once, before
        // any host step.
        VideoCacheManager.videoNormalTask.firstLoadEnd = false
        assertEquals(reply(5, """{"state":"6"}"""), call(play))
    }

    @Test
    fun rewardVideoAnswersTwoWhenTheFilterRefuses() {
        // With the filter refusing rewards, play answers state 2 at once.
        backend { getJSONObject("filter").put("reward", false) }
        assertEquals(reply(5, """{"state":"2"}"""), call(play))
    }

    @Test
    fun rewardedCloseAnswersTheAdDetails() {
        // 16 s of play, a click, then close: dst is 16000 ms in whole seconds, 16, and clickCount
        // 1 with click "1" record the one click.
        val answer = rewardVideo(16000, "click", "close")
        // Values keep the types JSONObject.get returns, so clickCount and dst stay Int here; "1"
        // would not equal 1.
        val expected = mapOf("state" to "4", "ad" to "tt-1001", "adValue" to "12.5", "uuid" to "u-1001", "adType" to "reward",
            "clickCount" to 1, "click" to "1", "openApp" to "0", "bundle" to "com.example.shop", "ck" to "0", "ct" to "download",
            "schema" to "example:", "serInfo" to """{"network":"tt","ad":"tt-1001"}""", "mdReqId" to "r-1", "mdAdId" to "tt-1001",
            "mdGlobalDid" to "g-1", "dst" to 16)
        // The key is the assertion message, so a failure names the field.
        expected.forEach { (key, value) -> assertEquals(key, value, answer.get(key)) }
    }

    @Test
    fun rewardedCloseWithinFiveSecondsAnswersTwo() {
        // A 3 s ad closed after 4 s, under five seconds of play, answers 2.
        reward("duration", 3000)
        assertEquals("2", rewardVideo(4000, "close").getString("state"))
    }

    @Test
    fun rewardedCloseAfterTheTimeoutAnswersFive() {
        // A 10 s timeout makes the 16 s close answer 5; without the param it answers 4, as in
        // rewardedCloseAnswersTheAdDetails.
        params("ad_video_time_out" to "10")
        assertEquals("5", rewardVideo(16000, "close").getString("state"))
    }

    @Test
    fun unrewardedClosesAnswerSkippedOrClosed() {
        // After 1 s, a skip answers 3 and a close answers 8.
        assertEquals("3", rewardVideo(1000, "skip").getString("state"))
        assertEquals("8", rewardVideo(1000, "close").getString("state"))
    }

    @Test
    fun aSecondCallWhileOnePlaysHasNoReply() {
        reward("duration", 3000)
        call("""{"host":"wait","ms":0}""")
        // Sent straight to callNative; the test reads no output from this first play.
        Cocos2dxJsBridgeCallee.callNative(play)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)) // the first video is still loading
        // A second play, on callback 6, has no output while the first is under way.
        assertEquals(none, call("""{"func":"playRewardVideo","callBack":6}"""))
        call("""{"host":"stop"}""")
        // The stop is counted while the first video shows: VideoAdTimer raises the stop count to
        // 1, and EventReporter sends "ad_record_video:stop 1 after ..." to the backend, which
        // lands last in Backend.sent as an event call; the message lists everything sent.
        assertTrue(Backend.sent.toString(), Backend.sent.last().startsWith("event ad_record_video:stop 1 after"))
        call("""{"host":"wait","ms":3500}""")
        // the first video's close is timed from its own call: 6.5 s, not 3.5 s
        assertEquals("4", answer(call("""{"host":"ad","do":"close"}""").single()).getString("state"))
    }

    @Test
    fun mdFieldsFollowTheNetwork() {
        // Switching the reward entry's network between plays changes the md fields: gm adds mdOaId
        // o-1, gdt leaves it out.
        reward("network", "gm")
        assertEquals("o-1", rewardVideo(16000, "close").getString("mdOaId"))
        reward("network", "gdt")
        assertFalse(rewardVideo(16000, "close").has("mdOaId"))
    }

    @Test
    fun timeoutAndInterceptCountDefaultForBlankOrNonNumericParams() {
        // A blank timeout and a non-numeric intercept count fall back to defaults, so the 16 s
        // close still answers 4.
        params("ad_video_time_out" to "", "ad_h5_intercept_video_count" to "x")
        assertEquals("4", rewardVideo(16000, "close").getString("state"))
        // A non-numeric timeout alone also keeps the default.
        params("ad_video_time_out" to "x")
        assertEquals("4", rewardVideo(16000, "close").getString("state"))
    }

    @Test
    fun hostLookupFillsTympiWhenTheRefreshPasses() {
        // Two comma-separated hosts, and a non-numeric probability, which still lets the refresh
        // run.
        params("app_host_list" to "localhost,[bad]", "app_refresh_host_probability" to "x")
        // tympi is URL-encoded JSON mapping each listed host to an array of addresses.
        val tympi = JSONObject(URLDecoder.decode(rewardVideo(16000, "close").getString("tympi"), "utf-8"))
        assertTrue(tympi.getJSONArray("localhost").toString().contains("127.0.0.1"))
        // The second host gets exactly this one fixed entry.
        assertEquals("[\"999.999.999.998\"]", tympi.getJSONArray("[bad]").toString())
        // Probability 0 skips the refresh, so the answer has no tympi.
        params("app_refresh_host_probability" to "0")
        assertFalse(rewardVideo(16000, "close").has("tympi"))
    }

    @Test
    fun keyboardRecordIsClearedAfterInterceptCountCloses() {
        params("ad_h5_intercept_video_count" to "1")
        // Each play records one keyboard action before close; with count 1, ck goes 1, 2, then
        // back to 1 once the record is cleared.
        assertEquals(listOf("1", "2", "1"), List(3) { rewardVideo(16000, "keyboard", "close").getString("ck") })
    }

    @Test
    fun gdtVideoEndsAtCloseUnlessTheInterceptCountIsZero() {
        // True while the activity window keeps the screen on, the flag VideoPlayGuard sets.
        val screenOn = { host.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        reward("network", "gdt")
        // With gdt and the default intercept count, close ends the video: the flag is cleared and
        // VideoPlayState is no longer playing.
        rewardVideo(1000, "close")
        assertFalse(screenOn() || VideoPlayState.isPlaying())
        // With count 0, close does not end a gdt video, so the screen stays on.
        params("ad_h5_intercept_video_count" to "0")
        rewardVideo(1000, "close")
        assertTrue(screenOn())
    }

    @Test
    fun fullScreenVideoAnswersWhenItEnds() {
        // The full-screen video shows a dialog at once and answers "1" on callback 1 only after 5
        // s.
        assertEquals(listOf("dialog: Full-screen video | "), call("""{"func":"showFullScreenVideo","wait":0,"callBack":1}"""))
        assertEquals(reply(1, "1"), call("""{"host":"wait","ms":5000}"""))
    }

    @Test
    fun interstitialAnswersWhenItCloses() {
        assertEquals(listOf("dialog: Interstitial | "), call("""{"func":"showInterstitialAd","callBack":1}"""))
        // The interstitial answers after 3 s, when it closes.
        assertEquals(reply(1, "1"), call("""{"host":"wait","ms":3000}"""))
        // Type "5" answers at once, with no dialog line.
        assertEquals(reply(2, "1"), call("""{"func":"showInterstitialAd","type":"5","callBack":2}"""))
    }

    @Test
    fun videoCacheNumbersAndGrade() {
        // One circle and no normal video are cached, so TopVideoGrade gives 2.
        assertEquals(reply(1, """{"circle":"1","normal":"0"}"""), call("""{"func":"getTopVideoNumber","callBack":1}"""))
        assertEquals(reply(1, "2"), call("""{"func":"checkTopVideoGrade","callBack":1}"""))
        // With circle off on the reward entry and init refreshed, the grade drops to 1 and is
        // pushed to the game during the user sync.
        reward("circle", false)
        val synced = call("""{"func":"syncNativeUserId","uid":"u-1","callBack":2}""")
        assertTrue(synced.contains("js: __WZR_NATIVE_CALL('{\"func\":\"syncTopVideoGrade\",\"grade\":1}')"))
    }

    @Test
    fun splashAnswersWhenItEnds() {
        val show = """{"func":"showSplash","callBack":1}"""
        // With cskp still off, show answers 1 at once and no splash appears.
        assertEquals(reply(1, "1"), call(show))
        // cskp 1 turns the splash on through SplashConfig, so show now waits for it.
        call("""{"func":"sycnCskp","cskp":1}""")
        assertEquals(none, call(show))
        // The splash sits beside the container, as the second child of its parent.
        val splash = { (container.parent as android.view.ViewGroup).getChildAt(1) is SplashView }
        assertTrue(splash())
        // After 3 s the splash ends, removes itself and the callback answers.
        assertEquals(reply(1, "1"), call("""{"host":"wait","ms":3000}"""))
        assertFalse(splash())
        // Without splash data, show answers at once even though cskp is on.
        backend { getJSONObject("init").remove("splash") }
        assertEquals(reply(1, "1"), call(show))
    }

    @Test
    fun feedAdsAnswerTheirHeights() {
        val show = """{"func":"streamAdsShow","height":400,"offsetY":50,"showEvent":"s","clickEvent":"c","callBack":1}"""
        // Height 400 with offset 50 answers an ad height of 120, and the ad goes into an
        // AdContainerLayout at the container's first slot.
        assertEquals(reply(1, """{"adsHeight":"120"}"""), call(show))
        assertTrue(container.getChildAt(0) is AdContainerLayout)
        // Close answers 1 and leaves the container empty.
        assertEquals(reply(1, "1"), call("""{"func":"streamAdsClose","callBack":1}"""))
        assertEquals(0, container.childCount)
        // The bottom banner answers 50 and the bottom ads 90, both at once.
        assertEquals(reply(1, "50"), call("""{"func":"streamBottomBanner","callBack":1}"""))
        assertEquals(reply(1, "90"), call("""{"func":"streamBottomAdsShow","callBack":1}"""))
        // With stream_info height 60 the show answers 0, as it does with no stream_info at all.
        backend { getJSONObject("init").getJSONObject("ads").getJSONObject("stream_info").put("height", 60) }
        assertEquals(reply(1, "0"), call(show))
        backend { getJSONObject("init").getJSONObject("ads").remove("stream_info") }
        assertEquals(reply(1, "0"), call(show))
    }
}
