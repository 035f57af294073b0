/*
 * Groups songs by album in first-seen order. It skips negative ids, non-positive durations and
 * repeated ids, and count counts only accepted songs.
 */
package com.melveto.rhinedroid

import java.util.HashSet
import java.util.LinkedHashMap

internal class MusicIndex {
    private val groups = LinkedHashMap<Long, MutableList<IndexedSong>>()
    private val ids = HashSet<Long>()
    var count = 0
        private set

    fun add(song: IndexedSong) {
        if (song.id < 0L || song.durationMs <= 0L) return
        if (ids.add(song.id)) {
            groups.getOrPut(song.albumId) { mutableListOf() }.add(song)
            count++
        }
    }

    /**
     * Each call returns new sorted copies ordered by disc, then track, then title. The stored
     * lists stay in arrival order.
     */
    fun albums(): Collection<List<IndexedSong>> = groups.values.map {
        it.sortedWith(compareBy<IndexedSong> { song -> song.disc }
            .thenBy { song -> song.track }
            .thenBy { song -> song.title })
    }
}
