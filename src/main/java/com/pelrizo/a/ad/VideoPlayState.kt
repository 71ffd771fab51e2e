/*
 * A process-wide flag: setPlaying sets it either way, and onVideoEnd clears it like
 * setPlaying(false).
 */
package com.pelrizo.a.ad

/** Whether a reward video plays, from the request until it ends. */
object VideoPlayState {
    private var playing = false

    fun isPlaying() = playing

    fun setPlaying(playing: Boolean) {
        this.playing = playing
    }

    fun onVideoEnd() {
        playing = false
    }
}
