/*
 * Builds its views in code, a text field above a send button. A blank or whitespace-only text is
 * ignored and the screen stays; otherwise the text goes to EventReporter, which sends it to the
 * backend as "feedback:" plus the text, and the screen finishes.
 */
package com.pelrizo.a.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.pelrizo.a.service.EventReporter

/** A plain feedback screen: the text is reported on send, and the screen closes. */
class FeedbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = EditText(this)
        val send = Button(this)
        send.text = "Send"
        send.setOnClickListener {
            if (text.text.isNotBlank()) {
                EventReporter.onEvent(this, "feedback", text.text.toString())
                finish()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(text)
            addView(send)
        })
    }

    companion object {
        /**
         * Starts the screen with an explicit intent; no data or flags are passed.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, FeedbackActivity::class.java))
        }
    }
}
