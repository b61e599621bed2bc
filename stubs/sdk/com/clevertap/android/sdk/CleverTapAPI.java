// Stand-in for the CleverTap SDK: profiles and push ids go to CleverTap's servers under an account
// this app does not have. It logs the profiles and push ids it is given.
package com.clevertap.android.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class CleverTapAPI {

    private static final CleverTapAPI INSTANCE = new CleverTapAPI();

    public static CleverTapAPI getDefaultInstance(Context context) {
        return INSTANCE;
    }

    public void pushProfile(Map<String, Object> profileUpdate) {
        Log.i("CleverTap", "profile " + profileUpdate);
    }

    public void pushFcmRegistrationId(String fcmId, boolean register) {
        Log.i("CleverTap", (register ? "registered " : "unregistered ") + fcmId);
    }
}
