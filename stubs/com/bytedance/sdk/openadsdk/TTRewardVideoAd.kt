// Stand-in for the Pangle SDK's raw reward video ad, as the ad stand-in hands it out.
package com.bytedance.sdk.openadsdk

import org.json.JSONObject

class TTRewardVideoAd(val mediaExtraInfo: JSONObject?)
