/*
 * Judges whether a remote track or album candidate describes the same recording as local metadata.
 * Comparisons use normalized text, artist alias sets and edition tags, so a live or remix version
 * never matches a studio one.
 */
package com.melveto.rhinedroid

import java.text.Normalizer
import java.util.Locale

object MetadataMatch {
    data class Track(val id: String, val title: String, val artist: String, val album: String, val seconds: Double)

    /**
     * NFKC folds full-width forms, then whitespace, punctuation and symbols are dropped: "Hello,
     * World!" becomes "helloworld".
     */
    fun normalized(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFKC)
            .lowercase(Locale.ROOT)
            .replace(Regex("[\\s\\p{P}\\p{S}]"), "")

    /**
     * Blank or placeholder artists like "Unknown" or "Various Artists" cannot anchor a match.
     */
    fun knownArtist(artist: String): Boolean =
        artist.isNotBlank() &&
            !Regex("未知|unknown|various artists|群星", RegexOption.IGNORE_CASE).containsMatchIn(artist)

    fun aliases(value: String): Set<String> =
        buildList {
            /**
             * For "Song (Live)" the set gets "songlive", "song" and "live" after normalizing;
             * empty entries are dropped.
             */
            add(value)
            add(value.replace(Regex("[（(][^（）()]+[）)]"), ""))
            addAll(
                Regex("[（(]([^（）()]+)[）)]")
                    .findAll(value)
                    .map { it.groupValues[1] }
            )
        }
            .map(::normalized)
            .filter(String::isNotEmpty)
            .toSet()

    /**
     * Yields the indexes of matching edition patterns, so equality means both strings carry the
     * same edition kinds.
     */
    private fun editions(value: String): Set<Int> =
        listOf(
            "live|现场|現場|演唱会|演唱會",
            "remix|混音版|重混",
            "instrumental|karaoke|伴奏|纯音乐|純音樂",
            "acoustic|unplugged|不插电|不插電",
            "demo|小样|小樣",
            "remaster|重制|重製|重置版",
            "re[ -]?record|重新录制|重新錄製",
            "radio edit|single edit|剪辑版|剪輯版",
            "cover|翻唱"
        ).mapIndexedNotNull { index, pattern ->
            index.takeIf { Regex(pattern, RegexOption.IGNORE_CASE).containsMatchIn(value) }
        }.toSet()

    /**
     * Every check must pass, durations may differ by up to 3 seconds when the local length is
     * known, and several distinct ids give null.
     */
    fun track(local: Track, candidates: List<Track>): Track? =
        candidates.filter { candidate ->
            knownArtist(local.artist) &&
                local.title.isNotBlank() &&
                (local.album.isNotBlank() || local.seconds > 0) &&
                candidate.id.matches(Regex("[A-Za-z0-9]{5,32}")) &&
                normalized(local.title) == normalized(candidate.title) &&
                aliases(local.artist).intersect(aliases(candidate.artist)).isNotEmpty() &&
                (local.album.isBlank() || normalized(local.album) == normalized(candidate.album)) &&
                (local.seconds <= 0 ||
                    (candidate.seconds > 0 && kotlin.math.abs(candidate.seconds - local.seconds) <= 3)) &&
                editions(local.title + local.album) == editions(candidate.title + candidate.album)
        }.distinctBy { it.id }.singleOrNull()

    /**
     * Needs equal editions, a shared title alias and any candidate artist sharing an alias.
     */
    fun album(title: String, artist: String, candidateTitle: String, candidateArtists: List<String>): Boolean =
        knownArtist(artist) &&
            editions(title) == editions(candidateTitle) &&
            aliases(title).intersect(aliases(candidateTitle)).isNotEmpty() &&
            candidateArtists.any { aliases(it).intersect(aliases(artist)).isNotEmpty() }
}
