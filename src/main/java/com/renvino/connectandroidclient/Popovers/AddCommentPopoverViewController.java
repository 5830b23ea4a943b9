/*
 * Shows one post's comments in a popover Activity and posts new ones. onCreate reads the theme
 * colour, token and post id from the Intent, and onStart builds the views and adapter and starts
 * two asynchronous requests. The results come back in FensaLioFinished, where GetBlogPost results
 * are filtered to PostType 2, reversed and handed to the adapter. A finished AddPostComments
 * fetches the post again. The isSaving flag blocks a second send while one is running, and
 * needsToUpdate makes closing broadcast a local notice.
 */
package com.renvino.connectandroidclient.Popovers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.FensaLio.WebServices.Service1.Service1;
import com.FensaLio.WebServices.ServiceData.IFensaLioEvents;
import com.FensaLio.WebServices.ServiceData.ServiceData;
import com.renvino.connectandroidclient.FSG.FSGImageLoader;
import com.renvino.connectandroidclient.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Popover screen for one post's comments, with a field to add another. It is the event handler for
 * both ServiceData and Service1 calls. Every result comes back through FensaLioFinished, told
 * apart by method name.
 */
public class AddCommentPopoverViewController extends Activity implements IFensaLioEvents, com.FensaLio.WebServices.Service1.IFensaLioEvents {

    JSONArray commentArray;
    AddCommentPopoverViewControllerAdapter addCommentPopoverViewControllerAdapter;
    int commentType;
    String tokenID;
    int colorTheme;
    int whichPostID;
    TextView messagingTextView;
    Button messagingSendButton;
    GridView commentTableView;
    boolean needsToUpdate;
    boolean isSaving;
    String userIDEnc;
    FSGImageLoader fsgImageLoader;
    Toolbar commentViewToolbar;
    LinearLayout bottomView;
    TextView numberOfCharactersLeft;
    ProgressBar addCommentsPopoverActivityIndicator;
    LinearLayout loadingLayout;

    /**
     * Runs from onStart, so the views and a new FSGImageLoader are looked up again on every start.
     * tokenID must already be set by onCreate, because it is copied into the loader here.
     */
    private void initViews() {
        commentViewToolbar = (Toolbar) findViewById(R.id.topToolbar);
        messagingTextView = (TextView) findViewById(R.id.messagingTextView);
        messagingSendButton = (Button) findViewById(R.id.messagingSendButton);
        bottomView = (LinearLayout) findViewById(R.id.bottomView);
        loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
        addCommentsPopoverActivityIndicator = (ProgressBar) findViewById(R.id.addCommentsPopoverActivityIndicator);
        commentTableView = (GridView) findViewById(R.id.messagingTableView);
        fsgImageLoader = new FSGImageLoader();
        fsgImageLoader.context = getApplicationContext();
        fsgImageLoader.tokenID = tokenID;
    }

    /**
     * On portrait_only builds the orientation is locked to portrait, except on API level 26 (O),
     * where no orientation is requested. Other builds request nothing here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Resources res = getResources();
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
        // This is the same portrait lock as in onConfigurationChanged, applied before the layout
        // is set. requestWindowFeature must run before setContentView.
        if (res.getBoolean(R.bool.portrait_only)) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {

            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_comment_popover_view_controller);
        this.setFinishOnTouchOutside(false);

        Resources sysRes = getResources();
        // Phone-style portrait_only builds fill the whole window. Other builds size the width to
        // the content and use the full height.
        if (sysRes.getBoolean(R.bool.portrait_only)) {
            this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            this.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        Intent intentThatStartedThisActivity = getIntent();
        // A missing extra falls back to colour 0 and post id -1. That post id is then sent as it
        // is to GetBlogPostAsync and AddPostCommentsAsync.
        colorTheme = intentThatStartedThisActivity.getIntExtra("ColorTheme", 0);
        tokenID = intentThatStartedThisActivity.getStringExtra("TokenID");
        whichPostID = intentThatStartedThisActivity.getIntExtra("WhichPostID", -1);

        needsToUpdate = false;

    }

    @Override
    public void onStart() {
        super.onStart();

        initViews();

        commentViewToolbar.setBackgroundColor(colorTheme);
        bottomView.setBackgroundColor(colorTheme);

        commentTableView.setVisibility(View.GONE);
        messagingTextView.setVisibility(View.GONE);
        bottomView.setVisibility(View.GONE);

        addCommentsPopoverActivityIndicator.setProgress(0);
        loadingLayout.setVisibility(View.VISIBLE);

        // The adapter is given this empty array first. Later lists reach it only through
        // setMenuItems, because reassigning commentArray does not change the adapter's own
        // reference.
        commentArray = new JSONArray();
        addCommentPopoverViewControllerAdapter = new AddCommentPopoverViewControllerAdapter(AddCommentPopoverViewController.this, commentArray, colorTheme, fsgImageLoader, tokenID);
        commentTableView.setAdapter(addCommentPopoverViewControllerAdapter);

        // Both requests report back through FensaLioFinished, as "GetUserIDEnc" and
        // "GetBlogPost".
        updateUserIDEnc();
        updatePostComments();

        // The requests above are asynchronous, so these lines run before any result arrives. The
        // GetBlogPost branch of FensaLioFinished shows the same views again once comments are
        // loaded.
        addCommentsPopoverActivityIndicator.setProgress(100);
        loadingLayout.setVisibility(View.GONE);

        commentTableView.setVisibility(View.VISIBLE);
        messagingTextView.setVisibility(View.VISIBLE);
        bottomView.setVisibility(View.VISIBLE);

    }

    /**
     * The encrypted user id comes back through FensaLioFinished under "GetUserIDEnc". An exception
     * thrown while starting the call is only printed, so no callback follows it.
     */
    public void updateUserIDEnc() {
        Service1 service1M = new Service1();
        service1M.eventHandler = this;
        try {
            service1M.GetUserIDEncAsync(tokenID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updatePostComments() {
        // Only the field is reset here, not the adapter's list, so the rows already shown stay on
        // screen until the GetBlogPost result replaces them.
        commentArray = new JSONArray();
        ServiceData serviceDataM = new ServiceData();
        serviceDataM.eventHandler = this;
        try {
            serviceDataM.GetBlogPostAsync(tokenID, whichPostID, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 1 only on phone_view layouts when the image's width/height is within 30% of
     * intRatio/intDefault; otherwise it returns 0. Example: ratio 4/3 = 1.333 with a 1000x1000
     * image gives |1.333 - 1| / 1.333 = 0.25, so the result is 1. A zero divisor gives an infinite
     * or NaN float instead of throwing, and the comparison then fails, so the result is 0.
     */
    public int imageRatioTestingWithImageView(final Integer intRatio, final Integer intDefault, BitmapFactory.Options options) {
        Integer returnInt = 0;
        Float toTest = Float.valueOf(0);
        Integer imgRatio = options.outHeight;
        Integer myRatio = options.outWidth;
        Float imgRatioF = 1f;
        Float myRatioF = 1f;

        try {
            myRatioF = intRatio.floatValue() / intDefault.floatValue();
        } catch (ArithmeticException e) {
        }
        try {
            imgRatioF = myRatio.floatValue() / imgRatio.floatValue();
        } catch (ArithmeticException e) {
        }

        toTest = Math.abs(((myRatioF - imgRatioF) / myRatioF));

        if (getResources().getBoolean(R.bool.phone_view)) {
            if (toTest < 0.3f) {
                returnInt = 1;
            }
        } else {
            toTest.floatValue();
        }


        return returnInt;
    }

    /**
     * needsToUpdate is set by sendButtonPressed, so the "Delegate_AddCommentDelegateMethod"
     * broadcast is sent only if a send was started while this screen was open. Both paths finish
     * the Activity.
     */
    public void closeButtonPressed(View v) {
        if (needsToUpdate) {
            Intent intentMsg = new Intent("Delegate_AddCommentDelegateMethod");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intentMsg);
            AddCommentPopoverViewController.this.finish();
        } else {
            AddCommentPopoverViewController.this.finish();
        }
    }

    public void sendButtonPressed(View v) {

        // An empty field or a send already in progress makes the tap do nothing. isSaving is
        // cleared again only by the AddPostComments result or FensaLioFinishedWithException.
        if (messagingTextView.getText().length() > 0 && !isSaving) {

            isSaving = true;

            commentViewToolbar.setBackgroundColor(colorTheme);
            bottomView.setBackgroundColor(colorTheme);

            commentTableView.setVisibility(View.GONE);
            messagingTextView.setVisibility(View.GONE);
            bottomView.setVisibility(View.GONE);

            addCommentsPopoverActivityIndicator.setProgress(0);
            loadingLayout.setVisibility(View.VISIBLE);

            // This is set as soon as the request is started, even if it later fails, so closing
            // will still broadcast.
            needsToUpdate = true;

            String newComment = "";

            ServiceData serviceDataM = new ServiceData();
            serviceDataM.eventHandler = this;
            try {
                // The literal 2 matches the PostType value that the GetBlogPost branch keeps. The
                // raw text from the field is sent without passing through stringByEscapingXML.
                serviceDataM.AddPostCommentsAsync(tokenID, whichPostID, true, messagingTextView.getHeight(), true, 2, true, messagingTextView.getText().toString(), newComment, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void FensaLioStartedRequest() {
    }

    @Override
    public void FensaLioFinished(String methodName, Object Data) {
        if (methodName.equalsIgnoreCase("GetUserIDEnc")) {
            // A null result leaves userIDEnc unchanged and skips updateUserImage.
            if (Data != null) {
                userIDEnc = (String) Data;
                updateUserImage();
            }
        } else if (methodName.equalsIgnoreCase("GetBlogPost")) {

            JSONObject dataJO = new JSONObject();
            JSONArray newCommentArray = new JSONArray();

            // A null result, "-1", an empty string or text that does not parse as JSON after
            // unescaping all leave dataJO empty. The comment list is then left as it was, but the
            // loading view is still hidden below.
            if (Data != null) {
                String dataString = (String) Data;
                if (!dataString.equalsIgnoreCase("-1")) {

                    if (dataString.length() != 0) {

                        String newDataString = stringByUnescapingXML(dataString);

                        try {
                            dataJO = new JSONObject(newDataString);
                        } catch (JSONException e) {
                        }


                    }
                }
            }

            JSONArray commentArrayM = dataJO.optJSONArray("Comments");

            if (commentArrayM != null && commentArrayM.length() > 0) {
                for (int i = 0; i < commentArrayM.length(); i++) {
                    try {
                        // Only entries whose PostType is 2 are kept, and an entry without PostType
                        // counts as 0. Example: server order [A(2), B(1), C(2)] is filtered to [A,
                        // C], and the reverse below makes it [C, A].
                        if (commentArrayM.optJSONObject(i).optInt("PostType", 0) == 2) {
                            newCommentArray.put(commentArrayM.getJSONObject(i));
                        }
                    } catch (JSONException e) {
                    }
                }

                ArrayList<JSONObject> newCommentArrayAsList = new ArrayList<JSONObject>();
                for (int i = 0, l = newCommentArray.length(); i < l; i++) {
                    try {
                        newCommentArrayAsList.add(newCommentArray.getJSONObject(i));
                    } catch (JSONException e) {
                    }
                }

                Collections.reverse(newCommentArrayAsList);

                commentArray = new JSONArray(newCommentArrayAsList);
                // The adapter needs both the new array and notifyDataSetChanged before the
                // GridView redraws.
                addCommentPopoverViewControllerAdapter.setMenuItems(commentArray);
                addCommentPopoverViewControllerAdapter.notifyDataSetChanged();

            }

            addCommentsPopoverActivityIndicator.setProgress(100);
            loadingLayout.setVisibility(View.GONE);

            commentTableView.setVisibility(View.VISIBLE);
            messagingTextView.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);

        } else if (methodName.equalsIgnoreCase("AddPostComments")) {

            // The request only starts the refetch, and the new list arrives later through the
            // GetBlogPost branch. The field is cleared at once, so the same text cannot be sent
            // twice.
            updatePostComments();
            isSaving = false;
            messagingTextView.setText("");

            addCommentsPopoverActivityIndicator.setProgress(100);
            loadingLayout.setVisibility(View.GONE);

            commentTableView.setVisibility(View.VISIBLE);
            messagingTextView.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void FensaLioFinishedWithException(Exception e) {
        isSaving = false;
        addCommentsPopoverActivityIndicator.setProgress(100);
        loadingLayout.setVisibility(View.GONE);

        commentTableView.setVisibility(View.VISIBLE);
        messagingTextView.setVisibility(View.VISIBLE);
        bottomView.setVisibility(View.VISIBLE);
    }

    public void FensaLioEndedRequest() {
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
        // The pattern "&amp;?" matches "&amp" with or without a semicolon, so text from
        // stringByEscapingXML turns back. For example, "a&ampb" becomes "a&b". The "&amp" entity
        // is decoded last so that "&amp;lt;" becomes "&lt;" rather than "<".
        returnString = returnString.replaceAll("&amp;?", "&");

        return returnString;
    }

    /**
     * Example: ("A", "B") returns "B'A".
     */
    public String getFullNameWithFirstNam(String firstName, String lastName) {
        return lastName + "'" + firstName;
    }

    /**
     * The name is split on commas, and the second piece is trimmed. Example: "Last, First" gives
     * "First". Without a comma the result is "".
     */
    public String getFirstNameWithFullName(String fullName) {
        String returnString = "";
        List<String> fullNameComponents = Arrays.asList(fullName.split(","));
        if (fullNameComponents.size() > 1) {
            returnString = fullNameComponents.get(1);
            returnString = stringByTrimmingLeadingWhitespaceFromString(returnString);
        }
        return returnString;
    }

    /**
     * String.trim removes whitespace and control characters at both ends, not only at the start.
     */
    public String stringByTrimmingLeadingWhitespaceFromString(String stringToTrim) {
        String returnString = stringToTrim.trim();
        return returnString;
    }

    /**
     * The first comma-separated piece is returned untrimmed. Example: "Last, First" gives "Last",
     * and a name with no comma comes back whole.
     */
    public String getLastNameWithFullName(String fullName) {
        String returnString = "";
        List<String> fullNameComponents = Arrays.asList(fullName.split(","));
        if (fullNameComponents.size() > 0) {
            returnString = fullNameComponents.get(0);
        }
        return returnString;
    }

    public void commentTableViewScrollToEnd() {
        // With no rows this selects position -1.
        commentTableView.setSelection(commentTableView.getCount() - 1);
    }

    public void updateUserImage() {
    }

}
