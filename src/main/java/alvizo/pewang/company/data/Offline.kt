package alvizo.pewang.company.data

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Decide whether a network request failure is really "the device is offline / the
 * host is unreachable" rather than a genuine server-side error.
 *
 * Walks the cause chain, checking typed network exceptions first and then a few
 * message substrings for failures that don't carry a typed exception.
 */
fun isOfflineFailure(err: Throwable): Boolean {
    var cur: Throwable? = err
    while (cur != null) {
        when (cur) {
            is UnknownHostException,
            is ConnectException,
            is SocketTimeoutException,
            is InterruptedIOException -> return true
        }
        // Case-insensitive, so any message containing "timeout" counts as offline.
        val msg = (cur.message ?: "")
        if (
            msg.contains("Unable to resolve host", ignoreCase = true) ||
            msg.contains("failed to connect", ignoreCase = true) ||
            msg.contains("timeout", ignoreCase = true) ||
            msg.contains("Network is unreachable", ignoreCase = true) ||
            msg.contains("Failed to connect", ignoreCase = true) ||
            msg.contains("No address associated", ignoreCase = true)
        ) return true
        // Unwraps wrapped causes until the chain ends; returns false only if no link matches.
        cur = cur.cause
    }
    return false
}

@JvmName("isOfflineFailureOf")
fun Throwable.isOfflineFailure(): Boolean = isOfflineFailure(this)
