// Stand-in for the captcha SDK, a service that is not rebuilt: its config and a plain dialog that
// shows the challenge text and hands on what the user enters.
package cn.tongdun.captchalib

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText

class CaptchaConfig private constructor(val appName: String?, val token: String?) {
    class Builder {
        private var appName: String? = null

        fun appName(appName: String) = apply { this.appName = appName }

        fun build(token: String?) = CaptchaConfig(appName, token)
    }
}

object TCaptcha {
    fun show(activity: Activity, config: CaptchaConfig, text: String, onResult: (String) -> Unit) {
        val input = EditText(activity)
        AlertDialog.Builder(activity).setTitle(config.appName).setMessage(text).setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ -> onResult(input.text.toString()) }.show()
    }
}
