/*
 * Reads a stream fully into memory. require fails before writing a chunk that would push the total
 * past limit, so with limit 10 a 12-byte read throws.
 */
package com.melveto.rhinedroid

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

internal object MetadataResponse {
    @Throws(IOException::class)
    fun read(input: InputStream, limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        while (true) {
            val bytes = input.read(buffer)
            if (bytes < 0) break
            require(output.size() + bytes <= limit) { "资料响应过大" }
            output.write(buffer, 0, bytes)
        }
        return output.toByteArray()
    }
}
