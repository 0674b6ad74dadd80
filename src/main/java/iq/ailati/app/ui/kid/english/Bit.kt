package iq.ailati.app.ui.kid.english

import androidx.compose.ui.graphics.Color

// One confetti particle: velocity, colour, spin and width.
internal class Bit(val vx: Float, val vy: Float, val color: Color, val spin: Float, val w: Float)
