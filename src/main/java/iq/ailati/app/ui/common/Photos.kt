package iq.ailati.app.ui.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import iq.ailati.app.data.Child
import java.io.ByteArrayOutputStream

/** Child photos: a picked image (shrunk to a JPEG when large) and its Base64 for upload. */
object Photos {
    /** Longest side after shrinking, in pixels. */
    private const val MAX = 1024

    /** Null when the image cannot be read or decoded. */
    fun read(ctx: Context, uri: Uri): ByteArray? = runCatching {
        val raw = ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        val b = BitmapFactory.decodeByteArray(raw, 0, raw.size)!!
        val k = MAX.toFloat() / maxOf(b.width, b.height)
        // A small enough image is sent as picked.
        if (k >= 1f) return@runCatching raw
        val s = Bitmap.createScaledBitmap(b, (b.width * k).toInt(), (b.height * k).toInt(), true)
        ByteArrayOutputStream().also { s.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
    }.getOrNull()

    fun base64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}

/** Opens the system photo picker; returns the action that launches it. */
@Composable
fun rememberPhotoPicker(onPicked: (ByteArray) -> Unit, onError: () -> Unit): () -> Unit {
    val ctx = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        // A cancelled pick gives no uri and no message.
        if (uri != null) Photos.read(ctx, uri)?.let(onPicked) ?: onError()
    }
    return { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
}

/** Round face: a just-picked image, else the child's photo, else the avatar. */
@Composable
fun PhotoCircle(picked: ByteArray?, child: Child?, avatar: String, size: Dp, onClick: (() -> Unit)? = null) {
    var m = Modifier.size(size).clip(CircleShape)
    if (onClick != null) m = m.semantics { contentDescription = "صورة الطفل" }.clickable(onClick = onClick)
    when {
        picked != null -> AsyncImage(picked, null, m, contentScale = ContentScale.Crop)
        child?.photo != null -> MediaImage(child.photo, m, description = child.nickname)
        else -> Avatar(avatar, size, m)
    }
}
