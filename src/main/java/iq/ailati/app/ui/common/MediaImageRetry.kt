package iq.ailati.app.ui.common

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

/**
 * Waits longer with each attempt, then bumps the attempt counter.
 */
internal suspend fun mediaImageRetry(attempt: MutableIntState) {
    // Linear backoff: attempt 0 waits 1.5 s, attempt 2 waits 4.5 s.
    delay(1_500L * (attempt.intValue + 1))
    attempt.intValue = attempt.intValue + 1
}
