package iq.ailati.app.data

import kotlinx.serialization.Serializable

// ── Child profile ──────────────────────────────────────────────────
@Serializable data class Child(
  val id: Long = 0,
  val publicId: String = "",
  val nickname: String = "",
  val fullName: String? = null,
  val photo: Media? = null,
  val gender: String? = null,
  val nameAudio: Media? = null,
  val nameAudioBy: String? = null,
  val starsTotal: Int = 0,
  val bonusStars: Int = 0,
  val speech: List<SpeechClip> = emptyList(),
  val doneContents: List<Long> = emptyList(),
  val doneQuizzes: List<Long> = emptyList(),
  val birthYear: Int = 2020,
  val age: Int = 0,
  val avatarKey: String = "avatar_01",
  val stage: StageInfo = StageInfo(),
  val stageIsManual: Boolean = false,
  val settings: ChildSettings = ChildSettings(),
  val schedules: List<Schedule> = emptyList(),
  val hiddenSections: List<Int> = emptyList(),
  val blockedTopics: List<Int> = emptyList(),
  val usedTodaySec: Int = 0
)
