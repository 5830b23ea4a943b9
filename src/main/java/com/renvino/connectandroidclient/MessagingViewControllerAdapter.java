/*
 * Binds a JSON array of chat messages to list rows, placing each message on the right or left of
 * one shared cell layout and filling in a user's name and picture. getView reads the message
 * fields and formats the date through deserializeJsonDateString13 and formattedDate. It picks a
 * side by comparing the message's recipient ID with the proxy ID or, when that is empty, with the
 * conversation user ID, then looks the user up in the application-wide user cache. On a cache miss
 * a background task fetches the user through the image loader, stores it in that cache and may
 * start a second task for the picture; on a hit at most the picture is fetched. Every task writes
 * back only through currentView, which compares a per-bind token on the target view, so a recycled
 * row is not overwritten by a late result.
 */
package com.renvino.connectandroidclient;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvino.connectandroidclient.FSG.FSGImageLoader;
import com.renvino.connectandroidclient.FSG.MyApplication;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for a list widget: the list calls getCount and getView on the UI thread, and getView
 * starts AsyncTask work whose onPostExecute results come back later on that same thread.
 */
public class MessagingViewControllerAdapter extends BaseAdapter {
    // Declare Variables
    private Context context;

    /**
     * Each element is expected to be a JSONObject with the keys MessageBody, MessageDate,
     * UserIDToEnc and UserIDFromEnc; a missing key reads as an empty string. The array is read
     * live on every call, so its current length is the row count.
     */
    private JSONArray blogObjectsMutableArray;

    /**
     * When non-empty, each message's recipient ID is compared with this value to choose the side.
     * It must not be null, since getView calls length() on it for every row.
     */
    private String proxyMessageConversationUserIDEnc;
    /**
     * Consulted only when the proxy ID is empty; a recipient ID equal to it, ignoring case, puts
     * the row on the right.
     */
    private String messageConversationUserIDEnc;

    /**
     * Shared by every background task started from getView: it returns user JSON from
     * getAndCacheUser and picture files from helpMeGetImageWithID, both called off the UI thread.
     */
    private FSGImageLoader fsgImageLoader;
    /**
     * Passed unchanged as the first argument of every getAndCacheUser call; the picture fetches do
     * not receive it.
     */
    private String tokenID;

    /**
     * Replaces the backing array without notifying the list; the rows change on screen only after
     * notifyDataSetChanged is called.
     */
    public void setBlogObjectsMutableArray(JSONArray blogObjectsMutableArray) {
        this.blogObjectsMutableArray = blogObjectsMutableArray;
    }

    /**
     * The background tasks read this field when doInBackground runs, not when the task is created,
     * so a task still waiting to start uses whichever loader was set last.
     */
    public void setFsgImageLoader(FSGImageLoader fsgImageLoader){
        this.fsgImageLoader = fsgImageLoader;
    }

    /**
     * Stores the references as given; nothing is fetched until rows are bound. A null proxy ID
     * fails on the first bound row, whereas a null conversation ID only makes its equalsIgnoreCase
     * test false.
     */
    public MessagingViewControllerAdapter(Context context, JSONArray blogObjectsMutableArray, String proxyMessageConversationUserIDEnc, String messageConversationUserIDEnc, FSGImageLoader fsgImageLoader, String tokenID){
        this.context = context;
        this.blogObjectsMutableArray = blogObjectsMutableArray;
        this.proxyMessageConversationUserIDEnc = proxyMessageConversationUserIDEnc;
        this.messageConversationUserIDEnc = messageConversationUserIDEnc;
        this.fsgImageLoader = fsgImageLoader;
        this.tokenID = tokenID;
    }

    @Override
    public int getCount() {
        // Throws NullPointerException if the array was set to null; an empty array gives zero
        // rows.
        return this.blogObjectsMutableArray.length();
    }

    @Override
    public Object getItem(int position) {
        // opt returns null for an index outside the array instead of throwing.
        return this.blogObjectsMutableArray.opt(position);
    }

    @Override
    public int getItemViewType(int position) {
        // One view type lets the list hand any recycled row to getView; the layout holds both the
        // left and right widgets, and getView toggles their visibility per message.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports ID 0; hasStableIds is not overridden, so BaseAdapter's default of
        // false applies.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        final MessagingTableViewCell holder;

        // Declare Variables
        JSONObject messageDictionary;
        String currentUserID;



        // These defaults survive when the keys are missing: an empty body, and no Date, which
        // leaves the date label blank.
        String displayText = "";
        Date dateToDisplay = null;

        // The element is cast directly, so a non-object element at this position throws
        // ClassCastException.
        messageDictionary = (JSONObject)this.blogObjectsMutableArray.opt(position);

        String messageBodyTemp = messageDictionary.optString("MessageBody", "");
        displayText = messageBodyTemp;

        String messageUserIDTo = messageDictionary.optString("UserIDToEnc", "");
        // The recipient ID alone decides the row's side below; the sender ID is read separately in
        // each branch as the cache key.
        currentUserID = messageUserIDTo;

        // optString without a fallback gives an empty string for a missing key, which skips
        // parsing and leaves dateToDisplay null.
        String dateString = messageDictionary.optString("MessageDate");
        if (dateString.length() > 0)
        {
            // dateString keeps the raw server text unless parsing succeeds; only a non-null Date
            // replaces it with the relative form, and the label shows text only in that case.
            dateToDisplay = deserializeJsonDateString13(dateString);
            if (dateToDisplay != null)
            {
                dateString = formattedDate(dateToDisplay);
            }
        }

        // A null view means the list has nothing to recycle, so a new row is inflated and its
        // holder built once; attachToRoot is false because the list adds the row itself.
        if(view == null) {
            view = ((Activity) context).getLayoutInflater().inflate(R.layout.messaging_table_view_cell, parent, false);

            // Locate the views in messaging_table_view_cell.xml
            holder = new MessagingTableViewCell();

            // Each id must exist in messaging_table_view_cell; a missing one leaves a null field
            // and the first setText or setTag on it throws.
            holder.messageView = (LinearLayout) view.findViewById(R.id.messageView);
            holder.dateLabel = (TextView) view.findViewById(R.id.dateLabel);
            holder.rightMessageLabel = (TextView) view.findViewById(R.id.rightMessageLabel);
            holder.leftMessageLabel = (TextView) view.findViewById(R.id.leftMessageLabel);

            holder.leftMessageImageView = (ImageView) view.findViewById(R.id.leftMessageImageView);
            holder.rightMessageImageView = (ImageView) view.findViewById(R.id.rightMessageImageView);

            holder.leftNameLabel = (TextView) view.findViewById(R.id.leftNameLabel);
            holder.rightNameLabel = (TextView) view.findViewById(R.id.rightNameLabel);

            // Each bubble background must be a layer list holding a gradient shape with id
            // shape_id, or these casts fail. The fixed colours are applied only when a row is
            // inflated; a recycled row keeps the ones set here.
            LayerDrawable rightBackground = (LayerDrawable) holder.rightMessageLabel.getBackground();
            GradientDrawable rightGradientDrawable =  (GradientDrawable)rightBackground.findDrawableByLayerId(R.id.shape_id);
            rightGradientDrawable.setColor(Color.parseColor("#A0B6E7"));

            LayerDrawable leftBackground = (LayerDrawable) holder.leftMessageLabel.getBackground();
            GradientDrawable leftGradientDrawable =  (GradientDrawable)leftBackground.findDrawableByLayerId(R.id.shape_id);
            leftGradientDrawable.setColor(Color.parseColor("#F0F0F0"));



            // The holder sits on the row's own tag, while the four user widgets carry bind tokens
            // on their tags, so the two uses of tags never collide.
            view.setTag(holder);
        }
        else{
            holder = (MessagingTableViewCell) view.getTag();
        }

        // Marks the name and image views with this bind, so a task started for an earlier bind of
        // a recycled cell leaves them alone.
        final Object bindToken = new Object();
        // Tokens are compared by identity in currentView, so each getView call makes a new object
        // and invalidates every earlier task for this row, even one bound to the same position.
        holder.rightMessageImageView.setTag(bindToken);
        holder.rightNameLabel.setTag(bindToken);
        holder.leftMessageImageView.setTag(bindToken);
        holder.leftNameLabel.setTag(bindToken);


        //pull data into our holder class
        if (messageDictionary != null)
        {

            // The date label shows the relative text only when parsing produced a Date; raw
            // unparsed text is not displayed.
            if (dateToDisplay != null)
            {
                //populate date label
                holder.dateLabel.setText(dateString);
            }
            else{
                //populate date label with nothing
                holder.dateLabel.setText("");

            }



            // A non-empty proxy ID selects the first pair of cases; with an empty one, the second
            // pair compares against the conversation user ID. Example: proxy 'P1' and recipient
            // 'p1' match ignoring case, so the row goes right with the sender's details.
            if (this.proxyMessageConversationUserIDEnc.length() > 0)
            {
                if (currentUserID.equalsIgnoreCase(this.proxyMessageConversationUserIDEnc))
                {
                    // This branch blanks both sides' names before filling the right side, so a
                    // recycled row does not briefly show the previous row's user.
                    holder.leftNameLabel.setText("");
                    holder.rightNameLabel.setText("");

                    holder.rightNameLabel.setVisibility(View.VISIBLE);
                    holder.leftNameLabel.setVisibility(View.GONE);

                    // setImageResource(0) removes any drawable, so the picture stays empty until
                    // the cache or fetch path sets one.
                    holder.leftMessageImageView.setImageResource(0);
                    holder.rightMessageImageView.setImageResource(0);

                    holder.rightMessageImageView.setVisibility(View.VISIBLE);
                    holder.leftMessageImageView.setVisibility(View.GONE);

                    // The cache is a JSONObject keyed by user ID. optJSONObject returns null both
                    // for an absent key and for a value that is not an object, and either case
                    // takes the fetch branch. Here the key is the sender's ID.
                    final JSONObject cachedObject = ((MyApplication)((Activity) context).getApplication()).getUserCache().optJSONObject(messageDictionary.optString("UserIDFromEnc"));
                    final String cacheKey = messageDictionary.optString("UserIDFromEnc");
                    if (cachedObject != null)
                    {
                        holder.rightNameLabel.setText(cachedObject.optString("FirstName", "") + " " + cachedObject.optString("LastName", ""));

                        //check for imageID
                        if (cachedObject.optString("ImageID", "").length() > 0 && cachedObject.opt("ImageID").getClass().equals(java.lang.String.class)) {
                            // we have an imageID
                            holder.rightMessageImageView.setImageResource(R.drawable.silhouette);

                            //we have an image assigned to the user
                            final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(holder.rightMessageImageView);
                            // The cached user counts as having a picture only when ImageID is a
                            // non-empty value of type String; a number or a JSON null goes
                            // straight to the silhouette. The silhouette set just above stays
                            // until this task finishes.
                            new AsyncTask<Void, Void, File>() {
                                @Override
                                protected File doInBackground(Void... params) {
                                    File imageFile = null;

                                    // Runs off the UI thread. An ImageID whose text is 'null' in
                                    // any letter case is skipped and gives a null file, which
                                    // onPostExecute turns into the silhouette.
                                    if (cachedObject.opt("ImageID") != null && !cachedObject.optString("ImageID", "null").equalsIgnoreCase("null")) {
                                        imageFile = fsgImageLoader.helpMeGetImageWithID((String) cachedObject.opt("ImageID"));
                                    }

                                    return imageFile;
                                }

                                // Runs on the UI thread after the fetch and touches the picture
                                // only if currentView confirms the view still holds this bind's
                                // token.
                                protected void onPostExecute(File image) {

                                    super.onPostExecute(image);

                                    if (image != null) {

                                        // Figure out what the dimensions of this image
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inJustDecodeBounds = true;
                                        BitmapFactory.decodeFile(image.getAbsolutePath());
                                        int imageHeight = options.outHeight;
                                        int imageWidth = options.outWidth;
                                        String imageType = options.outMimeType;

                                        if (imageViewReference != null) {

                                            // set image in the imageView
                                            ImageView imageToAlter = currentView(imageViewReference, bindToken);
                                            if (imageToAlter != null) {
                                                imageToAlter.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                            }
                                            if (imageToAlter != null) {
                                                // The file path is turned into a Uri and the view
                                                // loads the picture from it; FIT_CENTER, set first,
                                                // scales the whole picture inside the view while
                                                // keeping its proportions.
                                                imageToAlter.setImageURI(Uri.parse(image.getPath()));
                                            }

                                        }



                                    } else {

                                        // No file came back, so the silhouette is restored, again
                                        // only on a view still bound to this row.
                                        if (imageViewReference != null) {
                                            ImageView imageToAlter = currentView(imageViewReference, bindToken);
                                            if (imageToAlter != null) {
                                                imageToAlter.setImageResource(R.drawable.silhouette);
                                            }
                                        }

                                    }


                                }
                            }.execute();
                        }
                        else{
                            // No usable ImageID in the cached user: the silhouette is shown at
                            // once with no background work.
                            if (holder.rightMessageImageView != null)
                            {
                                holder.rightMessageImageView.setImageResource(R.drawable.silhouette);
                            }
                        }

                    }
                    else{
                        //no cached data - we need to retrieve and cache this user
                        // lookup the info for this particular user - launch the thread to lookup this data depending on whether we have an ImageID

                        final WeakReference<TextView> textViewWeakReference = new WeakReference<TextView>(holder.rightNameLabel);
                        final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(holder.rightMessageImageView);
                        new AsyncTask<Void, Void, String>() {
                            @Override
                            protected String doInBackground(Void... params) {

                                // getAndCacheUser takes the session token and the user ID and
                                // returns the user as JSON text, which is parsed on the UI thread
                                // below.
                                String userContent = fsgImageLoader.getAndCacheUser(tokenID, cacheKey);

                                return userContent;
                            }

                            protected void onPostExecute(String userContent) {

                                super.onPostExecute(userContent);

                                // Both widgets are checked against the token before any write; if
                                // the row was rebound meanwhile, both come back null and only the
                                // cache update below takes effect.
                                if (textViewWeakReference != null) {
                                    //do something with the retrieved data - update display

                                    final TextView userNameTextView = currentView(textViewWeakReference, bindToken);
                                    final ImageView imageViewMini = currentView(imageViewReference, bindToken);

                                    //convert userContent to jsonObject
                                    JSONObject userDictionary = new JSONObject();
                                    try {
                                        // Text that fails to parse leaves the empty object created
                                        // above, which the length check treats like a user that
                                        // was not found.
                                        userDictionary = new JSONObject(userContent);
                                    } catch (JSONException e) {

                                    }

                                    // A non-empty user is stored under the same key used for the
                                    // lookup, so later binds for this user take the cached branch
                                    // and fetch only the picture. The put happens even when the
                                    // row was rebound, since the cache does not depend on the
                                    // widgets.
                                    if (userDictionary.length() > 0)
                                    {
                                        try {
                                            ((MyApplication)((Activity) context).getApplication()).getUserCache().put(cacheKey, userDictionary);
                                        } catch (JSONException e) {
                                        }

                                        if (userNameTextView != null) {
                                            userNameTextView.setText(userDictionary.optString("FirstName", "") + " " + userDictionary.optString("LastName", ""));
                                        }

                                        //check to see if user has image IDEnc
                                        if (userDictionary.optString("ImageID", "").length() > 0) {
                                            //we have an image assigned to the user
                                            final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(imageViewMini);
                                            final JSONObject tempUserDictionary = userDictionary;
                                            // Second task, started on the UI thread once the user
                                            // is known, fetches the picture file. Unlike the
                                            // cached branch, ImageID only needs to be non-empty
                                            // text, so a numeric ID is passed in its text form.
                                            // The new weak reference wraps imageViewMini, which is
                                            // null if the row was rebound, so such a task ends
                                            // without touching a view.
                                            new AsyncTask<Void, Void, File>() {
                                                @Override
                                                protected File doInBackground(Void... params) {

                                                    File returnFileTemp = null;
                                                    // Only a non-empty ImageID reaches this fetch.
                                                    returnFileTemp = fsgImageLoader.helpMeGetImageWithID(tempUserDictionary.optString("ImageID", ""));
                                                    return returnFileTemp;
                                                }

                                                protected void onPostExecute(File image) {

                                                    super.onPostExecute(image);

                                                    if (image != null) {

                                                        // Figure out what the dimensions of this image
                                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                                        options.inJustDecodeBounds = true;
                                                        BitmapFactory.decodeFile(image.getAbsolutePath());
                                                        int imageHeight = options.outHeight;
                                                        int imageWidth = options.outWidth;
                                                        String imageType = options.outMimeType;

                                                        if (imageViewReference != null) {
                                                            ImageView imageToAlter = currentView(imageViewReference, bindToken);

                                                            if (imageToAlter != null){
                                                                imageToAlter.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                            }

                                                            if (imageToAlter != null) {
                                                                imageToAlter.setImageURI(Uri.parse(image.getPath()));

                                                            }
                                                        }

                                                    } else {
                                                        if (imageViewReference != null)
                                                        {
                                                            ImageView imageToAllter = currentView(imageViewReference, bindToken);
                                                            if (imageToAllter != null) {
                                                                // A failed picture fetch after a fresh user lookup
                                                                // shows the placeholder drawable, whereas the
                                                                // cached-user path falls back to the silhouette.
                                                                imageToAllter.setImageResource(R.drawable.placeholder);
                                                            }

                                                        }
                                                    }



                                                }
                                            }.execute();
                                        }
                                        else{
                                            // A fetched user with no ImageID gets the silhouette;
                                            // a null imageViewMini, meaning the row was rebound,
                                            // skips the write.
                                            if (imageViewMini != null)
                                            {
                                                imageViewMini.setImageResource(R.drawable.silhouette);
                                            }
                                        }


                                    }
                                    else{

                                        if (userNameTextView != null) {
                                            // An empty or unparsable user response shows the fixed
                                            // text 'New User' and caches nothing, so the next bind
                                            // for this ID fetches again.
                                            userNameTextView.setText("New User");
                                        }
                                    }
                                }
                            }
                        }.execute();

                    }



                    //populate message conversation items
                    holder.rightMessageLabel.setText(displayText);

                    // Right side only: the left widgets become GONE so they take no space, and the
                    // right ones are made visible again in case a recycled row had hidden them.
                    holder.leftMessageLabel.setVisibility(View.GONE);
                    holder.leftMessageImageView.setVisibility(View.GONE);
                    holder.leftNameLabel.setVisibility(View.GONE);

                    holder.rightMessageImageView.setVisibility(View.VISIBLE);
                    holder.rightNameLabel.setVisibility(View.VISIBLE);
                    holder.rightMessageLabel.setVisibility(View.VISIBLE);



                } else
                {
                    // we need to see who the recipient is and look them up in the cache

                    //query local cache for this user
                    final JSONObject cachedObject = ((MyApplication)((Activity) context).getApplication()).getUserCache().optJSONObject(messageDictionary.optString("UserIDToEnc"));
                    // Message not addressed to the proxy: the row shows on the left, and the
                    // lookup key is the recipient's ID rather than the sender's.
                    final String cacheKey = messageDictionary.optString("UserIDToEnc");
                    if (cachedObject != null)
                    {
                        holder.leftNameLabel.setText(cachedObject.optString("FirstName", "") + " " + cachedObject.optString("LastName", ""));



                        //check for imageID

                        if (cachedObject.optString("ImageID", "").length() > 0 && cachedObject.opt("ImageID").getClass().equals(java.lang.String.class)) {
                            // we have an imageID
                            holder.leftMessageImageView.setImageResource(R.drawable.silhouette);

                            //we have an image assigned to the user
                            final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(holder.leftMessageImageView);
                            // Same picture fetch as the right-side cached path, aimed at the left
                            // picture; the silhouette stays if no file returns or the row has been
                            // rebound.
                            new AsyncTask<Void, Void, File>() {
                                @Override
                                protected File doInBackground(Void... params) {
                                    File imageFile = null;
                                    if (cachedObject.opt("ImageID") != null && !cachedObject.optString("ImageID", "null").equalsIgnoreCase("null")) {
                                        imageFile = fsgImageLoader.helpMeGetImageWithID((String) cachedObject.opt("ImageID"));
                                    }
                                    return imageFile;
                                }

                                protected void onPostExecute(File image) {

                                    super.onPostExecute(image);

                                    if (image != null) {

                                        // Figure out what the dimensions of this image
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inJustDecodeBounds = true;
                                        BitmapFactory.decodeFile(image.getAbsolutePath());
                                        int imageHeight = options.outHeight;
                                        int imageWidth = options.outWidth;
                                        String imageType = options.outMimeType;

                                        if (imageViewReference != null) {

                                            // set image in the imageView
                                            ImageView imageToAlter = currentView(imageViewReference, bindToken);
                                            if (imageToAlter != null) {
                                                imageToAlter.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                            }
                                            if (imageToAlter != null) {
                                                imageToAlter.setImageURI(Uri.parse(image.getPath()));
                                            }

                                        }



                                    } else {

                                        if (imageViewReference != null) {
                                            ImageView imageToAlter = currentView(imageViewReference, bindToken);
                                            if (imageToAlter != null) {
                                                imageToAlter.setImageResource(R.drawable.silhouette);
                                            }
                                        }

                                    }


                                }
                            }.execute();
                        }
                        else{
                            // No usable ImageID for the cached recipient, so the silhouette is set
                            // directly.
                            if (holder.leftMessageImageView != null)
                            {
                                holder.leftMessageImageView.setImageResource(R.drawable.silhouette);
                            }
                        }

                    }
                    else{
                        //no cached data - we need to retrieve and cache this user
                        // lookup the info for this particular user - launch the thread to lookup this data depending on whether we have an ImageID

                        final WeakReference<TextView> textViewWeakReference = new WeakReference<TextView>(holder.leftNameLabel);
                        final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(holder.leftMessageImageView);
                        // Cache miss for the recipient: fetches and caches the user as on the
                        // right side, then writes the name and picture to the left widgets only
                        // while they carry this bind's token.
                        new AsyncTask<Void, Void, String>() {
                            @Override
                            protected String doInBackground(Void... params) {

                                String userContent = fsgImageLoader.getAndCacheUser(tokenID, cacheKey);

                                return userContent;
                            }

                            protected void onPostExecute(String userContent) {

                                super.onPostExecute(userContent);

                                if (textViewWeakReference != null) {
                                    //do something with the retrieved data - update display

                                    final TextView userNameTextView = currentView(textViewWeakReference, bindToken);
                                    final ImageView imageViewMini = currentView(imageViewReference, bindToken);

                                    //convert userContent to jsonObject
                                    JSONObject userDictionary = new JSONObject();
                                    try {
                                        userDictionary = new JSONObject(userContent);
                                    } catch (JSONException e) {

                                    }

                                    // Same rule as the other lookups: only a non-empty parsed user
                                    // is cached and shown; otherwise the name reads 'New User'.
                                    if (userDictionary.length() > 0)
                                    {
                                        try {
                                            ((MyApplication)((Activity) context).getApplication()).getUserCache().put(cacheKey, userDictionary);
                                        } catch (JSONException e) {
                                        }

                                        if (userNameTextView != null) {
                                            userNameTextView.setText(userDictionary.optString("FirstName", "") + " " + userDictionary.optString("LastName", ""));
                                        }

                                        //check to see if user has image IDEnc
                                        if (userDictionary.optString("ImageID", "").length() > 0) {
                                            //we have an image assigned to the user
                                            final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(imageViewMini);
                                            final JSONObject tempUserDictionary = userDictionary;
                                            // Picture fetch for the freshly cached recipient; a
                                            // null file ends in the placeholder drawable.
                                            new AsyncTask<Void, Void, File>() {
                                                @Override
                                                protected File doInBackground(Void... params) {

                                                    File returnFileTemp = null;
                                                    returnFileTemp = fsgImageLoader.helpMeGetImageWithID(tempUserDictionary.optString("ImageID", ""));
                                                    return returnFileTemp;
                                                }

                                                protected void onPostExecute(File image) {

                                                    super.onPostExecute(image);

                                                    if (image != null) {

                                                        // Figure out what the dimensions of this image
                                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                                        options.inJustDecodeBounds = true;
                                                        BitmapFactory.decodeFile(image.getAbsolutePath());
                                                        int imageHeight = options.outHeight;
                                                        int imageWidth = options.outWidth;
                                                        String imageType = options.outMimeType;

                                                        if (imageViewReference != null) {
                                                            ImageView imageToAlter = currentView(imageViewReference, bindToken);

                                                            if (imageToAlter != null){
                                                                imageToAlter.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                            }

                                                            if (imageToAlter != null) {
                                                                imageToAlter.setImageURI(Uri.parse(image.getPath()));

                                                            }
                                                        }

                                                    } else {
                                                        if (imageViewReference != null)
                                                        {
                                                            ImageView imageToAllter = currentView(imageViewReference, bindToken);
                                                            if (imageToAllter != null) {
                                                                imageToAllter.setImageResource(R.drawable.placeholder);
                                                            }

                                                        }
                                                    }



                                                }
                                            }.execute();
                                        }
                                        else{
                                            if (imageViewMini != null)
                                            {
                                                imageViewMini.setImageResource(R.drawable.silhouette);
                                            }
                                        }


                                    }
                                    else{

                                        if (userNameTextView != null) {
                                            userNameTextView.setText("New User");
                                        }
                                    }
                                }
                            }
                        }.execute();

                    }







                    // populate message conversation items
                    holder.leftMessageLabel.setText(displayText);

                    // Left side only, mirroring the right-side block, so the row shows one bubble
                    // with its name and picture.
                    holder.leftMessageLabel.setVisibility(View.VISIBLE);
                    holder.leftMessageImageView.setVisibility(View.VISIBLE);
                    holder.leftNameLabel.setVisibility(View.VISIBLE);

                    holder.rightMessageImageView.setVisibility(View.GONE);
                    holder.rightNameLabel.setVisibility(View.GONE);
                    holder.rightMessageLabel.setVisibility(View.GONE);
                }


            }
            else{
                // No proxy ID: a message addressed to the conversation user goes right. Example:
                // conversation ID 'u7' and recipient 'U7' match, so the right side shows the
                // sender's name and picture.
                if (currentUserID.equalsIgnoreCase(this.messageConversationUserIDEnc))
                {
                    //query local cache for this user
                    final JSONObject cachedObject = ((MyApplication)((Activity) context).getApplication()).getUserCache().optJSONObject(messageDictionary.optString("UserIDFromEnc"));
                    // Both sides without a proxy use the sender's ID as the cache key; only the
                    // side differs.
                    final String cacheKey = messageDictionary.optString("UserIDFromEnc");
                    if (cachedObject != null)
                    {
                        holder.rightNameLabel.setText(cachedObject.optString("FirstName", "") + " " + cachedObject.optString("LastName", ""));

                        //check for imageID
                        if (cachedObject.optString("ImageID", "").length() > 0 && cachedObject.opt("ImageID").getClass().equals(java.lang.String.class)) {
                            // we have an imageID
                            holder.rightMessageImageView.setImageResource(R.drawable.silhouette);

                            //we have an image assigned to the user
                            final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(holder.rightMessageImageView);
                            // Picture fetch for the cached sender on the right, with the
                            // silhouette as fallback on a null file.
                            new AsyncTask<Void, Void, File>() {
                                @Override
                                protected File doInBackground(Void... params) {
                                    File imageFile = null;
                                    if (cachedObject.opt("ImageID") != null && !cachedObject.optString("ImageID", "null").equalsIgnoreCase("null")) {
                                        imageFile = fsgImageLoader.helpMeGetImageWithID((String) cachedObject.opt("ImageID"));
                                    }
                                    return imageFile;
                                }

                                protected void onPostExecute(File image) {

                                    super.onPostExecute(image);

                                    if (image != null) {

                                        // Figure out what the dimensions of this image
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inJustDecodeBounds = true;
                                        BitmapFactory.decodeFile(image.getAbsolutePath());
                                        int imageHeight = options.outHeight;
                                        int imageWidth = options.outWidth;
                                        String imageType = options.outMimeType;

                                        if (imageViewReference != null) {

                                            // set image in the imageView
                                            ImageView imageToAlter = currentView(imageViewReference, bindToken);
                                            if (imageToAlter != null) {
                                                imageToAlter.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                            }
                                            if (imageToAlter != null) {
                                                imageToAlter.setImageURI(Uri.parse(image.getPath()));
                                            }

                                        }



                                    } else {

                                        if (imageViewReference != null) {
                                            ImageView imageToAlter = currentView(imageViewReference, bindToken);
                                            if (imageToAlter != null) {
                                                imageToAlter.setImageResource(R.drawable.silhouette);
                                            }
                                        }

                                    }


                                }
                            }.execute();
                        }
                        else{

                            if (holder.rightMessageImageView != null)
                            {
                                holder.rightMessageImageView.setImageResource(R.drawable.silhouette);
                            }
                        }

                    }
                    else{
                        //no cached data - we need to retrieve and cache this user
                        // lookup the info for this particular user - launch the thread to lookup this data depending on whether we have an ImageID

                        holder.rightNameLabel.setText("");
                        // The right name and picture are blanked before the lookup, so a recycled
                        // row shows nothing until the user arrives.
                        holder.rightMessageImageView.setImageResource(0);

                        final WeakReference<TextView> textViewWeakReference = new WeakReference<TextView>(holder.rightNameLabel);
                        final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(holder.rightMessageImageView);
                        // Fetches, caches and displays the sender as in the proxy branches,
                        // writing to the right widgets.
                        new AsyncTask<Void, Void, String>() {
                            @Override
                            protected String doInBackground(Void... params) {

                                String userContent = fsgImageLoader.getAndCacheUser(tokenID, cacheKey);

                                return userContent;
                            }

                            protected void onPostExecute(String userContent) {

                                super.onPostExecute(userContent);

                                if (textViewWeakReference != null) {
                                    //do something with the retrieved data - update display

                                    final TextView userNameTextView = currentView(textViewWeakReference, bindToken);
                                    final ImageView imageViewMini = currentView(imageViewReference, bindToken);

                                    //convert userContent to jsonObject
                                    JSONObject userDictionary = new JSONObject();
                                    try {
                                        userDictionary = new JSONObject(userContent);
                                    } catch (JSONException e) {
                                    }

                                    if (userDictionary.length() > 0)
                                    {
                                        try {
                                            ((MyApplication)((Activity) context).getApplication()).getUserCache().put(cacheKey, userDictionary);
                                        } catch (JSONException e) {
                                        }

                                        if (userNameTextView != null) {
                                            userNameTextView.setText(userDictionary.optString("FirstName", "") + " " + userDictionary.optString("LastName", ""));
                                        }

                                        //check to see if user has image IDEnc
                                        if (userDictionary.optString("ImageID", "").length() > 0) {
                                            //we have an image assigned to the user
                                            final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(imageViewMini);
                                            final JSONObject tempUserDictionary = userDictionary;
                                            // Picture fetch for the newly cached sender; on a null
                                            // file the placeholder is shown.
                                            new AsyncTask<Void, Void, File>() {
                                                @Override
                                                protected File doInBackground(Void... params) {

                                                    File returnFileTemp = null;
                                                    returnFileTemp = fsgImageLoader.helpMeGetImageWithID(tempUserDictionary.optString("ImageID", ""));
                                                    return returnFileTemp;
                                                }

                                                protected void onPostExecute(File image) {

                                                    super.onPostExecute(image);

                                                    if (image != null) {

                                                        // Figure out what the dimensions of this image
                                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                                        options.inJustDecodeBounds = true;
                                                        BitmapFactory.decodeFile(image.getAbsolutePath());
                                                        int imageHeight = options.outHeight;
                                                        int imageWidth = options.outWidth;
                                                        String imageType = options.outMimeType;

                                                        if (imageViewReference != null) {
                                                            ImageView imageToAlter = currentView(imageViewReference, bindToken);

                                                            if (imageToAlter != null){
                                                                imageToAlter.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                            }

                                                            if (imageToAlter != null) {
                                                                imageToAlter.setImageURI(Uri.parse(image.getPath()));

                                                            }
                                                        }

                                                    } else {
                                                        if (imageViewReference != null)
                                                        {
                                                            ImageView imageToAllter = currentView(imageViewReference, bindToken);
                                                            if (imageToAllter != null) {
                                                                imageToAllter.setImageResource(R.drawable.placeholder);
                                                            }

                                                        }
                                                    }



                                                }
                                            }.execute();
                                        }
                                        else{
                                            if (imageViewMini != null)
                                            {
                                                imageViewMini.setImageResource(R.drawable.silhouette);
                                            }
                                        }


                                    }
                                    else{

                                        if (userNameTextView != null) {
                                            userNameTextView.setText("New User");
                                        }
                                    }
                                }
                            }
                        }.execute();

                    }





                    // populate message conversation items
                    holder.rightMessageLabel.setText(displayText);

                    // Right bubble visible and left hidden, as in the matching proxy branch.
                    holder.leftMessageLabel.setVisibility(View.GONE);
                    holder.leftMessageImageView.setVisibility(View.GONE);
                    holder.leftNameLabel.setVisibility(View.GONE);

                    holder.rightMessageImageView.setVisibility(View.VISIBLE);
                    holder.rightNameLabel.setVisibility(View.VISIBLE);
                    holder.rightMessageLabel.setVisibility(View.VISIBLE);
                }
                else
                {
                    //query local cache for this user
                    final JSONObject cachedObject = ((MyApplication)((Activity) context).getApplication()).getUserCache().optJSONObject(messageDictionary.optString("UserIDFromEnc"));
                    // Any other message without a proxy shows on the left, still keyed by the
                    // sender's ID; for example, recipient 'u9' with conversation ID 'u7' lands
                    // here.
                    final String cacheKey = messageDictionary.optString("UserIDFromEnc");
                    if (cachedObject != null)
                    {
                        holder.leftNameLabel.setText(cachedObject.optString("FirstName", "") + " " + cachedObject.optString("LastName", ""));

                        //check for imageID
                        if (cachedObject.optString("ImageID", "").length() > 0 && cachedObject.opt("ImageID").getClass().equals(java.lang.String.class)) {
                            // we have an imageID
                            holder.leftMessageImageView.setImageResource(R.drawable.silhouette);

                            //we have an image assigned to the user
                            final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(holder.leftMessageImageView);
                            // Picture fetch for the cached sender on the left, falling back to the
                            // silhouette.
                            new AsyncTask<Void, Void, File>() {
                                @Override
                                protected File doInBackground(Void... params) {
                                    File imageFile = null;
                                    if (cachedObject.opt("ImageID") != null && !cachedObject.optString("ImageID", "null").equalsIgnoreCase("null")) {
                                        imageFile = fsgImageLoader.helpMeGetImageWithID((String) cachedObject.opt("ImageID"));
                                    }
                                    return imageFile;
                                }

                                protected void onPostExecute(File image) {

                                    super.onPostExecute(image);

                                    if (image != null) {

                                        // Figure out what the dimensions of this image
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inJustDecodeBounds = true;
                                        BitmapFactory.decodeFile(image.getAbsolutePath());
                                        int imageHeight = options.outHeight;
                                        int imageWidth = options.outWidth;
                                        String imageType = options.outMimeType;

                                        if (imageViewReference != null) {

                                            // set image in the imageView
                                            ImageView imageToAlter = currentView(imageViewReference, bindToken);
                                            if (imageToAlter != null) {
                                                imageToAlter.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                            }
                                            if (imageToAlter != null) {
                                                imageToAlter.setImageURI(Uri.parse(image.getPath()));
                                            }

                                        }



                                    } else {

                                        if (imageViewReference != null) {
                                            ImageView imageToAlter = currentView(imageViewReference, bindToken);
                                            if (imageToAlter != null) {
                                                imageToAlter.setImageResource(R.drawable.silhouette);
                                            }
                                        }

                                    }


                                }
                            }.execute();
                        }
                        else{
                            if (holder.leftMessageImageView != null)
                            {
                                holder.leftMessageImageView.setImageResource(R.drawable.silhouette);
                            }
                        }

                    }
                    else{
                        //no cached data - we need to retrieve and cache this user
                        // lookup the info for this particular user - launch the thread to lookup this data depending on whether we have an ImageID

                        holder.leftNameLabel.setText("");
                        // The left name and picture are blanked so the recycled row shows nothing
                        // until the lookup completes.
                        holder.leftMessageImageView.setImageResource(0);

                        final WeakReference<TextView> textViewWeakReference = new WeakReference<TextView>(holder.leftNameLabel);
                        final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(holder.leftMessageImageView);
                        // Fetch-and-cache path for the sender, writing to the left widgets under
                        // the same token check.
                        new AsyncTask<Void, Void, String>() {
                            @Override
                            protected String doInBackground(Void... params) {

                                String userContent = fsgImageLoader.getAndCacheUser(tokenID, cacheKey);

                                return userContent;
                            }

                            protected void onPostExecute(String userContent) {

                                super.onPostExecute(userContent);

                                if (textViewWeakReference != null) {
                                    //do something with the retrieved data - update display

                                    final TextView userNameTextView = currentView(textViewWeakReference, bindToken);
                                    final ImageView imageViewMini = currentView(imageViewReference, bindToken);

                                    //convert userContent to jsonObject
                                    JSONObject userDictionary = new JSONObject();
                                    try {
                                        userDictionary = new JSONObject(userContent);
                                    } catch (JSONException e) {

                                    }

                                    if (userDictionary.length() > 0)
                                    {
                                        try {
                                            ((MyApplication)((Activity) context).getApplication()).getUserCache().put(cacheKey, userDictionary);
                                        } catch (JSONException e) {
                                        }

                                        if (userNameTextView != null) {
                                            userNameTextView.setText(userDictionary.optString("FirstName", "") + " " + userDictionary.optString("LastName", ""));
                                        }

                                        //check to see if user has image IDEnc
                                        if (userDictionary.optString("ImageID", "").length() > 0) {
                                            //we have an image assigned to the user
                                            final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(imageViewMini);
                                            final JSONObject tempUserDictionary = userDictionary;
                                            // Picture fetch for the newly cached sender on the
                                            // left; a null file shows the placeholder.
                                            new AsyncTask<Void, Void, File>() {
                                                @Override
                                                protected File doInBackground(Void... params) {

                                                    File returnFileTemp = null;
                                                    returnFileTemp = fsgImageLoader.helpMeGetImageWithID(tempUserDictionary.optString("ImageID", ""));
                                                    return returnFileTemp;
                                                }

                                                protected void onPostExecute(File image) {

                                                    super.onPostExecute(image);

                                                    if (image != null) {

                                                        // Figure out what the dimensions of this image
                                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                                        options.inJustDecodeBounds = true;
                                                        BitmapFactory.decodeFile(image.getAbsolutePath());
                                                        int imageHeight = options.outHeight;
                                                        int imageWidth = options.outWidth;
                                                        String imageType = options.outMimeType;

                                                        if (imageViewReference != null) {
                                                            ImageView imageToAlter = currentView(imageViewReference, bindToken);

                                                            if (imageToAlter != null){
                                                                imageToAlter.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                            }

                                                            if (imageToAlter != null) {
                                                                imageToAlter.setImageURI(Uri.parse(image.getPath()));

                                                            }
                                                        }

                                                    } else {
                                                        if (imageViewReference != null)
                                                        {
                                                            ImageView imageToAllter = currentView(imageViewReference, bindToken);
                                                            if (imageToAllter != null) {
                                                                imageToAllter.setImageResource(R.drawable.placeholder);
                                                            }

                                                        }
                                                    }



                                                }
                                            }.execute();
                                        }
                                        else{
                                            if (imageViewMini != null)
                                            {
                                                imageViewMini.setImageResource(R.drawable.silhouette);
                                            }
                                        }


                                    }
                                    else{

                                        if (userNameTextView != null) {
                                            userNameTextView.setText("New User");
                                        }
                                    }
                                }
                            }
                        }.execute();

                    }





                    // populate message conversation items
                    holder.leftMessageLabel.setText(displayText);

                    // Left bubble visible and right hidden for this last case.
                    holder.leftMessageLabel.setVisibility(View.VISIBLE);
                    holder.leftMessageImageView.setVisibility(View.VISIBLE);
                    holder.leftNameLabel.setVisibility(View.VISIBLE);

                    holder.rightMessageImageView.setVisibility(View.GONE);
                    holder.rightNameLabel.setVisibility(View.GONE);
                    holder.rightMessageLabel.setVisibility(View.GONE);
                }



            }



        }







        // The same row object is returned whether inflated or recycled; tasks started above may
        // still change its widgets later, but only while their token matches.
        return view;
    }

    /**
     * Returns the referenced view only while it is still tagged with the given bind token.
     */
    private static <T extends View> T currentView(WeakReference<T> reference, Object bindToken) {
        // The referent is read once into a local, so the null check and the tag check see the same
        // object even if it is collected in between; a cleared reference gives null.
        T boundView = reference.get();
        // Identity comparison: only the exact token object from the latest getView on this row
        // passes.
        return (boundView != null && boundView.getTag() == bindToken) ? boundView : null;
    }

    /**
     * View holder built once per inflated row and kept as the row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    static class MessagingTableViewCell {
        TextView dateLabel;
        TextView leftNameLabel;
        TextView rightNameLabel;
        TextView leftMessageLabel;
        TextView rightMessageLabel;
        ImageView leftMessageImageView;
        ImageView rightMessageImageView;
        LinearLayout messageView;
    }

    /**
     * Turns a past date into relative text using the device's default locale and time zone.
     * Examples: two hours earlier on the same calendar day gives 'Today 3:05 PM'; three days back
     * gives a weekday and time such as 'Monday 9:15 AM'; older than a week gives short weekday,
     * month, day and time.
     */
    public String formattedDate(Date oldDate) {
        Date now = new Date();
        String dateString = "";

        // Whole seconds between now and the date; integer division drops the remainder, so 1999 ms
        // counts as 1 second. A date in the future gives a negative value and lands in the first
        // branch.
        long diffInSeconds = (now.getTime() - oldDate.getTime())/1000;

        // 86400 seconds is 24 hours. A gap under that can still cross midnight, which the
        // day-number test below catches: 23:00 seen at 01:00 is two hours back but has a different
        // day number, so it reads 'Yesterday 11:00 PM'.
        if (diffInSeconds < 86400) {
            // it is less than one day - return "today" etc
            String nowDayString = new SimpleDateFormat("dd").format(now);
            String oldDayString = new SimpleDateFormat("dd").format(oldDate);

            String oldTimeString = new SimpleDateFormat("h:mm a").format(oldDate);

            // Only the two-digit day of month is compared; inside a 24-hour window, equal numbers
            // mean the same calendar day.
            if (nowDayString.equalsIgnoreCase(oldDayString)) {
                dateString = "Today " + oldTimeString;
            } else {
                dateString = "Yesterday " + oldTimeString;
            }
        } else if (diffInSeconds < 604800) {
            // it is less than a week - we will return the day of the week
            SimpleDateFormat newDateFormat = new SimpleDateFormat("EEEE h:mm a");
            // Reached when the gap is under 604800 seconds, which is 7 × 86400, or seven days;
            // only the full weekday name and time are shown.
            dateString = newDateFormat.format(oldDate);

        } else{
            //It was longer than a week, so we'll return the full date
            SimpleDateFormat newDateFormat = new SimpleDateFormat("EEE, MMM d, h:mm a");
            // Older than a week: the pattern prints short weekday, short month, day number and
            // time with no year, so the same day in different years prints identically.
            dateString = newDateFormat.format(oldDate);
        }

        return dateString;
    }

    /**
     * Returns 1 when the image's width-to-height ratio is within 30% of the view's, and only where
     * the phone_view boolean resource is true; otherwise 0. Example: view 100×100 gives 1.0, image
     * 120×100 gives 1.2, and |1.2 − 1.0| / 1.0 = 0.2 is under 0.3, so a phone layout returns 1; an
     * image 150×100 gives 0.5 and returns 0. The options need outWidth and outHeight filled by an
     * earlier decode.
     */
    public int imageRatioTestingWithImageView(Integer imageViewWidth, Integer imageViewHeight, BitmapFactory.Options imageOptions){
        Integer returnInt = 0;
        Integer imageHeightInt = 0;

        // Figure out what the dimensions of this image were
        Integer imageHeight = imageOptions.outHeight;
        Integer imageWidth = imageOptions.outWidth;

        Float viewRatioF = 1f;
        Float imageRatioF = 1f;
        try{
            viewRatioF = imageViewWidth.floatValue() / imageViewHeight.floatValue();
        } catch (java.lang.ArithmeticException e){

        }
        try {
            imageRatioF = imageWidth.floatValue() / imageHeight.floatValue();
        } catch (java.lang.ArithmeticException e){

        }

        // The difference is relative to the view's ratio: for a 2.0 view, image ratios strictly
        // between 1.4 and 2.6 pass the 0.3 test.
        Float ratio = Math.abs(((imageRatioF - viewRatioF)/viewRatioF));  // Math.abs returns absolute value

        // On layouts where phone_view is false, the test is skipped and the method returns 0
        // whatever the ratio.
        if (context.getResources().getBoolean(R.bool.phone_view) )
        {
            // we are dealing with a smartphone app
            // if ratio is within 30% of imageView's ratio, return 1
            if (ratio < .3f)
            {
                returnInt = 1;
            }
        }

        return returnInt;
    }

    /**
     * Parses text into a JSONObject; on a parse error it prints the stack trace and returns an
     * empty object, so callers cannot tell invalid text from '{}'.
     */
    public JSONObject jsonStringToDictionary(String jsonStringToConvert){
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject = new JSONObject(jsonStringToConvert);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Expects a string like "/Date(1400000000000)/": it reads exactly the 13 characters after the
     * first "(" as milliseconds since the epoch. For that example the "(" is at index 5, so
     * characters 6 to 18 give 1400000000000. A time-zone suffix such as "+0000" after the digits
     * is never read. With no "(" at all, indexOf gives -1, so reading starts at index 0. Fewer
     * than 13 characters after the start, or a non-digit inside the 13, gives null.
     */
    public Date deserializeJsonDateString13(String jsonDateString){
        int start_index = jsonDateString.indexOf("(") + 1;
        try {
            String s = jsonDateString.substring(start_index, start_index + 13);
            // Long.valueOf accepts a leading minus sign, so a minus followed by 12 digits also
            // parses and gives a time before the epoch.
            long date_time = Long.valueOf(s);

            return new Date(date_time);
        } catch (IndexOutOfBoundsException e) {
            return null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Converts a count of seconds into a Date. Shorter text is left-padded with zeros after any
     * minus sign: '12345' becomes '0000012345', read as 12345 seconds, or 12345000 ms, and '-5'
     * becomes '-000000005', or -5000 ms. Longer text is cut to its first 10 characters, so
     * '1234567890123' reads as 1234567890 seconds. Non-digit text or a value beyond int range,
     * such as '9999999999', throws NumberFormatException from parseInt, which is not caught here.
     */
    public Date deserializeJsonDateString10(String jsonDateString){
        // pad with zeros (after any leading minus sign) up to 10 characters
        while (jsonDateString.length() < 10){
            // Each pass adds one zero, inserted after the minus sign when present so the sign
            // stays first; an empty string becomes '0000000000', time zero.
            if (jsonDateString.startsWith("-")){
                String pTemp = jsonDateString.substring(1);
                pTemp = "0" + pTemp;
                jsonDateString = "-" + pTemp;
            } else{
                jsonDateString = "0" + jsonDateString;
            }
        }

        String strDateTemp = jsonDateString.substring(0, 10);
        Integer intTemp = Integer.parseInt(strDateTemp);

        // The cast to long comes before the multiply: in int arithmetic 2147483647 × 1000 would
        // overflow, while as a long it is exactly 2147483647000 ms.
        long dateTime = (long) intTemp * 1000L;

        return new Date(dateTime);
    }


    //end of class
}
