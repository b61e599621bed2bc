/*
 * An injectable singleton that holds no state; each call returns CleverTap's default API instance
 * for the given Context.
 */
package app.utils;

import android.content.Context;

import com.clevertap.android.sdk.CleverTapAPI;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CleverTapInstanceSingleton {

    @Inject
    public CleverTapInstanceSingleton() {
    }

    public CleverTapAPI getCleverTapApi(Context context) {
        return CleverTapAPI.getDefaultInstance(context);
    }
}
