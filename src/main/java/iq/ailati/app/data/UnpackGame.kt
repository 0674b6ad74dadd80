package iq.ailati.app.data

import java.io.File
import java.util.zip.ZipInputStream

/**
 * Extracts a game's package into its own folder once and returns the local
 * entry file, or null when there is no package or it could not be fetched.
 */
internal suspend fun Repo.unpackGame(content: Content): File? {
    val game = content.game ?: return null
    val pkg = game.pkg ?: return null
    // The checksum prefix in the folder name sends a changed package to a new folder.
    val dir = File(appContext.filesDir, "games/${content.id}_${pkg.checksum.take(10)}")
    val entry = File(dir, gameEntry(content))
    // Written after the last file, so an interrupted extraction is done again.
    val done = File(dir, ".extracted")
    if (entry.exists() && done.exists()) return entry        // already extracted
    if (!download(pkg)) return null
    // Clears leftovers from an interrupted extraction before unpacking.
    dir.deleteRecursively(); dir.mkdirs()
    // The trailing separator stops a sibling folder sharing this name prefix from passing the
    // check.
    val root = dir.canonicalPath + File.separator
    ZipInputStream(mediaFile(pkg).inputStream()).use { zip ->
        generateSequence { zip.nextEntry }.forEach { e ->
            val target = File(dir, e.name)
            if (!target.canonicalPath.startsWith(root)) return@forEach   // zip-slip guard
            if (e.isDirectory) { target.mkdirs(); return@forEach }
            target.parentFile?.mkdirs()
            target.outputStream().use { zip.copyTo(it) }
        }
    }
    done.createNewFile()
    return entry.takeIf { it.exists() }
}
