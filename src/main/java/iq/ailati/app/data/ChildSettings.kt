/*
 * Defines an immutable settings record that kotlinx.serialization can encode and decode, with a
 * default for every field.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a field falls back to it: a missing
 * dailyLimitMin becomes 30. Values change through copy, not mutation.
 */
@Serializable
data class ChildSettings(
    val isLocked: Boolean = false,
    val dailyLimitMin: Int = 30,
    val dailyLimitIsDefault: Boolean = true,
    val limitWarningMin: Int = 5,
    val offlineOnly: Boolean = false,
    val eyeBreakEveryMin: Int = 20,
    val windDownMin: Int = 10,
    val allowYoutube: Boolean = true,
    val themeColor: String = "sky",
    val nightMode: String = "auto",
    val soundEffects: Boolean = true,
    val kioskEnabled: Boolean = true,
    val launcherMode: Boolean = false,
    val unlockAllLevels: Boolean = false,
    val giftTitle: String? = null,
    val giftStars: Int? = null,
    val giftReached: Boolean = false,
    val version: Int = 0,
)
