/*
 * Hosts the Compose root and implements AppActions, moving the device between normal and child
 * mode. Mode changes write prefs, adjust pinning, system bars and the HOME alias, then bump
 * modeVersion so AppRoot recomposes. While the activity is started, the ChildSession ticker and
 * poller run, and the poller's callbacks lead back to exitChildMode and signOut. A Calm.factor
 * collector dims the window during child mode.
 */
package iq.ailati.app

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import iq.ailati.app.child.Calm
import iq.ailati.app.child.ChildSession
import iq.ailati.app.child.Kiosk
import iq.ailati.app.data.Repo
import iq.ailati.app.data.SyncWorker
import iq.ailati.app.ui.AppRoot
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity(), AppActions {
    /**
     * Read inside setContent, so every increment recomposes AppRoot with the new value.
     */
    val modeVersion: MutableState<Int> = mutableStateOf(0) // yetghayer 3and el enter/exit — yerjo3 ya compose r-recompose h-tit8ayar `mode`

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { AppRoot(this, modeVersion.value) }

        lifecycleScope.launch {
            Calm.factor.collect { f ->
                val lp = window.attributes
                lp.screenBrightness =
                    if (Repo.prefs.childModeActive && f < 1f) {
                        // Maps the factor onto 0.06–0.56 brightness, so f=0.5 gives 0.31 and f=0
                        // gives 0.06. At f=1, or outside child mode, system brightness returns.
                        0.06f + 0.50f * f
                    } else {
                        WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                    }
                window.attributes = lp
            }
        }

        // ticker w poller bas lamma el activity STARTED
        lifecycleScope.launch {
            // Both loops are cancelled when the activity stops and relaunched on each start.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { ChildSession.runTicker() }
                launch {
                    // The callbacks hop to the main thread because exitChildMode and signOut
                    // change window attributes and lock-task state.
                    ChildSession.runPoller(
                        { runOnUiThread { exitChildMode() } },
                        { runOnUiThread { signOut() } },
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        ChildSession.foreground = true
        if (Repo.prefs.childModeActive) {
            Kiosk.hideSystemBars(this)
            val child = ChildSession.child()
            // pin illa iza el kiosk m-tfi sarahatan
            if (child == null || child.settings?.kioskEnabled != false) Kiosk.pin(this)
        }
        // sync lamma fi token
        if (Repo.prefs.token != null) SyncWorker.now(this)
    }

    override fun onPause() {
        super.onPause()
        ChildSession.foreground = false
        // Usage is flushed in the background on pause, and only when an active child exists.
        ChildSession.child()?.let { c -> lifecycleScope.launch { ChildSession.flushUsage(c.id) } }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && Repo.prefs.childModeActive) Kiosk.hideSystemBars(this)
    }

    override fun enterChildMode(childIds: List<Long>) {
        if (childIds.isEmpty()) return
        Repo.prefs.sharedChildIds = childIds.toSet()
        // A single shared child becomes active directly; several children store 0L instead of
        // choosing one.
        Repo.prefs.activeChildId = if (childIds.size == 1) childIds.first() else 0L

        Repo.prefs.childModeActive = true
        ChildSession.resetDayFlags()

        // ack kul el commands el m3allaqa
        lifecycleScope.launch {
            // Failures are swallowed, and because the loop sits inside runCatching, one failed ack
            // skips the remaining commands.
            runCatching {
                Repo.api.commands().commands.forEach { cmd ->
                    Repo.api.ack(cmd.id)
                }
            }
        }
        refreshKiosk()
        restartLoops()
    }

    override fun exitChildMode() {
        Repo.prefs.childModeActive = false
        Kiosk.unpin(this)
        Kiosk.showSystemBars(this)
        // Brightness is reset here directly because, if the factor is already 1, Calm.set emits
        // nothing and the collector would not run.
        val lp = window.attributes
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes = lp
        Calm.set(1.0f)
        restartLoops()
    }

    override fun signOut() {
        exitChildMode()
        Kiosk.setLauncherEnabled(this, false)
        lifecycleScope.launch {
            Repo.signOut()
            // Bumped only after Repo.signOut finishes, giving a second recomposition after the one
            // exitChildMode triggered.
            modeVersion.value += 1
        }
    }

    override fun refreshKiosk() {
        // el child el active, aw awwal wahid mawjood mn el sharedChildIds
        val target = ChildSession.child() ?: Repo.prefs.sharedChildIds.firstNotNullOfOrNull { Repo.child(it) }
        val wantLauncher = Repo.prefs.childModeActive && (target?.settings?.launcherMode ?: false)
        // The alias is enabled when the target has launcherMode and either child mode is on or the
        // stored role is "child"; with no target, both flags are false.
        val sentLauncher = (Repo.prefs.role == "child") && (target?.settings?.launcherMode ?: false)
        Kiosk.setLauncherEnabled(this, wantLauncher || sentLauncher)
        if (Repo.prefs.childModeActive) {
            Kiosk.hideSystemBars(this)
            if (target == null || target.settings?.kioskEnabled != false) Kiosk.pin(this)
        }
    }

    private fun restartLoops() { modeVersion.value += 1 }
}
