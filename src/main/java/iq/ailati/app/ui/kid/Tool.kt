package iq.ailati.app.ui.kid

/**
 * أدوات التلوين: القلم، الفرشاة، التعبئة، الممحاة.
 */
enum class Tool { PEN, BRUSH, FILL, ERASER }
