/*
 * Works out request spacing and retry deadlines for metadata lookups. interval gives a per-request
 * gap by source and identification. retryAt turns a Retry-After header into an absolute
 * epoch-millisecond deadline. execute runs a request up to MAX_ATTEMPTS times and calls awaitReady
 * before each attempt.
 */
package com.melveto.rhinedroid

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

internal object MetadataRequestPolicy {
    const val MAX_ATTEMPTS = 3

    private const val ASSUMED_RATE_MS = 1_500L
    private const val ANONYMOUS_RATE_MS = 6_500L

    fun interval(source: MetadataSource, identified: Boolean): Long =
        if (source == MetadataSource.WIKIMEDIA && !identified) ANONYMOUS_RATE_MS else ASSUMED_RATE_MS

    fun retryAt(header: String?, now: Long, attempt: Int): Long {
        val value = header?.trim().orEmpty()
        // Retry-After 可为秒数或 HTTP 日期；两者都无效时按尝试次数指数退避，且至少推迟一秒。
        val deadline = value.toLongOrNull()
            ?.takeIf { it >= 0L && it <= (Long.MAX_VALUE - now) / 1_000L }
            ?.let { now + it * 1_000L }
            ?: runCatching {
                ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant()
                    .toEpochMilli()
            }.getOrNull()
            ?: (now + 60_000L * (1L shl attempt.coerceIn(0, 8)))
        // With now = 1000, a header of "30" gives 31000, and an unreadable header at attempt 2
        // gives 1000 + 240000; a past date or "0" still gives now + 1000.
        return maxOf(now + 1_000L, deadline)
    }

    @Throws(MetadataRequestException::class)
    fun <T> execute(
        awaitReady: () -> Unit,
        request: (attempt: Int) -> T,
    ): T {
        repeat(MAX_ATTEMPTS) { attempt ->
            awaitReady()
            try {
                return request(attempt)
            } catch (error: MetadataRequestException) {
                // Errors that are not retryable, and the third failure, propagate. Exceptions of
                // other types are not caught.
                if (!error.retryable || attempt == MAX_ATTEMPTS - 1) throw error
            }
        }
        throw IllegalStateException("资料查询重试次数已耗尽")
    }
}
