package iq.ailati.app.ui.kid.english

import iq.ailati.app.data.EnWord

// One practice round: the target word and the options to choose from.
internal class Round(val target: EnWord, val options: List<EnWord>)
