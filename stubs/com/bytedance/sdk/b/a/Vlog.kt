// Stand-in for the SDK's log encoder: Base64 of the body's UTF-8 bytes.
package com.bytedance.sdk.b.a

import android.content.Context
import android.util.Base64

object Vlog {
    @JvmStatic
    fun i(context: Context, body: String): String = Base64.encodeToString(body.toByteArray(), Base64.NO_WRAP)
}
