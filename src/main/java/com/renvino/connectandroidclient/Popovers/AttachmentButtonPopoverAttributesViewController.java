/*
 * A popover Activity for a post's attachments. onCreate applies the portrait lock and window
 * sizing, inflates like_popover_view_controller and reads the theme colour and token from the
 * Intent. onStart finds the toolbar and list, applies the colour, resets both attachment arrays
 * and sets the adapter field on the ListView. Closing simply finishes the Activity, and the XML
 * helpers match those in AddCommentPopoverViewController.
 */
package com.renvino.connectandroidclient.Popovers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.renvino.connectandroidclient.R;

import org.json.JSONArray;

public class AttachmentButtonPopoverAttributesViewController extends Activity {

    ListView attachmentTableView;
    AttachmentButtonPopoverAttributesViewControllerAdapter attachmentButtonPopoverAttributesViewControllerAdapter;
    JSONArray localAttachmentsMutableArray;
    JSONArray uploadedAttachmentsMutableArray;
    String tokenID;
    String fileExtension;
    int colorTheme;
    Toolbar attachmentToolbar;
    boolean isLoading;
    boolean isThereAttachment;

    public void closeButtonPressed(View v) {
        AttachmentButtonPopoverAttributesViewController.this.finish();
    }

    private void initViews() {
        attachmentToolbar = (Toolbar) findViewById(R.id.attachmentToolbar);
        attachmentTableView = (ListView) findViewById(R.id.attachmentTableView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Resources res = getResources();
        // On portrait_only builds the orientation is locked to portrait, except on API level 26
        // (O). Other builds request nothing.
        if (res.getBoolean(R.bool.portrait_only)) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {

            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            } else {
                int currentOrientation = newConfig.orientation; // Configuration.ORIENTATION_PORTRAIT
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = getResources();
        if (res.getBoolean(R.bool.portrait_only)) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {

            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        // requestWindowFeature must come before setContentView. This screen reuses the like
        // popover layout, so initViews depends on that layout providing attachmentToolbar and
        // attachmentTableView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.like_popover_view_controller);
        this.setFinishOnTouchOutside(false);

        Resources sysRes = getResources();
        // portrait_only builds fill the window. Other builds wrap the width and use the full
        // height.
        if (sysRes.getBoolean(R.bool.portrait_only)) {
            this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            this.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        Intent intentThatStartedThisActivity = getIntent();
        colorTheme = intentThatStartedThisActivity.getIntExtra("ColorTheme", 0);
        tokenID = intentThatStartedThisActivity.getStringExtra("TokenID");


    }

    @Override
    public void onStart() {
        super.onStart();

        // Views are looked up again on each start, so initViews must run before the toolbar colour
        // is applied.
        initViews();

        isLoading = false;

        attachmentToolbar.setBackgroundColor(colorTheme);

        // Both arrays are replaced with empty ones on every start, so any entries they held are
        // dropped when the screen comes back.
        localAttachmentsMutableArray = new JSONArray();

        uploadedAttachmentsMutableArray = new JSONArray();

        attachmentTableView.setAdapter(attachmentButtonPopoverAttributesViewControllerAdapter);

    }

    /**
     * "&" is replaced first so the entities added by later steps are not escaped again. Example:
     * "a<b" becomes "a&lt;b".
     */
    public String stringByEscapingXML(String stringToEscape) {
        String returnString = "";
        returnString = stringToEscape.replace("&", "&amp");
        returnString = returnString.replace("'", "&apos;");
        returnString = returnString.replace("<", "&lt;");
        returnString = returnString.replace(">", "&gt;");

        return returnString;
    }

    /**
     * Example: "&lt;b&gt;" becomes "<b>".
     */
    public String stringByUnescapingXML(String stringToUnescape) {
        String returnString = "";
        returnString = stringToUnescape.replace("&quot;", "\"");
        returnString = returnString.replace("&apos;", "'");
        returnString = returnString.replace("&lt;", "<");
        returnString = returnString.replace("&gt;", ">");
        // The pattern "&amp;?" accepts "&amp" with or without a semicolon, which matches the
        // output of stringByEscapingXML. It runs last so that "&amp;gt;" becomes "&gt;" rather
        // than ">".
        returnString = returnString.replaceAll("&amp;?", "&");

        return returnString;
    }

    /**
     * String.trim strips whitespace and control characters at both ends.
     */
    public String stringByTrimmingLeadingWhitespaceFromString(String stringToTrim) {
        String returnString = stringToTrim.trim();
        return returnString;
    }
}
