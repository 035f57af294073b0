/*
 * Lists the metadata services with display labels and derives retryKey from each constant name.
 * fromHost matches exact host names and throws IllegalArgumentException for any other host.
 */
package com.melveto.rhinedroid

enum class MetadataSource(val label: String) {
    WIKIMEDIA("维基百科 / Wikidata"),
    MUSICBRAINZ("MusicBrainz"),
    QQ("QQ Music");

    val retryKey: String get() = "retryAt-$name"

    companion object {
        fun fromHost(host: String): MetadataSource = when (host) {
            "en.wikipedia.org" -> WIKIMEDIA
            "zh.wikipedia.org" -> WIKIMEDIA
            "www.wikidata.org" -> WIKIMEDIA
            "musicbrainz.org" -> MUSICBRAINZ
            "u.y.qq.com" -> QQ
            else -> throw IllegalArgumentException("不支持的资料来源")
        }
    }
}
