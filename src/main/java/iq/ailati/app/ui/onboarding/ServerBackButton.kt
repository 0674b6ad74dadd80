/*
 * Shows a back-arrow icon button that pops the given NavController's back stack when tapped.
 */
package iq.ailati.app.ui.onboarding

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
internal fun ServerBackButton(nav: NavController) {
    // The auto-mirrored icon flips in right-to-left layouts, and the result of popBackStack is
    // ignored.
    IconButton(onClick = { nav.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "رجوع") }
}
