// Stand-in for the Freshchat SDK, which no registry here serves and whose work needs Freshchat's
// servers: it logs what the app tells it.
package com.freshchat.consumer.sdk;

import android.content.Context;
import android.util.Log;

public final class Freshchat {

    private static final Freshchat INSTANCE = new Freshchat();

    public static Freshchat getInstance(Context context) {
        return INSTANCE;
    }

    public static void resetUser(Context context) {
        Log.i("Freshchat", "user reset");
    }

    public void setPushRegistrationToken(String token) {
        Log.i("Freshchat", "push token " + token);
    }
}
