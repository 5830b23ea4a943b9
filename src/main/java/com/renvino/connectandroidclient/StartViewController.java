/*
 * Runs the main signed-in screen: a drawer menu, a bottom tab bar, and a content area whose
 * fragment is swapped according to a numeric feature ID, while forms, messaging, links and the
 * profile open as separate activities. onCreate adds the initial fragments and reads the launch
 * extras. onStart either sends a first load to LoginViewController, or, once the intent marks the
 * login screen as dismissed, calls logInViewControllerDismissed to store the token and theme,
 * register broadcast receivers and start the web requests. Selections, including those this class
 * rebuilds from notification and message taps, come back as Delegate_PressedMenuItemType
 * broadcasts that end in swapViewControllersWithNewViewControllerType. Replies from
 * FensaLioFinished and from AsyncTask chains fill the JSON fields and static collections that the
 * navigation code reads later.
 */
package com.renvino.connectandroidclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvino.connectandroidclient.FSG.FSGImageLoader;
import com.renvino.connectandroidclient.FSG.FSGUtil;
import com.renvino.connectandroidclient.PostActionPages.LinkPostViewController;
import com.renvino.connectandroidclient.ThirdParty.BadgeUtils;
import com.renvino.connectandroidclient.ThirdParty.Security.SecurePreferences;

import java.io.File;
import java.net.URL;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen after login. It hosts the menu fragment in R.id.left_drawer and the current
 * destination in R.id.viewSpace, and builds the bottom tab bar. Navigation arrives as local
 * broadcasts. Web service results arrive through the FensaLio callbacks.
 */
public class StartViewController extends AppCompatActivity implements com.FensaLio.WebServices.ServiceData.IFensaLioEvents, com.FensaLio.WebServices.Service1.IFensaLioEvents
{
    /**
     * Session token sent with every web request and placed in each screen's arguments;
     * rightExtraButtonPressed treats the value "-1" as no session and skips its request.
     */
    String TokenID;
    /**
     * ColorTheme is used as an ARGB colour int for the toolbar and passed to every screen.
     * NotificationID comes from the launch intent, is -1 when absent, and is passed on to the news
     * feed and back to LoginViewController.
     */
    int ColorTheme, NotificationID;

    /**
     * Static, so every instance of this activity shares it. It is replaced whole by the
     * GetNotifications reply or by a Delegate_GetCurrentNotificationListWithNotificationArray
     * broadcast, and it is searched by NotificationID when a notification is tapped.
     */
    public static JSONArray notificationsMutableArray;
    /**
     * Static list of the user's blogs. Together with orgFeaturesMutableArray it is given to
     * FSGUtil to rebuild blogLookupMutableDictionary.
     */
    public static JSONArray userOrgBlogsMutableArray;
    public static JSONArray orgFeaturesMutableArray;

    /**
     * Message headers from GetMyMessageStreams or from a broadcast. Taps search it by HeaderID,
     * and notification taps also search it by UserIDToEnc, to find the other party of a
     * conversation.
     */
    JSONArray messageListMutableArray;

    /**
     * Set from the launch intent in onStart, from GetOrgConfig in getApplicationBannerPreferences,
     * or from a Delegate_SetTheOrgConfig broadcast. In the first two, a failed parse keeps the
     * previous value, because the assignment sits after the parse.
     */
    public static JSONObject orgConfigMutableDictionary;
    /**
     * Looked up with String.valueOf of a blog ID. A Double 12.0 therefore uses the key "12.0".
     * Each entry's BlogData and GroupFeatureData decide whether a group opens as a link or as a
     * blog.
     */
    public static JSONObject blogLookupMutableDictionary;
    /**
     * CoverDictionary starts empty in initViews. After the org config arrives it holds only
     * BannerImage, and it is passed as text to every blog and feed fragment.
     */
    JSONObject CurrentUserPrefsDictionary, CoverDictionary;

    public static JSONArray profileMutableArray;

    /**
     * Title text view: swapViewControllersWithNewViewControllerType writes the destination title
     * here and puts the previous title back after opening an outside link.
     */
    TextView headerBarButtonItem;
    ImageButton leftExtraButton, rightExtraButton;
    TextView notificationsNumberLabel, messagingNumberLabel;

    /**
     * Shown around activity starts. Each caller shows it at 0, starts the activity, then sets 100
     * and hides it within the same call.
     */
    ProgressBar startActivityIndicator;

    View viewSpace;

    DrawerLayout drawerLayout;
    ActionBarDrawerToggle actionBarDrawerToggle;

    /**
     * Incremented on each logInViewControllerDismissed call. When the org config arrives and the
     * count reads 2, it is reset to 0 and the profile completeness check runs.
     */
    int NumberOfTimesLoggedIn;
    /**
     * First name taken from the profile reply. It stays empty until GetProfileDataRecord arrives,
     * so any feed title built earlier falls back to "News Feed".
     */
    String UsersFirstName;

    /**
     * Daily readings link taken from DailyReadingsURL in the org config. An empty value makes
     * leftExtraButtonPressed do nothing.
     */
    String DailyReadingsString;

    /**
     * Current user's encrypted ID. updateUserIDEnc sets it to null until the GetUserIDEnc reply
     * fills it. Message taps compare it with sender and recipient IDs to pick the other party.
     */
    String UserIDEnc;
    /**
     * Written by the background step of getApplicationBannerPreferences and read by the
     * GetOrgConfig step that follows it.
     */
    int OrgID;

    SecurePreferences securePreferences;

    BadgeUtils badgeUtils;

    Boolean IsMenuOpen;

    int MessageIconBadgeNumber;

    /**
     * 1, the default when the launch intent lacks FirstLoading, makes onStart redirect to
     * LoginViewController. The field is set to 0 before the redirect.
     */
    int firstLoading;

    int notificationType;
    /**
     * Menu icon mode from the login hand-over, 2 when the extra is missing. It is passed to every
     * FirstTableViewController this class builds.
     */
    int ShowMenuIcons;
    LinearLayout loadingView;

    FSGUtil fsgUtil;

    Toolbar startToolbar;
    LinearLayout startTabBar;

    Activity currentViewController;
    /**
     * Drawer menu. It is created in onCreate only when there is no saved state. The restore blocks
     * in this class put it back into R.id.left_drawer whenever another fragment has replaced it
     * there.
     */
    Fragment topMenuFragment;
    /**
     * Created on each login with the application context and the token. It clears old cached
     * images and fetches the profile image.
     */
    FSGImageLoader fsgImageLoader;

    /**
     * Precondition: the fragment now in R.id.viewSpace must be an AnyBlogViewController, or the
     * cast throws. The blog cases of swapViewControllersWithNewViewControllerType put one there.
     */
    public void createNewPosts(View view) {
        AnyBlogViewController anyBlogViewController = (AnyBlogViewController)getSupportFragmentManager().findFragmentById(R.id.viewSpace);
        anyBlogViewController.createNewPosts(view);
    }

    /**
     * Same precondition as createNewPosts. The edit and delete handling itself stays in the blog
     * fragment.
     */
    public void editDeletePostsButtonPressed(View view) {
        AnyBlogViewController anyBlogViewController = (AnyBlogViewController)getSupportFragmentManager().findFragmentById(R.id.viewSpace);
        anyBlogViewController.editDeletePostsButtonPressed(view);
    }


    /**
     * Handler for prayer chain layouts. It forwards to the same createNewPosts on the blog
     * fragment as the plain handler.
     */
    public void createNewPostsPrayerChain(View view) {
        AnyBlogViewController anyBlogViewController = (AnyBlogViewController)getSupportFragmentManager().findFragmentById(R.id.viewSpace);
        anyBlogViewController.createNewPosts(view);
    }

    /**
     * Prayer chain variant. It forwards unchanged to editDeletePostsButtonPressed on the blog
     * fragment in R.id.viewSpace.
     */
    public void editDeletePostsButtonPressedPrayerChain(View view) {
        AnyBlogViewController anyBlogViewController = (AnyBlogViewController)getSupportFragmentManager().findFragmentById(R.id.viewSpace);
        anyBlogViewController.editDeletePostsButtonPressed(view);
    }
    /**
     * Repeats the portrait request from onCreate on each configuration change when
     * R.bool.portrait_only is true, and skips it on SDK level O as onCreate does. The orientation
     * branches for other devices take no action.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getBoolean(R.bool.portrait_only)  ){
            if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            } else {
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
                }
            }
        }
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Runs on every start. A first load hands over to LoginViewController and finishes. A start
     * whose intent says the login screen was dismissed completes the setup. Every start refreshes
     * the badge label.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Clearing firstLoading before redirecting means a later onStart on this instance does not
        // redirect again.
        if(firstLoading == 1 )
        {
            firstLoading = 0;
            Intent intent = new Intent(this, LoginViewController.class);
            intent.putExtra("DidLogout", 0);
            Log.d("NotificationTag1Start", String.valueOf(NotificationID));
            intent.putExtra("NotificationID", NotificationID);
            // CLEAR_TOP together with NEW_TASK removes activities above LoginViewController.
            // DidLogout 0 marks this as a plain first load, unlike case 13, which sends 1.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity( intent );
            // finish() does not return from onStart, so the dismissed-login check and
            // updateNotifications below still run for this instance.
            finish();
        }


        Intent intent = getIntent();

        if(intent.getBooleanExtra("LoginViewControllerDismissed", false) == true)
        {

            // Writing false back into the activity's own intent marks the hand-over as used. A
            // later onStart, for example after returning from another activity, then does not
            // repeat the login setup or register the receivers again.
            intent.putExtra("LoginViewControllerDismissed", false);

            // A missing or malformed OrgConfigMutableDictionary extra throws, and the previous
            // config stays in place.
            try {
                orgConfigMutableDictionary = new JSONObject(intent.getStringExtra("OrgConfigMutableDictionary"));
            } catch (JSONException e) {
            }

            String TokenIDPass = intent.getStringExtra("TokenID");
            int ColorThemePass = intent.getIntExtra("ColorTheme", 0);
            // Defaults when extras are missing: ColorTheme 0, ShowMenuIcons 2, and
            // ShowEvangelismButtons 0, which hides the two extra buttons.
            int ShowMenuIcons = intent.getIntExtra("ShowMenuIcons", 2);
            int ShowEvangelismButtons = intent.getIntExtra("ShowEvangelismButtons", 0);

            logInViewControllerDismissed(TokenIDPass, ColorThemePass, ShowMenuIcons, ShowEvangelismButtons);
        }

        // Reads the stored badge count on every start, so a count changed while the activity was
        // stopped shows when the user returns.
        updateNotifications();
    }
    /**
     * Registers the single broadcastReceiver once per action. onReceive tells the actions apart by
     * name. It is called from logInViewControllerDismissed after the drawer is set up, and
     * destroyLocalBroadcasts undoes it in onDestroy.
     */
    public void setupLocalBroadcasts()
    {
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_LoginViewControllerDismissed"));

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_PressedMenuItemType"));

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_NotificationCellTappedWithNotificationID"));

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_GetCurrentNotificationListWithNotificationArray"));

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_DismissNotifications"));

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_MessageListCellTappedWithMessageID"));

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_GetCurrentMessageListWithMessageListArray"));

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_DismissMessageListPopover"));

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_CreateMessagePressed"));

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_AdminMessageUserDelegatePressedWithUserIDEnc"));

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_ChangeLeftDrawerFragment"));

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_SetTheOrgConfig"));

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_SetTheUserOrgBlogs"));

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_SetTheOrgFeatures"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_GetTheOrgConfig"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_GetTheUserOrgBlogs"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_GetTheOrgFeatures"));

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_DiscussionForumUsersViewController"));

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_GroupMessagingViewController"));

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_CreateGroupMessagePressed"));

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_CreateDiscussionThreadFinished"));

    }
    /**
     * The receiver is unregistered before destruction, because its branches use views and fields
     * of this instance.
     */
    @Override
    protected void onDestroy() {
        destroyLocalBroadcasts();
        super.onDestroy();
    }

    /**
     * Opens DailyReadingsString in LinkPostViewController. A null or empty value, as when the org
     * config has no DailyReadingsURL, makes the press do nothing.
     */
    public void leftExtraButtonPressed(View view){
        if(DailyReadingsString != null && DailyReadingsString.length() > 0 && DailyReadingsString != null && DailyReadingsString.length() != 0) {

            if (DailyReadingsString.startsWith("www")) {
                DailyReadingsString = "http://" + DailyReadingsString;
            }
            viewSpace.setVisibility(View.INVISIBLE);
            startActivityIndicator.bringToFront();
            startActivityIndicator.setVisibility(View.VISIBLE);
            startActivityIndicator.setProgress(0);

            final Intent intent = new Intent(this, LinkPostViewController.class);
            intent.putExtra("ColorTheme", ColorTheme);


            // If the text still fails to parse, UrlLink is left out while LinkURLString below
            // still carries the raw text.
            try {
                intent.putExtra("UrlLink", new URL(DailyReadingsString));
            } catch (Exception e) {

            }

            intent.putExtra("LinkTitleString", "Daily Reading");
            intent.putExtra("LinkURLString", DailyReadingsString);
            intent.putExtra("LinkSummaryTextString", "");
            startActivity( intent );

            startActivityIndicator.setProgress(100);
            startActivityIndicator.setVisibility(View.GONE);
            viewSpace.setVisibility(View.VISIBLE);

        }


    }
    /**
     * Loads the user's blogs in the background, then opens the first one whose BlogType is 5
     * through case 15, the blog fragment.
     */
    public void rightExtraButtonPressed(View view){

        viewSpace.setVisibility(View.INVISIBLE);
        startActivityIndicator.bringToFront();
        startActivityIndicator.setVisibility(View.VISIBLE);
        startActivityIndicator.setProgress(0);

        // With the token "-1", no request is made and only the indicator is toggled.
        if(TokenID.equalsIgnoreCase("-1") == false) {
            AsyncTask<Void, Void, String> GetUserOrgBlogsAsyncTask = new AsyncTask<Void, Void, String>() {
                protected String doInBackground(Void... args) {

                    String ReturnVal = "";

                    com.FensaLio.WebServices.Service1.Service1 service1 = new com.FensaLio.WebServices.Service1.Service1();
                    // Runs on a background thread. GetUserOrgBlogs is the blocking call, unlike
                    // the Async variants that report through FensaLioFinished.
                    ReturnVal = service1.GetUserOrgBlogs(TokenID);

                    return ReturnVal;
                }

                @Override
                protected void onPostExecute(String result) {
                    // onPostExecute runs on the UI thread, so the fragment swap below may touch
                    // views.
                    super.onPostExecute(result);

                    JSONArray userOrgBlogsLocal = new JSONArray();

                    // A null, "-1" or empty reply, or one that fails to parse, leaves the array
                    // empty, so nothing opens.
                    if (result != null && !result.equalsIgnoreCase("-1") && result.length() != 0) {

                        String ResultString = stringByUnescapingXML(result);
                        try {
                            userOrgBlogsLocal = new JSONArray(ResultString);
                        } catch (JSONException e) {
                        }
                    }

                    if (userOrgBlogsLocal.length() > 0) {

                        for (int i = 0; i < userOrgBlogsLocal.length(); i++) {
                            JSONObject obj = userOrgBlogsLocal.optJSONObject(i);
                            // optDouble gives NaN for a missing or non-numeric BlogType. NaN never
                            // equals 5.0, so such rows are passed over.
                            double BlogType = obj.optDouble("BlogType");
                            // the first blog of type 5 is opened
                            if(BlogType == 5.0) {
                                // Kept boxed as a Double because the blog cases cast PressedItemID
                                // back to Double.
                                Double BlogID = obj.optDouble("BlogID");
                                String BlogTitle = obj.optString("BlogDesc");

                                swapViewControllersWithNewViewControllerType(15, BlogID, BlogTitle, 5.0, null, null, "");

                                break;
                            }
                        }

                    }
                }
            };
            GetUserOrgBlogsAsyncTask.execute();
        }


        // These lines run right after execute, not after the reply, so the indicator is hidden
        // before the blog list arrives.
        startActivityIndicator.setProgress(100);
        startActivityIndicator.setVisibility(View.GONE);
        viewSpace.setVisibility(View.VISIBLE);

    }

    /**
     * ControllerToSwapWithInt is the feature ID. Fragment destinations replace R.id.viewSpace; the
     * other destinations start activities. PressedItemID is a Double blog ID for blog cases and a
     * String for forms and messaging. ExtraInfo is, depending on the case, a post ID, JSON text
     * with BlogLink or CalendarLink, a Date, or a display name.
     */
    public void swapViewControllersWithNewViewControllerType(int ControllerToSwapWithInt, Object PressedItemID, String TitleForHeader, double BlogType, Object ExtraInfo, String BlogData, String MenuItem)
    {
        String oldTitle = "";

        // Cases 1, 2, 20 and 27 open separate activities and keep the current title. A null title,
        // as sent by the profile check, also leaves the title unchanged. oldTitle stays "" in all
        // those cases.
        if(ControllerToSwapWithInt != 1 && ControllerToSwapWithInt != 2 && ControllerToSwapWithInt != 20 && ControllerToSwapWithInt != 27 && TitleForHeader != null) {
            oldTitle = headerBarButtonItem.getText().toString();
            headerBarButtonItem.setText(TitleForHeader);
        }




        switch(ControllerToSwapWithInt)
        {
            // -10 decides like default: a group whose GroupFeatureData has LinkFeature 1 opens
            // BlogLink from ExtraInfo, and any other group gets a blog fragment with the lookup's
            // BlogData.
            case -10:
            {
                // The key is the text form of the boxed ID, so Double 12.0 looks up "12.0".
                JSONObject groupJSONObject = blogLookupMutableDictionary.optJSONObject(String.valueOf(PressedItemID));
                String blogDataToPass = groupJSONObject.optString("BlogData", "");
                JSONObject groupFeatureData = new JSONObject();
                if(groupJSONObject.optString("GroupFeatureData") != null) {
                    try {
                        // optString gives "" for a missing key. "" fails to parse and leaves
                        // groupFeatureData empty, so LinkFeature reads 0 and the blog is shown.
                        groupFeatureData = new JSONObject(groupJSONObject.optString("GroupFeatureData", ""));
                    } catch (JSONException e) {

                    }
                }

                if(groupFeatureData.optInt("LinkFeature", 0) == 1)
                {
                    String blogTextJsonString = null;

                    if(ExtraInfo != null)
                    {
                        // For link features, ExtraInfo must be a String holding the post's JSON
                        // text.
                        blogTextJsonString = (String)ExtraInfo;
                    }

                    if(blogTextJsonString != null){
                        JSONObject blogTextJSON = new JSONObject();
                        try {
                            blogTextJSON = new JSONObject(blogTextJsonString);

                        }catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        // ExtraInfo that is not JSON leaves blogTextJSON empty, so opt returns
                        // null and the Link Error dialog appears.
                        blogTextJsonString = (String)blogTextJSON.opt("BlogLink");
                    }
                    if(blogTextJsonString == null)
                    {
                        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                        alertDialog.setTitle("Link Error");
                        alertDialog.setMessage("Link not found");
                        alertDialog.show();
                    }else
                    {
                        // An empty BlogLink passes the null test but is skipped here. Nothing
                        // opens, no dialog shows, and the header keeps TitleForHeader.
                        if(blogTextJsonString != null && blogTextJsonString.length() != 0) {

                            if (blogTextJsonString.startsWith("www")) {
                                blogTextJsonString = "http://" + blogTextJsonString;
                            }
                            viewSpace.setVisibility(View.INVISIBLE);
                            startActivityIndicator.bringToFront();
                            startActivityIndicator.setVisibility(View.VISIBLE);
                            startActivityIndicator.setProgress(0);

                            final Intent intent = new Intent(this, LinkPostViewController.class);
                            intent.putExtra("ColorTheme", ColorTheme);


                            try {
                                intent.putExtra("UrlLink", new URL(blogTextJsonString));
                            } catch (Exception e) {

                            }

                            intent.putExtra("LinkTitleString", TitleForHeader);
                            intent.putExtra("LinkURLString", blogTextJsonString);
                            startActivity(intent);

                            // The previous title is restored because the link opens in its own
                            // activity and the content area does not change.
                            headerBarButtonItem.setText(oldTitle);
                            startActivityIndicator.setProgress(100);
                            startActivityIndicator.setVisibility(View.GONE);
                            viewSpace.setVisibility(View.VISIBLE);
                        }
                    }
                }else
                {
                    AnyBlogViewController anyBlogViewController = new AnyBlogViewController();
                    Bundle bundle = new Bundle();
                    bundle.putString("TokenID", TokenID);
                    bundle.putInt("ColorTheme", ColorTheme);
                    bundle.putString("CoverDictionary", CoverDictionary.toString());

                    if (PressedItemID != null) {
                        // PressedItemID must be a Double here, or the cast throws.
                        bundle.putDouble("BlogID", (Double) PressedItemID);
                    }

                    bundle.putString("BlogTitle", TitleForHeader);
                    if (ExtraInfo != null) {
                        try {
                            // An Integer 42 in ExtraInfo becomes "42" and then 42. Non-numeric
                            // text is caught, and NotificationPostID is left out.
                            bundle.putInt("NotificationPostID", Integer.valueOf(String.valueOf(ExtraInfo)));
                        } catch (Exception e) {

                        }
                    }
                    // NotificationType receives the feature ID, which is -10 on this path.
                    bundle.putInt("NotificationType", ControllerToSwapWithInt);
                    bundle.putString("BlogData", blogDataToPass);
                    anyBlogViewController.setArguments(bundle);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // commitAllowingStateLoss lets the swap run from async callbacks even after
                    // onSaveInstanceState. If the activity is then restored, the replacement may
                    // be lost.
                    transaction.replace(R.id.viewSpace, anyBlogViewController).commitAllowingStateLoss();
                }
            }
            break;

            // 27: an ExtraInfo of -27 opens the forum member list as moderator. Any other value
            // opens group messaging at that post.
            case 27: {

                viewSpace.setVisibility(View.INVISIBLE);
                startActivityIndicator.bringToFront();
                startActivityIndicator.setVisibility(View.VISIBLE);
                startActivityIndicator.setProgress(0);
                // ExtraInfo must hold a number here: String.valueOf(null) is "null", which
                // Integer.valueOf rejects with NumberFormatException.
                int valueOfExtraInfo = Integer.valueOf(String.valueOf(ExtraInfo)).intValue();
                if(valueOfExtraInfo == -27)
                {
                    JSONObject featureDataOfBlog = new JSONObject();
                    JSONObject GroupImFacilitatorOrMemberTempJSONObject = blogLookupMutableDictionary.optJSONObject(PressedItemID.toString());
                    // The group's BlogData is unescaped and parsed as JSON. Text that does not
                    // parse leaves featureDataOfBlog empty.
                    if (GroupImFacilitatorOrMemberTempJSONObject.optString("BlogData") != null) {
                        String stringToParseBlogData = stringByUnescapingXML(GroupImFacilitatorOrMemberTempJSONObject.optString("BlogData"));
                        try {
                            featureDataOfBlog = new JSONObject(stringToParseBlogData);
                        } catch (JSONException e) {

                        }

                    }

                    // Both IDs must be non-empty. optString returns "" for a missing key, so a
                    // group lacking either one opens nothing.
                    if((featureDataOfBlog.optString("MemberGroupIDEnc") != null && featureDataOfBlog.optString("PendingGroupIDEnc") != null) && (featureDataOfBlog.optString("MemberGroupIDEnc").length() > 0 && featureDataOfBlog.optString("PendingGroupIDEnc").length() > 0) )
                    {

                        final Intent intent = new Intent(this, DiscussionForumUsersViewController.class);
                        intent.putExtra("TokenID", TokenID);
                        intent.putExtra("ColorTheme", ColorTheme);
                        intent.putExtra("IsModerator", true);
                        if (PressedItemID != null) {
                            // The Double ID is cut to an int, so 12.0 becomes 12 for the BlogID
                            // extra.
                            intent.putExtra("BlogID", Integer.valueOf(((Double) PressedItemID).intValue()));
                        }
                        intent.putExtra("JoinedGroupIDEnc", featureDataOfBlog.optString("MemberGroupIDEnc"));
                        intent.putExtra("PendingGroupIDEnc", featureDataOfBlog.optString("PendingGroupIDEnc"));
                        intent.putExtra("UserIDEnc", UserIDEnc);
                        intent.putExtra("ProxyMessageConversationUserIDEnc", "");
                        startActivity(intent);
                    }

                }else {
                    final Intent intent = new Intent(this, GroupMessagingViewController.class);
                    intent.putExtra("TokenID", TokenID);
                    intent.putExtra("ColorTheme", ColorTheme);
                    intent.putExtra("GroupMessageName", TitleForHeader);
                    intent.putExtra("TopicString", "");

                    if (ExtraInfo != null) {
                        // An Integer 42 in ExtraInfo becomes WhichPostID 42, the post to open in
                        // the thread.
                        intent.putExtra("WhichPostID", Integer.valueOf(String.valueOf(ExtraInfo)));
                    }

                    startActivity(intent);
                }

                startActivityIndicator.setProgress(100);
                startActivityIndicator.setVisibility(View.GONE);
                viewSpace.setVisibility(View.VISIBLE);
            } break;

            // 28: the news feed fragment. It gets the current notification list as JSON text and
            // the BlogData parameter exactly as given.
            case 28:
            {
                FeedViewController feedViewController = new FeedViewController();
                Bundle bundle = new Bundle();
                bundle.putString("TokenID", TokenID);
                bundle.putInt("ColorTheme", ColorTheme);
                bundle.putString("CoverDictionary", CoverDictionary.toString());

                if(PressedItemID != null) {
                    bundle.putDouble("BlogID", (Double) PressedItemID);
                }

                bundle.putString("BlogTitle", TitleForHeader);
                if(ExtraInfo != null)
                {
                    // ExtraInfo is the launch NotificationID when getApplicationBannerPreferences
                    // passes one. It arrives here as NotificationPostID.
                    bundle.putInt("NotificationPostID", Integer.valueOf(String.valueOf(ExtraInfo)));
                }
                // A snapshot taken now. Later notification updates do not reach this fragment's
                // arguments.
                bundle.putString("NotificationsMutableArray", notificationsMutableArray.toString());
                bundle.putString("BlogData", BlogData);

                feedViewController.setArguments(bundle);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.viewSpace, feedViewController).commitAllowingStateLoss();
            }
            break;

            // 1 and 2: a form record opened by its encrypted record number. PressedItemID must be
            // a String here.
            case 1:
            case 2:
            {
                viewSpace.setVisibility(View.INVISIBLE);
                startActivityIndicator.bringToFront();
                startActivityIndicator.setVisibility(View.VISIBLE);
                startActivityIndicator.setProgress(0);

                final Intent intent = new Intent(this, FormViewController.class);
                intent.putExtra("TokenID", TokenID);
                intent.putExtra("ProcessRecNumEnc", (String)PressedItemID);
                intent.putExtra("ColorTheme", ColorTheme);
                intent.putExtra("TitleString", TitleForHeader);
                startActivity( intent );

                startActivityIndicator.setProgress(100);
                startActivityIndicator.setVisibility(View.GONE);
                viewSpace.setVisibility(View.VISIBLE);
            }break;

            // These blog feature IDs share one fragment. A feature ID not listed here or in
            // another case falls to default, which needs a lookup entry.
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            {
                AnyBlogViewController anyBlogViewController = new AnyBlogViewController();
                Bundle bundle = new Bundle();
                bundle.putString("TokenID", TokenID);
                bundle.putInt("ColorTheme", ColorTheme);
                bundle.putString("CoverDictionary", CoverDictionary.toString());

                if(PressedItemID != null) {
                    bundle.putDouble("BlogID", (Double)PressedItemID);
                }

                bundle.putString("BlogTitle", TitleForHeader);
                if(ExtraInfo != null)
                {
                    bundle.putInt("NotificationPostID", Integer.valueOf(String.valueOf(ExtraInfo)));
                }
                // Menu rows hand on no BlogData; the blog's lookup entry holds it, as for the feed.
                JSONObject blogLookupJSONObject = blogLookupMutableDictionary.optJSONObject(String.valueOf(PressedItemID));
                // The lookup fills BlogData only when the caller passed none. A value supplied by
                // the caller wins.
                if(BlogData == null && blogLookupJSONObject != null) {
                    BlogData = blogLookupJSONObject.optString("BlogData");
                }
                bundle.putString("BlogData", BlogData);
                anyBlogViewController.setArguments(bundle);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.viewSpace, anyBlogViewController).commitAllowingStateLoss();
            }break;

            // 5: form central with ProcessCatalogOrInternalProcesses 1, optionally focused on the
            // process whose encrypted ID is PressedItemID. Case 10 sends 2 instead.
            case 5:
            {
                FormCentralViewController formCentralViewController = new FormCentralViewController();
                Bundle bundle = new Bundle();
                bundle.putString("TokenID", TokenID);
                bundle.putInt("ColorTheme", ColorTheme);
                bundle.putInt("ProcessCatalogOrInternalProcesses", 1);
                if(PressedItemID != null) {
                    bundle.putString("ProcessIDEnc", (String) PressedItemID);
                }
                formCentralViewController.setArguments(bundle);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.viewSpace, formCentralViewController).commitAllowingStateLoss();
            }
            break;

            // 6: when the JSON text in ExtraInfo carries CalendarLink, that link opens. Otherwise
            // the calendar fragment for the blog is shown.
            case 6://Calendar
            {
                String blogTextJsonString = null;

                if(ExtraInfo != null)
                {
                    blogTextJsonString = (String)ExtraInfo;

                }

                if(blogTextJsonString != null){
                    JSONObject blogTextJSON = new JSONObject();
                    try {
                        blogTextJSON = new JSONObject(blogTextJsonString);

                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    // A missing CalendarLink, or ExtraInfo that is not JSON, gives null and leads
                    // to the calendar fragment. Cases 22 and 23 show an error dialog in that
                    // situation instead.
                    blogTextJsonString = (String)blogTextJSON.opt("CalendarLink");
                }
                if(blogTextJsonString == null)
                {

                    CalendarViewController calendarViewController = new CalendarViewController();
                    Bundle bundle = new Bundle();
                    bundle.putString("TokenID", TokenID);

                    if(PressedItemID != null) {
                        // CalendarViewController takes BlogID as an int, so 12.0 becomes 12.
                        bundle.putInt("BlogID", ((Double)PressedItemID).intValue());
                    }

                    bundle.putInt("ColorTheme", ColorTheme);
                    calendarViewController.setArguments(bundle);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.viewSpace, calendarViewController).commitAllowingStateLoss();

                }else
                {
                    // An empty CalendarLink opens neither the link nor the calendar.
                    if(blogTextJsonString != null && blogTextJsonString.length() != 0) {

                        if (blogTextJsonString.startsWith("www")) {
                            blogTextJsonString = "http://" + blogTextJsonString;
                        }
                        viewSpace.setVisibility(View.INVISIBLE);
                        startActivityIndicator.bringToFront();
                        startActivityIndicator.setVisibility(View.VISIBLE);
                        startActivityIndicator.setProgress(0);

                        final Intent intent = new Intent(this, LinkPostViewController.class);
                        intent.putExtra("ColorTheme", ColorTheme);


                        try {
                            intent.putExtra("UrlLink", new URL(blogTextJsonString));
                        } catch (Exception e) {

                        }

                        intent.putExtra("LinkTitleString", TitleForHeader);
                        intent.putExtra("LinkURLString", blogTextJsonString);
                        intent.putExtra("LinkSummaryTextString", "");
                        startActivity( intent );

                        headerBarButtonItem.setText(oldTitle);
                        startActivityIndicator.setProgress(100);
                        startActivityIndicator.setVisibility(View.GONE);
                        viewSpace.setVisibility(View.VISIBLE);

                    }
                }



            }
            break;

            // 10: the process folder list with ProcessCatalogOrInternalProcesses 2 and no item ID.
            case 10:
            {
                ProcessFolderViewController processFolderViewController = new ProcessFolderViewController();
                Bundle bundle = new Bundle();
                bundle.putString("TokenID", TokenID);
                bundle.putInt("ColorTheme", ColorTheme);
                bundle.putInt("ProcessCatalogOrInternalProcesses", 2);
                processFolderViewController.setArguments(bundle);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.viewSpace, processFolderViewController).commitAllowingStateLoss();
            }
            break;

            // 11: the profile editor activity. The profile completeness check in
            // getApplicationBannerPreferences also opens it, with a null title.
            case 11:
            {
                viewSpace.setVisibility(View.INVISIBLE);
                startActivityIndicator.bringToFront();
                startActivityIndicator.setVisibility(View.VISIBLE);
                startActivityIndicator.setProgress(0);

                Intent intent = new Intent(this, ProfileViewController.class);
                intent.putExtra("TokenID", TokenID);
                intent.putExtra("ColorTheme", ColorTheme);
                startActivity( intent );

                startActivityIndicator.setProgress(100);
                startActivityIndicator.setVisibility(View.GONE);
                viewSpace.setVisibility(View.VISIBLE);
            }
            break;

            // 12 has no destination. Only the title update above and the menu restore below apply.
            case 12:
            break;

            // 13: logout. DidLogout 1 and the current NotificationID go to LoginViewController,
            // and this activity finishes.
            case 13:
            {
                viewSpace.setVisibility(View.INVISIBLE);
                startActivityIndicator.bringToFront();
                startActivityIndicator.setVisibility(View.VISIBLE);
                startActivityIndicator.setProgress(0);
                Intent intent = new Intent(this, LoginViewController.class);
                intent.putExtra("DidLogout", 1);
                Log.d("NotificationTag2Start", String.valueOf(NotificationID));
                intent.putExtra("NotificationID", NotificationID);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity( intent );
                finish();
                startActivityIndicator.setProgress(100);
                startActivityIndicator.setVisibility(View.GONE);
                viewSpace.setVisibility(View.VISIBLE);

            }
            break;

            // 20: like case 1 but read-only. ExtraInfo must be a Date, or null, for the
            // SubmittedDate extra.
            case 20:
            {
                viewSpace.setVisibility(View.INVISIBLE);
                startActivityIndicator.bringToFront();
                startActivityIndicator.setVisibility(View.VISIBLE);
                startActivityIndicator.setProgress(0);

                final Intent intent = new Intent(this, FormViewController.class);
                intent.putExtra("TokenID", TokenID);
                intent.putExtra("ProcessRecNumEnc", (String)PressedItemID);
                intent.putExtra("ColorTheme", ColorTheme);
                intent.putExtra("TitleString", TitleForHeader);
                intent.putExtra("IsReadOnlyNumber", 1);
                intent.putExtra("SubmittedDate", (Date)ExtraInfo);
                startActivity( intent );

                startActivityIndicator.setProgress(100);
                startActivityIndicator.setVisibility(View.GONE);
                viewSpace.setVisibility(View.VISIBLE);
            }
            break;

            // 21: a one-to-one conversation. PressedItemID is the partner's encrypted ID and
            // ExtraInfo the partner's display name. Both pass through String.valueOf, so null
            // arrives as the text "null".
            case 21://Messaging
            {
                viewSpace.setVisibility(View.INVISIBLE);
                startActivityIndicator.bringToFront();
                startActivityIndicator.setVisibility(View.VISIBLE);
                startActivityIndicator.setProgress(0);

                final Intent intent = new Intent(this, MessagingViewController.class);
                intent.putExtra("TokenID", TokenID);
                intent.putExtra("ColorTheme", ColorTheme);
                intent.putExtra("MessageConversationUserIDEnc", String.valueOf(PressedItemID));
                intent.putExtra("UserNamePartnerText", String.valueOf(ExtraInfo));
                intent.putExtra("SecretaryName", "");
                intent.putExtra("ProxyUserNamePartnerText", "");
                intent.putExtra("ProxyMessageConversationUserIDEnc", "");

                startActivity( intent );

                startActivityIndicator.setProgress(100);
                startActivityIndicator.setVisibility(View.GONE);
                viewSpace.setVisibility(View.VISIBLE);

            }
            break;

            // 22 and 23: link posts. BlogLink is read from the JSON text in ExtraInfo, and a
            // missing link shows the Link Error dialog.
            case 22:
            case 23: {
                String blogTextJsonString = null;

                if(ExtraInfo != null)
                {
                        blogTextJsonString = (String)ExtraInfo;

                }

                if(blogTextJsonString != null){
                    JSONObject blogTextJSON = new JSONObject();
                    try {
                        blogTextJSON = new JSONObject(blogTextJsonString);

                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    blogTextJsonString = (String)blogTextJSON.opt("BlogLink");
                }
                   if(blogTextJsonString == null)
                   {
                       AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                       alertDialog.setTitle("Link Error");
                       alertDialog.setMessage("Link not found");
                       alertDialog.show();
                   }else
                   {
                       if(blogTextJsonString != null && blogTextJsonString.length() != 0) {

                           if (blogTextJsonString.startsWith("www")) {
                               blogTextJsonString = "http://" + blogTextJsonString;
                           }
                           viewSpace.setVisibility(View.INVISIBLE);
                           startActivityIndicator.bringToFront();
                           startActivityIndicator.setVisibility(View.VISIBLE);
                           startActivityIndicator.setProgress(0);

                           final Intent intent = new Intent(this, LinkPostViewController.class);
                           intent.putExtra("ColorTheme", ColorTheme);


                           try {
                               intent.putExtra("UrlLink", new URL(blogTextJsonString));
                           } catch (Exception e) {

                           }

                           intent.putExtra("LinkTitleString", TitleForHeader);
                           intent.putExtra("LinkURLString", blogTextJsonString);
                           intent.putExtra("LinkSummaryTextString", "");
                           startActivity( intent );

                           headerBarButtonItem.setText(oldTitle);
                           startActivityIndicator.setProgress(100);
                           startActivityIndicator.setVisibility(View.GONE);
                           viewSpace.setVisibility(View.VISIBLE);
                       }
                   }



                } break;

            // Any other feature ID takes this path, including 0 when a broadcast lacks FeatureID.
            // It reads the blogLookupMutableDictionary entry for PressedItemID.
            default:
            {
                // group features either open their link or show the blog
                JSONObject groupJSONObject = blogLookupMutableDictionary.optJSONObject(String.valueOf(PressedItemID));
                String blogDataToPass = groupJSONObject.optString("BlogData", "");
                JSONObject groupFeatureData = new JSONObject();
                if(groupJSONObject.optString("GroupFeatureData") != null) {
                    try {
                        groupFeatureData = new JSONObject(groupJSONObject.optString("GroupFeatureData", ""));
                    } catch (JSONException e) {

                    }
                }

                if(groupFeatureData.optInt("LinkFeature", 0) == 1)
                {
                    String blogTextJsonString = null;

                    if (ExtraInfo != null) {
                        blogTextJsonString = (String) ExtraInfo;
                    }

                    if (blogTextJsonString != null) {
                        JSONObject blogTextJSON = new JSONObject();
                        try {
                            blogTextJSON = new JSONObject(blogTextJsonString);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        blogTextJsonString = (String) blogTextJSON.opt("BlogLink");
                    }
                    if (blogTextJsonString == null) {
                        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                        alertDialog.setTitle("Link Error");
                        alertDialog.setMessage("Link not found");
                        alertDialog.show();
                    } else {
                        if (blogTextJsonString != null && blogTextJsonString.length() != 0) {

                            if (blogTextJsonString.startsWith("www")) {
                                blogTextJsonString = "http://" + blogTextJsonString;
                            }
                            viewSpace.setVisibility(View.INVISIBLE);
                            startActivityIndicator.bringToFront();
                            startActivityIndicator.setVisibility(View.VISIBLE);
                            startActivityIndicator.setProgress(0);

                            final Intent intent = new Intent(this, LinkPostViewController.class);
                            intent.putExtra("ColorTheme", ColorTheme);


                            try {
                                intent.putExtra("UrlLink", new URL(blogTextJsonString));
                            } catch (Exception e) {

                            }

                            intent.putExtra("LinkTitleString", TitleForHeader);
                            intent.putExtra("LinkURLString", blogTextJsonString);
                            startActivity( intent );

                            headerBarButtonItem.setText(oldTitle);
                            startActivityIndicator.setProgress(100);
                            startActivityIndicator.setVisibility(View.GONE);
                            viewSpace.setVisibility(View.VISIBLE);
                        }
                    }
                    // This break leaves the switch, so the blog fragment below is built only when
                    // LinkFeature is not 1.
                    break;
                }

                AnyBlogViewController anyBlogViewController = new AnyBlogViewController();
                Bundle bundle = new Bundle();
                bundle.putString("TokenID", TokenID);
                bundle.putInt("ColorTheme", ColorTheme);
                bundle.putString("CoverDictionary", CoverDictionary.toString());

                if(PressedItemID != null) {
                    bundle.putDouble("BlogID", (Double)PressedItemID);
                }

                bundle.putString("BlogTitle", TitleForHeader);
                if(ExtraInfo != null)
                {
                    try {
                        bundle.putInt("NotificationPostID", Integer.valueOf(String.valueOf(ExtraInfo)));
                    } catch (Exception e) {

                    }
                }
                // BlogData comes from the lookup entry, not from the BlogData parameter.
                bundle.putString("BlogData", blogDataToPass);
                anyBlogViewController.setArguments(bundle);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.viewSpace, anyBlogViewController).commitAllowingStateLoss();
            }break;
        }

        //puts the top menu fragment back into the drawer when it is not added
        if(topMenuFragment != null && !topMenuFragment.isAdded()) {
            // Arguments are rebuilt from the current fields, with an empty header and
            // FirstMenuLoad false.
            Bundle bundle = new Bundle();
            bundle.putInt("ColorTheme", ColorTheme);
            bundle.putString("HeaderText", "");
            bundle.putString("TokenID", TokenID);
            bundle.putInt("InceptionNumber", 0);
            bundle.putInt("ShowMenuIcons", ShowMenuIcons);
            bundle.putBoolean("FirstMenuLoad", false);
            topMenuFragment.setArguments(bundle);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.left_drawer, topMenuFragment).commitAllowingStateLoss();
        }
    }

    /**
     * -1 means there is no post to audit. FensaLioFinished has no branch for this method's
     * result.
     */
    public void auditOpenBlogPostWithToken(String TokenID, int PostID)
    {
        if(PostID != -1) {

            com.FensaLio.WebServices.Service1.Service1 service1 = new com.FensaLio.WebServices.Service1.Service1();
            // Setting the handler sends the reply and the start, end and error callbacks to this
            // activity's FensaLio methods.
            service1.eventHandler = this;

            try {
                service1.AuditOpenBlogPostAsync(TokenID, PostID, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One call removes the receiver from every action registered in setupLocalBroadcasts.
     */
    public void destroyLocalBroadcasts()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

    }

    /**
     * Finds the views and gives every collection an empty value, so later code finds empty JSON
     * rather than null. The static fields are reset here too, so a new instance discards the
     * values left by an earlier one.
     */
    private void initViews() {

        startActivityIndicator = (ProgressBar)findViewById(R.id.startActivityIndicator);
        headerBarButtonItem = (TextView) findViewById(R.id.headerBarButtonItem);

        loadingView = (LinearLayout)findViewById(R.id.loadingView);
        viewSpace = findViewById(R.id.viewSpace);

        startToolbar = (Toolbar) findViewById(R.id.startToolbar);
        startTabBar = (LinearLayout)findViewById(R.id.startTabBar);
        leftExtraButton = (ImageButton) findViewById(R.id.leftExtraButton);
        rightExtraButton = (ImageButton) findViewById(R.id.rightExtraButton);
        notificationsNumberLabel  = (TextView)findViewById(R.id.notificationNumberLabel);
        // startTabBar and notificationsNumberLabel must be found before this call, because
        // building the tab bar moves the label inside startTabBar.
        loadStartTabBar();

        CoverDictionary = new JSONObject();
        notificationsMutableArray = new JSONArray();
        profileMutableArray = new JSONArray();

        messageListMutableArray = new JSONArray();
        // Stores BadgeNumber. updateNotifications reads it and notificationButtonPressed resets it
        // to 0.
        securePreferences = new SecurePreferences(this);
        badgeUtils = new BadgeUtils();

        userOrgBlogsMutableArray = new JSONArray();
        orgFeaturesMutableArray = new JSONArray();

        CurrentUserPrefsDictionary = new JSONObject();

        orgConfigMutableDictionary = new JSONObject();
        blogLookupMutableDictionary = new JSONObject();

        fsgUtil = new FSGUtil();
    }

    /**
     * Sets the orientation, the layout and the first fragments, reads the launch extras, and
     * prepares the views. Setup that needs the login waits for onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getResources().getBoolean(R.bool.portrait_only) ){
            if(android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        setContentView(R.layout.start_view_controller);

        // On recreation the fragment manager restores the fragments itself. Nothing is added, and
        // topMenuFragment stays null, which turns off every menu restore block.
        if (savedInstanceState == null) {

            topMenuFragment = new FirstTableViewController();
            Bundle bundle = new Bundle();

            // ColorTheme, TokenID and ShowMenuIcons still hold 0, null and 0 here.
            // logInViewControllerDismissed rebuilds these arguments only if the menu is not yet
            // added.
            bundle.putInt("ColorTheme", ColorTheme);
            bundle.putString("TokenID", TokenID);
            bundle.putBoolean("FirstMenuLoad", true);
            bundle.putInt("InceptionNumber", 0);
            bundle.putInt("ShowMenuIcons", ShowMenuIcons);
            topMenuFragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction().add(R.id.left_drawer, topMenuFragment).commitAllowingStateLoss();

            // ChildViewController fills the content area until the news feed is swapped in after
            // the org config arrives.
            getSupportFragmentManager().beginTransaction().add(R.id.viewSpace, new ChildViewController()).commitAllowingStateLoss();
        }

        Intent intent = getIntent();

        // A missing extra means 1, which sends onStart to the login screen.
        firstLoading = intent.getIntExtra("FirstLoading", 1);

        NotificationID = intent.getIntExtra("NotificationID", -1);

        initViews();
    }


    /**
     * Completes the login: stores the passed session values, themes the toolbar, sets up the
     * drawer, registers receivers, and starts the profile, user ID, message and org config
     * requests. Each call registers the receiver again and adds one to NumberOfTimesLoggedIn.
     */
    public void logInViewControllerDismissed(String TokenIDPassed, int ColorThemePassed, int ShowMenuIconsPassed, int ShowEvangelismButtons)
    {

        //set class variables to passed values
        ColorTheme = ColorThemePassed;
        TokenID = TokenIDPassed;
        ShowMenuIcons = ShowMenuIconsPassed;

        // The menu arguments are refreshed only while the menu is detached. An attached menu keeps
        // the arguments from onCreate.
        if(topMenuFragment != null && !topMenuFragment.isAdded()) {
            Bundle bundle = new Bundle();
            bundle.putInt("ColorTheme", ColorTheme);
            bundle.putString("HeaderText", "");
            bundle.putString("TokenID", TokenID);
            bundle.putInt("InceptionNumber", 0);
            bundle.putInt("ShowMenuIcons", ShowMenuIcons);
            bundle.putBoolean("FirstMenuLoad", false);
            topMenuFragment.setArguments(bundle);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.left_drawer, topMenuFragment).commitAllowingStateLoss();
        }

        startToolbar.setTitleTextColor(Color.WHITE);
        startToolbar.setTitle("");
        // ColorTheme is used directly as an ARGB int, so 0 gives a fully transparent toolbar.
        startToolbar.setBackgroundColor(ColorTheme);
        setSupportActionBar(startToolbar);

        // Reset here; the org config reply fills it again.
        DailyReadingsString = "";

        if(ShowEvangelismButtons != 1)
        {
            leftExtraButton.setVisibility(View.GONE);
            rightExtraButton.setVisibility(View.GONE);
        }
        else
        {
            leftExtraButton.setVisibility(View.VISIBLE);
            rightExtraButton.setVisibility(View.VISIBLE);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Locked closed, the drawer cannot be swiped open by the user. leftDrawerButtonPressed
        // still opens it through openDrawer.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, startToolbar, R.string.drawer_open, R.string.drawer_close) {

            /** called when a drawer has settled in a completely closed state */
            public void onDrawerClosed(View view) {

            }

            /** called when a drawer has settled in a completely open state */
            public void onDrawerOpened(View drawerView)
            {


            }
        };
        // The toggle follows drawer movement. Its open and closed overrides add nothing.
        drawerLayout.setDrawerListener(actionBarDrawerToggle);

        setupLocalBroadcasts();

        // The first call in an instance gives 1. The profile check runs only when the count
        // reaches 2.
        NumberOfTimesLoggedIn = NumberOfTimesLoggedIn + 1;
        UsersFirstName = "";


        fsgImageLoader = new FSGImageLoader();
        fsgImageLoader.context = getApplicationContext();
        // The context and token are set before clearOutImagesOver90DaysOld so the loader has both
        // when it runs.
        fsgImageLoader.tokenID = TokenID;

        fsgImageLoader.clearOutImagesOver90DaysOld();

        // These requests run independently. The feed title reads UsersFirstName when the org
        // config returns, so it shows the first name only if the profile reply came first.
        getProfileDataRecordWithToken(TokenID);
        updateUserIDEnc();
        updateMessages();
        getApplicationBannerPreferences();
    }

    /**
     * Routes bottom tab taps by the tag set in loadSubBlogTabbars: 1 news feed, 2 messaging, 3
     * notifications, 4 forms, 5 drawer.
     */
    public void tabBarDidSelectItem(View view)
    {

        // Tags are autoboxed Integers. Unboxing throws for a view that has no tag.
        int tag = (int)view.getTag();

        switch(tag)
        {
            case 1:
            {
                viewSpace.setVisibility(View.INVISIBLE);
                startActivityIndicator.setProgress(0);
                // The overlay is shown and hidden within this call. The swap below only commits a
                // fragment transaction, which runs afterwards.
                loadingView.setVisibility(View.VISIBLE);

                // Builds a possessive title: a name ending in "s" gets only an apostrophe before "
                // News Feed", and any other name gets "'s".
                if(UsersFirstName != null && UsersFirstName.length() > 0){
                    if(UsersFirstName.endsWith("s"))
                    {
                        swapViewControllersWithNewViewControllerType(28, null, UsersFirstName + "' News Feed", 1.0, null, null, "");
                    }else
                    {
                        swapViewControllersWithNewViewControllerType(28, null, UsersFirstName + "'s News Feed", 1.0, null, null, "");

                    }
                }else {

                    swapViewControllersWithNewViewControllerType(28, null, "News Feed", 1.0,  null, null, "");

                }

                startActivityIndicator.setProgress(100);
                loadingView.setVisibility(View.GONE);
                viewSpace.setVisibility(View.VISIBLE);


            } break;

            case 2:
            {
                viewSpace.setVisibility(View.INVISIBLE);
                startActivityIndicator.setProgress(0);
                loadingView.setVisibility(View.VISIBLE);
                messagingButtonPressed(null);

                startActivityIndicator.setProgress(100);
                loadingView.setVisibility(View.GONE);
                viewSpace.setVisibility(View.VISIBLE);

            }break;

            case 3:
            {
                viewSpace.setVisibility(View.INVISIBLE);
                startActivityIndicator.setProgress(0);
                loadingView.setVisibility(View.VISIBLE);

                notificationButtonPressed(null);

                startActivityIndicator.setProgress(100);
                loadingView.setVisibility(View.GONE);
                viewSpace.setVisibility(View.VISIBLE);

            }break;

            case 4:
            {
                viewSpace.setVisibility(View.INVISIBLE);
                startActivityIndicator.setProgress(0);
                loadingView.setVisibility(View.VISIBLE);

                swapViewControllersWithNewViewControllerType(5, null, "Forms", 0.0,  null, null, "");

                startActivityIndicator.setProgress(100);
                loadingView.setVisibility(View.GONE);
                viewSpace.setVisibility(View.VISIBLE);

            }break;

            // 5 toggles the drawer and leaves the content area as it is.
            case 5:
            {
                leftDrawerButtonPressed(null);
            }
        }
    }

    /**
     * Builds five tab buttons tagged 1 to 5: icon-only ImageButtons when R.bool.phone_view is
     * true, and labelled Buttons with the icon on top otherwise. Each button sends its click to
     * tabBarDidSelectItem.
     */
    public void loadSubBlogTabbars()
    {
        // One params object with weight 0.2 is shared by all five buttons. Equal weights give them
        // equal shares of the bar.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.2f);

        if(getResources().getBoolean(R.bool.phone_view))
        {
            ImageButton homeButton = new ImageButton(this);
            homeButton.setBackgroundColor(Color.TRANSPARENT);
            homeButton.setImageResource(R.drawable.latestinfotabbaricon);
            homeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            homeButton.setLayoutParams(lp);
            homeButton.setTag(1);
            homeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tabBarDidSelectItem(v);
                }
            });
            startTabBar.addView(homeButton);

            ImageButton messagingButton = new ImageButton(this);
            messagingButton.setBackgroundColor(Color.TRANSPARENT);
            messagingButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            messagingButton.setLayoutParams(lp);
            messagingButton.setImageResource(R.drawable.messagingtabbaricon);
            messagingButton.setTag(2);
            messagingButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tabBarDidSelectItem(v);
                }
            });
            startTabBar.addView(messagingButton);

            ImageButton notification = new ImageButton(this);
            notification.setBackgroundColor(Color.TRANSPARENT);
            notification.setImageResource(R.drawable.notificationstabbaricon);
            notification.setScaleType(ImageView.ScaleType.FIT_CENTER);
            notification.setLayoutParams(lp);
            notification.setTag(3);
            notification.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tabBarDidSelectItem(v);
                }
            });
            startTabBar.addView(notification);

            // Removing the badge label and adding it again moves it to the end of the current
            // children, right after the notifications button.
            startTabBar.removeView(notificationsNumberLabel);
            startTabBar.addView(notificationsNumberLabel);

            ImageButton formCentralButton = new ImageButton(this);
            formCentralButton.setBackgroundColor(Color.TRANSPARENT);
            formCentralButton.setImageResource(R.drawable.formtabbarimage);
            formCentralButton.setLayoutParams(lp);
            formCentralButton.setTag(4);
            formCentralButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tabBarDidSelectItem(v);
                }
            });
            startTabBar.addView(formCentralButton);

            ImageButton menuButton = new ImageButton(this);

            menuButton.setImageResource(R.drawable.menutabbaricon);
            menuButton.setBackgroundColor(Color.TRANSPARENT);
            menuButton.setLayoutParams(lp);
            menuButton.setTag(5);
            menuButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tabBarDidSelectItem(v);
                }
            });
            startTabBar.addView(menuButton);
        }else
        {

            Button home = new Button(this);
            home.setBackgroundColor(Color.TRANSPARENT);
            home.setText("News Feed");
            home.setTextSize(10);
            home.setLayoutParams(lp);
            home.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.latestinfotabbaricon, 0, 0);
            home.setTextColor(Color.WHITE);
            home.setTag(1);
            home.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tabBarDidSelectItem(v);
                }
            });
            startTabBar.addView(home);

            Button messagingButton = new Button(this);
            messagingButton.setBackgroundColor(Color.TRANSPARENT);
            messagingButton.setText("Messaging");
            messagingButton.setTextSize(10);
            messagingButton.setLayoutParams(lp);
            messagingButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.messagingtabbaricon, 0, 0);
            messagingButton.setTextColor(Color.WHITE);
            messagingButton.setTag(2);
            messagingButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tabBarDidSelectItem(v);
                }
            });
            startTabBar.addView(messagingButton);

            Button notification = new Button(this);
            notification.setBackgroundColor(Color.TRANSPARENT);
            notification.setText("Notifications");
            notification.setTextSize(10);
            notification.setLayoutParams(lp);
            notification.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.notificationstabbaricon, 0, 0);
            notification.setTextColor(Color.WHITE);
            notification.setTag(3);
            notification.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tabBarDidSelectItem(v);
                }
            });
            startTabBar.addView(notification);

            startTabBar.removeView(notificationsNumberLabel);
            startTabBar.addView(notificationsNumberLabel);

            Button formCentralButton = new Button(this);
            formCentralButton.setBackgroundColor(Color.TRANSPARENT);
            formCentralButton.setText("Forms");
            formCentralButton.setTextSize(10);
            formCentralButton.setLayoutParams(lp);
            formCentralButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.formtabbarimage, 0, 0);
            formCentralButton.setTextColor(Color.WHITE);
            formCentralButton.setTag(4);
            formCentralButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tabBarDidSelectItem(v);
                }
            });
            startTabBar.addView(formCentralButton);

            Button menuButton = new Button(this);
            menuButton.setBackgroundColor(Color.TRANSPARENT);
            menuButton.setText("Menu");
            menuButton.setTextSize(10);
            menuButton.setLayoutParams(lp);
            menuButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menutabbaricon, 0, 0);
            menuButton.setTextColor(Color.WHITE);
            menuButton.setTag(5);
            menuButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tabBarDidSelectItem(v);
                }
            });
            startTabBar.addView(menuButton);

        }

    }



    /**
     * Called once, from initViews. Calling it again would add a second row of buttons.
     */
    public void loadStartTabBar()
    {
        loadSubBlogTabbars();
    }

    /**
     * Shows the stored badge count. A count of 0 or below hides the label.
     */
    public void updateNotifications()
    {
        Integer BadgeNumber = securePreferences.getInt("BadgeNumber", 0);

        if(BadgeNumber > 0){
            notificationsNumberLabel.setText(String.valueOf(BadgeNumber));
            notificationsNumberLabel.setVisibility(View.VISIBLE);
        }else
        {
            notificationsNumberLabel.setVisibility(View.GONE);
        }



    }
    /**
     * Finds the tapped notification and, by its NotificationType, turns it into an alert or a
     * Delegate_PressedMenuItemType broadcast. It then marks the notification on the server with
     * status 3.
     */
    public void notificationCellTappedWithNotificationID(int NotificationID)
    {
        // Rebuilt first so the BlogData lookup below sees the current blog and feature lists.
        blogLookupMutableDictionary = fsgUtil.getBlogLookupMutableDictionaryWithUserOrgBlogsMutableArray(userOrgBlogsMutableArray, orgFeaturesMutableArray);

        JSONObject NotificationJSONObject = new JSONObject();
        // The first matching ID wins. With no match the object stays empty and navigation is
        // skipped, but the status update still goes out.
        for (int i = 0; i < notificationsMutableArray.length(); i++) {
            JSONObject obj = notificationsMutableArray.optJSONObject(i);
            int NotificationIDLocal = obj.optInt("NotificationID");
            if(NotificationIDLocal == NotificationID)
            {
                NotificationJSONObject = obj;
                break;
            }

        }

        if(NotificationJSONObject.length() > 0) {
            int NotificationTypeValue = NotificationJSONObject.optInt("NotificationType");
            String ObjectIDEnc = NotificationJSONObject.optString("ObjectIDEnc");
            String PostTitle = NotificationJSONObject.optString("PostTitle");
            String ProcessName = NotificationJSONObject.optString("ProcessName", "");
            double BlogType = NotificationJSONObject.optDouble("BlogType");
            double BlogID = NotificationJSONObject.optDouble("BlogID");
            int NotificationPostID = NotificationJSONObject.optInt("PostID");

            int MessageID = NotificationJSONObject.optInt("HeaderID") ;
            String BlogData = NotificationJSONObject.optString("BlogData") ;
            String NotificationUserIDEnc = NotificationJSONObject.optString("UserIDEnc");

            String Message = NotificationJSONObject.optString("Message");


            String TitleForHeaderValue = "";

            // The key is the double's text form, so BlogID 12 looks up "12.0". optDouble gives NaN
            // for a missing BlogID, which looks up "NaN".
            JSONObject groupJSONObject = blogLookupMutableDictionary.optJSONObject(String.valueOf(BlogID));


            if(groupJSONObject != null) {

                // The value read is the blog's BlogData, and it is sent as the BlogData extra.
                TitleForHeaderValue = groupJSONObject.optString("BlogData", "");

            }



            // NotificationType doubles as the feature ID for
            // swapViewControllersWithNewViewControllerType. -11 shows the message text, 10 to 13
            // do nothing, and 21 is mapped to a conversation.
            switch(NotificationTypeValue)
            {
                case -11:
                {

                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setTitle("Notification Information");
                    alertDialog.setMessage(Message);
                    alertDialog.show();

                }
                break;

                case 1:
                case 2:
                case 20:
                {
                    // LocalBroadcastManager delivers the broadcast later on the main thread.
                    // swapViewControllersWithNewViewControllerType therefore runs after this
                    // method, including its status update, has finished.
                    Intent intentForProcessList = new Intent("Delegate_PressedMenuItemType");
                    intentForProcessList.putExtra("FeatureID", NotificationTypeValue);

                    intentForProcessList.putExtra("PressedItemID", ObjectIDEnc);
                    intentForProcessList.putExtra("TitleForHeader", ProcessName);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentForProcessList);
                }
                break;

                case 5:
                {
                    Intent intentForProcessList = new Intent("Delegate_PressedMenuItemType");
                    intentForProcessList.putExtra("FeatureID", NotificationTypeValue);

                    intentForProcessList.putExtra("PressedItemID", ObjectIDEnc);
                    intentForProcessList.putExtra("TitleForHeader", "Forms");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentForProcessList);
                }
                break;

                case 6:
                {
                    Intent intentForProcessList = new Intent("Delegate_PressedMenuItemType");
                    intentForProcessList.putExtra("FeatureID", NotificationTypeValue);

                    // BlogData goes in as ExtraInfo because case 6 reads CalendarLink from
                    // ExtraInfo.
                    intentForProcessList.putExtra("PressedItemID", BlogID);
                    intentForProcessList.putExtra("TitleForHeader", PostTitle);
                    intentForProcessList.putExtra("BlogType", BlogType);
                    intentForProcessList.putExtra("ExtraInfo", BlogData);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentForProcessList);
                }
                break;

                case 10:
                case 11:
                case 12:
                case 13:
                break;

                case 27:
                {
                    Intent intentForProcessList = new Intent("Delegate_PressedMenuItemType");
                    intentForProcessList.putExtra("FeatureID", NotificationTypeValue);

                    intentForProcessList.putExtra("PressedItemID", BlogID);
                    // ProcessName "Group" and PostTitle "Hello" give the title "Group : Hello".
                    // ExtraInfo is the post ID that case 27 sends as WhichPostID.
                    intentForProcessList.putExtra("TitleForHeader", ProcessName + " : " + PostTitle);
                    intentForProcessList.putExtra("BlogType", BlogType);
                    intentForProcessList.putExtra("ExtraInfo", NotificationPostID);
                    intentForProcessList.putExtra("BlogData", TitleForHeaderValue);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentForProcessList);
                }
                break;

                case 21:
                {
                    Log.d("NotificationTag8Start", String.valueOf(messageListMutableArray.toString()));

                    // Searches by HeaderID first, then by the notification's UserIDEnc against
                    // each header's UserIDToEnc.
                    JSONObject MessageJSONObject = new JSONObject();
                    for (int i = 0; i < messageListMutableArray.length(); i++) {
                        JSONObject obj = messageListMutableArray.optJSONObject(i);
                        int HeaderID = obj.optInt("HeaderID");
                        if(HeaderID == MessageID)
                        {
                            MessageJSONObject = obj;
                            break;
                        }

                    }

                    if(MessageJSONObject.length() <= 0)
                    {
                        for (int i = 0; i < messageListMutableArray.length(); i++) {
                            JSONObject obj = messageListMutableArray.optJSONObject(i);
                            String UserIDToEnc = obj.optString("UserIDToEnc");

                            if(UserIDToEnc.equalsIgnoreCase(NotificationUserIDEnc))
                            {
                                MessageJSONObject = obj;
                                break;
                            }
                        }

                    }

                    if(MessageJSONObject.length() > 0) {
                        String Description = "Contact Staff";

                        // The sender becomes the partner if it is not the current user, then the
                        // recipient replaces it if the recipient is not the current user. While
                        // UserIDEnc is null, equalsIgnoreCase(null) is false, so the recipient
                        // wins.
                        String UserIDEncToTest = MessageJSONObject.optString("UserIDFromEnc");
                        String UserIDEncToSendMessageTo = null;

                        if (!UserIDEncToTest.equalsIgnoreCase(UserIDEnc)) {
                            if (MessageJSONObject.optString("UserNameFrom") != null) {
                                if (MessageJSONObject.optString("UserNameFrom") != null) {
                                    Description = MessageJSONObject.optString("UserNameFrom");
                                }

                            }
                            UserIDEncToSendMessageTo = UserIDEncToTest;
                        }

                        UserIDEncToTest = MessageJSONObject.optString("UserIDToEnc");

                        if (!UserIDEncToTest.equalsIgnoreCase(UserIDEnc)) {
                            if (MessageJSONObject.optString("UserNameTo") != null) {
                                if (MessageJSONObject.optString("UserNameTo") != null) {
                                    Description = MessageJSONObject.optString("UserNameTo");
                                }

                            }
                            UserIDEncToSendMessageTo = UserIDEncToTest;
                        }

                        // FeatureID 21 reaches case 21, which opens MessagingViewController with
                        // this partner's ID and name.
                        Intent intentForDismissNotification = new Intent("Delegate_PressedMenuItemType");
                        intentForDismissNotification.putExtra("FeatureID", 21);
                        intentForDismissNotification.putExtra("PressedItemID", UserIDEncToSendMessageTo);
                        intentForDismissNotification.putExtra("ExtraInfo", Description);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intentForDismissNotification);
                    }

                }
                break;

                default:
                {
                    // blog based notifications
                    Intent intentForProcessList = new Intent("Delegate_PressedMenuItemType");
                    intentForProcessList.putExtra("FeatureID", NotificationTypeValue);

                    // Blog notifications pass the post ID as ExtraInfo so the blog fragment
                    // receives it as NotificationPostID.
                    intentForProcessList.putExtra("PressedItemID", BlogID);
                    intentForProcessList.putExtra("TitleForHeader", ProcessName);
                    intentForProcessList.putExtra("BlogType", BlogType);
                    intentForProcessList.putExtra("ExtraInfo", NotificationPostID);
                    intentForProcessList.putExtra("BlogData", TitleForHeaderValue);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentForProcessList);
                }
                break;

            }
        }

        // Status 3 is sent for every tapped ID, whether or not it was found.
        changeNotificationStatusWithTokenID(TokenID, NotificationID, 3);
    }

    /**
     * The reply arrives in FensaLioFinished, which has no branch for this method name.
     */
    public void changeNotificationStatusWithTokenID(String tokenId, int notificationID, int state)
    {
        com.FensaLio.WebServices.ServiceData.ServiceData serviceData = new com.FensaLio.WebServices.ServiceData.ServiceData();
        serviceData.eventHandler = this;
        try {
            serviceData.ChangeNotificationStatusAsync(tokenId,notificationID, true, state, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the TokenID field with GetNotificationsAsync. The reply replaces
     * notificationsMutableArray in FensaLioFinished.
     */
    public void getNotificationsWithTokenID(String tokenID1)
    {
        com.FensaLio.WebServices.ServiceData.ServiceData serviceData = new com.FensaLio.WebServices.ServiceData.ServiceData();
        serviceData.eventHandler = this;
        try {
            serviceData.GetNotificationsAsync(TokenID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply reaches the GetProfileDataRecord branch of FensaLioFinished, which fills
     * profileMutableArray and UsersFirstName.
     */
    public void getProfileDataRecordWithToken(String tokenID1)
    {
        com.FensaLio.WebServices.ServiceData.ServiceData serviceData = new com.FensaLio.WebServices.ServiceData.ServiceData();
        serviceData.eventHandler = this;
        try {
            serviceData.GetProfileDataRecordAsync(TokenID);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void getUserOrgWithTokenID(String tokenID1) {
        com.FensaLio.WebServices.Service1.Service1 service1 = new com.FensaLio.WebServices.Service1.Service1();
        service1.eventHandler = this;
        try {
            service1.GetUserOrgAsync(TokenID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getOrgConfigWithOrgID(int orgID)
    {
        com.FensaLio.WebServices.Service1.Service1 service1 = new com.FensaLio.WebServices.Service1.Service1();
        service1.eventHandler = this;
        try {
            service1.GetOrgConfigAsync(orgID, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two chained AsyncTasks. GetUserOrg finds the org ID in the background, and its onPostExecute
     * starts GetOrgConfig. The second onPostExecute stores the config, the daily readings link and
     * the banner, opens the news feed, and on the second login of the instance checks the profile.
     */
    public void getApplicationBannerPreferences()
    {
        AsyncTask<Void, Void, Integer> GetUserOrgAsyncTask = new AsyncTask<Void, Void, Integer>() {
            protected Integer doInBackground(Void... args)
            {
                com.FensaLio.WebServices.Service1.Service1 service1 = new com.FensaLio.WebServices.Service1.Service1();
                // Written from the background thread. The second task starts only after this
                // task's onPostExecute, so it reads the new value.
                OrgID = service1.GetUserOrg(TokenID);
                return OrgID;
            }
            @Override
            protected void onPostExecute(final Integer result) {
                super.onPostExecute(result);

                AsyncTask<Void, Void, String> GetOrgConfigAsyncTask = new AsyncTask<Void, Void, String>() {
                    protected String doInBackground(Void... args)
                    {
                        String ReturnVal = "";

                        com.FensaLio.WebServices.Service1.Service1 service1 = new com.FensaLio.WebServices.Service1.Service1();
                        ReturnVal = service1.GetOrgConfig(OrgID, true);

                        return ReturnVal;

                    }
                    @Override
                    protected void onPostExecute(String ReturnVal)
                    {
                        super.onPostExecute(ReturnVal);

                        JSONObject orgConfigJSONObject = new JSONObject();

                        try {
                            // Only a successful parse replaces orgConfigMutableDictionary. On
                            // failure the local object stays empty, so every optString below
                            // returns "".
                            orgConfigJSONObject = new JSONObject(ReturnVal);
                            orgConfigMutableDictionary = orgConfigJSONObject;

                        } catch (JSONException e) {
                        }

                        // optString returns "" for a missing key, so DailyReadingsString becomes
                        // "" and the left extra button does nothing.
                        if(orgConfigJSONObject.optString("DailyReadingsURL") != null){

                            DailyReadingsString = orgConfigJSONObject.optString("DailyReadingsURL");

                        }else
                        {
                            DailyReadingsString = "";
                        }

                        if(orgConfigJSONObject.optString("HeaderID") != null){

                            // A fresh object replaces CoverDictionary, so BannerImage is its only
                            // key.
                            CoverDictionary = new JSONObject();
                            try {
                                CoverDictionary.putOpt("BannerImage", orgConfigJSONObject.optString("HeaderID"));
                            } catch (JSONException e) {
                            }

                        }else
                        {
                            try {
                                CoverDictionary.putOpt("BannerImage", "");
                            } catch (JSONException e) {
                            }
                        }


                        // A launch from a notification passes its NotificationID as ExtraInfo,
                        // which case 28 stores as NotificationPostID.
                        if(NotificationID != -1) {
                            if (UsersFirstName != null && UsersFirstName.length() > 0) {
                                if(UsersFirstName.endsWith("s"))
                                {
                                    swapViewControllersWithNewViewControllerType(28, null, UsersFirstName + "' News Feed", 1.0, NotificationID, null, "");
                                }else
                                {
                                    swapViewControllersWithNewViewControllerType(28, null, UsersFirstName + "'s News Feed", 1.0,  NotificationID, null, "");

                                }
                            } else {

                                swapViewControllersWithNewViewControllerType(28, null, "News Feed", 1.0,  NotificationID, null, "");
                            }

                        }else {

                            if (UsersFirstName != null && UsersFirstName.length() > 0) {
                                if(UsersFirstName.endsWith("s"))
                                {
                                    swapViewControllersWithNewViewControllerType(28, null, UsersFirstName + "' News Feed", 1.0,  null, null, "");
                                }else
                                {
                                    swapViewControllersWithNewViewControllerType(28, null, UsersFirstName + "'s News Feed", 1.0, null, null, "");

                                }
                            } else {

                                swapViewControllersWithNewViewControllerType(28, null, "News Feed", 1.0,  null, null, "");
                            }
                        }

                        // A count of 2 means logInViewControllerDismissed ran twice in this
                        // instance. Resetting it means the check runs again only after two more
                        // calls.
                        if(NumberOfTimesLoggedIn == 2)
                        {
                            NumberOfTimesLoggedIn = 0;

                            Boolean didFindFirstName = false;

                            Boolean didFindPrimaryEmail = false;
                            Boolean didFindWorkEmail = false;
                            Boolean didFindSocialMediaLink1 = false;
                            Boolean didFindSocialMediaLink2 = false;
                            Boolean didFindSocialMediaLink3 = false;
                            Boolean didFindAddress = false;
                            Boolean didFindCellPhone = false;

                            // Sets a flag for each of the eight fixed ObjID values found. If the
                            // profile reply has not arrived, the array is empty and every flag
                            // stays false.
                            for (int i=0; i<profileMutableArray.length(); i++)
                            {
                                JSONObject ObjDefDictionary = profileMutableArray.optJSONObject(i);

                                if(ObjDefDictionary.optString("ObjID").equalsIgnoreCase("00000000-0000-0000-0000-000000000001"))
                                {
                                    didFindFirstName = true;
                                }
                                else if(ObjDefDictionary.optString("ObjID").equalsIgnoreCase("00000000-0000-0000-0000-000000000002"))
                                {
                                    didFindPrimaryEmail = true;
                                }
                                else if(ObjDefDictionary.optString("ObjID").equalsIgnoreCase("00000000-0000-0000-0000-000000000003"))
                                {
                                    didFindWorkEmail = true;
                                }
                                else if(ObjDefDictionary.optString("ObjID").equalsIgnoreCase("00000000-0000-0000-0000-000000000004"))
                                {
                                    didFindSocialMediaLink1 = true;

                                }
                                else if(ObjDefDictionary.optString("ObjID").equalsIgnoreCase("00000000-0000-0000-0000-000000000005"))
                                {
                                    didFindSocialMediaLink2 = true;

                                }
                                else if(ObjDefDictionary.optString("ObjID").equalsIgnoreCase("00000000-0000-0000-0000-000000000006"))
                                {
                                    didFindSocialMediaLink3 = true;

                                }
                                else if(ObjDefDictionary.optString("ObjID").equalsIgnoreCase("00000000-0000-0000-0000-000000000007"))
                                {
                                    didFindAddress = true;
                                }
                                else if(ObjDefDictionary.optString("ObjID").equalsIgnoreCase("00000000-0000-0000-0000-000000000008"))
                                {
                                    didFindCellPhone = true;
                                }

                            }

                            if(didFindFirstName == true && didFindPrimaryEmail == true && didFindWorkEmail == true && didFindSocialMediaLink1 == true && didFindSocialMediaLink2 == true && didFindSocialMediaLink3 == true && didFindAddress == true && didFindCellPhone == true)
                            {


                            }else
                            {
                                // The profile editor opens when any of the eight ObjIDs is
                                // missing. The null title keeps the current header text.
                                swapViewControllersWithNewViewControllerType(11, null, null, -1, null, null, "");
                            }
                        }

                    }
                };
                GetOrgConfigAsyncTask.execute();
            }
        };
        GetUserOrgAsyncTask.execute();
    }



    /**
     * Requests the encrypted user ID; the result arrives in FensaLioFinished.
     */
    public void updateUserIDEnc() {
        // Cleared so partner comparisons see null until the new reply arrives.
        UserIDEnc = null;


        com.FensaLio.WebServices.Service1.Service1 service1 = new com.FensaLio.WebServices.Service1.Service1();
        service1.eventHandler = this;
        try {
            service1.GetUserIDEncAsync(TokenID);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The message streams reply arrives in FensaLioFinished and replaces messageListMutableArray.
     */
    public void updateMessages()
    {
        getMyMessageStreamsWithToken(TokenID);
    }

    public void getMyMessageStreamsWithToken(String tokenID1)
    {
        com.FensaLio.WebServices.ServiceData.ServiceData serviceData = new com.FensaLio.WebServices.ServiceData.ServiceData();
        serviceData.eventHandler = this;
        try {
            // Exceptions while starting this request are swallowed without logging.
            serviceData.GetMyMessageStreamsAsync(tokenID1);
        } catch (Exception e) {
        }

    }

    /**
     * Inflates the toolbar menu. Returning true makes it show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Settings opens SettingsActivity with the session token and theme. Other items go to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            Intent i = new Intent(this, SettingsActivity.class);
            i.putExtra("TokenID", TokenID);
            i.putExtra("ColorTheme", ColorTheme);
            startActivity(i);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles the drawer from its current state. Callers pass null or any view.
     */
    public void leftDrawerButtonPressed(View v) {
        if(drawerLayout.isDrawerOpen(findViewById(R.id.left_drawer)))
        {
            drawerLayout.closeDrawer(findViewById(R.id.left_drawer));
        }else {
            drawerLayout.openDrawer(findViewById(R.id.left_drawer));
        }
    }


    /**
     * One receiver serves every registered action. It runs on the main thread and compares action
     * names ignoring case.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Accepted without effect. The login hand-over is completed in onStart instead.
            if (action.equalsIgnoreCase(("Delegate_LoginViewControllerDismissed"))) {

            }else if(action.equalsIgnoreCase(("Delegate_GroupMessagingViewController"))) {

                // Forwards the broadcast's extras to group messaging. WhichPostID is -1 when the
                // sender gave none.
                final Intent intentForProcessList = new Intent(getApplicationContext(), GroupMessagingViewController.class);
                intentForProcessList.putExtra("TokenID", TokenID);
                intentForProcessList.putExtra("ColorTheme", ColorTheme);
                intentForProcessList.putExtra("GroupMessageName", intent.getStringExtra("GroupMessageName"));
                intentForProcessList.putExtra("TopicString", intent.getStringExtra("TopicString"));
                intentForProcessList.putExtra("WhichPostID", intent.getIntExtra("WhichPostID", -1));

                startActivity(intentForProcessList);

            }
            else if(action.equalsIgnoreCase(("Delegate_DiscussionForumUsersViewController"))) {

                final Intent intentForProcessList = new Intent(getApplicationContext(), DiscussionForumUsersViewController.class);
                intentForProcessList.putExtra("TokenID", TokenID);
                intentForProcessList.putExtra("ColorTheme", ColorTheme);
                intentForProcessList.putExtra("BlogID", intent.getIntExtra("BlogID", -1));
                intentForProcessList.putExtra("UserIDEnc", intent.getStringExtra("UserIDEnc"));
                intentForProcessList.putExtra("IsModerator", intent.getBooleanExtra("IsModerator", false));
                intentForProcessList.putExtra("JoinedGroupIDEnc", intent.getStringExtra("JoinedGroupIDEnc"));
                intentForProcessList.putExtra("PendingGroupIDEnc", intent.getStringExtra("PendingGroupIDEnc"));
                startActivity(intentForProcessList);

            }
            else if(action.equalsIgnoreCase(("Delegate_ChangeLeftDrawerFragment"))) {

                // A new menu with values from the broadcast replaces the drawer contents.
                // topMenuFragment is then detached, and the next swap or menu selection puts it
                // back.
                FirstTableViewController firstTableViewController = new FirstTableViewController();
                Bundle bundle = new Bundle();
                bundle.putInt("ColorTheme", intent.getIntExtra("ColorTheme", 0));
                bundle.putString("HeaderText", intent.getStringExtra("HeaderText"));
                bundle.putString("TokenID", intent.getStringExtra("TokenID"));
                bundle.putInt("InceptionNumber", intent.getIntExtra("InceptionNumber", 0));
                // Falls back to this activity's ShowMenuIcons when the broadcast has none.
                bundle.putInt("ShowMenuIcons", intent.getIntExtra("ShowMenuIcons", ShowMenuIcons));
                firstTableViewController.setArguments(bundle);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.left_drawer, firstTableViewController).commitAllowingStateLoss();
            }
            //Delegate_PressedMenuItemType
            else if(action.equalsIgnoreCase(("Delegate_PressedMenuItemType"))) {

                // Messaging (21) leaves the drawer and menu as they are. Any other selection
                // closes an open drawer and restores the top menu.
                if(intent.getIntExtra("FeatureID", 0) != 21) {


                    if (drawerLayout.isDrawerOpen(findViewById(R.id.left_drawer))) {
                        leftDrawerButtonPressed(viewSpace);

                    }

                    if(topMenuFragment != null && topMenuFragment.isAdded() != true) {

                        Bundle bundle = new Bundle();
                        bundle.putInt("ColorTheme", ColorTheme);
                        bundle.putString("HeaderText", "");
                        bundle.putString("TokenID", TokenID);
                        bundle.putInt("InceptionNumber", 0);
                        bundle.putInt("ShowMenuIcons", ShowMenuIcons);
                        bundle.putBoolean("FirstMenuLoad", false);
                        topMenuFragment.setArguments(bundle);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.left_drawer, topMenuFragment).commitAllowingStateLoss();

                    }
                }
                // FeatureID defaults to 0, which takes the default case. Extras come back as boxed
                // values: a double put by the sender returns as a Double, and an int as an
                // Integer.
                swapViewControllersWithNewViewControllerType(intent.getIntExtra("FeatureID", 0), intent.getSerializableExtra("PressedItemID"), intent.getStringExtra("TitleForHeader"), intent.getDoubleExtra("BlogType", 0), intent.getSerializableExtra("ExtraInfo"), intent.getStringExtra("BlogData"), intent.getStringExtra("MenuItem"));


            }
            else if(action.equalsIgnoreCase(("Delegate_NotificationCellTappedWithNotificationID"))) {

                // -1 when missing. That matches no notification, so only the status update is
                // sent.
                int NotificationIDToProcess = intent.getIntExtra("NotificationID", -1);
                notificationCellTappedWithNotificationID(NotificationIDToProcess);

            }
            else if(action.equalsIgnoreCase(("Delegate_GetCurrentNotificationListWithNotificationArray")) ) {

                try {
                    String NotificationsListString = intent.getStringExtra("NotificationsMutableArray");
                    // Replaces the list used for later taps. Text that does not parse leaves an
                    // empty list.
                    notificationsMutableArray = new JSONArray(NotificationsListString);
                } catch (JSONException e) {
                    notificationsMutableArray = new JSONArray();

                }
            }
            else if(action.equalsIgnoreCase(("Delegate_DismissNotifications")) ) {

            }
            else if(action.equalsIgnoreCase(("Delegate_MessageListCellTappedWithMessageID")) ) {

                // Uses the same partner choice as notification taps, with "Message" as the
                // fallback name and no second search by UserIDToEnc.
                int MessageID = intent.getIntExtra("MessageID", -1);

                JSONObject MessageJSONObject = new JSONObject();
                for (int i = 0; i < messageListMutableArray.length(); i++) {
                    JSONObject obj = messageListMutableArray.optJSONObject(i);
                    int HeaderID = obj.optInt("HeaderID");
                    if(HeaderID == MessageID)
                    {
                        MessageJSONObject = obj;
                        break;
                    }

                }

                if(MessageJSONObject.length() > 0) {
                    String Description = "Message";

                    String UserIDEncToTest = MessageJSONObject.optString("UserIDFromEnc");
                    String UserIDEncToSendMessageTo = null;
                    if (!UserIDEncToTest.equalsIgnoreCase(UserIDEnc)) {
                        UserIDEncToSendMessageTo = UserIDEncToTest;

                        if (MessageJSONObject.optString("UserNameFrom") != null) {
                            if (MessageJSONObject.optString("UserNameFrom") != null) {
                                Description = MessageJSONObject.optString("UserNameFrom", "");
                            }

                        }
                    }

                    // The "" default keeps a missing recipient ID comparable instead of null.
                    UserIDEncToTest = MessageJSONObject.optString("UserIDToEnc", "");

                    if (!UserIDEncToTest.equalsIgnoreCase(UserIDEnc)) {
                        UserIDEncToSendMessageTo = UserIDEncToTest;

                        if (MessageJSONObject.optString("UserNameTo") != null) {
                            if (MessageJSONObject.optString("UserNameTo") != null) {
                                Description = MessageJSONObject.optString("UserNameTo", "");
                            }

                        }
                    }



                    // Broadcast again rather than calling
                    // swapViewControllersWithNewViewControllerType directly, so it passes through
                    // the Delegate_PressedMenuItemType branch.
                    Intent intentForDismissNotification = new Intent("Delegate_PressedMenuItemType");
                    intentForDismissNotification.putExtra("FeatureID", 21);

                    intentForDismissNotification.putExtra("PressedItemID", UserIDEncToSendMessageTo
                    );
                    intentForDismissNotification.putExtra("ExtraInfo", Description);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentForDismissNotification);
                }

            }
            else if(action.equalsIgnoreCase(("Delegate_GetCurrentMessageListWithMessageListArray")) ) {

                try {
                    // The key MessagingMutableArray is the same one messagingButtonPressed uses
                    // for the list fragment's arguments.
                    messageListMutableArray = new JSONArray(intent.getStringExtra("MessagingMutableArray"));
                } catch (JSONException e) {
                    messageListMutableArray = new JSONArray();

                }

            }
            else if(action.equalsIgnoreCase(("Delegate_DismissMessageListPopover")) ) {

            }

            else if(action.equalsIgnoreCase(("Delegate_CreateMessagePressed")) ) {

                // IsAdmin is false when the broadcast does not set it.
                final Intent intentForProcessList = new Intent(getApplicationContext(), AdminMessageUserPickerViewController.class);
                intentForProcessList.putExtra("TokenID", TokenID);
                intentForProcessList.putExtra("ColorTheme", ColorTheme);
                intentForProcessList.putExtra("IsAdmin", intent.getBooleanExtra("IsAdmin", false));
                startActivity(intentForProcessList);
            }
            else if(action.equalsIgnoreCase(("Delegate_CreateGroupMessagePressed")) ) {

                // BlogID is -1 when the sender gave none.
                final Intent intentForProcessList = new Intent(getApplicationContext(), CreateDiscussionThreadViewController.class);
                intentForProcessList.putExtra("TokenID", TokenID);
                intentForProcessList.putExtra("ColorTheme", ColorTheme);
                intentForProcessList.putExtra("BlogID", intent.getIntExtra("BlogID", -1));
                startActivity(intentForProcessList);

            }
            else if(action.equalsIgnoreCase(("Delegate_CreateDiscussionThreadFinished")) ) {

                // After a thread is created, opens group messaging on it with an empty topic.
                final Intent intentForProcessList = new Intent(getApplicationContext(), GroupMessagingViewController.class);
                intentForProcessList.putExtra("TokenID", TokenID);
                intentForProcessList.putExtra("ColorTheme", ColorTheme);
                intentForProcessList.putExtra("GroupMessageName", intent.getStringExtra("GroupMessageName"));
                intentForProcessList.putExtra("TopicString", "");
                intentForProcessList.putExtra("WhichPostID", intent.getIntExtra("WhichPostID", -1));
                startActivity(intentForProcessList);

            }

            else if(action.equalsIgnoreCase(("Delegate_AdminMessageUserDelegatePressedWithUserIDEnc")) ) {

                // A user picked in the admin picker becomes a case 21 conversation, with
                // Description as the display name.
                String UserID = intent.getStringExtra("UserIDEnc");
                String UserNameString = intent.getStringExtra("Description");

                Intent intentForDismissNotification = new Intent("Delegate_PressedMenuItemType");
                intentForDismissNotification.putExtra("FeatureID", 21);

                intentForDismissNotification.putExtra("PressedItemID", UserID);
                intentForDismissNotification.putExtra("ExtraInfo", UserNameString);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentForDismissNotification);

            }

            else if(action.equalsIgnoreCase(("Delegate_SetTheOrgConfig")) ) {

                try {
                    // The extra is named OrgConfigMutableArray but is parsed as an object. Text
                    // that does not parse resets the config to empty.
                    orgConfigMutableDictionary = new JSONObject(intent.getStringExtra("OrgConfigMutableArray"));
                } catch (JSONException e) {
                    orgConfigMutableDictionary = new JSONObject();
                }

            }
            else if(action.equalsIgnoreCase(("Delegate_SetTheUserOrgBlogs")) ) {

                try {
                    // The blog lookup is rebuilt only here and on notification taps, with whatever
                    // org features are current then. A later Delegate_SetTheOrgFeatures is not
                    // reflected until one of those runs.
                    userOrgBlogsMutableArray = new JSONArray(intent.getStringExtra("UserOrgBlogsMutableArray"));
                } catch (JSONException e) {
                    userOrgBlogsMutableArray = new JSONArray();
                }
                blogLookupMutableDictionary = fsgUtil.getBlogLookupMutableDictionaryWithUserOrgBlogsMutableArray(userOrgBlogsMutableArray, orgFeaturesMutableArray);


            }
            else if(action.equalsIgnoreCase(("Delegate_SetTheOrgFeatures")) ) {

                try {
                    orgFeaturesMutableArray = new JSONArray(intent.getStringExtra("OrgFeaturesMutableArray"));
                } catch (JSONException e) {
                    orgFeaturesMutableArray = new JSONArray();
                }

            }
        }
    };

    /**
     * Clears the badge count in storage and on the launcher, hides the label, then shows the
     * notifications list with the current array as JSON text.
     */
    public void notificationButtonPressed(View view)
    {
        // The zero is stored before updateNotifications reads it, so the label hides.
        securePreferences.edit().putInt("BadgeNumber", 0).commit();
        BadgeUtils.clearBadge(this);
        updateNotifications();
        NotificationsViewController notificationsViewController = new NotificationsViewController();

        Bundle bundle = new Bundle();

        bundle.putString("TokenID", TokenID);
        bundle.putInt("ColorTheme", ColorTheme);
        bundle.putString("NotificationsMutableArray", notificationsMutableArray.toString());
        notificationsViewController.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.viewSpace, notificationsViewController).commitAllowingStateLoss();
        headerBarButtonItem.setText("Notifications");

    }

    /**
     * Shows the conversation list with the user's ID and the current message headers. UserIDEnc
     * may still be null if its reply has not arrived.
     */
    public void messagingButtonPressed(View view)
    {
        MessagingListViewController messagingListViewController = new MessagingListViewController();

        Bundle bundle = new Bundle();
        bundle.putString("TokenID", TokenID);
        bundle.putInt("ColorTheme", ColorTheme);
        bundle.putString("UserIDEnc", UserIDEnc);
        bundle.putString("MessagingMutableArray", messageListMutableArray.toString());


        messagingListViewController.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.viewSpace, messagingListViewController).commitAllowingStateLoss();
        headerBarButtonItem.setText("Messaging");

    }

    /**
     * Dispatches replies by method name, ignoring case. For list replies Data is cast to String,
     * and "-1", empty or unparsable text gives an empty list.
     */
    @Override
    public void FensaLioFinished(String MethodName, Object Data)
    {
        if(MethodName.equalsIgnoreCase("GetProfileDataRecord")) {

            JSONArray profileMutableArrayLocal  = new JSONArray();

            if(Data != null && !((String) Data).equalsIgnoreCase("-1") && ((String) Data).length() != 0) {

                String ResultString = stringByUnescapingXML((String) Data);
                try {
                    profileMutableArrayLocal = new JSONArray(ResultString);
                } catch (JSONException e) {

                }

            }

            // The profile list is replaced on every reply, even by an empty result.
            profileMutableArray = profileMutableArrayLocal;

            for (int i=0; i<profileMutableArray.length(); i++)
            {
                JSONObject ObjDefDictionary = profileMutableArray.optJSONObject(i);

                // The entry with this fixed ObjID supplies the first name. The fixed ObjID tested
                // next supplies an image ID.
                if(ObjDefDictionary.optString("ObjID").equalsIgnoreCase("00000000-0000-0000-0000-000000000001"))
                {
                    UsersFirstName = ObjDefDictionary.optString("ObjData");
                }
                else if(ObjDefDictionary.optString("ObjID").equalsIgnoreCase("00000000-0000-0000-0000-000000000009"))
                {
                    final String isImageGUID = ObjDefDictionary.optString("ObjData");

                    // "0" means no image. Any other ID is handed to helpMeGetImageWithID on a
                    // background thread.
                    if(isImageGUID.equalsIgnoreCase("0") != true && isImageGUID != null) {

                        AsyncTask<Void, Void, File> fsgImageLoaderTask = new AsyncTask<Void, Void, File>() {
                            protected File doInBackground(Void... args) {

                                File fileToReturn = fsgImageLoader.helpMeGetImageWithID(isImageGUID);

                                return fileToReturn;
                            }

                            @Override
                            protected void onPostExecute(File fileToProcess) {
                                super.onPostExecute(fileToProcess);
                            }
                        };

                        fsgImageLoaderTask.execute();
                    }
                }

            }

        }else if(MethodName.equalsIgnoreCase("GetNotifications")) {

            JSONArray notificationsMutableArrayLocal  = new JSONArray();

            if(Data != null && !((String) Data).equalsIgnoreCase("-1") && ((String) Data).length() != 0) {

                String ResultString = stringByUnescapingXML((String) Data);
                try {
                    notificationsMutableArrayLocal = new JSONArray(ResultString);
                } catch (JSONException e) {

                }

            }

            // A fresh array is filled element by element from the parsed reply.
            notificationsMutableArray = new JSONArray();

            if(notificationsMutableArrayLocal != null){

                for (int i=0; i<notificationsMutableArrayLocal.length(); i++)
                {
                    notificationsMutableArray.put(notificationsMutableArrayLocal.optJSONObject(i));
                }

            }


        }else if(MethodName.equalsIgnoreCase("GetMyMessageStreams")) {

            JSONArray messageListMutableArrayLocal = new JSONArray();

            if(Data != null && !((String) Data).equalsIgnoreCase("-1") && ((String) Data).length() != 0) {

                String ResultString = stringByUnescapingXML((String) Data);
                try {
                    messageListMutableArrayLocal = new JSONArray(ResultString);
                } catch (JSONException e) {

                }

            }

            // A fresh array is filled element by element, so the old message list is dropped even
            // when the reply is empty.
            messageListMutableArray = new JSONArray();

            if(messageListMutableArrayLocal != null){
                for (int i=0; i<messageListMutableArrayLocal.length(); i++)
                {
                    messageListMutableArray.put(messageListMutableArrayLocal.optJSONObject(i));
                }

            }


        }

        else if(MethodName.equalsIgnoreCase("GetUserOrgBlogs")) {

        }else if(MethodName.equalsIgnoreCase("GetUserIDEnc")) {


            // A null reply leaves UserIDEnc null, as set by updateUserIDEnc.
            if(Data != null)
            {
                UserIDEnc = (String) Data;
            }

        }

    }

    /**
     * Request failures are not shown to the user, and the fields keep their previous values.
     */
    @Override
    public void FensaLioFinishedWithException(Exception ex) {

    }

    @Override
    public void FensaLioEndedRequest() {

    }

    /**
     * "&" is replaced first, so the "&" inside the entities added afterwards is not escaped again.
     * For example, "a<b & c" becomes "a&lt;b &amp c". It pairs with stringByUnescapingXML, which
     * reverses "&amp" in the same form.
     */
    public String stringByEscapingXML(String unescapedXML)
    {

        String mutableString = unescapedXML;

        mutableString = mutableString.replace("&", "&amp");

        mutableString = mutableString.replace("'", "&apos;");

        mutableString = mutableString.replace("<", "&lt;");

        mutableString = mutableString.replace(">", "&gt;");

        return mutableString;
    }

    /**
     * Reverses the entities in this order. "&amp" goes last, with or without its semicolon, so it
     * also matches the form stringByEscapingXML produces. All results from the web services pass
     * through here before JSON parsing.
     */
    public String stringByUnescapingXML(String escapedXML)
    {

        String mutableString = escapedXML;

        // &quot; is reversed here even though stringByEscapingXML never produces it.
        mutableString = mutableString.replace("&quot;", "\"");

        mutableString = mutableString.replace("&apos;", "'");

        mutableString = mutableString.replace("&lt;", "<");

        mutableString = mutableString.replace("&gt;", ">");

        // Because &lt; was handled earlier, "&amp;lt;" becomes "&lt;" rather than "<", so doubly
        // escaped text loses only one level.
        mutableString = mutableString.replaceAll("&amp;?", "&");

        return mutableString;
    }

    @Override
    public void FensaLioStartedRequest() {

    }
}
