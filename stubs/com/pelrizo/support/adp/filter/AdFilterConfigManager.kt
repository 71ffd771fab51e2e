// Stand-in for the support library's ad filter: the backend's filter, fetched with the saved cookie.
package com.pelrizo.support.adp.filter

import com.pelrizo.support.Backend
import com.pelrizo.support.data.CookieStore

object AdFilterConfigManager {
    private var rewardAllowed: Boolean? = null

    fun updateFilterConfig() {
        rewardAllowed = Backend.call("filter", "cookie=${CookieStore.get()}")?.optBoolean("reward") == true
    }

    /** Answers whether reward ads are allowed, fetching the filter when forced or not yet fetched. */
    fun extraUpdateSDKAdFilterConfig(force: Boolean, callback: (Boolean) -> Unit) {
        if (force || rewardAllowed == null) updateFilterConfig()
        callback(rewardAllowed == true)
    }
}
