// Stand-in for the support library's reward video cache: it holds the backend's reward-video fill
// and plays a video for its duration; the user's actions on the showing video are methods
// that the start and tests call. The video itself is not drawn.
package com.pelrizo.support.adp.videocache

import android.os.Handler
import android.os.Looper
import com.bytedance.msdk.api.v2.ad.reward.GMRewardAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.pelrizo.support.ad.base.AdConfigManager
import com.pelrizo.support.ad.base.BaseAd
import com.pelrizo.support.ad.business.record.KeyboardRecorder
import com.pelrizo.support.ad.gdt.reward.GdtRewardAd
import com.pelrizo.support.adp.listener.VideoAdListener
import com.pelrizo.a.CustomApplication
import org.json.JSONObject

class VideoModel(val data: JSONObject, val ad: BaseAd, val wrapper: Wrapper?) {
    class Wrapper(private val raw: Any?) {
        fun rawAd() = raw
    }
}

object VideoCacheManager {
    class LoadTask {
        var firstLoadEnd = false
    }

    class OpenAdInfo(val pgm: String?, val adtype: String?, val scheme: String?)

    var loadEnd: () -> Unit = {}
    val videoNormalTask = LoadTask()
    private var cache = listOf<VideoModel>()
    val circleCacheNumber get() = cache.count { it.data.optBoolean("circle") }
    val normalCacheNumber get() = cache.size - circleCacheNumber
    var currentVideoModel: VideoModel? = null
        private set
    var openAdInfo = OpenAdInfo(null, null, null)
        private set
    private var listener: VideoAdListener? = null

    /** Fills the cache from the init's reward-video fill. */
    fun load() {
        val fill = AdConfigManager.getInitState().init?.optJSONObject("ads")?.optJSONArray("reward")
        cache = List(fill?.length() ?: 0) { model(fill!!.getJSONObject(it)) }
        videoNormalTask.firstLoadEnd = true
        loadEnd()
    }

    private fun model(data: JSONObject): VideoModel {
        val md = data.optJSONObject("md")
        return when (data.optString("network")) {
            "gdt" -> GdtRewardAd(data).let { VideoModel(data, it, VideoModel.Wrapper(it)) }
            "gm" -> VideoModel(data, BaseAd(data), VideoModel.Wrapper(GMRewardAd(md)))
            else -> VideoModel(data, BaseAd(data), VideoModel.Wrapper(TTRewardVideoAd(md)))
        }
    }

    fun showVideo(listener: VideoAdListener, onModel: (VideoModel?) -> Unit) {
        val model = cache.firstOrNull()
        if (model == null) {
            listener.onError("no fill")
            return
        }
        this.listener = listener
        currentVideoModel = model
        openAdInfo = OpenAdInfo(model.data.optString("pgm", null), model.data.optString("adtype", null),
            model.data.optString("scheme", null))
        onModel(model)
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            listener.onLoaded(model.ad)
            listener.onShow()
            handler.postDelayed({
                if (this.listener === listener) {
                    listener.onComplete()
                    listener.onSuccess()
                }
            }, model.data.optLong("duration"))
        }
    }

    /** Whether the shown ad's app (pgm) is installed. */
    fun checkLocalVideoInstall() = runCatching {
        CustomApplication.context.packageManager.getPackageInfo(openAdInfo.pgm!!, 0)
    }.isSuccess

    fun click() = listener?.onVideoBarClick()

    fun keyboard() = KeyboardRecorder.record()

    fun skip() {
        listener?.onSkippedVideo()
        close()
    }

    fun close() {
        listener?.onClose(currentVideoModel!!.ad)
        listener = null
    }
}
