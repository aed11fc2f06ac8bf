/*
 * Wraps an optional no-argument callback; invoking runs it if present.
 */
package com.quavitor.analytics

internal class ReInitCallback(private val block: (() -> Unit)?) : () -> Unit {
    override fun invoke() {
        block?.invoke()
    }
}
