package iq.ailati.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString

internal suspend fun Repo.writeMe(name: String, value: MeResponse): Boolean = withContext(Dispatchers.IO) {
    // Writing a .tmp and then renaming it keeps partial writes out of name.
    val tmp = file("$name.tmp")
    tmp.writeText(appJson.encodeToString(value))
    tmp.renameTo(file(name))
}
