/*
 * Draws kid mode for one child: it activates that child's session, collects the session's gate,
 * reminder and calm flows, and stacks layers in a Box. Layer order sets what covers what:
 * background and navigation, a dimming veil, locked screens while the gate is closed, reminders
 * while it is open, then the parent PIN prompt driven by the caller's showExit state.
 */
package iq.ailati.app.ui.kid

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import iq.ailati.app.child.Calm
import iq.ailati.app.child.ChildSession
import iq.ailati.app.child.Gate
import iq.ailati.app.data.Child
import iq.ailati.app.data.Repo
import iq.ailati.app.ui.theme.LocalKidColors

@Composable
internal fun KidRootContent(
    child: Child,
    kids: List<Child>,
    activeId: MutableLongState,
    showExit: MutableState<Boolean>,
) {
    // Activate the session once per child id.
    remember(child.id) {
        // The block runs during composition only when child.id changes; recompositions for the
        // same id skip it, and child.id is just the remembered value.
        ChildSession.activate(child)
        child.id
    }
    // Each collectAsState recomposes this function whenever its flow emits, so the layers below
    // follow session changes.
    val gate by ChildSession.gate.collectAsState()
    val calm by Calm.factor.collectAsState()
    val eyeBreak by ChildSession.eyeBreak.collectAsState()
    val warn by ChildSession.limitWarning.collectAsState()

    Surface(modifier = Modifier.fillMaxSize(), color = LocalKidColors.current.background) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            KidBackground()
            // Leaving the kid world is only offered when there is another profile.
            val canLeave = kids.size > 1
            val leaveKids = remember {
                {
                    // Leaving clears both the stored active child id and the caller's activeId to
                    // 0L, and ends the session by activating null.
                    Repo.prefs.setActiveChildId(0L)
                    ChildSession.activate(null)
                    activeId.longValue = 0L
                }
            }
            val openExit = remember { { showExit.value = true } }
            KidNav(
                child = child,
                canLeave = canLeave,
                onLeaveKids = leaveKids,
                onRequestExit = openExit,
            )
            if (calm < 1f) {
                // Veil opacity grows as calm falls: calm 0.5 gives alpha 0.25 and calm 0 gives
                // 0.45, while at 1 or above no veil is drawn.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color(0xFF0B1220).copy(alpha = (1f - calm) * 0.45f)),
                )
            }

            // Locked screens are shown whenever the gate is not open.
            AnimatedVisibility(
                visible = gate != Gate.Open,
                enter = fadeIn(tween(400)),
                exit = fadeOut(tween(300)),
            ) {
                KidRootLockedContent(child = child, gate = gate, showExit = showExit)
            }

            // Eye-break reminder, overlaid only on the open kid world.
            if (eyeBreak && gate == Gate.Open) {
                // Clearing the flag on the session flow removes this overlay on the next emission;
                // if both flags are set, LimitWarning is drawn above EyeBreak.
                val dismiss = remember { { ChildSession.eyeBreak.value = false } }
                EyeBreak(child = child, onDismiss = dismiss)
            }
            // Daily-limit warning, overlaid only on the open kid world.
            if (warn && gate == Gate.Open) {
                val dismiss = remember { { ChildSession.limitWarning.value = false } }
                LimitWarning(child = child, onDismiss = dismiss)
            }

            // Parent PIN — drawn last so it renders above the locked screens.
            if (showExit.value) {
                val dismissExit = remember { { showExit.value = false } }
                ExitPin(onDismiss = dismissExit)
            }
        }
    }
}
