package app.utils

import android.app.Activity
import timber.log.Timber

/** The app's analytics: events are logged. */
object AnalyticsHelper {

    private fun log(event: String, params: Map<String, Any?>) = Timber.i("analytics %s %s", event, params)

    // store (issue 5)
    fun logTabSelected(activity: Activity, params: HashMap<String, Any>) =
        log("tab_selected on ${activity.javaClass.simpleName}", params)

    // course screen (issues 7-9)
}
