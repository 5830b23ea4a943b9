/*
 * Runs as a popover Activity that lists the like-type entries of one post and lets the user add
 * their own. onCreate reads the theme color, token, post id and type from the Intent. onStart
 * rebuilds the views with an empty list and starts two service calls, one for the user's encrypted
 * id and one for the post. Every reply comes back through FensaLioFinished, keyed by method name:
 * the id reply triggers a fresh post fetch, the post reply filters comments with PostType 3 into
 * likeArray and updates the button, count label and list, and the add reply triggers another
 * fetch. If the user added an entry, closing sends a local broadcast so the opener can refresh.
 */
package com.renvino.connectandroidclient.Popovers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.FensaLio.WebServices.Service1.Service1;
import com.FensaLio.WebServices.ServiceData.IFensaLioEvents;
import com.FensaLio.WebServices.ServiceData.ServiceData;
import com.renvino.connectandroidclient.FSG.FSGImageLoader;
import com.renvino.connectandroidclient.R;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows who liked (LikeType 1) or prayed for (LikeType 2) one post. Service replies arrive through
 * FensaLioFinished.
 */
public class LikePopoverViewController  extends Activity implements
        IFensaLioEvents, com.FensaLio.WebServices.Service1.IFensaLioEvents {

    Toolbar likeToolbar;
    TextView navigationTitleLabel;
    ListView likeTableView;
    Button likeButton;
    TextView numberOfLikesLabel;

    String tokenID;
    /**
     * Compared against each comment's UserIDEncrypted to decide whether the current user already
     * appears in the list; null until GetUserIDEnc answers.
     */
    String userIDEnc;
    /**
     * Replaced with a new empty array on every fetch, then with the filtered comments, so the
     * adapter must be handed the new array each time.
     */
    JSONArray likeArray;
    int whichPostID;
    int likeType;
    int colorTheme;
    /**
     * Reset to false only in onStart; once a fetch sets it, later fetches in the same start keep
     * it true.
     */
    boolean hasUserLikedYet;
    /**
     * Set once the user taps the button; it decides whether closing sends the refresh broadcast.
     */
    boolean needsToUpdate;
    LikePopoverViewControllerAdapter likePopoverViewControllerAdapter;
    FSGImageLoader fsgImageLoader;
    boolean isSaving;

    //region Initial
    private void initViews() {
        // Called from onStart, so views are looked up again and a new FSGImageLoader is made on
        // each start.
        this.likeToolbar = (Toolbar)this.findViewById(R.id.likeToolbar);
        this.navigationTitleLabel = (TextView)this.findViewById(R.id.navigationTitleLabel);
        this.likeButton = (Button)this.findViewById(R.id.likeButton);
        this.likeTableView = (ListView)this.findViewById(R.id.likeTableView);
        this.numberOfLikesLabel = (TextView)this.findViewById(R.id.numberOfLikesLabel);
        this.fsgImageLoader = new FSGImageLoader();
        this.fsgImageLoader.context = (this.getApplicationContext());
        // tokenID is already set by onCreate here, since onCreate runs before onStart.
        this.fsgImageLoader.tokenID = (this.tokenID);

    }

    @Override public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Portrait is requested only on portrait-only builds and never on API 26.
        if (this.getResources().getBoolean(R.bool.portrait_only)) {
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getResources().getBoolean(R.bool.portrait_only) && Build.VERSION
                .SDK_INT != Build.VERSION_CODES.O) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // requestWindowFeature must come before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.like_popover_view_controller);
        // Touches outside the window do not dismiss the popover.
        this.setFinishOnTouchOutside(false);
        // Portrait-only devices get a full-screen window; others get a window as wide as its
        // content and full height.
        if (this.getResources().getBoolean(R.bool.portrait_only)) {
            this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        } else {
            this.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }

        Intent intent = this.getIntent();
        // Defaults when an extra is absent: color 0, post id -1 and like type 1.
        this.colorTheme = intent.getIntExtra("ColorTheme", 0);
        this.tokenID = intent.getStringExtra("TokenID");
        this.whichPostID = intent.getIntExtra("WhichPostID", -1);
        this.likeType = intent.getIntExtra("LikeType", 1);
    }

    public void onStart() {
        super.onStart();
        this.initViews();
        this.hasUserLikedYet = false;
        this.needsToUpdate = false;
        // The button stays hidden until the first post reply shows whether the user is already
        // listed.
        this.likeButton.setVisibility(View.INVISIBLE);
        this.likeToolbar.setBackgroundColor(this.colorTheme);
        this.likeArray = new JSONArray();
        // The adapter starts on an empty array, so the labels below show a zero count until the
        // post reply arrives.
        this.likePopoverViewControllerAdapter = new LikePopoverViewControllerAdapter(this, this
                .likeArray, this.colorTheme, this.fsgImageLoader, this.tokenID);
        this.likeTableView.setAdapter(this.likePopoverViewControllerAdapter);
        switch (this.likeType) {
            case 1:
                this.navigationTitleLabel.setText("Likes");
                this.numberOfLikesLabel.setText("" + this.likeArray.length() + " like " +
                        "this");
                break;
            case 2:
                this.navigationTitleLabel.setText("Prayers");
                this.likeButton.setText("Pray");
                this.numberOfLikesLabel.setText(String.valueOf(this.likeArray.length()));
                break;
            default:
                this.navigationTitleLabel.setText("Likes");
                this.numberOfLikesLabel.setText("" + this.likeArray.length() + " like " +
                        "this");
        }

        // Both requests run at once; a post reply that arrives before the id cannot match the
        // user, which is why the id reply fetches the post again.
        this.updateUserIDEnc();
        this.updatePostLikes();
    }

    public void updateUserIDEnc() {
        Service1 service = new Service1();
        service.eventHandler = this;
        try {
            // The reply arrives in FensaLioFinished as "GetUserIDEnc"; exceptions thrown while
            // sending are only printed.
            service.GetUserIDEncAsync(this.tokenID);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updatePostLikes() {
        // The adapter keeps showing the previous array until the reply calls setMenuItems.
        this.likeArray = new JSONArray();
        ServiceData data = new ServiceData();
        data.eventHandler = this;
        try {
            data.GetBlogPostAsync(this.tokenID, this.whichPostID, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns 1 only on phone layouts when the bitmap's width/height ratio is within 30% of the
     * requested ratio, else 0; a 16:9 request (1.778) with a 1600x1000 bitmap (1.6) differs by
     * 0.1, giving 1 on a phone.
     */
    public int imageRatioTestingWithImageView(Integer responseRatioWidth,
                                              Integer responseRatioHeight, BitmapFactory.Options
                                                      imageOptions) {
        Float imageViewRatio = (float)0;
        Float bitmapRatio = (float)0;
        Integer bitmapHeight;
        Integer bitmapWidth;
        bitmapHeight = imageOptions.outHeight;
        bitmapWidth = imageOptions.outWidth;

        try {
            imageViewRatio = ((float)responseRatioWidth /
                    (float)responseRatioHeight);
        } catch (ArithmeticException e) {
            imageViewRatio = 1.0F;
        }

        try {
            bitmapRatio = ((float)bitmapWidth / (float)bitmapHeight);
        } catch (ArithmeticException e) {
            bitmapRatio = 1.0F;
        }

        Float percentDifferenceInRatio = Math.abs((imageViewRatio - bitmapRatio) / imageViewRatio);
        if(this.getResources().getBoolean(R.bool.phone_view)){
            if(percentDifferenceInRatio < 0.3F)
            {
                return 1;
            }
            else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    //endregion

    //region :: Segue Management ::
    public void cancelButtonPressed(View sender) {
        // The opener is told to refresh only when the user added an entry during this visit.
        if(this.needsToUpdate) {
            Intent intent = new Intent("Delegate_LikePopoverDelegateMethod");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            finish();
        }
        else {
            finish();
        }
    }

    public void likeButtonPressed(View sender) {
        this.needsToUpdate = true;
        // Hiding the button at once stops a second tap while the request runs; the post reply
        // shows it again only if the user is not listed.
        this.likeButton.setVisibility(View.INVISIBLE);
        ServiceData data = new ServiceData();
        data.eventHandler = this;

        try {
            // The "AddPostComments" reply triggers a new fetch, which puts the new entry into the
            // list.
            data.AddPostCommentsAsync(this.tokenID, this.whichPostID, true, 48, true, 3, true,
                    "", "", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void FensaLioStartedRequest() {

    }

    public void FensaLioEndedRequest() {

    }

    public void FensaLioFinishedWithException(Exception ex) {

    }

    //region Service Data Delegation
    public void FensaLioFinished(String methodName, Object Data) {
        JSONObject blogPost;

        if(methodName.equalsIgnoreCase("GetUserIDEnc")) {
            if (Data != null) {
                // A non-null reply is kept as the user's id, and the post is fetched again so
                // hasUserLikedYet can be worked out with it.
                this.userIDEnc = (String)Data;
                this.updatePostLikes();
            }
        } else if (methodName.equalsIgnoreCase("GetBlogPost")){
            // Empty defaults mean a null reply, "-1", an empty string or unparsable JSON all give
            // no Comments, leaving the empty array set by updatePostLikes.
            blogPost = new JSONObject();
            JSONArray tempLikes = new JSONArray();
            if(Data != null){
                String blogPostResults = (String)Data;
                if(!blogPostResults.equalsIgnoreCase("-1") && blogPostResults.length() != 0){
                    // Entities are decoded before parsing so escaped quotes and brackets reach the
                    // JSON parser as real characters.
                    blogPostResults = this.stringByUnescapingXML(blogPostResults);
                    try {
                        blogPost = new JSONObject(blogPostResults);
                    } catch (JSONException e) {
                        //Keep empty
                    }
                }
            }

            JSONArray myComments = blogPost.optJSONArray("Comments");
            if(myComments != null && myComments.length() > 0){
                for (int i = 0; i < myComments.length(); i++) {
                    try {
                        JSONObject likeComment = myComments.optJSONObject(i);

                        // Only comments with PostType 3 count; others in the post are skipped.
                        if(likeComment.optInt("PostType", 0) == 3) {
                            // A comment without UserIDEncrypted is compared as "-2"; while
                            // userIDEnc is still null, equalsIgnoreCase returns false, so no entry
                            // is taken as the user's.
                            if(likeComment.optString("UserIDEncrypted","-2").equalsIgnoreCase(this.userIDEnc)) {
                                this.hasUserLikedYet = true;
                            }
                            tempLikes.put(myComments.getJSONObject(i));
                        }
                    }
                    catch (JSONException e){
                        //Keep empty.
                    }

                }
                // likeArray is replaced only when the post has comments; otherwise it stays the
                // empty array from updatePostLikes.
                this.likeArray = tempLikes;
            }

            if(this.hasUserLikedYet){
                this.likeButton.setVisibility(View.INVISIBLE);
            }
            else{
                this.likeButton.setVisibility(View.VISIBLE);
            }
            //===> Update numberOfLikesLabel
            switch (likeType){
                case 1:{
                    //Like
                    if(this.hasUserLikedYet){
                        // With the user listed, one entry reads "You like this"; four entries read
                        // "You and 3 like this".
                        if(this.likeArray.length() == 1){
                            this.numberOfLikesLabel.setText("You like this");
                        }
                        else {
                            this.numberOfLikesLabel.setText("You and " + (this.likeArray.length() - 1) + " like this");
                        }
                    }
                    else{
                        this.numberOfLikesLabel.setText(this.likeArray.length() + " like this");
                    }
                    break;
                }

                case 2:{
                    //Prayer
                    this.navigationTitleLabel.setText("Prayers");
                    this.likeButton.setText("Pray");
                    if(this.hasUserLikedYet){
                        if(this.likeArray.length() == 1){
                            this.numberOfLikesLabel.setText("You are praying");
                        }
                        else {
                            // With the user listed among five entries, this reads "You and 4
                            // praying".
                            this.numberOfLikesLabel.setText("You and " + (this.likeArray.length() - 1) + "  praying");
                        }
                    }
                    else{
                        this.numberOfLikesLabel.setText(this.likeArray.length() + " praying");
                    }
                    break;
                }

                default:{
                    if(this.hasUserLikedYet){
                        if(this.likeArray.length() == 1){
                            this.numberOfLikesLabel.setText("You like this");
                        }
                        else {
                            this.numberOfLikesLabel.setText("You and " + (this.likeArray.length() - 1) + " like this");
                        }
                    }
                    else{
                        this.numberOfLikesLabel.setText(this.likeArray.length() + " like this");
                    }
                    break;
                }
            }

            // The adapter is given the new array before notifyDataSetChanged, so the list redraws
            // from the current data.
            this.likePopoverViewControllerAdapter.setMenuItems(this.likeArray);
            this.likePopoverViewControllerAdapter.notifyDataSetChanged();
            // Scrolls so the last entry in the list is selected and visible.
            this.commentTableViewScrollToEnd();
        }else if (methodName.equalsIgnoreCase("AddPostComments")) {
                    // After an add, the post is fetched again so the list and count include the
                    // new entry.
                    this.updatePostLikes();

        }

    }
    //endregion

    //region :: Text Processing ::
    public String stringByEscapingXML(String xmlString) {
        // The ampersand is replaced first so the entities added after it are not escaped twice; it
        // becomes "&amp" with no semicolon, which the "&amp;?" pattern in stringByUnescapingXML
        // also accepts. Double quotes are left as they are.
        xmlString = xmlString.replace("&", "&amp");
        xmlString = xmlString.replace("\'", "&apos;");
        xmlString = xmlString.replace("<", "&lt;");
        xmlString = xmlString.replace(">", "&gt;");
        return xmlString;
    }

    public String stringByUnescapingXML(String xmlString) {
        // Reverses stringByEscapingXML, and also turns &quot; back into a double quote.
        xmlString = xmlString.replace("&quot;", "\"");
        xmlString = xmlString.replace("&apos;", "\'");
        xmlString = xmlString.replace("&lt;", "<");
        xmlString = xmlString.replace("&gt;", ">");
        // Ampersands are restored last, so "&amp;lt;" becomes the text "&lt;" instead of "<".
        xmlString = xmlString.replaceAll("&amp;?", "&");
        return xmlString;
    }

    public String getFullNameWithFirstNam(String firstName, String lastName) {
        // Joins as last name, apostrophe, first name: ("First", "Last") gives "Last'First".
        String fullName = lastName + "\'" + firstName;
        return fullName;
    }

    public String getFirstNameWithFullName(String fullName) {
        String firstName = "";
        // Expects "Last, First": the second comma-separated piece, trimmed, is the first name, so
        // "Last, First" gives "First" and a string without a comma gives "".
        List<String> textNameArray = Arrays.asList(fullName.split(","));
        if (textNameArray.size() > 1) {
            firstName = textNameArray.get(1);
            firstName = this.stringByTrimmingLeadingWhitespaceFromString(firstName);
        }

        return firstName;
    }

    public String stringByTrimmingLeadingWhitespaceFromString(String target) {
        // trim removes whitespace at both ends, not only the start.
        String trimmed = target.trim();
        return trimmed;
    }

    public String getLastNameWithFullName(String fullName) {
        String lastName = "";
        // The first comma-separated piece, untrimmed, is the last name: "Last, First" gives
        // "Last", and a string with no comma is returned whole.
        List<String> textNameArray = Arrays.asList(fullName.split(","));
        if (textNameArray.size() > 0) {
            lastName = textNameArray.get(0);
        }

        return lastName;
    }
    //endregion

    public void commentTableViewScrollToEnd() {
        // Selects the last row so the newest entries are in view after each refresh.
        likeTableView.setSelection(likeTableView.getCount() - 1);

    }
}
