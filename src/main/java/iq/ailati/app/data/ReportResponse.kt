/*
 * Report payload decoded with kotlinx.serialization; every field has a default, so missing JSON
 * keys become empty lists, zeros or null.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

/**
 * english is the only nullable field, and a missing ok or days decodes as true or 7.
 */
@Serializable
data class ReportResponse(
    val ok: Boolean = true,
    val days: Int = 7,
    val since: String = "",
    val usage: List<UsageRow> = emptyList(),
    val totalMinutes: Int = 0,
    val completed: List<CompletedRow> = emptyList(),
    val skills: List<SkillRow> = emptyList(),
    val quizzes: QuizStat = QuizStat(),
    val stickers: List<StickerRow> = emptyList(),
    val talkPrompts: List<PromptRow> = emptyList(),
    val english: EnReport? = null,
)
