package iq.ailati.app.ui.parent

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Stage selector chips: 0 plus the three stages 1–3. Selecting a chip stores its id in [stageManual].
 */
@Composable
internal fun FlowRowScope.StageChipsContent(stageManual: MutableState<Int>) {
    // Id 0 is one of four chip options and uses a Lexicon label rather than an age range.
    FilterChip(
        selected = stageManual.value == 0, onClick = { stageManual.value = 0 },
        label = { Text(Lexicon.STAGE_BY_AGE) }
    )
    // Ids 1–3 get fixed Arabic-digit labels; a chip shows selected only when stageManual holds
    // exactly its id.
    listOf(1 to "٣–٤", 2 to "٥–٦", 3 to "٧–٨").forEach { (s, label) ->
        FilterChip(
            selected = stageManual.value == s, onClick = { stageManual.value = s },
            label = { Text(label) }
        )
    }
}

internal object Lexicon {
    /** Stage 0: no manual stage, it follows the birth year. */
    const val STAGE_BY_AGE = "حسب العمر"
}
