package iq.ailati.app.child

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Session "calm" meter: a factor in [0, 1] (starting at 1.0) that tones down child-facing
 * audio volume.
 */
object Calm {
    /**
     * At 1.0 volume() is 1.0; at 0.5 it is 0.625; at 0 it is 0.25.
     */
    private val _factor = MutableStateFlow(1f)
    val factor: StateFlow<Float> = _factor.asStateFlow()

    /**
     * Out-of-range input is clamped, e.g. 1.4 becomes 1.0 and -0.2 becomes 0.
     */
    fun set(v: Float) { _factor.value = v.coerceIn(0f, 1f) }

    /** Volume multiplier for app/video audio: floors at 25% so it fades but is never inaudible. */
    fun volume(): Float = 0.25f + 0.75f * _factor.value
}
