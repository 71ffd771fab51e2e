/*
 * Each public method sends plain text with an explicit ACTION_SEND intent to one fixed screen of
 * the messaging app's package, so no app chooser is shown.
 */
package com.pelrizo.a.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent

/** Shares text to WeChat's chat, moments or favourites; nothing happens without WeChat. */
object ShareHelper {
    fun shareToSession(activity: Activity, text: String) = share(activity, text, "com.tencent.mm.ui.tools.ShareImgUI")

    fun shareToTimeline(activity: Activity, text: String) = share(activity, text, "com.tencent.mm.ui.tools.ShareToTimeLineUI")

    fun shareToFavorite(activity: Activity, text: String) = share(activity, text, "com.tencent.mm.ui.tools.AddFavoriteUI")

    private fun share(activity: Activity, text: String, screen: String) {
        // The explicit class skips the chooser; if the package or that screen is absent,
        // startActivity throws.
        val intent = Intent(Intent.ACTION_SEND).setClassName("com.tencent.mm", screen)
            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Only this exception is caught: the share is dropped and logged, and the caller gets
            // no sign of it.
            LogUtil.log("share: WeChat is absent")
        }
    }
}
