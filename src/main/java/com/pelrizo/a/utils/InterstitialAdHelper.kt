/*
 * Plays interstitial and full-screen ads through AdPlayer, taking the fill from the init state and
 * the activity from ActivityHolder, which may give null.
 */
package com.pelrizo.a.utils

import com.pelrizo.support.ad.base.AdConfigManager
import com.pelrizo.support.ad.base.AdPlayer

object InterstitialAdHelper {
    /** Shows the interstitial of the type until it ends; calls back when it closes, has no fill or a reward video shows. */
    fun show(type: String, callback: () -> Unit) {
        if (VideoShowState.isShowing()) return callback()
        AdPlayer.show(ActivityHolder.get(), AdConfigManager.getInitState().fill("interstitial_$type"), callback)
    }
}

object FullScreenVideoHelper {
    /** With none cached, waits for a new load when asked to, else calls back at once. */
    fun show(wait: Boolean, callback: () -> Unit) {
        val state = AdConfigManager.getInitState()
        // The request runs only when nothing is filled and waiting is asked; the fill is then read
        // afresh, so a fill present once request returns is shown in this call.
        if (state.fill("fullscreen") == null && wait) state.request()
        AdPlayer.show(ActivityHolder.get(), state.fill("fullscreen"), callback)
    }
}
