// Stand-in for the SurveyMonkey SDK, which no registry here serves: fetches a survey page,
// {"html": ..., "survey_status": {"collector_closed": ...}}, from the address SMNetworkUtils built;
// null when it cannot.
package com.surveymonkey.surveymonkeyandroidsdk.loaders;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class RetrieveSPageTask extends AsyncTask<String, Void, JSONObject> {

    @Override
    protected JSONObject doInBackground(String... urls) {
        try (InputStream in = new URL(urls[0]).openStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
