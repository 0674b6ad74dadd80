package iq.ailati.app.child

import android.content.Context
import android.media.MediaPlayer
import iq.ailati.app.data.Media
import iq.ailati.app.data.Repo
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Plays narration: recorded audio when available, else Android TTS as fallback —
 * and ONLY if the publisher didn't turn the fallback off (Catalog.speechFallback). When the
 * fallback is off and there is nothing to play, the app stays silent.
 */
object Speaker {
    private var ttsReady = false
    private var waiting: String? = null
    private var mp: MediaPlayer? = null
    private var ttsFailed = false

    // Gapless read-all: the next clip is prepared up front and chained as the player's
    // "next" via setNextMediaPlayer. If chaining fails, the prepared player is started
    // when the current line ends; if it is not prepared yet, it starts once it is.
    private class Ahead(val say: Say, val player: MediaPlayer) {
        var prepared = false
        var chained = false
        var wanted = false
    }
    private var ahead: Ahead? = null
    private val main = android.os.Handler(android.os.Looper.getMainLooper())
    private val queue = ArrayDeque<Say>()
    /**
     * Bumped by stop(); every callback captures it and does nothing once it differs, so events
     * from cut speech never advance the new queue.
     */
    private var token = 0
    val busy = MutableStateFlow(false)

    fun init(ctx: Context) {
        try {
            tts = android.speech.tts.TextToSpeech(ctx.applicationContext) { status ->
                val t = tts
                if (status == android.speech.tts.TextToSpeech.SUCCESS && t != null) {
                    // A throw maps to -2, LANG_NOT_SUPPORTED, so the engine is then treated as
                    // failed.
                    val r = try { t.setLanguage(java.util.Locale("ar")) } catch (_: Throwable) { -2 }
                    ttsReady = r != android.speech.tts.TextToSpeech.LANG_MISSING_DATA &&
                        r != android.speech.tts.TextToSpeech.LANG_NOT_SUPPORTED
                    if (ttsReady) {
                        t.setSpeechRate(0.9f)
                        t.setOnUtteranceProgressListener(object : android.speech.tts.UtteranceProgressListener() {
                            override fun onStart(id: String?) {}
                            // Progress callbacks arrive off the main thread; posting keeps queue
                            // state on the main looper, and the id check ignores utterances from
                            // before the last stop().
                            override fun onDone(id: String?) { main.post { if (id == "u$token") next() } }
                            @Deprecated("Deprecated in Java") override fun onError(id: String?) { main.post { if (id == "u$token") next() } }
                        })
                        // A line requested while the engine was starting is spoken now.
                        waiting?.let { speakTts(it) }
                    } else ttsFailed = true
                } else ttsFailed = true
                waiting = null
            }
        } catch (_: Throwable) { ttsFailed = true }
    }
    private var tts: android.speech.tts.TextToSpeech? = null

    /** Speak a single string (with optional media). */
    fun speak(text: String?, media: Media? = null) = speakAll(listOf(text), media)

    /**
     * Cut any current speech, then play [texts] in order. Personal lines use the child's own
     * recording when one matches, else are split into parts by Personal. [firstMedia] applies
     * only to the FIRST line.
     */
    fun speakAll(texts: List<String?>, firstMedia: Media? = null) {
        val child = ChildSession.child()
        val parts = ArrayList<Say>()
        texts.forEachIndexed { i, raw ->
            val t = raw?.trim() ?: ""
            if (t.isNotEmpty()) {
                if (Personal.needs(t)) {
                    val key = t.replace(Regex("\\s+"), " ")
                    val rec = child?.speech?.firstOrNull { it.text.trim().replace(Regex("\\s+"), " ") == key }?.audio
                    if (rec != null) parts.add(Say(Personal.text(t, child), rec))
                    else parts.addAll(Personal.parts(t, child))
                } else {
                    // firstMedia is attached only when the first text is a non-empty, non-personal
                    // line; otherwise it is unused unless every line is empty.
                    parts.add(Say(t, if (i == 0) firstMedia else null))
                }
            }
        }
        if (parts.isEmpty()) {
            // Nothing to say: stop whatever is playing, then play the given media alone, if any.
            stop()
            val src = Repo.mediaSource(firstMedia) ?: return
            // With no Say, playClip neither adopts nor prepares ahead; busy stays false since
            // stop() cleared it.
            playClip(src, null)
            return
        }
        speakParts(parts)
    }

    /** Low-level: play a prepared list of segments (a phrase may mix a clip and voice). */
    fun speakParts(parts: List<Say>) {
        stop()                               // also invalidates the in-flight callbacks
        for (s in parts) queue.addLast(s)
        busy.value = true
        next()
    }

    fun stop() {
        token++
        queue.clear()
        waiting = null
        try { mp?.release() } catch (_: Throwable) {}
        mp = null
        dropAhead()
        try { tts?.stop() } catch (_: Throwable) {}
        busy.value = false
    }

    private fun dropAhead() {
        ahead?.player?.let { try { it.release() } catch (_: Throwable) {} }
        ahead = null
    }

    private fun srcOf(s: Say): String? = Repo.mediaSource(s.media ?: Repo.speech(s.text))

    internal fun next() {
        val s = queue.removeFirstOrNull() ?: run {
            // Only clear 'busy' when no player is still playing: a chained (gapless) player
            // has no completion callback at the junctions.
            if (mp == null) busy.value = false
            return
        }
        val a = ahead
        // Identity check: only the exact Say object that was prepared ahead may reuse its player.
        if (a != null && a.say === s) {
            // Already prepared while the previous line was speaking.
            if (a.chained) {
                // The seamless path: it's already the current player — advance.
                ahead = null
                adopt(a.player, s)
            } else if (a.prepared) {
                // The chain attempt failed, or the line before it errored; a ready player only
                // needs start().
                ahead = null
                try { a.player.start() } catch (_: Throwable) {}
                adopt(a.player, s)
            } else {
                a.wanted = true          // the prepared listener starts it
            }
            return
        }
        dropAhead()
        val src = srcOf(s)
        if (src != null) playClip(src, s) else speakTts(s.text)
    }

    /** [p] is now the playing player for [s]; advance on its completion. */
    private fun adopt(p: MediaPlayer, s: Say) {
        val t = token
        mp = p
        p.setOnCompletionListener {
            if (t == token) {
                try { it.release() } catch (_: Throwable) {}
                // mp may already hold a newer player; clear it only if it is still this one.
                if (mp === it) mp = null
                next()
            }
        }
        p.setOnErrorListener { _, _, _ ->
            if (t == token) {
                try { p.release() } catch (_: Throwable) {}
                if (mp === p) mp = null
                // A chained player starts only when this one completes, so after an error it
                // needs start().
                ahead?.chained = false
                speakTts(s.text)
            }
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        // Called on every adoption, so each playing line prepares the one after it.
        prepareAhead()
    }

    /** Prepare the upcoming line's clip so it is ready — and chained — when this one ends. */
    private fun prepareAhead() {
        val s = queue.firstOrNull() ?: return
        val src = srcOf(s) ?: return      // TTS-bound lines have nothing to prepare
        val t = token
        try {
            val p = MediaPlayer()
            val a = Ahead(s, p)
            ahead = a
            p.setDataSource(src)
            p.setVolume(Calm.volume(), Calm.volume())
            p.setOnPreparedListener {
                // Ignore a preparation that finished after stop() or after this Ahead was
                // replaced.
                if (t != token || ahead !== a) return@setOnPreparedListener
                a.prepared = true
                if (a.wanted) {
                    // The line already ended while this was preparing — start now.
                    ahead = null
                    try { p.start() } catch (_: Throwable) {}
                    adopt(p, s)
                } else {
                    // Arm the gapless seam; this fails if there is no current player or it
                    // cannot chain.
                    val chained = try {
                        (mp ?: error("no current")).setNextMediaPlayer(p); true
                    } catch (_: Throwable) { false }
                    // When chained, Android starts p as the current player ends; that player's
                    // completion then reaches next(), which adopts p.
                    a.chained = chained
                }
            }
            p.setOnErrorListener { _, _, _ ->
                if (t != token || ahead !== a) return@setOnErrorListener true
                val was = a.wanted
                dropAhead()
                // Only when the previous line already ended is anything waiting on this clip;
                // otherwise next() later takes the normal path.
                if (was) speakTts(s.text)
                true
            }
            p.prepareAsync()
        } catch (_: Throwable) {
            dropAhead()    // the next line just falls back to the normal start-time path
        }
    }

    private fun playClip(src: String, s: Say?) {
        val t = token
        try {
            val p = MediaPlayer()
            // Set before preparing so stop() can release a player that is still preparing.
            mp = p
            p.setDataSource(src); p.setVolume(Calm.volume(), Calm.volume())
            p.setOnPreparedListener {
                if (t == token) {
                    it.start()
                    s?.let { line -> adopt(it, line) }
                }
            }
            p.setOnCompletionListener { if (t == token) {
                try { it.release() } catch (_: Throwable) {}
                if (mp === it) mp = null
                next()
            } }
            p.setOnErrorListener { _, _, _ -> if (t == token) {
                try { p.release() } catch (_: Throwable) {}
                if (mp === p) mp = null
                s?.let { speakTts(it.text) } ?: next()
            }; true }
            p.prepareAsync()
        } catch (_: Throwable) {
            try { mp?.release() } catch (_: Throwable) {}
            mp = null
            s?.let { speakTts(it.text) } ?: next()
        }
    }

    private fun speakTts(text: String) {
        val t = tts
        if (!Repo.catalog.value.speechFallback) { next(); return }   // publisher said: stay silent
        if (t != null && ttsReady) {
            val p = android.os.Bundle().apply { putFloat("volume", Calm.volume()) }
            // QUEUE_FLUSH drops anything the engine is still saying; the id ties onDone back to
            // this token.
            try { t.speak(text, android.speech.tts.TextToSpeech.QUEUE_FLUSH, p, "u$token") }
            catch (_: Throwable) { next() }
        } else if (!ttsFailed) { waiting = text } else next()
    }
}
