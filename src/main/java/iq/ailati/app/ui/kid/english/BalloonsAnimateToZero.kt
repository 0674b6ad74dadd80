/*
 * Suspends while the given float animation runs to zero over a 260 millisecond tween.
 */
package iq.ailati.app.ui.kid.english

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun balloonsAnimateToZero(anim: Animatable<Float, AnimationVector1D>) {
    anim.animateTo(0f, tween(260))
}
