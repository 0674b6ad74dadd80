/*
 * Sorts Media by kind: images first, then audio, then any other kind, then video.
 */
package iq.ailati.app.data

class MediaKindComparator : Comparator<Media> {
    override fun compare(a: Media, b: Media): Int = a.kindRank().compareTo(b.kindRank())
    private fun Media.kindRank() = when (kind) {
        "image" -> 0; "audio" -> 1; "video" -> 3; else -> 2
    }
}
