package iq.ailati.app.data

/**
 * Each template gets its own bit, but cards is not playable.
 */
object EnGames {
    /** Template -> bit. */
    val bits: Map<String, Int> = mapOf(
        "warmup" to 0, "cards" to 1, "balloons" to 2, "memory" to 3, "listen_pick" to 4,
    )
    /** Templates that can be played. */
    val playable = setOf("warmup", "balloons", "memory", "listen_pick")
}
