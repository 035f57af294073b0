package com.melveto.rhinedroid

/**
 * Read as a compile-time constant; every build here sees false.
 */
object BuildConfig {
    /** Release builds keep WebView debugging off. */
    const val DEBUG = false
}
