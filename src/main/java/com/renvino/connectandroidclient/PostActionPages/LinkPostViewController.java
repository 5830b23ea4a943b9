package com.renvino.connectandroidclient.PostActionPages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.renvino.connectandroidclient.R;

import java.net.URISyntaxException;
import java.net.URL;

public class LinkPostViewController extends Activity {

    WebView linkPostWebView;
    Toolbar linkPostToolbar;
    int colorTheme;
    ProgressBar linkActivityIndicator;
    Button closeFullscreenButton;
    boolean isZoomed;
    LinearLayout linkPostCompleteView;
    Button emailButton;
    URL urlLink;
    String linkTitleString;
    String linkURLString;

    /**
     * Must run after setContentView in onCreate; the fields it sets are read by the WebView client
     * and the button handlers.
     */
    private void initViews() {
        linkPostWebView = (WebView) findViewById(R.id.linkPostWebView);
        linkPostToolbar =  findViewById(R.id.linkPostToolbar);
        linkActivityIndicator =  findViewById(R.id.linkActivityIndicator);
        closeFullscreenButton =  findViewById(R.id.closeFullscreenButton);
        linkPostCompleteView = findViewById(R.id.linkPostCompleteView);
        emailButton = findViewById(R.id.emailButton);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged((newConfig));
        // Portrait is requested on portrait_only devices except at API level O; otherwise
        // landscape and portrait changes do nothing.
        if (getResources().getBoolean(R.bool.portrait_only) == true) {
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.portrait_only) == true) {
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.link_post_view_controller);
        setFinishOnTouchOutside(false);
        // Both branches size the window to fill the screen.
        if (getResources().getBoolean(R.bool.portrait_only) == true) {
            getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        } else {
            getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }

        Intent i = getIntent();
        colorTheme = i.getIntExtra("ColorTheme", 0);
        // LinkURLString is required, because the checks below call methods on it directly.
        urlLink = (URL)i.getSerializableExtra("UrlLink");
        linkTitleString = i.getStringExtra("LinkTitleString");
        linkURLString = i.getStringExtra("LinkURLString");

        initViews();
        linkPostToolbar.setBackgroundColor(colorTheme);
        linkPostCompleteView.setBackgroundColor(colorTheme);
        // JavaScript is on, and zoom uses the WebView's built-in controls.
        linkPostWebView.getSettings().setJavaScriptEnabled(true);
        linkPostWebView.getSettings().setSupportZoom(true);
        linkPostWebView.getSettings().setBuiltInZoomControls(true);


        // Event links and URLs ending in .pdf are opened by whichever app handles ACTION_VIEW
        // instead of being loaded here; for PDFs the progress bar is also hidden. Any other URL
        // loads in the WebView.
        if (linkURLString.contains("iAddEvent?eventID")) {
            linkPostWebView.getContext().startActivity(
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse(linkURLString)));
        } else  if (linkURLString.endsWith(".pdf")) {
            linkPostWebView.getContext().startActivity(
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse(linkURLString)));
            linkActivityIndicator.setProgress(100);
            linkActivityIndicator.setVisibility(View.INVISIBLE);
        } else {
            linkPostWebView.loadUrl(linkURLString);
        }

        linkPostWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Completes and hides the progress bar whenever a page finishes loading.
                linkActivityIndicator.setProgress(100);
                linkActivityIndicator.setVisibility(View.INVISIBLE);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("iAddEvent?eventID")) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url)));
                    linkActivityIndicator.setProgress(100);
                    linkActivityIndicator.setVisibility(View.INVISIBLE);
                    return true;
                } else  if (url.endsWith(".pdf")) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url)));
                    linkActivityIndicator.setProgress(100);
                    linkActivityIndicator.setVisibility(View.INVISIBLE);
                    return true;
                } else  if (url.startsWith("intent://")) {
                    try {
                        final Context context = view.getContext();
                        final Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME );
                        if (intent != null) {
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            view.stopLoading();
                            final PackageManager packageManager = context.getPackageManager();
                            // Only an activity that accepts default intents counts; with none
                            // installed, an alert is shown and the intent is not started.
                            final ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (info != null) {
                                context.startActivity(intent);
                            } else {
                                AlertDialog alertDialog = new AlertDialog.Builder(LinkPostViewController.this).create();
                                alertDialog.setTitle("App Link Error");
                                alertDialog.setMessage("App Not Found");
                                alertDialog.show();
                            }
                            return true;
                        }
                    }
                    catch (URISyntaxException e) {

                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void closeArticle(View view) {
        // Stops loading and swaps in a blank page, so the current page is unloaded before the
        // activity finishes.
        linkPostWebView.stopLoading();
        linkPostWebView.loadUrl("about:blank");
        finish();
    }

    public void emailButtonPressed(View view) {
        // ACTION_SENDTO with a bare mailto: URI is matched by mail apps; the message body is the
        // link URL.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,"App Email Link");
        emailIntent.putExtra(Intent.EXTRA_TEXT, this.linkURLString);
        // Started only if some app can handle it, so on a device without a mail app the press does
        // nothing.
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(emailIntent);
        }
    }

    public void printButtonPressed(View view) {
        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        // Prints what the WebView currently shows, using default print attributes and a job name
        // built from the app name.
        PrintDocumentAdapter printAdapter = linkPostWebView.createPrintDocumentAdapter();
        String jobName = getString(R.string.app_name) + " Document";
        printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());

}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
