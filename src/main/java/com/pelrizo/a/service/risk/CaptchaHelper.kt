/*
 * Builds the captcha config once, at create, from the builder and an optional token; each show
 * then opens the captcha on that activity with a new text, and every answer goes to the same
 * onResult.
 */
package com.pelrizo.a.service.risk

import android.app.Activity
import cn.tongdun.captchalib.CaptchaConfig
import cn.tongdun.captchalib.TCaptcha

/** Shows the captcha with a text and hands on each answer. */
class CaptchaHelper private constructor(
    private val activity: Activity, private val config: CaptchaConfig, private val onResult: (String) -> Unit
) {
    fun show(cpTxt: String) = TCaptcha.show(activity, config, cpTxt, onResult)

    companion object {
        fun create(activity: Activity, builder: CaptchaConfig.Builder, token: String?, onResult: (String) -> Unit) =
            CaptchaHelper(activity, builder.build(token), onResult)
    }
}
