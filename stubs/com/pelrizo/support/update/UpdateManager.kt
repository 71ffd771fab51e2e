// Stand-in for the support library's update check: the backend's latest version against the
// installed versionCode, answered on the main looper as a request would be.
package com.pelrizo.support.update

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.pelrizo.support.Backend

class UpdateResponse(val forceUpgrade: Boolean, val title: String, val content: String, val url: String)

interface UpdateListener {
    fun onError(message: String?, error: Throwable?)
    fun onUpdate(updateResponse: UpdateResponse)
    fun onNoUpdate()
}

object UpdateManager {
    fun update(activity: Activity, listener: UpdateListener) {
        Handler(Looper.getMainLooper()).post {
            val latest = Backend.call("version")
            @Suppress("DEPRECATION")
            val installed = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
            when {
                latest == null -> listener.onError("no answer", null)
                latest.optInt("versionCode") <= installed -> listener.onNoUpdate()
                else -> listener.onUpdate(UpdateResponse(latest.optBoolean("forceUpgrade"),
                    latest.optString("title"), latest.optString("content"), latest.optString("url")))
            }
        }
    }
}
