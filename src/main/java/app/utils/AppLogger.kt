/*
 * Writes error messages to Timber at error level, callable statically from Java.
 */
package app.utils

import timber.log.Timber

object AppLogger {
    @JvmStatic
    fun logError(message: String) = Timber.e(message)
}
