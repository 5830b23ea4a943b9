/*
 * Shows a pull-to-refresh, endlessly scrolling grid of blog posts, and marks a post's notification
 * as read when the post is opened. Loading starts in onStart. With no BlogID argument, the user's
 * blogs are fetched first and the first public one is chosen; otherwise refreshScrollView clears
 * the list and requests the notifications and the first ten posts. Every reply from the Service1
 * and ServiceData clients comes back through FensaLioFinished, which appends pages, rebuilds the
 * per-post notification map and pushes both into FeedViewControllerAdapter. The isLoading flag is
 * shared by the paging check, the swipe spinner poller and the reply handlers.
 */
package com.renvino.connectandroidclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.FensaLio.WebServices.Service1.IFensaLioEvents;
import com.FensaLio.WebServices.Service1.Service1;
import com.FensaLio.WebServices.ServiceData.ServiceData;
import com.renvino.connectandroidclient.FSG.FSGImageLoader;
import com.renvino.connectandroidclient.FSG.FSGUtil;
import com.renvino.connectandroidclient.Popovers.AddCommentPopoverViewController;
import com.renvino.connectandroidclient.Popovers.LikePopoverViewController;
import com.renvino.connectandroidclient.PostDesigners.PostEditorStartViewController;

import java.io.File;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that shows a paged grid of blog posts. It fetches posts and notifications through the
 * Service1 and ServiceData callbacks and opens popovers for likes and comments. All service
 * replies arrive in FensaLioFinished and are dispatched by method name.
 */
public class FeedViewController extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, IFensaLioEvents, com.FensaLio.WebServices.ServiceData.IFensaLioEvents {

    /**
     * Last scroll state reported by the grid; paging only starts when this is SCROLL_STATE_IDLE.
     */
    int currentScrollState;
    /**
     * Index of the last visible grid cell, updated on every onScroll callback and compared with
     * the list length in isScrollCompleted.
     */
    int currentLastPosition;
    SwipeRefreshLayout swipeLayout;
    private Handler handler;
    GridView feedCollectionView;
    /**
     * True while a request is outstanding; it blocks extra page requests and keeps the refreshing
     * runnable polling.
     */
    boolean isLoading;
    ProgressBar bottomLoadingSpinner;
    LinearLayout loadingLayout;
    ProgressBar loadingSpinner;
    int colorTheme;
    String tokenID;
    String userIDEnc;
    JSONArray orgFeaturesMutableArray;
    JSONArray userOrgBlogsMutableArray;
    JSONObject blogLookupMutableDictionary;
    JSONObject sortedNotificationsMutableDictionary;
    int currentShadowColor;
    TextView noPostsFoundLabel;
    FeedViewControllerAdapter feedViewControllerAdapter;
    Button editDeleteBarButtonItem;
    /**
     * A blogID of 0, the default when the BlogID argument is absent, makes onStart look up the
     * first public blog instead of loading directly.
     */
    double blogID;    String blogTitle;    int notificationID;
    JSONObject coverDictionary;
    ImageView coverImageView;

    /**
     * Posts loaded so far, in server order; refreshScrollView replaces it with an empty array and
     * each GetBlogFeed reply appends to it.
     */
    JSONArray blogObjectsMutableArray;

    /**
     * Cleared when a GetBlogFeed reply holds no posts, which stops further paging until
     * refreshScrollView sets it again.
     */
    boolean areThereMoreBlogObjects;
    /**
     * Count of loaded posts, used as the start row of the next page request.
     */
    int numberOfBlogObjects;

    FSGImageLoader fsgImageLoader;
    FSGUtil fsgUtil;

    JSONArray notificationsMutableArray;

    /**
     * Set to 1 in onCreate; grid taps only open a post when it is 1.
     */
    int postMode;

    /**
     * Registered for four actions in setupLocalBroadcasts, but only the comment and like actions
     * lead to a reload here, which scrolls to the top and restarts loading from the first page.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equalsIgnoreCase("Delegate_AddCommentDelegateMethod")) {
                feedCollectionView.setScrollY(0);
                startLoading();
                feedViewControllerAdapter.notifyDataSetChanged();
            } else if (action.equalsIgnoreCase("Delegate_LikePopoverDelegateMethod")) {
                feedCollectionView.setScrollY(0);
                startLoading();
                feedViewControllerAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Looks up the views from the inflated layout, so it can only run once getView() is non-null,
     * which is why onStart calls it rather than onCreate.
     */
    private void initViews() {
        feedCollectionView = (GridView) getView().findViewById(R.id.feedCollectionView);
        loadingLayout = (LinearLayout) getView().findViewById(R.id.loadingLayout);
        loadingSpinner = (ProgressBar) getView().findViewById(R.id.loadingSpinner);
        swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.black);
        // new Handler
        handler = new Handler();
        coverImageView = (ImageView) getView().findViewById(R.id.coverImageView);
        bottomLoadingSpinner = (ProgressBar) getView().findViewById(R.id.bottomLoadingSpinner);
        noPostsFoundLabel = (TextView) getView().findViewById(R.id.noPostsFoundLabel);

        //INIT FSGImageLoader
        fsgImageLoader = new FSGImageLoader();
        if (getActivity() != null) {
            fsgImageLoader.context = getActivity().getApplicationContext();
        }
        // The image loader is rebuilt here, replacing the one made in onCreate, and the adapter
        // built later in onStart receives this instance.
        fsgImageLoader.tokenID = tokenID;

        fsgUtil = new FSGUtil();
    }


    public void onResume() {
        super.onResume();
    }

    /**
     * Requests the next page when the grid has come to rest with the last loaded post visible.
     * Example: with 10 posts loaded and the last visible index at 9, 10 equals 9 + 1, so rows
     * starting at 10 are requested five at a time. Nothing happens while a request is pending,
     * when the list is empty, or after an empty page has ended paging.
     */
    public void isScrollCompleted() {
        /*** In this way I detect if there's been a scroll which has completed ***/
        /*** do the next scroll - this is neccesary so we can indicate that the GridView is still loading
         getting more content.  Displays a cell to indicate that is loading more content ***/
        if ((areThereMoreBlogObjects) && (blogObjectsMutableArray.length() > 0)) {
            if (this.currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (blogObjectsMutableArray.length() == (currentLastPosition + 1)) {
                    if (!isLoading) {
                        isLoading = true;
                        // do the work
                        bottomLoadingSpinner.setProgress(0);
                        // The bottom spinner is hidden again by the GetBlogFeed reply or by
                        // FensaLioFinishedWithException.
                        bottomLoadingSpinner.setVisibility(View.VISIBLE);
                        // numberOfBlogObjects is the count of posts already held, so the next page
                        // begins right after them.
                        getBlogFeedWithTokenID(tokenID, numberOfBlogObjects, 5, null);
                    }
                }
            }
        }
    }

    /**
     * A postID of -1 means the tapped post had no PostID, and no audit call is made.
     */
    public void auditOpenBlogPostWithToken(String tokenID, int postID) {
        if (postID != -1) {
            Service1 service = new Service1();
            service.eventHandler = this;
            try {
                service.AuditOpenBlogPostAsync(tokenID, postID, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Views are looked up again and paging state is reset on each start, so the feed reloads
        // whenever the fragment starts again.
        initViews();
        // A fresh map is needed before the adapter is built below, because the adapter is handed
        // this object.
        sortedNotificationsMutableDictionary = new JSONObject();
        getAndDisplayCoverImage();
        numberOfBlogObjects = 0;
        areThereMoreBlogObjects = true;
        // Either path ends in refreshScrollView; with no blog given, the GetUserOrgBlogs reply
        // picks the blog and then calls startLoading.
        if (blogID == 0) {
            getFirstBlogFound();
        } else if (blogID != 0) {
            startLoading();
        }
        // The listener only records positions and state; the paging decision is made in
        // isScrollCompleted each time the scroll state changes.
        feedCollectionView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                //Current last position
                currentLastPosition = feedCollectionView.getLastVisiblePosition();
            }
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                //Current scroll state
                currentScrollState = i;
                // do the next scroll
                isScrollCompleted();
            }
        });
        // Tapping a post clears its notification, records the open on the server and launches
        // AnyPostViewController with the post's fields.
        feedCollectionView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                //Public or private
                if (postMode == 1) {
                    //Public post
                    JSONObject currentBlogObjectDictionary = blogObjectsMutableArray.optJSONObject(position);
                    // Positions past the loaded posts give null and the tap is ignored.
                    if (currentBlogObjectDictionary == null) {
                        return;
                    }
                    // -1 marks a post without a PostID, which auditOpenBlogPostWithToken then
                    // skips.
                    int postID = currentBlogObjectDictionary.optInt("PostID", -1);
                    final JSONArray arrayOfImageGUIDS = currentBlogObjectDictionary.optJSONArray("Images");
                    final String linkURLString = currentBlogObjectDictionary.optString("PostURL");
                    final String videoGUID;
                    double postType = currentBlogObjectDictionary.optDouble("PostType");
                    final String postTitle = currentBlogObjectDictionary.optString("PostTitle");
                    final double blogID = currentBlogObjectDictionary.optDouble("BlogID");
                    // PostContent holds a nested JSON string; if it does not parse, the empty
                    // object stays and the summary and video GUID come out as empty strings.
                    final String postContent = currentBlogObjectDictionary.optString("PostContent");
                    JSONObject currentPostContentDictionary = new JSONObject();
                    try {
                        currentPostContentDictionary = new JSONObject(postContent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    final String summaryString;
                    String tempString = currentPostContentDictionary.optString("PostSummary");
                    if (tempString != null) {
                        summaryString = currentPostContentDictionary.optString("PostSummary");
                    } else {
                        summaryString = null;
                    }
                    String tempString2 = currentPostContentDictionary.optString("PostVideoGUID");
                    if (tempString2 != null) {
                        videoGUID = currentPostContentDictionary.optString("PostVideoGUID");
                    } else {
                        videoGUID = null;
                    }
                    final String attachmentGUID2;
                    // opt is used here instead of optString so that a missing attachment gives a
                    // null extra rather than an empty string.
                    Object tempString3 = currentPostContentDictionary.opt("PostAttachmentGUID");
                    if (tempString3 != null) {
                        attachmentGUID2 = currentPostContentDictionary.optString("PostAttachmentGUID");
                    } else {
                        attachmentGUID2 = null;
                    }
                    JSONObject currentGroupFeatureDictionary = new JSONObject();
                    // String.valueOf on a double gives text such as "12.0", so the lookup only
                    // matches keys written in that form.
                    JSONObject currentBlogDictionary = blogLookupMutableDictionary.optJSONObject(String.valueOf(blogID));
                    String tempString4 = currentBlogDictionary.optString("GroupFeatureData");
                    if (tempString4 != null) {
                        try {
                            currentGroupFeatureDictionary = new JSONObject(currentBlogDictionary.optString("GroupFeatureData"));
                        } catch (JSONException e) {

                            e.printStackTrace();
                        }
                    }
                    if ((currentGroupFeatureDictionary.opt("SocialType") == "Prayer"
                            || currentGroupFeatureDictionary.optString("SocialType") == "Social")
                            && currentGroupFeatureDictionary.optString("SocialType") != "Prayer") {
                        //ToDo Show shape
                        JSONObject referringPersonData = blogObjectsMutableArray.optJSONObject(position);
                        final String referringUserIDEnc = currentBlogObjectDictionary.optString("UserIDEncrypted");
                    }
                    //Audit the open blog post
                    auditOpenBlogPostWithToken(tokenID, postID);
                    //Clear notification(s)
                    if (sortedNotificationsMutableDictionary.optJSONObject(String.valueOf(postID)) != null) {
                        // Status 1 or 2 is changed to 3 both on the server and in the local map,
                        // so the adapter redraws the cell without waiting for a new notifications
                        // reply; any other status is left as it is.
                        JSONObject currentNotificationDictionary = sortedNotificationsMutableDictionary.optJSONObject(String.valueOf(postID));
                        int notificationStatus = currentNotificationDictionary.optInt("NotificationStatus");
                        int notificationID = currentNotificationDictionary.optInt("NotificationID");
                        if (notificationStatus == 1) {
                            changeNotificationStatusWithTokenID(tokenID, notificationID, 3);
                            try {
                                currentNotificationDictionary.put("NotificationStatus", 3);
                            } catch (JSONException e) {

                            }
                            try {
                                // Putting the same object back under the same key keeps the map
                                // pointing at the updated entry.
                                sortedNotificationsMutableDictionary.put(String.valueOf(postID), currentNotificationDictionary);
                            } catch (JSONException e) {

                            }
                            feedViewControllerAdapter.notifyDataSetChanged();
                        } else if (notificationStatus == 2) {
                            changeNotificationStatusWithTokenID(tokenID, notificationID, 3);
                            try {
                                currentNotificationDictionary.put("NotificationStatus", 3);
                            } catch (JSONException e) {

                            }
                            try {
                                sortedNotificationsMutableDictionary.put(String.valueOf(postID), currentNotificationDictionary);
                            } catch (JSONException e) {

                            }
                            feedViewControllerAdapter.notifyDataSetChanged();
                        }
                    }
                    int blogType = new Double(postType).intValue();
                    Intent intent = new Intent(getActivity(), AnyPostViewController.class);
                    intent.putExtra("ColorTheme", colorTheme);
                    intent.putExtra("TokenID", tokenID);
                    intent.putExtra("AttachmentGUID", attachmentGUID2);
                    intent.putExtra("LinkURLString", linkURLString);
                    intent.putExtra("PostTitle", postTitle);
                    intent.putExtra("PostVideoGUID", videoGUID);
                    // An absent summary is sent as an empty string instead of a null extra.
                    if (summaryString != null) {
                        intent.putExtra("SummaryString", summaryString);
                    } else {
                        intent.putExtra("SummaryString", "");
                    }
                    // The image GUID list is passed as JSON text, falling back to "[]" when the
                    // post has no Images array.
                    intent.putExtra("ArrayOfImageGUIDS", arrayOfImageGUIDS != null ? arrayOfImageGUIDS.toString() : "[]");

                    startActivity(intent);
                }
            }
        });

        // The adapter shares the notifications and blog lookup objects held here. Because
        // refreshScrollView replaces blogObjectsMutableArray and
        // sortedNotificationsMutableDictionary, the new objects are handed to the adapter again in
        // FensaLioFinished.
        feedViewControllerAdapter = new FeedViewControllerAdapter(getActivity(), blogObjectsMutableArray, fsgImageLoader, new BtnClickListenerLike() {
            // Finds the tapped post's row from the PostID stored in the button's tag, then reads
            // its blog's GroupFeatureData to choose the like type. A SocialType of "Prayer",
            // compared without case, gives LikeType 2. Anything else gives LikeType 1, including
            // no matching row or unparsable feature data.
            @Override
            public void addLike(View v) {
                // The tag is expected to hold the PostID as an Integer; any other tag type throws
                // ClassCastException.
                int whichPostID = (int) v.getTag();
                JSONObject blogDictionary = new JSONObject();
                int row = -1;
                for (int i = 0; i < blogObjectsMutableArray.length(); i++) {
                    JSONObject currentDictionary = blogObjectsMutableArray.optJSONObject(i);
                    int currentPostID = currentDictionary.optInt("PostID");
                    if (whichPostID == currentPostID) {
                        row = i;
                        break;
                    }
                }
                if (row != -1) {
                    // BlogID is read with optInt and widened, so the key is built as "12.0" even
                    // when the stored value was 12.
                    double blogID = blogObjectsMutableArray.optJSONObject(row).optInt("BlogID");
                    JSONObject blogFeatureData = blogLookupMutableDictionary.optJSONObject(String.valueOf(blogID));
                    if (blogFeatureData.optString("GroupFeatureData") != null) {
                        try {
                            blogDictionary = new JSONObject(blogFeatureData.optString("GroupFeatureData"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Intent intent = new Intent(getActivity(), LikePopoverViewController.class);
                intent.putExtra("ColorTheme", colorTheme);
                intent.putExtra("TokenID", tokenID);
                intent.putExtra("WhichPostID", whichPostID);
                if (blogDictionary.optString("SocialType", "").equalsIgnoreCase("Prayer")) {
                    intent.putExtra("LikeType", 2);
                } else {
                    intent.putExtra("LikeType", 1);
                }
                startActivity(intent);
            }
        }, new BtnClickListenerComment() {
            // Opens the comment popover for the post whose ID is in the button's Integer tag. A
            // later Delegate_AddCommentDelegateMethod broadcast reloads the feed through the
            // receiver above.
            @Override
            public void addComment(View v) {
                int whichPostID = (Integer) v.getTag();
                Intent intent = new Intent(getActivity(), AddCommentPopoverViewController.class);
                intent.putExtra("ColorTheme", colorTheme);
                intent.putExtra("TokenID", tokenID);
                intent.putExtra("WhichPostID", whichPostID);
                startActivity(intent);
            }
        }, new BtnClickListenerSharedBy() {
            // Here the tag holds the blog ID as a Double, matching the double-based keys used for
            // the blog lookup map.
            @Override
            public void sharedByPressed(View v) {
                double blogID = (double) v.getTag();
                JSONObject itemDictionary = blogLookupMutableDictionary.optJSONObject(String.valueOf(blogID));
                String titleForHeader = itemDictionary.optString("BlogDesc");

                int blogType = itemDictionary.optInt("BlogType");
                String blogData = itemDictionary.optString("BlogData");

                // Sends the blog's description, type and data to whichever local receiver handles
                // Delegate_PressedMenuItemType, with FeatureID 14 and the blog ID as the pressed
                // item.
                Intent intent1 = new Intent("Delegate_PressedMenuItemType");
                intent1.putExtra("FeatureID", 14);
                intent1.putExtra("PressedItemID", blogID);
                intent1.putExtra("TitleForHeader", titleForHeader);
                intent1.putExtra("BlogType", blogType);
                intent1.putExtra("BlogData", blogData);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent1);
            }
        }, tokenID, userIDEnc, currentShadowColor, colorTheme, sortedNotificationsMutableDictionary, blogLookupMutableDictionary, new MediaPlayer.OnPreparedListener() {
            // Video cells start playing muted as soon as they are prepared.
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
                mediaPlayer.setVolume(0f, 0f);
            }
        }, new MediaPlayer.OnCompletionListener() {
            // Starting again on completion makes each video loop.
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });
        // The grid keeps this one adapter object across pages and refreshes; FensaLioFinished
        // swaps the data inside it.
        feedCollectionView.setAdapter(feedViewControllerAdapter);
    }

    /**
     * When the portrait_only resource is false, both landscape and portrait end with a single
     * column, so rotation does not change the column count.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (!getResources().getBoolean(R.bool.portrait_only)) {
            //Landscape
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // automatically handle orientation
                feedCollectionView.setNumColumns(1);
            }
            //Portrait
            else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // automatically handle orientation
                feedCollectionView.setNumColumns(1);
            }
        }
    }

    /**
     * Called from onCreate and paired with destroyLocalBroadcasts in onDestroy, so the receiver
     * stays registered for the fragment's whole life, not just while it is visible.
     */
    public void setupLocalBroadcasts() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("Delegate_PostDesignerPostCreatedDelegateMethod"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("Delegate_PostEditedOrDeletedDelegateMethod"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("Delegate_LikePopoverDelegateMethod"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("Delegate_AddCommentDelegateMethod"));
    }

    /**
     * One unregisterReceiver call removes the receiver from all four filters registered above.
     */
    public void destroyLocalBroadcasts() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDestroy() {
        destroyLocalBroadcasts();
        super.onDestroy();
    }

    /**
     * Returns an empty object rather than null when the text is not valid JSON, so callers can
     * read the result with opt methods.
     */
    public JSONObject jsonStringToDictionary(String jasonString) {
        JSONObject userDictionary = new JSONObject();
        try {
            userDictionary = new JSONObject(jasonString);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userDictionary;
    }

    /**
     * Reads the 13 characters after the first "(" as milliseconds since the epoch;
     * "/Date(1500000000000+0000)/" yields 1500000000000. Without a "(", the index is -1 and the
     * first 13 characters are read. Fewer than 13 characters after the index throws
     * StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
     */
    public Date deserializeJsonDateString13(String jsonDateString) {
        int offset = jsonDateString.indexOf("(");
        String newString = jsonDateString.substring(offset + 1, offset + 14);
        Long newLong = Long.valueOf(newString);
        return new Date(newLong);
    }

    /**
     * Treats the first 10 characters as seconds since the epoch and converts them to milliseconds.
     * Shorter strings are left-padded with zeros to 10 characters, keeping a leading minus sign in
     * front: "12345" becomes "0000012345", or 12345000 ms, and "-123" becomes "-000000123", or
     * -123000 ms. Longer strings are cut to 10 characters, and a 10-digit value above 2147483647
     * makes Integer.parseInt throw NumberFormatException.
     */
    public Date deserializeJsonDateString10(String jsonDateString) {
        if (jsonDateString.length() < 10) {
            while (jsonDateString.length() < 10) {
                if (jsonDateString.startsWith("-")) {
                    String tempDateString = ("0" + jsonDateString.substring(1));
                    jsonDateString = "-" + tempDateString;
                } else {
                    jsonDateString = "0" + jsonDateString;
                }
            }
        }
        // The 1000L operand makes the multiplication long, so scaling seconds to milliseconds
        // cannot overflow an int.
        Long newLong = 1000L * Integer.parseInt(jsonDateString.substring(0, 10));
        return new Date(newLong);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //ToDo need JSON objects passed here to setup screen
        setupLocalBroadcasts();
        // Arguments are read without a null check, so the fragment needs a Bundle set before
        // onCreate.
        colorTheme = getArguments().getInt("ColorTheme", 0);
        
        // "-1" stands for no token; getFirstBlogFound skips its request when it sees it.
        tokenID = getArguments().getString("TokenID", "-1");
        try {
            // If the cover text does not parse, coverDictionary stays null and
            // getAndDisplayCoverImage shows nothing.
            coverDictionary = new JSONObject(getArguments().getString("CoverDictionary"));
        } catch (JSONException e) {

        }
        blogID = getArguments().getDouble("BlogID", 0);
        blogTitle = getArguments().getString("BlogTitle", "");
        // Read from the NotificationPostID argument; it is broadcast after the next notifications
        // reply and then reset to -1.
        notificationID = getArguments().getInt("NotificationPostID", -1);

        postMode = 1;
        currentShadowColor = 0;
        // Asynchronous; the reply stores the ID in userIDEnc and also passes it to the adapter.
        getUserIDEncWithToken(tokenID);


        fsgImageLoader = new FSGImageLoader();
        if (getActivity() != null) {
            fsgImageLoader.context = getActivity().getApplicationContext();
        }
        fsgImageLoader.tokenID = tokenID;

        fsgUtil = new FSGUtil();
        //Mutable Arrays && Dictionaries
        blogObjectsMutableArray = new JSONArray();
        userOrgBlogsMutableArray = new JSONArray();
        orgFeaturesMutableArray = new JSONArray();
        blogLookupMutableDictionary = new JSONObject();
        //Init mutableArrays
        orgFeaturesMutableArray = StartViewController.orgFeaturesMutableArray;
        userOrgBlogsMutableArray = StartViewController.userOrgBlogsMutableArray;
        blogLookupMutableDictionary = fsgUtil.getBlogLookupMutableDictionaryWithUserOrgBlogsMutableArray(userOrgBlogsMutableArray, orgFeaturesMutableArray);
    }

    /**
     * Sends the tokenID field; the reply arrives in FensaLioFinished as GetUserIDEnc.
     */
    public void getUserIDEncWithToken(String tokenID) {
        Service1 service = new Service1();
        service.eventHandler = this;
        try {
            service.GetUserIDEncAsync(this.tokenID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the full-screen loading layout and reloads from the first page; the layout is hidden
     * at the end of FensaLioFinished when a reply arrives.
     */
    public void startLoading() {
        isLoading = true;
        loadingSpinner.setProgress(0);
        loadingLayout.setVisibility(View.VISIBLE);
        refresh();
    }

    /**
     * Hides the loading layout and scrolls the grid back to the top.
     */
    public void stopLoading() {
        isLoading = false;
        loadingSpinner.setProgress(100);
        loadingLayout.setVisibility(View.GONE);
        feedCollectionView.setScrollY(0);
    }

    /**
     * Reports a new status for one notification; the callers also update their local copy so the
     * cell redraws at once.
     */
    public void changeNotificationStatusWithTokenID(String tokenID, int notificationID, int notificationStatus) {
        ServiceData service = new ServiceData();
        service.eventHandler = this;
        try {
            service.ChangeNotificationStatusAsync(tokenID, notificationID, true, notificationStatus, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the lookup of the user's blogs, and the GetUserOrgBlogs reply picks the first public
     * one. With the "-1" token, nothing is requested and isLoading stays true.
     */
    public void getFirstBlogFound() {
        isLoading = true;
        if (!tokenID.equalsIgnoreCase("-1")) {
            Service1 service = new Service1();
            service.eventHandler = this;
            try {
                service.GetUserOrgBlogsAsync(tokenID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the cover's BannerImage file in the background and shows it in onPostExecute on the
     * main thread. A null dictionary, an empty GUID or a null file leaves the cover image
     * unchanged.
     */
    public void getAndDisplayCoverImage() {
        if (coverDictionary != null) {
            final String postGUID = coverDictionary.optString("BannerImage");
            if (postGUID.length() > 0) {
                new AsyncTask<Void, Void, File>() {
                    @Override
                    protected File doInBackground(Void... uris) {
                        return fsgImageLoader.helpMeGetImageWithID(postGUID);
                    }

                    @Override
                    protected void onPostExecute(File result) {
                        super.onPostExecute(result);
                        if (result != null) {
                            coverImageView.setImageURI(Uri.parse(result.getPath()));
                        }
                    }
                }.execute();
            }
        }
    }

    /**
     * Inflates without attaching to the container, because the fragment manager adds the view
     * itself; the child views are looked up later in initViews.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.feed_view_controller, container, false);

        return v;
    }

    /**
     * Swipe-to-refresh reloads the first page and starts the poller that hides the spinner once
     * isLoading turns false.
     */
    @Override
    public void onRefresh() {
        isLoading = true;
        refresh();
        handler.post(refreshing);
    }

    public void refresh() {
        refreshScrollView();
    }

    /**
     * The request is sent with the tokenID field, and the reply is handled by the GetNotifications
     * branch of FensaLioFinished.
     */
    public void getNotificationsWithTokenID(String tokenId) {
        ServiceData service = new ServiceData();
        service.eventHandler = this;
        try {
            service.GetNotificationsAsync(tokenID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks isLoading once a second and stops the swipe spinner when it is false; until then it
     * posts itself again, so it keeps polling for as long as isLoading stays true.
     */
    private final Runnable refreshing = new Runnable() {
        public void run() {
            try {
                if (isLoading) {
                    // re run the verification after 1 second
                    handler.postDelayed(this, 1000);
                } else {
                    swipeLayout.setRefreshing(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Discards the loaded posts and the notification map, then asks for the notifications and the
     * first ten posts. Paging is re-enabled so that the reply can start a new list.
     */
    public void refreshScrollView() {
        blogObjectsMutableArray = new JSONArray();
        sortedNotificationsMutableDictionary = new JSONObject();
        getNotificationsWithTokenID(tokenID);
        areThereMoreBlogObjects = true;
        getBlogFeedWithTokenID(tokenID, 0, 10, -1);
    }

    /**
     * Shows the bottom spinner and asks for repsPerQuery posts from startRow. The request is only
     * sent while areThereMoreBlogObjects is true, and the sender argument is not read.
     */
    public void getBlogFeedWithTokenID(String tokenID, int startRow, int repsPerQuery, Object sender) {
        isLoading = true;
        // do the work
        bottomLoadingSpinner.setProgress(0);
        bottomLoadingSpinner.setVisibility(View.VISIBLE);
        //This should mean we can actually get a blogfeed
        if (areThereMoreBlogObjects) {
            ServiceData service = new ServiceData();
            service.eventHandler = this;
            try {
                service.GetBlogFeedAsync(tokenID, startRow, true, repsPerQuery, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the post editor for this fragment's blog with BlogType fixed at 3.
     */
    public void createNewPosts(View v) {
        Intent intent = new Intent(getActivity(), PostEditorStartViewController.class);
        intent.putExtra("TokenID", tokenID);
        intent.putExtra("BlogID", blogID);
        intent.putExtra("ColorTheme", colorTheme);
        intent.putExtra("BlogTitle", blogTitle);
        intent.putExtra("BlogType", 3);
        startActivity(intent);
    }

    /**
     * Dispatches each reply by method name. A JSON reply that is null, "-1", an empty string or
     * unparsable is treated as an empty array, and every reply ends by hiding the full-screen
     * loading layout.
     */
    @Override
    public void FensaLioFinished(String methodName, Object Data) {
        if (methodName.equalsIgnoreCase("GetUserOrgBlogs")) {
            JSONArray userOrgBlogs = new JSONArray();
            if (Data != null) {
                String jsonData = (String) Data;
                if (!jsonData.equalsIgnoreCase("-1") && (jsonData.length() != 0)) {
                    // Replies arrive XML-escaped, so the entities are undone before parsing.
                    String cleanString = stringByUnescapingXML(jsonData);
                    try {
                        userOrgBlogs = new JSONArray(cleanString);
                    } catch (JSONException e) {

                    }
                }
            }
            if (userOrgBlogs.length() > 0) {
                for (int i = 0; i < userOrgBlogs.length(); i++) {
                    JSONObject blog = new JSONObject();
                    blog = userOrgBlogs.optJSONObject(i);
                    double blogType = blog.optDouble("BlogType", 0);
                    // Only the first blog whose BlogType is 1 is used; if none has that type, no
                    // feed request is made.
                    if (blogType == 1) {
                        //Public blog found
                        blogID = blog.optDouble("BlogID");
                        startLoading();
                        break;
                    }
                }
            }
            isLoading = false;
        } else if (methodName.equalsIgnoreCase("GetNotifications")) {
            //Loop over the posts and display
            JSONArray notifications = new JSONArray();
            if (Data != null) {
                String jsonData = (String) Data;
                if (!jsonData.equalsIgnoreCase("-1") && (jsonData.length() != 0)) {
                    String cleanString = stringByUnescapingXML(jsonData);
                    try {
                        notifications = new JSONArray(cleanString);
                    } catch (JSONException e) {

                    }
                }
            }
            notificationsMutableArray = new JSONArray();
            if (notifications.length() > 0) {
                //Notifications found
                for (int i = 0; i < notifications.length(); i++) {
                    notificationsMutableArray.put(notifications.optJSONObject(i));
                }
            }
            // Also stored in StartViewController's static field, and the loop below reads the
            // notifications back from there.
            StartViewController.notificationsMutableArray = notificationsMutableArray;
            //Sort the Notifications into Dictionaries
            for (int i = 0; i < StartViewController.notificationsMutableArray.length(); i++) {
                JSONObject currentNotification = new JSONObject();
                currentNotification = StartViewController.notificationsMutableArray.optJSONObject(i);
                JSONObject tempDictionary = new JSONObject();
                try {
                    // Each entry is copied by parsing its text again, so later status edits in the
                    // map do not change the objects in the shared array.
                    tempDictionary = new JSONObject(currentNotification.toString());
                } catch (JSONException e) {

                }
                int notificationStatus = -1;
                if (currentNotification.optString("NotificationStatus") != null) {
                    notificationStatus = currentNotification.optInt("NotificationStatus", -1);
                }
                int postID = -1;
                if (currentNotification.optString("PostID") != null) {
                    postID = currentNotification.optInt("PostID", -1);

                }
                // Entries without a status or PostID are skipped, and a later entry with the same
                // PostID replaces an earlier one, since the map keeps one notification per post.
                // PostID 42 is stored under "42", the same key the tap handler builds with
                // String.valueOf(int).
                if ((notificationStatus != -1) && (postID != -1)) {
                    try {
                        sortedNotificationsMutableDictionary.put(String.valueOf(postID), tempDictionary);
                    } catch (JSONException e) {

                    }
                }
            }
            // refreshScrollView replaced the map, so the adapter is given the new object before it
            // redraws.
            feedViewControllerAdapter.setSortedNotificationsMutableDictionary(sortedNotificationsMutableDictionary);
            feedViewControllerAdapter.notifyDataSetChanged();
            // Sends the notification ID from the fragment's arguments and then resets it, so later
            // notification replies send -1.
            Intent intent1 = new Intent("Delegate_NotificationCellTappedWithNotificationID");
            intent1.putExtra("NotificationID", notificationID);
            if (getActivity() != null) {
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent1);
            }
            notificationID = -1;
        } else if (methodName.equalsIgnoreCase("GetUserIDEnc")) {
            String userIDEnc;
            // A null reply becomes an empty string before it is stored and passed to the adapter.
            if (Data != null) {
                userIDEnc = (String) Data;
            } else {
                userIDEnc = "";
            }
            this.userIDEnc = userIDEnc;
            feedViewControllerAdapter.setUserIDEnc(userIDEnc);
        } else if (methodName.equalsIgnoreCase("GetBlogFeed")) {
            JSONArray blogObjects = new JSONArray();
            if (Data != null) {
                String jsonData = (String) Data;
                if (!jsonData.equalsIgnoreCase("-1") && (jsonData.length() != 0)) {
                    String cleanString = stringByUnescapingXML(jsonData);
                    try {
                        blogObjects = new JSONArray(cleanString);
                    } catch (JSONException e) {

                    }
                }
            }
            if (blogObjects.length() > 0) {
                //Blog Objects returned now populate list
                for (int i = 0; i < blogObjects.length(); i++) {
                    // New posts are appended after the existing ones, so earlier posts keep their
                    // grid positions while paging.
                    blogObjectsMutableArray.put(blogObjects.optJSONObject(i));
                }
                // Example: a first page of 10 posts gives 10 here, so the next scroll request
                // starts at row 10.
                numberOfBlogObjects = blogObjectsMutableArray.length();
                feedViewControllerAdapter.setBlogObjectsMutableArray(blogObjectsMutableArray);
                feedViewControllerAdapter.notifyDataSetChanged();
            }
            else
            {
                // An empty page, including one that failed to parse, ends paging until the next
                // refresh.
                areThereMoreBlogObjects = false;
            }
            isLoading = false;
            bottomLoadingSpinner.setVisibility(View.GONE);

        }

        // Runs for every reply, including GetUserIDEnc, so the full-screen loading layout is
        // hidden by whichever reply comes first.
        loadingSpinner.setProgress(100);
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Clears isLoading so paging and the swipe poller can go on; the full-screen loading layout
     * stays as it is.
     */
    @Override
    public void FensaLioFinishedWithException(Exception ex) {
        isLoading = false;
        bottomLoadingSpinner.setVisibility(View.GONE);
    }

    @Override
    public void FensaLioEndedRequest() {

    }


    @Override
    public void FensaLioStartedRequest() {

    }

    /**
     * The ampersand is replaced first, so the ampersands added by the later entities are not
     * escaped again. It becomes "&amp" with no semicolon, which stringByUnescapingXML turns back
     * into "&". Double quotes are left unchanged.
     */
    public String stringByEscapingXML(String startingString) {
        String finalString = startingString.replace("&", "&amp");
        finalString = finalString.replace("'", "&apos;");
        finalString = finalString.replace("<", "&lt;");
        finalString = finalString.replace(">", "&gt;");
        return finalString;
    }

    /**
     * "&amp;" is undone before the bare "&amp" form so no stray semicolon is left. Because
     * ampersands are restored first, doubly escaped text collapses fully: "&amp;lt;" becomes
     * "&lt;" and then "<".
     */
    public String stringByUnescapingXML(String startingString) {
        String finalStringNew = startingString.replace("&amp;", "&");
        finalStringNew = finalStringNew.replace("&amp", "&");
        finalStringNew = finalStringNew.replace("&quot;", "\"");
        finalStringNew = finalStringNew.replace("&apos;", "'");
        finalStringNew = finalStringNew.replace("&lt;", "<");
        finalStringNew = finalStringNew.replace("&gt;", ">");
        return finalStringNew;
    }

    /**
     * Implemented in onStart and handed to the adapter; the View's tag carries the PostID as an
     * Integer.
     */
    public interface BtnClickListenerLike {
        void addLike(View v);
    }

    /**
     * The tag carries the PostID as an Integer, as for the like listener.
     */
    public interface BtnClickListenerComment {
        void addComment(View v);
    }

    /**
     * The tag carries the blog ID as a Double, used to build the key into the blog lookup map.
     */
    public interface BtnClickListenerSharedBy {
        void sharedByPressed(View v);
    }
}
