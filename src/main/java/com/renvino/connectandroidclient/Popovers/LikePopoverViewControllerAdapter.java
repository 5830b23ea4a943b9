/*
 * Supplies the rows of a list that shows one person's full name for each entry of a JSON array,
 * where each entry names a user by its "UserIDEncrypted" key. getView looks the user up in the
 * app-wide user cache held by MyApplication. On a miss, it fetches the user on a background task
 * through FSGImageLoader, stores the result in that cache, and fills the label only if the row
 * still belongs to the same key. The other public methods are standalone helpers: they turn server
 * date strings into Date values, render a Date as relative text, and test whether an image's
 * aspect ratio is close to a cell's.
 */
package com.renvino.connectandroidclient.Popovers;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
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

public class LikePopoverViewControllerAdapter extends BaseAdapter {
    /**
     * Entries are read by position and cast to JSONObject in getView, so a non-object entry throws
     * ClassCastException there. The array must be non-null, since getCount calls length() on it.
     */
    private JSONArray menuItems;
    private Context context;
    FSGImageLoader fsgImageLoader;
    /**
     * Passed, together with each user key, to getAndCacheUser when that user is not yet cached.
     */
    String tokenID;

    /**
     * Read only by darkerColorForColor.
     */
    private int colorTheme;

    /**
     * View holder stored as the cell's tag, so a recycled cell skips findViewById; only likeLabel
     * is filled in.
     */
    static class AddLikeStyle{
        View likeView;
        TextView likeLabel;

    }

    /**
     * Replaces the array; getCount, getItem and getView all read whichever array was stored last.
     */
    public void setMenuItems(JSONArray menuItems) {
        this.menuItems = menuItems;
    }

    public LikePopoverViewControllerAdapter(Context context, JSONArray menuItems, int theme, FSGImageLoader fsgImageLoader, String tokenID) {
        this.context = context;
        this.menuItems = menuItems;
        this.colorTheme = theme;
        this. fsgImageLoader = fsgImageLoader;
        this.tokenID = tokenID;
    }

    /**
     * With a single view type, every recycled convertView is a like_table_view_cell, which is why
     * getView can cast its tag to AddLikeStyle without checking.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return menuItems.length();

    }

    @Override
    public Object getItem(int position) {
        // opt returns null for an out-of-range position instead of throwing.
        return menuItems.opt(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    /**
     * Adds 51 to each colour channel, capped at 255, and keeps the alpha; for example red 220,
     * green 100, blue 0 becomes 255, 151, 51.
     */
    private int lighterColorForColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(Color.alpha(color), Math.min(red + 51, 255), Math.min(green + 51, 255), Math.min(blue + 51, 255));
    }
     /**
      * Subtracts 51 from each channel of colorTheme, floored at 0, and keeps its alpha; for
      * example channels 30, 120, 200 become 0, 69, 149.
      */
     private int darkerColorForColor(int color) {
        int red = Color.red(colorTheme);
        int green = Color.green(colorTheme);
        int blue = Color.blue(colorTheme);
        return Color.argb(Color.alpha(colorTheme), (int)Math.max(red-51, 0.0d), (int)Math.max(green-51, 0.0d), (int)Math.max(blue-51, 0.0d));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AddLikeStyle holder;
        // A position with no entry gives null, and the row is then returned without its label
        // being touched.
        JSONObject menuItem = (JSONObject)menuItems.opt(position);
        if (convertView == null) {
            // The context must be an Activity, because both the inflater here and the application
            // cast below rely on it.
            Activity activity = (Activity) context;
            convertView = activity.getLayoutInflater().inflate(R.layout.like_table_view_cell, parent, false);
            holder = new AddLikeStyle();
            holder.likeLabel = (TextView)convertView.findViewById(R.id.likeLabel);
            convertView.setTag(holder);
        } else {
            holder = (AddLikeStyle)convertView.getTag();
        }

        if (menuItem != null) {
            final String cacheKey;
            // Cleared first so that a recycled row does not show the previous user's name while
            // this one loads.
            holder.likeLabel.setText("");
            cacheKey = menuItem.optString("UserIDEncrypted");
            // The tag records which user this label is waiting for. The background task checks it
            // before writing, because by then the view may have been recycled for another row.
            holder.likeLabel.setTag(cacheKey);
            // The cache is a JSONObject keyed by the same user key, shared through MyApplication
            // and filled by the task below.
            JSONObject user = ((MyApplication) ((Activity) context).getApplication()).getUserCache().optJSONObject(cacheKey);
            if (user != null) {
                holder.likeLabel.setText(user.optString("FirstName", "") + " " + user.optString("LastName", ""));
            } else {
                // Fetch the user in the background and fill in the label once it arrives
                final WeakReference<TextView> textViewWeakReference = new WeakReference<TextView>(holder.likeLabel);
                // The weak reference lets the TextView be collected if the list goes away before
                // the fetch ends; a null get() then skips every label update.
                AsyncTask<Void, Void, String> getUserTask = new AsyncTask<Void, Void, String>() {

                    @Override
                    protected String doInBackground(Void... params) {
                       // Runs off the main thread and returns the user as a JSON string, which
                       // onPostExecute parses back on the main thread.
                       return fsgImageLoader.getAndCacheUser(tokenID, cacheKey);
                    }

                    @Override
                    protected void onPostExecute(String userString) {
                        super.onPostExecute(userString);
                        if (textViewWeakReference != null) {
                            TextView cellTextView = textViewWeakReference.get();
                            // Starts empty, so an unparsable response falls through to the "New
                            // User" branch.
                            JSONObject finalUser = new JSONObject();
                            try {
                                finalUser = new JSONObject(userString);
                            } catch (JSONException e) {

                            }
                            if (finalUser.length()>0) {
                                // Cached so that later getView calls for this key read the name
                                // directly instead of starting another task.
                                try {
                                    ((MyApplication) ((Activity) context).getApplication()).getUserCache().put(cacheKey, finalUser);
                                } catch (JSONException e) {
                                }
                                // Written only while the label is still tagged with this key;
                                // otherwise the cell now shows a different user, and the result is
                                // only cached.
                                if (cellTextView != null && cacheKey.equals(cellTextView.getTag())) {
                                    cellTextView.setText(finalUser.optString("FirstName", "") + " " + finalUser.optString("LastName", ""));
                                }
                            } else {
                                if (cellTextView != null && cacheKey.equals(cellTextView.getTag())) {
                                    cellTextView.setText("New User");
                                }
                            }
                        }
                    }
                };
                getUserTask.execute();
            }
        }
        return convertView;
    }


    /**
     * With no "(" in the string, indexOf gives -1 and the first thirteen characters are parsed.
     * Fewer than thirteen characters from that point throws StringIndexOutOfBoundsException, and
     * non-digits throw NumberFormatException.
     */
    public Date deserializeJsonDateString13(String jsonDateString) {
        Date returnDate = null;
        // An empty string gives null. Otherwise the thirteen characters from just after "(" are
        // parsed as milliseconds.
        if (jsonDateString.length()>0) {

            long longTine = Long.parseLong(jsonDateString.substring(jsonDateString.indexOf("(") + 1, jsonDateString.indexOf("(") + 14));
            return new Date(longTine);
        }
        return returnDate;
    }

    public Date deserializeJsonDateString10(String jsonDateString) {
        // Left-pad with zeros (after any minus sign) up to ten digits
        if (jsonDateString.length() < 10) {
            while (jsonDateString.length() < 10) {
                if (jsonDateString.startsWith("-")) {
                    String newString = "0" + jsonDateString.substring(1);
                    jsonDateString = "-" + newString;
                } else {
                    jsonDateString = "0" + jsonDateString;
                }
            }
        }
        // Only the first ten characters are parsed, as seconds, then scaled to milliseconds. For
        // example "-5" pads to "-000000005" and gives Date(-5000); an empty string pads to ten
        // zeros and gives the epoch.
        long longTine = Integer.parseInt(jsonDateString.substring(0, 10));
        Date rday = new Date(longTine * 1000L);
        return rday;
    }

    public String formattedDate(Date currentDate) {
        Date today = new Date();
        // Seconds elapsed from currentDate until now. A future date gives a negative value and so
        // takes the under-a-day branch.
        double ti = (today.getTime() - currentDate.getTime()) / 1000.0;
        String formattedTime = null;
        if (ti < 86400) {
            // Truncates toward zero: 5400 seconds gives "1 hour ago" and 7300 gives "2 hours ago".
            // 90 gives 0 hours, so the minutes branch prints "1 minutes ago".
            int hours = (int)(ti / 3600.0);
            if (hours != 0) {
                if (hours != 1) {
                    formattedTime = hours + " hours ago";
                } else {
                    formattedTime = "1 hour ago";
                }
            } else {
                formattedTime = (long)(ti / 60.0) + " minutes ago";
            }
        } else {
            // A date a day or more ago shows the month name and day of month in the default
            // locale, with no year.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d");
            formattedTime = dateFormat.format(currentDate);
        }
        return formattedTime;
    }

//***** THIS METHOD DETERMINED IF THE IMAGE CAN BE SHOWN AS WIDTH BASED IN CELL BOX
    public int imageRatioTestingWithImageView(Integer viewWidth, Integer viewHeight, BitmapFactory.Options options) {
        Integer showImage = 0;
        Float viewRatio = 0.0f;
        Float imageRatio = 0.0f;
        Float ratioDifference = 0.0f;
        // Only outWidth and outHeight are used, so options decoded with inJustDecodeBounds are
        // enough.
        Integer postHeight1 = options.outHeight;
        Integer postWidth1 = options.outWidth;
        try {
            viewRatio = (float)viewWidth / (float)viewHeight;
        } catch (ArithmeticException e) {
            viewRatio = 1.0f;
        }
        try {
            imageRatio = (float)postWidth1 / (float)postHeight1;
        } catch (ArithmeticException e) {
            imageRatio = 1.0f;
        }
        // Relative gap between the two width-to-height ratios; for example a 300x200 view (1.5)
        // and a 400x300 image (1.333) give about 0.11.
        ratioDifference = Math.abs((viewRatio - imageRatio) / viewRatio);
        // Returns 1 only on layouts where phone_view is true and the gap is under 0.3; every other
        // case returns 0.
        if (context.getResources().getBoolean(R.bool.phone_view) == true) {
            if (ratioDifference < 0.3f) {
                showImage = 1;
            }
        }
        return showImage;
    }

}
