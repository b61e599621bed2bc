// Stand-in for the Intercom SDK's push client (see Intercom): it logs the token it is sent.
package io.intercom.android.sdk.push;

import android.app.Application;
import android.util.Log;

public class IntercomPushClient {

    public void sendTokenToIntercom(Application application, String token) {
        Log.i("Intercom", "push token " + token);
    }
}
