package app.utils

import timber.log.Timber

/** The app's analytics: events are logged. */
object AnalyticsHelper {

    private fun log(event: String, params: Map<String, Any?>) = Timber.i("analytics %s %s", event, params)

    // store (issue 5)

    // course screen (issues 7-9)
}
