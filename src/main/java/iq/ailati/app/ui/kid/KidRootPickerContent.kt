package iq.ailati.app.ui.kid

import androidx.compose.runtime.Composable
import iq.ailati.app.child.ChildSession
import iq.ailati.app.data.Child
import iq.ailati.app.data.Repo

/**
 * Renders the [ProfilePicker]; picking a child stores it as the active one and starts its session.
 */
internal class KidRootPickerContent(
    private val kids: List<Child>,
    private val activeId: androidx.compose.runtime.MutableLongState,
    private val showExit: androidx.compose.runtime.MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ProfilePicker(
            kids,
            { child ->
                Repo.prefs.setActiveChildId(child.id)
                ChildSession.activate(child)
                // Set last: changing this state triggers recomposition, and by then the choice is
                // already saved in prefs and the session is active.
                activeId.longValue = child.id
            },
            { showExit.value = true },
        )
    }
}
