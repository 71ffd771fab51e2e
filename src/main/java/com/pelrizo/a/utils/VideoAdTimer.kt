/*
 * One instance per reward video: requestedAt is fixed at construction, onShow records the show
 * time, and both log elapsed times. Each onStop while the video shows increments the shared
 * RewardVideoStat counter and reports it, e.g. "stop 1 after 2000 ms".
 */
package com.pelrizo.a.utils

import com.pelrizo.a.CustomApplication
import com.pelrizo.a.service.EventReporter

/** Times a reward video's load and show, and counts and reports each stop of the app while it shows. */
class VideoAdTimer {
    private val requestedAt = System.currentTimeMillis()
    private var shownAt = 0L

    fun onLoadEnd() {
        LogUtil.log("reward video loaded in ${System.currentTimeMillis() - requestedAt} ms")
    }

    fun onShow() {
        shownAt = System.currentTimeMillis()
        LogUtil.log("reward video shown after ${shownAt - requestedAt} ms")
    }

    fun onStop() {
        // shownAt stays 0 until onShow, so stops during loading count nothing.
        if (shownAt > 0L && VideoShowState.isShowing()) {
            EventReporter.onEvent(CustomApplication.context, "ad_record_video", "stop ${++RewardVideoStat.stops} after ${System.currentTimeMillis() - shownAt} ms")
        }
    }
}
