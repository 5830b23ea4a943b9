/*
 * Lists a blog's posts as staff entries in a grid, loaded from a web service one page at a time.
 * onCreate reads the arguments and registers a local broadcast receiver. onStart binds the views,
 * starts loading the cover image, and then either looks up the user's first blog of type 1 or
 * loads posts directly. Replies arrive in FensaLioFinished, which appends each page to
 * blogObjectsMutableArray and pushes it to the adapter. The isLoading flag is shared by the paging
 * check, the swipe refresh poller and the service callbacks. Tapping a post opens an article
 * screen, and the adapter's staff button opens a messaging screen for the post's next owner.
 */
package com.renvino.connectandroidclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.FensaLio.WebServices.Service1.Service1;
import com.FensaLio.WebServices.ServiceData.IFensaLioEvents;
import com.FensaLio.WebServices.ServiceData.ServiceData;
import com.renvino.connectandroidclient.FSG.FSGImageLoader;
import com.renvino.connectandroidclient.PostActionPages.ArticlePostViewController;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactStaffViewController extends Fragment implements IFensaLioEvents, com.FensaLio.WebServices.Service1.IFensaLioEvents, SwipeRefreshLayout.OnRefreshListener {

    int colorTheme;
    JSONObject coverDictionary;
    /**
     * A value of 0 means no blog is known yet; onStart then looks one up with getFirstBlogFound.
     */
    double blogID;
    String blogTitle;
    String tokenID;
    /**
     * A value of -1 means there is no post to open. Any other value is the post opened
     * automatically after the next page arrives, and it is then reset to -1.
     */
    int notificationPostID;
    int postMode;
    /**
     * The last visible position and scroll state are written by the grid's scroll listener and
     * read by isScrollCompleted.
     */
    int currentLastPosition, currentScrollState, currentShadowColor;
    JSONArray blogObjectsMutableArray;
    GridView connectSocialCollectionView;
    LinearLayout loadingLayout;
    ProgressBar loadingSpinner;
    /**
     * Holds the number of posts loaded so far, which is also the start index of the next page
     * request.
     */
    int numberOfBlogObjects;
    /**
     * Set to false when a page comes back empty, which stops further paging until
     * refreshScrollView sets it true again.
     */
    boolean areThereMoreBlogObjects;
    ProgressBar bottomLoadingSpinner;
    FSGImageLoader fsgImageLoader;
    ImageView coverImageView;
    SwipeRefreshLayout swipeLayout;
    private Handler handler;
    TextView noPostsFoundLabel;

    ContactStaffViewControllerAdapter latestInfoViewControllerAdapter;

    /**
     * Set while a request is in flight. It is cleared by the finished and exception callbacks, and
     * it gates both paging and the swipe refresh indicator.
     */
    boolean isLoading;

    /**
     * Registered for two actions in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither notification triggers any action here
            if (action.equalsIgnoreCase("Delegate_PostDesignerPostCreatedDelegateMethod")) {
            } else if (action.equalsIgnoreCase("Delegate_PostEditedOrDeletedDelegateMethod")) {
            }
        }
    };

    /**
     * Runs from onStart on every start, so the views and the image loader are rebound each time.
     */
    private void initViews() {

        connectSocialCollectionView = getView().findViewById(R.id.connectSocialCollectionView);
        loadingLayout = getView().findViewById(R.id.loadingLayout);
        loadingSpinner = getView().findViewById(R.id.loadingSpinner);

        swipeLayout = getView().findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);

        // SwipeRefreshLayout
        swipeLayout.setColorSchemeResources(android.R.color.black);

        // A Handler created with no arguments binds to the current thread's looper. Here that is
        // the main thread, so the refreshing runnable can touch the views.
        handler = new Handler();

        coverImageView = getView().findViewById(R.id.coverImageView);

        bottomLoadingSpinner = getView().findViewById(R.id.bottomLoadingSpinner);

        noPostsFoundLabel = getView().findViewById(R.id.noPostsFoundLabel);

        fsgImageLoader = new FSGImageLoader();

        if (getActivity() != null) {
            fsgImageLoader.context = getActivity().getApplicationContext();
        }

        fsgImageLoader.tokenID = tokenID;

    }

    @Override
    public void onResume() {

        super.onResume();

    }

    /**
     * A page of 5 is requested only when all of these hold: more posts remain, the list is
     * non-empty, scrolling is idle, the last item is visible, and no request is running. For
     * example, with 10 posts loaded and last visible position 9, it fetches from index 10.
     */
    public void isScrollCompleted() {
        if (areThereMoreBlogObjects) {
            if (blogObjectsMutableArray.length() > 0) {
                if (currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (blogObjectsMutableArray.length() == currentLastPosition + 1) {
                        if (!isLoading) {
                            isLoading = true;
                            bottomLoadingSpinner.setProgress(0);
                            bottomLoadingSpinner.setVisibility(View.VISIBLE);
                            getBlogWithBlogID(blogID, numberOfBlogObjects, 5, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * A post ID of -1 means the post had no ID, so no audit is sent. Exceptions thrown while
     * starting the call are printed and ignored.
     */
    public void auditOpenBlogPostWithToken(String token, int postId) {
        if (postId != -1) {
            Service1 svc = new Service1();
            svc.eventHandler = this;
            try {
                svc.AuditOpenBlogPostAsync(token, postId, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        initViews();

        getAndDisplayCoverImage();

        // Paging state is reset on every start so that loading begins again from index 0.
        numberOfBlogObjects = 0;
        areThereMoreBlogObjects = true;
        loadingSpinner.setProgress(0);
        loadingLayout.setVisibility(View.VISIBLE);

        if (blogID == 0) {
            getFirstBlogFound();
        } else if (blogID != 0) {
            startLoading();
        }

        connectSocialCollectionView.setOnScrollListener(new GridView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // getLastVisiblePosition gives the adapter index of the bottom-most visible cell.
                currentLastPosition = connectSocialCollectionView.getLastVisiblePosition();
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                currentScrollState = scrollState;
                isScrollCompleted();
            }
        });

        connectSocialCollectionView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // opt returns null for an out-of-range position. The count comparison ignores taps
                // while the adapter still shows an older array, for example after
                // refreshScrollView has replaced the array but before the new page arrives.
                JSONObject blogObject = (JSONObject) blogObjectsMutableArray.opt(position);
                if (blogObject == null || parent.getCount() != blogObjectsMutableArray.length()) {
                    return;
                }

                int postID = blogObject.optInt("PostID", -1);
                JSONArray imagesArray = blogObject.optJSONArray("Images");
                String postURL = blogObject.optString("PostURL");
                // The title and its text before the first comma are joined, then the trimmed text
                // after the first comma is kept. For example, "Last, First" becomes "Last, First
                // Last", which ends as "First Last". A title with no comma yields "".
                String articleUserName = blogObject.optString("PostTitle", "") + " " + getLastNameWithFullName(blogObject.optString("PostTitle", ""));

                articleUserName = getFirstNameWithFullName(articleUserName);

                auditOpenBlogPostWithToken(tokenID, postID);

                String articleSummary = "";
                String articleKey = "";

                String postContentString = blogObject.optString("PostContent");

                // If PostContent is not valid JSON this stays an empty object, so the lookups
                // below return empty strings.
                JSONObject postContentDictionary = new JSONObject();

                try {
                    postContentDictionary = new JSONObject(postContentString);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                if (postContentDictionary.optString("PostSummary") != null) {
                    articleSummary = postContentDictionary.optString("PostSummary");
                }
                if (postContentDictionary.opt("PostAttachmentGUID") != null) {
                    articleKey = postContentDictionary.optString("PostAttachmentGUID");
                }

                Intent articlePostIntent = new Intent(getActivity(), ArticlePostViewController.class);
                articlePostIntent.putExtra("ColorTheme", colorTheme);
                articlePostIntent.putExtra("ArticleTitle", articleUserName);

                if (imagesArray.length() > 0) {
                    JSONObject imageDictionary = (JSONObject) imagesArray.opt(0);
                    articlePostIntent.putExtra("ArticleImageGuid", imageDictionary.optString("ImageID"));
                }

                articlePostIntent.putExtra("ArticleTextString", postContentDictionary.optString("PostArticle"));

                startActivity(articlePostIntent);

            }
        });

        // The adapter is given the array as it is now; later pages are passed to it through
        // setBlogObjectsMutableArray.
        latestInfoViewControllerAdapter = new ContactStaffViewControllerAdapter(getActivity(), blogObjectsMutableArray, fsgImageLoader, new BtnClickListener() {
            @Override
            public void selectStaffMemberButtonPressed(View v) {

                // The button's tag must hold an Integer post ID, which this cast unboxes.
                int postID = (int) v.getTag();

                JSONObject blogObject = new JSONObject();
                // With duplicate post IDs the last match wins. If nothing matches, the empty
                // object fails the length check below and nothing happens.
                for (int i = 0; i < blogObjectsMutableArray.length(); i++) {
                    JSONObject object = blogObjectsMutableArray.optJSONObject(i);
                    if (object.optInt("PostID", -1) == postID) {
                        blogObject = object;
                    }
                }
                if (blogObject != null) {
                    if (blogObject.length() > 0) {

                        String postContent = blogObject.optString("PostContent", "");
                        String postTitle = blogObject.optString("PostTitle", "");
                        JSONObject postContentDictionary = jsonStringToDictionary(postContent);
                        String nextOwnerName = postContentDictionary.optString("NextOwnerName", "");
                        String nextOwnerIDEnc = postContentDictionary.optString("NextOwnerIDEnc", "");
                        String proxyNextOwnerName = postContentDictionary.optString("ProxyNextOwnerName", "");
                        String proxyNextOwnerIDEnc = postContentDictionary.optString("ProxyNextOwnerIDEnc", "");

                        // startActivity returns without waiting for the new screen, so the overlay
                        // shown here is hidden again right after the launch.
                        loadingSpinner.setProgress(0);
                        loadingLayout.setVisibility(View.VISIBLE);
                        connectSocialCollectionView.setVisibility(View.INVISIBLE);

                        Intent messagingIntent = new Intent(getActivity(), MessagingViewController.class);

                        messagingIntent.putExtra("ColorTheme", colorTheme);
                        messagingIntent.putExtra("TokenID", tokenID);
                        messagingIntent.putExtra("MessageConversationUserIDEnc", nextOwnerIDEnc);
                        messagingIntent.putExtra("UserNamePartnerText", postTitle);
                        messagingIntent.putExtra("SecretaryName", nextOwnerName);
                        messagingIntent.putExtra("ProxyUserNamePartnerText", proxyNextOwnerName);
                        messagingIntent.putExtra("ProxyMessageConversationUserIDEnc", proxyNextOwnerIDEnc);

                        startActivity(messagingIntent);

                        loadingSpinner.setProgress(100);
                        loadingLayout.setVisibility(View.GONE);
                        connectSocialCollectionView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        connectSocialCollectionView.setAdapter(latestInfoViewControllerAdapter);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // The column count is only changed when the portrait_only resource is false.
        if (!getResources().getBoolean(R.bool.portrait_only)) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                connectSocialCollectionView.setNumColumns(1);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                connectSocialCollectionView.setNumColumns(1);
            }
        }

    }

    public void setupLocalBroadcasts() {
        // Both filters share one receiver, so the single unregisterReceiver call in
        // destroyLocalBroadcasts removes both registrations.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("Delegate_PostDesignerPostCreatedDelegateMethod"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("Delegate_PostEditedOrDeletedDelegateMethod"));
    }

    public void destroyLocalBroadcasts() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDestroy() {
        destroyLocalBroadcasts();
        super.onDestroy();
    }

    /**
     * Invalid JSON produces an empty object rather than null, so callers' opt lookups fall back to
     * their defaults.
     */
    public JSONObject jsonStringToDictionary(String dataString) {
        JSONObject contentJSONObj = new JSONObject();
        try {
            contentJSONObj = new JSONObject(dataString);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return contentJSONObj;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setupLocalBroadcasts();

        colorTheme = getArguments().getInt("ColorTheme", 0);
        tokenID = getArguments().getString("TokenID", "-1");
        try {
            coverDictionary = new JSONObject(getArguments().getString("CoverDictionary"));
        } catch (JSONException ex) {
            // Invalid cover data leaves coverDictionary unset
        }
        // A Bundle returns the default when the stored value is not a double. A BlogID stored as
        // an int therefore reads as 0 and triggers the first-blog lookup.
        blogID = getArguments().getDouble("BlogID", 0);
        blogTitle = getArguments().getString("BlogTitle", "");
        notificationPostID = getArguments().getInt("NotificationPostID", -1);

        postMode = 1;
        currentShadowColor = Color.BLACK;

        fsgImageLoader = new FSGImageLoader();

        if (getActivity() != null) {
            fsgImageLoader.context = getActivity().getApplicationContext();
        }

        fsgImageLoader.tokenID = tokenID;

        blogObjectsMutableArray = new JSONArray();

    }

    /**
     * The overlay stays up until a service callback hides it.
     */
    public void startLoading() {
        isLoading = true;
        loadingSpinner.setProgress(0);
        loadingLayout.setVisibility(View.VISIBLE);
        refresh();
    }

    /**
     * Resets the grid's scroll offset to the top as well as clearing the overlay.
     */
    public void stopLoading() {
        isLoading = false;
        loadingSpinner.setProgress(100);
        loadingLayout.setVisibility(View.GONE);
        connectSocialCollectionView.setScrollY(0);
    }

    public void getFirstBlogFound() {

        isLoading = true;

        // "-1" is the default used when no token was passed. In that case no request is made and
        // the overlay is simply cleared.
        if (!tokenID.equalsIgnoreCase("-1")) {

            Service1 svc = new Service1();
            svc.eventHandler = this;

            try {
                svc.GetUserOrgBlogsAsync(tokenID);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            stopLoading();
        }

    }

    /**
     * The image file is fetched on a background thread by doInBackground, and onPostExecute sets
     * it on the main thread. An empty BannerImage ID skips the load.
     */
    public void getAndDisplayCoverImage() {

        if (coverDictionary != null) {

            final String coverImageGuid = coverDictionary.optString("BannerImage");
            if (coverImageGuid.length() > 0) {

                new AsyncTask<Void, Void, File>() {
                    @Override
                    protected File doInBackground(Void... voids) {
                        return fsgImageLoader.helpMeGetImageWithID(coverImageGuid);
                    }

                    @Override
                    protected void onPostExecute(File imageFile) {
                        super.onPostExecute(imageFile);
                        if (imageFile != null) {
                            coverImageView.setImageURI(Uri.parse(imageFile.getPath()));
                        }
                    }
                }.execute();

            }

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_staff_view_controller, container, false);
    }

    @Override
    public void onRefresh() {
        // refresh starts the request, and the refreshing runnable then keeps the indicator
        // spinning until isLoading is cleared.
        isLoading = true;
        refresh();
        // Stop the refresh indicator once loading has finished
        handler.post(refreshing);
    }

    /**
     * Re-posts itself every 1000 ms while a request is running, and hides the swipe indicator on
     * the first check after isLoading becomes false.
     */
    private final Runnable refreshing = new Runnable() {
        public void run() {
            try {
                if (isLoading) {
                    handler.postDelayed(this, 1000);
                } else {
                    swipeLayout.setRefreshing(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void refresh() {

        refreshScrollView();

    }

    public void refreshScrollView() {

        // A fresh array replaces the old one. The adapter keeps showing the previous array until
        // the first page arrives and setBlogObjectsMutableArray is called.
        blogObjectsMutableArray = new JSONArray();
        areThereMoreBlogObjects = true;

        // When a notification post is pending, 25 posts are requested instead of 10, so the lookup
        // for that post after the reply covers more items.
        if (notificationPostID != -1) {
            getBlogWithBlogID(blogID, 0, 25, -1);
        } else {
            getBlogWithBlogID(blogID, 0, 10, -1);
        }

    }

    public void getBlogWithBlogID(double blogID, int startingIndex, int limitCount, Object afterDate) {

        isLoading = true;

        bottomLoadingSpinner.setProgress(0);
        bottomLoadingSpinner.setVisibility(View.VISIBLE);

        if (areThereMoreBlogObjects) {

            ServiceData svc = new ServiceData();
            svc.eventHandler = this;

            try {
                Double convertedBlogIDNum = new Double(blogID);
                // intValue truncates the double blog ID; for example, 12.0 becomes 12.
                svc.GetBlogAlphaAsync(tokenID, convertedBlogIDNum.intValue(), true, startingIndex, true, limitCount, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Replies are dispatched by service method name. The overlay is cleared at the end for every
     * name, including unhandled ones.
     */
    @Override
    public void FensaLioFinished(String methodName, Object Data) {

        if (methodName.equalsIgnoreCase("GetUserOrgBlogs")) {
            JSONArray resultArray = new JSONArray();
            if (Data != null) {
                String webServiceResult = (String) Data;
                // A "-1" or empty reply counts as no data. Otherwise XML entities are unescaped
                // before the JSON is parsed.
                if (!webServiceResult.equalsIgnoreCase("-1") && webServiceResult.length() != 0) {
                    webServiceResult = this.stringByUnescapingXML(webServiceResult);
                    try {
                        resultArray = new JSONArray(webServiceResult);
                    } catch (JSONException ex) {
                        // Unparsable result is treated as empty
                    }
                }
            }
            if (resultArray.length() > 0) {
                for (int i = 0; i < resultArray.length(); i++) {
                    JSONObject blogDictionary = new JSONObject();
                    blogDictionary = resultArray.optJSONObject(i);
                    // Only the first blog with BlogType 1 is used; its ID is stored and a fresh
                    // load starts from index 0.
                    if (blogDictionary.optDouble("BlogType", 0) == 1) {
                        blogID = blogDictionary.optDouble("BlogID");
                        startLoading();
                        break;
                    }
                }
            }
            isLoading = false;
        } else if (methodName.equalsIgnoreCase("GetBlogAlpha")) {
            JSONArray resultArray = new JSONArray();
            if (Data != null) {
                String webServiceResult = (String) Data;
                if (!webServiceResult.equalsIgnoreCase("-1") && webServiceResult.length() != 0) {
                    webServiceResult = this.stringByUnescapingXML(webServiceResult);
                    try {
                        resultArray = new JSONArray(webServiceResult);
                    } catch (JSONException ex) {
                        // Unparsable result is treated as empty
                    }
                }
            }
            if (resultArray.length() > 0) {
                for (int i = 0; i < resultArray.length(); i++) {
                    JSONObject blogDictionary = new JSONObject();
                    blogDictionary = resultArray.optJSONObject(i);
                    // Each page is appended, so numberOfBlogObjects becomes the start index of the
                    // next request. An empty page ends paging.
                    blogObjectsMutableArray.put(blogDictionary);
                }
                numberOfBlogObjects = blogObjectsMutableArray.length();
                latestInfoViewControllerAdapter.setBlogObjectsMutableArray(blogObjectsMutableArray);
                latestInfoViewControllerAdapter.notifyDataSetChanged();
            } else {
                areThereMoreBlogObjects = false;
            }
            isLoading = false;
            bottomLoadingSpinner.setVisibility(View.GONE);
            // Finds the notified post by index and scrolls to it unless it is one of the first two
            // items. It then simulates a tap using a fresh cell view from the adapter.
            // notificationPostID is reset either way, so this happens only once.
            if (notificationPostID != -1) {
                int postIDIndex = -1;
                int count = 0;
                for (int i = 0; i < blogObjectsMutableArray.length(); i++) {
                    JSONObject object = blogObjectsMutableArray.optJSONObject(i);
                    // PostID must be stored as an integer, because the cast fails for any other
                    // type.
                    if (((Integer) object.opt("PostID")).intValue() == notificationPostID) {
                        postIDIndex = count;
                        break;
                    }
                    count++;
                }
                if (postIDIndex != -1) {
                    if (postIDIndex == 0 || postIDIndex == 1) {

                    } else {
                        connectSocialCollectionView.smoothScrollToPosition(postIDIndex);
                    }
                    connectSocialCollectionView.performItemClick(latestInfoViewControllerAdapter.getView(postIDIndex, null, null), postIDIndex, latestInfoViewControllerAdapter.getItemId(postIDIndex));
                    this.notificationPostID = -1;
                } else {
                    this.notificationPostID = -1;
                }
            }
        }

        loadingSpinner.setProgress(100);
        loadingLayout.setVisibility(View.GONE);

    }

    @Override
    public void FensaLioStartedRequest() {

    }

    /**
     * Clears the same state as a normal reply, so paging and the refresh poller can continue after
     * a failed call.
     */
    @Override
    public void FensaLioFinishedWithException(Exception ex) {
        isLoading = false;
        bottomLoadingSpinner.setVisibility(View.GONE);
        loadingSpinner.setProgress(100);
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void FensaLioEndedRequest() {

    }

    /**
     * "&" is replaced first so that the entities added afterwards are not escaped again. Double
     * quotes are left unchanged.
     */
    public String stringByEscapingXML(String stringVal) {
        String returnString = "";
        returnString = stringVal.replace("&", "&amp");
        returnString = returnString.replace("'", "&apos;");
        returnString = returnString.replace("<", "&lt;");
        returnString = returnString.replace(">", "&gt;");
        return returnString;
    }

    public String stringByUnescapingXML(String stringVal) {
        String returnString = "";
        returnString = stringVal.replace("&quot;", "\"");
        returnString = returnString.replace("&apos;", "'");
        returnString = returnString.replace("&lt;", "<");
        returnString = returnString.replace("&gt;", ">");
        // Ampersands are handled last so that "&amp;lt;" becomes "&lt;" rather than "<". The
        // optional semicolon also turns a bare "&amp" into "&".
        returnString = returnString.replaceAll("&amp;?", "&");
        return returnString;
    }

    /**
     * Joins the last and first names with an apostrophe; for example, ("First", "Last") gives
     * "Last'First".
     */
    public String getFullNameWithFirstNam(String firstName, String lastName) {
        return lastName + "\'" + firstName;
    }

    /**
     * Returns the trimmed second comma-separated piece, so "Last, First" gives "First". Text with
     * no comma gives "".
     */
    public String getFirstNameWithFullName(String fullName) {
        String firstName = "";
        List<String> fullNameArray = Arrays.asList(fullName.split(","));
        if (fullNameArray.size() > 1) {
            firstName = fullNameArray.get(1);
            firstName = stringByTrimmingLeadingWhitespaceFromString(firstName);
        }
        return firstName;
    }

    public String stringByTrimmingLeadingWhitespaceFromString(String str) {
        // String.trim removes whitespace from both ends, not only from the start.
        str = str.trim();
        return str;
    }

    public String getLastNameWithFullName(String fullName) {
        String lastName = "";
        // split always returns at least one piece, so this returns the text before the first
        // comma, or the whole string when there is no comma.
        List<String> fullNameArray = Arrays.asList(fullName.split(","));
        if (fullNameArray.size() > 0) {
            lastName = fullNameArray.get(0);
        }
        return lastName;
    }

    /**
     * Called by the adapter when a cell's staff button is pressed; the button's tag carries the
     * post ID.
     */
    public interface BtnClickListener {
        void selectStaffMemberButtonPressed(View v);
    }

}
