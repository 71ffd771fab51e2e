// Stand-in for the GroMore SDK's raw reward ad, as the ad stand-in hands it out.
package com.bytedance.msdk.api.v2.ad.reward

import org.json.JSONObject

class GMRewardAd(val mediaExtraInfo: JSONObject?)
