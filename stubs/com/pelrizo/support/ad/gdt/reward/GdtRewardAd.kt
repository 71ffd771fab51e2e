// Stand-in for the support library's GDT reward ad: an ad of the "gdt" network.
package com.pelrizo.support.ad.gdt.reward

import com.pelrizo.support.ad.base.BaseAd
import org.json.JSONObject

class GdtRewardAd(data: JSONObject) : BaseAd(data)
