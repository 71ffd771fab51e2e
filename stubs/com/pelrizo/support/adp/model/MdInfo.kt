// Stand-in for the support library's md data of a shown ad.
package com.pelrizo.support.adp.model

data class MdInfo(
    val mdReqId: String?, val mdDeviceId: String?, val mdAdId: String?,
    val mdOaId: String?, val mdCid: String?, val mdGlobalDid: String?
)
