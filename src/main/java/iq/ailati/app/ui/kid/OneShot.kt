package iq.ailati.app.ui.kid

import android.media.MediaPlayer
import iq.ailati.app.child.Calm
import iq.ailati.app.data.Media
import iq.ailati.app.data.Repo

/**
 * مشغّل صوتي لمقطع واحد؛ يوقف المقطع السابق قبل تشغيل الجديد.
 * الحجم يأتي من [Calm]، ولا يُشغَّل شيء إن لم يوجد مصدر للملف.
 */
class OneShot {
    private var mp: MediaPlayer? = null

    fun play(m: Media) {
        // Releasing first means two clips never overlap.
        stop()
        val src = Repo.mediaSource(m) ?: return
        // If setup throws, the player is released and nothing plays.
        runCatching {
            MediaPlayer().also { mp = it }.apply {
                setDataSource(src)
                setVolume(Calm.volume(), Calm.volume())
                // Playback starts only once async preparation completes.
                setOnPreparedListener { it.start() }
                prepareAsync()
            }
        }.onFailure { stop() }
    }

    fun stop() {
        runCatching { mp?.release() }
        mp = null
    }
}
