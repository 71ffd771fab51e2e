/*
 * Stores the switch in private shared preferences; any value but 1, or none yet, reads as off.
 */
package com.pelrizo.a.utils.splash

import android.content.Context
import com.pelrizo.a.CustomApplication

/** The game's splash switch (cskp 1 is on), kept across launches. */
object SplashConfig {
    private val prefs get() = CustomApplication.context.getSharedPreferences("splash", Context.MODE_PRIVATE)

    fun isEnabled() = prefs.getInt("cskp", 0) == 1

    fun syncCskp(cskp: Int) = prefs.edit().putInt("cskp", cskp).apply()
}
