/*
 * Describes one level as a kotlinx-serializable record; every field has a default, so fields
 * absent from input decode to those values.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Level(
    val id: Long = 0,
    val stageId: Int = 0,
    val no: Int = 1,
    val title: String = "",
    val description: String? = null,
    val cover: Media? = null,
    val unlockPercent: Int = 70,
    val contentIds: List<Long> = emptyList(),
    val quizIds: List<Long> = emptyList()
)
