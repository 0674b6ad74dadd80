package iq.ailati.app

/** App-level actions passed via local composition. */
interface AppActions {
    /**
     * Takes a list so one child-mode session can cover several children.
     */
    fun enterChildMode(childIds: List<Long>)
    fun exitChildMode()
    fun signOut()
    fun refreshKiosk()
}
