/*
 * Shows one week theme as a tappable grid card that plays a pop cue and navigates to that theme's
 * screen.
 */
package iq.ailati.app.ui.kid

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import iq.ailati.app.child.Sfx
import iq.ailati.app.data.WeekTheme
import iq.ailati.app.ui.theme.KidColors

@Composable
context(scope: LazyGridItemScope)
internal fun KidHomeThemeItem(nav: NavController, theme: WeekTheme, colors: KidColors) {
    // Remembered per nav and theme, so the card keeps the same click lambda across recompositions;
    // a theme with id 7 navigates to "theme/7".
    val onClick = remember(nav, theme) { { nav.navigate("theme/${theme.id}") } }
    with(scope) {
        KidCard(
            modifier = Modifier.fillMaxWidth(),
            onClick = onClick,
            cue = Sfx.S.POP,
        ) {
            ThemeCardContent(
                theme = theme,
                colors = colors,
            )
        }
    }
}
