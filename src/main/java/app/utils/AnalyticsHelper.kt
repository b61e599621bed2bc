/*
 * Every public method funnels into log, which writes one Timber info line with the event name and
 * a parameter map.
 */
package app.utils

import android.app.Activity
import android.content.Context
import timber.log.Timber

/** The app's analytics: events are logged. */
object AnalyticsHelper {

    private fun log(event: String, params: Map<String, Any?>) = Timber.i("analytics %s %s", event, params)

    fun logTabSelected(activity: Activity, params: HashMap<String, Any>) =
        log("tab_selected on ${activity.javaClass.simpleName}", params)

    /**
     * Returns the object itself.
     */
    val instance get() = this

    /**
     * Logs under the fixed name "track"; the course tracker and UxCamHelper carry the event's own
     * name in params, under "event".
     */
    @JvmStatic
    fun trackEvent(context: Context?, params: Map<String, Any?>) = log("track", params)

    @JvmStatic
    fun logEvent(context: Context?, event: String) = log(event, emptyMap())

    @JvmStatic
    fun logStudentEvent(context: Context?, event: String) = log(event, mapOf("user" to "student"))

    @JvmStatic
    fun logTutorEvent(context: Context?, event: String) = log(event, mapOf("user" to "tutor"))
}
