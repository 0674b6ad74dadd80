package iq.ailati.app.ui.kid

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import iq.ailati.app.data.Media
import iq.ailati.app.data.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

// Lenient reads of a content's free-form JSON (game config, payload): a wrong shape gives null.
fun JsonElement?.field(name: String): JsonElement? = (this as? JsonObject)?.get(name)
fun JsonElement?.asList(): List<JsonElement> = (this as? JsonArray).orEmpty()
fun JsonElement?.asLong(): Long? = (this as? JsonPrimitive)?.longOrNull
fun JsonElement?.asText(): String? = (this as? JsonPrimitive)?.contentOrNull

/** Downloads [m] if needed and decodes it as a mutable bitmap; null when it cannot. */
suspend fun loadBitmap(ctx: Context, m: Media?): Bitmap? = withContext(Dispatchers.IO) {
    if (m == null || !Repo.download(m)) return@withContext null
    BitmapFactory.decodeFile(Repo.mediaFile(m).path, BitmapFactory.Options().apply { inMutable = true })
}
