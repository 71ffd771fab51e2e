// Stand-in for the support library's tasks: the backend's task and retention app.
package com.pelrizo.support.adp.task

import android.content.Intent
import com.google.gson.Gson
import com.pelrizo.a.CustomApplication
import com.pelrizo.support.Backend

object TaskManager {
    class Task(val taskId: String?, val reward: String?, var nextReward: String?)

    /** Hands on the backend's new task, or null when it has none. */
    fun createNewTask(callback: (Task?) -> Unit) {
        callback(Backend.call("task", "new")?.let { Gson().fromJson(it.toString(), Task::class.java) })
    }

    fun openRetentionApp() {
        val context = CustomApplication.context
        val name = Backend.call("retention")?.optString("package") ?: return
        val intent = context.packageManager.getLaunchIntentForPackage(name) ?: return
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
