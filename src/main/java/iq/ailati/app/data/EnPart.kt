package iq.ailati.app.data

import kotlinx.serialization.Serializable

/** نص بلغة معيّنة. */
@Serializable
data class EnPart(
    val lang: String = "ar",
    val text: String = "",
)
