package lib.app.common.data.analytics

import android.content.Context
import timber.log.Timber

/** Tracks the app's events: they are logged. */
object EventTracker {
    /**
     * This only logs; the context gives nothing but its class name.
     */
    fun trackBatchClick(context: Context, params: HashMap<String, Any>) =
        Timber.i("batch click %s on %s", params, context.javaClass.simpleName)
}
