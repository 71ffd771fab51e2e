/*
 * Writes debug messages to the system log under the fixed tag AppManager.
 */
package com.pelrizo.a.utils

import android.util.Log

object LogUtil {
    fun log(msg: String) {
        Log.d("AppManager", msg)
    }
}
