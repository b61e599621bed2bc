// Screen tracking: logs the screen the app tags and the end of the session.
package app.data.analytics;

import android.util.Log;

/**
 * Static only; both calls just write an info line to Logcat under the tag ScreenTracker.
 */
public final class ScreenTracker {

    public static void tagScreen(String screenName) {
        Log.i("ScreenTracker", "screen " + screenName);
    }

    public static void stopSession() {
        Log.i("ScreenTracker", "session stopped");
    }
}
