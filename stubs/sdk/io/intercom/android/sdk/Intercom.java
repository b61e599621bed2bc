// Stand-in for the Intercom SDK: its work needs Intercom's servers and its resources do not build with
// Debian's aapt. It logs what the app tells it.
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
