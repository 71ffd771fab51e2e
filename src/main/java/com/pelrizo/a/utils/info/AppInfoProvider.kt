/*
 * Builds JSON strings for the game: getRiskInfo pairs the risk token with the device fingerprint,
 * and getNativeAppInfo gathers package, version name and code, channel, device id, OS release and
 * model.
 */
package com.pelrizo.a.utils.info

import android.content.Context
import android.os.Build
import com.google.gson.JsonObject
import com.pelrizo.support.risk.RiskManager
import com.pelrizo.support.utils.utils.AppUtils
import com.pelrizo.support.utils.utils.DeviceUtils
import sdk.device.core.fingerprint.FingerprintManager

object AppInfoProvider {
    /** The risk token and the device fingerprint, once bound. */
    fun getRiskInfo(): String? = JsonObject().apply {
        addProperty("token", RiskManager.getToken())
        addProperty("fingerprint", FingerprintManager.getInstance().fingerprint)
    }.toString()

    fun getNativeAppInfo(context: Context): String? {
        // Flags 0, since only the version fields are read.
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return JsonObject().apply {
            addProperty("package", context.packageName)
            addProperty("versionName", info.versionName)
            // longVersionCode, available from API 28, is the full 64-bit code.
            addProperty("versionCode", info.longVersionCode)
            addProperty("channel", AppUtils.getChannel(context))
            addProperty("deviceId", DeviceUtils.getIns(context).deviceUuid)
            addProperty("os", "Android ${Build.VERSION.RELEASE}")
            addProperty("model", Build.MODEL)
        }.toString()
    }
}
