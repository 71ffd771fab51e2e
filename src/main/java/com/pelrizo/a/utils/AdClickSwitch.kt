/*
 * Reads a switch and the plan from online params on each call, and keeps the game's splash setting
 * in memory, false until set.
 */
package com.pelrizo.a.utils

import com.pelrizo.a.service.OnlineParams

/** Ad click switches: the online params and the game's splash setting. */
object AdClickSwitch {
    var splashErrorClickEnabled = false
        private set

    fun isBAdClickEnabled() = OnlineParams.getValue("b_ad_click_enable") == "1"

    fun setSplashErrorClickEnabled(enabled: Boolean) {
        splashErrorClickEnabled = enabled
    }

    /**
     * An absent plan reads as "".
     */
    fun getPlan() = OnlineParams.getValue("plan") ?: ""
}
