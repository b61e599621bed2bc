package app.utils

import timber.log.Timber

object AppUtils {
    @JvmStatic
    fun logException(e: Exception) = Timber.e(e)

    // course screen (issues 7-9)
}
