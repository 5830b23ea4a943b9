/*
 * Shows the users of one discussion forum group in a list. Moderators can switch between pending
 * requests and joined members, approve or reject pending users, and remove members. Non-moderators
 * see only the member list and can leave the group. Launch values come from intent extras in
 * onCreate, and views and empty data are rebuilt in onStart. Each server action starts an
 * asynchronous call with this activity as its event handler, and the finish callback dispatches on
 * the returned method name to refresh, sort or chain requests. The isSaving flag and the updating
 * overlay are shared by button handlers and callbacks to mark a request in flight.
 */
package com.renvino.connectandroidclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.FensaLio.WebServices.Service1.Service1;
import com.FensaLio.WebServices.ServiceData.IFensaLioEvents;
import com.renvino.connectandroidclient.FSG.FSGUtil;
import com.renvino.connectandroidclient.ThirdParty.SegmentedControl.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
View for all Discussion Forum Users
 */
public class DiscussionForumUsersViewController extends Activity implements RadioGroup.OnCheckedChangeListener, IFensaLioEvents, com.FensaLio.WebServices.Service1.IFensaLioEvents
{
    /**
     * Intent color applied to the toolbar background in onStart; defaults to 0 when the extra is
     * missing.
     */
    int colorTheme;
    Toolbar discussionFormToolbar;
    String tokenID;
    /**
     * Read from the intent as an int (default -1) and held as a double. It is truncated back to an
     * int for every service call and turned into a string key for the blog lookup.
     */
    double blogID;
    String blogTitle;
    TextView blogLabel;
    /**
     * Encoded ID of the signed-in user. It is compared case-insensitively with a tapped row's ID
     * so a moderator cannot remove their own entry.
     */
    String userIDEnc;
    boolean isModerator;
    SegmentedRadioGroup discussionForumSegmentedControl;
    LinearLayout updatingView;
    ProgressBar updatingActivityIndicator;
    TextView updatingLabel;
    /**
     * Encoded ID of the joined-members group. Used to remove members and to leave the group.
     */
    String joinedGroupIDEnc;
    /**
     * Encoded ID of the pending-requests group. Used to reject pending users and to clear a user
     * from pending after approval.
     */
    String pendingGroupIDEnc;
    /**
     * Holds the user ID of the last approve or remove request. After a successful approval the
     * finish callback reuses it to remove that same user from the pending group.
     */
    String rememberStringUserIDEnc;
    /**
     * Marks a request in flight. The approve, reject and leave handlers skip starting a new call
     * while it is true, and callbacks clear it when a request chain ends.
     */
    boolean isSaving;
    /**
     * Rebuilt by sortUserList as a copy of the current user list before sorting; reset whenever
     * the segment changes.
     */
    JSONArray yesGroupMutableArray;
    JSONArray noGroupMutableArray;
    ListView discussionForumTableView;
    DiscussionForumUsersViewControllerAdapter discussionForumUsersViewControllerAdapter;
    /**
     * Current rows shown by the adapter. Each is a JSON object read for UserIDEnc and Description,
     * and it is replaced wholesale when a fetch succeeds.
     */
    JSONArray userMutableArray;
    JSONArray orgFeaturesMutableArray;
    JSONArray userOrgBlogsMutableArray;
    JSONObject blogLookupMutableDictionary;
    JSONObject featureDefinitionMutableDictionary;
    FSGUtil fsgUtil;

    /**
     * Binds every view and resets all working state to empty values. Because onStart calls it each
     * time, returning to the activity discards the previous list and title before refetching.
     */
    private void initViews()
    {
        discussionForumTableView = (ListView) findViewById(R.id.discussionForumTableView);

        discussionForumSegmentedControl = (SegmentedRadioGroup) findViewById(R.id.discussionForumSegmentedControl);
        // This activity receives segment changes and refetches the matching list in
        // onCheckedChanged.
        discussionForumSegmentedControl.setOnCheckedChangeListener(this);

        updatingView = (LinearLayout) findViewById(R.id.updatingView);
        updatingActivityIndicator = (ProgressBar) findViewById(R.id.updatingActivityIndicator);
        updatingLabel = (TextView) findViewById(R.id.updatingLabel);

        discussionFormToolbar = (Toolbar) findViewById(R.id.discussionFormToolbar);
        isSaving = false;
        yesGroupMutableArray = new JSONArray();
        noGroupMutableArray = new JSONArray();
        userMutableArray = new JSONArray();
        blogTitle = new String("");
        rememberStringUserIDEnc = new String("");
        blogLabel = (TextView) findViewById(R.id.blogLabel);
        orgFeaturesMutableArray = new JSONArray();
        userOrgBlogsMutableArray = new JSONArray();
        blogLookupMutableDictionary = new JSONObject();
        featureDefinitionMutableDictionary = new JSONObject();
        fsgUtil = new FSGUtil();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        initViews();

        discussionFormToolbar.setBackgroundColor(colorTheme);
        // The key is String.valueOf on a double, so a BlogID extra of 12 looks up "12.0". If no
        // entry exists, blogTitle stays empty and the label falls back to "User List".
        featureDefinitionMutableDictionary = StartViewController.blogLookupMutableDictionary.optJSONObject(String.valueOf(blogID));
        if (featureDefinitionMutableDictionary != null)
        {
            blogTitle = featureDefinitionMutableDictionary.optString("BlogDesc", "") + " Members";
        }
        String checkString = new String(blogTitle);
        if (checkString != null && checkString.length() > 0)
        {
            blogLabel.setText(blogTitle);
        }
        else
        {
            blogLabel.setText("User List");
        }

        // Moderators start on the pending list. Non-moderators lose the segmented control and only
        // ever load joined members.
        if (isModerator)
        {
            getModeratorDiscussionForumGroupUsersPendingWithTokenID(tokenID, blogID);
        }
        else
        {
            discussionForumSegmentedControl.setVisibility(View.GONE);
            getModeratorDiscussionForumGroupUsersMembersWithTokenID(tokenID, blogID);
        }
        // The adapter starts with the still-empty list and segment index 0. The fetch started
        // above fills it later through setUserMutableArray in the finish callback.
        discussionForumUsersViewControllerAdapter = new DiscussionForumUsersViewControllerAdapter(DiscussionForumUsersViewController.this, userMutableArray, 0, isModerator, new BtnClickApproveButtonPressedListener()
        {
            @Override
            public void approvePressed(View v)
            {
                // The tapped view's tag carries the row's encoded user ID.
                String userIDEnc = (String) v.getTag();
                if (!isSaving)
                {
                    updatingActivityIndicator.setProgress(0);
                    updatingLabel.setVisibility(View.VISIBLE);
                    updatingView.setVisibility(View.VISIBLE);
                    isSaving = true;
                    boolean approving = false;
                    JSONObject dictionary;
                    int i;
                    // Confirms the tapped ID exists in the current list, matching
                    // case-insensitively. The loop has no break, so it scans every row.
                    for (i = 0; i < userMutableArray.length(); i++)
                    {
                        dictionary = userMutableArray.optJSONObject(i);
                        String checkString = dictionary.optString("UserIDEnc");
                        if (checkString != null)
                        {
                            if (checkString.equalsIgnoreCase(userIDEnc))
                            {
                                approving = true;
                            }
                        }
                    }
                    if (approving)
                    {
                        // Approval is sent only while the pending segment is selected. The early
                        // return leaves the overlay up and isSaving true until the approve and
                        // remove callbacks finish.
                        if (discussionForumSegmentedControl.getCheckedRadioButtonId() == R.id.button_one)
                        {
                            approveDiscussionForumPendingUserWithToken(tokenID, blogID, joinedGroupIDEnc, userIDEnc);
                            return;
                        }
                    }
                }
                // Reached when no approval was sent, or when a save was already running. In either
                // case the overlay is hidden and isSaving cleared.
                updatingActivityIndicator.setProgress(100);
                updatingLabel.setVisibility(View.GONE);
                updatingView.setVisibility(View.GONE);
                isSaving = false;
            }
        },
        new BtnClickRejectButtonPressedListener()
        {
            @Override
            public void rejectPressed(View v)
            {
                String userIDEnc = (String) v.getTag();
                if (!isSaving)
                {
                    updatingActivityIndicator.setProgress(0);
                    updatingLabel.setVisibility(View.VISIBLE);
                    updatingView.setVisibility(View.VISIBLE);
                    isSaving = true;
                    JSONObject dictionary;
                    int i;
                    for (i = 0; i < userMutableArray.length(); i++)
                    {
                        dictionary = userMutableArray.optJSONObject(i);
                        String checkString = dictionary.optString("UserIDEnc");
                        if (checkString != null)
                        {
                            if (checkString.equalsIgnoreCase(userIDEnc))
                            {
                                break;
                            }
                        }
                    }
                    // The selected segment decides the action. Pending rows are rejected by
                    // removing them from the pending group; joined rows are removed from the
                    // joined group.
                    switch (discussionForumSegmentedControl.getCheckedRadioButtonId())
                    {
                        case R.id.button_one:
                            //reject pending user
                            removeDiscussionForumUserWithToken(tokenID, blogID, pendingGroupIDEnc, userIDEnc);
                            break;

                        case R.id.button_two:
                            //remove member
                            if (DiscussionForumUsersViewController.this.userIDEnc.equalsIgnoreCase(userIDEnc))
                            {
                                AlertDialog alertDialog = new AlertDialog.Builder(DiscussionForumUsersViewController.this).create();
                                alertDialog.setTitle("Moderator User");
                                alertDialog.setMessage("You cannot remove the moderator from the discussion group.");
                                alertDialog.show();
                            }
                            else
                            {
                                removeDiscussionForumUserWithToken(tokenID, blogID, joinedGroupIDEnc, userIDEnc);
                            }
                            break;
                    }
                }
                // Unlike the approve path, this runs right after the removal is started, so the
                // overlay is hidden while the request is still running. The finish callback later
                // refreshes the list.
                updatingActivityIndicator.setProgress(100);
                updatingLabel.setVisibility(View.GONE);
                updatingView.setVisibility(View.GONE);
                isSaving = false;
            }
        });
        discussionForumTableView.setAdapter(discussionForumUsersViewControllerAdapter);
    }

    /**
     * Lets a non-moderator leave the joined group. Moderators and taps during a running save are
     * ignored, and the result is handled in the RemoveMeFromOpenGroup branch of the finish
     * callback.
     */
    public void leaveGroupButtonPressed(View view)
    {
        String userIDEnc = (String) view.getTag();
        if (!isModerator)
        {
            if (!isSaving)
            {
                updatingActivityIndicator.setProgress(0);
                updatingLabel.setVisibility(View.VISIBLE);
                updatingView.setVisibility(View.VISIBLE);
                isSaving = true;
                removeMeFromOpenGroupWithToken(tokenID, joinedGroupIDEnc);
            }
        }
    }


    /*
     Override init of Activity
      */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Portrait is locked only when the portrait_only resource is true, and never on API level
        // 26 exactly.
        if (getResources().getBoolean(R.bool.portrait_only))
        {
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.discussion_forum_users_view_controller);
        // Keeps the activity open when the user touches outside its window.
        setFinishOnTouchOutside(false);

        if (getResources().getBoolean(R.bool.portrait_only))
        {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
        else
        {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

        Intent intent = getIntent();
        colorTheme = intent.getIntExtra("ColorTheme", 0);
        tokenID = intent.getStringExtra("TokenID");
        // BlogID is read as an int with -1 as the fallback and widened to the double field.
        blogID = intent.getIntExtra("BlogID", -1);
        userIDEnc = intent.getStringExtra("UserIDEnc");
        isModerator = intent.getBooleanExtra("IsModerator", false);
        joinedGroupIDEnc = intent.getStringExtra("JoinedGroupIDEnc");
        pendingGroupIDEnc = intent.getStringExtra("PendingGroupIDEnc");
        isSaving = false;
    }

    /**
     * Every segment change shows the overlay and sets isSaving before refetching. The matching
     * fetch callback hides the overlay and clears the flag.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, final int checkedId)
    {
        isSaving = true;
        updatingActivityIndicator.setProgress(0);
        updatingLabel.setVisibility(View.VISIBLE);
        updatingView.setVisibility(View.VISIBLE);
        if (group == discussionForumSegmentedControl)
        {
            switch (checkedId)
            {
                case R.id.button_one:
                    // Tells the adapter which mode to render (0 for pending, 1 for members) and
                    // clears the lists before the new fetch arrives.
                    discussionForumUsersViewControllerAdapter.setSegmentedControlSelected(0);
                    yesGroupMutableArray = new JSONArray();
                    noGroupMutableArray = new JSONArray();
                    userMutableArray = new JSONArray();
                    getModeratorDiscussionForumGroupUsersPendingWithTokenID(tokenID, blogID);
                    break;

                case R.id.button_two:
                    discussionForumUsersViewControllerAdapter.setSegmentedControlSelected(1);
                    yesGroupMutableArray = new JSONArray();
                    noGroupMutableArray = new JSONArray();
                    userMutableArray = new JSONArray();
                    getModeratorDiscussionForumGroupUsersMembersWithTokenID(tokenID, blogID);
                    break;
            }
        }
    }

    public void closeButtonPressed(View v)
    {
        finish();
    }

    /**
     * Each service helper builds a new service object, routes its events to this activity and
     * starts an async call. Exceptions thrown while starting are only printed, and results arrive
     * through the finish callbacks.
     */
    public void removeMeFromOpenGroupWithToken(String token, String groupIDEnc)
    {
        Service1 service = new Service1();
        service.eventHandler = DiscussionForumUsersViewController.this;

        try
        {
            service.RemoveMeFromOpenGroupAsync(token, groupIDEnc);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void removeDiscussionForumUserWithToken(String token, double blogID, String groupIDEnc, String userIDEnc)
    {
        // Remembers the target so later steps can reuse the ID. The double blog ID is truncated to
        // an int, so 12.0 becomes 12.
        rememberStringUserIDEnc = userIDEnc;
        Service1 service = new Service1();
        service.eventHandler = DiscussionForumUsersViewController.this;

        try
        {
            service.RemoveDiscussionForumJoinedUserAsync(token, new Double(blogID).intValue(), true, groupIDEnc, userIDEnc);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void approveDiscussionForumPendingUserWithToken(String token, double blogID, String groupIDEnc, String userIDEnc)
    {
        // The remembered ID is what the approval callback later removes from the pending group.
        rememberStringUserIDEnc = userIDEnc;
        Service1 service = new Service1();
        service.eventHandler = DiscussionForumUsersViewController.this;

        try
        {
            service.ApproveDiscussionForumPendingUserAsync(token, new Double(blogID).intValue(), true, groupIDEnc, userIDEnc);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void getModeratorDiscussionForumGroupUsersPendingWithTokenID(String token, double blogID)
    {
        Service1 service = new Service1();
        service.eventHandler = DiscussionForumUsersViewController.this;

        try
        {
            service.GetModeratorDiscussionForumGroupUsersPendingAsync(token, new Double(blogID).intValue(), true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void getModeratorDiscussionForumGroupUsersMembersWithTokenID(String token, double blogID)
    {
        Service1 service = new Service1();
        service.eventHandler = DiscussionForumUsersViewController.this;

        try
        {
            service.GetModeratorDiscussionForumGroupUsersMembersAsync(token, new Double(blogID).intValue(), true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Requests the users of a group by its encoded ID, with replies going to this activity's
     * callbacks.
     */
    public void getUserListWithTokenID(String token, String groupIDEnc)
    {
        Service1 service = new Service1();
        service.eventHandler = DiscussionForumUsersViewController.this;

        try
        {
            service.GetGroupUsersAsync(token, groupIDEnc);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void FensaLioStartedRequest()
    {

    }

    /**
     * Dispatches on the case-insensitive method name of a finished call. The Data type differs by
     * call: Boolean for remove, leave and approve, and String (escaped JSON) for the two list
     * fetches.
     */
    @Override
    public void FensaLioFinished(String MethodName, Object Data)
    {
        if (MethodName.equalsIgnoreCase("RemoveMeFromOpenGroup"))
        {
            if (Data != null)
            {
                // A true result hides the list and confirms the removal. The overlay and flag are
                // reset whatever the result.
                Boolean check = (Boolean) Data;
                if (check)
                {
                    discussionForumTableView.setVisibility(View.GONE);
                    AlertDialog alertDialog = new AlertDialog.Builder(DiscussionForumUsersViewController.this).create();
                    alertDialog.setTitle("Removed from Discussion Group");
                    alertDialog.setMessage("You have successfully been removed from the Discussion Group.");
                    alertDialog.show();
                }
            }
            updatingActivityIndicator.setProgress(100);
            updatingLabel.setVisibility(View.GONE);
            updatingView.setVisibility(View.GONE);
            isSaving = false;
        }
        else if (MethodName.equalsIgnoreCase("RemoveDiscussionForumJoinedUser"))
        {
            if (Data != null)
            {
                Boolean check = (Boolean) Data;
                if (check)
                {
                    // On success, reloads the list for the selected segment. isSaving stays true
                    // until that fetch's callback clears it.
                    switch (discussionForumSegmentedControl.getCheckedRadioButtonId())
                    {
                        case R.id.button_one:
                            getModeratorDiscussionForumGroupUsersPendingWithTokenID(tokenID, blogID);
                            break;

                        case R.id.button_two:
                            getModeratorDiscussionForumGroupUsersMembersWithTokenID(tokenID, blogID);
                            break;
                    }
                }
            }
            // A null or false result ends the chain here, because no refetch will follow.
            if (Data == null || !((Boolean) Data))
            {
                updatingLabel.setVisibility(View.GONE);
                isSaving = false;
            }
        }
        else if (MethodName.equalsIgnoreCase("ApproveDiscussionForumPendingUser"))
        {
            if (Data != null)
            {
                Boolean check = (Boolean) Data;
                if (check)
                {
                    // A successful approval chains a removal of the same user from the pending
                    // group, and that removal's callback then reloads the list. The remembered ID
                    // is cleared once the call has started.
                    removeDiscussionForumUserWithToken(tokenID, blogID, pendingGroupIDEnc, rememberStringUserIDEnc);
                    rememberStringUserIDEnc = "";
                }
                else
                {
                    // A false approval just reloads the pending list, whose callback resets the
                    // overlay and flag.
                    getModeratorDiscussionForumGroupUsersPendingWithTokenID(tokenID, blogID);
                }
            }
            if (Data == null)
            {
                updatingLabel.setVisibility(View.GONE);
                isSaving = false;
            }
        }
        else if (MethodName.equalsIgnoreCase("GetModeratorDiscussionForumGroupUsersPending"))
        {
            if (Data != null)
            {
                String check = (String) Data;
                // A reply of "-1" or an empty string leaves the current list untouched.
                if (!check.equalsIgnoreCase("-1"))
                {
                    if (check.length() != 0)
                    {
                        // The reply is XML-escaped JSON, so it is unescaped before parsing. If
                        // parsing fails, the exception is swallowed and the previous rows stay on
                        // screen.
                        check = stringByUnescapingXML(check);
                        try
                        {
                            userMutableArray = new JSONArray(check);
                            sortUserList();
                            discussionForumUsersViewControllerAdapter.setUserMutableArray(userMutableArray);
                            discussionForumUsersViewControllerAdapter.notifyDataSetChanged();
                        }
                        catch (JSONException e)
                        {

                        }
                    }
                }
            }
            // The overlay and flag are reset whether or not the fetch produced a new list.
            updatingActivityIndicator.setProgress(100);
            updatingLabel.setVisibility(View.GONE);
            updatingView.setVisibility(View.GONE);
            isSaving = false;
        }
        else if (MethodName.equalsIgnoreCase("GetModeratorDiscussionForumGroupUsersMembers"))
        {
            if (Data != null)
            {
                String check = (String) Data;
                if (!check.equalsIgnoreCase("-1"))
                {
                    if (check.length() != 0)
                    {
                        check = stringByUnescapingXML(check);
                        try
                        {
                            userMutableArray = new JSONArray(check);
                            sortUserList();
                            discussionForumUsersViewControllerAdapter.setUserMutableArray(userMutableArray);
                            discussionForumUsersViewControllerAdapter.notifyDataSetChanged();
                        }
                        catch (JSONException e)
                        {

                        }
                    }
                }
            }
            updatingActivityIndicator.setProgress(100);
            updatingLabel.setVisibility(View.GONE);
            updatingView.setVisibility(View.GONE);
            isSaving = false;
        }
        // Runs after every branch, including unmatched method names. The overlay view is therefore
        // hidden even while a chained request such as the post-approval removal is still running.
        updatingActivityIndicator.setProgress(100);
        updatingView.setVisibility(View.GONE);
    }

    @Override
    public void FensaLioEndedRequest()
    {

    }

    /**
     * Any failed call only resets the overlay and flag; no message is shown to the user.
     */
    @Override
    public void FensaLioFinishedWithException(Exception ex)
    {
        updatingActivityIndicator.setProgress(100);
        updatingLabel.setVisibility(View.GONE);
        updatingView.setVisibility(View.GONE);
        isSaving = false;
    }
    /**
     * Callback the adapter uses for approve taps. The handler here reads the view's tag as the
     * row's encoded user ID.
     */
    public interface BtnClickApproveButtonPressedListener
    {
        void approvePressed(View v);
    }

    /**
     * Callback the adapter uses for reject or remove taps, with the same tag contract as approve.
     */
    public interface BtnClickRejectButtonPressedListener
    {
        void rejectPressed(View v);
    }

    /**
     * Ampersands are replaced first so the entities added later are not escaped again; for example
     * "a<b" becomes "a&lt;b". Double quotes are left unchanged.
     */
    public String stringByEscapingXML(String inString)
    {
        String outString = new String(inString);
        outString = outString.replace("&", "&amp");
        outString = outString.replace("'", "&apos;");
        outString = outString.replace("<", "&lt;");
        outString = outString.replace(">", "&gt;");
        return outString;
    }

    /**
     * Unescaping also handles &quot;, which stringByEscapingXML never produces.
     */
    public String stringByUnescapingXML(String inString)
    {
        String outString = new String(inString);
        // The form with a semicolon is replaced before the bare "&amp", so no stray semicolon is
        // left behind. Because ampersands are restored first, "&amp;lt;" ends up as "<".
        outString = outString.replace("&amp;", "&");
        outString = outString.replace("&amp", "&");
        outString = outString.replace("&quot;", "\"");
        outString = outString.replace("&apos;", "'");
        outString = outString.replace("&lt;", "<");
        outString = outString.replace("&gt;", ">");
        return outString;
    }

    /**
     * Sorts the current rows by their Description text and stores the result back into
     * userMutableArray and the adapter. Callers still call notifyDataSetChanged themselves.
     */
    public void sortUserList()
    {
        JSONObject dictionary;
        yesGroupMutableArray = new JSONArray();
        noGroupMutableArray = new JSONArray();
        int i;
        for (i = 0; i < userMutableArray.length(); i++)
        {
            dictionary = userMutableArray.optJSONObject(i);
            // optJSONObject yields null for entries that are not objects. Those then fail
            // getJSONObject below and are skipped, so they drop out of the sorted list.
            yesGroupMutableArray.put(dictionary);
        }
        List<JSONObject> jsons = new ArrayList<JSONObject>();
        for (i = 0; i < yesGroupMutableArray.length(); i++)
        {
            try
            {
                jsons.add(yesGroupMutableArray.getJSONObject(i));
            }
            catch (JSONException e)
            {
            }
        }

        Collections.sort(jsons, new Comparator<JSONObject>()
        {
            @Override
            public int compare(JSONObject a, JSONObject b)
            {
                // A missing Description counts as an empty string and sorts first. compareTo is
                // case-sensitive, so "Zed" sorts before "adam".
                String valA = new String();
                String valB = new String();
                try
                {
                    valA = (String) a.get("Description");
                }
                catch (JSONException e)
                {
                }
                try
                {
                    valB = (String) b.get("Description");
                }
                catch (JSONException e)
                {
                }
                return valA.compareTo(valB);
            }
        });

        try
        {
            // Rebuilds the array by printing the list as JSON text and parsing it again. If that
            // fails, the unsorted array is kept.
            userMutableArray = new JSONArray(jsons.toString());
        }
        catch (JSONException e)
        {
        }
        discussionForumUsersViewControllerAdapter.setUserMutableArray(userMutableArray);
    }

    /**
     * Joins the names with an apostrophe, last name first; for example ("Ann", "Lee") gives
     * "Lee'Ann".
     */
    public String getFullNameWithFirstNam(String first, String last)
    {
        String outString = last + "'" + first;
        return outString;
    }

    /**
     * Takes the text after the first comma and trims it, so "Lee, Ann" gives "Ann". A name with no
     * comma gives an empty string.
     */
    public String getFirstNameWithFullName(String fullName)
    {
        String outString = new String();
        List<String> list = Arrays.asList(fullName.split(","));
        if (list.size() > 1)
        {
            outString = list.get(1);
            outString = stringByTrimmingLeadingWhitespaceFromString(outString);
        }
        return outString;
    }

    /**
     * trim strips characters up to and including space from both ends, not only from the start.
     */
    public String stringByTrimmingLeadingWhitespaceFromString(String inString)
    {
        return inString.trim();
    }

    /**
     * Returns the text before the first comma without trimming, so "Lee, Ann" gives "Lee". An
     * input of "," splits into no pieces and gives an empty string.
     */
    public String getLastNameWithFullName(String fullName)
    {
        String outString = new String();
        List<String> list = Arrays.asList(fullName.split(","));
        if (list.size() > 0)
        {
            outString = list.get(0);
        }
        return outString;
    }
}
