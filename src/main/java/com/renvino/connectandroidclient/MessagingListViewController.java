/*
 * Shows a messaging screen with two tabs picked by a segmented control: the user's own message
 * streams, and discussion groups that open into lists of posts. Each web request creates a
 * Service1 or ServiceData object, sets this fragment as its eventHandler and starts an async call.
 * FensaLioFinished handles the replies by method name, stores the parsed JSON in fields and passes
 * it to the list adapter. The group tab chains three steps: group blogs, then the user's groups,
 * then sortGroupMessaging splits the blogs into joined and other lists. Other screens are opened
 * by local broadcasts whose action strings all begin with Delegate_.
 */
package com.renvino.connectandroidclient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.FensaLio.WebServices.Service1.Service1;
import com.FensaLio.WebServices.ServiceData.IFensaLioEvents;
import com.FensaLio.WebServices.ServiceData.ServiceData;
import com.renvino.connectandroidclient.FSG.FSGImageLoader;
import com.renvino.connectandroidclient.ThirdParty.SegmentedControl.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both event interfaces so one instance can be the eventHandler of either service
 * class; button clicks, tab changes and web replies all run through the same fields.
 */
public class MessagingListViewController extends Fragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, IFensaLioEvents, com.FensaLio.WebServices.Service1.IFensaLioEvents {

    /**
     * Read from the ColorTheme argument in onCreate, defaulting to 0, and only passed on in the
     * broadcasts that open other screens.
     */
    int colorTheme;
    /**
     * Read from the TokenID argument, defaulting to "-1" when absent, and sent with every web
     * request this fragment makes.
     */
    String tokenID;
    /**
     * Holds whichever list arrived last: message streams from GetMyMessageStreams or group blogs
     * from GetUserDiscussionForumsBlogs. sortGroupMessaging reads it as blogs, so it must run only
     * after the group reply has replaced it.
     */
    JSONArray messagingMutableArray;
    String userIDEnc;
    /**
     * GroupIDEnc objects from GetMyGroups, compared case-insensitively against the
     * MemberGroupIDEnc and PendingGroupIDEnc values decoded from each blog's BlogData.
     */
    JSONArray whichGroupsIsUserInMutableArray;
    String selectedGroupDiscussionDescription;
    /**
     * Blogs whose member group appears in whichGroupsIsUserInMutableArray, sorted by BlogDesc; in
     * the stage 1 group list, positions below its length index this array directly.
     */
    JSONArray joinedGroupMessagesMutableArray;
    /**
     * Blogs the user is not a member of, sorted the same way; the join button's tag minus one
     * indexes this array.
     */
    JSONArray otherGroupMessagesMutableArray;
    /**
     * Posts of the opened group. Callers replace it with a new array before each GetBlog request,
     * because the GetBlog reply appends to it rather than replacing it.
     */
    JSONArray blogObjectsMutableArray;
    /**
     * The joined-group row that was tapped; each GetBlog reply decodes its BlogData into
     * selectedBlogDataMutableDictionary, which the moderate and leave actions read.
     */
    JSONObject selectedBlogMutableDictionary;
    JSONObject selectedBlogDataMutableDictionary;
    boolean isAdmin;
    /**
     * Set only by the GetBlog reply; while true, confirming the leave dialog sends no request.
     */
    boolean isModerator;

    /**
     * 1 while the group tab lists groups, 2 while it lists the posts of one group; the item click
     * handler and updateSectionTitle branch on it, and the adapter receives a copy through
     * setGroupMessageStage.
     */
    int groupMessageStage;
    /**
     * Numeric BlogID of the group last opened from the list, used for GetBlog and the
     * create-conversation broadcast; it stays 0 until a group is opened.
     */
    int blogID;
    /**
     * Post ID handed to createdDiscussionThreadFinished, held until the next GetBlog reply so
     * openPendingNewPost can find and open that post.
     */
    String pendingNewPostID;

    MessagingListViewControllerAdapter messagingListViewControllerAdapter;
    LinearLayout loadingLayout;
    ListView messagingTableView;
    TextView loadingTextView;
    ProgressBar loadingSpinner;
    Button createMessageButton;
    TextView sectionTextView;
    SegmentedRadioGroup messagingSegmentedController;
    Button topicBackButton;
    Button moderateUsersButton;
    Button leaveGroupButton;

    FSGImageLoader fsgImageLoader;

    /**
     * Resets the fragment to the My Messages tab at stage 1 with empty lists and no admin or
     * moderator rights. It touches the buttons and the segmented control, so the view fields must
     * be bound before it runs.
     */
    private void initViews() {
        // The loader gets the application context and token here; onCreateView then hands this
        // same loader to the adapter.
        fsgImageLoader = new FSGImageLoader();
        fsgImageLoader.context = getActivity().getApplicationContext();
        fsgImageLoader.tokenID = tokenID;
        selectedBlogMutableDictionary = new JSONObject();
        messagingMutableArray = new JSONArray();

        topicBackButton.setVisibility(View.GONE);

        selectedGroupDiscussionDescription = "";

        joinedGroupMessagesMutableArray = new JSONArray();
        otherGroupMessagesMutableArray = new JSONArray();
        whichGroupsIsUserInMutableArray = new JSONArray();

        moderateUsersButton.setVisibility(View.GONE);
        leaveGroupButton.setVisibility(View.GONE);

        selectedBlogDataMutableDictionary = new JSONObject();

        messagingSegmentedController.setOnCheckedChangeListener(this);
        messagingSegmentedController.check(R.id.button_one);
        messagingSegmentedController.setVisibility(View.VISIBLE);

        groupMessageStage = 1;
        isAdmin = false;
        isModerator = false;
    }

    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // The portrait_only resource selects between a portrait-only layout and one that may
        // rotate.
        boolean isPortrait = getResources().getBoolean(R.bool.portrait_only);

        // If we're in portrait only mode we don't need to do anything else go ahead and exit
        if (isPortrait) {

            return;
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

        }
        else
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

        }
    }

    /**
     * Order matters here: bind the view fields, run initViews, build the adapter from the arrays
     * initViews created, attach the click listeners, and only then start the first requests.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.messaging_list_view_controller, container, false);

        // Assign our views
        Button createMessageButton = (Button) view.findViewById(R.id.createMessageButton);
        createMessageButton.setOnClickListener(this);

        Button topicBackButton = (Button) view.findViewById(R.id.topicBackButton);
        topicBackButton.setOnClickListener(this);

        Button moderateUsersButton = (Button) view.findViewById(R.id.moderateUsersButton);
        moderateUsersButton.setOnClickListener(this);

        Button leaveGroupButton = (Button) view.findViewById(R.id.leaveGroupButton);
        leaveGroupButton.setOnClickListener(this);

        // These field assignments must come before initViews, which hides and configures several
        // of these views.
        this.messagingTableView = (ListView) view.findViewById(R.id.messagingTableView);
        this.loadingTextView = (TextView) view.findViewById(R.id.loadingTextView);
        this.loadingLayout = (LinearLayout) view.findViewById(R.id.loadingLayout);
        this.loadingSpinner = (ProgressBar) view.findViewById(R.id.loadingSpinner);
        this.createMessageButton = (Button) view.findViewById(R.id.createMessageButton);
        this.sectionTextView = (TextView) view.findViewById(R.id.sectionTextView);
        this.messagingSegmentedController = (SegmentedRadioGroup) view.findViewById(R.id.messagingSegmentedController);
        this.topicBackButton = (Button) view.findViewById(R.id.topicBackButton);
        this.moderateUsersButton = (Button) view.findViewById(R.id.moderateUsersButton);
        this.leaveGroupButton = (Button) view.findViewById(R.id.leaveGroupButton);

        initViews();

        // The loading layout stays visible until a reply reaches the shared tail of
        // FensaLioFinished, which hides it.
        this.loadingSpinner.setProgress(0);
        this.loadingSpinner.setVisibility(View.VISIBLE);
        this.loadingLayout.setVisibility(View.VISIBLE);

        updateSectionTitle();

        // The adapter starts at stage 1 with segment 0 (My Messages). Later replies give it new
        // arrays through its setters, because the fields are replaced with new arrays, not
        // refilled.
        this.messagingListViewControllerAdapter = new MessagingListViewControllerAdapter(getActivity(),
                messagingMutableArray,
                userIDEnc,
                whichGroupsIsUserInMutableArray,
                groupMessageStage,
                0,
                joinedGroupMessagesMutableArray,
                otherGroupMessagesMutableArray,
                blogObjectsMutableArray,
                fsgImageLoader,
                tokenID,
                new BtnClickJoinedButtonPressedListener() {
                    // Called by the adapter when the join button on an other-group row is pressed.
                    // It shows the loading layout, then either sends a pending-membership request
                    // or restores the list at once.
                    @Override
                    public void joinedGroupDiscussionButtonPressed(View v) {
                        // Handle a request to join one of the other discussion groups
                        messagingTableView.setVisibility(View.GONE);
                        createMessageButton.setVisibility(View.GONE);
                        createMessageButton.setText("Create New Conversation");
                        topicBackButton.setVisibility(View.GONE);
                        loadingSpinner.setProgress(0);
                        loadingTextView.setText("Requesting to Join Group");
                        loadingLayout.setVisibility(View.VISIBLE);

                        // The tag must be an Integer one greater than the row's index in
                        // otherGroupMessagesMutableArray; a tag of 3 reads index 2.
                        int buttonPosition = (int)v.getTag();

                        JSONObject groupObject = new JSONObject();
                        // optJSONObject returns null when the index is out of range, so
                        // groupObject stays empty and the request is skipped.
                        if (otherGroupMessagesMutableArray.optJSONObject(buttonPosition - 1) != null) {

                            groupObject = otherGroupMessagesMutableArray.optJSONObject(buttonPosition - 1);
                        }

                        JSONObject blogData = new JSONObject();
                        String BlogID = null;
                        String MemberGroupIDEnc = null;
                        String PendingGroupIDEnc = null;
                        boolean testsFail = false;
                        if (groupObject.optString("BlogID") != null) {

                            BlogID = groupObject.optString("BlogID");
                        }

                        // BlogData holds XML-escaped JSON. When it is missing or empty, testsFail
                        // is set and only the loading layout is hidden.
                        if (groupObject.optString("BlogData", "").length() > 0) {

                            try {
                                // A parse failure leaves blogData empty and is ignored; the group
                                // IDs read from it then match no group.
                                blogData = new JSONObject(stringByUnescapingXML(groupObject.optString("BlogData", "")));
                            }
                            catch (JSONException e) { }

                            if (blogData.optString("MemberGroupIDEnc") != null) {

                                MemberGroupIDEnc = blogData.optString("MemberGroupIDEnc");
                            } else { testsFail = true; }

                            if (blogData.optString("PendingGroupIDEnc") != null) {

                                PendingGroupIDEnc = blogData.optString("PendingGroupIDEnc");
                            } else { testsFail = true; }
                        }
                        else { testsFail = true; }

                        boolean alreadyAMember = false;
                        boolean alreadyPending = false;
                        // A group counts as already joined or already pending when any GroupIDEnc
                        // in the user's groups equals the blog's member or pending group ID,
                        // compared case-insensitively. A null ID matches nothing, since
                        // equalsIgnoreCase returns false for null.
                        for (int row = 0; row < whichGroupsIsUserInMutableArray.length(); row++) {

                            JSONObject tempGroup = whichGroupsIsUserInMutableArray.optJSONObject(row);
                            if (tempGroup.optString("GroupIDEnc").equalsIgnoreCase(MemberGroupIDEnc)) {

                                alreadyAMember = true;
                            }
                            if (tempGroup.optString("GroupIDEnc").equalsIgnoreCase(PendingGroupIDEnc)) {

                                alreadyPending = true;
                            }
                        }

                        if (!testsFail) {

                            // Pending is checked before membership, so a user listed in both
                            // groups sees the pending dialog.
                            if (alreadyPending) {

                                messagingTableView.setVisibility(View.VISIBLE);
                                loadingSpinner.setProgress(100);
                                loadingTextView.setText("Requesting to Join Group");
                                loadingLayout.setVisibility(View.GONE);

                                AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                                alert.setTitle("Pending Status");
                                alert.setMessage("You have already requested to join this group.  Please give your Moderator a few hours to add you to the requested Discussion Group.");
                                alert.show();
                            }
                            else if (alreadyAMember) {

                                messagingTableView.setVisibility(View.VISIBLE);
                                loadingSpinner.setProgress(100);
                                loadingTextView.setText("Requesting to Join Group");
                                loadingLayout.setVisibility(View.GONE);
                            }
                            else if (!alreadyPending && !alreadyAMember && BlogID != null) {

                                addUserToPendingGroupMessage(tokenID, PendingGroupIDEnc, BlogID);
                            }
                        }
                        else {

                            messagingTableView.setVisibility(View.VISIBLE);
                            loadingSpinner.setProgress(100);
                            loadingTextView.setText("Requesting to Join Group");
                            loadingLayout.setVisibility(View.GONE);
                        }
                    }
                });
        // The list stays invisible until the first reply makes it visible.
        messagingTableView.setAdapter(messagingListViewControllerAdapter);
        messagingTableView.setVisibility(View.INVISIBLE);

        messagingTableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The checked tab decides what a row means: a message header on My Messages, or a
                // group or post on the group tab.
                int checkedButtonId = messagingSegmentedController.getCheckedRadioButtonId();
                switch(checkedButtonId) {

                    case R.id.button_one: {

                        loadingLayout.setVisibility(View.VISIBLE);
                        loadingSpinner.setProgress(0);
                        createMessageButton.setVisibility(View.GONE);

                        Object listItem = messagingTableView.getItemAtPosition(position);
                        messagingTableView.setVisibility(View.INVISIBLE);

                        // HeaderID defaults to -1 when the row has none, and -1 is broadcast
                        // unchanged.
                        int WhichPostID = ((JSONObject) listItem).optInt("HeaderID", -1);

                        Intent intent1 = new Intent("Delegate_MessageListCellTappedWithMessageID");
                        intent1.putExtra("MessageID", WhichPostID);

                        // LocalBroadcastManager.sendBroadcast only queues the intent, so the
                        // loading layout shown above is hidden again in this same call, before any
                        // receiver runs.
                        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent1);

                        loadingSpinner.setProgress(100);
                        loadingLayout.setVisibility(View.GONE);

                        createMessageButton.setVisibility(View.VISIBLE);
                        messagingTableView.setVisibility(View.VISIBLE);

                        break;
                        }

                        case R.id.button_two: {

                            switch(groupMessageStage) {

                                case 1: {

                                    Object listItem = messagingTableView.getItemAtPosition(position);
                                    boolean isJoined = false;
                                    // Positions from the joined count up to joined plus other
                                    // count are other-group rows; with 3 joined and 2 other
                                    // groups, positions 3 and 4 take the empty branch, and joining
                                    // goes through the row's button instead.
                                    if ((position >= joinedGroupMessagesMutableArray.length()) && (position < (joinedGroupMessagesMutableArray.length() + otherGroupMessagesMutableArray.length()))) {

                                        isJoined = true;
                                    }

                                    if (isJoined) {

                                    }
                                    else {

                                        messagingSegmentedController.setVisibility(View.GONE);
                                        moderateUsersButton.setVisibility(View.GONE);
                                        leaveGroupButton.setVisibility(View.GONE);

                                        // The stage changes before the request so that taps during
                                        // and after loading go to the post-list case.
                                        groupMessageStage = 2;

                                        messagingListViewControllerAdapter.setGroupMessageStage(groupMessageStage);

                                        messagingTableView.setVisibility(View.GONE);
                                        createMessageButton.setVisibility(View.VISIBLE);
                                        loadingSpinner.setProgress(0);
                                        loadingTextView.setText("Loading Selection");
                                        loadingLayout.setVisibility(View.VISIBLE);

                                        // Joined rows come first in the list, so the row position
                                        // is also the index into the joined array.
                                        JSONObject joinedObject = joinedGroupMessagesMutableArray.optJSONObject(position);
                                        selectedBlogMutableDictionary = joinedObject;

                                        if (joinedObject.optString("BlogID") != null) {

                                            // BlogID is parsed to an int here, and this blogID is
                                            // reused by GetBlog, by createMessageButton and by the
                                            // moderate broadcast.
                                            blogID = Integer.valueOf(joinedObject.optString("BlogID"));
                                        }

                                        if (joinedObject.optString("BlogDesc") != null) {

                                            selectedGroupDiscussionDescription = joinedObject.optString("BlogDesc");
                                        }

                                        // Reset before the request because the GetBlog reply
                                        // appends to this array; reusing it would mix in posts of
                                        // the previous group.
                                        blogObjectsMutableArray = new JSONArray();
                                        // Requests up to 25 posts starting at record 0; only these
                                        // posts can be tapped or matched by openPendingNewPost.
                                        getBlogWithBlogID(tokenID, blogID, 0, 25);
                                    }

                                    break;

                                }

                                // Stage 2 rows are posts of the opened group, indexed straight
                                // into blogObjectsMutableArray.
                                case 2: {

                                    loadingSpinner.setProgress(0);
                                    loadingTextView.setText("Loading Selection");
                                    loadingLayout.setVisibility(View.VISIBLE);
                                    messagingTableView.setVisibility(View.GONE);
                                    createMessageButton.setVisibility(View.GONE);

                                    JSONObject selectedBlogObject = blogObjectsMutableArray.optJSONObject(position);
                                    // Rows without a PostID send nothing, and the list is restored
                                    // below either way.
                                    if (selectedBlogObject.optInt("PostID", -1) != -1) {
                                        // opt returns the stored object, so the cast needs PostID
                                        // to be held as an Integer.
                                        int WhichPostID = (int)selectedBlogObject.opt("PostID");

                                        Intent intent1 = new Intent("Delegate_GroupMessagingViewController");
                                        intent1.putExtra("TokenID", tokenID);
                                        intent1.putExtra("GroupMessageName", selectedGroupDiscussionDescription);
                                        intent1.putExtra("TopicString", selectedBlogObject.optString("PostTitle", ""));
                                        intent1.putExtra("ColorTheme", colorTheme);
                                        intent1.putExtra("WhichPostID", WhichPostID);

                                        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent1);
                                    }

                                    loadingSpinner.setProgress(100);
                                    loadingLayout.setVisibility(View.GONE);

                                    createMessageButton.setVisibility(View.VISIBLE);
                                    messagingTableView.setVisibility(View.VISIBLE);
                                    break;

                                }

                                default: {}

                            }

                        break;
                    }

                }
            }

        });

        // Both requests start here, and each response is handled in FensaLioFinished.
        checkIfAdmin(tokenID);

        getMyMessageStreamsWithToken(tokenID);

        // Return the new inflated view
        return view;
    }

    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.createMessageButton: {

                // The same button means "new message" on My Messages and "new conversation" on the
                // group tab.
                int checkedButtonId = this.messagingSegmentedController.getCheckedRadioButtonId();
                switch(checkedButtonId) {

                    case R.id.button_one: {

                        this.messagingTableView.setVisibility(View.INVISIBLE);
                        this.loadingSpinner.setProgress(0);
                        this.loadingLayout.setVisibility(View.VISIBLE);

                        Intent intent1 = new Intent("Delegate_CreateMessagePressed");
                        // The receiver gets the admin flag from the last IsUserAdmin reply, false
                        // until that reply arrives.
                        intent1.putExtra("IsAdmin", this.isAdmin);

                        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent1);

                        this.loadingSpinner.setProgress(100);
                        this.loadingLayout.setVisibility(View.GONE);

                        this.messagingTableView.setVisibility(View.VISIBLE);

                        break;
                    }

                    case R.id.button_two: {

                        this.messagingTableView.setVisibility(View.INVISIBLE);
                        this.loadingSpinner.setProgress(0);
                        this.loadingLayout.setVisibility(View.VISIBLE);

                        Intent intent1 = new Intent("Delegate_CreateGroupMessagePressed");
                        // blogID is the group last opened, so the new conversation is created in
                        // that group.
                        intent1.putExtra("BlogID", blogID);

                        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent1);

                        this.loadingSpinner.setProgress(100);
                        this.loadingLayout.setVisibility(View.GONE);

                        this.messagingTableView.setVisibility(View.VISIBLE);

                        break;
                    }

                }

                break;
            }

            case R.id.topicBackButton: {

                topicBackButtonPressed(v);

                break;
            }

            case R.id.moderateUsersButton: {

                moderateUsersButtonPressed(v);

                break;
            }

            case R.id.leaveGroupButton: {

                leaveGroupButtonPressed(v);

                break;
            }
        }
    }

    /**
     * The RemoveMeFromOpenGroup reply hides the list and shows a dialog when the removal
     * succeeded.
     */
    public void removeMeFromOpenGroupWithToken(String tokenID, String GroupIDEnc) {

        Service1 webService = new Service1();
        // The handler is set before the call so the result reaches FensaLioFinished. An exception
        // thrown while starting the call is only printed.
        webService.eventHandler = this;
        try {

            webService.RemoveMeFromOpenGroupAsync(tokenID, GroupIDEnc);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A post ID of -1 marks a missing ID, and no audit request is sent for it.
     */
    public void auditOpenBlogPostWithToken(String tokenID, int WhichPostID) {

        if (WhichPostID != -1) {

            Service1 webService = new Service1();
            webService.eventHandler = this;
            try {

                webService.AuditOpenBlogPostAsync(tokenID, WhichPostID, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The view passed in is only read for its tag inside the dialog callback, which is why it is
     * final.
     */
    public void leaveGroupButtonPressed(final View v) {

        AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
        alert.setTitle("Leave Discussion Group");
        alert.setMessage("Are you sure you wish to remove yourself from this Discussion Group?");
        // Confirm sits in the negative button slot and Cancel in the neutral slot; only Confirm
        // acts.
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Confirm", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                String MessageID = (String)v.getTag();

                if (!isModerator) {

                    loadingSpinner.setProgress(0);
                    loadingTextView.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.VISIBLE);

                    // The member group ID comes from the BlogData decoded by the last GetBlog
                    // reply. With an empty ID, the loading layout is hidden without any request.
                    if (selectedBlogDataMutableDictionary.optString("MemberGroupIDEnc") != null) {

                        String MemberGroupIDEnc = selectedBlogDataMutableDictionary.optString("MemberGroupIDEnc");
                        if (MemberGroupIDEnc.length() > 0) {

                            removeMeFromOpenGroupWithToken(tokenID, MemberGroupIDEnc);
                        }
                        else {

                            loadingSpinner.setProgress(100);
                            loadingTextView.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                        }
                    }
                    else {

                        loadingSpinner.setProgress(100);
                        loadingTextView.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.GONE);
                    }
                }
            }
        });

        alert.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        alert.show();

    }

    /**
     * Expects arguments to be set; ColorTheme defaults to 0, TokenID to "-1", and an unparseable
     * MessagingMutableArray becomes an empty array.
     */
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        boolean isPortrait = getResources().getBoolean(R.bool.portrait_only);

        this.colorTheme = getArguments().getInt("ColorTheme",0);
        this.tokenID = getArguments().getString("TokenID", "-1");
        try {
            this.messagingMutableArray = new JSONArray(getArguments().getString("MessagingMutableArray"));
        } catch (JSONException e ) {
            this.messagingMutableArray = new JSONArray();
        }
        // userIDEnc is later compared with a group's ModeratorIDEnc to decide moderator rights.
        this.userIDEnc = getArguments().getString("UserIDEnc");
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Both tabs reset the adapter to stage 1 with all its arrays empty and show the loading layout
     * before requesting fresh data, so no rows from the other tab stay on screen during the load.
     */
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        if (group == this.messagingSegmentedController) {

            switch(checkedId) {

                case R.id.button_one: {

                    this.messagingSegmentedController.setVisibility(View.VISIBLE);
                    this.groupMessageStage = 1;
                    this.messagingListViewControllerAdapter.setGroupMessageStage(this.groupMessageStage);
                    this.messagingListViewControllerAdapter.setSegmentedControlSelected(0);
                    this.messagingListViewControllerAdapter.setMenuItems(new JSONArray());
                    this.messagingListViewControllerAdapter.setBlogObjectsMutableArray(new JSONArray());
                    this.messagingListViewControllerAdapter.setWhichGroupsIsUserInMutableArray(new JSONArray());
                    this.messagingListViewControllerAdapter.setJoinedGroupMessagesMutableArray(new JSONArray());
                    this.messagingListViewControllerAdapter.setOtherGroupMessagesMutableArray(new JSONArray());
                    this.messagingListViewControllerAdapter.notifyDataSetChanged();
                    this.messagingTableView.setVisibility(View.GONE);

                    this.moderateUsersButton.setVisibility(View.GONE);
                    this.leaveGroupButton.setVisibility(View.GONE);

                    this.createMessageButton.setText("Create New Message");
                    this.createMessageButton.setVisibility(View.GONE);
                    this.topicBackButton.setVisibility(View.GONE);
                    this.loadingSpinner.setProgress(0);
                    this.loadingTextView.setText("Loading My Messages");
                    this.loadingLayout.setVisibility(View.VISIBLE);

                    // On My Messages the create button ends up visible, even though it is hidden a
                    // few lines above.
                    this.createMessageButton.setVisibility(View.VISIBLE);

                    getMyMessageStreamsWithToken(tokenID);

                    break;
                }

                // The group tab hides the create button until a group is opened, because a new
                // conversation needs a blogID.
                case R.id.button_two: {

                    this.messagingSegmentedController.setVisibility(View.VISIBLE);
                    this.groupMessageStage = 1;
                    this.messagingListViewControllerAdapter.setGroupMessageStage(this.groupMessageStage);
                    this.messagingListViewControllerAdapter.setSegmentedControlSelected(1);
                    this.messagingListViewControllerAdapter.setMenuItems(new JSONArray());
                    this.messagingListViewControllerAdapter.setBlogObjectsMutableArray(new JSONArray());
                    this.messagingListViewControllerAdapter.setWhichGroupsIsUserInMutableArray(new JSONArray());
                    this.messagingListViewControllerAdapter.setJoinedGroupMessagesMutableArray(new JSONArray());
                    this.messagingListViewControllerAdapter.setOtherGroupMessagesMutableArray(new JSONArray());
                    this.messagingListViewControllerAdapter.notifyDataSetChanged();
                    this.messagingTableView.setVisibility(View.GONE);

                    this.moderateUsersButton.setVisibility(View.GONE);
                    this.leaveGroupButton.setVisibility(View.GONE);

                    this.createMessageButton.setVisibility(View.GONE);
                    this.createMessageButton.setText("Create New Conversation");
                    this.topicBackButton.setVisibility(View.GONE);
                    this.loadingSpinner.setProgress(0);
                    this.loadingTextView.setText("Loading Group Messages");
                    this.loadingLayout.setVisibility(View.VISIBLE);

                    // Starts the chain GetUserDiscussionForumsBlogs, then GetMyGroups, then
                    // sortGroupMessaging; the list is shown only at the end of it.
                    getGroupMessageStreamsWithToken(tokenID);

                    break;
                }
            }
        }
    }

    /**
     * Rebuilds both group arrays from messagingMutableArray and whichGroupsIsUserInMutableArray,
     * so it must run after both have been refreshed. The caller must call notifyDataSetChanged
     * afterwards.
     */
    public void sortGroupMessaging() {

        joinedGroupMessagesMutableArray = new JSONArray();
        otherGroupMessagesMutableArray = new JSONArray();

        for (int row = 0; row < messagingMutableArray.length(); row++) {

            JSONObject tempPost = messagingMutableArray.optJSONObject(row);
            JSONObject blogData = new JSONObject();
            String MemberGroupIDEnc = null;
            boolean testsFail = false;
            if (tempPost.optString("BlogData") != null) {

                try {

                    // Each blog's BlogData is XML-unescaped and parsed; a parse failure leaves
                    // blogData empty, and its member ID then matches no group.
                    blogData = new JSONObject(stringByUnescapingXML(tempPost.optString("BlogData")));
                } catch (JSONException e) { }
                if (blogData.optString("MemberGroupIDEnc") != null) {

                    MemberGroupIDEnc = blogData.optString("MemberGroupIDEnc");
                }
                else {

                    testsFail = true;
                }
            }
            else {

                testsFail = true;
            }

            boolean isJoined = false;
            for (int rowGroup = 0; rowGroup < whichGroupsIsUserInMutableArray.length(); rowGroup++) {

                JSONObject joinedGroup = whichGroupsIsUserInMutableArray.optJSONObject(rowGroup);
                // Matching is case-insensitive, and a null member ID never matches, because
                // equalsIgnoreCase(null) returns false.
                if (joinedGroup.optString("GroupIDEnc").equalsIgnoreCase(MemberGroupIDEnc)) {

                    isJoined = true;
                }
            }
            // Rows that failed the checks go into neither list and disappear from the group tab.
            if (!testsFail) {

                if (isJoined) {

                    joinedGroupMessagesMutableArray.put(tempPost);
                }
                else {

                    otherGroupMessagesMutableArray.put(tempPost);
                }
            }
        }

        // Put both JSONArrays in alphabetical order of description
        List<JSONObject> joinedGroupList = new ArrayList<JSONObject>();
        for (int podcastRow = 0; podcastRow < joinedGroupMessagesMutableArray.length(); podcastRow++) {

            try {

                joinedGroupList.add(joinedGroupMessagesMutableArray.getJSONObject(podcastRow));
            } catch (JSONException e) { }
        }
        // String.compareTo is case-sensitive and compares by character code, so "Zeta" sorts
        // before "alpha".
        Collections.sort(joinedGroupList, new Comparator<JSONObject>() {

            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                String s1 = new String();
                String s2 = new String();
                try {
                    s1 = (String)lhs.get("BlogDesc");
                    s2 = (String)rhs.get("BlogDesc");
                } catch (JSONException e) {
                    // Never mind
                }
                return s1.compareTo(s2);
            }
        });

        List<JSONObject> otherGroupList = new ArrayList<JSONObject>();
        for (int podcastRow = 0; podcastRow < otherGroupMessagesMutableArray.length(); podcastRow++) {

            try {

                otherGroupList.add(otherGroupMessagesMutableArray.getJSONObject(podcastRow));
            } catch (JSONException e) { }
        }
        Collections.sort(otherGroupList, new Comparator<JSONObject>() {

            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                String s1 = new String();
                String s2 = new String();
                try {
                    s1 = (String)lhs.get("BlogDesc");
                    s2 = (String)rhs.get("BlogDesc");
                } catch (JSONException e) {
                    // Never mind
                }
                return s1.compareTo(s2);
            }
        });


        try {

            // List.toString joins each JSONObject's JSON text inside brackets, so two objects give
            // "[{...}, {...}]", which parses back into an array of new objects in sorted order.
            joinedGroupMessagesMutableArray = new JSONArray(joinedGroupList.toString());
        } catch (JSONException e) { }

        try {

            otherGroupMessagesMutableArray = new JSONArray(otherGroupList.toString());
        } catch (JSONException e) { }

        this.messagingListViewControllerAdapter.setJoinedGroupMessagesMutableArray(joinedGroupMessagesMutableArray);
        this.messagingListViewControllerAdapter.setOtherGroupMessagesMutableArray(otherGroupMessagesMutableArray);
    }

    public void onStart() {
        super.onStart();

    }

    /**
     * Hands the latest message list to the receiver as a JSON string. The null check skips the
     * broadcast when the reply arrives while the fragment has no activity.
     */
    public void getCurrentMessageListWithMessageListArray(JSONArray messageListArray) {

        Intent intent = new Intent("Delegate_GetCurrentMessageListWithMessageListArray");
        intent.putExtra("MessagingMutableArray", messageListArray.toString());

        if (getActivity() != null)
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * The IsUserAdmin reply sets isAdmin and shows the create button whatever the result.
     */
    public void checkIfAdmin(String tokenID) {

        Service1 webService = new Service1();
        webService.eventHandler = this;
        try {

            webService.IsUserAdminAsync(tokenID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Start function to get all the MessageStreams
    public void getMyMessageStreamsWithToken(String tokenID) {

        ServiceData webService = new ServiceData();
        webService.eventHandler = this;
        try {

            webService.GetMyMessageStreamsAsync(tokenID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request as addUserToPendingGroupMessage, but it takes the post ID as an int.
     */
    public void addUserPendingGroupMessage(String tokenID, String groupIDEnc, int postID) {

        ServiceData webService = new ServiceData();
        webService.eventHandler = this;
        try {

            webService.AddUserToPendingDiscussionForumGroupAsync(tokenID, groupIDEnc, postID, true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The request uses the field tokenID, not the tokenID parameter.
     */
    public void getMyGroupsWithTokenID(String tokenID) {

        Service1 webService = new Service1();
        webService.eventHandler = this;
        try {

            webService.GetMyGroupsAsync(this.tokenID);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The GetUser reply stores the returned string in userIDEnc, which changes the moderator test
     * on the next GetBlog reply.
     */
    public void getAndCacheUser(String tokenID, String userID) {

        Service1 webService = new Service1();
        webService.eventHandler = this;
        try {

            webService.GetUserAsync(tokenID, userID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * startRecord and totalRecords page the posts; the reply is appended to
     * blogObjectsMutableArray, so callers clear it first.
     */
    public void getBlogWithBlogID(String tokenID, int blogID, int startRecord, int totalRecords) {

        ServiceData webService = new ServiceData();
        webService.eventHandler = this;
        try {

            webService.GetBlogAsync(tokenID, blogID, true, startRecord, true, totalRecords, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply replaces messagingMutableArray with group blogs and then requests GetMyGroups.
     */
    public void getGroupMessageStreamsWithToken(String tokenID) {

        Service1 webService = new Service1();
        webService.eventHandler = this;
        try {

            webService.GetUserDiscussionForumsBlogsAsync(tokenID);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Now our Notification Callback Methods

    public void createdDiscussionThreadFinished(String NewPostID) {

        // Runs after a new conversation is created in the group given by blogID: it switches to
        // stage 2, reloads that group's posts and opens the new post once the reply arrives.
        this.groupMessageStage = 2;

        this.messagingListViewControllerAdapter.setGroupMessageStage(groupMessageStage);
        this.messagingTableView.setVisibility(View.GONE);
        this.createMessageButton.setText("Create New Conversation");
        this.createMessageButton.setVisibility(View.VISIBLE);
        this.loadingSpinner.setProgress(0);
        this.loadingTextView.setText("Loading Selection");
        this.loadingLayout.setVisibility(View.VISIBLE);

        blogObjectsMutableArray = new JSONArray();

        // The new post is opened once the GetBlog response has filled the list.
        this.pendingNewPostID = NewPostID;

        getBlogWithBlogID(tokenID, this.blogID, 0, 25);

        updateSectionTitle();
        this.messagingListViewControllerAdapter.notifyDataSetChanged();

        // The list is shown at once, before the GetBlog reply arrives; the reply then fills the
        // rows and opens the pending post.
        this.topicBackButton.setVisibility(View.VISIBLE);
        this.loadingSpinner.setProgress(100);
        this.loadingLayout.setVisibility(View.GONE);
        this.messagingTableView.setVisibility(View.VISIBLE);
    }

    /**
     * Called after each GetBlog reply. It searches only the rows that reply loaded, so a new post
     * outside the first 25 records is never opened.
     */
    private void openPendingNewPost() {

        String NewPostID = this.pendingNewPostID;
        // The ID is cleared before the search, so each pending post is tried only once, even if it
        // is not found.
        this.pendingNewPostID = null;
        if (NewPostID == null) {

            return;
        }

        Integer newRowID = -1;
        for (int row = 0; row < this.blogObjectsMutableArray.length(); row++) {

            // optString converts a numeric PostID to text, so a PostID of 57 matches the string
            // "57".
            if (this.blogObjectsMutableArray.optJSONObject(row).optString("PostID").equals(NewPostID)) {

                newRowID = row;

                break;
            }
        }

        if (newRowID != -1) {

            JSONObject selectedBlogObject = this.blogObjectsMutableArray.optJSONObject(newRowID);
            if (selectedBlogObject.optString("PostID") != null) {

                int WhichPostID = selectedBlogObject.optInt("PostID");

                Intent intent1 = new Intent("Delegate_GroupMessagingViewController");
                intent1.putExtra("TokenID", tokenID);
                intent1.putExtra("ColorTheme", this.colorTheme);
                intent1.putExtra("GroupMessageName", this.selectedGroupDiscussionDescription);
                intent1.putExtra("TopicString", selectedBlogObject.optString("PostTitle"));
                intent1.putExtra("WhichPostID", WhichPostID);

                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent1);
            }
        }
    }

    public void moderateUsersButtonPressed(final View v) {

        // Both group IDs must be present and non-empty; these come from the BlogData decoded by
        // the last GetBlog reply.
        if ((this.selectedBlogDataMutableDictionary.optString("MemberGroupIDEnc") != null) && (this.selectedBlogDataMutableDictionary.optString("PendingGroupIDEnc") != null) && ((this.selectedBlogDataMutableDictionary.optString("MemberGroupIDEnc").length() > 0) && (this.selectedBlogDataMutableDictionary.optString("PendingGroupIDEnc").length() > 0))) {

            Intent intent1 = new Intent("Delegate_DiscussionForumUsersViewController");
            intent1.putExtra("TokenID", tokenID);
            intent1.putExtra("ColorTheme", this.colorTheme);
            intent1.putExtra("IsModerator", this.isModerator);
            intent1.putExtra("UserIDEnc", userIDEnc);
            intent1.putExtra("BlogID", blogID);
            intent1.putExtra("JoinedGroupIDEnc", this.selectedBlogDataMutableDictionary.optString("MemberGroupIDEnc"));
            intent1.putExtra("PendingGroupIDEnc", this.selectedBlogDataMutableDictionary.optString("PendingGroupIDEnc"));

            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent1);
        }
    }

    /**
     * Integer.valueOf runs inside the try, so a non-numeric BlogID is only printed, no request is
     * sent, and the loading layout stays up.
     */
    public void addUserToPendingGroupMessage(String tokenID, String PendingGroupIDEnc, String BlogID) {

        ServiceData webService = new ServiceData();
        webService.eventHandler = this;
        try {

            webService.AddUserToPendingDiscussionForumGroupAsync(tokenID, PendingGroupIDEnc, Integer.valueOf(BlogID), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void topicBackButtonPressed(View v) {

        // Calls the handler directly because RadioGroup.check does not notify the listener when
        // the id is already checked; this returns to the stage 1 group list and reloads it.
        this.onCheckedChanged(this.messagingSegmentedController, R.id.button_two);
    }

    /**
     * matches() requires the whole string to match: one or more whitespace characters followed by
     * a single parenthesised group with no nested parentheses. "  (x)" becomes "  x", while "Team
     * (x)" is returned unchanged.
     */
    public String stringWithoutParentheses(String inputString) {

        String returnString = inputString;

        Pattern pattern = Pattern.compile("\\s+\\([^()]*\\)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(returnString);

        if (matcher.matches()) {

            returnString = returnString.replace("(","");
            returnString = returnString.replace(")","");
        }

        return returnString;

    }

    /**
     * Builds the header from the checked tab and, on the group tab, from the stage; stage 2 uses
     * the opened group's BlogDesc when it is non-empty.
     */
    public void updateSectionTitle() {

        int checkedButtonId = this.messagingSegmentedController.getCheckedRadioButtonId();
        switch(checkedButtonId) {

            case R.id.button_one:{

                this.sectionTextView.setText("App Messaging");
                break;
            }

            case R.id.button_two:{

                switch(this.groupMessageStage) {

                    case 1:{ this.sectionTextView.setText("Discussion Groups"); break; }
                    case 2:{

                        if ((this.selectedGroupDiscussionDescription != null) && ((this.selectedGroupDiscussionDescription.length() > 0))) { this.sectionTextView.setText(this.selectedGroupDiscussionDescription + " Conversations"); }
                        else { this.sectionTextView.setText("Conversations"); }

                        break;
                    }
                    default: { this.sectionTextView.setText(""); }
                }

                break;
            }
        }
    }

    /**
     * Returns 1 only on phone layouts whose image ratio is within 30% of the ratio from the
     * options' outWidth and outHeight, and 0 otherwise.
     */
    public int imageRatioTestingWithImageView(Integer ImageWidth, Integer ImageHeight, BitmapFactory.Options options) {

        Integer returnInt = 0;

        Float imageRatio;
        Float ratioToIdeal;

        Integer deviceWidth = options.outWidth;
        Integer deviceHeight = options.outHeight;

        imageRatio = 1f;
        try { imageRatio = ImageWidth.floatValue() / ImageHeight.floatValue(); }
        catch (ArithmeticException e) {}

        ratioToIdeal = 1f;
        try { ratioToIdeal = deviceWidth.floatValue() / deviceHeight.floatValue(); }
        catch (ArithmeticException e) {}

        // The difference is relative to the image ratio. For example, a 1000×1800 image gives
        // 0.5556 and 1080×1920 options give 0.5625; |0.5556−0.5625|/0.5556 ≈ 0.012, which is below
        // 0.3, so the result is 1 on a phone. A 400×300 image gives (1.333−0.5625)/1.333 ≈ 0.58,
        // so the result is 0.
        ratioToIdeal = Math.abs((imageRatio - ratioToIdeal) / imageRatio);

        boolean phoneView = getResources().getBoolean(R.bool.phone_view);

        if (phoneView) {

            if (ratioToIdeal < 0.3f) {

                returnInt = 1;
            }
        }

        return returnInt;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public String stringByEscapingXML(String inputString) {

        String returnString = inputString;

        // The ampersand is replaced first so the ampersands added by the later entities are not
        // escaped again; double quotes are left as they are.
        returnString = returnString.replace("&", "&amp");
        returnString = returnString.replace("\'", "&apos;");
        returnString = returnString.replace("<", "&lt;");
        returnString = returnString.replace(">", "&gt;");

        return returnString;
    }

    /**
     * Decodes the escaped JSON text from web replies and from BlogData fields before it is parsed.
     */
    public String stringByUnescapingXML(String inputString) {

        String returnString = inputString;

        // The "&amp;" forms are decoded before the others, so double-escaped text loses both
        // levels in one pass: "&amp;lt;" becomes "&lt;" and then "<".
        returnString = returnString.replace("&amp;", "&");
        // Handles the semicolon-less "&amp" that stringByEscapingXML produces; it must come after
        // the "&amp;" line, which would otherwise be left as "&;".
        returnString = returnString.replace("&amp", "&");
        returnString = returnString.replace("&quot;", "\"");
        returnString = returnString.replace("&apos;", "\'");
        returnString = returnString.replace("&lt;", "<");
        returnString = returnString.replace("&gt;", ">");

        return returnString;
    }

    public String getFullNameWithFirstNam(String sFirstName, String sLastName) {

        String ReturnString = "";
        // Joins the two parts with an apostrophe, last name first: "Last" and "First" give
        // "Last'First".
        ReturnString = sLastName + "'" + sFirstName;

        return ReturnString;
    }

    public String getFirstNameWithFullName(String fullName) {

        String ReturnString = "";

        // Expects "Last, First" and returns the piece after the first comma, trimmed, so "Last,
        // First" gives "First"; text with no comma gives "".
        List<String> FirstLastNameArray = Arrays.asList(fullName.split(","));
        if (FirstLastNameArray.size() > 1) {

            ReturnString = FirstLastNameArray.get(1);

            ReturnString = stringByTrimmingLeadingWhitespaceFromString(ReturnString);
        }

        return ReturnString;

    }

    public String stringByTrimmingLeadingWhitespaceFromString(String sString) {

        String returnString = sString;

        // String.trim removes trailing as well as leading characters at or below U+0020.
        returnString = returnString.trim();

        return returnString;
    }

    public String getLastNameWithFullName(String fullName) {

        String ReturnString = "";

        // Returns the untrimmed text before the first comma. String.split drops trailing empty
        // pieces, so "," yields no pieces, and the size check then returns "".
        List<String> FirstLastNameArray = Arrays.asList(fullName.split(","));
        if (FirstLastNameArray.size() > 0) {

            ReturnString = FirstLastNameArray.get(0);
        }

        return ReturnString;
    }

    public void updateUserImage() {
    }

    @Override
    public void FensaLioEndedRequest() {

    }

    public void FensaLioStartedRequest() {

    }

    public void FensaLioFinishedWithException(Exception ex) {

    }

    /**
     * Dispatches each reply on its method name, ignoring case. Every branch falls through to the
     * shared tail at the end, which hides the loading layout, even between steps of a request
     * chain.
     */
    public void FensaLioFinished(String methodName, Object Data) {

        // The create button is shown in all three cases; only a true result grants admin rights.
        if (methodName.equalsIgnoreCase("IsUserAdmin")) {

            if (Data != null) {

                boolean resultBool = (boolean)Data;
                if (resultBool) {

                    this.isAdmin = true;

                    this.createMessageButton.setVisibility(View.VISIBLE);
                }
                else {

                    this.isAdmin = false;

                    this.createMessageButton.setVisibility(View.VISIBLE);
                }
            }
            else {

                this.isAdmin = false;
                this.createMessageButton.setVisibility(View.VISIBLE);
            }
        }
        else if (methodName.equalsIgnoreCase("RemoveMeFromOpenGroup")) {

            // On success the list is hidden and a dialog is shown; the loading indicators are
            // hidden whether or not the removal succeeded.
            if (Data != null) {

                boolean successFail = (boolean)Data;
                if (successFail) {

                    this.messagingTableView.setVisibility(View.GONE);

                    AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                    alert.setTitle("Removed from Discussion Group");
                    alert.setMessage("You have successfully been removed from the Discussion Group.");
                    alert.show();
                }
            }

            this.loadingSpinner.setProgress(100);
            this.loadingTextView.setVisibility(View.GONE);
            this.loadingLayout.setVisibility(View.GONE);
        }
        else if (methodName.equalsIgnoreCase("AddUserToPendingDiscussionForumGroup")) {

            if (Data != null) {

                if ((boolean)Data) {

                    AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                    alert.setTitle("Pending Moderator Approval");
                    alert.setMessage("Please give your Moderator a few hours to add you to the requested Discussion Group.");
                    alert.show();
                }
            }

            // The group lists are reloaded whatever the result, so the row's pending state is
            // refreshed.
            getGroupMessageStreamsWithToken(this.tokenID);
        }
        else if (methodName.equalsIgnoreCase("GetMyGroups")) {

            JSONArray returnArray = new JSONArray();
            if (Data != null) {

                String returnString = (String)Data;

                // The string "-1" and an empty reply both count as no data; otherwise the text is
                // unescaped and parsed, and a parse failure leaves the array empty.
                if ((!returnString.equalsIgnoreCase("-1")) && (returnString.length() != 0)) {

                    returnString = stringByUnescapingXML(returnString);

                    try {

                        returnArray = new JSONArray(returnString);
                    } catch (JSONException e) { }
                }
            }

            // Replaced even when the reply is empty. The adapter is only updated when there are
            // groups, and onCheckedChanged has already given it an empty array.
            this.whichGroupsIsUserInMutableArray = new JSONArray();

            if (returnArray.length() > 0) {

                for (int row = 0; row< returnArray.length(); row++) {

                    this.whichGroupsIsUserInMutableArray.put(returnArray.optJSONObject(row));
                }

                this.messagingListViewControllerAdapter.setWhichGroupsIsUserInMutableArray(this.whichGroupsIsUserInMutableArray);
            }

            // This is the last step of the group tab chain: both group lists are rebuilt and the
            // list is shown.
            sortGroupMessaging();

            updateSectionTitle();
            this.messagingListViewControllerAdapter.notifyDataSetChanged();

            this.loadingSpinner.setProgress(100);
            this.loadingLayout.setVisibility(View.GONE);
            this.messagingTableView.setVisibility(View.VISIBLE);
        }
        else if (methodName.equalsIgnoreCase("GetUser")) {

            if (Data != null) {

                // The reply string becomes the ID that the GetBlog branch compares with
                // ModeratorIDEnc.
                this.userIDEnc = (String)Data;

                updateUserImage();
            }
        }
        else if (methodName.equalsIgnoreCase("GetBlog")) {

            JSONArray returnArray = new JSONArray();
            if (Data != null) {

                String returnString = (String)Data;

                if ((!returnString.equalsIgnoreCase("-1")) && (returnString.length() != 0)) {

                    returnString = stringByUnescapingXML(returnString);

                    try {

                        returnArray = new JSONArray(returnString);
                    } catch (JSONException e) { }
                }
            }

            // Rows are appended to whatever blogObjectsMutableArray already holds, which is why
            // requesters reset it first.
            if (returnArray.length() > 0) {

                for (int row = 0; row< returnArray.length(); row++) {

                    this.blogObjectsMutableArray.put(returnArray.optJSONObject(row));
                }

                this.messagingListViewControllerAdapter.setBlogObjectsMutableArray(this.blogObjectsMutableArray);
                this.messagingListViewControllerAdapter.notifyDataSetChanged();
            }

            // Runs after the new rows are in place, so the pending post can be found among them.
            openPendingNewPost();

            JSONObject blogData = new JSONObject();
            boolean testsFail = false;
            String ModeratorIDEnc = null;

            if (this.selectedBlogMutableDictionary.optString("BlogData") != null) {

                try {

                    // A parse failure leaves an empty dictionary, which hides the moderate and
                    // leave buttons and stops both actions.
                    blogData = new JSONObject(stringByUnescapingXML(this.selectedBlogMutableDictionary.optString("BlogData")));
                } catch (JSONException e) { }
                this.selectedBlogDataMutableDictionary = blogData;
                if (blogData.optString("ModeratorIDEnc") != null) {

                    ModeratorIDEnc = blogData.optString("ModeratorIDEnc");
                }
                else { testsFail = true; }
            }
            else {

                testsFail = true;
                this.selectedBlogDataMutableDictionary = new JSONObject();
            }

            // A moderator sees only the moderate button; other members see both moderate and
            // leave.
            if ((!testsFail) && (ModeratorIDEnc != null)) {

                if (userIDEnc.equalsIgnoreCase(ModeratorIDEnc)) {

                    this.isModerator = true;

                    this.moderateUsersButton.setVisibility(View.VISIBLE);
                    this.leaveGroupButton.setVisibility(View.GONE);
                }
                else {

                    this.isModerator = false;

                    this.moderateUsersButton.setVisibility(View.VISIBLE);
                    this.leaveGroupButton.setVisibility(View.VISIBLE);
                }
            }
            else {

                this.isModerator = false;

                this.moderateUsersButton.setVisibility(View.GONE);
                this.leaveGroupButton.setVisibility(View.GONE);
            }

            this.topicBackButton.setVisibility(View.VISIBLE);

            updateSectionTitle();

            this.loadingSpinner.setProgress(100);
            // The shared tail at the end of this method hides the loading layout again.
            this.loadingLayout.setVisibility(View.VISIBLE);
            this.messagingTableView.setVisibility(View.VISIBLE);
        }
        else if (methodName.equalsIgnoreCase("GetUserDiscussionForumsBlogs")) {

            JSONArray returnArray = new JSONArray();
            if (Data != null) {

                String returnString = (String)Data;

                if ((!returnString.equalsIgnoreCase("-1")) && (returnString.length() != 0)) {

                    returnString = stringByUnescapingXML(returnString);

                    try {

                        returnArray = new JSONArray(returnString);
                    } catch (JSONException e) { }
                }
            }

            // Replaces any message streams with the group blogs, which sortGroupMessaging then
            // reads.
            this.messagingMutableArray = new JSONArray();

            if (returnArray.length() > 0) {

                for (int row = 0; row< returnArray.length(); row++) {

                    this.messagingMutableArray.put(returnArray.optJSONObject(row));
                }

                this.messagingListViewControllerAdapter.setMenuItems(this.messagingMutableArray);
            }

            // The list stays hidden until the GetMyGroups reply finishes the chain.
            getMyGroupsWithTokenID(this.tokenID);
        }
        else if (methodName.equalsIgnoreCase("GetMyMessageStreams")) {

            JSONArray returnArray = new JSONArray();
            if (Data != null) {

                String returnString = (String)Data;

                if ((!returnString.equalsIgnoreCase("-1")) && (returnString.length() != 0)) {

                    returnString = stringByUnescapingXML(returnString);

                    try {

                        returnArray = new JSONArray(returnString);
                    } catch (JSONException e) { }
                }
            }

            // The adapter keeps the empty array that onCheckedChanged gave it when the reply has
            // no rows.
            this.messagingMutableArray = new JSONArray();

            if (returnArray.length() > 0) {

                for (int row = 0; row< returnArray.length(); row++) {

                    this.messagingMutableArray.put(returnArray.optJSONObject(row));
                }

                this.messagingListViewControllerAdapter.setMenuItems(this.messagingMutableArray);
                updateSectionTitle();
                this.messagingListViewControllerAdapter.notifyDataSetChanged();
            }

            // The list is sent to the receiver even when it is empty.
            getCurrentMessageListWithMessageListArray(this.messagingMutableArray);

            this.messagingTableView.setVisibility(View.VISIBLE);
        }
        else if (methodName.equalsIgnoreCase("ChangeNotificationStatus")) {

        }

        // This tail runs after every branch, including method names that no branch handles.
        this.loadingSpinner.setProgress(100);
        this.loadingLayout.setVisibility(View.GONE);
    }

    /**
     * The adapter calls this from a row's join button; the view's tag must hold an Integer, one
     * greater than the row's index among the other groups.
     */
    public interface BtnClickJoinedButtonPressedListener {
        public void joinedGroupDiscussionButtonPressed(View v);
    }

}
