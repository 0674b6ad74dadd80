package iq.ailati.app.data

import kotlinx.serialization.Serializable

/** What the phone uploads for English: word and level rows. */
@Serializable
data class EnUploadBody(
    val enWords: List<EnWordUp> = emptyList(),
    val enLevels: List<EnLevelUp> = emptyList(),
)
