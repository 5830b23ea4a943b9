/*
 * Supplies ListView rows from a JSONArray of post entries, each row showing the post content and a
 * title made of the poster's first and last name plus a relative post time. Names come from the
 * user cache held by MyApplication. On a cache miss, getView shows an empty title, fetches the
 * user on an AsyncTask through FSGImageLoader, stores the reply in that cache, and fills the title
 * only if the label is still bound to the same entry. The remaining helpers parse two date
 * encodings, format relative times and compare aspect ratios.
 */
package com.renvino.connectandroidclient.Popovers;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvino.connectandroidclient.FSG.FSGImageLoader;
import com.renvino.connectandroidclient.FSG.MyApplication;
import com.renvino.connectandroidclient.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentButtonPopoverAttributesViewControllerAdapter extends BaseAdapter {

    /**
     * Each element is read as a JSONObject in getView; a missing element yields null from opt.
     */
    private JSONArray menuItems;
    /**
     * Must be an Activity whose Application is MyApplication, because getView casts both to reach
     * the layout inflater and the user cache.
     */
    private Context context;
    private int colorTheme;
    String tokenID;
    FSGImageLoader fsgImageLoader;


    /**
     * Only swaps the backing array; the ListView redraws after notifyDataSetChanged is called on
     * this adapter.
     */
    public void setMenuItems(JSONArray menuItems) {
        this.menuItems = menuItems;
    }

    public AttachmentButtonPopoverAttributesViewControllerAdapter(Context context, JSONArray menuItems, int colorTheme, FSGImageLoader fsgImageLoader, String tokenID) {
        this.context = context;
        this.menuItems = menuItems;
        this.colorTheme = colorTheme;
        this.fsgImageLoader = fsgImageLoader;
        this.tokenID = tokenID;
    }

    @Override
    public int getCount() {
        return menuItems.length();
    }

    @Override
    public Object getItem(int i) {
        return menuItems.opt(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * Raises each RGB channel of colorTheme by 51, capped at 255, and keeps its alpha; a channel
     * of 230 becomes 255 and one of 100 becomes 151.
     */
    private int lighterColorForColor(int lightenBy){
        int red = Color.red(colorTheme);
        int green = Color.green(colorTheme);
        int blue = Color.blue(colorTheme);
        lightenBy = 51;

        red = Math.min(red + lightenBy, 255);
        green = Math.min(green + lightenBy, 255);
        blue = Math.min(blue + lightenBy, 255);

        return Color.argb(Color.alpha(colorTheme), red, green, blue);
    }

    /**
     * Lowers each RGB channel of colorTheme by 51, floored at 0, and keeps its alpha; a channel of
     * 30 becomes 0 and one of 100 becomes 49.
     */
    private int darkerColorForColor(int darkenBy){

        int red = Color.red(colorTheme);
        int green = Color.green(colorTheme);
        int blue = Color.blue(colorTheme);
        darkenBy = 51;

        red = Math.max(red - darkenBy, 0);
        green = Math.max(green - darkenBy, 0);
        blue = Math.max(blue - darkenBy, 0);

        return Color.argb(Color.alpha(colorTheme), red, green, blue);
    }

    @Override
    public int getViewTypeCount() {
        // One layout for all rows, so any recycled view carries an AddCommentStyle tag that
        // getView can cast back.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, final ViewGroup viewGroup) {
        final AddCommentStyle vs;
        // The date is parsed before menuItem is null-checked; an empty PostDate gives a null date
        // and an empty dateString.
        final JSONObject menuItem = (JSONObject)menuItems.opt(i);
        final Date date = deserializeJsonDateString13(menuItem.optString("PostDate", ""));
        final String dateString = date != null ? formattedDate(date) : "";
        final String cacheKey;
        // A fresh row is inflated and its labels cached in the tag; a recycled row reuses that
        // holder and skips the findViewById lookups.
        if(view == null) {
            LayoutInflater vi = ((Activity)context).getLayoutInflater();
            view = vi.inflate(R.layout.add_comment_table_view_cell, viewGroup, false);
            vs = new AddCommentStyle();
            vs.addCommentTitleLabel = view.findViewById(R.id.addCommentTitleLabel);
            vs.addCommentDetailLabel = view.findViewById(R.id.addCommentDetailLabel);

            view.setTag(vs);

        }
        else {
            vs = (AddCommentStyle) view.getTag();
        }

        if(menuItem != null) {
            vs.addCommentDetailLabel.setText("");
            vs.addCommentTitleLabel.setText("");
            // Tagging the title label with this entry lets the background callback spot a label
            // that has since been recycled for another row.
            vs.addCommentTitleLabel.setTag(menuItem);
            vs.addCommentDetailLabel.setText(menuItem.optString("PostContent", ""));

            cacheKey = menuItem.optString("UserIDEncrypted");
            // Users are cached under their UserIDEncrypted value, so every row by the same poster
            // shares one entry.
            JSONObject cachedUSer = ((MyApplication)((Activity) context).getApplication()).getUserCache().optJSONObject(cacheKey);
            if(cachedUSer != null) {
                if(date != null) {
                    vs.addCommentTitleLabel.setText(cachedUSer.optString("FirstName", "") + " " + cachedUSer.optString("LastName", "") + " - " + dateString);
                }
                else {
                    vs.addCommentTitleLabel.setText(cachedUSer.optString("FirstName", "") + " " + cachedUSer.optString("LastName", ""));
                }

            }
            else {
                // The title is cleared so a recycled row does not show the previous poster's name
                // while the fetch runs.
                vs.addCommentTitleLabel.setText("");
                // The weak reference keeps the pending task from holding the label alive after its
                // row is gone.
                final WeakReference<TextView> textViewWeakReference = new WeakReference<>(vs.addCommentTitleLabel);
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... voids) {
                        return fsgImageLoader.getAndCacheUser(tokenID, cacheKey);
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);
                        if(textViewWeakReference != null) {
                            TextView localTVR = textViewWeakReference.get();
                            // Tags are compared by identity; if the label now belongs to another
                            // entry, localTVR is nulled so no text is written, but the reply is
                            // still cached below.
                            if(localTVR != null && localTVR.getTag() != menuItem) {
                                localTVR = null;
                            }
                            // An empty object stands in when the reply is not valid JSON, which
                            // leads to the "New User" branch.
                            JSONObject userResults = new JSONObject();
                            try {
                                userResults = new JSONObject(s);
                            }
                            catch (JSONException e){

                            }
                            // Only a non-empty reply is stored, so a failed lookup is retried the
                            // next time the row is drawn.
                            if(userResults.length() > 0) {
                                try {
                                    ((MyApplication)((Activity) context).getApplication()).getUserCache().put(cacheKey, userResults);
                                }
                                catch (JSONException e){

                                }
                                if(date != null) {
                                    if(localTVR != null) {
                                        localTVR.setText(userResults.optString("FirstName", "") + " " + userResults.optString("LastName", "") + " - " + dateString);
                                    }
                                }
                                else {
                                    if(localTVR != null) {
                                        localTVR.setText(userResults.optString("FirstName", "") + " " + userResults.optString("LastName", ""));
                                    }
                                }
                            }
                            else {
                                // An empty reply labels the poster "New User", followed by the
                                // relative time when a date exists.
                                if(date != null) {
                                    if(localTVR != null) {
                                        localTVR.setText("New User - " + dateString);
                                    }
                                }
                                else {
                                    if(localTVR != null) {
                                        localTVR.setText("New User");
                                    }
                                }
                            }
                        }
                    }
                }.execute();
            }

        }
        return view;
    }

    //Date Management
    public Date deserializeJsonDateString13(String jsonDateString){
        // Takes the 13 characters after the first "(", read as milliseconds since the epoch; for
        // "/Date(" followed by 13 digits, startIndex is 6 and substring(6, 19) is parsed. Without
        // "(", indexOf gives -1, so the first 13 characters are used. Strings shorter than 13
        // return null.
        int startIndex = jsonDateString.indexOf("(") + 1;
        Long dateLong;

        if(jsonDateString.length() >= 13) {
            dateLong = Long.valueOf(jsonDateString.substring(startIndex, startIndex + 13));
        }
        else {
            return null;
        }

        Date myDate = new Date(dateLong);
        return myDate;
    }

    public Date deserializeJsonDateString10(String jsonDateString){
        // Left-pads with zeros to 10 characters, keeping a leading minus sign in front: "42"
        // becomes "0000000042" and "-5" becomes "-000000005".
        if(jsonDateString.length() < 10){
            while (jsonDateString.length() < 10){
                if(jsonDateString.startsWith("-")) {
                    jsonDateString = "0" + jsonDateString.substring(1);
                    jsonDateString = "-" + jsonDateString;
                }
                else {
                    jsonDateString = "0" + jsonDateString;
                }
            }

        }

        Long dateLong = Long.valueOf(0);
        // The first 10 characters are read as seconds and scaled to milliseconds, so "0000000042"
        // gives 42000 ms; longer strings lose everything after the tenth character.
        dateLong = Long.valueOf(Integer.parseInt(jsonDateString.substring(0, 10)));
        dateLong = dateLong * 1000;

        Date myDate = new Date(dateLong);
        return myDate;
    }

    /**
     * Under 24 hours old gives a relative text; otherwise the month name and day in the default
     * locale.
     */
    public String formattedDate(Date myDate){
        Date currentDate = new Date();
        double timeDiffDouble = currentDate.getTime() - myDate.getTime();
        double nsTimeIntervalMilli = 3600000;
        double nsTimeIntervalsUntilOneDay = 86400000;
        if(timeDiffDouble < nsTimeIntervalsUntilOneDay) {
            // Hours are truncated; a post 90 minutes old gives 1 and "1 hour ago", and one 5.9
            // hours old gives "5 hours ago".
            int hoursLeftBitForNow = (int)(timeDiffDouble / nsTimeIntervalMilli);
            if(hoursLeftBitForNow == 0){
                // Within the first hour minutes are truncated too, so 90 seconds gives "1 minutes
                // ago".
                long minutesLeft = (long)( (timeDiffDouble / 60.0) / 1000);
                String formattedDateString = minutesLeft + " minutes ago";
                return formattedDateString;
            }
            else if(hoursLeftBitForNow == 1){
                return "1 hour ago";
            }
            else {
                String formattedDateString = hoursLeftBitForNow + " hours ago";
                return formattedDateString;
            }

        }
        else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM d");
            String formattedDateString = simpleDateFormat.format(myDate);
            return formattedDateString;
        }
    }

    /**
     * Returns 1 only on phone layouts when the bitmap's width/height ratio is within 30% of the
     * requested ratio, else 0; outWidth and outHeight come from BitmapFactory.Options, as filled
     * by a decode.
     */
    public int imageRatioTestingWithImageView(Integer widthRatio, Integer heightRatio,  BitmapFactory.Options imageOptions){
        Float imageViewRatio;
        Float bitmapRatio;
        Integer bitmapHeight;
        Integer bitmapWidth;
        bitmapHeight = imageOptions.outHeight;
        bitmapWidth = imageOptions.outWidth;
        imageViewRatio = 1.0f;
        try {
            imageViewRatio = widthRatio.floatValue() / heightRatio.floatValue();
        }
        catch (ArithmeticException e){
            imageViewRatio = 1.0f;
        }

        bitmapRatio = 1.0f;
        try {
            bitmapRatio = bitmapWidth.floatValue() / bitmapHeight.floatValue();
        }
        catch (ArithmeticException e){
            bitmapRatio = 1.0f;
        }

        // The gap is relative to the requested ratio; for 4:3 (1.333) and a 1000x800 bitmap
        // (1.25), it is 0.0625, so a phone returns 1.
        Float percentDifferenceInRatio = Math.abs((imageViewRatio - bitmapRatio) / imageViewRatio);
        if(this.context.getResources().getBoolean(R.bool.phone_view)){
            if(percentDifferenceInRatio < 0.3f){
                return 1;
            }
            else {
                return 0;
            }

        }
        else{
            return 0;
        }
    }

    /**
     * Row view holder stored in each row's tag so recycled rows can reach their labels without
     * searching the view tree.
     */
    static class AddCommentStyle {
        View addCommentView;
        TextView addCommentTitleLabel;
        TextView addCommentDetailLabel;
    }

}
