/*
 * Builds plain-text send intents for a course and forwards named events to AnalyticsHelper.
 * shareCourseOnWhatsApp aims the intent at WhatsApp and, when no activity can take it, falls back
 * to the chooser that shareCourse opens with the same text.
 */
package app.data.analytics

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import app.utils.AnalyticsHelper
import javax.inject.Inject
import javax.inject.Singleton

/** Screen analytics and the course share intents. */
@Singleton
class UxCamHelper @Inject constructor() {

    fun trackEvent(eventName: String, params: HashMap<String, Any>) = AnalyticsHelper.trackEvent(null, params + ("event" to eventName))

    /** Shares the course link through WhatsApp, or through any app when WhatsApp is missing. */
    fun shareCourseOnWhatsApp(isLive: Boolean, name: String?, shareUrl: String?, context: Context) {
        // With isLive true, name "Maths" and url "u", the text is "Join the live course Maths: u";
        // a null name or url is printed as "null".
        val text = "${if (isLive) "Join the live course" else "Check out the course"} $name: $shareUrl"
        try {
            context.startActivity(shareIntent(text).setPackage("com.whatsapp"))
        } catch (e: ActivityNotFoundException) {
            shareCourse(text, context)
        }
    }

    fun shareCourse(shareUrl: String, context: Context) =
        context.startActivity(Intent.createChooser(shareIntent(shareUrl), "Share course via"))

    private fun shareIntent(text: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    companion object {
        private val instance = UxCamHelper()

        @JvmStatic
        fun getInstance() = instance
    }
}
