/*
 * Reads string values from the params object of the ad config's init state.
 */
package com.pelrizo.a.service

import com.pelrizo.support.ad.base.AdConfigManager

/** The online params of the init response; null before init or for an absent key. */
object OnlineParams {
    fun getValue(key: String): String? = AdConfigManager.getInitState().params?.optString(key, null)

    /**
     * True only for the exact string "1"; "0", "true" and null all read false.
     */
    fun isVideoReceiveAd() = getValue("video_receive_ad") == "1"
}
