/*
 * Each public method names one course-screen event and passes it, with the caller's properties, to
 * track. track adds the name under the "event" key and hands the merged map to
 * AnalyticsHelper.trackEvent. @JvmStatic lets Java call these methods as statics.
 */
package app.data.events

import android.content.Context
import app.utils.AnalyticsHelper

/** The course screen's analytics events. */
object CourseEventsTracker {
    /**
     * The + builds a new map, so the caller's HashMap is left unchanged, and the event name
     * overrides any "event" key already in it.
     */
    private fun track(context: Context, event: String, props: HashMap<String, Any?>) =
        AnalyticsHelper.trackEvent(context, props + ("event" to event))

    @JvmStatic
    fun trackCourseShared(context: Context, props: HashMap<String, Any?>) = track(context, "Course Shared", props)

    @JvmStatic
    fun trackCourseAction(context: Context, props: HashMap<String, Any?>) = track(context, "Course Action", props)

    @JvmStatic
    fun trackViewPermissions(context: Context, props: HashMap<String, Any?>) = track(context, "View Permissions", props)

    @JvmStatic
    fun trackTermsClick(context: Context, props: HashMap<String, Any?>) = track(context, "Terms Click", props)

    @JvmStatic
    fun trackPricingBreakupClick(context: Context, props: HashMap<String, Any?>) = track(context, "Pricing Breakup Click", props)

    @JvmStatic
    fun trackReceiptDownload(context: Context, props: HashMap<String, Any?>) = track(context, "Receipt Download", props)
}
