/*
 * Fills UserAccount from the backend at most once per process unless forced, with success kept in
 * synced.
 */
package com.pelrizo.a.user

import com.pelrizo.a.UserAccount
import com.pelrizo.support.Backend

object UserSyncHelper {
    private var synced = false

    /** Refreshes the account from the backend, unless done already and not forced, then calls back. */
    fun sync(force: Boolean, callback: () -> Unit) {
        if (force || !synced) {
            // A null reply leaves synced false, so the next call tries again; the callback runs
            // either way, after any stores.
            Backend.call("user", "sync")?.let { user ->
                for (type in listOf("1", "2")) UserAccount.setThirdId(type, user.optString("third_$type"))
                synced = true
            }
        }
        callback()
    }
}
