/*
 * Hosts the game in a Cocos2dx activity, sets an empty frame as its content and hands that frame
 * to the bridge as its view container. Back presses, returns from the background and destruction
 * go to the bridge, and permission answers go to PermissionHelper, which matches them to waiting
 * callbacks.
 */
package com.pelrizo.a.activity

import android.os.Bundle
import android.widget.FrameLayout
import com.pelrizo.a.utils.AppManagerJsBridge
import com.pelrizo.a.utils.PermissionHelper
import org.cocos2dx.lib.Cocos2dxActivity

/** The launcher activity: the game's container and its bridge. */
class AppActivity : Cocos2dxActivity() {
    private lateinit var bridge: AppManagerJsBridge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        setContentView(container)
        // Every other callback uses bridge, so it must be built here, in onCreate, before any of
        // them can run.
        bridge = AppManagerJsBridge(this, container)
    }

    @Deprecated("Deprecated in Android")
    override fun onBackPressed() {
        // super is not called, so Back never closes the activity by itself; the bridge handles it.
        bridge.sendCheckBackAction()
    }

    override fun onRestart() {
        super.onRestart()
        // onRestart runs only when a stopped activity returns, not at first launch.
        bridge.onAppForeground()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.onResult(requestCode, grantResults)
    }

    override fun onDestroy() {
        bridge.release()
        super.onDestroy()
    }
}
