/*
 * Static helpers for logging, analytics forwarding and starting dial or view activities.
 */
package app.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import timber.log.Timber

object AppUtils {
    @JvmStatic
    fun logException(e: Exception) = Timber.e(e)

    @JvmStatic
    fun logEvent(context: Context?, event: String) = AnalyticsHelper.logEvent(context, event)

    /**
     * A null number gives "tel:", so the dialer opens with no number.
     */
    @JvmStatic
    fun dialPhoneNumber(context: Context, phoneNumber: String?) =
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phoneNumber ?: ""}")))

    @JvmStatic
    fun openUrl(context: Context, url: String?) {
        // A null or empty url starts nothing.
        if (!url.isNullOrEmpty()) context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    enum class YesNo(val value: Int) {
        YES(1),
        NO(0)
    }
}
