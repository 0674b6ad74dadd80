/*
 * A serializable pair of strings, en and ar; each absent key decodes as an empty string.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnWordPair(val en: String = "", val ar: String = "")
