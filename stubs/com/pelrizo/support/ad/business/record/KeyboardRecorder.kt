// Stand-in for the support library's keyboard recorder: counts the keyboards that showing ads
// bring up, once started, until cleared.
package com.pelrizo.support.ad.business.record

object KeyboardRecorder {
    private var started = false
    private var keyboards = 0

    fun start() {
        started = true
    }

    fun clear() {
        keyboards = 0
    }

    fun count() = keyboards

    fun record() {
        if (started) keyboards++
    }
}
