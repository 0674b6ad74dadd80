package iq.ailati.app.ui.common

import androidx.compose.ui.graphics.Color

/** Avatar look: lookup key, face colour, ear value and display name. */
data class AvatarStyle(
    val key: String,
    val face: Color,
    val ear: Int,
    val name: String,
)
