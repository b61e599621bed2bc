// Stand-in for the SurveyMonkey SDK, which no registry here serves: the fragment that shows a survey
// page (the page's HTML as text).
package com.surveymonkey.surveymonkeyandroidsdk;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SMFeedbackFragment extends Fragment {

    /**
     * hasLoadedHTML is ignored. The page shows as styled text in a TextView rather than in the
     * SDK's web view.
     */
    public static SMFeedbackFragment newInstance(String url, String spageHTML, boolean hasLoadedHTML) {
        SMFeedbackFragment fragment = new SMFeedbackFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("spageHTML", spageHTML);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView page = new TextView(getContext());
        page.setPadding(32, 32, 32, 32);
        page.setText(Html.fromHtml(requireArguments().getString("spageHTML")));
        return page;
    }
}
