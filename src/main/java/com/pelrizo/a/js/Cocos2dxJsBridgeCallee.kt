/*
 * Carries calls both ways between the game's script and Kotlin. The engine calls the static
 * callNative with a string, which goes to the single bound receiver; a later bind replaces it.
 * JsEvaluator sends script the other way through the engine's bridge.
 */
package com.pelrizo.a.js

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge

interface JsCallReceiver {
    fun onJsCall(nativeFuncString: String)
}

/** The engine hands each of the game's calls to callNative, which passes it to the bound receiver. */
object Cocos2dxJsBridgeCallee {
    private var receiver: JsCallReceiver? = null

    fun bind(receiver: JsCallReceiver) {
        this.receiver = receiver
    }

    fun unbind(receiver: JsCallReceiver) {
        // Identity check, so a replaced receiver can't unbind its successor.
        if (this.receiver === receiver) this.receiver = null
    }

    @JvmStatic
    fun callNative(nativeFuncString: String) {
        // With no receiver bound, the call is dropped.
        receiver?.onJsCall(nativeFuncString)
    }
}

object JsEvaluator {
    fun eval(script: String) {
        Cocos2dxJavascriptJavaBridge.evalString(script)
    }
}
