/*
 * Sends each event to the backend as one string, the id and label joined by a colon, e.g.
 * "feedback:hello".
 */
package com.pelrizo.a.service

import android.content.Context
import com.pelrizo.support.Backend

object EventReporter {
    fun onEvent(context: Context, id: String, label: String) {
        Backend.call("event", "$id:$label")
    }
}
