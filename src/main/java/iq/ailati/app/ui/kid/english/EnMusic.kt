package iq.ailati.app.ui.kid.english

import android.content.Context
import android.media.MediaPlayer
import iq.ailati.app.R
import iq.ailati.app.child.Calm
import iq.ailati.app.child.Sfx
import iq.ailati.app.child.Speaker
import iq.ailati.app.data.Repo
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

// Looping background music for the English screens. Ref-counted so several
// screens share one player; quieter while the speaker is busy and scaled by
// Calm's volume.
object EnMusic {
    private var mp: MediaPlayer? = null
    private var users = 0
    private var duck: Job? = null
    private var paused = false

    private fun volume(): Float {
        val base = Calm.volume()
        // While the speaker talks the music drops from 0.16 to 0.05 of Calm's volume; at a Calm
        // volume of 0.5 that is 0.08 down to 0.025.
        return base * if (Speaker.busy.value) 0.05f else 0.16f
    }

    fun acquire(ctx: Context) {
        users++
        if (mp == null && Sfx.enabled) {
            mp = runCatching {
                MediaPlayer.create(ctx.applicationContext, R.raw.en_music)
            }.getOrNull()?.apply {
                isLooping = true
                setVolume(volume(), volume())
                // A pause that comes before the player exists leaves it unstarted until resume()
                // is called.
                if (!paused) start()
            }
            // Follow the speaker's busy state and Calm's factor to keep the volume current. A
            // collector left from an acquire whose player failed is replaced, not kept.
            duck?.cancel()
            duck = Repo.appScope.launch {
                combine(Speaker.busy, Calm.factor) { _, _ -> volume() }.collect { v ->
                    runCatching { mp?.setVolume(v, v) }
                }
            }
        }
    }

    fun release() {
        // Clamped so extra release() calls cannot push the count below zero.
        users = (users - 1).coerceAtLeast(0)
        // Short grace delay, so a quick re-acquire keeps the track playing.
        Repo.appScope.launch {
            delay(600)
            if (users == 0) stopNow()
        }
    }

    private fun stopNow() {
        // Stop the volume collector first, so it never calls into a released player.
        duck?.cancel(); duck = null
        runCatching { mp?.stop(); mp?.release() }
        mp = null
    }

    // Pause/resume leave the ref count alone; release() still stops the player.
    fun pause() {
        paused = true
        runCatching { mp?.pause() }
    }

    fun resume() {
        paused = false
        runCatching { mp?.let { if (!it.isPlaying) it.start() } }
    }
}
