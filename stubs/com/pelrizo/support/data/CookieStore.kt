// Stand-in for the support library's cookie store: the game's cookie, until it expires.
package com.pelrizo.support.data

object CookieStore {
    private var cookie: String? = null
    private var expiresAt = 0L

    fun save(cookie: String, expiresAt: Long) {
        this.cookie = cookie
        this.expiresAt = expiresAt
    }

    fun get() = cookie.takeIf { System.currentTimeMillis() < expiresAt }
}
