/*
 * Keeps at most one feed ad view: each getAdView releases the previous one before asking AdPlayer
 * for a view of the type's "stream_" fill, e.g. BOTTOM uses "stream_bottom".
 */
package com.pelrizo.a.utils

import android.view.View
import android.view.ViewGroup
import com.pelrizo.support.ad.base.AdConfigManager
import com.pelrizo.support.ad.base.AdPlayer

enum class StreamAdType { INFO, BOTTOM, BANNER }

object StreamAdManager {
    private var current: View? = null

    /** A feed ad of the type, or null without fill. */
    fun getAdView(type: StreamAdType): View? {
        release()
        current = AdPlayer.view(ActivityHolder.get(), AdConfigManager.getInitState().fill("stream_" + type.name.lowercase()))
        return current
    }

    /**
     * Detaches the view from whatever parent holds it, so callers needn't track where it was
     * added.
     */
    fun release() {
        (current?.parent as ViewGroup?)?.removeView(current)
        current = null
    }
}
