/*
 * Reports a failed metadata request, recording status, optional API code and retry time.
 */
package com.melveto.rhinedroid

import java.io.IOException

/**
 * Message shows the API code when present, else the HTTP status.
 */
class MetadataRequestException(
    val source: MetadataSource,
    host: String,
    val httpStatus: Int,
    val retryAt: Long? = null,
    val apiCode: String? = null
) : IOException(
    "${source.label}（$host）返回 ${apiCode?.let { "API $it" } ?: "HTTP $httpStatus"}，已有资料保留"
) {
    val retryable: Boolean get() = httpStatus == 429 || httpStatus == 503 || apiCode in listOf("ratelimited", "maxlag")
}
