/*
 * Binds a JSONArray of message objects to list rows, placing a message on the right when its
 * "UserIDEncrypted" equals userIDEnc (ignoring case) and on the left otherwise. getView reuses a
 * holder of child views kept in the row's tag, fills the date through deserializeJsonDateString13
 * and formattedDate, and looks the sender up in the application's shared user cache. A cached
 * sender needs only an avatar fetch through fsgImageLoader on an AsyncTask. An uncached sender is
 * first fetched with getAndCacheUser, stored in that cache and named, then a nested task loads the
 * avatar. Weak references keep pending tasks from holding rows, and on the left side the name
 * label's tag, checked by isBoundTo, stops late results from landing on a row rebound to another
 * sender.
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
import android.view.LayoutInflater;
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
 * Extends the BaseAdapter class
 *
 */
public class GroupMessagingViewControllerAdapter extends BaseAdapter {

    /**
     * Cast to Activity in getView, both for the layout inflater and for the MyApplication that
     * owns the user cache, so it must be an Activity of that application.
     */
    private Context context;
    /**
     * Each entry is read as a JSONObject; getCount and getView both index into this array, so the
     * setter swaps the data that later binds see.
     */
    private JSONArray blogObjectsMutableArray;
    /**
     * Compared with equalsIgnoreCase against each message's sender id to choose the right-hand
     * layout, so it must not be null when getView runs.
     */
    private String userIDEnc;
    /**
     * Passed to getAndCacheUser only when a sender is missing from the shared user cache.
     */
    private String tokenID;

    /**
     * Called from AsyncTask background threads for both user lookups and avatar file fetches.
     */
    private FSGImageLoader fsgImageLoader;


    /**
     * No null check here; a null array makes the next getCount throw.
     */
    public void setBlogObjectsMutableArray(JSONArray blogObjectsMutableArray) {
        this.blogObjectsMutableArray = blogObjectsMutableArray;
    }

    /**
     * Only rows bound after this call use the new value to pick their side.
     */
    public void setUserIDEnc(String userIDEnc) {
        this.userIDEnc = userIDEnc;
    }

    public void setFsgImageLoader(FSGImageLoader fsgImageLoader) {
        this.fsgImageLoader = fsgImageLoader;
    }

    /**
     * Stores its arguments as given; none is checked for null.
     */
    public GroupMessagingViewControllerAdapter(
            final Context context,
            final JSONArray blogObjectsMutableArray, final FSGImageLoader fsgImageLoader, final String tokenID,
            final String userIDEncrypted) {
        this.context=context;
        this.blogObjectsMutableArray = blogObjectsMutableArray;
        this.userIDEnc=userIDEncrypted;
        this.fsgImageLoader = fsgImageLoader;
        this.tokenID = tokenID;
    }
 
    @Override
    public int getCount() {
        return blogObjectsMutableArray.length();
    }
 
    @Override
    public Object getItem(int position) {
        // opt returns null for a position outside the array instead of throwing.
        return blogObjectsMutableArray.opt(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell messages apart.
        return 0;
    }
    
    /**
     * One view type means a recycled row may be rebound to either side, which is why getView sets
     * the visibility of both sides on every bind.
     */
    @Override
    public int getItemViewType(int position) {

        return 0;
    }
    
    @Override
    public int getViewTypeCount() {

        return 1;
    }
    
    @Override
    public View getView(int position, final View convertView, final ViewGroup parent) {
        View v=convertView;
        MessagingTableViewCell cell;
        // Children are looked up and the bubbles tinted only when a fresh row is inflated;
        // recycled rows keep both from their first bind.
        if (v == null) {
            // Throws ClassCastException if the adapter was built with a non-Activity context.
            LayoutInflater inflater=((android.app.Activity)context).getLayoutInflater();
            v=inflater.inflate(R.layout.messaging_table_view_cell, parent,false);

            cell = new MessagingTableViewCell();

            cell.messageView = (LinearLayout) v.findViewById(R.id.messageView);
            cell.dateLabel = (TextView) v.findViewById(R.id.dateLabel);
            cell.rightMessageLabel = (TextView) v.findViewById(R.id.rightMessageLabel);
            cell.leftMessageLabel = (TextView) v.findViewById(R.id.leftMessageLabel);

            cell.leftMessageImageView = (ImageView) v.findViewById(R.id.leftMessageImageView);
            cell.rightMessageImageView = (ImageView) v.findViewById(R.id.rightMessageImageView);
            cell.leftNameLabel = (TextView) v.findViewById(R.id.leftNameLabel);
            cell.rightNameLabel = (TextView) v.findViewById(R.id.rightNameLabel);

            // Right bubbles (own messages) and left bubbles get different fill colors by
            // recoloring the layer with id shape_id inside each label's LayerDrawable background.
            GradientDrawable removeGroup = (GradientDrawable) ((LayerDrawable) cell.rightMessageLabel.getBackground()).findDrawableByLayerId(R.id.shape_id);
            removeGroup.setColor(Color.parseColor("#a0b6e7"));
            GradientDrawable addGroup = (GradientDrawable) ((LayerDrawable) cell.leftMessageLabel.getBackground()).findDrawableByLayerId(R.id.shape_id);
            addGroup.setColor(Color.parseColor("#f0f0f0"));

            // Storing the holder as the tag lets the else branch skip every findViewById on reuse.
            v.setTag(cell);

        } else {

            cell = (MessagingTableViewCell) v.getTag();
        }


        // Each entry must be a JSONObject; a non-object entry throws ClassCastException here, and
        // a null one fails at the next optString.
        JSONObject dictionary = (JSONObject) blogObjectsMutableArray.opt(position);

        // optString gives "" for a missing key, and the empty case must still clear the label
        // because a recycled row would otherwise keep the previous message's date.
        String date = dictionary.optString("PostDate");
        if (date.length() > 0){
            // The 13 characters after the first "(" are read as epoch milliseconds, then turned
            // into a relative label.
            String formatDate = formattedDate(deserializeJsonDateString13(date));
            cell.dateLabel.setText(formatDate);
        }
        else{
            cell.dateLabel.setText("");
        }

        String messageString = dictionary.optString("PostTitle","");
        // The sender id serves both to choose the side and as the key into the shared user cache.
        final String cacheKey = dictionary.optString("UserIDEncrypted");
        // optJSONObject returns null when the sender is not cached, which selects the
        // fetch-and-cache path below.
        final JSONObject cachedObject = ((MyApplication) ((android.app.Activity) context).getApplication()).getUserCache().optJSONObject(cacheKey);


        // Own messages take the right-hand views; everyone else's take the left.
        if (userIDEnc.equalsIgnoreCase(cacheKey)){

            if (cachedObject != null){

                // Missing name parts become empty strings, so a FirstName of "Ann" with no
                // LastName shows "Ann ".
                String name = cachedObject.optString("FirstName","") + " " + cachedObject.optString("LastName","");
                cell.rightNameLabel.setText(name);
                // Weak so that a pending fetch does not keep a scrolled-away row alive.
                final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(cell.rightMessageImageView);
                new AsyncTask<Void, Void, File>(){

                    @Override
                    protected File doInBackground(Void... voids) {

                        // A missing key gives null from opt, while an explicit JSON null gives
                        // optString "null", so both cases skip the fetch; a literal "null" string
                        // is skipped too.
                        if (cachedObject.opt("ImageID") != null && !cachedObject.optString("ImageID","null").equalsIgnoreCase("null") ){
                            // The cast requires ImageID to be stored as a JSON string; a number
                            // there throws ClassCastException on the background thread.
                            return fsgImageLoader.helpMeGetImageWithID((String) cachedObject.opt("ImageID"));
                        }
                        else{
                            return null;
                        }
                    }


                    @Override
                    protected void onPostExecute(File result) {
                        super.onPostExecute(result);
                        // A null file means no usable ImageID or a failed fetch, both shown as the
                        // silhouette.
                        if (result != null){
                            BitmapFactory.Options resultOptions = new BitmapFactory.Options();
                            resultOptions.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(result.getAbsolutePath());

                            int mImageHeight = resultOptions.outHeight;
                            int mImageWidth = resultOptions.outWidth;
                            String imageType = resultOptions.outMimeType;

                            if (imageViewReference != null) {
                                final ImageView imageView = imageViewReference.get();
                                if (imageView != null) {
                                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                }

                                if (imageView != null) {
                                    // The file path is handed to the view as a URI, so decoding
                                    // happens in the ImageView on the main thread.
                                    imageView.setImageURI(Uri.parse(result.getPath()));
                                }
                            }
                        }
                        else{
                            if (imageViewReference.get() != null) {
                                imageViewReference.get().setImageResource(R.drawable.silhouette);
                            }
                        }
                    }
                }.execute();

            }
            else{
                // The sender is not cached, so a user lookup must come before any name or avatar
                // can be shown.
                final WeakReference<TextView> textViewWeakReference = new WeakReference<TextView>(cell.rightNameLabel);
                final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(cell.rightMessageImageView);

                new AsyncTask<Void, Void, String>(){

                    @Override
                    protected String doInBackground(Void... voids) {

                        // Runs off the main thread; its string result is parsed as JSON in
                        // onPostExecute.
                        return fsgImageLoader.getAndCacheUser(tokenID,cacheKey);
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);

                        if (textViewWeakReference != null){

                            // Either view may already be collected, so each is null-checked before
                            // use.
                            final TextView textView = textViewWeakReference.get();
                            final ImageView imageView = imageViewReference.get();

                            // Starting from an empty object means an unparseable result leaves
                            // length 0 and the row falls through to "New User".
                            JSONObject userDictionary = new JSONObject();

                            try {
                                userDictionary = new JSONObject(result);
                            } catch (final JSONException e) {
                            }

                            // A non-empty user is written to the shared cache, so later binds of
                            // the same sender take the cached path and skip this lookup.
                            if (userDictionary.length() > 0){
                                try {
                                    ((MyApplication) ((android.app.Activity) context).getApplication()).getUserCache().put(cacheKey, userDictionary);
                                } catch (final JSONException e) {
                                }

                                if (textView != null){
                                    String name = userDictionary.optString("FirstName","") + " " + userDictionary.optString("LastName","");
                                    textView.setText(name);
                                }

                                // isNull is true for a missing key and for JSON null; an empty
                                // string is also rejected before any image fetch.
                                if (!userDictionary.isNull("ImageID") && userDictionary.optString("ImageID").length() > 0){

                                    final WeakReference<ImageView> userImageReference = new WeakReference<ImageView>(imageView);
                                    // Copied into a final local so the nested task can read it.
                                    final JSONObject tempUserDictionary = userDictionary;
                                    new AsyncTask<Void, Void, File>(){

                                        @Override
                                        protected File doInBackground(Void... voids) {

                                            // Only a present, non-empty ImageID reaches the
                                            // loader.
                                            return fsgImageLoader.helpMeGetImageWithID(tempUserDictionary.optString("ImageID",""));
                                        }

                                        @Override
                                        protected void onPostExecute(File result) {
                                            super.onPostExecute(result);
                                            if (result != null){
                                                BitmapFactory.Options resultOptions = new BitmapFactory.Options();
                                                resultOptions.inJustDecodeBounds = true;
                                                BitmapFactory.decodeFile(result.getAbsolutePath());

                                                int mImageHeight = resultOptions.outHeight;
                                                int mImageWidth = resultOptions.outWidth;
                                                String imageType = resultOptions.outMimeType;

                                                if (userImageReference != null) {
                                                    final ImageView imageView = userImageReference.get();
                                                    if (imageView != null) {
                                                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                    }

                                                    if (imageView != null) {
                                                        imageView.setImageURI(Uri.parse(result.getPath()));

                                                    }
                                                }
                                            }
                                            else{
                                                if (userImageReference.get() != null) {
                                                    // A failed fetch for a known ImageID shows the
                                                    // placeholder, while a user with no ImageID gets the
                                                    // silhouette below.
                                                    userImageReference.get().setImageResource(R.drawable.placeholder);
                                                }
                                            }
                                        }
                                    }.execute();
                                }
                                else{
                                    if (imageView != null){
                                        imageView.setImageResource(R.drawable.silhouette);
                                    }
                                }


                            }
                            else{
                                if (textView != null){
                                    // Reached when the lookup returned nothing parseable or an
                                    // empty object.
                                    textView.setText("New User");
                                }
                            }

                        }
                    }
                }.execute();
            }

            // Left views are hidden and right views shown on every bind, since the row may last
            // have been a left-side message.
            cell.leftMessageLabel.setVisibility(View.GONE);
            cell.leftNameLabel.setVisibility(View.GONE);
            cell.leftMessageImageView.setVisibility(View.GONE);

            cell.rightMessageLabel.setText(messageString);
            cell.rightMessageLabel.setVisibility(View.VISIBLE);
            cell.rightMessageImageView.setVisibility(View.VISIBLE);
            cell.rightNameLabel.setVisibility(View.VISIBLE);

        }
        else{
            // The tag records which sender this row currently shows; isBoundTo compares against it
            // when late results arrive.
            cell.leftNameLabel.setTag(cacheKey);

            if (cachedObject != null){

                String name = cachedObject.optString("FirstName","") + " " + cachedObject.optString("LastName","");
                cell.leftNameLabel.setText(name);

                // Weak so that a pending avatar fetch does not keep a scrolled-away row alive.
                final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(cell.leftMessageImageView);

                new AsyncTask<Void, Void, File>(){

                    @Override
                    protected File doInBackground(Void... voids) {

                        // Same rule as the right side: a missing ImageID, a JSON null or the
                        // string "null" skips the fetch and yields the silhouette.
                        if (cachedObject.opt("ImageID") != null && !cachedObject.optString("ImageID","null").equalsIgnoreCase("null")){
                            return fsgImageLoader.helpMeGetImageWithID((String) cachedObject.opt("ImageID"));
                        }
                        else{
                            return null;
                        }
                    }


                    @Override
                    protected void onPostExecute(File result) {
                        super.onPostExecute(result);

                        if (result != null){
                            BitmapFactory.Options resultOptions = new BitmapFactory.Options();
                            resultOptions.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(result.getAbsolutePath());

                            int mImageHeight = resultOptions.outHeight;
                            int mImageWidth = resultOptions.outWidth;
                            String imageType = resultOptions.outMimeType;

                            if (imageViewReference != null) {
                                final ImageView imageView = imageViewReference.get();
                                if (imageView != null) {
                                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                }

                                if (imageView != null) {
                                    imageView.setImageURI(Uri.parse(result.getPath()));
                                }
                            }
                        }
                        else{
                            if (imageViewReference.get() != null) {
                                imageViewReference.get().setImageResource(R.drawable.silhouette);
                            }
                        }
                    }
                }.execute();

            }
            else{
                final WeakReference<TextView> textViewWeakReference = new WeakReference<TextView>(cell.leftNameLabel);
                final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(cell.leftMessageImageView);

                // Fetches the uncached sender; the result is applied only if the row still shows
                // that sender.
                new AsyncTask<Void, Void, String>(){

                    @Override
                    protected String doInBackground(Void... voids) {

                        return fsgImageLoader.getAndCacheUser(tokenID,cacheKey);
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);
                        if (textViewWeakReference != null){

                            // If the row was rebound to another sender while the lookup ran, both
                            // views are treated as absent, so nothing is drawn, yet the user is
                            // still cached below.
                            final boolean current = isBoundTo(textViewWeakReference, cacheKey);
                            final TextView textView = current ? textViewWeakReference.get() : null;
                            final ImageView imageView = current ? imageViewReference.get() : null;

                            JSONObject userDictionary = new JSONObject();

                            try {
                                userDictionary = new JSONObject(result);
                            } catch (final JSONException e) {
                            }
                            if (userDictionary.length() > 0){

                                try {
                                    ((MyApplication) ((android.app.Activity) context).getApplication()).getUserCache().put(cacheKey, userDictionary);
                                } catch (final JSONException e) {
                                }

                                if (textView != null){
                                    String name = userDictionary.optString("FirstName","") + " " + userDictionary.optString("LastName","");
                                    textView.setText(name);
                                }

                                // Only a present, non-empty ImageID starts the avatar fetch;
                                // otherwise the silhouette is set.
                                if (!userDictionary.isNull("ImageID") && userDictionary.optString("ImageID").length() > 0){
                                    // When the row was no longer current this wraps null, so the
                                    // nested task sets nothing.
                                    final WeakReference<ImageView> userImageReference = new WeakReference<ImageView>(imageView);
                                    final JSONObject tempUserDictionary = userDictionary;

                                    new AsyncTask<Void, Void, File>(){

                                        @Override
                                        protected File doInBackground(Void... voids) {

                                            return fsgImageLoader.helpMeGetImageWithID(tempUserDictionary.optString("ImageID",""));
                                        }

                                        @Override
                                        protected void onPostExecute(File result) {
                                            super.onPostExecute(result);
                                            if (result != null){
                                                BitmapFactory.Options resultOptions = new BitmapFactory.Options();
                                                resultOptions.inJustDecodeBounds = true;
                                                BitmapFactory.decodeFile(result.getAbsolutePath());

                                                int mImageHeight = resultOptions.outHeight;
                                                int mImageWidth = resultOptions.outWidth;
                                                String imageType = resultOptions.outMimeType;

                                                if (userImageReference != null) {
                                                    final ImageView imageView = userImageReference.get();
                                                    if (imageView != null) {
                                                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                    }

                                                    // The binding is checked again because the row may
                                                    // have been rebound during the second fetch, even if
                                                    // it was current when the user arrived.
                                                    if (imageView != null && isBoundTo(textViewWeakReference, cacheKey)) {
                                                        imageView.setImageURI(Uri.parse(result.getPath()));
                                                    }
                                                }
                                            }
                                            else{
                                                // The placeholder is applied only if the row still
                                                // belongs to this sender, for the same reason.
                                                if (userImageReference.get() != null && isBoundTo(textViewWeakReference, cacheKey)) {
                                                    userImageReference.get().setImageResource(R.drawable.placeholder);
                                                }
                                            }
                                        }
                                    }.execute();
                                }
                                else{
                                    if (imageView != null){
                                        imageView.setImageResource(R.drawable.silhouette);
                                    }
                                }
                            }
                            else{
                                if (textView != null){
                                    textView.setText("New User");
                                }
                            }
                        }
                    }
                }.execute();
            }

            // Mirrors the right-side toggling so a recycled row shows only the left views.
            cell.leftMessageLabel.setVisibility(View.VISIBLE);
            cell.leftNameLabel.setVisibility(View.VISIBLE);
            cell.leftMessageImageView.setVisibility(View.VISIBLE);

            cell.leftMessageLabel.setText(messageString);
            cell.rightMessageLabel.setVisibility(View.GONE);
            cell.rightMessageImageView.setVisibility(View.GONE);
            cell.rightNameLabel.setVisibility(View.GONE);
        }


        return v;
    }

    /**
     * Picks a label by seconds elapsed: under 86,400 it compares only the day-of-month, giving
     * "Today h:mm a" when it matches and "Yesterday h:mm a" otherwise; under 604,800 (seven days)
     * it gives the full weekday and time; beyond that an abbreviated weekday, month and day with
     * time. For example 259,200 seconds (three days) takes the weekday branch. A future date gives
     * a negative difference and lands in the first branch.
     */
    public String formattedDate(Date date){

        Date today = new Date();
        // Milliseconds are divided down to whole seconds before the comparisons.
        long diff = (today.getTime() - date.getTime()) / 1000;
        if (diff < 24 * 60 * 60) {
            String todayDateFormatString = new SimpleDateFormat("dd").format(today);
            String dateString = new SimpleDateFormat("dd").format(date);
            String timeFormatString;
            timeFormatString = new SimpleDateFormat("h:mm a").format(date);
            // Only the day-of-month number is compared, so a message 23 hours old from before
            // midnight reads "Yesterday".
            if (todayDateFormatString.equalsIgnoreCase(dateString)){
                String returnMessage = ("Today " + timeFormatString);
                return returnMessage;
            }
            else{
                String returnMessage = ("Yesterday " + timeFormatString);
                return returnMessage;
            }
        }
        else if (diff < 7 * 24 * 60 * 60) {
            String dateFormat = "EEEE h:mm a";
            String dateString = new SimpleDateFormat(dateFormat).format(date);
            return dateString;
        } else {
            String dateFormat = "EEE, MMM d, h:mm a";
            String dateString = new SimpleDateFormat(dateFormat).format(date);
            return dateString;
        }
    }

    /**
     * Returns 1 when the image's outWidth/outHeight ratio is within 30% of the target width/height
     * ratio, measured relative to the target, and the phone_view resource is true; otherwise
     * returns 0.
     */
    public int imageRatioTestingWithImageView(Integer width, Integer height,BitmapFactory.Options resultOptions){

        Integer returnInt = 0;
        Float tempFloat = 0f;
        float imageSize = 1.0f;

        Integer mImageHeight = resultOptions.outHeight;
        Integer mImageWidth = resultOptions.outWidth;

        float imageRatio;
        try
        {
            imageRatio = Float.valueOf(width) / Float.valueOf(height);
        }
        catch(ArithmeticException e)
        {
            imageRatio = 1.0f;
        }


        try
        {
            tempFloat = Float.valueOf(mImageWidth) / Float.valueOf(mImageHeight);
            imageSize = tempFloat;
        }
        catch(ArithmeticException e)
        {
            imageSize = 1.0f;
        }

        // Worked example: a 400x300 target has ratio 1.333; a 640x480 image gives a difference of
        // 0 and passes, while a 300x400 image (0.75) gives |1.333 - 0.75| / 1.333 = 0.4375 and
        // fails.
        tempFloat = (imageRatio - imageSize) / imageRatio;

        tempFloat = Math.abs(tempFloat);

        boolean boolTesting = false;


        // Only the phone layout accepts a near match; other layouts never do
        if (context.getResources().getBoolean(R.bool.phone_view))
        {
            if (tempFloat < .30f)
            {
                boolTesting = true;
            }
            else
            {
                boolTesting = false;
            }
        }


        if (boolTesting == true)
        {
            returnInt = 1;
        }

        return returnInt;
    }

    /**
     * Never throws for bad input: a parse failure prints the stack trace and returns an empty
     * JSONObject.
     */
    public JSONObject jsonStringToDictionary(String jsonString) {
        JSONObject dictionary = new JSONObject();
        try {
            dictionary = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dictionary;
    }

    /**
     * Expects at least 13 characters after the first "("; for "/Date(1234567890123+0000)/" the
     * index is 6 and "1234567890123" is parsed as milliseconds, with any suffix ignored. Without
     * "(" parsing starts at index 0, and fewer than 13 characters throws
     * StringIndexOutOfBoundsException.
     */
    public Date deserializeJsonDateString13(String jsonDateString) {
        int i = jsonDateString.indexOf("(") + 1;
        Date timestamp = new Date(Long.valueOf(jsonDateString.substring(i, i + 13)));
        return timestamp;

    }
    /**
     * Left-pads with zeros to 10 characters, keeping a leading minus in front, then reads the
     * first 10 characters as seconds. "12345" becomes "0000012345", which is 12,345,000
     * milliseconds; "-42" becomes "-000000042", which is -42,000 milliseconds. A 13-digit
     * millisecond string is cut to its first 10 digits, which equals dividing it by 1000.
     */
    public Date deserializeJsonDateString10(String jsonDateString) {
        String firstchar = "";
        if(jsonDateString.length() < 10)
        {
            while(jsonDateString.length() < 10)
            {
                if(jsonDateString.startsWith("-"))
                {
                    firstchar = jsonDateString.substring(1);
                    jsonDateString = "0"+firstchar;
                    jsonDateString = ("-"+jsonDateString);
                }else {
                    jsonDateString = ("0" + jsonDateString);
                }
            }
        }
        int number = Integer.parseInt(jsonDateString.substring(0, 10));
        // Widening to long before multiplying prevents int overflow, since 1,234,567,890 seconds
        // times 1000 exceeds the int range.
        Date timestamp = new Date((long)number * 1000);
        return timestamp;

    }

    /**
     * True only while the label is still alive and its tag equals the sender key set at bind time;
     * a collected label or a row rebound to another sender gives false.
     */
    private static boolean isBoundTo(WeakReference<TextView> ref, String key) {
        TextView t = ref.get();
        return t != null && key.equals(t.getTag());
    }

    /**
     * Holds the child views found once at inflation so rebinding a recycled row avoids repeated
     * lookups.
     */
    static class MessagingTableViewCell {
        TextView dateLabel;

        TextView leftMessageLabel;
        ImageView leftMessageImageView;
        TextView leftNameLabel;

        TextView rightMessageLabel;
        ImageView rightMessageImageView;
        TextView rightNameLabel;

        LinearLayout messageView;
    }

}
