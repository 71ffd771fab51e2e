/*
 * A frame whose mainView is the ad view it last received, or null after a null view.
 */
package com.pelrizo.a.ad

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/** Holds one feed ad view, its main view. */
class AdContainerLayout(context: Context) : FrameLayout(context) {
    var mainView: View? = null
        private set

    /** Puts the view in place of the child at removeIndex, if there is one. */
    fun addAdView(view: View?, removeIndex: Int) {
        // Indexes at or past childCount are skipped: with one child, index 0 swaps it out, while
        // index 1 removes nothing and stacks the new view over it.
        if (removeIndex < childCount) removeViewAt(removeIndex)
        mainView = view
        view?.let { addView(it) }
    }
}
