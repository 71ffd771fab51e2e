/*
 * Brings the ad init up and then loads the video cache.
 */
package com.pelrizo.a.utils

import com.pelrizo.support.ad.base.AdConfigManager
import com.pelrizo.support.adp.videocache.VideoCacheManager

object SdkInitHelper {
    /** Requests init when it is not ready; once ready, loads the video cache. */
    fun refresh() {
        val state = AdConfigManager.getInitState()
        if (!state.isReady()) state.request()
        // Readiness is checked again after the request, so the cache loads in this same call if
        // init became ready.
        if (state.isReady()) VideoCacheManager.load()
    }
}
