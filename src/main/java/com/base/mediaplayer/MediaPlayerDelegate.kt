package com.base.mediaplayer

import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Handler
import android.os.Looper

import timber.log.Timber

import java.io.IOException

/**
 * Plays one page's audio file at a time through android.media.MediaPlayer and reports progress and
 * completion to the PlaybackInfoListener. Every call is safe while no track is loaded: the reader
 * sends Pause before anything is loaded.
 */
class MediaPlayerDelegate {

    /**
     * What the reader asks the player to do next.
     */
    sealed class PlayerCommand {
        data class Play(val mediaUrl: String) : PlayerCommand()
        data class Resume(val mediaUrl: String, val position: Int) : PlayerCommand()
        object Pause : PlayerCommand()
        object PlayNext : PlayerCommand()
    }

    private var mediaPlayer: MediaPlayer? = null
    private var playbackInfoListener: PlaybackInfoListener? = null

    // Progress is reported on the main looper, the thread the listener's views live on.
    private val progressHandler = Handler(Looper.getMainLooper())
    private val progressUpdate = object : Runnable {
        override fun run() {
            val player = mediaPlayer ?: return
            playbackInfoListener?.onProgressChanged(player.currentPosition)
            progressHandler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    fun setPlaybackInfoListener(listener: PlaybackInfoListener) {
        playbackInfoListener = listener
    }

    /**
     * Prepares synchronously, because play() follows at once and start() is invalid while a player
     * is still preparing. A file that can't be read leaves no track loaded.
     */
    fun loadMedia(path: String) {
        val player = MediaPlayer()
        player.setOnCompletionListener {
            stopProgressUpdates()
            // Progress goes back to 0 first, so the next page is played from its start instead of
            // being resumed on a released player.
            playbackInfoListener?.onProgressChanged(0)
            playbackInfoListener?.onPlaybackCompleted(this)
        }
        try {
            player.setDataSource(path)
            player.prepare()
            mediaPlayer = player
        } catch (e: IOException) {
            Timber.e(e, "Could not load audio: $path")
            player.release()
        }
    }

    fun play() {
        val player = mediaPlayer ?: return
        player.start()
        startProgressUpdates()
    }

    /**
     * Starts the loaded track again from where pause() stopped it.
     */
    fun resume() {
        val player = mediaPlayer ?: return
        if (!player.isPlaying) {
            player.start()
        }
        startProgressUpdates()
    }

    fun pause() {
        stopProgressUpdates()
        val player = mediaPlayer ?: return
        if (player.isPlaying) {
            player.pause()
        }
    }

    /**
     * Called before every load, on completion and on destroy, so a second call does nothing.
     */
    fun release() {
        stopProgressUpdates()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * A new PlaybackParams is set instead of changing the player's own, which may be null. Throws
     * IllegalStateException when the player can't take the speed; callers catch it.
     */
    fun setReadingSpeed(speed: Float) {
        val player = mediaPlayer ?: return
        player.playbackParams = PlaybackParams().setSpeed(speed)
    }

    private fun startProgressUpdates() {
        progressHandler.removeCallbacks(progressUpdate)
        progressHandler.post(progressUpdate)
    }

    private fun stopProgressUpdates() {
        progressHandler.removeCallbacks(progressUpdate)
    }

    companion object {
        // Short enough for the word highlighting, which compares the position with each word's
        // clip times.
        private const val PROGRESS_INTERVAL_MS = 100L
    }
}
