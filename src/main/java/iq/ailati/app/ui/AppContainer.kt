package iq.ailati.app.ui

import iq.ailati.app.child.ChildSession
import iq.ailati.app.data.Repo

/** App-wide state the screens share, made ready once before AppRoot's first load. */
object AppContainer {
    private var ready = false

    /** Restores the live child session after a restart in child mode; later calls do nothing. */
    fun ensureInit() {
        if (ready) return
        ready = true
        if (Repo.prefs.childModeActive) ChildSession.activate(ChildSession.child())
    }
}
