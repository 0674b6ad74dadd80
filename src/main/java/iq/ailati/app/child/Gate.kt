package iq.ailati.app.child

import iq.ailati.app.data.Schedule

/** Pure decision for the child home screen. */
sealed class Gate {
    /**
     * Only Scheduled carries data; the other states are singletons.
     */
    data class Scheduled(val schedule: Schedule) : Gate()   // restricted by a schedule
    data object LimitReached : Gate()   // playtime limit hit
    data object Locked : Gate()
    data object Open : Gate()           // can play
}
