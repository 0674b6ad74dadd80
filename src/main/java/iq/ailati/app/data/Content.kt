/*
 * Models one content item as a kotlinx.serialization data class, so it can be read from and
 * written to JSON; every property has a default, so decoding still works when a field is missing.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The thumbnail, media, YouTube, story and game fields stay null when absent, payload keeps
 * arbitrary JSON without a fixed shape, and sourceType falls back to "own".
 */
@Serializable
data class Content(
    val id: Long = 0,
    val type: String = "",
    val sectionId: Int = 0,
    val title: String = "",
    val description: String? = null,
    val thumbnail: Media? = null,
    val media: Media? = null,
    val sourceType: String = "own",
    val youtubeVideoId: String? = null,
    val youtubePlaylistId: String? = null,
    val payload: JsonElement = emptyJson,
    val credit: String? = null,
    val durationSec: Int? = null,
    val offlineAllowed: Boolean = false,
    val isBundled: Boolean = false,
    val version: Int = 1,
    val sort: Int = 0,
    val stages: List<Int> = emptyList(),
    val skills: List<Int> = emptyList(),
    val topics: List<Int> = emptyList(),
    val talkPrompts: List<String> = emptyList(),
    val updatedAt: String? = null,
    val story: StoryData? = null,
    val game: GameData? = null,
)
