/*
 * Holds the activity weakly so it can still be collected; get returns null before any attach and
 * once that activity is gone.
 */
package com.pelrizo.a.utils

import android.app.Activity
import java.lang.ref.WeakReference

/** The current activity, for helpers that get none. */
object ActivityHolder {
    private var activity = WeakReference<Activity>(null)

    fun attach(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    fun get(): Activity? = activity.get()
}
