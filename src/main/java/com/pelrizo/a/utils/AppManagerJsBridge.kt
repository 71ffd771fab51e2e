/*
 * Connects a Cocos2d-x game's JavaScript to native Android features: ads, captcha, permissions,
 * sharing, location, app updates and online parameters. The game sends a JSON request naming a
 * "func" and usually a numeric "callBack" index; onJsCall parses it on the UI thread, runs the
 * matching handler, and each handler answers later through sendCallBack, which evaluates a
 * per-index JavaScript callback on the GL thread. Native code can also push messages to the game
 * through sendToGame, and tracks its own numbered requests in callBackMap. Reward-video state
 * lives in bridge fields that are reset at the start of each show and read back when the ad
 * closes. Coroutines run on a MainScope owned by the bridge and cancelled by release, while DNS
 * lookups and market queries run on GlobalScope.
 */
package com.pelrizo.a.utils

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import cn.tongdun.captchalib.CaptchaConfig

import com.bytedance.msdk.api.v2.ad.reward.GMRewardAd
import com.bytedance.sdk.b.a.Vlog
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.pelrizo.a.CustomApplication
import com.pelrizo.a.UserAccount
import com.pelrizo.a.activity.FeedbackActivity
import com.pelrizo.a.ad.AdContainerLayout
import com.pelrizo.a.ad.VideoPlayState
import com.pelrizo.a.js.Cocos2dxJsBridgeCallee
import com.pelrizo.a.js.JsCallReceiver
import com.pelrizo.a.js.JsEvaluator
import com.pelrizo.a.service.EventReporter
import com.pelrizo.a.service.OnlineParams
import com.pelrizo.a.service.risk.CaptchaHelper
import com.pelrizo.a.user.UserSyncHelper
import com.pelrizo.a.utils.info.AppInfoProvider
import com.pelrizo.a.utils.info.ServerInfo
import com.pelrizo.a.utils.splash.SplashConfig
import com.pelrizo.a.utils.splash.SplashView
import com.pelrizo.a.web.WebViewLauncher
import com.pelrizo.support.ad.base.AdConfigManager
import com.pelrizo.support.ad.base.BaseAd
import com.pelrizo.support.ad.business.record.KeyboardRecorder
import com.pelrizo.support.ad.gdt.reward.GdtRewardAd
import com.pelrizo.support.adp.filter.AdFilterConfigManager
import com.pelrizo.support.adp.listener.VideoAdListener
import com.pelrizo.support.adp.model.MdInfo
import com.pelrizo.support.adp.task.TaskManager
import com.pelrizo.support.adp.videocache.VideoCacheManager
import com.pelrizo.support.adp.videocache.VideoModel
import com.pelrizo.support.adp.videocache.md.GMRewardMdParser
import com.pelrizo.support.adp.videocache.md.TTRewardMdParser
import com.pelrizo.support.data.CookieStore
import com.pelrizo.support.risk.RiskManager
import com.pelrizo.support.update.UpdateListener
import com.pelrizo.support.update.UpdateManager
import com.pelrizo.support.update.UpdateResponse
import com.pelrizo.support.utils.utils.AppUtils
import com.pelrizo.support.utils.utils.DensityUtils
import com.pelrizo.support.utils.utils.DeviceUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.cocos2dx.lib.Cocos2dxActivity
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge
import org.json.JSONException
import org.json.JSONObject

import sdk.device.core.fingerprint.FingerprintManager
import sdk.device.core.location.LocationHelper
import sdk.device.core.market.MarketHelper

import java.io.File
import java.net.InetAddress
import java.net.URLEncoder
import java.util.HashMap

import kotlin.coroutines.CoroutineContext
import kotlin.random.Random

/**
 * Receives game calls through JsCallReceiver and is itself a CoroutineScope, so a bare launch runs
 * on the main thread and stops with release. The frameLayout argument becomes container, which
 * holds the start cover image and whichever stream ad container is showing. Constructing it has
 * side effects: init adds the cover, starts the cover timer, binds the bridge to incoming game
 * calls and registers a lifecycle observer.
 */
class AppManagerJsBridge(private val activity: Cocos2dxActivity, frameLayout: ViewGroup) :
    JsCallReceiver, CoroutineScope {

    /**
     * cancel() cancels the MainScope job behind coroutineContext, which stops the cover timer and
     * any other launch made through this class; work started on GlobalScope is outside that job
     * and keeps running.
     */
    fun release() {
        cancel()
        Cocos2dxJsBridgeCallee.unbind(this)
    }

    /**
     * Pushes an unprompted {"func":"onAppForeground"} message to the game; no callback index is
     * involved, so the game gets no reply slot for it.
     */
    fun onAppForeground() {
        sendToGame(JsonObject().apply {
            addProperty("func", "onAppForeground")
        }.run { gson.toJson(this) })
    }
    private val container: ViewGroup = frameLayout
    /**
     * Each bridge owns its own MainScope; coroutineContext delegates to it, so launch without a
     * dispatcher runs on the main thread.
     */
    private val coroutineScope: CoroutineScope = MainScope()
    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext
    private val gson = Gson()

    /**
     * The AdContainerLayout currently inside container, or null after removeAdViews has cleared
     * it.
     */
    private var streamAdContainer: AdContainerLayout? = null

    private var firstRequestTime: Long? = null
    /**
     * Position in the cycle of reward-video closes that onClose counts against
     * getInterceptVideoCount; it starts at 1 and is reset to 1 when the cycle wraps.
     */
    private var adShowCount = 1
    private var adView: View? = null
    private val coverTag = "coverImage"
    /**
     * Set when a reward video is requested and cleared by onShow, onSuccess, onComplete, onError
     * and onClose; while it is true, a further playRewardVideo request is dropped with no reply.
     */
    private var videoPlaying = false
    /**
     * rewardGranted, skippedVideo and adClicked are per-show flags reset in showRewardVideo and
     * read in onClose to pick the reported state.
     */
    private var rewardGranted = false
    private var skippedVideo = false
    private var adClicked = false
    /**
     * URL-encoded JSON of host lookups, written by updateHostInfo from a background coroutine and
     * sent as "tympi" in the rewarded close report; it is reset to null at each show.
     */
    private var hostIps: String? = null
    private var openAppFlag = false
    /**
     * Created fresh for every reward-video show; the ON_STOP observer in init forwards to
     * whichever timer is current.
     */
    private var adTimer: VideoAdTimer? = null
    /**
     * Wall-clock start of the current reward-video show in milliseconds; onClose and onSuccess
     * measure elapsed time from here.
     */
    private var showStartTime: Long = 0

    /**
     * The game receives "1" only when InterstitialAdHelper invokes the completion lambda; type is
     * passed through, and onJsCall defaults it to "0" when it is absent.
     */
    private fun showInterstitialAd(callBackIndex: Int, type: String) {
        InterstitialAdHelper.show(type) {
            sendCallBack(callBackIndex, "1")
        }
    }

    private fun getApplicationIdentity(callBackIndex: Int) {
        sendCallBack(callBackIndex, AppUtils.getApplicationIdentity(activity))
    }

    /**
     * Replies "1" at once when the splash is disabled or there are no splash ads, so the game
     * never waits on a splash that cannot appear; otherwise "1" comes only when the splash view
     * reports a skip.
     */
    private fun showSplash(callBackIndex: Int) {
        if (!SplashConfig.isEnabled()) {
            sendCallBack(callBackIndex, "1")
            return
        }
        val ads = AdConfigManager.getSplashConfig().getAdList()
        if (ads.isNullOrEmpty()) {
            sendCallBack(callBackIndex, "1")
            return
        }
        val splashView = SplashView(activity)
        (container.parent as ViewGroup).addView(splashView)
        splashView.setSkipAdCallback {
            sendCallBack(callBackIndex, "1")
        }
    }

    /**
     * Holds the callback index of the one captcha that is waiting for an answer, or -1 when none
     * is waiting. A second captcha request made before the first is answered overwrites the index,
     * so the first request never receives a reply.
     */
    private var pendingCallBackId = -1

    /**
     * Input is JSON text such as {"func":"getOnlineParams","callBack":3,"key":"k"}. Parsing and
     * dispatch are posted to the UI thread so that handlers can touch views, and replies go back
     * asynchronously through sendCallBack. A required field that is missing or has the wrong type
     * makes getInt, getString and the similar getters throw JSONException, which is logged below;
     * that request then gets no callback.
     */
    override fun onJsCall(nativeFuncString: String) {
        LogUtil.log("nativeFunc:$nativeFuncString")
        activity.runOnUiThread {
            try {
                val nativeFuncObject = JSONObject(nativeFuncString)
                // A missing "func" key throws JSONException here, which is caught at the end of
                // this method.
                val func = nativeFuncObject["func"] as String
                when (func) {
                    "checkBackAction" -> {
                        // Within this branch "func" is always "checkBackAction"; callBackIndex is
                        // the string key that nextCallBackIndex handed out earlier.
                        val action = nativeFuncObject.getString("func")
                        val callId = nativeFuncObject.getString("callBackIndex")
                        val isError = nativeFuncObject.getInt("complete")
                        handleCheckBackAction(action, callId, isError)
                    }

                    "removeDefaultBg" -> {
                        // Cancels the 5-second cover timer so that it does not fire after the game
                        // has removed the cover itself; removeDefaultBgView does nothing if the
                        // cover is already gone.
                        defaultBgJob?.takeIf { !it.isCompleted }?.cancel()
                        removeDefaultBgView()
                    }

                    "permissionAction" -> {
                        permissionAction(nativeFuncObject.getInt("callBack"), nativeFuncObject.getString("permission"))
                    }

                    "openFeedback" -> {
                        openFeedback()
                    }

                    "updateApp" -> {
                        updateApp()
                    }

                    "share" -> {
                        val shareType = nativeFuncObject.getInt("shareType")
                        val shareContent = nativeFuncObject.getString("shareContent")
                        shareContent(shareType, shareContent)
                    }

                    "playRewardVideo" -> {
                        playRewardVideo(nativeFuncObject.getInt("callBack"))
                    }

                    "showFullScreenVideo" -> {
                        showFullScreenVideo(nativeFuncObject.getInt("callBack"), nativeFuncObject.getInt("wait"))
                    }

                    "showInterstitialAd" -> {
                        // "type" is optional: when it is absent, runCatching swallows the error
                        // and the default "0" is kept instead of the whole request failing.
                        var type = "0"
                        runCatching {
                            type = nativeFuncObject.getString("type")
                        }
                        showInterstitialAd(nativeFuncObject.getInt("callBack"), type)
                    }

                    "getServiseType" -> {
                        sendCallBack(nativeFuncObject.getInt("callBack"), CustomApplication.getServiceType().toString())
                    }

                    "gameCallbackNative" -> {
                        gameCallbackNative(nativeFuncObject)
                    }

                    "checkPlan" -> {
                        checkPlan(nativeFuncObject.getInt("callBack"))
                    }
//                查询顶级视频缓存个数
                    "getTopVideoNumber" -> {
                        getTopVideoNumber(nativeFuncObject.getInt("callBack"))
                    }
//                开屏点击错误回调
                    "splashErrorClickEnable" -> {
                        setSplashErrorClickEnabled(nativeFuncObject.getString("enable"))
                    }

                    "openWebView" -> {
                        val url = nativeFuncObject.getString("url")
                        openWebView(url)
                    }

                    "rewardVideoErrorClick" -> {
                        replyVideoReceiveAd(nativeFuncObject.getInt("callBack"))
                    }

                    "checkTopVideoGrade" -> {
                        replyTopVideoGrade(nativeFuncObject.getInt("callBack"))
                    }

                    "checkAdErrorClick" -> {
                        replyAdErrorClick(nativeFuncObject.getInt("callBack"))
                    }

                    "checkBAdClickEnable" -> {
                        replyBAdClickEnable(nativeFuncObject.getInt("callBack"))
                    }

                    "startVibrator" -> {
                        startVibrator(nativeFuncObject.getLong("duration"))
                    }


                    "createNewTask" -> {
                        createNewTask(nativeFuncObject.getInt("callBack"))
                    }

                    "showVerifyImgCode" -> {
                        showVerifyImgCode(
                            nativeFuncObject.getInt("callBack"),
                            nativeFuncObject.getString("cpTxt"),
                            nativeFuncObject.getString("cpType")
                        )
                    }

                    "getRiskInfo" -> {
                        getRiskInfo(nativeFuncObject.getInt("callBack"))
                    }

                    "getNativeAppInfo" -> {
                        getNativeAppInfo(nativeFuncObject.getInt("callBack"))
                    }

                    "getApplicationIdentity" -> {
                        getApplicationIdentity(nativeFuncObject.getInt("callBack"))
                    }

                    "mobClick" -> {
                        val eventId = nativeFuncObject.getString("eventId")
                        val eventLabel = nativeFuncObject.getString("label")
                        mobClick(eventId, eventLabel)
                    }

                    /** 检测三方渠道绑定情况 */
                    "checkThirdEnable" -> {
                        checkThirdEnable(nativeFuncObject.getInt("callBack"), nativeFuncObject.getInt("type"))
                    }
                    /** 不同渠道进行绑定 */
                    "bindThirdAction" -> {
                        bindThirdAction(nativeFuncObject.getInt("callBack"), nativeFuncObject.getInt("type"))
                    }

                    "sycnCskp" -> {
                        SplashConfig.syncCskp(nativeFuncObject.getInt("cskp"))
                    }

                    "hasPermissionAction" -> {
                        hasPermissionAction(nativeFuncObject.getInt("callBack"), nativeFuncObject.getString("permission"))
                    }

                    "assetsList" -> {
                        assetsList(nativeFuncObject.getInt("callBack"), nativeFuncObject.getString("dirPath"))
                    }

                    "openInstallReportEffectPoint" -> {
                        // Every exception is swallowed here, so a missing event or a non-numeric
                        // label drops the report without any log entry or callback.
                        try {
                            onCustomEvent(nativeFuncObject.getString("event"), nativeFuncObject.getLong("label"))
                        } catch (e: Exception) {
                        }
                    }

                    "openInstallReportRegister" -> {
                        openInstallReportRegister()
                    }

                    "bindPhone" -> {
                        bindPhone()
                    }

                    "enVLog" -> {
                        enVLog(nativeFuncObject.getInt("callBack"), nativeFuncObject.optString("data"))
                    }

                    "getOnlineParams" -> {
                        getOnlineParams(nativeFuncObject.getInt("callBack"), nativeFuncObject.getString("key"))
                    }

                    "exitApp" -> {
                        // Only finishes the host activity; the bridge itself is not released by
                        // this branch.
                        activity.finish()
                    }

                    "getLocationInfo" -> {
                        getLocationInfo(nativeFuncObject.getInt("callBack"))
                    }

                    "syncNativeUserId" -> {
                        syncNativeUserId(nativeFuncObject.getInt("callBack"), nativeFuncObject.getString("uid"))
                    }

                    "syncNativeCookie" -> {
                        syncNativeCookie(nativeFuncObject.getInt("callBack"), nativeFuncObject.getString("cookie"))
                    }

                    "showSplash" -> {
                        showSplash(nativeFuncObject.getInt("callBack"))
                    }

                    "getMarketRaw" -> {
                        getMarketRaw(nativeFuncObject.getInt("callBack"))
                    }

                    "openInstallStart" -> {
                        openInstallStart(nativeFuncObject.getInt("callBack"))
                    }

                    "isScb" -> {
                        // Replies "1" only when the channel string equals "scb" exactly; any other
                        // channel, including null, gives "0".
                        val isScb = AppUtils.getChannel(activity) == "scb"
                        sendCallBack(
                            nativeFuncObject.getInt("callBack"), if (isScb) {
                                "1"
                            } else {
                                "0"
                            }
                        )
                    }

                    "nativePreLoad" -> {
                        nativePreLoad(nativeFuncObject.getInt("callBack"))
                    }

                    "openNativePage" -> {
                        openNativePage(nativeFuncObject.getInt("callBack"), nativeFuncObject.getString("scheme"))
                    }

                    "startRetentionTask" -> {
                        startRetentionTask()
                    }

                    "streamAdsLoad" -> {
                    }

                    "streamAdsShow" -> {
                        streamAdsShow(
                            nativeFuncObject.getInt("callBack"),
                            nativeFuncObject.getDouble("height"),
                            nativeFuncObject.getDouble("offsetY"),
                            nativeFuncObject.getString("showEvent"),
                            nativeFuncObject.getString("clickEvent")
                        )
                    }

                    "streamBottomBanner" -> {
                        streamBottomBanner(nativeFuncObject.getInt("callBack"))
                    }

                    "streamBottomAdsShow" -> {
                        streamBottomAdsShow(nativeFuncObject.getInt("callBack"))
                    }

                    "streamAdsClose" -> {
                        streamAdsClose(nativeFuncObject.getInt("callBack"))
                    }

                    "streamErrorClick" -> {
                        streamErrorClick()
                    }

                    "showFragmentAlert" -> {
                        showFragmentAlert(nativeFuncObject.getInt("callBack"), nativeFuncObject.getString("data"))
                    }

                    else -> {
                        // An unknown func that carries a callBack index still gets an empty-string
                        // reply, so the game's pending callback resolves; an unknown func without
                        // an index is ignored.
                        if (nativeFuncObject.has("callBack")) {
                            sendCallBack(nativeFuncObject.getInt("callBack"), "")
                        }
                    }
                }

            } catch (e: JSONException) {
                // Only JSONException is caught; any other exception thrown by a handler escapes
                // the UI-thread runnable.
                LogUtil.log("nativeFuncException:${e.message}")
            }
        }
    }

    private fun onCustomEvent(eventKey: String, eventVal: Long) {
        OpenInstallHelper.reportEffectPoint(eventKey, eventVal)
    }

    private fun streamErrorClick() {
    }

    /**
     * Always replies "1", whether or not any stream ad was showing.
     */
    fun streamAdsClose(callBackIndex: Int) {
        removeAdViews()
        sendCallBack(callBackIndex, "1")
    }

    private var defaultBgJob: Job? = null
    /**
     * Removes the cover image after 5000 ms unless removeDefaultBg arrives first. Because launch
     * uses the bridge's MainScope, the removal runs on the main thread and is cancelled by
     * release.
     */
    private fun invokeDefaultBgAction() {
        defaultBgJob = launch {
            delay(5000L)
            removeDefaultBgView()
        }
        // Clears the reference once the job finishes or is cancelled, so a later removeDefaultBg
        // finds null and only removes the view.
        defaultBgJob?.invokeOnCompletion { defaultBgJob = null }
    }

    private fun removeDefaultBgView() {
        // The cover is located by coverTag; when it has already been removed, findViewWithTag
        // returns null and nothing happens.
        val imageView = container.findViewWithTag<ImageView>(coverTag)
        if (imageView != null)
            container.removeView(imageView)
    }


    /**
     * Replies "1" when there is no update or the update is optional, and "0" on an error or a
     * forced upgrade. The keyboard recorder is cleared and SDK init is refreshed before
     * UpdateManager is contacted, so every successful sync path passes through those steps.
     */
    private fun checkAppUpdate(callBackIndex: Int, uid: String) {
        launch { }
        KeyboardRecorder.clear()
        SdkInitHelper.refresh()
        DeviceUtils.getIns(activity).deviceUuid
        UpdateManager.update(activity, object : UpdateListener {
            override fun onError(message: String?, error: Throwable?) {
                sendCallBack(callBackIndex, "0")
            }

            override fun onUpdate(updateResponse: UpdateResponse) {
                // A forced upgrade tells the game "0" and also opens the forced update dialog.
                if (updateResponse.forceUpgrade) {
                    sendCallBack(callBackIndex, "0")
                    UpdateDialogHelper.showForceUpdate(updateResponse, activity)
                } else {
                    UpdateCheckedHandler.handle(activity)
                    sendCallBack(callBackIndex, "1")
                }
            }

            override fun onNoUpdate() {
                UpdateCheckedHandler.handle(activity)
                sendCallBack(callBackIndex, "1")
            }
        }, )
    }

    /**
     * Returns at once for a null or blank scheme. Any other scheme is parsed inside runCatching,
     * so a URI with no path segments does not throw out of onJsCall; neither path sends a
     * callback.
     */
    private fun openNativePage(callBackIndex: Int, moduleScheme: String?) {
        if (moduleScheme.isNullOrBlank()) {
            return
        }
        runCatching {
            val uri = moduleScheme.toUri()
            val type = uri.pathSegments[0]
        }
    }

    /**
     * Replies "1" when the permission is granted and "0" otherwise; the answer arrives whenever
     * PermissionHelper invokes the lambda, which may be after the system dialog closes.
     */
    private fun permissionAction(callBackIndex: Int, permission: String) {
        PermissionHelper.request(activity, permission = permission) {
            sendCallBack(callBackIndex, if (it) "1" else "0")
        }
    }

    /**
     * Gives the same "1"/"0" reply as permissionAction but does not request the permission.
     */
    private fun hasPermissionAction(callBackIndex: Int, permission: String) {
        PermissionHelper.check(activity, permission = permission) {
            sendCallBack(callBackIndex, if (it) "1" else "0")
        }
    }

    /**
     * The game acknowledges a native checkBackAction by echoing its index; the map entry is
     * dropped only while that index is still mapped to "checkBackAction".
     */
    private fun handleCheckBackAction(action: String, callbackId: String, isError: Int) {
        if (callBackMap[callbackId] == "checkBackAction") {
            callBackMap.remove(callbackId)
        }
    }

    /**
     * Indices start at 0 and rise by one on each native request and are stored as decimal strings;
     * for example, the first call stores "0" -> action and returns "0".
     */
    private fun nextCallBackIndex(action: String): String {
        val key = callBackIndex++
        callBackMap[key.toString()] = action
        return key.toString()
    }

    /**
     * Runs only when container has at least one child, and the cover image counts as a child: if
     * the cover is still present, the close event is reported and the cover is removed along with
     * any ad.
     */
    private fun removeAdViews() {
        if (container.childCount > 0) {
            EventReporter.onEvent(activity, "car_game_tip", "关闭点击")
            StreamAdManager.release()
            container.removeAllViews()
            streamAdContainer = null
        }
    }

    /**
     * Keeps the local flag and VideoPlayState in step; set the playing state only through this
     * method so the two cannot drift apart.
     */
    private fun setVideoPlaying(playing: Boolean) {
        videoPlaying = playing
        VideoPlayState.setPlaying(playing)
    }

    /**
     * The script runs on the Cocos GL thread, and a null script is evaluated as an empty string.
     */
    fun evalOnGLThread(script: String?) {
        activity.runOnGLThread { JsEvaluator.eval(script ?: "") }
    }

    /**
     * Only the string "1" enables the setting; any other value, including "true", disables it.
     */
    private fun setSplashErrorClickEnabled(enable: String) {
        AdClickSwitch.setSplashErrorClickEnabled(enable == "1")
    }


    /**
     * Types 0, 1 and 2 go to the matching ShareHelper call, and type 3 copies the content to the
     * clipboard as plain text. Any other type does nothing, and no callback is sent in any case.
     */
    private fun shareContent(shareType: Int?, shareContent: String) {
        if (shareType == null) return
        when (shareType) {
            0 -> {
                ShareHelper.shareToSession(activity, shareContent)
            }

            1 -> {
                ShareHelper.shareToTimeline(activity, shareContent)
            }

            2 -> {
                ShareHelper.shareToFavorite(activity, shareContent)
            }

            3 -> {//复制
                val clipboardManager =
                    activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clipData = ClipData.newPlainText("Label", shareContent)
                clipboardManager.setPrimaryClip(clipData)
            }

        }
    }

    private fun checkPlan(callBackIndex: Int) {
        sendCallBack(callBackIndex, AdClickSwitch.getPlan())
    }

    /**
     * Only cpType "2" shows the captcha; other types leave the request without a reply. The answer
     * returns through the lambda in riskHelperLazy, which reads pendingCallBackId.
     */
    private fun showVerifyImgCode(callBackIndex: Int, cpTxt: String, cpType: String) {
        if (cpType == "2") {
            pendingCallBackId = callBackIndex
            riskHelper.show(cpTxt)
        }
    }

    private fun getRiskInfo(callBackIndex: Int) {
        sendCallBack(callBackIndex, AppInfoProvider.getRiskInfo())
    }

    /**
     * The helper is built on first use, with the RiskManager token read at that moment. Its answer
     * goes to the pending captcha callBack, once.
     */
    private var riskHelperLazy = lazy {
        CaptchaHelper.create(activity, CaptchaConfig.Builder().appName("your_app_name"), RiskManager.getToken()) {
            if (pendingCallBackId != -1) sendCallBack(pendingCallBackId, it)
            pendingCallBackId = -1
        }
    }

    private val riskHelper by riskHelperLazy

    /**
     * Measures at the view's natural size by passing UNSPECIFIED for both dimensions, ignoring any
     * parent constraints; returns -1 for a null view, so callers can tell a missing view from a
     * zero height.
     */
    private fun measureViewHeight(view: View?): Int {
        if (view == null) {
            return -1
        }
        val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(widthMeasureSpec, heightMeasureSpec)
        return view.measuredHeight
    }

    private fun syncNativeCookie(callBackIndex: Int, cookie: String) {
        // Stores the cookie with a fixed long expiry value, then refreshes the ad filter
        // configuration; the reply "1" is sent without waiting for that refresh to finish.
        CookieStore.save(cookie, 253402300799999L)
        AdFilterConfigManager.updateFilterConfig()
        sendCallBack(callBackIndex, "1")
    }

    private fun getMarketRaw(callBackIndex: Int) {
        // Runs on GlobalScope's default dispatcher, off the main thread; sendCallBack posts its
        // script to the GL thread itself, so it can be called from here.
        GlobalScope.launch {
            val map = MarketHelper.getMarketRaw(activity)
            // A null or empty map is answered with null, which sendCallBack turns into an
            // empty-string payload.
            if (map.isNullOrEmpty()) {
                sendCallBack(callBackIndex, null)
            } else {
                val jsonObject = JsonObject()
                for ((key, value) in map) {
                    // Entries with blank keys are skipped, and the remaining values are added as
                    // given.
                    if (key.isNullOrBlank()) {
                        continue
                    }
                    jsonObject.addProperty(key, value)
                }
                sendCallBack(callBackIndex, jsonObject.toString())
            }
        }
    }

    /**
     * The uid is forwarded once UserSyncHelper.sync invokes its lambda; execution then hops back
     * to the main thread, because loadWithHostCheck posts to mainHandler and checkAppUpdate may
     * open a dialog.
     */
    private fun syncNativeUserId(callBackIndex: Int, uid: String) {
        UserSyncHelper.sync(false) {
            launch(Dispatchers.Main) { loadWithHostCheck(callBackIndex, uid) }
        }
    }

    /**
     * Builds a reply shaped like {"circle":"2","normal":"5"}, with both cache counts sent as
     * strings.
     */
    private fun getTopVideoNumber(callBackIndex: Int) {
        val jsonObject = JsonObject()
        jsonObject.addProperty("circle", VideoCacheManager.circleCacheNumber.toString())
        jsonObject.addProperty("normal", VideoCacheManager.normalCacheNumber.toString())
        sendCallBack(callBackIndex, gson.toJson(jsonObject))
    }

    /**
     * Type 1 checks the primary third-party id and type 2 the secondary one; any other type counts
     * as bound and gets "1". For example, type 2 with a blank secondary id replies "0".
     */
    private fun checkThirdEnable(callBackIndex: Int, type: Int) {
        val check = when (type.toString()) {
            "1" -> {
                UserAccount.getPrimaryThirdId().isNotBlank()
            }

            "2" -> {
                UserAccount.getSecondaryThirdId().isNotBlank()
            }

            else -> {
                true
            }
        }
        sendCallBack(callBackIndex, if (check) {
            "1"
        } else {
            "0"
        })
    }

    /**
     * Success replies {"code":"1"} and failure replies {"code":"0","msg":...}; a null msg becomes
     * JsonNull, which Gson leaves out of the output by default.
     */
    private fun bindThirdAction(callBackIndex: Int, type: Int) {
        ThirdBindHelper.bind(activity, type.toString(), object : ThirdBindHelper.Callback {
            override fun onFail(msg: String?) {
                val jsonObject = JsonObject()
                jsonObject.addProperty("code", "0")
                jsonObject.addProperty("msg", msg)
                sendCallBack(callBackIndex, gson.toJson(jsonObject))
            }

            override fun success() {
                val jsonObject = JsonObject()
                jsonObject.addProperty("code", "1")
                sendCallBack(callBackIndex, gson.toJson(jsonObject))
            }
        })
    }

    /**
     * A missing parameter gives null, which reaches the game as an empty string.
     */
    private fun getOnlineParams(callBackIndex: Int, key: String) {
        val value = OnlineParams.getValue(key)
        sendCallBack(callBackIndex, value)
    }


    /**
     * Skips the check while one is already running, so repeated requests do not stack dialogs; no
     * callback is sent.
     */
    private fun updateApp() {
        if (!UpdateDialogHelper.isChecking()) {
            UpdateDialogHelper.check(activity)
        }
    }

    /**
     * wait == 1 passes false to the helper and any other value passes true; the game receives "1"
     * when the helper calls back.
     */
    private fun showFullScreenVideo(callBackIndex: Int, wait: Int) {
        FullScreenVideoHelper.show(wait != 1) {
            sendCallBack(callBackIndex, "1")
        }
    }

    /**
     * Native-initiated requests to the game, mapping each index string to its action name;
     * nextCallBackIndex fills it, while handleCheckBackAction and gameCallbackNative read it.
     */
    private val callBackMap = HashMap<String, String>()

    /**
     * Next index to hand out for native-initiated requests; it is independent of the indices that
     * the game sends in its own calls.
     */
    private var callBackIndex = 0

    /**
     * Shows an information-stream ad centred in container and replies with the pixel height of its
     * main view, or "0" when no ad is available or the ad is too short.
     */
    fun streamAdsShow(
        callBackIndex: Int, height: Double, offsetY: Double, showEvent: String, clickEvent: String
    ) {
        // Clears any previous stream ad first, which also removes the cover if it is still
        // present, so container holds at most one ad container.
        removeAdViews()
        EventReporter.onEvent(activity, "ad_record_info", "展示常规信息流")
        adView = StreamAdManager.getAdView(StreamAdType.INFO)
        // Measured before the null check; a null view measures -1, and the null case returns on
        // the next line.
        val adsHeight = measureViewHeight(adView)
        if (adView == null) {
            sendCallBack(callBackIndex, "0")
            return
        }
        // An ad whose natural height is 60 dp or less is released and reported as failure "0".
        if (adsHeight <= DensityUtils.dp2px(60f)) {
            StreamAdManager.release()
            container.removeAllViews()
            sendCallBack(callBackIndex, "0")
            return
        }
        (adView?.parent as ViewGroup?)?.removeAllViews()
        streamAdContainer = AdContainerLayout(activity)
        val removeIndex = 0
        streamAdContainer!!.addAdView(adView, removeIndex)
        container.addView(streamAdContainer)

        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val marginTop = ((height / 2.0 + offsetY).toInt())
        layoutParams.gravity = Gravity.CENTER
        streamAdContainer!!.layoutParams = layoutParams
        val actualHeight = measureViewHeight(streamAdContainer?.mainView)
        val containerHeight = measureViewHeight(streamAdContainer)
        // firstStageH is the extra height the container adds around its main view; subtracting
        // half of it puts the main view, not the container, at the requested offset. Example:
        // height 400 and offsetY -50 give marginTop 150; with a container of 300 and a main view
        // of 260, firstStageH is 40 and the top margin is 130.
        val firstStageH = containerHeight - actualHeight
        layoutParams.setMargins(0, marginTop - (firstStageH / 2), 0, 0)
        val jsonObject = JsonObject().also {
            it.addProperty("adsHeight", actualHeight.toString())
        }.run { gson.toJson(this) }
        // Replies with {"adsHeight":"<px>"}, where the value is the main view's measured height in
        // pixels, sent as a string.
        sendCallBack(callBackIndex, jsonObject)
    }

    /**
     * Pins a bottom stream ad at bottom-centre. Unlike streamAdsShow, it applies no minimum-height
     * check and does not detach the view from an earlier parent, and the reply is the bare height
     * string, which is "-1" when the container has no main view.
     */
    fun streamBottomAdsShow(callBackIndex: Int) {
        removeAdViews()
        EventReporter.onEvent(activity, "ad_record_info", "展示底部大图信息流")
        adView = StreamAdManager.getAdView(StreamAdType.BOTTOM)
        if (adView == null) {
            sendCallBack(callBackIndex, "0")
            return
        }
        streamAdContainer = AdContainerLayout(activity)
        val removeIndex = 0
        streamAdContainer!!.addAdView(adView, removeIndex)
        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        streamAdContainer!!.layoutParams = layoutParams
        container.addView(streamAdContainer)
        sendCallBack(callBackIndex, measureViewHeight(streamAdContainer?.mainView).toString())
    }

    /**
     * Same steps as streamBottomAdsShow, except that it requests StreamAdType.BANNER; it also
     * reports the same event label.
     */
    fun streamBottomBanner(callBackIndex: Int) {
        removeAdViews()
        EventReporter.onEvent(activity, "ad_record_info", "展示底部大图信息流")
        adView = StreamAdManager.getAdView(StreamAdType.BANNER)
        if (adView == null) {
            sendCallBack(callBackIndex, "0")
            return
        }
        streamAdContainer = AdContainerLayout(activity)
        val removeIndex = 0
        streamAdContainer!!.addAdView(adView, removeIndex)
        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        streamAdContainer!!.layoutParams = layoutParams
        container.addView(streamAdContainer)
        sendCallBack(callBackIndex, measureViewHeight(streamAdContainer?.mainView).toString())
    }

    private fun openFeedback() {
        FeedbackActivity.start(activity)
    }

    /**
     * Always answers {"code":"1"}; nothing is loaded before the reply.
     */
    private fun nativePreLoad(callBackIndex: Int) {
        sendCallBack(callBackIndex, JsonObject().apply {
            addProperty("code", "1")
        }.run { gson.toJson(this) })
    }

    /**
     * The first call sends {"func":"checkBackAction","callBackIndex":"0"} and records "0" ->
     * "checkBackAction"; the game's echo through onJsCall removes that entry.
     */
    fun sendCheckBackAction() {
        JsonObject().apply {
            addProperty("func", "checkBackAction")
            addProperty("callBackIndex", nextCallBackIndex("checkBackAction"))
        }.run { gson.toJson(this) }.also {
            sendToGame(it)
        }
    }

    /**
     * The duration is in milliseconds and must be greater than zero, because createOneShot throws
     * IllegalArgumentException otherwise; VibrationEffect requires API level 26.
     */
    private fun startVibrator(duration: Long) {
        val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    /**
     * A nextReward of "0" is replaced with null, and Gson omits null fields by default, so the
     * game sees no nextReward key rather than "0"; null data serialises as the text "null".
     */
    private fun createNewTask(callBackIndex: Int) {
        TaskManager.createNewTask { data ->
            if (data?.nextReward == "0") {
                data.nextReward = null
            }
            sendCallBack(callBackIndex, gson.toJson(data))
        }
    }

    /**
     * Looks up the game's reply index in callBackMap; a blank or unknown index returns without
     * effect, and entries are not removed here.
     */
    fun gameCallbackNative(jsonObject: JSONObject) {
        val callBackIndexStr = jsonObject.getString("callBackIndex")
        if (callBackIndexStr.isBlank()) {
            return
        }
        when (callBackMap[callBackIndexStr] ?: return) {
            "loadUserInfo" -> {
                val userData = jsonObject.getString("userInfo")

            }
        }
    }

    private fun replyVideoReceiveAd(callBackIndex: Int) {
        if (OnlineParams.isVideoReceiveAd()) {
            sendCallBack(callBackIndex, "1")
        } else {
            sendCallBack(callBackIndex, "0")
        }
    }

    /**
     * Reads the nine location fields from LocationHelper at call time; any null value becomes
     * JsonNull and is left out of the JSON sent.
     */
    private fun getLocationInfo(callBackIndex: Int) {
        val jsonObject = JsonObject()
        jsonObject.addProperty("country", LocationHelper.getCountry(activity))
        jsonObject.addProperty("province", LocationHelper.getProvince(activity))
        jsonObject.addProperty("city", LocationHelper.getCity(activity))
        jsonObject.addProperty("cityCode", LocationHelper.getCityCode(activity))
        jsonObject.addProperty("district", LocationHelper.getDistrict(activity))
        jsonObject.addProperty("street", LocationHelper.getStreet(activity))
        jsonObject.addProperty("address", LocationHelper.getAddress(activity))
        jsonObject.addProperty("lat", LocationHelper.getLatitude(activity))
        jsonObject.addProperty("lng", LocationHelper.getLongitude(activity))
        sendCallBack(callBackIndex, gson.toJson(jsonObject))
    }

    private fun mobClick(eventId: String, label: String) {
        EventReporter.onEvent(activity, eventId, label)
    }

    private fun getNativeAppInfo(callBackIndex: Int) {
        sendCallBack(callBackIndex, AppInfoProvider.getNativeAppInfo(activity))
    }

    /**
     * A null message from the start callback is sent as an empty string.
     */
    private fun openInstallStart(callBackIndex: Int) {
        OpenInstallHelper.start { msg ->
            sendCallBack(callBackIndex, msg ?: "")
        }
    }

    /**
     * The reward video starts only after the ad filter configuration update reports success; on
     * failure the game receives {"state":"2"}, the same reply as a load error.
     */
    private fun playRewardVideo(callBackIndex: Int) {
        AdFilterConfigManager.extraUpdateSDKAdFilterConfig(true) {
            if (it) {
                showRewardVideo(callBackIndex)
            } else {
                val jsonObject = JsonObject()
                jsonObject.addProperty("state", "2")
                sendCallBack(callBackIndex, gson.toJson(jsonObject))
            }
        }
    }

    /**
     * Opens the retention task only when the probability gate passes, and that gate is closed by
     * default.
     */
    private fun startRetentionTask() {
        if (isRetentionEnable()) {
            TaskManager.openRetentionApp()
        }
    }

    private fun bindPhone() {
    }

    /**
     * The reply "1" is sent on any dismissal, whether through the OK button, the back key or a
     * touch outside the dialog.
     */
    private fun showFragmentAlert(callBackIndex: Int, data: String) {
        AlertDialog.Builder(activity).setMessage(data).setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { sendCallBack(callBackIndex, "1") }.show()
    }

    /**
     * Reports the outcome as {"state":...}: "6" when the cache has not finished its first load;
     * "2" on an error, or when a rewarded ad is closed within 5 s; "3" when the video is skipped
     * without a reward; "8" when it is closed without a reward otherwise; "4" for a normal
     * rewarded close with details; "5" for a rewarded close after the timeout. While a request is
     * already in flight, no reply is sent.
     */
    private fun showRewardVideo(callBackId: Int) {
        if (firstRequestTime == null) {
            firstRequestTime = System.currentTimeMillis()
        }
        if (!VideoCacheManager.videoNormalTask.firstLoadEnd) {
            val jsonObject = JsonObject()
            jsonObject.addProperty("state", "6")
            sendCallBack(callBackId, gson.toJson(jsonObject))
            return
        }
        if (videoPlaying) {
            return
        }
        // All per-show state is reset before the listener is registered, because onClose reads
        // these fields to build its report.
        showStartTime = System.currentTimeMillis()
        adTimer = VideoAdTimer()
        VideoShowState.setShowing(true)
        setVideoPlaying(true)
        rewardGranted = false
        skippedVideo = false
        adClicked = false
        openAppFlag = false
        hostIps = null
        KeyboardRecorder.start()
        VideoRecordHelper.reset()
        RewardVideoStat.clear()
        val playGuard = VideoPlayGuard(activity)
        val serInfo = ServerInfo()
        var videoModel: VideoModel? = null
        // clickCount and showMs live inside this listener object, so they start at zero for every
        // show.
        VideoCacheManager.showVideo(object : VideoAdListener {
            private var clickCount: Int = 0
            private var showMs: Long = 0
            override fun onClose(ad: BaseAd) {
                VideoShowState.setShowing(false)
                if (rewardGranted) {
                    // The timeout is checked before the 5-second rule. With the default of 300 s,
                    // the limit is 300000 ms: closing after 4 s reports "2", after 60 s reports
                    // "4", and after 301 s reports "5".
                    if (System.currentTimeMillis() - showStartTime > getVideoTimeOut() * 1000L) {
                        EventReporter.onEvent(activity, "ad_record_video", "关闭激励视频大于3min")
                        val jsonObject = JsonObject()
                        jsonObject.addProperty("state", "5")
                        sendCallBack(callBackId, gson.toJson(jsonObject))
                    } else if ((System.currentTimeMillis() - showStartTime) <= 5 * 1000) {
                        EventReporter.onEvent(activity, "ad_record_video", "关闭激励视频小于5s")
                        val jsonObject = JsonObject()
                        jsonObject.addProperty("state", "2")
                        sendCallBack(callBackId, gson.toJson(jsonObject))
                    } else {
                        val jsonObject = JsonObject()
                        jsonObject.addProperty("state", "4")
                        jsonObject.addProperty("ad", ad.adId())
                        jsonObject.addProperty("adValue", ad.adValue())
                        val openAdInfo = VideoCacheManager.openAdInfo
                        val ck = KeyboardRecorder.count()
                        // Logs the keyboard event once whenever the recorder has counted at least
                        // one occurrence during this show.
                        if (ck >= 1) {
                            EventReporter.onEvent(activity, "ad_keyboard_record", "键盘弹出")
                        }
                        jsonObject.addProperty("uuid", ad.uuid())
                        jsonObject.addProperty("adType", ad.adType())
                        jsonObject.addProperty("clickCount", clickCount)
                        jsonObject.addProperty("click", if (adClicked) "1" else "0")
                        jsonObject.addProperty("openApp", if (openAppFlag) "1" else "0")
                        jsonObject.addProperty("bundle", openAdInfo.pgm ?: "")
                        jsonObject.addProperty("ck", ck.toString())
                        jsonObject.addProperty("ct", openAdInfo.adtype)
                        jsonObject.addProperty("tympi", hostIps)
                        openAdInfo.scheme?.split("//")?.let {
                            if (it.isNotEmpty()) {
                                jsonObject.addProperty("schema", it[0])
                            }
                        }
                        jsonObject.addProperty("serInfo", serInfo.getInfo())
                        // The md fields are parsed according to the raw ad type of the current
                        // video model; for any other type, every field is null and is omitted from
                        // the output.
                        val mdInfo = if (VideoCacheManager.currentVideoModel?.wrapper?.rawAd() is TTRewardVideoAd) {
                            TTRewardMdParser(VideoCacheManager.currentVideoModel?.wrapper?.rawAd(), ad.adId()).getMdInfo()
                        } else if (VideoCacheManager.currentVideoModel?.wrapper?.rawAd() is GMRewardAd) {
                            GMRewardMdParser(VideoCacheManager.currentVideoModel?.wrapper?.rawAd(), ad.adId()).getMdInfo()
                        } else {
                            MdInfo(null, null, null, null, null, null)
                        }
                        jsonObject.addProperty("mdReqId", mdInfo.mdReqId)
                        jsonObject.addProperty("mdDeviceId", mdInfo.mdDeviceId)
                        jsonObject.addProperty("mdAdId", mdInfo.mdAdId)
                        jsonObject.addProperty("mdOaId", mdInfo.mdOaId)
                        jsonObject.addProperty("mdCid", mdInfo.mdCid)
                        jsonObject.addProperty("mdGlobalDid", mdInfo.mdGlobalDid)
                        // Whole seconds since onShow, using integer division; 0 when onShow never
                        // ran.
                        jsonObject.addProperty("dst", if (showMs > 0L) (System.currentTimeMillis() - showMs) / 1000 else 0L)
                        LogUtil.log(mdInfo.toString())
                        LogUtil.log(hostIps ?: "")
                        LogUtil.log(serInfo.getInfo() ?: "")
                        sendCallBack(callBackId, gson.toJson(jsonObject))
                    }
                } else {
                    // An unrewarded close reports "3" when the video was skipped and "8"
                    // otherwise.
                    val jsonObject = JsonObject()
                    if (skippedVideo) {
                        jsonObject.addProperty("state", "3")
                    } else {
                        jsonObject.addProperty("state", "8")
                    }
                    sendCallBack(callBackId, gson.toJson(jsonObject))
                }
                setVideoPlaying(false)
                // An intercept count of 0 returns here, which also skips the GdtRewardAd end steps
                // below.
                if (getInterceptVideoCount() == 0) {
                    return
                }
                // With the default count of 3, adShowCount goes 1 -> 2 -> 3 -> 4 over three
                // closes; the fourth close sees 4 > 3, clears the recorder and resets the count to
                // 1.
                if (adShowCount > getInterceptVideoCount()) {
                    KeyboardRecorder.clear()
                    adShowCount = 1
                } else {
                    adShowCount++
                }
                if (ad is GdtRewardAd) {
                    playGuard.onEnd()
                    VideoPlayState.onVideoEnd()
                }
            }

            // Only marks the reward as granted; the reward reply itself is sent from onClose.
            override fun onSuccess() {
                setVideoPlaying(false)
                rewardGranted = true
                if ((System.currentTimeMillis() - showStartTime) <= 10 * 1000) {
                    EventReporter.onEvent(activity, "ad_record_video", "激励成功播放小于10s")
                }
            }

            override fun onShow() {
                showMs = System.currentTimeMillis()
                adTimer?.onShow()
                // Clearing the playing flag once the ad is visible means videoPlaying blocks
                // repeat requests only while the ad is loading; VideoShowState stays true until
                // close or error.
                setVideoPlaying(false)
                playGuard.onStart()
            }

            override fun onVideoBarClick() {
                adClicked = true
                clickCount++
                openAppFlag = VideoCacheManager.checkLocalVideoInstall()
            }

            override fun onSkippedVideo() {
                skippedVideo = true
                playGuard.onEnd()
                VideoPlayState.onVideoEnd()
            }

            // Replies "2" regardless of the reward flags; onClose is not relied on to answer after
            // an error.
            override fun onError(errorMsg: String) {
                adTimer?.onLoadEnd()
                setVideoPlaying(false)
                VideoShowState.setShowing(false)
                val jsonObject = JsonObject()
                jsonObject.addProperty("state", "2")
                sendCallBack(callBackId, gson.toJson(jsonObject))
            }

            override fun onLoaded(ad: BaseAd) {
                adTimer?.onLoadEnd()
                // videoModel holds whatever the trailing lambda has stored by this point;
                // updateHostInfo returns early when it is null.
                serInfo.update(videoModel)
                updateHostInfo(videoModel)
            }

            override fun onComplete() {
                setVideoPlaying(false)
                playGuard.onEnd()
                VideoPlayState.onVideoEnd()
            }
        }) {
            // showVideo hands the chosen model to this lambda, which stores it for onLoaded.
            videoModel = it
        }
    }

    /**
     * Resolves every host listed in "app_host_list", builds a JSON object of the form {host:
     * [addresses]}, and stores it URL-encoded in hostIps. It is skipped for a null model, when the
     * probability gate fails, or when the list is blank.
     */
    private fun updateHostInfo(videoModel: VideoModel?) {
        if (videoModel == null) {
            return
        }
        if (!isRefreshHostEnable()) {
            return
        }
        GlobalScope.launch {
            runCatching {
                val json = JsonObject()
                val candidateHosts = getHostList()
                if (candidateHosts.isNullOrBlank()) {
                    return@launch
                }
                // The list is split on commas with no trimming, so each entry is looked up exactly
                // as written.
                for (h in candidateHosts.split(",")) {
                    val tempAddresses = JsonArray()
                    runCatching {
                        for (addressTmp in InetAddress.getAllByName(h)) {
                            val ip = addressTmp.hostAddress
                            if (ip.isNullOrBlank()) {
                                tempAddresses.add("999.999.999.997")
                            } else {
                                tempAddresses.add(ip)
                            }
                        }
                        if (tempAddresses.size() == 0) {
                            tempAddresses.add("999.999.999.999")
                        }
                    }.onFailure {
                        tempAddresses.add("999.999.999.998")
                    }
                    json.add(h, tempAddresses)
                }
                // Written from a GlobalScope thread and read by onClose; if the lookups have not
                // finished when the video closes, the report carries the null set at the start of
                // the show.
                hostIps = URLEncoder.encode(gson.toJson(json), "utf-8")
            }
        }
    }

    private fun isRefreshHostEnable(): Boolean {
        val refreshHostEnableProbability = runCatching {
            OnlineParams.getValue("app_refresh_host_probability")?.let {
                if (it.isBlank()) 100 else it.toInt()
            } ?: 100
        }.getOrElse {
            100
        }
        // The parameter p is compared with r drawn from 0..99, and the gate passes when p > r: p =
        // 100 always passes, p = 0 never passes, and p = 30 passes about 30% of the time. A
        // missing, blank or unparsable value counts as 100.
        return refreshHostEnableProbability > Random.nextInt(0, 100)
    }

    /**
     * The timeout is in seconds; a missing, blank or unparsable value gives 300. The return inside
     * let exits the whole method directly.
     */
    private fun getVideoTimeOut(): Int {
        return runCatching {
            OnlineParams.getValue("ad_video_time_out")?.let {
                if (it.isBlank()) {
                    return 300
                }
                it.toInt()
            } ?: 300
        }.getOrElse {
            300
        }
    }

    /**
     * The default is 3, and a value of 0 turns off the close-count cycle in onClose.
     */
    private fun getInterceptVideoCount(): Int {
        return runCatching {
            OnlineParams.getValue("ad_h5_intercept_video_count")?.let {
                if (it.isBlank()) {
                    return 3
                }
                it.toInt()
            } ?: 3
        }.getOrElse {
            3
        }
    }

    /**
     * Replies with a JSON array of the entry names; a null list serialises as "null", and any
     * exception replies with an empty string.
     */
    private fun assetsList(callBackIndex: Int, dirPath: String) {
        runCatching {
            val assetsList = activity.assets.list(dirPath)
            sendCallBack(callBackIndex, gson.toJson(assetsList))
        }.onFailure {
            sendCallBack(callBackIndex, null)
        }
    }


    private fun replyTopVideoGrade(callBackIndex: Int) {
        sendCallBack(callBackIndex, TopVideoGrade.get().toString())
    }

    /**
     * Always replies "0".
     */
    private fun replyAdErrorClick(callBackIndex: Int) {
        sendCallBack(callBackIndex, "0")
    }

    private fun replyBAdClickEnable(callBackIndex: Int) {
        // Replies "1" when enabled and "2", not "0", when disabled.
        sendCallBack(callBackIndex, if (AdClickSwitch.isBAdClickEnabled()) "1" else "2")
    }

    private fun openInstallReportRegister() {
        OpenInstallHelper.reportRegister()
    }

    private fun openWebView(url: String) {
        WebViewLauncher.open(activity, url)
    }

    /**
     * An empty or null body is answered with ""; otherwise the reply is the result of Vlog.i, and
     * if that call throws, the raw body is echoed back instead.
     */
    private fun enVLog(callBackIndex: Int, body: String?) {
        runCatching {
            if (body.isNullOrEmpty()) {
                sendCallBack(callBackIndex, "")
                return
            } else {
                sendCallBack(callBackIndex, Vlog.i(activity, body))
            }
        }.getOrElse {
            runCatching {
                sendCallBack(callBackIndex, body)
            }.getOrElse {
            }
        }
    }

    private fun getHostList(): String? {
        return OnlineParams.getValue("app_host_list")
    }

    /**
     * When ad config is ready and "app_host_urls" is set, the update check runs at once. Otherwise
     * it requests init, binds the fingerprint, and schedules checks at 1 s and 2 s, which end in
     * exactly one of checkAppUpdate or "0". Clearing the handler first drops the checks of an
     * earlier call that is still waiting, and that earlier call then gets no reply.
     */
    private fun loadWithHostCheck(callBackIndex: Int, uid: String) {
        mainHandler.removeCallbacksAndMessages(null)
        if (!AdConfigManager.getInitState().isReady() || TextUtils.isEmpty(OnlineParams.getValue("app_host_urls"))) {
            AdConfigManager.getInitState().request()
            FingerprintManager.getInstance().bind(activity, "your_partner_code")
            mainHandler.postDelayed({ delayedHostCheck(callBackIndex, uid) }, 1000)
            mainHandler.postDelayed({ fallbackHostCheck(callBackIndex, uid) }, 2000)
        } else {
            checkAppUpdate(callBackIndex, uid)
        }
    }

    /**
     * mainHandler is used only for these host checks, so removeCallbacksAndMessages(null) cancels
     * only them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * At 1 s, success cancels the 2-second fallback and runs the update check; otherwise it does
     * nothing and leaves the decision to the fallback.
     */
    private fun delayedHostCheck(callBackIndex: Int, uid: String) {
        if (AdConfigManager.getInitState().isReady() && !TextUtils.isEmpty(OnlineParams.getValue("app_host_urls"))) {
            mainHandler.removeCallbacksAndMessages(null)
            checkAppUpdate(callBackIndex, uid)
        }
    }

    /**
     * The final check at 2 s: if ready by then (for example, ready at 1.5 s), it runs the update
     * check; otherwise it clears the handler and replies "0".
     */
    private fun fallbackHostCheck(callBackIndex: Int, uid: String) {
        if (AdConfigManager.getInitState().isReady() && !TextUtils.isEmpty(OnlineParams.getValue("app_host_urls"))) {
            checkAppUpdate(callBackIndex, uid)
        } else {
            mainHandler.removeCallbacksAndMessages(null)
            sendCallBack(callBackIndex, "0")
        }
    }

    private fun isRetentionEnable(): Boolean {
        val retentionEnableProbability = runCatching {
            OnlineParams.getValue("app_retention_probability")?.let {
                if (it.isBlank()) -1 else it.toInt()
            } ?: -1
        }.getOrElse {
            -1
        }
        // The default of -1 can never exceed a draw from 0..99, so retention stays off unless the
        // parameter is set; a value of 50 passes about half the time.
        return retentionEnableProbability > Random.nextInt(0, 100)
    }

    /**
     * Pushes {"func":"syncTopVideoGrade","grade":n} with a numeric grade; init assigns this method
     * to VideoCacheManager.loadEnd, so it runs whenever the cache load ends.
     */
    private fun syncTopVideoGrade() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("func", "syncTopVideoGrade")
        jsonObject.addProperty("grade", TopVideoGrade.get())
        sendToGame(gson.toJson(jsonObject))
    }

    private suspend fun handleVideoFile(file: File?) {
        if (null == file || !file.exists() || !file.isFile) {
            return
        }
        withContext(Dispatchers.IO) {
        }
    }

    private fun verifyRewardVideoEnabled(info: Any?) {
        if (OnlineParams.getValue("verify_reward_video_enabled") == "0") {
            return
        }
        launch(Dispatchers.Default) { }
    }

    /**
     * Example: sendCallBack(7, "it's") evaluates __WZR_CALLBACK_7('it\'s'), and a null payload
     * becomes ''.
     */
    fun sendCallBack(callBackIndex: Int, data: String?) {
        LogUtil.log("jsCallBack:$callBackIndex>$data")
        // Escape the payload so it cannot leave the single-quoted JS literal.
        val safeData = (data ?: "").replace("\\", "\\\\").replace("'", "\\'")
            .replace("\n", "\\n").replace("\r", "\\r")
        evalOnGLThread("__WZR_CALLBACK_$callBackIndex('$safeData')")
    }

    fun sendToGame(params: String) {
        LogUtil.log("jsCallGame:$params")
        activity.runOnGLThread {
            Cocos2dxJavascriptJavaBridge.evalString("__WZR_NATIVE_CALL('$params')")
        }
    }

    /**
     * Kotlin runs property initialisers and init blocks in textual order, so this block must stay
     * after the fields it uses, such as the coroutine scope, gson and coverTag.
     */
    init {
        launch(Dispatchers.IO) { }
        // This static hook refers to this bridge instance, so grade pushes go to this bridge's
        // game.
        VideoCacheManager.loadEnd = { syncTopVideoGrade() }
        SdkInitHelper.refresh()
        ActivityHolder.attach(activity)
        val coverImage = ImageView(activity)
        coverImage.tag = coverTag
        coverImage.scaleType = ImageView.ScaleType.CENTER_CROP
        coverImage.setImageResource(com.ppcr.themos.R.drawable.img_start_bg)
        // Added as the last child, so the cover draws above the earlier children of frameLayout
        // until it is removed.
        frameLayout.addView(coverImage)
        invokeDefaultBgAction()
        // Binding comes after the cover and its timer are set up, so an early removeDefaultBg call
        // already finds both.
        Cocos2dxJsBridgeCallee.bind(this)
        activity.lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            fun onStop() {
                // Forwards ON_STOP to the timer of the current or last show; nothing happens
                // before the first reward video.
                adTimer?.onStop()
            }
        })
    }
}
