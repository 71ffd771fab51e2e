/*
 * Process-wide holders for the reward video: a showing flag, a start time, a stop counter, a
 * screen-on guard bound to one activity, and a grade from the cache counts.
 */
package com.pelrizo.a.utils

import android.app.Activity
import android.view.WindowManager
import com.pelrizo.support.adp.videocache.VideoCacheManager

/** Whether a reward video shows, from its request until it closes. */
object VideoShowState {
    private var showing = false

    fun isShowing() = showing

    fun setShowing(showing: Boolean) {
        this.showing = showing
    }
}

/** The showing reward video's record: when it began. */
object VideoRecordHelper {
    var startedAt = 0L
        private set

    fun reset() {
        // Stamps the current time; startedAt is 0 until the first reset.
        startedAt = System.currentTimeMillis()
    }
}

/** The showing reward video's stats: the app's stops while it shows. */
object RewardVideoStat {
    /**
     * Publicly settable, so VideoAdTimer increments it in place; clear returns it to 0.
     */
    var stops = 0

    fun clear() {
        stops = 0
    }
}

/** Keeps the screen on while a video plays. */
class VideoPlayGuard(private val activity: Activity) {
    fun onStart() = activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    fun onEnd() = activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}

/** 2 when a circle video is cached, 1 when only normal ones, 0 when none. */
object TopVideoGrade {
    fun get() = when {
        // Circle cache comes first: 1 circle and 0 normal give 2; 0 circle and 3 normal give 1.
        VideoCacheManager.circleCacheNumber > 0 -> 2
        VideoCacheManager.normalCacheNumber > 0 -> 1
        else -> 0
    }
}
