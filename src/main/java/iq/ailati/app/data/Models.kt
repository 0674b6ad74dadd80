/*
 * Shared JSON settings for the app's models, plus a reusable empty JSON object.
 */
package iq.ailati.app.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.json.JsonObject

val appJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    // Values that cannot fit a non-nullable field, such as a null, fall back to that field's
    // default.
    coerceInputValues = true
    isLenient = true
    encodeDefaults = true
    // Property names map to snake_case keys, so durationMs reads duration_ms.
    namingStrategy = JsonNamingStrategy.SnakeCase
}

val emptyJson: JsonElement = JsonObject(emptyMap())
