/*
 * Lists the four moods a screen can show, in fixed order.
 */
package iq.ailati.app.ui.common

enum class Mood { HAPPY, SLEEPING, THINKING, CHEER }
