/*
 * Base for the job tests. Before each test it resets state that outlives a single call and
 * launches AppActivity through GameHost. Its helpers send lines, build expected reply lines and
 * rewrite the backend data file.
 */
package com.pelrizo.a

import android.view.ViewGroup
import com.pelrizo.a.utils.VideoShowState
import com.pelrizo.support.ad.base.AdConfigManager
import com.pelrizo.support.ad.business.record.KeyboardRecorder
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import java.io.File

/** Each job test starts from the default backend with AppActivity launched, as the start does. */
@RunWith(GameRunner::class)
abstract class JobTest {
    val host = GameHost()
    lateinit var launched: List<String>
    val none = listOf<String>()
    val container get() = host.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    @Before
    fun launch() {
        // Clearing the property and requesting init again drops any backend edit left by an
        // earlier test, since AdConfigManager keeps the init it last read.
        System.clearProperty("backend")
        AdConfigManager.getInitState().request()
        VideoShowState.setShowing(false)
        KeyboardRecorder.clear()
        launched = host.launch()
    }

    fun call(json: String) = host.line(json)

    /**
     * Builds the one line a callback reply prints, for example reply(2, "1") gives js:
     * __WZR_CALLBACK_2('1').
     */
    fun reply(callBack: Int, data: String) = listOf("js: __WZR_CALLBACK_$callBack('$data')")

    /** Points the backend stand-in at a copy of its current file with an edit, and reads its init anew. */
    fun backend(edit: JSONObject.() -> Unit) {
        val file = File.createTempFile("backend", ".json").apply { deleteOnExit() }
        // Each edit starts from the file currently in use, so several backend calls in one test
        // add up.
        file.writeText(JSONObject(File(System.getProperty("backend") ?: "stubs/backend.json").readText()).apply(edit).toString())
        System.setProperty("backend", file.path)
        // Init is read again so the edit takes effect at once.
        AdConfigManager.getInitState().request()
    }

    fun params(vararg values: Pair<String, String>) = backend {
        // The current data must contain init.params, as getJSONObject throws otherwise.
        values.forEach { getJSONObject("init").getJSONObject("params").put(it.first, it.second) }
    }
}
