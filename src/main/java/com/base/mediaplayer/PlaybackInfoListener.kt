package com.base.mediaplayer

/**
 * Receives what MediaPlayerDelegate reports while a track plays. Both members have empty bodies,
 * so a listener overrides only what it needs.
 */
interface PlaybackInfoListener {

    fun onPlaybackCompleted(playerDelegate: MediaPlayerDelegate) {}

    /**
     * progress is the position in the current track, in milliseconds.
     */
    fun onProgressChanged(progress: Int) {}
}
