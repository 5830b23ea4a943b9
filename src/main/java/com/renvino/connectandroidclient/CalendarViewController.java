/*
 * Shows a blog's calendar page in a WebView. The blog ID and token are read from the fragment
 * arguments in onCreate, and onStart then binds the views and loads a page URL built from them. A
 * loading overlay is shown before the load and hidden by the WebViewClient when the page finishes.
 * Links containing the add-event marker are handed to another app through an ACTION_VIEW intent
 * instead of opening in the WebView.
 */
package com.renvino.connectandroidclient;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class CalendarViewController extends Fragment {

    public Integer blogID;
    public String tokenID;

    WebView calendarWebView;

    public String calendarLink;

    LinearLayout loadingLayout;
    TextView loadingLabel;
    ProgressBar loadingSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.calendar_view_controller, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Missing arguments fall back to BlogID 0 and TokenID "-1". This requires arguments to
        // have been set on the fragment, because getArguments() returns null otherwise.
        blogID = getArguments().getInt("BlogID", 0);
        tokenID = getArguments().getString("TokenID", "-1");

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

    }

    private void initViews() {

        // getView() is only non-null after onCreateView, which is why this runs from onStart
        // rather than onCreate.
        calendarWebView = getView().findViewById(R.id.calendarWebView);
        loadingLayout = getView().findViewById(R.id.loadingLayout);
        loadingLabel = getView().findViewById(R.id.loadingLabel);
        loadingSpinner = getView().findViewById(R.id.loadingSpinner);

    }

    @Override
    public void onStart() {

        super.onStart();

        initViews();

        calendarWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loadingSpinner.setProgress(100);
                loadingLayout.setVisibility(View.GONE);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL itself; returning false
                // lets it navigate in place.
                if (url.contains("iAddEvent?eventID")) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    );
                    return true;
                }
                return false;
            }
        });

        calendarWebView.getSettings().setJavaScriptEnabled(true);

        // The default "-1" token passes this check, so the page is still requested, with
        // caltoken=-1.
        if (tokenID != null && tokenID.length() > 0) {

            String link = "https://www.connect-portal.example/fsgConnectClient/Blog/IosCalendar?blogID=" + blogID + "&caltoken=" + tokenID;

            if (link.length() > 0) {
                calendarLink = link;
                // onPageFinished hides the overlay again once the page has loaded.
                loadingLayout.setVisibility(View.VISIBLE);
                loadingLabel.setVisibility(View.VISIBLE);
                loadingSpinner.setProgress(0);
                calendarWebView.loadUrl(calendarLink);
            }

        }

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }

}
