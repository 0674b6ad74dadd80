package iq.ailati.app.data

// Download failures are ignored.
internal suspend fun Repo.startOfflineDownload() = runCatching { downloadOffline() }
