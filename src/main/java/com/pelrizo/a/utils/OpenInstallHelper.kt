/*
 * Each method makes one install call to the backend; start hands the reply on as a string.
 */
package com.pelrizo.a.utils

import com.pelrizo.support.Backend

/** Install attribution through the backend stand-in. */
object OpenInstallHelper {
    /** Hands on the install params, or null when there are none. */
    fun start(callback: (String?) -> Unit) = callback(Backend.call("install", "start")?.toString())

    fun reportRegister() {
        Backend.call("install", "register")
    }

    fun reportEffectPoint(event: String, value: Long) {
        // Sent as one string, e.g. event "pay" with value 100 gives "effect pay=100".
        Backend.call("install", "effect $event=$value")
    }
}
