/*
 * Builds the anonymous user ID by hashing a fresh seed with SHA-256 and hex-encoding the 32 digest
 * bytes, which gives the 64 lowercase hex characters ClientTest checks for.
 */
package com.quavitor.analytics.core

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

internal object ClientHelper {

    /**
     * A random UUID and the clock hashed with SHA-256, so the ID says nothing about the device.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun generateAnonUserId(): String {
        val seed = "${UUID.randomUUID()}-${System.nanoTime()}"
        return MessageDigest.getInstance("SHA-256").digest(seed.toByteArray()).toHexString()
    }
}
