// Stand-in for the device SDK's market facts: the app's installer and the app stores installed.
package sdk.device.core.market

import android.content.Context

object MarketHelper {
    private val stores = listOf(
        "com.huawei.appmarket", "com.xiaomi.market", "com.oppo.market", "com.bbk.appstore",
        "com.tencent.android.qqdownloader"
    )

    @Suppress("DEPRECATION")
    fun getMarketRaw(context: Context): Map<String, String?> {
        val manager = context.packageManager
        val installed = stores.filter { runCatching { manager.getPackageInfo(it, 0) }.isSuccess }
        val facts = HashMap<String, String?>()
        manager.getInstallerPackageName(context.packageName)?.let { facts["installer"] = it }
        if (installed.isNotEmpty()) facts["stores"] = installed.joinToString(",")
        return facts
    }
}
