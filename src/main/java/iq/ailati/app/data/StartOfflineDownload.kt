package iq.ailati.app.data

// Download failures are ignored.
private suspend fun Repo.startOfflineDownload() = runCatching { downloadOffline() }
