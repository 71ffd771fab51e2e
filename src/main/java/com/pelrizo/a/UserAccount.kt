/*
 * Reads and writes the ids in private shared preferences, one "third_" key per type; writes apply
 * asynchronously.
 */
package com.pelrizo.a

import android.content.Context

/** The user's third-party account ids, stored; "" when unbound. Type "1" is primary, "2" secondary. */
object UserAccount {
    private val prefs get() = CustomApplication.context.getSharedPreferences("user_account", Context.MODE_PRIVATE)

    fun getPrimaryThirdId() = prefs.getString("third_1", "")!!

    fun getSecondaryThirdId() = prefs.getString("third_2", "")!!

    /**
     * The key is built from the type, so only "1" and "2" reach the keys the getters read.
     */
    fun setThirdId(type: String, id: String) = prefs.edit().putString("third_$type", id).apply()
}
