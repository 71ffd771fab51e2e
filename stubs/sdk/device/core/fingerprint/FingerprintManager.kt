// Stand-in for the device fingerprint SDK: a hash of the device's build facts and Android id.
package sdk.device.core.fingerprint

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

class FingerprintManager private constructor() {
    var fingerprint: String? = null
        private set

    fun bind(context: Context, partner: String) {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val facts = "$partner|${Build.MANUFACTURER}|${Build.MODEL}|${Build.FINGERPRINT}|$androidId"
        fingerprint = MessageDigest.getInstance("SHA-256").digest(facts.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    companion object {
        private val instance = FingerprintManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
