// Stand-in for the support library's utilities: app facts from the manifest, density, device id.
package com.pelrizo.support.utils.utils

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import java.util.UUID

object AppUtils {
    private fun metaData(context: Context) =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData

    fun getApplicationIdentity(context: Context): String? = metaData(context).getString("APP_IDENTITY")

    fun getChannel(context: Context): String? = metaData(context).getString("CHANNEL")
}

object DensityUtils {
    fun dp2px(dp: Float) = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}

/** The device id is made once and kept. */
class DeviceUtils private constructor(context: Context) {
    val deviceUuid: String = context.getSharedPreferences("device", Context.MODE_PRIVATE).run {
        getString("uuid", null) ?: UUID.randomUUID().toString().also { edit().putString("uuid", it).apply() }
    }

    companion object {
        @JvmStatic
        fun getIns(context: Context) = DeviceUtils(context)
    }
}
