/*
 * Shows one message conversation, loads it from the FensaLio web service in pages and sends new
 * messages to it. Intent extras read in onCreate give the token, the partner and an optional
 * proxy; whenever the proxy ID is non-empty, every request goes to it instead of the partner ID.
 * onStart builds the views and calls startLoading, which asks for the first 10 messages. Scrolling
 * to the end asks for 5 more from the current count. Sending calls AddMessageAsync, and its reply
 * clears the list and reloads the first 10. Each reply arrives in FensaLioFinished, which updates
 * messagingMutableArray and the adapter. The isLoading, isSaving and areThereMoreBlogObjects flags
 * stop requests from overlapping.
 */
package com.renvino.connectandroidclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.FensaLio.WebServices.ServiceData.IFensaLioEvents;
import com.FensaLio.WebServices.ServiceData.ServiceData;
import com.renvino.connectandroidclient.FSG.FSGImageLoader;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as its own web service event handler: every ServiceData created here gets this as
 * eventHandler, so all replies return to the FensaLio callbacks below.
 */
public class MessagingViewController extends Activity implements IFensaLioEvents, SwipeRefreshLayout.OnRefreshListener{

    /**
     * Passed with every service request and to the image loader.
     */
    String tokenID;
    Toolbar topToolbar;
    TextView messagingLabel;
    Button messagingSendButton;
    TextView messagingTextView;

    /**
     * Color read from the intent, 0 when the extra is missing; onStart paints the toolbar and the
     * bottom bar with it.
     */
    int colorTheme;

    LinearLayout loadingLayout;
    ProgressBar loadingSpinner;

    FSGImageLoader fsgImageLoader;

    GridView messagingTableView;
    MessagingViewControllerAdapter messagingViewControllerAdapter;

    /**
     * Index of the last visible row, refreshed on every scroll event and compared with the list
     * length in isScrollCompleted.
     */
    int currentLastPosition;
    int currentScrollState;

    /**
     * Cleared when a GetMessageStream reply brings no rows, which stops paging; set again before
     * every reload from offset 0.
     */
    boolean areThereMoreBlogObjects;
    /**
     * Set while a message page is being fetched; it blocks a second page request and keeps the
     * refreshing runnable polling.
     */
    boolean isLoading;
    boolean isSaving;

    /**
     * Count of loaded messages, used as the offset of the next page request.
     */
    int numberOfBlogObjects;
    /**
     * Loaded messages in display order; it is replaced, not just appended to, on reload and when
     * unread messages arrive.
     */
    JSONArray messagingMutableArray;

    SwipeRefreshLayout swipeLayout;
    private Handler handler;

    String userNamePartnerText;
    String secretaryName;
    String messageConversationUserIDEnc;

    TextView messagingNameLabel;
    /**
     * A non-empty proxyMessageConversationUserIDEnc routes every request to the proxy; both extras
     * must be present, because their length() is called without a null check.
     */
    String proxyUserNamePartnerText;
    String proxyMessageConversationUserIDEnc;

    LinearLayout bottomView;
    ProgressBar bottomLoadingSpinner;

    /**
     * Must run before any method that touches the views or the handler; onStart calls it first.
     */
    private void initViews() {
        messagingTableView = (GridView) findViewById(R.id.messagingTableView);
        messagingNameLabel = (TextView) findViewById(R.id.messagingNameLabel);
        messagingSendButton = (Button) findViewById(R.id.messagingSendButton);
        messagingLabel = (TextView) findViewById(R.id.messagingLabel);
        messagingTextView = (TextView) findViewById(R.id.messagingTextView);
        loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
        loadingSpinner = (ProgressBar) findViewById(R.id.loadingSpinner);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.black);
        // new Handler() binds to the calling thread's Looper, here the main thread, so the
        // refreshing runnable runs where it can change views.
        handler = new Handler();
        topToolbar = (Toolbar) findViewById(R.id.topToolbar);
        bottomView = (LinearLayout) findViewById(R.id.bottomView);
        bottomLoadingSpinner = (ProgressBar) findViewById(R.id.bottomLoadingSpinner);
    }

    /**
     * Called on a swipe down: reloads from the first page and keeps the indicator spinning until
     * isLoading drops.
     */
    @Override
    public void onRefresh() {
        isLoading = true;
        refresh();
        // Starts the polling loop in refreshing; its first check runs once the main thread is
        // free.
        handler.post(refreshing);
    }

    public void refresh(){
        refreshScrollView();
    }

    /**
     * Empties the list and asks for the first 10 messages again, so a reload replaces the list
     * rather than adding to it.
     */
    public void refreshScrollView(){
        messagingMutableArray = new JSONArray();
        areThereMoreBlogObjects = true;
        // The proxy ID wins whenever it is non-empty; the same choice is made in
        // isScrollCompleted, grabNewMessages, sendButtonPressed and the AddMessage reply.
        if(proxyMessageConversationUserIDEnc.length() > 0){
            getMessageStreamWithToken(tokenID , proxyMessageConversationUserIDEnc ,0 , 10);
        }else{
            getMessageStreamWithToken(tokenID , messageConversationUserIDEnc ,0 , 10);
        }
        // With a proxy, the label names both the unavailable partner and the proxy, each rebuilt
        // as "First Last" from a "Last, First" string.
        if(proxyUserNamePartnerText.length() > 0){
            messagingLabel.setText(stringWithoutParentheses(getFirstNameWithFullName(userNamePartnerText) + " " + getLastNameWithFullName(userNamePartnerText) + " is currently unavailable. His/Her messages are currently being taken by " + getFirstNameWithFullName(proxyUserNamePartnerText) + " " + getLastNameWithFullName(proxyUserNamePartnerText)));
            messagingNameLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the bottom spinner and sends an asynchronous page request of maximumObjectsToReturn
     * messages starting at numberOfBlogObjects; the reply comes back as "GetMessageStream" in
     * FensaLioFinished.
     */
    public void getMessageStreamWithToken(String token , String proxyMessageConversationUserIDEnc , int numberOfBlogObjects , int maximumObjectsToReturn) {
        isLoading = true;
        bottomLoadingSpinner.setProgress(0);
        bottomLoadingSpinner.setVisibility(View.VISIBLE);
        // A request goes out only while more messages are expected; both reload paths set the flag
        // to true just before calling.
        if(areThereMoreBlogObjects) {
            ServiceData serviceData = new ServiceData();
            serviceData.eventHandler = this;
            try {
                serviceData.GetMessageStreamAsync(token, proxyMessageConversationUserIDEnc, numberOfBlogObjects, true, maximumObjectsToReturn, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Keeps the swipe refresh indicator visible until loading has finished
    private final Runnable refreshing = new Runnable(){
        @Override
        public void run(){
            try {
                if(isLoading){
                    // Checked again every 1000 ms. Only stopLoading, the GetMessageStream
                    // branch of FensaLioFinished and FensaLioFinishedWithException set isLoading
                    // to false.
                    handler.postDelayed(this, 1000);
                }else{
                    // Loading has ended, so the swipe indicator stops and the loop ends because
                    // nothing is posted again.
                    swipeLayout.setRefreshing(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * When the portrait_only resource is true, the screen is locked to portrait again after a
     * change, except on API level 26, where nothing is requested; the landscape and portrait
     * branches do nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {

            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            }
        }
    }

    /**
     * Reads the intent extras that onStart and every request depend on, so it must finish before
     * onStart runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {

            } else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O){

            }else{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Must come before setContentView, because Android allows window features only before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.messaging_view_controller);
        setFinishOnTouchOutside(false);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        Intent myintent = getIntent();

        // Missing string extras become null, and later length() calls on them then throw.
        colorTheme = myintent.getIntExtra("ColorTheme", 0);
        tokenID = myintent.getStringExtra("TokenID");
        messageConversationUserIDEnc = myintent.getStringExtra("MessageConversationUserIDEnc");
        userNamePartnerText = myintent.getStringExtra("UserNamePartnerText");
        secretaryName = myintent.getStringExtra("SecretaryName");
        proxyUserNamePartnerText = myintent.getStringExtra("ProxyUserNamePartnerText");
        proxyMessageConversationUserIDEnc = myintent.getStringExtra("ProxyMessageConversationUserIDEnc");

        isSaving = false;
        messagingMutableArray = new JSONArray();

        // Turns "Last, First" into "First Last", for example "Doe, Jane" becomes "Jane Doe"; with
        // no comma, "Doe" becomes " Doe".
        userNamePartnerText = getFirstNameWithFullName(userNamePartnerText) + " " + getLastNameWithFullName(userNamePartnerText);

        if(messagingMutableArray.length() > 0){
            messagingViewControllerAdapter.setBlogObjectsMutableArray(messagingMutableArray);
            messagingViewControllerAdapter.notifyDataSetChanged();
            messagingTableView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Builds the screen on every start: views, image loader, paging state, first load, scroll
     * listener and adapter, in that order.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Looks up the views that every later step uses.
        initViews();

        fsgImageLoader = new FSGImageLoader();
        fsgImageLoader.context = getApplicationContext();
        fsgImageLoader.tokenID = tokenID;

        // Paging starts again from offset 0 with more messages expected.
        numberOfBlogObjects = 0;
        areThereMoreBlogObjects = true;

        if(userNamePartnerText.length() > 0){
            messagingNameLabel.setText("Contact Staff: " + userNamePartnerText);
        }

        topToolbar.setBackgroundColor(colorTheme);

        bottomView.setBackgroundColor(colorTheme);

        messagingTableView.setVisibility(View.VISIBLE);

        loadingSpinner.setProgress(0);
        loadingSpinner.setVisibility(View.VISIBLE);
        messagingLabel.setText("Loading Messages..please wait");
        loadingLayout.setVisibility(View.VISIBLE);

        // Sends the first page request; its reply is handled in FensaLioFinished.
        startLoading();

        // onScroll records the last visible row, and a switch to the idle state checks whether the
        // end was reached.
        messagingTableView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                currentLastPosition = messagingTableView.getLastVisiblePosition();
            }
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                currentScrollState = scrollState;
                isScrollCompleted();
            }
        });

        // The adapter gets both conversation IDs, the image loader and the token, together with
        // the current message array.
        messagingViewControllerAdapter = new MessagingViewControllerAdapter(this, messagingMutableArray, proxyMessageConversationUserIDEnc, messageConversationUserIDEnc,  fsgImageLoader, tokenID);
        messagingTableView.setAdapter(messagingViewControllerAdapter);
    }

    // Loads the next page of messages once the list has been scrolled to its end
    public void isScrollCompleted() {
        if(areThereMoreBlogObjects && messagingMutableArray.length() > 0 && currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ){
            if(messagingMutableArray.length() == currentLastPosition + 1){
                // Skips the request while another page is still loading, so one scroll cannot
                // start two overlapping fetches.
                if(!isLoading){
                    isLoading = true;
                    bottomLoadingSpinner.setProgress(0);
                    bottomLoadingSpinner.setVisibility(View.VISIBLE);

                    if(proxyMessageConversationUserIDEnc.length() > 0){
                        getMessageStreamWithToken(tokenID , proxyMessageConversationUserIDEnc , numberOfBlogObjects , 5);
                    }else{
                        getMessageStreamWithToken(tokenID , messageConversationUserIDEnc , numberOfBlogObjects , 5);
                    }
                }
            }
        }
    }

    /**
     * Shows the full-screen loading overlay and reloads the first page.
     */
    public void startLoading(){
        isLoading = true;
        loadingSpinner.setProgress(0);
        loadingLayout.setVisibility(View.VISIBLE);
        refresh();
    }

    /**
     * Ends loading: this lets the refreshing loop stop the swipe indicator, hides the overlay and
     * scrolls the list to the top.
     */
    public void stopLoading(){
        isLoading = false;
        loadingSpinner.setProgress(100);
        loadingLayout.setVisibility(View.GONE);
        messagingTableView.setScrollY(0);
    }


    /**
     * Asks for unread messages only; the reply "GetUnreadMessageStream" puts them in front of the
     * loaded list and clears isSaving.
     */
    public void grabNewMessages(){
        if(proxyMessageConversationUserIDEnc.length() > 0){
            ServiceData serviceData = new ServiceData();
            serviceData.eventHandler = this;
            try {
                serviceData.GetUnreadMessageStreamAsync(tokenID , proxyMessageConversationUserIDEnc);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            ServiceData serviceData = new ServiceData();
            serviceData.eventHandler = this;
            try {
                serviceData.GetUnreadMessageStreamAsync(tokenID , messageConversationUserIDEnc);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes both parentheses only when the whole string is whitespace followed by one
     * parenthesised group with no nested parentheses, for example "  (Doe)" becomes "  Doe"; any
     * other string is returned unchanged.
     */
    public String stringWithoutParentheses(String givenString){
        String pattern = "\\s+\\([^()]*\\)";
        Pattern r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        if(r.matcher(givenString).matches()){
            String replacedString = givenString.replace("(","");
            replacedString = replacedString.replace(")","");
            return replacedString;
        }
        return givenString;
    }

    /**
     * Returns 1 when the image's width-to-height ratio is close enough to the view's, otherwise 0;
     * the allowed relative difference is under 0.3 on phones and under 1 on tablets.
     */
    public int imageRatioTestingWithImageView(Integer imageViewWidth, Integer imageViewHeight, BitmapFactory.Options imageOption){
        Boolean valueToReturnBool = false;
        Integer valueToReturnInt = 0;
        Integer imageHeight = 0;
        Integer imageWidth = 0;
        imageHeight = imageOption.outHeight;
        imageWidth = imageOption.outWidth;

        Float ratioDifference = 0.0f;
        Float screenRatio = 1.0f;
        Float imageRatio = 1.0f;
        try{
            screenRatio = imageViewWidth.floatValue() / imageViewHeight.floatValue();
        } catch (ArithmeticException e){

        }
        try{
            imageRatio = imageWidth.floatValue() / imageHeight.floatValue();
        } catch (ArithmeticException e){

        }
        // Example: a 300x400 view gives a ratio of 0.75 and an 800x600 image gives 1.333, so the
        // difference is 0.583 / 0.75 = 0.78; a phone returns 0 and a tablet returns 1.
        ratioDifference = Math.abs((screenRatio - imageRatio) / screenRatio);

        if(getResources().getBoolean(R.bool.phone_view)){
            //For Phone
            if(ratioDifference < 0.3f){
                valueToReturnBool = true;
            }
        }else{
            //For Tablet
            if(ratioDifference < 1){
                valueToReturnBool = true;
            }
        }

        if(valueToReturnBool){
            valueToReturnInt = 1;
        }

        return valueToReturnInt;
    }

    public void closeButtonPressed(View v) {
        finish();
    }

    /**
     * Sends the typed text, but only when the text is non-empty and no send is running; the reply
     * comes back as "AddMessage".
     */
    public void sendButtonPressed(View v) {

        if(messagingTextView.getText().length() > 0){
            if(!isSaving){
                // isSaving blocks a second send until the AddMessage or GetUnreadMessageStream
                // reply, or a failed request, clears it.
                isSaving = true;

                loadingSpinner.setProgress(0);
                loadingSpinner.setVisibility(View.VISIBLE);
                messagingLabel.setText("Sending Message..please wait");
                loadingLayout.setVisibility(View.VISIBLE);

                // Through a proxy, the text is sent with the prefix "Message for <partner name>: "
                // so the proxy can tell whom it is for.
                if(proxyMessageConversationUserIDEnc.length() > 0){
                    ServiceData serviceData = new ServiceData();
                    serviceData.eventHandler = this;
                    try {
                        serviceData.AddMessageAsync(tokenID , proxyMessageConversationUserIDEnc , 1 , true, ("Message for " + userNamePartnerText + ": " + messagingTextView.getText().toString()) , "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    ServiceData serviceData = new ServiceData();
                    serviceData.eventHandler = this;
                    try {
                        serviceData.AddMessageAsync(tokenID , messageConversationUserIDEnc , 1 , true, messagingTextView.getText().toString(), "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void FensaLioStartedRequest() {
    }

    @Override
    public void FensaLioFinished(String methodName, Object Data) {
        if (methodName.equalsIgnoreCase("GetMessageStream")){
            JSONArray array = new JSONArray();

            if(Data != null){
                String result = (String) Data;
                // A null reply, "-1", an empty string or JSON that does not parse all leave the
                // array empty.
                if(!result.equalsIgnoreCase("-1") && result.length() != 0){
                    result = stringByUnescapingXML(result);
                    try {
                        array = new JSONArray(result);
                    } catch (JSONException e) {
                    }
                }
            }
            // An empty page is taken to mean the end of the conversation and stops further scroll
            // requests.
            if(array.length() > 0){
                for(int i = 0 ; i < array.length() ; i = i + 1){
                    messagingMutableArray.put(array.optJSONObject(i));
                }
                // The new count becomes the offset of the next page, for example 10 after the
                // first page and 15 after one more.
                numberOfBlogObjects = messagingMutableArray.length();
                messagingViewControllerAdapter.setBlogObjectsMutableArray(messagingMutableArray);
                messagingViewControllerAdapter.notifyDataSetChanged();
            }else {
                areThereMoreBlogObjects = false;
            }
            isLoading = false;
            bottomLoadingSpinner.setVisibility(View.GONE);
        }else if(methodName.equalsIgnoreCase("GetUnreadMessageStream")){
            JSONArray array = new JSONArray();

            if(Data != null){
                String result = (String) Data;
                if(!result.equalsIgnoreCase("-1") && result.length() != 0){
                    result = stringByUnescapingXML(result);
                    try {
                        array = new JSONArray(result);
                    } catch (JSONException e) {
                    }
                }
            }
            // Example: 2 unread messages followed by 10 loaded ones make a 12-entry list with the
            // unread ones on top.
            if(array.length() > 0){

                // New messages first, followed by the already loaded ones
                for(int i = 0 ; i < messagingMutableArray.length() ; i = i + 1){
                    try {
                        array.put(messagingMutableArray.getJSONObject(i));
                    } catch (JSONException e) {

                    }
                }

                // The merged array replaces the field, so the adapter is handed the new object.
                messagingMutableArray = array;
                messagingNameLabel.setVisibility(View.GONE);
                messagingViewControllerAdapter.setBlogObjectsMutableArray(messagingMutableArray);
                messagingViewControllerAdapter.notifyDataSetChanged();
            }
            // isLoading is not touched here; only isSaving is cleared.
            isSaving = false;
        }else if(methodName.equalsIgnoreCase("AddMessage")){
            // A false result shows the emoji dialog only below API level 23; the text stays in the
            // box so it can be edited.
            if(Data != null){
                Boolean result = (Boolean) Data;
                if(result){
                    messagingTextView.setText("");
                }else{
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        AlertDialog alertDialog = new AlertDialog.Builder(MessagingViewController.this).create();
                        alertDialog.setTitle("Message not sent");
                        alertDialog.setMessage("This Android version might not be able use newer emojis. Try removing emojis and sending again.");
                        alertDialog.show();
                    }
                }
            }
            // Whatever the result, the conversation is reloaded from the first page, using the
            // same steps as refreshScrollView.
            messagingMutableArray = new JSONArray();
            areThereMoreBlogObjects = true;

            loadingSpinner.setProgress(0);
            loadingSpinner.setVisibility(View.VISIBLE);
            messagingLabel.setText("Loading Messages..please wait");
            loadingLayout.setVisibility(View.VISIBLE);

            if(proxyMessageConversationUserIDEnc.length() > 0){
                getMessageStreamWithToken(tokenID , proxyMessageConversationUserIDEnc ,0 , 10);
            }else{
                getMessageStreamWithToken(tokenID , messageConversationUserIDEnc ,0 , 10);
            }

            if(proxyUserNamePartnerText.length() > 0){
                messagingLabel.setText(stringWithoutParentheses(getFirstNameWithFullName(userNamePartnerText) + " " + getLastNameWithFullName(userNamePartnerText) + " is currently unavailable. His/Her messages are currently being taken by " + getFirstNameWithFullName(proxyUserNamePartnerText) + " " + getLastNameWithFullName(proxyUserNamePartnerText)));
                messagingNameLabel.setVisibility(View.VISIBLE);
            }
            isSaving = false;
        }
        // Runs after every reply, so the overlay is hidden even for a method name that matches no
        // branch.
        loadingSpinner.setProgress(100);
        loadingLayout.setVisibility(View.GONE);


        // With an empty list, the overlay stays visible with the text "No messages found" and no
        // spinner. After AddMessage the list has just been cleared, so this shows until the
        // reload's reply arrives.
        if(messagingMutableArray.length() <= 0){
            messagingLabel.setText("No messages found");
            loadingSpinner.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void FensaLioFinishedWithException(Exception e) {
        // An error message that starts with "Illegal character" is taken as a sign of an
        // unsupported emoji; the dialog appears only below API level 23.
        if(e.getMessage() != null && e.getMessage().startsWith("Illegal character")){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        AlertDialog alertDialog = new AlertDialog.Builder(MessagingViewController.this).create();
                        alertDialog.setTitle("Message not sent");
                        alertDialog.setMessage("This Android version might not be able use newer emojis. Try removing emojis and sending again.");
                        alertDialog.show();
                    }
                }
            });
        }

        // Clears both flags so that sending and paging can start again and the refreshing loop
        // stops the swipe indicator.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingSpinner.setProgress(100);
                loadingLayout.setVisibility(View.GONE);
                bottomLoadingSpinner.setVisibility(View.GONE);
                isSaving = false;
                isLoading = false;
            }
        });
    }

    @Override
    public void FensaLioEndedRequest() {
    }

    /**
     * Example: "a&b<c" becomes "a&ampb&lt;c"; "&" is replaced first, so the "&" added by the later
     * replacements is not escaped again.
     */
    public String stringByEscapingXML(String givenString) {
        String immutableString = givenString;
        String mutableString = "";
        mutableString = immutableString.replace("&" , "&amp");
        mutableString = mutableString.replace("'" , "&apos;");
        mutableString = mutableString.replace("<" , "&lt;");
        mutableString = mutableString.replace(">" , "&gt;");
        return mutableString;
    }

    /**
     * Example: "&amp;lt;" becomes "&lt;" after the first step and then "<" at the "&lt;" step, so
     * doubly escaped text is decoded twice.
     */
    public String stringByUnescapingXML(String givenString) {
        String immutableString = givenString;
        String mutableString = "";
        // "&amp;" is matched first, then "&amp" without its semicolon, the form
        // stringByEscapingXML writes.
        mutableString = immutableString.replace("&amp;" , "&");
        mutableString = mutableString.replace("&amp" , "&");
        mutableString = mutableString.replace("&quot;" , "\"");
        mutableString = mutableString.replace("&apos;" , "'");
        mutableString = mutableString.replace("&lt;" , "<");
        mutableString = mutableString.replace("&gt;" , ">");
        return mutableString;
    }

    /**
     * Joins the names with an apostrophe, for example ("Doe", "Jane") gives "Jane'Doe".
     */
    public String getFullNameWithFirstNam(String lastName, String firstName){
        return (firstName + "'" + lastName);
    }

    // Full names are given as "Last, First"
    public String getFirstNameWithFullName(String fullName){
        String firstName = "";

        // Example: "Doe, Jane" splits into ["Doe", " Jane"] and gives "Jane"; "Doe" or "Doe,"
        // gives one part, so the result is "".
        List<String> myArray = Arrays.asList(fullName.split(","));

        if(myArray.size() > 1) {
            firstName = stringByTrimmingLeadingWhitespaceFromString(myArray.get(1));
        }
        return firstName;
    }

    /**
     * trim() removes whitespace at both ends, not only at the start.
     */
    public String stringByTrimmingLeadingWhitespaceFromString(String givenString){
        return givenString.trim();
    }

    public String getLastNameWithFullName(String fullName){
        String lastName = "";

        List<String> myArray = Arrays.asList(fullName.split(","));

        // The check matters for a string like ",": split drops trailing empty parts and returns no
        // elements, so "" is returned; otherwise the part before the first comma is returned
        // untrimmed.
        if(myArray.size() > 0) {
            lastName = myArray.get(0);
        }

        return lastName;
    }

}
