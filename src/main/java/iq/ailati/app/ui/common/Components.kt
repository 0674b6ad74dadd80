/*
 * Provides shared Compose pieces for the kid screens: outline shapes, Canvas-drawn buddy and
 * avatar faces, a media image with retries, a press-animated click modifier, and a PIN pad.
 * `Avatars` is the one table of face color and ear kind. `Dandoon` reads it through `LocalBuddy`,
 * and `Avatar` reads it by key, so both draw from the same entries. `ChildFace` picks between
 * `MediaImage` and `Avatar` by whether the child has a photo. `MediaImage` re-resolves its source
 * through `Repo` when media ticks or retry attempts change the `remember` keys. `kidClick`
 * handlers share the file-level `lastKidClick` timestamp, and `PinPad` hands its pin state to
 * `PinPadKeyRows`.
 */
package iq.ailati.app.ui.common

import android.os.SystemClock
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import iq.ailati.app.child.Sfx
import iq.ailati.app.data.Child
import iq.ailati.app.data.Media
import iq.ailati.app.data.Repo
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Reusable kid-game widgets: shapes, the Dandoon buddy, avatars, rich media,
 * animated click feedback, and the PIN pad.
 */

// Time of the last accepted `once` tap, shared by every kidClick.
private var lastKidClick = 0L

// Key of the chosen buddy avatar; Dandoon reads it to pick its colors and ears.
val LocalBuddy = staticCompositionLocalOf<String?> { null }

/* ---------------- Kid shape catalog ---------------- */

val StarShape = GenericShape { size, _ ->
    val cx = size.width / 2f
    // Uses the centre of the bounds rather than the corner, so the star sits centred even when
    // width and height differ.
    val cy = size.height / 2f
    // Takes the smaller half-side so the star stays regular and inside non-square bounds; the
    // inner radius is then 62% of it.
    val R = min(cx, cy)
    val r = R * 0.62f
    // Ten vertices alternate outer and inner radius, 36° apart, starting straight up at -90°. For
    // a 100×100 box, R=50 and r=31, so i=0 lands at (50,0) and i=1 at about (68.2,24.9).
    for (i in 0 until 10) {
        val rad = if (i % 2 == 0) R else r
        val a = -PI / 2 + i * PI / 5
        val x = cx + (rad * cos(a)).toFloat()
        val y = cy + (rad * sin(a)).toFloat()
        if (i == 0) moveTo(x, y) else lineTo(x, y)
    }
    close()
}

/**
 * The heart starts at the bottom tip (0.5w, 0.92h), and two mirrored cubics meet at the top notch
 * (0.5w, 0.24h). The outer control points lie slightly outside the box at -0.05w and 1.05w, which
 * rounds the lobes.
 */
val HeartShape = GenericShape { size, _ ->
    val w = size.width
    val h = size.height
    moveTo(w / 2f, h * 0.92f)
    cubicTo(-w * 0.05f, h * 0.55f, w * 0.08f, h * 0.02f, w / 2f, h * 0.24f)
    cubicTo(w * 0.92f, h * 0.02f, w * 1.05f, h * 0.55f, w / 2f, h * 0.92f)
    close()
}

val HexShape = GenericShape { size, _ ->
    val cx = size.width / 2f
    val cy = size.height / 2f
    val R = min(cx, cy)
    // The PI/6 offset puts vertices at 30°, 90°, …, 330°. The 90° and 270° vertices are straight
    // down and up, so the sides on the left and right are vertical. For a 100×100 box, i=1 lands
    // at (50,100).
    for (i in 0 until 6) {
        val a = i * PI / 3 + PI / 6
        val x = cx + (R * cos(a)).toFloat()
        val y = cy + (R * sin(a)).toFloat()
        if (i == 0) moveTo(x, y) else lineTo(x, y)
    }
    close()
}

/**
 * Four cubics run clockwise from (0.2w, 0.8h) to (0.8w, 0.8h), bulging up and out into lobes.
 * `close()` then draws the straight bottom edge back to the start.
 */
val CloudShape = GenericShape { size, _ ->
    val w = size.width
    val h = size.height
    moveTo(w * 0.20f, h * 0.80f)
    cubicTo(-w * 0.05f, h * 0.80f, -w * 0.02f, h * 0.42f, w * 0.20f, h * 0.42f)
    cubicTo(w * 0.22f, h * 0.12f, w * 0.55f, h * 0.05f, w * 0.62f, h * 0.30f)
    cubicTo(w * 0.80f, h * 0.18f, w * 1.02f, h * 0.35f, w * 0.88f, h * 0.55f)
    cubicTo(w * 1.05f, h * 0.65f, w * 0.98f, h * 0.82f, w * 0.80f, h * 0.80f)
    close()
}

/**
 * `RoundedCornerShape(30)` takes a percentage, so its corners scale with the size of the
 * component.
 */
val kidShapes: List<Shape> = listOf(
    CircleShape,
    RoundedCornerShape(30),
    StarShape,
    HeartShape,
    HexShape,
    CloudShape,
)

/* ---------------- avatars & the Dandoon buddy mascot ---------------- */

// Shared by the buddy picker and avatar pickers.
// `ear` picks the ear drawing: 0 round, 1 pointed, 2 long, 3 a tuft on top.
val Avatars = listOf(
    AvatarStyle("avatar_01", Color(0xFFF6B33B), 0, "دبدوب"),
    AvatarStyle("avatar_02", Color(0xFFF28C38), 1, "قطة"),
    AvatarStyle("avatar_03", Color(0xFFF49BC0), 2, "أرنب"),
    AvatarStyle("avatar_04", Color(0xFF8DB4F5), 0, "باندا"),
    AvatarStyle("avatar_05", Color(0xFF7FD0A8), 1, "ثعلب"),
    AvatarStyle("avatar_06", Color(0xFFB79CF0), 2, "أرنوب"),
    AvatarStyle("avatar_07", Color(0xFF7FD0F2), 3, "فرخ"),
    AvatarStyle("avatar_08", Color(0xFFE0A47A), 0, "أسد"),
)

/**
 * When media is present, this shows it through Coil. The source comes from `Repo.mediaSource`, and
 * a failed load can trigger a new resolve. `shown` and the attempt counter are keyed on id and
 * checksum, so new media starts again from zero.
 */
@Composable
fun MediaImage(
    m: Media?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    description: String? = null,
) {
    // Null media still takes the caller's modifier, so layout keeps its size with a faint grey
    // placeholder instead of an image.
    if (m == null) return Box(modifier.background(Color(0x14000000)))
    val id = m.id
    val sum = m.checksum
    // A failed load resolves the source again, up to 4 times.
    var shown by remember(id, sum) { mutableStateOf(false) }
    // The state holder is kept separately from the `attempt` delegate, so `mediaImageRetry`
    // receives the mutable holder rather than a copy of the number.
    val attemptState = remember(id, sum) { mutableIntStateOf(0) }
    val attempt by attemptState
    // Each new `mediaTick` value changes a `remember` key below, which asks `Repo` for a fresh
    // source.
    val tick by Repo.mediaTick.collectAsState()
    val scope = rememberCoroutineScope()
    // Once shown, media ticks no longer re-resolve the source.
    val src = remember(id, sum, if (shown) -1 else tick, attempt) {
        // This block runs again whenever id, checksum, attempt or the tick key changes. After
        // success, the tick key is fixed at -1, so only a new attempt or new media can change
        // `src`.
        Repo.mediaSource(m)
    }
    // A new `model` value makes `AsyncImage` start a fresh load; `onSuccess` freezes tick-driven
    // reloads.
    AsyncImage(
        model = src,
        contentDescription = description,
        modifier = modifier,
        contentScale = contentScale,
        onSuccess = { shown = true },
        onError = {
            if (attempt < 4) scope.launch {
                // Runs in the composable's own scope, so it is cancelled when the image leaves
                // composition. `attempt` is checked when the error arrives, so with 4 as the
                // limit, errors at attempts 0–3 schedule a retry and later ones do not.
                mediaImageRetry(attemptState)
            }
        },
    )
}

/**
 * Kid-friendly clickable: press feedback, tap sound, and gentle haptics.
 * Always a springy press-scale feedback, so every button moves when touched.
 */
@Composable
fun Modifier.kidClick(sound: Sfx.S = Sfx.S.TAP, enabled: Boolean = true, once: Boolean = false, onClick: () -> Unit): Modifier {
    // One interaction source feeds both the pressed flag and `clickable`. With `indication =
    // null`, the scale animation is the only visual press feedback.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val haptic = LocalHapticFeedback.current
    // A press targets 96% size, a 4% shrink, and release targets 100%.
    val target = if (pressed) 0.96f else 1f
    // A damping ratio below 1 lets the spring overshoot a little when it returns, which makes the
    // bounce.
    val scale by animateFloatAsState(
        targetValue = target,
        animationSpec = spring(dampingRatio = 0.62f, stiffness = 1500f),
        label = "press",
    )
    return this
        .scale(scale)
        .clickable(interactionSource = src, indication = null, enabled = enabled) {
            // Ignore a second tap within 450 ms so a double tap fires once.
            if (once) {
                // `uptimeMillis` is monotonic, so changing the wall clock cannot break the 450 ms
                // window.
                val now = SystemClock.uptimeMillis()
                // The timestamp is shared across the whole file, so a tap on a different `once`
                // button inside the window is also dropped. Example: accepted at 1000, then 1300
                // is ignored and 1500 is accepted. A rejected tap does not move the timestamp, and
                // clicks without `once` never read or write it.
                if (now - lastKidClick < 450) return@clickable
                lastKidClick = now
            }
            // Haptic feedback and sound come before `onClick`, and only after the `once` gate
            // passes.
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            Sfx.play(sound)
            onClick()
        }
}

/**
 * The Dandoon buddy, drawn for real: ears, blush, eyes, a little mouth that
 * follows the mood, and a gentle bob while idle.
 */
@Composable
fun Dandoon(mood: Mood, modifier: Modifier = Modifier, bodyColor: Color = Color(0xFFF6B33B)) {
    // A null or unknown buddy key leaves `style` null, so the `bodyColor` parameter and the round
    // ears (kind 0) are used.
    val style = Avatars.firstOrNull { it.key == LocalBuddy.current }
    val body = style?.face ?: bodyColor
    val earStyle = style?.ear ?: 0
    val inf = rememberInfiniteTransition(label = "dandoon")
    // `bob` swings 0→1→0 forever; a sleeping buddy moves at 2600 ms per leg instead of 1400 ms.
    val bob = inf.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(if (mood == Mood.SLEEPING) 2600 else 1400, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "bob",
    )
    Canvas(modifier) {
        // All sizes scale from the smaller side, so the figure keeps its proportions in a
        // non-square canvas.
        val s = minOf(size.width, size.height)
        val cx = size.width / 2
        // Cheering lifts the body by up to 6% of `s`, and other moods sink by up to 2%. With
        // `s`=200, that is up to 12 px up or 4 px down.
        val cy = size.height / 2 + (if (mood == Mood.CHEER) -bob.value * s * 0.06f else bob.value * s * 0.02f)
        // The head radius is 36% of the smaller side, so the head spans 72% of it, with the ears
        // and cap drawn above.
        val r = s * 0.36f
        val ink = Color(0xFF4A3428)

        // ears by kind: pointed, long, tuft, rounded nubs
        when (earStyle) {
            // Pointed ears are triangles mirrored by `side` = ±1, with tips 1.25r above the
            // centre.
            1 -> listOf(-1f, 1f).forEach { side ->
                val p = Path().apply {
                    moveTo(cx + side * r * 0.90f, cy - r * 0.35f)
                    lineTo(cx + side * r * 0.80f, cy - r * 1.25f)
                    lineTo(cx + side * r * 0.20f, cy - r * 0.85f)
                    close()
                }
                drawPath(p, body)
            }
            // Long ears are 0.36r×1.2r ovals spanning cy-1.8r to cy-0.6r, so their lower part sits
            // behind the head.
            2 -> listOf(-1f, 1f).forEach { side ->
                drawOval(body, Offset(cx + side * r * 0.45f - r * 0.18f, cy - r * 1.80f), Size(r * 0.36f, r * 1.20f))
            }
            // Kind 3 has no ears, just an orange tuft circle centred just above the top of the
            // head.
            3 -> {
                drawCircle(Color(0xFFF28C38), r * 0.16f, Offset(cx, cy - r * 1.05f))
            }
            else -> {
                drawCircle(body, r * 0.32f, Offset(cx - r * 0.72f, cy - r * 0.78f))
                drawCircle(body, r * 0.32f, Offset(cx + r * 0.72f, cy - r * 0.78f))
                drawCircle(Color(0xFFF7D9A8), r * 0.17f, Offset(cx - r * 0.72f, cy - r * 0.78f)) // inner ears
                drawCircle(Color(0xFFF7D9A8), r * 0.17f, Offset(cx + r * 0.72f, cy - r * 0.78f))
            }
        }
        // The head is drawn after the ears so it covers their bases; changing this order would
        // show the ear roots over the face.
        drawCircle(body, r, Offset(cx, cy))
        // belly highlight
        drawOval(Color(0xFFFBE3BC), Offset(cx - r * 0.55f, cy - r * 0.05f), Size(r * 1.1f, r * 0.85f))
        // eyes
        val ey = cy - r * 0.22f
        // Sleeping swaps the dot eyes for arcs from 0° sweeping 180°. In Compose, that is the
        // lower half of each small oval, running through 6 o'clock.
        if (mood == Mood.SLEEPING) {
            // closed eyes  soft arches
            listOf(-1f, 1f).forEach { side ->
                drawArc(
                    ink, 0f, 180f, false,
                    Offset(cx + side * r * 0.36f - r * 0.14f, ey - r * 0.08f), Size(r * 0.28f, r * 0.20f),
                    style = Stroke(s * 0.022f, cap = StrokeCap.Round),
                )
            }
            // small night-cap with a pompom
            val cap = Path().apply {
                moveTo(cx - r * 0.80f, cy - r * 0.62f)
                quadraticBezierTo(cx, cy - r * 1.55f, cx + r * 0.95f, cy - r * 1.05f)
                lineTo(cx + r * 0.75f, cy - r * 0.62f); close()
            }
            // The cap is drawn after the eyes but before the mouth and cheeks, with a white pompom
            // at its tip.
            drawPath(cap, Color(0xFF6C7FD8))
            drawCircle(Color.White, r * 0.13f, Offset(cx + r * 0.98f, cy - r * 1.08f))
        } else {
            val eyeR = r * 0.10f
            drawCircle(ink, eyeR, Offset(cx - r * 0.36f, ey))
            drawCircle(ink, eyeR, Offset(cx + r * 0.36f, ey))
            // sparkle highlights
            drawCircle(Color.White, eyeR * 0.35f, Offset(cx - r * 0.33f, ey - eyeR * 0.35f))
            drawCircle(Color.White, eyeR * 0.35f, Offset(cx + r * 0.39f, ey - eyeR * 0.35f))
        }
        // nose + mouth (changes by mood)
        drawOval(ink, Offset(cx - r * 0.10f, cy + r * 0.08f), Size(r * 0.20f, r * 0.14f))
        // The nose oval is shared by every mood, and only the mouth changes. The thinking line's
        // left end is lower (0.42r against 0.38r), so it tilts.
        when (mood) {
            Mood.THINKING -> drawLine(
                ink, Offset(cx - r * 0.14f, cy + r * 0.42f), Offset(cx + r * 0.14f, cy + r * 0.38f),
                strokeWidth = s * 0.02f, cap = StrokeCap.Round,
            )
            Mood.SLEEPING -> drawCircle(ink, r * 0.06f, Offset(cx, cy + r * 0.42f)) // small o
            else -> drawArc(
                ink, 20f, 140f, false,
                Offset(cx - r * 0.24f, cy + r * 0.12f), Size(r * 0.48f, r * 0.42f),
                style = Stroke(s * 0.022f, cap = StrokeCap.Round),
            )
        }
        // blush cheeks
        drawCircle(Color(0x66EF6F5E), r * 0.12f, Offset(cx - r * 0.62f, cy + r * 0.18f))
        drawCircle(Color(0x66EF6F5E), r * 0.12f, Offset(cx + r * 0.62f, cy + r * 0.18f))

        // Each Z's progress is `bob` plus a phase, wrapped into 0..1. Example: phase 0.66 with bob
        // 0.5 gives t=0.16, an alpha of 0.84, and a position low on the path. Because `bob`
        // reverses, the Zs rise and then drift back down, jumping where the sum wraps past 1.
        if (mood == Mood.SLEEPING) {
            // drifting, slightly turning "Z"s that fade out as they rise
            val z = Color(0xFF9FB4FF)
            listOf(0f, 0.33f, 0.66f).forEachIndexed { i, phase ->
                val t = (bob.value + phase) % 1f
                val x = cx + r * (0.9f + 0.4f * t)
                val y = cy - r * (1.1f + 0.8f * t)
                // Later Zs are larger: 5%, 6.5% and 8% of `s`.
                val zSize = s * (0.05f + i * 0.015f)
                // Each Z tilts 12° anticlockwise around its own top-left corner, so the three
                // strokes turn together.
                rotate(degrees = -12f, pivot = Offset(x, y)) {
                    drawLine(z.copy(alpha = 1f - t), Offset(x, y), Offset(x + zSize, y), s * 0.012f, cap = StrokeCap.Round)
                    drawLine(z.copy(alpha = 1f - t), Offset(x + zSize, y), Offset(x, y + zSize), s * 0.012f, cap = StrokeCap.Round)
                    drawLine(z.copy(alpha = 1f - t), Offset(x, y + zSize), Offset(x + zSize, y + zSize), s * 0.012f, cap = StrokeCap.Round)
                }
            }
        }
    }
}

/** Character face avatar, drawn in the same style as the buddy.
 * An unknown `key` falls back to the first avatar. */
@Composable
fun Avatar(key: String, size: Dp, modifier: Modifier = Modifier) {
    // Falls back to the first entry, so an unknown key always draws the first avatar.
    val style = Avatars.firstOrNull { it.key == key } ?: Avatars[0]
    Canvas(modifier.size(size)) {
        // `this.size` is the DrawScope's pixel size, not the `size` Dp parameter.
        val s = this.size.minDimension
        val cx = s / 2
        // The head centre sits at 55% of the height, leaving room above for ears or the tuft.
        val cy = s * 0.55f
        val r = s * 0.34f
        val ink = Color(0xFF3B2B22)
        // ears, by the face's character (same set as the buddy picker)
        when (style.ear) {
            0 -> {
                drawCircle(style.face, r * 0.35f, Offset(cx - r * 0.75f, cy - r * 0.75f))
                drawCircle(style.face, r * 0.35f, Offset(cx + r * 0.75f, cy - r * 0.75f))
            }
            1 -> listOf(-1f, 1f).forEach { side ->
                val p = Path().apply {
                    moveTo(cx + side * r * 0.85f, cy - r * 0.30f)
                    lineTo(cx + side * r * 0.75f, cy - r * 1.25f)
                    lineTo(cx + side * r * 0.20f, cy - r * 0.80f); close()
                }
                drawPath(p, style.face)
            }
            2 -> listOf(-1f, 1f).forEach { side ->
                drawOval(style.face, Offset(cx + side * r * 0.42f - r * 0.18f, cy - r * 1.75f), Size(r * 0.36f, r * 1.20f))
            }
            else -> drawCircle(Color(0xFFF28C38), r * 0.18f, Offset(cx, cy - r * 1.05f))
        }
        // The head is drawn after the ears so it covers their bases. Every ear kind other than 0,
        // 1 and 2 falls to the tuft branch.
        drawCircle(style.face, r, Offset(cx, cy))
        // happy eyes, nose, small smile
        drawCircle(ink, r * 0.11f, Offset(cx - r * 0.36f, cy - r * 0.10f))
        drawCircle(ink, r * 0.11f, Offset(cx + r * 0.36f, cy - r * 0.10f))
        // Kind 3 faces get an orange triangle nose and no smile; all other kinds get the nose oval
        // and the smile arc.
        if (style.ear == 3) {
            val nose = Path().apply {
                moveTo(cx - r * 0.2f, cy + r * 0.15f); lineTo(cx + r * 0.2f, cy + r * 0.15f); lineTo(cx, cy + r * 0.38f); close()
            }
            drawPath(nose, Color(0xFFF28C38))
        } else {
            drawOval(ink, Offset(cx - r * 0.10f, cy + r * 0.12f), Size(r * 0.20f, r * 0.14f))
            drawArc(
                ink, 20f, 140f, false,
                Offset(cx - r * 0.22f, cy + r * 0.12f), Size(r * 0.44f, r * 0.36f),
                style = Stroke(s * 0.025f, cap = StrokeCap.Round),
            )
        }
        // blush
        drawCircle(Color(0x55EF6F5E), r * 0.13f, Offset(cx - r * 0.62f, cy + r * 0.22f))
        drawCircle(Color(0x55EF6F5E), r * 0.13f, Offset(cx + r * 0.62f, cy + r * 0.22f))
    }
}

/**
 * The kid's face: the child's photo, or the character Avatar when there is
 * no photo.
 */
@Composable
fun ChildFace(child: Child, size: Dp, modifier: Modifier = Modifier) {
    // Only the photo path clips to a circle; `Avatar` already draws a round face.
    if (child.photo != null) {
        MediaImage(
            m = child.photo,
            modifier = modifier.size(size).clip(CircleShape),
            contentScale = ContentScale.Crop,
            description = child.nickname,
        )
    } else {
        // The caller's modifier goes to `Avatar`, which applies `size` itself.
        Avatar(child.avatarKey, size, modifier)
    }
}

/* ---------------- PIN pad ---------------- */

@Composable
fun PinPad(
    title: String,
    subtitle: String? = null,
    error: String? = null,
    length: Int = 4,
    maxLength: Int = 6,
    onSubmit: (String) -> Unit,
) {
    // The pin text lives here so the dots can read it, and the same state object goes to
    // `PinPadKeyRows` together with `length`, `maxLength` and `onSubmit`.
    val pinState = remember { mutableStateOf("") }
    val pin by pinState
    // Key size, fitted to the screen height.
    val keySize = fitHeight(72.dp, 0.14f)
    // Short screens get 8.dp gaps instead of 18.dp, so the title, dots and keypad fit.
    val gap = if (LocalScreen.current.short) 8.dp else 18.dp
    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Text(title, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
        subtitle?.let { Text(it, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 4.dp)) }
        Spacer(Modifier.height(gap))
        // dots: at least `length` slots; filled for each entered digit
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Example: with `length` 4, "12" shows 4 dots with 2 filled, and "12345" shows 5 dots,
            // all filled.
            val shown = maxOf(length, pin.length)
            repeat(shown) { i ->
                val filled = i < pin.length
                Box(
                    Modifier.size(18.dp).clip(CircleShape).background(
                        if (filled) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.15f),
                    ),
                )
            }
        }
        // The error line appears only when `error` is non-null, and it sits between the dots and
        // the keypad.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 10.dp)) }
        Spacer(Modifier.height(gap))
        // Keys are in reading order: digits 1–9, then backspace, 0 and confirm.
        val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "⌫", "0", "✓")
        // Keep the keypad in left-to-right order in every locale.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // `PinPadKeyRows` receives `pinState` itself, not the `pin` value, so it works
                // with the same state the dots show.
                PinPadKeyRows(keys, keySize, length, onSubmit, maxLength, pinState)
            }
        }
    }
}

/**
 * By default the spinner fills the available space and sits centred; a caller's modifier replaces
 * that default.
 */
@Composable
fun Loading(modifier: Modifier = Modifier.fillMaxSize()) {
    Box(modifier, contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/**
 * Always draws three stars. Any `n` of 0 or below fills none, and any `n` of 3 or more fills all.
 */
@Composable
fun Stars(n: Int, size: Dp = 28.dp) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        repeat(3) { i -> Box(Modifier.size(size).clip(StarShape).background(if (i < n) Color(0xFFF6B33B) else Color(0x33000000))) }
    }
}

/**
 * A vertical gap, 12.dp tall by default.
 */
@Composable fun Gap(h: Dp = 12.dp) { Spacer(Modifier.height(h)) }
/**
 * The horizontal counterpart of `Gap`.
 */
@Composable fun HGap(w: Dp = 12.dp) { Spacer(Modifier.width(w)) }
