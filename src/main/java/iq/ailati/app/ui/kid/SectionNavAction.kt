/*
 * Returns a lambda navigating to "section/<id>" for the given section.
 */
package iq.ailati.app.ui.kid

import androidx.navigation.NavController
import iq.ailati.app.data.Section

internal fun SectionNavAction(nav: NavController, section: Section) =
    { nav.navigate("section/${section.id}") }
