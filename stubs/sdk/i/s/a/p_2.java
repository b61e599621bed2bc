// Stand-in for an unidentified screen-tracking SDK that the app calls under this renamed name: it logs
// the screen the app tags and the end of the session.
package i.s.a;

import android.util.Log;

public final class p_2 {

    public static void b(String screenName) {
        Log.i("ScreenTracker", "screen " + screenName);
    }

    public static void b() {
        Log.i("ScreenTracker", "session stopped");
    }
}
