package lib.app.common.utils

import android.app.Activity
import timber.log.Timber

object AppConstants {

    /** Logs an analytics event of the screen. */
    @JvmStatic
    fun logEvent(activity: Activity?, event: String) = Timber.i("event %s on %s", event, activity?.javaClass?.simpleName)

    /** Where a help video shows; HelpVideoData.type holds the value. */
    enum class HelpVideoType(val value: String) {
        // Change a value only together with the data that carries it in HelpVideoData.type.
        HOME_BOTTOM("HOME_BOTTOM"),
        HOME_CENTER("HOME_CENTER"),
        STORE_BOTTOM("STORE_BOTTOM"),
        STORE_CENTER("STORE_CENTER")
    }

    /** Where a content video is hosted; ContentBaseModel.videoType holds the type. */
    enum class VideoType(val type: String) {
        YOUTUBE("YOUTUBE"),
        EXO_HOSTED("EXO_HOSTED")
    }
}
