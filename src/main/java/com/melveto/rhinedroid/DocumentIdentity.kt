package com.melveto.rhinedroid

import java.nio.ByteBuffer
import java.security.MessageDigest

object DocumentIdentity {
    // First 8 bytes of the SHA-256 digest, forced positive with bit 62 set.
    fun id(value: String): Long = ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(value.toByteArray())).long and 0x3FFF_FFFF_FFFF_FFFFL or 0x4000_0000_0000_0000L
    /**
     * Treated as audio by MIME type or, failing that, by a known file extension, ignoring case.
     */
    fun audio(name: String, mime: String) = mime.startsWith("audio/") || name.substringAfterLast('.').lowercase() in setOf("mp3","flac","m4a","mp4","aac","ogg","opus","wav","aif","aiff","alac","ape","wv","wma","dsf","dff")
}
