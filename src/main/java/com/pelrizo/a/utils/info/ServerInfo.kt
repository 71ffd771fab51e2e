/*
 * Keeps a JSON of the ad's network and ad id; each update replaces it, and a null model sets it
 * back to null.
 */
package com.pelrizo.a.utils.info

import com.google.gson.JsonObject
import com.pelrizo.support.adp.videocache.VideoModel

/** The shown ad's source; null before update. */
class ServerInfo {
    private var info: String? = null

    fun update(videoModel: VideoModel?) {
        info = videoModel?.let {
            JsonObject().apply {
                addProperty("network", it.data.optString("network"))
                addProperty("ad", it.ad.adId())
            }.toString()
        }
    }

    fun getInfo() = info
}
