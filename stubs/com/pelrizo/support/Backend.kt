// Stand-in for the app's servers, which can't be had: each API answers with its part of
// stubs/backend.json (or of the file in the system property "backend"); what the app sends is
// kept in memory and logged.
package com.pelrizo.support

import org.json.JSONObject
import java.io.File

object Backend {
    val sent = mutableListOf<String>()

    fun call(api: String, body: Any? = null): JSONObject? {
        if (body != null) {
            sent += "$api $body"
            println("backend: $api $body")
        }
        val file = File(System.getProperty("backend") ?: "stubs/backend.json")
        return JSONObject(file.readText()).optJSONObject(api)
    }
}
