// Stand-in for the support library's risk control: the backend's risk token.
package com.pelrizo.support.risk

import com.pelrizo.support.Backend

object RiskManager {
    fun getToken(): String? = Backend.call("risk")?.optString("token", null)
}
