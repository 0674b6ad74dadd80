package iq.ailati.app.ui.kid

/** Default content type for the journey list items: none. */
private val JourneyItemKey: (Any?) -> Any? = { null }
