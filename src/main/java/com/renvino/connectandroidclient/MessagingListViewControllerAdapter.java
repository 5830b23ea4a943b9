/*
 * Supplies the rows of an Android list that shows one of three datasets, chosen by a pair of mode
 * values: direct messages (segment 0), discussion groups built from the joined groups followed by
 * the other groups (segment 1, stage 1), or blog posts (segment 1, stage 2). The data arrives as
 * JSONArrays through the constructor or the setters. getCount, getItem, getItemViewType and
 * getView all switch on the same two fields, so they agree on what each position means. getView
 * inflates one of three row layouts and keeps its child views in a holder, then fills them from
 * JSON. When a moderator or post author is missing from the application's user cache, it fetches
 * that user on a background AsyncTask and writes the name back only if the row still shows the
 * same item. Helper methods format dates relative to now, parse timestamp strings and undo XML
 * escaping.
 */
package com.renvino.connectandroidclient;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvino.connectandroidclient.FSG.FSGImageLoader;
import com.renvino.connectandroidclient.FSG.MyApplication;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no copies of the data: every count and row is read live from whichever arrays the mode
 * fields select, so each array must be non-null whenever its mode is active.
 */
public class MessagingListViewControllerAdapter extends BaseAdapter {

    private Context context;
    private String userIDEnc;
    /**
     * Only 1 (groups list) and 2 (blog posts) are acted on, and only while
     * segmentedControlSelected is 1; any other stage gives a count of 0.
     */
    public int groupMessageStage;
    /**
     * 0 selects the direct-message list and 1 the group views; any other value gives an empty
     * list.
     */
    public int segmentedControlSelected;
    /**
     * Rows for stage 2; each entry is read for PostTitle, PostDate and UserIDEncrypted.
     */
    private JSONArray blogObjectsMutableArray;
    /**
     * Listed first in stage 1, so positions below its length map straight into it.
     */
    private JSONArray joinedGroupMessagesMutableArray;
    /**
     * Follows the joined groups in stage 1; its index is the position minus the joined count.
     */
    private JSONArray otherGroupMessagesMutableArray;
    /**
     * Rows for segment 0; each entry supplies MessageDate, MessageBody, MessageStatus and the
     * sender and recipient names and IDs.
     */
    private JSONArray messagingMutableArray;
    private JSONArray whichGroupsIsUserInMutableArray;
    /**
     * Called when the join button on an other-group row is tapped; may be null, in which case taps
     * do nothing.
     */
    private MessagingListViewController.BtnClickJoinedButtonPressedListener joinedButtonPressedListener;

    /**
     * Used only for its getAndCacheUser call, which runs on a background thread to fetch a user's
     * JSON.
     */
    public FSGImageLoader fsgImageLoader;
    /**
     * Passed unchanged to getAndCacheUser with every user lookup.
     */
    public String tokenID;
    /**
     * Each setter swaps a reference or mode in place; the list shows the change only once the
     * adapter is notified that its data changed.
     */
    public void setMenuItems(JSONArray table ){
        messagingMutableArray = table;
    }
    public void setWhichGroupsIsUserInMutableArray( JSONArray table ) { whichGroupsIsUserInMutableArray = table; }
    public void setJoinedGroupMessagesMutableArray( JSONArray table ) { joinedGroupMessagesMutableArray = table; }
    public void setOtherGroupMessagesMutableArray( JSONArray table ) { otherGroupMessagesMutableArray = table; }
    public void setBlogObjectsMutableArray( JSONArray table ) { blogObjectsMutableArray = table; }
    public void setSegmentedControlSelected( int segment ) { segmentedControlSelected = segment; }
    public void setGroupMessageStage( int stage ) { groupMessageStage = stage; }

    /**
     * The context must be an Activity whose Application is MyApplication, because getView casts it
     * both ways to inflate rows and to reach the shared user cache.
     */
    public MessagingListViewControllerAdapter(Context c, JSONArray menuItems, String userIDEnc, JSONArray whichGroupIsUserInMutableArray, int stage, int segmentSelected, JSONArray joinedGroupMessages, JSONArray otherGroupMessages, JSONArray blogObjects, FSGImageLoader imageLoader, String aToken, MessagingListViewController.BtnClickJoinedButtonPressedListener listener) {
        context = c;
        messagingMutableArray = menuItems;
        this.userIDEnc = userIDEnc;
        whichGroupsIsUserInMutableArray = whichGroupIsUserInMutableArray;
        segmentedControlSelected = segmentSelected;
        groupMessageStage = stage;
        joinedGroupMessagesMutableArray = joinedGroupMessages;
        otherGroupMessagesMutableArray = otherGroupMessages;
        blogObjectsMutableArray = blogObjects;
        fsgImageLoader = imageLoader;
        tokenID = aToken;
        joinedButtonPressedListener = listener;
    }

    @Override
    public long getItemId(int arg0) {
        // Every row reports id 0, so ids can't tell rows apart.
        return 0;
    }

    @Override
    public int getCount() {
        // Stays 0 for any unknown segment or stage. Example: segment 1, stage 1, with 3 joined and
        // 2 other groups gives 5.
        int count = 0;
        switch (segmentedControlSelected) {
            case 0:
                count = messagingMutableArray.length();
                break;
            case 1:
                switch( groupMessageStage ) {
                    case 1:
                        count = joinedGroupMessagesMutableArray.length() + otherGroupMessagesMutableArray.length();
                        break;
                    case 2:
                        count = blogObjectsMutableArray.length();
                        break;
                }
                break;
        }

        return count;
    }

    @Override
    public Object getItem(int arg0) {
        // Returns null when a position falls outside the selected array, and an empty JSONObject
        // for an unknown mode.
        Object object = null;
        switch (segmentedControlSelected) {
            case 0:
                object = messagingMutableArray.optJSONObject(arg0);
                break;
            case 1:
                switch(groupMessageStage) {
                    case 1:

                        // Splits the combined index. Example: with 3 joined and 2 other groups,
                        // position 4 is past the joined list and reads other index 4 - 3 = 1.
                        if( arg0 < joinedGroupMessagesMutableArray.length() )
                            object = joinedGroupMessagesMutableArray.optJSONObject(arg0);
                        else if( arg0 < joinedGroupMessagesMutableArray.length() + otherGroupMessagesMutableArray.length() )
                            object = otherGroupMessagesMutableArray.optJSONObject(arg0 - joinedGroupMessagesMutableArray.length() );

                        break;
                    case 2:
                        object = blogObjectsMutableArray.optJSONObject(arg0);
                        break;
                    default:
                        object = new JSONObject();
                        break;
                }
                break;
            default:
                object = new JSONObject();
                break;
        }
        return object;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 covers direct messages and any unmatched mode; 1 and 2 match the group and blog
        // layouts. A ListView hands back as convertView only views of the same type, which is what
        // lets getView cast getTag() to one holder class.
        int type = 0;
        switch(segmentedControlSelected) {
            case 1:
                switch(groupMessageStage) {
                    case 1:
                        type = 1;
                        break;
                    case 2:
                        type = 2;
                        break;

                }
                break;

        }
        return type;
    }

    /**
     * Holder for a direct-message row, kept on the row with setTag so a recycled view skips the
     * findViewById lookups.
     */
    static class MessagingListTimestampTableViewCell {
        LinearLayout aView;
        TextView aTextLabel;
        TextView aTimeStampLabel;
        TextView aDetailLabel;
        ImageView aImageView;
    }

    /**
     * Holder for a group row; the same layout and holder serve both joined and other groups.
     */
    static class MessagingListTableViewCell {
        LinearLayout aView;
        TextView aGroupMessageLabel;
        TextView aModeratorLabel;
        Button aJoinedButton;
        ImageView aImageView;
    }

    /**
     * Holder for a blog-post row.
     */
    static class NotificationTableViewCell {
        LinearLayout aView;
        ImageView aImageView;
        TextView aTextLabel;
        TextView aDetailLabel;

    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView( final int position, View convertView, ViewGroup parent) {
        // Stays null only in branches that neither inflate nor reuse a view; the unknown-mode
        // branches return convertView as given.
        View view = null;
        switch (segmentedControlSelected) {
            case 0: {
                // opt returns null past the end, and the null check below then leaves the row
                // unfilled; an entry that isn't a JSONObject would fail this cast.
                final JSONObject jsonObjMessaging = (JSONObject) messagingMutableArray.opt(position);

                MessagingListTimestampTableViewCell holderMessaging = null;
                if (convertView == null) {
                    // A new row is built and its holder attached only when the list has no view to
                    // recycle.
                    view = ((Activity)context).getLayoutInflater().inflate(R.layout.messaging_list_timestamp_table_view_cell, parent, false);

                    holderMessaging = new MessagingListTimestampTableViewCell();
                    holderMessaging.aTextLabel = (TextView)view.findViewById(R.id.aTextLabel);
                    holderMessaging.aImageView = (ImageView)view.findViewById(R.id.aImageView);
                    holderMessaging.aDetailLabel = (TextView)view.findViewById(R.id.aDetailLabel);
                    holderMessaging.aTimeStampLabel = (TextView)view.findViewById(R.id.aTimeStampLabel);
                    holderMessaging.aView = (LinearLayout)view.findViewById(R.id.aView);

                    view.setTag(holderMessaging);
                } else {
                    view = convertView;
                    holderMessaging = (MessagingListTimestampTableViewCell)view.getTag();


                }

                // Every field is set on each pass, including an empty timestamp, so a recycled row
                // never keeps text from its previous message.
                if (jsonObjMessaging != null) {
                    Date aDate = deserializeJsonDateString13(jsonObjMessaging.optString("MessageDate"));
                    if (aDate != null) {
                        String dateCreated = formattedDate(aDate);
                        holderMessaging.aTimeStampLabel.setText(dateCreated);
                    }
                    else
                        holderMessaging.aTimeStampLabel.setText("");

                    String msgBody = jsonObjMessaging.optString("MessageBody", "" );
                    String userName = "";
                    String userIDToEnc = jsonObjMessaging.optString("UserIDToEnc", "");
                    // Shows the other party: when the recipient isn't the current user (compared
                    // ignoring case) the recipient's name is shown, otherwise the sender's.
                    if( !userIDToEnc.equalsIgnoreCase(userIDEnc)) {
                        userName = jsonObjMessaging.optString("UserNameTo");
                    } else {
                        userName = jsonObjMessaging.optString("UserNameFrom");
                    }
                    // A missing status reads as -1; only status 1 gets the light-gray background
                    // and every other value gets white.
                    int status = jsonObjMessaging.optInt("MessageStatus", -1 );
                    switch (status) {
                        case 1:
                            holderMessaging.aView.setBackgroundColor(Color.LTGRAY);
                            break;
                        case 2: case -1:
                            holderMessaging.aView.setBackgroundColor(Color.WHITE);
                            break;
                        default:
                            holderMessaging.aView.setBackgroundColor(Color.WHITE);
                            break;
                    }

                    holderMessaging.aTextLabel.setText(userName);
                    holderMessaging.aDetailLabel.setText(msgBody);
                    holderMessaging.aImageView.setImageResource(R.drawable.messages260);
                    holderMessaging.aImageView.setVisibility(View.VISIBLE);
                }



                break;
            }
            case 1: {
                switch (groupMessageStage) {
                    case 1: {
                        // Positions below the joined count are joined groups; the else branch
                        // below handles the other groups that follow them.
                        if( position < joinedGroupMessagesMutableArray.length() ) {
                            final JSONObject jsonObjJoined = (JSONObject) joinedGroupMessagesMutableArray.opt(position);
                            MessagingListTableViewCell holderJoined = null;
                            if (convertView == null) {
                                view = ((Activity)context).getLayoutInflater().inflate(R.layout.messaging_list_table_view_cell, parent, false);

                                holderJoined = new MessagingListTableViewCell();
                                holderJoined.aView = (LinearLayout)view.findViewById(R.id.aView);
                                holderJoined.aGroupMessageLabel = (TextView)view.findViewById(R.id.aGroupMessageLabel);
                                holderJoined.aImageView = (ImageView)view.findViewById(R.id.aImageView);
                                holderJoined.aModeratorLabel = (TextView)view.findViewById(R.id.aModeratorLabel);
                                holderJoined.aJoinedButton = (Button)view.findViewById(R.id.aJoinedButton);
                                view.setTag(holderJoined);
                            } else {
                                view = convertView;
                                holderJoined = (MessagingListTableViewCell)view.getTag();
                            }

                            if (jsonObjJoined != null) {
                                JSONObject blogData = new JSONObject();
                                String blogDesc = "";
                                String moderatorIDEnc = null;
                                // Resets the background, button and moderator text first because a
                                // recycled view may still show another group.
                                holderJoined.aView.setBackgroundColor(Color.WHITE);
                                holderJoined.aJoinedButton.setVisibility(View.GONE);
                                holderJoined.aModeratorLabel.setText("");
                                // Tags the label with this row's JSON object; the background task
                                // compares against it by reference before writing.
                                holderJoined.aModeratorLabel.setTag(jsonObjJoined);
                                blogDesc = jsonObjJoined.optString("BlogDesc");
                                // optString returns an empty string when the key is missing, so
                                // parsing then fails, blogData falls back to an empty object, and
                                // moderatorIDEnc stays null.
                                if( jsonObjJoined.optString("BlogData") != null ) {
                                    // BlogData holds a JSON object stored with XML escaping, so it
                                    // is unescaped before parsing.
                                    String aBlog = stringByUnescapingXML(jsonObjJoined.optString(("BlogData")));
                                    try {
                                        blogData = new JSONObject(aBlog);
                                    } catch (JSONException ex) {
                                        blogData = new JSONObject();
                                    }
                                    if( !blogData.optString("ModeratorIDEnc").isEmpty() )
                                        moderatorIDEnc = blogData.optString("ModeratorIDEnc");

                                }
                                // Copied into a final local so the anonymous AsyncTask can capture
                                // it; with no moderator ID, no lookup is made and the label stays
                                // empty.
                                final String cacheKey = moderatorIDEnc;
                                if (cacheKey != null) {
                                    // Cache hit: the name is shown right away and nothing is
                                    // fetched.
                                    JSONObject userNoResource = ((MyApplication)((Activity)context).getApplication()).getUserCache().optJSONObject(cacheKey);
                                    if ((userNoResource != null)) {
                                        holderJoined.aModeratorLabel.setText("Moderator: " + userNoResource.optString("FirstName", "") + " " + userNoResource.optString("LastName", ""));
                                    } else {
                                        // A weak reference, so the pending task doesn't keep the
                                        // row's view alive.
                                        final WeakReference<TextView> textViewWeakReference = new WeakReference<TextView>(holderJoined.aModeratorLabel);
                                        new AsyncTask<Void, Void, String>() {
                                            // Runs off the main thread; the network or cache work
                                            // is done by the loader.
                                            protected String doInBackground(Void... arg0) {
                                                return fsgImageLoader.getAndCacheUser(tokenID, cacheKey);
                                            }

                                            // Runs on the main thread, where touching the view is
                                            // allowed.
                                            protected void onPostExecute(String startData) {
                                                super.onPostExecute(startData);
                                                if( textViewWeakReference != null ) {
                                                    TextView textView = textViewWeakReference.get();
                                                    // If the label was recycled for another group while
                                                    // the fetch ran, its tag no longer matches, so it
                                                    // isn't written; the user is still cached below.
                                                    if (textView != null && textView.getTag() != jsonObjJoined)
                                                        textView = null;
                                                    JSONObject userObject = new JSONObject();
                                                    try {
                                                        userObject = new JSONObject(startData);
                                                    } catch (JSONException ex) {
                                                        userObject = new JSONObject();
                                                    }
                                                    // An empty object means the fetch returned nothing
                                                    // parseable, and the row shows "New User".
                                                    if (userObject.length() > 0) {
                                                        if ((userObject != null)) {
                                                            try {
                                                                ((MyApplication) ((Activity) context).getApplication()).getUserCache().put(cacheKey, userObject);
                                                            } catch (JSONException ex) {
                                                            }
                                                            if (textView != null)
                                                                textView.setText("Moderator: " + userObject.optString("FirstName", "") + " " + userObject.optString("LastName", ""));
                                                        }
                                                    } else {
                                                        if (textView != null)
                                                            textView.setText("New User");
                                                    }
                                                }
                                            }
                                        }.execute();

                                    }
                                }

                                holderJoined.aGroupMessageLabel.setText(blogDesc);
                                holderJoined.aImageView.setImageResource(R.drawable.discussiongroups260);
                                holderJoined.aImageView.setVisibility(View.VISIBLE);
                            }
                        } else if( position < joinedGroupMessagesMutableArray.length() + otherGroupMessagesMutableArray.length() ) {
                            // Maps the combined position into the other-groups array by
                            // subtracting the joined count.
                            final JSONObject jsonObjOther = otherGroupMessagesMutableArray.optJSONObject(position - joinedGroupMessagesMutableArray.length() );
                            MessagingListTableViewCell holderOther = null;
                            if (convertView == null) {
                                view = ((Activity)context).getLayoutInflater().inflate(R.layout.messaging_list_table_view_cell, parent, false);
                                holderOther = new MessagingListTableViewCell();
                                holderOther.aView = (LinearLayout)view.findViewById(R.id.aView);
                                holderOther.aGroupMessageLabel = (TextView)view.findViewById(R.id.aGroupMessageLabel);
                                holderOther.aImageView = (ImageView)view.findViewById(R.id.aImageView);
                                holderOther.aModeratorLabel = (TextView)view.findViewById(R.id.aModeratorLabel);
                                holderOther.aJoinedButton = (Button)view.findViewById(R.id.aJoinedButton);
                                view.setTag(holderOther);
                            } else {
                                view = convertView;
                                holderOther = (MessagingListTableViewCell)view.getTag();
                            }

                            if (jsonObjOther != null) {
                                holderOther.aView.setBackgroundColor(Color.WHITE);
                                JSONObject blogData = new JSONObject();
                                String blogDesc = "";
                                String moderatorIDEnc = null;
                                holderOther.aModeratorLabel.setText("");
                                holderOther.aModeratorLabel.setTag(jsonObjOther);
                                // Unlike joined rows, other-group rows show the join button.
                                holderOther.aJoinedButton.setVisibility(View.VISIBLE);
                                // Tags the button with the 1-based index into the other-groups
                                // array. Example: with 3 joined groups, position 4 gives 4 - 3 + 1
                                // = 2.
                                holderOther.aJoinedButton.setTag(position - joinedGroupMessagesMutableArray.length() + 1);
                                // A new listener is attached on every bind, replacing the old one,
                                // and it forwards the button view itself, so the receiver reads
                                // the index from its tag.
                                holderOther.aJoinedButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if(joinedButtonPressedListener != null) {
                                            joinedButtonPressedListener.joinedGroupDiscussionButtonPressed(view);
                                        }
                                    }
                                });

                                blogDesc = jsonObjOther.optString("BlogDesc");
                                // Same parsing as for joined rows: a missing BlogData yields an
                                // empty object and no moderator lookup.
                                if( jsonObjOther.optString("BlogData") != null ) {
                                    String aBlog = stringByUnescapingXML(jsonObjOther.optString(("BlogData")));
                                    try {
                                        blogData = new JSONObject(aBlog);
                                    } catch (JSONException ex) {
                                        blogData = new JSONObject();
                                    }
                                    if( !blogData.optString("ModeratorIDEnc").isEmpty() )
                                        moderatorIDEnc = blogData.optString("ModeratorIDEnc");
                                }
                                final String cacheKey = moderatorIDEnc;
                                if (cacheKey != null) {
                                    JSONObject userNoResource = ((MyApplication)((Activity)context).getApplication()).getUserCache().optJSONObject(cacheKey);
                                    if ((userNoResource != null)) {
                                        holderOther.aModeratorLabel.setText("Moderator: " + userNoResource.optString("FirstName", "") + " " + userNoResource.optString("LastName", ""));
                                    } else {
                                        final WeakReference<TextView> textViewWeakReference = new WeakReference<TextView>(holderOther.aModeratorLabel);
                                        // Same fetch as for joined rows, checked against
                                        // jsonObjOther so a recycled row isn't overwritten.
                                        new AsyncTask<Void, Void, String>() {
                                            protected String doInBackground(Void... arg0) {
                                                return fsgImageLoader.getAndCacheUser(tokenID, cacheKey);
                                            }

                                            protected void onPostExecute(String startData) {
                                                super.onPostExecute(startData);
                                                if( textViewWeakReference != null) {
                                                    TextView textView = textViewWeakReference.get();
                                                    if (textView != null && textView.getTag() != jsonObjOther)
                                                        textView = null;
                                                    JSONObject userObject = new JSONObject();
                                                    try {
                                                        userObject = new JSONObject(startData);
                                                    } catch (JSONException ex) {
                                                        userObject = new JSONObject();
                                                    }
                                                    // An empty parse result shows "New User"; otherwise
                                                    // the user is cached and, if the row still matches,
                                                    // named as moderator.
                                                    if (userObject.length() > 0) {
                                                        if ((userObject != null)) {
                                                            try {
                                                                ((MyApplication) ((Activity) context).getApplication()).getUserCache().put(cacheKey, userObject);
                                                            } catch (JSONException ex) {
                                                            }
                                                            if (textView != null)
                                                                textView.setText("Moderator: " + userObject.optString("FirstName", "") + " " + userObject.optString("LastName", ""));
                                                        }
                                                    } else {
                                                        if (textView != null)
                                                            textView.setText("New User");
                                                    }
                                                }
                                            }
                                        }.execute();
                                    }
                                }

                                holderOther.aGroupMessageLabel.setText(blogDesc);
                                holderOther.aImageView.setImageResource(R.drawable.discussiongroups260);
                                holderOther.aImageView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    case 2: {
                        // optJSONObject gives null past the end or for a non-object entry, and the
                        // row is then returned unfilled.
                        final JSONObject jsonObj = blogObjectsMutableArray.optJSONObject(position);
                        NotificationTableViewCell holderBlog = null;
                        if (convertView == null) {
                            view = ((Activity)context).getLayoutInflater().inflate(R.layout.notifications_table_view_cell, parent, false);
                            holderBlog = new NotificationTableViewCell();
                            holderBlog.aView = (LinearLayout)view.findViewById(R.id.aView);
                            holderBlog.aImageView = (ImageView)view.findViewById(R.id.imageView);
                            holderBlog.aTextLabel = (TextView)view.findViewById(R.id.textLabel);
                            holderBlog.aDetailLabel = (TextView)view.findViewById(R.id.detailTextLabel);
                            view.setTag(holderBlog);
                        } else {
                            view = convertView;
                            holderBlog = (NotificationTableViewCell)view.getTag();
                        }

                        if (jsonObj != null) {
                            // Cleared and tagged before any lookup so a recycled row can't show a
                            // stale author line and the background task can detect reuse.
                            holderBlog.aDetailLabel.setText("");
                            holderBlog.aDetailLabel.setTag(jsonObj);
                            holderBlog.aView.setBackgroundColor(Color.WHITE);
                            // Captured as final for the background task; null when PostDate
                            // doesn't hold a readable timestamp.
                            final Date aDate = deserializeJsonDateString13(jsonObj.optString("PostDate"));
                            final String userIDEncBlogCreater = jsonObj.optString("UserIDEncrypted");
                            // An empty creator ID skips the user lookup, and the line shows only
                            // the creation date.
                            if (!userIDEncBlogCreater.isEmpty()) {
                                JSONObject userNoResource = ((MyApplication)((Activity)context).getApplication()).getUserCache().optJSONObject(userIDEncBlogCreater);
                                if ((userNoResource != null)) {
                                    String commentMessage;
                                    // Without a date the author name is not shown either; the line
                                    // stays empty.
                                    if( aDate != null  )
                                        commentMessage = "Created " + formattedDate(aDate) + " by " + userNoResource.optString("FirstName", "") + " " + userNoResource.optString("LastName", "");
                                    else
                                        commentMessage = "";
                                    holderBlog.aDetailLabel.setText(commentMessage);
                                } else {
                                    // Fetches the author in the background when not cached, as
                                    // with moderators.
                                    final WeakReference<TextView> textViewWeakReference = new WeakReference<TextView>(holderBlog.aDetailLabel);
                                    new AsyncTask<Void, Void, String>() {
                                        protected String doInBackground(Void... arg0) {
                                            return fsgImageLoader.getAndCacheUser(tokenID, userIDEncBlogCreater);
                                        }

                                        protected void onPostExecute(String startData) {
                                            super.onPostExecute(startData);
                                            if( textViewWeakReference != null ) {
                                                TextView textView = textViewWeakReference.get();
                                                // Reuse check: a label now tagged with another post
                                                // is not written.
                                                if (textView != null && textView.getTag() != jsonObj)
                                                    textView = null;
                                                JSONObject userObject = new JSONObject();
                                                try {
                                                    userObject = new JSONObject(startData);
                                                } catch (JSONException ex) {
                                                    userObject = new JSONObject();
                                                }
                                                // On success the label is set before the user is
                                                // cached; a failed cache put is ignored.
                                                if (userObject.length() > 0) {
                                                    if (textView != null) {
                                                        if (aDate != null)
                                                            textView.setText("Created " + formattedDate(aDate) + " by " + userObject.optString("FirstName", "") + " " + userObject.optString("LastName", ""));
                                                        else
                                                            textView.setText("");
                                                    }
                                                    try {
                                                        ((MyApplication) ((Activity) context).getApplication()).getUserCache().put(userIDEncBlogCreater, userObject);
                                                    } catch (JSONException ex) {
                                                    }
                                                } else {
                                                    // On a failed fetch the author line is left empty
                                                    // rather than showing a placeholder.
                                                    if( textView != null )
                                                        textView.setText("");
                                                }
                                            }
                                        }
                                    }.execute();
                                }
                            } else {
                                // Example: a post made 3 hours ago reads "Created " followed by
                                // its clock time.
                                String commentMessage;
                                if( aDate != null )
                                    commentMessage = "Created " + formattedDate(aDate);
                                else
                                    commentMessage = "";
                                holderBlog.aDetailLabel.setText(commentMessage);
                            }

                            // PostTitle becomes the main label; a missing title shows as an empty
                            // string.
                            String blogDesc = jsonObj.optString("PostTitle");
                            holderBlog.aTextLabel.setText(blogDesc);
                            holderBlog.aImageView.setImageResource(R.drawable.discussiongroups260);
                        }
                        break;
                    }
                    default:
                        // Unknown stages return the recycled view as is, or null when there is
                        // none.
                        view = convertView;
                        break;
                }
                break;
            }
            default:
                view = convertView;
                break;
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the three values getItemViewType returns (0, 1 and 2), or recycling by type
        // breaks.
        return 3;
    }

    public String stringByEscapingXML( String thisString ) {
        // & is replaced first so the ampersands added by the later replacements aren't themselves
        // escaped again.
        thisString = thisString.replace("&", "&amp");
        thisString = thisString.replace("'", "&apos;");
        thisString = thisString.replace("<", "&lt;");
        thisString = thisString.replace(">", "&gt;");
        return thisString;
    }

    public String stringByUnescapingXML(String thisString) {
        // The form with the semicolon must go first: replacing "&amp" first would turn "&amp;"
        // into "&;" and leave a stray semicolon.
        thisString = thisString.replace("&amp;", "&" );
        thisString = thisString.replace("&amp", "&" );
        // Entities are replaced one after another, so an already-decoded & can join with following
        // text and be decoded again by a later step.
        thisString = thisString.replace("&quot;", "\"" );
        thisString = thisString.replace("&apos;", "'" );
        thisString = thisString.replace("&lt;", "<" );
        thisString = thisString.replace("&gt;", ">" );
        return thisString;
    }

    /**
     * Returns a label relative to now: a clock time, "Yesterday", a weekday name, or a short
     * numeric date. Formats use the device's default locale and time zone.
     */
    public String formattedDate(Date aDate) {
        String theDate;

            // d is reused to hold the difference between now and aDate in milliseconds.
            Date d = new Date();
            SimpleDateFormat justDate = new SimpleDateFormat("dd");
            d.setTime(d.getTime() - aDate.getTime());
            // The division is on longs, so fractional seconds are dropped before the value becomes
            // a double.
            double elapsedSeconds = d.getTime() / 1000;
            SimpleDateFormat sdf;
            // Under 86400 seconds (one day) shows the clock time, such as "3:05 PM". A date in the
            // future gives a negative difference and also lands here.
            if (elapsedSeconds < 86400) {
                sdf = new SimpleDateFormat("h:mm a");
                theDate = sdf.format(aDate);
            } else if (elapsedSeconds < 172800) {
                theDate = "Yesterday";
            } else if (elapsedSeconds < 604800) {
                sdf = new SimpleDateFormat("EEEE");
                theDate = sdf.format(aDate);
            } else {
                // Anything older shows month/day/two-digit year with no leading zeros.
                sdf = new SimpleDateFormat("M/d/yy");
                theDate = sdf.format(aDate);
            }


        return theDate;
    }

    // Reads the 13-digit millisecond value that follows the opening parenthesis.
    public Date deserializeJsonDateString13(String jsonDateString) {
        // If there is no "(", indexOf gives -1, so start becomes 0 and the read begins at the
        // start of the string.
        int start = jsonDateString.indexOf("(") + 1;
        // At least 13 characters must follow the start, all digits, otherwise null is
        // returned. For "/Date(1400000000000)/" this reads 1400000000000 ms.
        try {
            String sub = jsonDateString.substring(start, start + 13);
            long ms = Long.valueOf(sub);
            return new Date(ms);
        } catch (IndexOutOfBoundsException ex) {
            return null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Reads the first ten characters as whole seconds since the epoch. Example: "1400000000000"
     * reads "1400000000" seconds, the same instant the 13-digit reader gives.
     */
    public Date deserializeJsonDateString10(String jsonDateString) {
        // Shorter strings are left-padded with zeros to ten characters, so the substring below
        // can't run past the end.
        if( jsonDateString.length() < 10 ) {
            while( jsonDateString.length() < 10 ) {
                // Keeps a leading minus in front of the padding. Example: "-5" becomes "-05", then
                // "-005", and so on until "-000000005", which parses as -5.
                if( jsonDateString.startsWith("-") ) {
                    String sub = "0" + jsonDateString.substring(1);
                    jsonDateString = "-" + sub;
                } else {
                    jsonDateString = "0" + jsonDateString;
                }
            }

        }
        // Integer.parseInt throws NumberFormatException if those ten characters aren't a valid
        // int, for example a value above 2147483647.
        long ms = Integer.parseInt(jsonDateString.substring(0, 10));
        // ms is a long, so multiplying by 1000 can't overflow for any int input.
        java.util.Date d = new java.util.Date(ms * 1000);
        return d;

    }

}
