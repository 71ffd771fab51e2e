// Stand-in for the support library's md parsers: read MdInfo from the raw ad of a network.
package com.pelrizo.support.adp.videocache.md

import com.bytedance.msdk.api.v2.ad.reward.GMRewardAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.pelrizo.support.adp.model.MdInfo
import org.json.JSONObject

class TTRewardMdParser(private val rawAd: Any?, private val adId: String?) {
    fun getMdInfo() = mdInfo((rawAd as TTRewardVideoAd).mediaExtraInfo, adId)
}

class GMRewardMdParser(private val rawAd: Any?, private val adId: String?) {
    fun getMdInfo() = mdInfo((rawAd as GMRewardAd).mediaExtraInfo, adId)
}

private fun mdInfo(md: JSONObject?, adId: String?) = MdInfo(
    md?.optString("req_id", null), md?.optString("device_id", null), adId,
    md?.optString("oaid", null), md?.optString("cid", null), md?.optString("global_did", null)
)
