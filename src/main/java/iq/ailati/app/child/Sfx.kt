/*
 * Loads eight short effect clips into one SoundPool and plays each one at a fixed per-effect
 * level, scaled by Calm.volume(). init must run before play or note, because until then ids is
 * empty and both calls do nothing. note plays the NOTE clip at a series of playback rates,
 * stepping through a fixed tune. The enabled flag mutes both play and note.
 */
package iq.ailati.app.child

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import iq.ailati.app.R

/** Short sound effects loaded from raw resources into a SoundPool. */
object Sfx {
    enum class S { TAP, POP, SUCCESS, OOPS, PAGE, NOTE, TADA, COMBO }

    private var pool: SoundPool? = null
    private val ids = mutableMapOf<S, Int>()
    var enabled: Boolean = true

    fun init(ctx: Context) {
        val p = SoundPool.Builder()
            .setMaxStreams(4)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .build()
        ids[S.TAP] = p.load(ctx, R.raw.sfx_tap, 1)
        ids[S.POP] = p.load(ctx, R.raw.sfx_pop, 1)
        ids[S.SUCCESS] = p.load(ctx, R.raw.sfx_success, 1)
        ids[S.OOPS] = p.load(ctx, R.raw.sfx_oops, 1)
        ids[S.PAGE] = p.load(ctx, R.raw.sfx_page, 1)
        ids[S.NOTE] = p.load(ctx, R.raw.sfx_note, 1)
        ids[S.TADA] = p.load(ctx, R.raw.sfx_tada, 1)
        ids[S.COMBO] = p.load(ctx, R.raw.sfx_combo, 1)
        pool = p
    }

    fun play(s: S) {
        if (!enabled) return
        // With Calm.volume() at 0.5, a TAP plays at 0.5 × 0.22 = 0.11.
        val v = Calm.volume() * when (s) {
            S.TAP -> 0.22f
            S.NOTE -> 0.5f
            S.OOPS, S.PAGE -> 0.3f
            S.POP -> 0.38f
            S.TADA -> 0.55f
            S.SUCCESS, S.COMBO -> 0.6f
        }
        ids[s]?.let { pool?.play(it, v, v, 1, 0, 1f) }
    }

    // A short melody played one step per note() call, as playback-rate ratios.
    private var step = 0
    private var lastNote = 0L
    /**
     * These are pitch ratios, from the base pitch (1) up to one octave above it (2).
     */
    private val scale = floatArrayOf(
        1f,
        9f / 8f,
        5f / 4f,
        3f / 2f,
        1.6667f,
        2f,
    )
    private val tune = intArrayOf(
        0, 0, 3, 3, 4, 4, 3,
        2, 2, 1, 1, 0, 3, 3, 2, 2, 1, 1, 0,
        2, 4, 5, 4, 3,
    )

    fun note() {
        if (!enabled) return
        val now = System.currentTimeMillis()
        if (now - lastNote > 6000) step = 0     // a pause restarts the tune
        lastNote = now
        // The tune has 24 steps, so step 24 wraps to tune[0] and plays at rate 1f.
        val rate = scale[tune[step % tune.size]]
        step++
        val v = Calm.volume() * 0.5f
        ids[S.NOTE]?.let { pool?.play(it, v, v, 1, 0, rate) }
    }
}
