/*
 * Models a network call's outcome as a NetState subtype: no connection, an Error with a code and
 * message, or a Result wrapping any data.
 */
package com.quavitor.analytics.network

open class NetState {
    class NotAvailableConnection : NetState()

    class Error(val code: Int = 0, val msg: String?) : NetState() {
        override fun toString(): String {
            // Formats as bracketed code then message, so the timeout instance prints "[408]:
            // null".
            return "[$code]: $msg"
        }

        companion object {
            val unrecognized = Error(UNRECOGNIZED_ERROR_CODE, null)
            val timeout = Error(408, null)
            val unexpected = Error(UNEXPECTED_ERROR_CODE, UNEXPECTED_ERROR_MSG)
            const val UNRECOGNIZED_ERROR_CODE = -1
            const val UNEXPECTED_ERROR_CODE = -2
            private const val UNEXPECTED_ERROR_MSG = "The server returned the response. The response result is different from the expected type."
            const val SUCCESS_CODE = 0
        }
    }

    class Result<T>(val data: T) : NetState()
}
