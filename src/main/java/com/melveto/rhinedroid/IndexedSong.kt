/*
 * Holds one song's metadata; number packs disc and track together.
 */
package com.melveto.rhinedroid

data class IndexedSong(
    val id: Long,
    val albumId: Long,
    val title: String,
    val artist: String,
    val album: String,
    val durationMs: Long,
    val number: Int,
    val year: Int,
    val filename: String,
    val modified: Long,
    val genre: String = "",
    val composer: String = "",
    val albumArtist: String = "",
    val bitrate: Long = 0
) {
    /**
     * Number 2005 gives disc 2, track 5; number 7 gives disc 1, track 7.
     */
    val disc: Int get() = (number / 1000).coerceAtLeast(1)
    val track: Int get() = number % 1000
}
