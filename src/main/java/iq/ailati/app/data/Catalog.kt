/*
 * Holds one decoded catalog payload as an immutable kotlinx.serialization data class: lists of
 * domain records plus three scalar fields, nextSince, full and speechFallback. It defines no
 * behaviour beyond construction, copying and equality.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a key yields an empty list, null,
 * true for full or false for speechFallback instead of failing.
 */
@Serializable
data class Catalog(
    val nextSince: String? = null,
    val full: Boolean = true,
    val stageIds: List<Int> = emptyList(),
    val sections: List<Section> = emptyList(),
    val contentTypes: List<ContentType> = emptyList(),
    val skills: List<Skill> = emptyList(),
    val topics: List<Topic> = emptyList(),
    val gameTemplates: List<GameTemplate> = emptyList(),
    val stickers: List<Sticker> = emptyList(),
    val dandoonMessages: List<DandoonMsg> = emptyList(),
    val contents: List<Content> = emptyList(),
    val allContentIds: List<Long> = emptyList(),
    val quizzes: List<Quiz> = emptyList(),
    val themes: List<WeekTheme> = emptyList(),
    val speech: List<SpeechClip> = emptyList(),
    val levels: List<Level> = emptyList(),
    val speechFallback: Boolean = false,
)
