/*
 * Keeps the application as a process-wide context from onCreate on, and through it reads the
 * integer SERVICE_TYPE from the manifest's application meta-data.
 */
package com.pelrizo.a

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager

class CustomApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs before any activity, so helpers that read context later find
        // it set.
        context = this
    }

    companion object {
        /** The app context, for helpers that get none. */
        lateinit var context: Context
            private set

        /** The service type in the manifest's meta-data. */
        @JvmStatic
        fun getServiceType() = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData.getInt("SERVICE_TYPE")
    }
}
