/*
 * Matches runtime permission answers to callbacks: request stores each callback under a fresh
 * request code, and onResult, which AppActivity calls with each answer, removes and invokes it.
 * check only reads the current grant and never asks.
 */
package com.pelrizo.a.utils

import android.app.Activity
import android.content.pm.PackageManager

object PermissionHelper {
    private val pending = HashMap<Int, (Boolean) -> Unit>()
    /**
     * Counts up from 1, one code per request, so open requests don't share a code.
     */
    private var nextRequestCode = 1

    fun check(activity: Activity, permission: String, callback: (Boolean) -> Unit) {
        callback(activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
    }

    /** Asks for the permission unless it is granted; the activity hands the answer to onResult. */
    fun request(activity: Activity, permission: String, callback: (Boolean) -> Unit) {
        // Already granted: answers true at once, with no code used and no dialog.
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) return callback(true)
        pending[nextRequestCode] = callback
        activity.requestPermissions(arrayOf(permission), nextRequestCode++)
    }

    fun onResult(requestCode: Int, grantResults: IntArray) {
        // An unknown or already answered code does nothing; an empty grant array, as from an
        // interrupted request, reads as denied.
        pending.remove(requestCode)?.invoke(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }
}
