// Stand-in for the SurveyMonkey SDK, which no registry here serves: a survey's address under the base
// that the system property surveymonkey.base_url names (the tests and the start point it at the server
// stand-in), with the custom variables' text values as query parameters.
package com.surveymonkey.surveymonkeyandroidsdk.utils;

import android.net.Uri;

import org.json.JSONObject;

import java.util.Iterator;

public final class SMNetworkUtils {

    public static String buildURL(String collectorHash, JSONObject customVariables) {
        Uri.Builder url = Uri.parse(System.getProperty("surveymonkey.base_url", "") + "r/" + collectorHash).buildUpon();
        for (Iterator<String> keys = customVariables.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (customVariables.opt(key) instanceof String) {
                url.appendQueryParameter(key, customVariables.optString(key));
            }
        }
        return url.build().toString();
    }
}
