package iq.ailati.app.data

private fun Repo.writeCatalogFile(name: String, value: Catalog): Boolean {
    // A partial write lands in the temporary file, never the target.
    val tmp = file("$name.tmp")
    tmp.writeText(appJson.encodeToString(Catalog.serializer(), value))
    return tmp.renameTo(file(name))
}
