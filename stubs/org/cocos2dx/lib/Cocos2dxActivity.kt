// Stand-in for the Cocos2d-x engine, which is not part of this project: an Activity that is a
// LifecycleOwner, with the main looper in place of the GL thread.
package org.cocos2dx.lib

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ReportFragment

open class Cocos2dxActivity : Activity(), LifecycleOwner {
    override val lifecycle = LifecycleRegistry(this)

    /**
     * Unlike Cocos2d-x, whose onCreate builds the GL surface view and renderer, this sets up no
     * engine.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ReportFragment.injectIfNeededIn(this)
    }

    fun runOnGLThread(runnable: Runnable) {
        Handler(Looper.getMainLooper()).post(runnable)
    }
}

/** The engine would run each script in the game; this prints it and keeps it for the start and tests. */
object Cocos2dxJavascriptJavaBridge {
    val scripts = mutableListOf<String>()

    @JvmStatic
    fun evalString(value: String): Int {
        println("js: $value")
        scripts += value
        return 0
    }
}
