package iq.ailati.app.ui.kid.games

import iq.ailati.app.data.Media

/** بطاقة لعبة. */
internal data class MCard(val key: Int, val media: Media?)
