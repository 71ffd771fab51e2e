// Stand-in for the maker's ad support library, which can't be had: init state and splash config
// from the backend stand-in, the ads it hands out, and a plain player that shows them.
package com.pelrizo.support.ad.base

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.pelrizo.support.Backend
import com.pelrizo.support.utils.utils.DensityUtils
import org.json.JSONObject

object AdConfigManager {
    class InitState {
        var init: JSONObject? = null
            private set
        val params get() = init?.optJSONObject("params")

        /** Ready when the backend answered init. */
        fun isReady() = init != null

        fun request() {
            init = Backend.call("init")
        }

        fun fill(name: String): JSONObject? = init?.optJSONObject("ads")?.optJSONObject(name)
    }

    class SplashConfig(private val ads: List<JSONObject>?) {
        fun getAdList() = ads
    }

    private val initState = InitState()

    fun getInitState() = initState

    fun getSplashConfig() = SplashConfig(initState.init?.optJSONArray("splash")?.let { list ->
        List(list.length()) { list.getJSONObject(it) }
    })
}

open class BaseAd(private val data: JSONObject) {
    fun adId(): String? = data.optString("adId", null)
    fun adValue(): String? = data.optString("adValue", null)
    fun uuid(): String? = data.optString("uuid", null)
    fun adType(): String? = data.optString("adType", null)
}

/** The ad networks' player: an ad is a plain dialog with its title, which closes after its duration. */
object AdPlayer {
    fun show(activity: Activity?, ad: JSONObject?, onClose: () -> Unit) {
        if (activity == null || ad == null) return onClose()
        val dialog = AlertDialog.Builder(activity).setTitle(ad.optString("title"))
            .setOnDismissListener { onClose() }.show()
        Handler(Looper.getMainLooper()).postDelayed({ dialog.dismiss() }, ad.optLong("duration"))
    }

    /** A feed or splash ad's view: its title on a solid block of the ad's height. */
    fun view(context: Context?, ad: JSONObject?): View? {
        if (context == null || ad == null) return null
        return TextView(context).apply {
            text = ad.optString("title")
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.rgb(0xC0, 0x39, 0x2B))
            height = DensityUtils.dp2px(ad.optInt("height").toFloat())
        }
    }
}
