/*
 * Exposes a single compile-time flag, DEBUG, fixed at false.
 */
package com.quavitor.analytics

/**
 * What Android's build generates for the library; this build is a release build.
 */
object BuildConfig {
    const val DEBUG = false
}
