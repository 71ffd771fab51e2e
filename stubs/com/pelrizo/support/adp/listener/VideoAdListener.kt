// Stand-in for the support library's reward video listener.
package com.pelrizo.support.adp.listener

import com.pelrizo.support.ad.base.BaseAd

interface VideoAdListener {
    fun onLoaded(ad: BaseAd)
    fun onShow()
    fun onVideoBarClick()
    fun onSkippedVideo()
    fun onComplete()
    fun onSuccess()
    fun onError(errorMsg: String)
    fun onClose(ad: BaseAd)
}
