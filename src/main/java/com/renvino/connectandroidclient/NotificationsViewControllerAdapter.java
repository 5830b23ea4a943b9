/*
 * Supplies the rows of a notification list from a JSONArray, each row showing a message line, a
 * date line, an icon and a status-dependent background color. For each position getView reuses or
 * inflates a row, blanks it, then reads the notification fields and looks up the notification's
 * blog in the static StartViewController.blogLookupMutableDictionary. A first switch on the
 * notification type builds a composed message, a second sets the label and icon, and a switch on
 * the blog type can then replace both with a built-in drawable or with an icon fetched in the
 * background through FSGImageLoader. Two helpers turn date strings holding epoch milliseconds or
 * seconds into Date values.
 */
package com.renvino.connectandroidclient;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvino.connectandroidclient.FSG.FSGImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List adapter over a JSONArray of notification objects; every element is expected to be a
 * JSONObject (or null), since getView casts it directly.
 */
public class NotificationsViewControllerAdapter extends BaseAdapter {
    /**
     * Must be an Activity, because getView casts it to Activity to obtain the layout inflater.
     */
    private Context context;
    /**
     * Backing data; getCount and getView read it directly, so it must be non-null before the list
     * asks for rows.
     */
    private JSONArray notificationsMutableArray;
    /**
     * Used only from the background download inside getView to fetch a group's custom icon by its
     * IconGuid.
     */
    private FSGImageLoader fsgImageLoader;

    /**
     * Swaps in a new array by reference; the list only redraws after the caller invokes
     * notifyDataSetChanged, which BaseAdapter provides.
     */
    public void setMenuItems(JSONArray notificationsArray)
    {
        notificationsMutableArray = notificationsArray;
    }

    /**
     * Stores the three collaborators as given; nothing is copied or validated here.
     */
    public NotificationsViewControllerAdapter(Context menuContext, JSONArray notificationsArray, final FSGImageLoader fsgImageLoader)
    {
        context = menuContext;
        notificationsMutableArray = notificationsArray;
        this.fsgImageLoader = fsgImageLoader;
    }

    /**
     * Row count equals the array length, so a null array throws here.
     */
    public int getCount(){ return notificationsMutableArray.length(); }

    /**
     * Every row reports the same id 0, so item ids cannot tell rows apart.
     */
    public long getItemId(int position)
    {
        return 0;
    }

    /**
     * One view type for all rows means any recycled convertView was built by this adapter with the
     * same layout and carries a NotificationsTableViewStyle tag.
     */
    public int getItemViewType(int position) {
        return 0;
    }

    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Returns the raw element or null when the position is out of range, since opt does not throw.
     */
    public Object getItem(int position){ return notificationsMutableArray.opt(position);}



    /**
     * Builds one row in stages: obtain a view and holder, blank the previous contents, compose
     * text from the notification and its blog, color by status, format the date, choose label and
     * icon by notification type, then possibly override them by blog type. Later stages overwrite
     * earlier ones, so the order of the switches decides what is finally shown.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        NotificationsTableViewStyle tmpHolder = null;

        // A non-JSONObject element would throw ClassCastException here; a missing one gives null
        // and the row is returned unchanged.
        JSONObject tempJSONNotificationsViewController = (JSONObject) notificationsMutableArray.opt(position);


        // Recycling: a null convertView means no row is available for reuse, so a new one is
        // inflated and its child views are cached once.
        if(convertView == null)
        {
            // Inflated with attachToRoot false so the ListView can attach the row itself.
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.notifications_table_view_cell, parent, false);

            tmpHolder = new NotificationsTableViewStyle();
            tmpHolder.textLabel = (TextView)convertView.findViewById(R.id.textLabel);
            tmpHolder.imageView = (android.widget.ImageView)convertView.findViewById(R.id.imageView);
            tmpHolder.detailTextLabel = (TextView)convertView.findViewById(R.id.detailTextLabel);
            tmpHolder.aView = (LinearLayout)convertView.findViewById(R.id.aView);

            // The holder is stored on the row so later reuses skip the findViewById lookups.
            convertView.setTag(tmpHolder);

        }else{
            tmpHolder = (NotificationsTableViewStyle)convertView.getTag();
        }


        // When the element is null nothing below runs and a recycled row keeps whatever it showed
        // before.
        if (tempJSONNotificationsViewController != null)
        {

            // Same element as the one above, read as a JSONObject for the field lookups.
            JSONObject tempTableDictionary = notificationsMutableArray.optJSONObject(position);
            // Missing numeric fields default to -1, which falls into the default branches of the
            // switches below.
            int notificationType = tempTableDictionary.optInt("NotificationType",-1);
            String postTitle = tempTableDictionary.optString("PostTitle","");
            // A JSON null arrives from optString as the text "null", so it is mapped to an empty
            // title here; the title's emptiness later decides which text the label uses.
            if (postTitle.equalsIgnoreCase("null")) {
                postTitle = "";
            }
            String processName = tempTableDictionary.optString("ProcessName","");
            int notificationStatus = tempTableDictionary.optInt("NotificationStatus",-1);
            String notificationText = tempTableDictionary.optString("NotificationText","");
            String message = tempTableDictionary.optString("Message","");
            // optInt yields an int that is widened to double; it is only compared against -27
            // below.
            double postId = tempTableDictionary.optInt("PostID",-1);
            int blogID = tempTableDictionary.optInt("BlogID",-1);

            String temp = "";

            // Blanks label, image, image tag and date before filling, so a recycled row never
            // shows a previous notification's data when a later branch sets nothing.
            tmpHolder.textLabel.setText(temp);
            tmpHolder.imageView.setImageResource(0);
            tmpHolder.imageView.setTag(null);
            tmpHolder.detailTextLabel.setText(temp);

            String tempModuleDescription = "";

            // Text shown for posts that belong to a module
            String tempString = "";

            // Starts empty so the IconGuid lookup further down reads "" when the blog has no
            // parsable GroupFeatureData.
            JSONObject tempGroupFeatureDataDictionary = new JSONObject();

            // The lookup key is the blog id formatted as a double, e.g. blogID 12 gives "12.0" and
            // the default -1 gives "-1.0", so the shared dictionary must use that form.
            JSONObject tempBlogDictionary = StartViewController.blogLookupMutableDictionary.optJSONObject(String.valueOf((double)blogID));

            // The GroupFeatureData field is a JSON string nested inside the blog entry; an empty
            // or malformed value makes the parser throw, and the exception is swallowed so the
            // dictionary stays empty.
            if ((tempBlogDictionary != null) && (tempBlogDictionary.optString("GroupFeatureData") != null)) {
                try
                {
                    String groupFeatureData = tempBlogDictionary.optString("GroupFeatureData","");
                    tempGroupFeatureDataDictionary = new JSONObject(groupFeatureData);
                }
                catch (JSONException ex)
                {

                }
            }

            // BlogDesc becomes the module name quoted inside the composed message; it stays ""
            // when there is no blog entry.
            if ((tempBlogDictionary != null) && (tempBlogDictionary.optString("BlogDesc") != null)) {
                tempModuleDescription = tempBlogDictionary.optString("BlogDesc","");
            }

            // A composed message with module name and title is built only when both are non-empty;
            // otherwise the second switch gives only the message or the group-join text.
            if ((tempModuleDescription.length() > 0) && (postTitle.length() > 0)) {
                switch (notificationType) {
                    case -11:
                    {
                        if (message.length() > 0) {
                            tempString = message;
                        } else {
                            tempString = "";
                        }

                    }
                    break;

                    case -10:
                    {
                        if (message.length() > 0) {
                            tempString = message;
                        } else {
                            tempString = "";
                        }
                    }
                    break;

                    case 27:
                    {
                        if (message.length() > 0) {
                            tempString = message + " has commented on the " + postTitle + " conversation.";
                        } else {
                            // Titles longer than 201 characters are cut to the first 200; a
                            // 250-character title keeps characters 0 to 199, while a 201-character
                            // title is kept whole.
                            if (postTitle.length() > 201) {
                                String tempTitle = postTitle.substring(0, 200);
                                tempString = "A new conversation has been added to your " +  "\"" + tempModuleDescription + "\"" + " titled " +  "\"" + tempTitle + "\"";
                            } else {
                                tempString = "A new conversation has been added to your " + "\""  + tempModuleDescription + "\"" + " titled " + "\"" + postTitle + "\"";
                            }
                        }

                    }
                    break;

                    default:

                        // For other types a non-empty Message selects NotificationText as the
                        // composed text; only an empty Message produces the new-post sentence.
                        if (message.length() > 0) {
                            tempString = notificationText;
                        } else {
                            if (postTitle.length() > 201) {
                                String tempTitle = postTitle.substring(0, 200);
                                tempString = "A new post has been added to your " + "\"" + tempModuleDescription + "\"" + " titled " + "\"" + tempTitle + "\"";
                            } else {
                                tempString = "A new post has been added to your " + "\""  + tempModuleDescription + "\"" + " titled " + "\"" + postTitle + "\"";
                            }
                        }


                        break;
                }
            }else{
                // Without both module name and title, types -11 and -10 still use Message and type
                // 27 may use the join text; all other types leave the composed text empty.
                switch (notificationType) {
                    case -11:
                    {
                        if (message.length() > 0) {
                            tempString = message;
                        } else {
                            tempString = "";
                        }
                    }
                    break;

                    case -10:
                    {
                        if (message.length() > 0) {
                            tempString = message;
                        } else {
                            tempString = "";
                        }
                    }
                    break;

                    case 27:
                    {
                        // Request to join a discussion group
                        if (postId == -27) {

                            // This text also replaces notificationText, so the label fallbacks
                            // below show it even when no composed text is used.
                            tempString = "A user has requested to join discussion group named " + processName;
                            notificationText = tempString;
                        }

                    }
                    break;

                    default:


                        break;
                }
            }

            // Background color depends on the notification status
            switch(notificationStatus) {
                // Statuses 1 and 2 both give an opaque light gray; every other value, including
                // the default -1, gives white.
                case 1:
                {
                    tmpHolder.aView.setBackgroundColor(0xFFCCCCCC);
                }
                break;

                case 2:
                {
                    tmpHolder.aView.setBackgroundColor(0xFFCCCCCC);
                }
                break;



                case 3:
                {
                    tmpHolder.aView.setBackgroundColor(Color.WHITE);
                }
                break;

                // A color is set in every case, which keeps a recycled row from inheriting the
                // previous row's background.
                default:
                {
                    tmpHolder.aView.setBackgroundColor(Color.WHITE);
                }

            }

            // The date label changes only when NotificationDate has at least 13 characters.
            // Otherwise it keeps the empty text set during the reset above.
            if ((tempJSONNotificationsViewController.optString("NotificationDate") != null) && (tempJSONNotificationsViewController.optString("NotificationDate").length() >= 13)) {
                Date notificationDate = null;
                // The helper returns a Date or throws, so this check passes whenever parsing
                // succeeds; a value without 13 digits after its opening parenthesis throws
                // NumberFormatException out of getView.
                if ((tempTableDictionary.opt("NotificationDate") != null) && (deserializeJsonDateString13(tempTableDictionary.optString("NotificationDate")) != null)) {
                    notificationDate = deserializeJsonDateString13(tempTableDictionary.optString("NotificationDate"));

                }

                if (notificationDate != null) {
                    // Produces text such as "March 05 at 3:07 PM" in the device's default locale
                    // and time zone.
                    String messageTime = "MMMM dd' at 'h:mm aaa";
                    SimpleDateFormat formatter = null;

                    formatter = new SimpleDateFormat(messageTime);

                    String slotDate = formatter.format(notificationDate);
                    tmpHolder.detailTextLabel.setText(slotDate);
                }else{
                    tmpHolder.detailTextLabel.setText(temp);
                }
            }

            // Sets the label and a type-specific drawable; types not listed keep the blank label
            // and empty image from the reset, unless the blog-type step below fills them.
            switch (notificationType)
            {
                case -11:
                {
                    if (message.length() > 0) {
                        tmpHolder.textLabel.setText(message);
                    }else{
                        tmpHolder.textLabel.setText(notificationText);
                    }

                    tmpHolder.imageView.setImageResource(R.drawable.rss);
                }
                break;

                case 1:
                {
                    if (message.length() > 0) {
                        tmpHolder.textLabel.setText(message);
                    }else{
                        tmpHolder.textLabel.setText(notificationText);
                    }


                    tmpHolder.imageView.setImageResource(R.drawable.todo260);
                }
                break;

                case 2:
                {
                    if (message.length() > 0) {
                        tmpHolder.textLabel.setText(message);
                    }else{
                        tmpHolder.textLabel.setText(notificationText);
                    }


                    tmpHolder.imageView.setImageResource(R.drawable.cando260);
                }
                break;

                case 5:
                {
                    // Type 5 shows Message even when it is empty, unlike types -11, 1, 2 and 20,
                    // which fall back to NotificationText.
                    tmpHolder.textLabel.setText(message);
                    tmpHolder.imageView.setImageResource(R.drawable.todo260);
                }
                break;

                case 6:
                {
                    // Types 6, 9 and 21 always show NotificationText, ignoring Message.
                    tmpHolder.textLabel.setText(notificationText);
                    tmpHolder.imageView.setImageResource(R.drawable.calendar260);
                }
                break;

                case 9:
                {
                    tmpHolder.textLabel.setText(notificationText);
                    tmpHolder.imageView.setImageResource(R.drawable.messages260);
                }
                break;

                case 20:
                {
                    if (message.length() > 0) {
                        tmpHolder.textLabel.setText(message);
                    }else{
                        tmpHolder.textLabel.setText(notificationText);
                    }

                    tmpHolder.imageView.setImageResource(R.drawable.tracking260);
                }
                break;

                case 21:
                {
                    tmpHolder.textLabel.setText(notificationText);
                    tmpHolder.imageView.setImageResource(R.drawable.messages260);
                }
                break;

                default:
                {

                }
                break;
            }

            //Image
            int blogType = -1;
            // blogType stays -1 when no blog entry exists; optInt gives 0 when the entry lacks
            // BlogType, and both values land in the default case of the switch below.
            if (tempBlogDictionary != null) {
                blogType = tempBlogDictionary.optInt("BlogType");
            }


            // Blog types 24 and above, except 27 and 30 through 36, are treated as groups with a
            // downloadable icon; all other values go to the built-in drawable switch.
            if ((blogType >= 24 && blogType != 27 && blogType != 30 && blogType != 31  && blogType != 32 && blogType != 33 && blogType != 34 && blogType != 35 && blogType != 36)) {
                // Without an IconGuid the image is cleared and the label keeps whatever the
                // notification-type switch set.
                if (tempGroupFeatureDataDictionary.optString("IconGuid").length() > 0)
                {
                    tmpHolder.imageView.setImageResource(R.drawable.placeholder);
                    final String iconGuid = tempGroupFeatureDataDictionary.optString("IconGuid");
                    // The tag records which icon this row is waiting for; a recycled row gets a
                    // new tag, so a late download for the old item can tell it no longer belongs
                    // here.
                    tmpHolder.imageView.setTag(iconGuid);

                    //Text Label
                    if (postTitle.length() > 0) {
                        tmpHolder.textLabel.setText(tempString);
                    }else{
                        tmpHolder.textLabel.setText(notificationText);
                    }
                    //Image loading
                    final JSONObject iconGroupFeatureDataDictionary = tempGroupFeatureDataDictionary;
                    // A weak reference lets the row's ImageView be garbage collected if the list
                    // goes away before the download finishes.
                    final WeakReference<ImageView> imageViewReference = new WeakReference<>(tmpHolder.imageView);
                    // The download runs off the main thread in doInBackground, and onPostExecute
                    // runs back on the main thread where the ImageView may be touched.
                    new AsyncTask<Void, Void, File>()
                    {
                        @Override
                        protected File doInBackground(Void... params) {
                            String tempIconGuid = iconGroupFeatureDataDictionary.optString("IconGuid");

                            //Download Image
                            File tempFile;
                            // Returns a local file for the icon, or null when none can be
                            // obtained; null leads to the placeholder branch.
                            tempFile = fsgImageLoader.helpMeGetPNGImageWithID(tempIconGuid);
                            return tempFile;
                        }

                        @Override
                        protected void onPostExecute(File tempFile) {
                            super.onPostExecute(tempFile);
                            // Both outcomes apply only if the view still exists and its tag still
                            // equals this row's IconGuid, so a scrolled and reused row is left
                            // alone.
                            if (tempFile != null) {
                                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                                bmOptions.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                                int photoH = bmOptions.outHeight;
                                int photoW = bmOptions.outWidth;
                                String imageType = bmOptions.outMimeType;
                                if (imageViewReference != null) {
                                    android.widget.ImageView imageView = imageViewReference.get();
                                    if (imageView != null && iconGuid.equals(imageView.getTag())) {
                                        imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
                                        // The file path is handed to the view as a URI so the view
                                        // loads the image from disk itself.
                                        imageView.setImageURI(Uri.parse(tempFile.getPath()));
                                    }
                                }
                            }else{
                                //Place-Holder if there is not image
                                if (imageViewReference != null) {
                                    final android.widget.ImageView imageView = imageViewReference.get();
                                    if (imageView != null && iconGuid.equals(imageView.getTag())) {
                                        imageView.setImageResource(R.drawable.placeholder);
                                    }
                                }
                            }
                        }
                    }.execute();

                }else{
                    // Clears the placeholder for group blogs that have no icon of their own.
                    tmpHolder.imageView.setImageResource(0);
                }
            }else{
                // Listed blog types replace both the label and the icon chosen by notification
                // type; the label becomes the composed text when a title exists, which can be
                // empty if no composed text was built, and otherwise NotificationText.
                switch(blogType) {
                    case 1:
                    {
                        if (postTitle.length() > 0) {
                            tmpHolder.textLabel.setText(tempString);
                        }else{
                            tmpHolder.textLabel.setText(notificationText);
                        }

                        tmpHolder.imageView.setImageResource(R.drawable.latestinfo260);
                    }
                    break;

                    case 2:
                    {
                        if (postTitle.length() > 0) {
                            tmpHolder.textLabel.setText(tempString);
                        }else{
                            tmpHolder.textLabel.setText(notificationText);
                        }

                        tmpHolder.imageView.setImageResource(R.drawable.principalthoughtoftheweek260);
                    }
                    break;

                    case 3:
                    {
                        if (postTitle.length() > 0) {
                            tmpHolder.textLabel.setText(tempString);
                        }else{
                            tmpHolder.textLabel.setText(notificationText);
                        }

                        tmpHolder.imageView.setImageResource(R.drawable.connectsocial260);
                    }
                    break;

                    case 4:
                    {
                        if (postTitle.length() > 0) {
                            tmpHolder.textLabel.setText(tempString);
                        }else{
                            tmpHolder.textLabel.setText(notificationText);
                        }

                        tmpHolder.imageView.setImageResource(R.drawable.oursupporters260);
                    }
                    break;

                    case 5:
                    {
                        if (postTitle.length() > 0) {
                            tmpHolder.textLabel.setText(tempString);
                        }else{
                            tmpHolder.textLabel.setText(notificationText);
                        }

                        tmpHolder.imageView.setImageResource(R.drawable.prayerchaincoloroption260);
                    }
                    break;

                    case 6:
                    {
                        if (postTitle.length() > 0) {
                            tmpHolder.textLabel.setText(tempString);
                        }else{
                            tmpHolder.textLabel.setText(notificationText);
                        }

                        tmpHolder.imageView.setImageResource(R.drawable.blog260);
                    }
                    break;

                    case 7:
                    {
                        if (postTitle.length() > 0) {
                            tmpHolder.textLabel.setText(tempString);
                        }else{
                            tmpHolder.textLabel.setText(notificationText);
                        }

                        tmpHolder.imageView.setImageResource(R.drawable.churchvideolibrary260);
                    }
                    break;

                    case 8:
                    {
                        if (postTitle.length() > 0) {
                            tmpHolder.textLabel.setText(tempString);
                        }else{
                            tmpHolder.textLabel.setText(notificationText);
                        }

                        tmpHolder.imageView.setImageResource(R.drawable.videolibrary260);
                    }
                    break;

                    case 9:
                    {
                        if (postTitle.length() > 0) {
                            tmpHolder.textLabel.setText(tempString);
                        }else{
                            tmpHolder.textLabel.setText(notificationText);
                        }

                        tmpHolder.imageView.setImageResource(R.drawable.prayersanddevotions260);
                    }
                    break;

                    case 15:
                    {
                        if (postTitle.length() > 0) {
                            tmpHolder.textLabel.setText(tempString);
                        }else{
                            tmpHolder.textLabel.setText(notificationText);
                        }

                        tmpHolder.imageView.setImageResource(R.drawable.calendar260);
                    }
                    break;

                    case 16:
                    {
                        if (postTitle.length() > 0) {
                            tmpHolder.textLabel.setText(tempString);
                        }else{
                            tmpHolder.textLabel.setText(notificationText);
                        }

                        tmpHolder.imageView.setImageResource(R.drawable.pastorthoughtoftheweek260);
                    }
                    break;

                    case 17:
                    {
                        if (postTitle.length() > 0) {
                            tmpHolder.textLabel.setText(tempString);
                        }else{
                            tmpHolder.textLabel.setText(notificationText);
                        }

                        tmpHolder.imageView.setImageResource(R.drawable.pastorthoughtoftheweek260);
                    }
                    break;

                    case 21:
                    {
                        if (postTitle.length() > 0) {
                            tmpHolder.textLabel.setText(tempString);
                        }else{
                            tmpHolder.textLabel.setText(notificationText);
                        }

                        tmpHolder.imageView.setImageResource(R.drawable.messages260);
                    }
                    break;

                    case 22:
                    {
                        if (postTitle.length() > 0) {
                            tmpHolder.textLabel.setText(tempString);
                        }else{
                            tmpHolder.textLabel.setText(notificationText);
                        }

                        tmpHolder.imageView.setImageResource(R.drawable.ourschool260);
                    }
                    break;

                    case 23:
                    {
                        if (postTitle.length() > 0) {
                            tmpHolder.textLabel.setText(tempString);
                        }else{
                            tmpHolder.textLabel.setText(notificationText);
                        }

                        tmpHolder.imageView.setImageResource(R.drawable.ourchurch260);
                    }
                    break;

                    case 27:
                    {
                        if (postTitle.length() > 0) {
                            tmpHolder.textLabel.setText(tempString);
                        }else{
                            tmpHolder.textLabel.setText(notificationText);
                        }

                        tmpHolder.imageView.setImageResource(R.drawable.discussiongroups260);
                    }
                    break;

                    case 30:
                    {
                        if (postTitle.length() > 0) {
                            tmpHolder.textLabel.setText(tempString);
                        }else{
                            tmpHolder.textLabel.setText(notificationText);
                        }

                        tmpHolder.imageView.setImageResource(R.drawable.facebook);
                    }
                    break;

                    case 31:
                    {
                        if (postTitle.length() > 0) {
                            tmpHolder.textLabel.setText(tempString);
                        }else{
                            tmpHolder.textLabel.setText(notificationText);
                        }

                        tmpHolder.imageView.setImageResource(R.drawable.twitter);
                    }
                    break;

                    case 32:
                    {
                        if (postTitle.length() > 0) {
                            tmpHolder.textLabel.setText(tempString);
                        }else{
                            tmpHolder.textLabel.setText(notificationText);
                        }

                        tmpHolder.imageView.setImageResource(R.drawable.pinterest);
                    }
                    break;

                    case 33:
                    {
                        if (postTitle.length() > 0) {
                            tmpHolder.textLabel.setText(tempString);
                        }else{
                            tmpHolder.textLabel.setText(notificationText);
                        }

                        tmpHolder.imageView.setImageResource(R.drawable.instagram);
                    }
                    break;

                    case 34:
                    {
                        if (postTitle.length() > 0) {
                            tmpHolder.textLabel.setText(tempString);
                        }else{
                            tmpHolder.textLabel.setText(notificationText);
                        }

                        tmpHolder.imageView.setImageResource(R.drawable.youtube);
                    }
                    break;

                    case 35:
                    {
                        if (postTitle.length() > 0) {
                            tmpHolder.textLabel.setText(tempString);
                        }else{
                            tmpHolder.textLabel.setText(notificationText);
                        }

                        tmpHolder.imageView.setImageResource(R.drawable.volunteerneeds);
                    }
                    break;

                    case 36:
                    {
                        if (postTitle.length() > 0) {
                            tmpHolder.textLabel.setText(tempString);
                        }else{
                            tmpHolder.textLabel.setText(notificationText);
                        }

                        tmpHolder.imageView.setImageResource(R.drawable.upcomingfunerals);
                    }
                    break;

                    // Unlisted blog types, including -1 and 0, keep the label and icon from the
                    // notification-type switch.
                    default:
                    {

                    }
                    break;


                }
            }

        }


        // The same row object is returned whether it was inflated or recycled.
        return convertView;
    }

    /**
     * Holder cached in each row's tag so getView can reach the four child views without searching
     * the layout again.
     */
    static class NotificationsTableViewStyle
    {
        TextView textLabel;
        android.widget.ImageView imageView;
        TextView detailTextLabel;
        LinearLayout aView;

    }

    /**
     * Parses the 13 characters right after the first "(" as epoch milliseconds, e.g.
     * "Date(1234567890123)" gives 1234567890123 ms. Without a "(" indexOf gives -1, so parsing
     * starts at index 0. Fewer than 13 characters after the start throws
     * StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
     */
    public Date deserializeJsonDateString13(String jsonDate) {
        int startIndex = 0;
        int endIndex = 0;
        String seconds;
        startIndex = jsonDate.indexOf("(") + 1;
        endIndex = startIndex + 13;
        // A fixed length of 13 means a leading minus sign or a shorter number makes the slice
        // include other characters and fail to parse.
        seconds = jsonDate.substring(startIndex, endIndex);
        long longSeconds = Long.valueOf(seconds);
        Date date = new Date(longSeconds);

        return date;
    }

    /**
     * Treats the first 10 characters as epoch seconds after left-padding shorter input with zeros;
     * e.g. "12345" becomes "0000012345" and gives 12345000 ms.
     */
    public Date deserializeJsonDateString10(String jsonDate) {
        String seconds;
        String patchedJsonDate = jsonDate;
        // Left-pad with zeros (after a leading minus sign) up to 10 characters
        if (patchedJsonDate.length() < 10)
        {
            // Zeros go after a leading minus so the sign stays first, e.g. "-5" becomes
            // "-000000005", which parses as -5 seconds.
            while (patchedJsonDate.length() < 10) {
                if (patchedJsonDate.startsWith("-")) {
                    String tempString = patchedJsonDate.substring(1);
                    tempString = "0" + tempString;
                    patchedJsonDate = "-" + tempString;
                }else{
                    String tempString = "0" + patchedJsonDate;
                    patchedJsonDate = tempString;
                }
            }
        }
        // Input longer than 10 characters is truncated, e.g. "1234567890123" keeps "1234567890".
        seconds = patchedJsonDate.substring(0, 10);
        // Integer.parseInt rejects ten-digit values above 2147483647, such as "9999999999", with
        // NumberFormatException.
        long longSeconds = Integer.parseInt(seconds);
        // Multiplying by 1000L converts seconds to the milliseconds Date expects, done in long
        // arithmetic so it cannot overflow an int.
        Date date = new Date(longSeconds * 1000L);
        return date;
    }
}
