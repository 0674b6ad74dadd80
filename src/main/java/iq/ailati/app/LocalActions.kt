/*
 * Provides AppActions to composables; reading it without a provider throws.
 */
package iq.ailati.app

import androidx.compose.runtime.staticCompositionLocalOf

val LocalActions = staticCompositionLocalOf<AppActions> { error("no actions") }
