/*
 * Runs the update check and shows its result as a dialog. check raises the checking flag and each
 * of the listener's three outcomes lowers it; only onUpdate shows a dialog, forced or not as the
 * response says. showForceUpdate shows a forced dialog for a response the caller already holds,
 * and UpdateCheckedHandler refreshes the ad init.
 */
package com.pelrizo.a.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import com.pelrizo.support.update.UpdateListener
import com.pelrizo.support.update.UpdateManager
import com.pelrizo.support.update.UpdateResponse

object UpdateDialogHelper {
    private var checking = false

    fun isChecking() = checking

    /** Checks for an update and shows its dialog. */
    fun check(activity: Activity) {
        // Raised before the call, so isChecking stays true until one of the listener methods runs.
        checking = true
        UpdateManager.update(activity, object : UpdateListener {
            override fun onError(message: String?, error: Throwable?) {
                checking = false
            }

            override fun onUpdate(updateResponse: UpdateResponse) {
                checking = false
                show(updateResponse, activity, updateResponse.forceUpgrade)
            }

            override fun onNoUpdate() {
                checking = false
            }
        })
    }

    fun showForceUpdate(updateResponse: UpdateResponse, activity: Activity) = show(updateResponse, activity, true)

    /** A forced update can't be cancelled; an optional one can be left for later. */
    private fun show(updateResponse: UpdateResponse, activity: Activity, force: Boolean) {
        // Update opens the response URL through ACTION_VIEW, leaving the choice of app to the
        // system.
        AlertDialog.Builder(activity).setTitle(updateResponse.title).setMessage(updateResponse.content)
            .setCancelable(!force)
            .setPositiveButton("Update") { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateResponse.url)))
            }
            .apply { if (!force) setNegativeButton("Later", null) }
            .show()
    }
}

/** What runs once the update check has passed. */
object UpdateCheckedHandler {
    fun handle(activity: Activity) {
        SdkInitHelper.refresh()
    }
}
