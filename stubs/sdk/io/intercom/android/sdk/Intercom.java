// Stand-in for the Intercom SDK: its work needs Intercom's servers and an app id this app does not
// have. It logs what the app tells it.
package io.intercom.android.sdk;

import android.util.Log;

public final class Intercom {

    private static final Intercom CLIENT = new Intercom();

    public static Intercom client() {
        return CLIENT;
    }

    public void logout() {
        Log.i("Intercom", "logout");
    }
}
