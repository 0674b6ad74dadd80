/*
 * Serializable crash report holding a timestamp, a stack trace and optional build details.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable data class CrashUp(val at: String, val stack: String,
    val appVersion: String = "", val device: String = "", val os: String = "")
