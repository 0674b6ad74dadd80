/*
 * Fetches a SuggestionsResponse by calling suggestions() on Repo.api, suspending until it returns.
 */
package iq.ailati.app.ui.parent

import iq.ailati.app.data.Repo
import iq.ailati.app.data.SuggestionsResponse

/**
 * No exception is caught here, so a failing call throws to the caller's coroutine.
 */
suspend fun loadSuggestions(): SuggestionsResponse = Repo.api.suggestions()
