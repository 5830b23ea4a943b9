/*
 * Supplies one GridView cell per comment in a JSONArray, showing the comment text and a title made
 * of the author's name and a relative date. The author name comes from the application-wide user
 * cache, keyed by UserIDEncrypted. On a cache miss an AsyncTask asks FSGImageLoader for the user,
 * stores the result in the cache and fills the label if that label still shows the same comment.
 * The activity replaces the list through setMenuItems and then calls notifyDataSetChanged.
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

public class AddCommentPopoverViewControllerAdapter extends BaseAdapter {

    private JSONArray menuItems;
    private Context context;
    private int colorTheme;
    FSGImageLoader fsgImageLoader;
    String tokenID;

    /**
     * This only swaps the reference. The caller must call notifyDataSetChanged for the GridView to
     * redraw.
     */
    public void setMenuItems(JSONArray newItems) {
        menuItems = newItems;
    }

    public AddCommentPopoverViewControllerAdapter(Context context, JSONArray menuItems, int colorTheme, FSGImageLoader fsgImageLoaderM, String tokenIDM) {
        this.context = context;
        this.menuItems = menuItems;
        this.colorTheme = colorTheme;
        this.fsgImageLoader = fsgImageLoaderM;
        this.tokenID = tokenIDM;
    }

    @Override
    public int getCount() {
        return this.menuItems.length();
    }

    @Override
    public Object getItem(int position) {
        return this.menuItems.opt(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Ignores its argument and lightens the colorTheme field by adding 51 to each of red, green
     * and blue, capped at 255, keeping alpha. Example: 0xFF3366CC becomes red 51→102, green
     * 102→153 and blue 204→255.
     */
    private int lighterColorForColor(int color) {
        int red = Color.red(colorTheme);
        int blue = Color.blue(colorTheme);
        int green = Color.green(colorTheme);
        int alpha = Color.alpha(colorTheme);
        int r = Math.min(red + 51, 255);
        int g = Math.min(green + 51, 255);
        int b = Math.min(blue + 51, 255);

        // Or convert to hsv and inc / dec
        int lighterColor = Color.argb(alpha, r, g, b);
        return lighterColor;
    }

    /**
     * This is the mirror of lighterColorForColor: it subtracts 51 from each channel of colorTheme,
     * with a floor of 0, and keeps alpha.
     */
    private int darkerColorForColor(int color) {
        int red = Color.red(colorTheme);
        int blue = Color.blue(colorTheme);
        int green = Color.green(colorTheme);
        int alpha = Color.alpha(colorTheme);
        double r = Math.max(red - 51, 0);
        double g = Math.max(green - 51, 0);
        double b = Math.max(blue - 51, 0);
        int darkerColor = Color.argb(alpha, (int) r, (int) g, (int) b);
        return darkerColor;
    }

    /**
     * This view holder is stored as the cell's tag, so recycled cells skip the findViewById
     * lookups.
     */
    static class AddCommentStyle {
        View addCommentView;
        TextView addCommentTitleLabel;
        TextView addCommentDetailLabel;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final JSONObject chosenMenuItem = (JSONObject) menuItems.opt(position);

        // A missing PostDate becomes "", which deserializeJsonDateString13 turns into null. The
        // title then has no " - date" suffix.
        final Date tempDate = deserializeJsonDateString13(chosenMenuItem.optString("PostDate", ""));
        String dateString = tempDate != null ? formattedDate(tempDate) : "";

        AddCommentStyle addCommentStyle;

        if (convertView == null) {

            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.add_comment_table_view_cell, parent, false);

            addCommentStyle = new AddCommentStyle();

            addCommentStyle.addCommentTitleLabel = (TextView) convertView.findViewById(R.id.addCommentTitleLabel);
            addCommentStyle.addCommentDetailLabel = (TextView) convertView.findViewById(R.id.addCommentDetailLabel);

            convertView.setTag(addCommentStyle);

        } else {
            addCommentStyle = (AddCommentStyle) convertView.getTag();
        }

        if (chosenMenuItem != null) {
            addCommentStyle.addCommentDetailLabel.setText("");
            addCommentStyle.addCommentTitleLabel.setText("");
            // The label is tagged with the row's JSON object. The AsyncTask below compares this
            // tag to decide whether a recycled label now belongs to another row.
            addCommentStyle.addCommentTitleLabel.setTag(chosenMenuItem);

            addCommentStyle.addCommentDetailLabel.setText(chosenMenuItem.optString("PostContent", ""));

            final String cacheKey = chosenMenuItem.optString("UserIDEncrypted");

            // check the cache for the user
            JSONObject userCacheApp = ((MyApplication) ((Activity) context).getApplication()).getUserCache();
            JSONObject cachedUser = userCacheApp.optJSONObject(cacheKey);

            // A cache hit fills the title straight away. A miss clears it and starts a background
            // lookup.
            if (cachedUser != null) {  // if the key is in the cache use it


                if (tempDate != null) {
                    addCommentStyle.addCommentTitleLabel.setText(cachedUser.optString("FirstName", "") + " " + cachedUser.optString("LastName", "") + " - " + dateString);
                } else {
                    addCommentStyle.addCommentTitleLabel.setText(cachedUser.optString("FirstName", "") + " " + cachedUser.optString("LastName", ""));
                }
            } else {  // if the key is not in the cache fetch the user

                addCommentStyle.addCommentTitleLabel.setText("");

                final WeakReference<TextView> titleRef = new WeakReference<TextView>(addCommentStyle.addCommentTitleLabel);

                //Kick off async -- the label is only held through a weak reference
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... voids) {
                        //Other thread, get the user and save to cache
                        String name = fsgImageLoader.getAndCacheUser(tokenID, cacheKey);
                        return name;
                    }

                    @Override
                    protected void onPostExecute(String item) {
                        super.onPostExecute(item);
                        // If the label was recycled for another row, only the cache is updated and
                        // no text is set. A reply that does not parse as a non-empty JSON object
                        // shows "New User" instead of a name.
                        if (titleRef != null) {
                            TextView view = titleRef.get();
                            if (view != null && view.getTag() != chosenMenuItem) {
                                view = null;
                            }

                            JSONObject tempUserCacheInner = new JSONObject();
                            try {
                                tempUserCacheInner = new JSONObject(item);
                            } catch (JSONException e) {
                            }

                            if (tempUserCacheInner.length() > 0) {
                                try {
                                    JSONObject userCacheApp = ((MyApplication) ((Activity) context).getApplication()).getUserCache();
                                    // Storing the user here lets later getView calls for the same
                                    // UserIDEncrypted take the cache-hit path.
                                    userCacheApp.put(cacheKey, tempUserCacheInner);
                                } catch (JSONException e) {
                                }
                                if (tempDate != null) {
                                    if (view != null) {
                                        view.setText(tempUserCacheInner.optString("FirstName", "") + " " + tempUserCacheInner.optString("LastName", "") + " - " + dateString);
                                    }
                                } else {
                                    if (view != null) {
                                        view.setText(tempUserCacheInner.optString("FirstName", "") + " " + tempUserCacheInner.optString("LastName", ""));
                                    }
                                }

                            } else {  // the return could not be read as a user

                                if (tempDate != null) {
                                    if (view != null) {
                                        view.setText("New User" + " - " + dateString);
                                    }
                                } else {
                                    if (view != null) {
                                        view.setText("New User");
                                    }
                                }

                            }
                        }
                    }
                }.execute();
            }
        }

        return convertView;
    }

    /**
     * Reads the 13 characters that follow the first "(" as epoch milliseconds, for example from
     * "/Date(" followed by 13 digits and ")/". With no "(" at all, indexOf gives -1, so reading
     * starts at index 0. Strings shorter than 13 characters return null.
     */
    public java.util.Date deserializeJsonDateString13(String jsonDateString) {

        int indexToTrimFrom = jsonDateString.indexOf("(");
        indexToTrimFrom++;

        java.util.Date date = null;
        if (jsonDateString.length() >= 13) {
            long dateLong = Long.valueOf(jsonDateString.substring(indexToTrimFrom, indexToTrimFrom + 13));
            date = new Date(dateLong);
        }

        return date;
    }

    /**
     * Left-pads with zeros to 10 characters, after any leading minus sign, and reads the first 10
     * as epoch seconds. Example: "12345" becomes "0000012345", which gives 12345000 ms, and "-5"
     * becomes "-000000005".
     */
    public Date deserializeJsonDateString10(String jsonDateString) {
        while (jsonDateString.length() < 10) {
            if (jsonDateString.startsWith("-")) {
                String str1 = jsonDateString.substring(1);
                str1 = "0" + str1;
                jsonDateString = "-" + str1;
            } else {
                jsonDateString = "0" + jsonDateString;
            }
        }
        int dateToInt = Integer.parseInt(jsonDateString.substring(0, 10));
        long dateLong = dateToInt;
        Date date = new Date(dateLong * 1000);
        return date;
    }

    /**
     * Times less than 86,400,000 ms (24 hours) before now are shown as whole hours, or as minutes
     * when under one hour. Example: 90 minutes gives "1 hour ago" and 45 minutes gives "45 minutes
     * ago". Older dates use the "MMMM d" pattern in the default locale.
     */
    public String formattedDate(Date date) {

        SimpleDateFormat formatter2 = new SimpleDateFormat("MMMM d");
        double timeInterval = (new Date().getTime() - date.getTime());
        String finalTime = "";
        if (timeInterval < 86400000) {
            int hours = (int) (timeInterval / 3600000);
            if (hours != 0) {
                if (hours == 1) {
                    finalTime = "1 hour ago";
                } else {
                    finalTime = hours + " hours ago";
                }
            } else {
                finalTime = (long) (timeInterval / 60.0 / 1000.0) + " minutes ago";
            }
        } else {
            finalTime = formatter2.format(date);
        }

        return finalTime;
    }

    /**
     * This is the same test as the activity's imageRatioTestingWithImageView but reads phone_view
     * through the adapter's context. It returns 1 only on phone layouts whose image width/height
     * is within 30% of intRatio/intDefault.
     */
    public int imageRatioTestingWithImageView(final Integer intRatio, final Integer intDefault, BitmapFactory.Options options) {
        Integer returnInt = 0;
        Float toTest = Float.valueOf(0);
        Integer imgRatio = options.outHeight;
        Integer myRatio = options.outWidth;
        Float imgRatioF = 1f;
        Float myRatioF = 1f;

        try {
            myRatioF = intRatio.floatValue() / intDefault.floatValue();
        } catch (ArithmeticException e) {
        }
        try {
            imgRatioF = myRatio.floatValue() / imgRatio.floatValue();
        } catch (ArithmeticException e) {
        }

        toTest = Math.abs(((myRatioF - imgRatioF) / myRatioF));

        if (context.getResources().getBoolean(R.bool.phone_view)) {
            if (toTest < 0.3f) {
                returnInt = 1;
            }
        } else {
            toTest.floatValue();
        }


        return returnInt;
    }
}
