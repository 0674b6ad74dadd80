package iq.ailati.app.data

import kotlinx.coroutines.delay

/**
 * Polls each child's speech job up to 30 times while work remains, then starts
 * the offline download. A failed request ends the run without starting it.
 * The voice lock keeps only one run active at a time.
 */
internal suspend fun Repo.pollChildVoices() {
    if (!voiceLock.tryLock()) return
    try {
        for (child in _me.value?.children.orEmpty()) {
            for (attempt in 1..30) {
                val response = try {
                    api.childSpeech(child.id)
                } catch (throwable: Throwable) {
                    // Returning here skips startOffline; finally still releases the lock.
                    return
                }
                updateChildLocal(response.child)
                if (response.remaining <= 0) break
                // Up to 30 waits of 8 s means about four minutes per child.
                delay(8_000)
            }
        }
        startOffline()
    } finally {
        voiceLock.unlock()
    }
}
