package lib.app.common.data.analytics

import android.content.Context
import timber.log.Timber

/** Tracks the user's actions on a screen: they are logged. */
object ActionTracker {
    /**
     * This only logs; the context gives nothing but its class name.
     */
    fun trackAction(params: HashMap<String, Any>, context: Context) =
        Timber.i("action %s on %s", params, context.javaClass.simpleName)
}
