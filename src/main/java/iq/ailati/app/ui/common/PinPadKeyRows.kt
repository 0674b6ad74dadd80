/*
 * Lays out a PIN keypad as rows of three circular keys that edit a caller-owned pin state on each
 * press. Each key's click handler reads and writes pin.value when it fires, so any UI reading that
 * state updates as keys are tapped. Other keys append their label up to maxLength, the backspace
 * key trims one character, and the check key submits once length characters are entered and then
 * clears the pin.
 */
package iq.ailati.app.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iq.ailati.app.child.Sfx

/**
 * length is the minimum pin length that the check key accepts, while maxLength caps how many
 * characters can be typed.
 */
@Composable
internal fun PinPadKeyRows(
    keys: List<String>,
    keySize: Dp,
    length: Int,
    onSubmit: (String) -> Unit,
    maxLength: Int,
    pin: MutableState<String>,
) {
    // chunked(3) leaves a shorter last row when the key count isn't a multiple of three, e.g. 10
    // keys give rows of 3, 3, 3 and 1.
    keys.chunked(3).forEach { row ->
        Row(
            Modifier.padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            row.forEach { k ->
                val onPinKey: () -> Unit = remember(k, length, onSubmit, maxLength) {
                    {
                        // Sfx.play runs on every press, even when the press then changes nothing.
                        Sfx.play(Sfx.S.TAP)
                        // With length 4 and maxLength 6, a pin of "123" ignores the check key,
                        // while a pin of "1234" is passed to onSubmit and reset to "".
                        when (k) {
                            "⌫" -> pin.value = pin.value.dropLast(1)
                            "✓" -> if (pin.value.length >= length) {
                                onSubmit(pin.value)
                                pin.value = ""
                            }
                            else -> if (pin.value.length < maxLength) {
                                pin.value = pin.value + k
                            }
                        }
                    }
                }
                // The clip comes before clickable so the pressed area is the circle; the Surface
                // shape paints the same circle.
                Surface(
                    modifier = Modifier
                        .size(keySize)
                        .clip(CircleShape)
                        .clickable(onClick = onPinKey),
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // The backspace key shows an icon in place of its label text.
                        if (k == "⌫") {
                            Icon(Icons.AutoMirrored.Filled.Backspace, contentDescription = null)
                        } else {
                            Text(
                                text = k,
                                fontSize = 26.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = if (k == "✓") {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    MaterialTheme.colorScheme.onSurface
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
