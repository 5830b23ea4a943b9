/*
 * Creates a discussion thread in two service calls: AddBlogPostAsync with the typed title, then,
 * once that reports the new post ID, AddPostCommentsAsync with the comment text on that post.
 * FensaLioFinished receives both results and routes on the operation name. Success broadcasts the
 * post ID and title locally under "Delegate_CreateDiscussionThreadFinished" and finishes the
 * Activity. onCreate reads the theme color, token and blog ID from intent extras, and onStart
 * looks up the views and colors the toolbar.
 */
package com.renvino.connectandroidclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.FensaLio.WebServices.ServiceData.IFensaLioEvents;
import com.FensaLio.WebServices.ServiceData.ServiceData;

import java.util.Arrays;
import java.util.List;

/**
 * Both callback interfaces declare the same methods, so one set of overrides serves service
 * objects from either package.
 */
public class CreateDiscussionThreadViewController extends Activity implements IFensaLioEvents, com.FensaLio.WebServices.Service1.IFensaLioEvents {

    Toolbar createDiscussionThreadToolbar;
    Button postButton;
    TextView postTitleTextField;
    TextView postCommentTextView;
    ProgressBar createDiscussionThreadActivityIndicator;
    String tokenID;
    boolean isSaving;
    /**
     * Falls back to -1 when the BlogID extra is absent.
     */
    int blogID;
    /**
     * Falls back to 0 when the ColorTheme extra is absent, which as an ARGB color is fully
     * transparent.
     */
    int colorTheme;
    /**
     * Set from the AddBlogPost result and read again when AddPostComments completes.
     */
    int postID;


    /**
     * Must run after setContentView; onStart calls it, and onCreate has already set the content
     * view by then.
     */
    private void initViews(){
        postButton = (Button)findViewById(R.id.postButton);
        postTitleTextField = (TextView)findViewById(R.id.postTitleTextField);
        createDiscussionThreadToolbar = (Toolbar)findViewById(R.id.createDiscussionThreadToolbar);
        createDiscussionThreadActivityIndicator = (ProgressBar)findViewById(R.id.createDiscussionThreadActivityIndicator);
        postCommentTextView = (TextView)findViewById(R.id.postCommentTextView);
    }

    @Override
    public void onStart(){
        super.onStart();
        initViews();
        // colorTheme is read in onCreate, which always runs before onStart.
        createDiscussionThreadToolbar.setBackgroundColor(colorTheme);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getResources().getBoolean(R.bool.portrait_only)){
            // The portrait lock is skipped only when the SDK level is exactly O.
            if(!(Build.VERSION.SDK_INT==Build.VERSION_CODES.O)){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.create_discussion_thread_view_controller);

        // Touches outside the window do not close this Activity.
        setFinishOnTouchOutside(false);

        if(getResources().getBoolean(R.bool.portrait_only)){
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        Intent intent = getIntent();
        colorTheme = intent.getIntExtra("ColorTheme", 0);
        tokenID = intent.getStringExtra("TokenID");
        blogID = intent.getIntExtra("BlogID",-1);

        isSaving = false;
    }

    public void postButtonPressed(View v){
        // Both fields must be non-empty; otherwise the press does nothing. Only the title goes out
        // here, and the comment is sent after the post exists.
        if(postTitleTextField.length() > 0 && postCommentTextView.length() > 0){
            addDiscussionThreadWithToken(tokenID, blogID, postTitleTextField.getText().toString());
        }

    }

    public void addDiscussionThreadWithToken(String token, int moduleID, String title){
        //AddBlogPost
        postButton.setEnabled(false);
        createDiscussionThreadActivityIndicator.setProgress(0);
        ServiceData serviceData = new ServiceData();
        serviceData.eventHandler = this;
        try {
            // The blog ID is passed as the module ID, and the post content is an empty JSON object
            // "{}".
            serviceData.AddBlogPostAsync(token, moduleID, true, 40, true, 3, true,"{}", title, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listeners receive the new post ID and the title text, and the Activity closes afterward.
     */
    public void createdDiscussionThreadFinished(int postID){
        Intent i = new Intent("Delegate_CreateDiscussionThreadFinished");
        i.putExtra("WhichPostID",postID);
        i.putExtra("GroupMessageName",postTitleTextField.getText().toString());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
        finish();

    }

    public void postButtonPressedWithPostID(int postID){
        ServiceData serviceData = new ServiceData();
        serviceData.eventHandler = this;
        try {
            // The comment text fills two arguments of the call.
            serviceData.AddPostCommentsAsync(tokenID, postID, true, 48, true, 2, true, postCommentTextView.getText().toString(), postCommentTextView.getText().toString(), "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Closes without broadcasting, so listeners learn of no new thread.
     */
    public void backPressed(View v){

        finish();
    }

    public void onDestroy(){
        super.onDestroy();
    }

    //Utils ---Below---

    public String stringByEscapingXML(String stringParameter){
        String newString = stringParameter;
        // "&" is replaced first so the ampersands of the entities added afterward are not escaped
        // again; "a<b" becomes "a&lt;b", while "&" itself becomes "&amp" with no semicolon.
        newString = newString.replace("&","&amp");
        newString = newString.replace("'","&apos;");
        newString = newString.replace("<","&lt;");
        newString = newString.replace(">","&gt;");
        return newString;
    }

    public String stringByUnescapingXML(String stringParameter){
        String newString = stringParameter;
        newString = newString.replace("&quot;","\"");
        newString = newString.replace("&apos;","'");
        newString = newString.replace("&lt;","<");
        newString = newString.replace("&gt;",">");
        // "&amp" is undone last and matches with or without its semicolon, so "&amp;lt;" ends as
        // "&lt;" and not "<".
        newString = newString.replaceAll("&amp;?","&");
        return newString;
    }

    //FullNames

    public String getFullNameWithFirstNam(String contactLastName, String contactFirstName){
        // Produces the "Last, First" form that the two split helpers below take apart.
        String fullName = contactLastName+", "+contactFirstName;
        return fullName;
    }

    public String getFirstNameWithFullName(String aFullName){
        String firstName = "";
        List<String> myList = Arrays.asList(aFullName.split(","));

        if(myList.size() > 1){
            // Same split as the adapter: the text after the first comma, trimmed, or "" when there
            // is no comma.
            firstName = stringByTrimmingLeadingWhitespaceFromString(myList.get(1));
        }
        return firstName;
    }

    public String stringByTrimmingLeadingWhitespaceFromString(String aString){
        String newString = aString.trim();
        return newString;
    }
    public String getLastNameWithFullName(String aFullName){
        String firstName = "";
        List<String> myList = Arrays.asList(aFullName.split(","));
        if(myList.size() > 0){
            firstName = myList.get(0);
        }
        return firstName;
    }

    //Utils ---^^---

    @Override
    public void FensaLioStartedRequest() {

    }

    @Override
    public void FensaLioFinished(String s, Object o) {
        if(s.equalsIgnoreCase("AddBlogPost")){
            if(o != null){
                // The result object must be an Integer, since it is cast and then used as the new
                // post's ID for the comment call.
                postID = (Integer)o;
                postButtonPressedWithPostID(postID);
            } else {
                // A null result means the post was not created; the button is re-enabled so the
                // user can try again.
                AlertDialog alert = new AlertDialog.Builder(this).create();
                alert.setTitle("Error Creating Conversation");
                alert.setMessage("");
                alert.show();
                postButton.setEnabled(true);
                createDiscussionThreadActivityIndicator.setProgress(100);
            }
        } else if (s.equalsIgnoreCase("AddPostComments")){
            Integer result = (Integer)o;
            // Completes with the postID saved from the first call.
            createdDiscussionThreadFinished(postID);
        }
        // Runs after every routed branch, so progress reads 100 once any request finishes.
        createDiscussionThreadActivityIndicator.setProgress(100);
    }

    @Override
    public void FensaLioFinishedWithException(Exception e) {
        // Shows the exception message, or "" when there is none, and restores the button for
        // another try.
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle("Error Creating Conversation");
        alert.setMessage(e != null && e.getMessage() != null ? e.getMessage() : "");
        alert.show();
        postButton.setEnabled(true);
        createDiscussionThreadActivityIndicator.setProgress(100);
    }

    @Override
    public void FensaLioEndedRequest() {

    }
}
