/*
 * Checks the type, asks the backend to bind, reads the id under the type's own key, and either
 * fails or stores it through UserAccount and succeeds.
 */
package com.pelrizo.a.utils

import android.app.Activity
import com.pelrizo.a.UserAccount
import com.pelrizo.support.Backend

/** Binds a third-party account (type "1" or "2") through the sign-in stand-in and stores its id. */
object ThirdBindHelper {
    interface Callback {
        fun onFail(msg: String?)
        fun success()
    }

    fun bind(activity: Activity, type: String, callback: Callback) {
        if (type != "1" && type != "2") return callback.onFail("unknown type $type")
        val id = Backend.call("signin", "bind $type")?.optString(type)
        // A null reply, a missing key and an empty id all fail, so this path never stores an empty
        // id.
        if (id.isNullOrEmpty()) return callback.onFail("sign-in refused")
        UserAccount.setThirdId(type, id)
        callback.success()
    }
}
