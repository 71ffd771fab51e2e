/*
 * On construction it takes the first ad of the splash config, fills itself with that ad's view,
 * adds a skip button in the top end corner and schedules its end after the ad's duration.
 */
package com.pelrizo.a.utils.splash

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import com.pelrizo.support.ad.base.AdConfigManager
import com.pelrizo.support.ad.base.AdPlayer

/** Shows the first splash ad until it is skipped or its time is up, then removes itself and calls back. */
class SplashView(activity: Activity) : FrameLayout(activity) {
    private var skipAdCallback: (() -> Unit)? = null

    init {
        val ad = AdConfigManager.getSplashConfig().getAdList()!!.first()
        addView(AdPlayer.view(activity, ad), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(Button(activity).apply {
            text = "Skip"
            setOnClickListener { end() }
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        // A missing duration reads as 0, so the splash ends on the next pass of the main loop.
        Handler(Looper.getMainLooper()).postDelayed({ end() }, ad.optLong("duration"))
    }

    fun setSkipAdCallback(callback: () -> Unit) {
        skipAdCallback = callback
    }

    private fun end() {
        // Skip and timeout both call end; the later one finds no parent and returns, so the
        // callback runs once.
        val parent = parent as ViewGroup? ?: return
        parent.removeView(this)
        skipAdCallback?.invoke()
    }
}
