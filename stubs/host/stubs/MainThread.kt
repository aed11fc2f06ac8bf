// Stand-in for the Android main thread's own loop. Robolectric (the host) keeps the main looper
// paused, so what the library posts to Main runs only while this idles it.
package stubs

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicReference

object MainThread {

    /**
     * Runs the main looper until [done] holds, for [timeoutMillis] at most; answers whether it held.
     */
    fun runUntil(timeoutMillis: Long = 10_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(5)
        }
    }

    /**
     * Starts [call] with a callback, runs the main looper until the callback is answered and
     * returns the answer. Throws when no answer comes in time.
     */
    fun <T> await(timeoutMillis: Long = 10_000, call: ((T) -> Unit) -> Unit): T {
        val answer = AtomicReference<List<T>>()
        call { answer.set(listOf(it)) }
        check(runUntil(timeoutMillis) { answer.get() != null }) { "No answer in $timeoutMillis ms" }
        return answer.get()[0]
    }
}
