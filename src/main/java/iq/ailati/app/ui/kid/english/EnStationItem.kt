/*
 * Lazy grid item content for one station: it draws a KidTopBar with the station's titleEn and
 * passes the NavController through unchanged.
 */
package iq.ailati.app.ui.kid.english

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import iq.ailati.app.data.EnStation
import iq.ailati.app.ui.kid.KidTopBar

/** Grid item showing the station's top bar. */
internal class EnStationItem(
    private val st: EnStation,
    private val nav: NavController,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope) {
        KidTopBar(st.titleEn, nav)
    }
}
