package iq.ailati.app.data

import kotlinx.serialization.Serializable

// What the phone uploads.

@Serializable data class UploadBody(
    val progress: List<ProgressUp> = emptyList(),
    val attempts: List<AttemptUp> = emptyList(),
    val usage: List<UsageUp> = emptyList(),
    val stickers: List<StickerUp> = emptyList(),
    val stars: List<StarsUp> = emptyList(),
    val crashes: List<CrashUp> = emptyList(),
)
