package iq.ailati.app.data

import kotlinx.serialization.encodeToString

/** Writes to a temporary file, then renames it over the target. */
private inline fun <reified T> Repo.writeFile(name: String, value: T): Boolean {
    val tmp = file("$name.tmp")
    // Reified T lets encodeToString pick the serializer from the call's type.
    tmp.writeText(appJson.encodeToString<T>(value))
    return tmp.renameTo(file(name))
}
