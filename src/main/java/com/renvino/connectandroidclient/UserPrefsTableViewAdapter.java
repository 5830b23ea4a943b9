/*
 * Feeds a list of on/off switch rows to an Android list view, one row per key of the user
 * preferences JSON object. getCount, getItem and getView all index that object by row position.
 * They take keys and values from names(), so the i-th key and the i-th value belong to the same
 * entry. getView maps the keys NotifyBlogPost, NotifyEmailWF and NotifyMessage to fixed label text
 * and sets the switch from the numeric value. It then forwards switch clicks to the
 * ProfileViewController listener, with the row position stored in the switch's tag. Two further
 * methods turn JSON date strings into Date objects.
 */
package com.renvino.connectandroidclient;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPrefsTableViewAdapter extends BaseAdapter {

    private Context             context;
    private JSONObject          userPrefsDictionary;
    private JSONObject          currentUserPrefsDictionary;
    /**
     * Receives every switch click; when null, a click only toggles the switch.
     */
    private ProfileViewController.BtnClickListenerPrefsSwitch mClickListenerPrefSwitch;

    /**
     * The setters only swap the reference; rows already shown keep their old contents until the
     * list view asks for views again.
     */
    public void setCurrentUserPrefsDictionary(JSONObject thecurrentUserPrefsDictionary) { currentUserPrefsDictionary = thecurrentUserPrefsDictionary;}
    public void setUserPrefsDictionary(JSONObject theUserPrefsDictionary) { userPrefsDictionary = theUserPrefsDictionary;}


    public UserPrefsTableViewAdapter(Context context, JSONObject userPrefsDictionary, JSONObject currentUserPrefsDictionary, ProfileViewController.BtnClickListenerPrefsSwitch clickListenerPrefsSwitch) {
        this.context = context;
        this.userPrefsDictionary = userPrefsDictionary;
        this.currentUserPrefsDictionary = currentUserPrefsDictionary;
        mClickListenerPrefSwitch = clickListenerPrefsSwitch;
    }

    /**
     * One row per top-level key; a nested object still counts as one row.
     */
    public int getCount() {
        return userPrefsDictionary.length();
    }

    /**
     * Returns the value, not the key, at position i, building a fresh array of all values on every
     * call; opt gives null for a position past the end.
     */
    public Object getItem(int i) {
        JSONArray r = new JSONArray();
        try {
            r = userPrefsDictionary.toJSONArray(userPrefsDictionary.names());
        }
        catch (JSONException e) {}
        return r.opt(i);
    }

    /**
     * Every row reports id 0, so rows cannot be told apart by id.
     */
    public long getItemId(int i) {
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
     * View holder kept in the row's tag so that recycled rows skip findViewById.
     */
    static class OrgConfigOptionTableViewCell {
        TextView orgConfigOptionLabel;
        Switch orgConfigOptionSwitch;
    }


    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View rowView = convertView;
        OrgConfigOptionTableViewCell viewHolder;
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.org_config_option_table_view_cell, viewGroup, false);

            viewHolder = new OrgConfigOptionTableViewCell();
            viewHolder.orgConfigOptionLabel = (TextView) rowView.findViewById(R.id.orgConfigOptionLabel);
            viewHolder.orgConfigOptionSwitch = (Switch) rowView.findViewById(R.id.orgConfigOptionSwitch);
            rowView.setTag(viewHolder);
        } else {
            // A recycled row already carries its holder in its tag.
            viewHolder = (OrgConfigOptionTableViewCell) rowView.getTag();
        }

        // Keys and values are rebuilt from the dictionary on every bind, so each row shows the
        // object's current contents.
        JSONArray userPrefsKeysArray = userPrefsDictionary.names();
        JSONArray userPrefsValsArray = new JSONArray();
        try {
            userPrefsValsArray = userPrefsDictionary.toJSONArray(userPrefsDictionary.names());
        }
        catch (JSONException e) {}

        String orgOptionName = userPrefsKeysArray.optString(position,"1");
        // The value is read as a string and parsed, so JSON 0 and "0" both give 0. A position past
        // the end falls back to "1", and a non-numeric value makes parseInt throw
        // NumberFormatException.
        Integer orgOptionValue = Integer.parseInt(userPrefsValsArray.optString(position,"1"));

        // The position rides on the switch so that the click listener, which receives only the
        // view, can tell which preference was toggled.
        viewHolder.orgConfigOptionSwitch.setTag(position);

        if (orgOptionName.equalsIgnoreCase("NotifyBlogPost")) {
            viewHolder.orgConfigOptionLabel.setText("Email Notifications for Posts and Discussion Group Messaging");
            // Any value other than 0 turns the switch on; for example, 2 is shown as on.
            switch (orgOptionValue) {
                case 0:
                    viewHolder.orgConfigOptionSwitch.setChecked(false);
                    break;
                case 1:
                    viewHolder.orgConfigOptionSwitch.setChecked(true);
                    break;
                default:
                    viewHolder.orgConfigOptionSwitch.setChecked(true);
                    break;

            }
        } else if (orgOptionName.equalsIgnoreCase("NotifyEmailWF")) {
            viewHolder.orgConfigOptionLabel.setText("Email Notifications for Forms");
            switch (orgOptionValue) {
                case 0:
                    viewHolder.orgConfigOptionSwitch.setChecked(false);
                    break;
                case 1:
                    viewHolder.orgConfigOptionSwitch.setChecked(true);
                    break;
                default:
                    viewHolder.orgConfigOptionSwitch.setChecked(true);
                    break;

            }
        } else if (orgOptionName.equalsIgnoreCase("NotifyMessage")) {
            viewHolder.orgConfigOptionLabel.setText("Email Notifications for Messages");
            switch (orgOptionValue) {
                case 0:
                    viewHolder.orgConfigOptionSwitch.setChecked(false);
                    break;
                case 1:
                    viewHolder.orgConfigOptionSwitch.setChecked(true);
                    break;
                default:
                    viewHolder.orgConfigOptionSwitch.setChecked(true);
                    break;

            }
        } else {
            // Keys other than the three known ones still get a row, which is always shown off.
            viewHolder.orgConfigOptionLabel.setText("Unknown Option");
            viewHolder.orgConfigOptionSwitch.setChecked(false);
        }

        viewHolder.orgConfigOptionLabel.setTypeface(Typeface.DEFAULT_BOLD);

        // A new listener is set on every bind because the switch may be reused for a different
        // row.
        viewHolder.orgConfigOptionSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mClickListenerPrefSwitch != null) {
                    mClickListenerPrefSwitch.prefsSwitchPressed(v);
                }
            }
        });

        return rowView;
    }





    /**
     * Reads the run of digits right after the first "(" as milliseconds since the epoch. For
     * "/Date(943920000000)/" the "(" is at index 5, so the digits run from index 6 to 18 and give
     * 943920000000. The scan stops at the first non-digit, so a "+0100" suffix is not included. A
     * leading "-", or no digits at all, leaves an empty string, and Long.parseLong then throws
     * NumberFormatException.
     */
    public Date deserializeJsonDateString13 (String jsonDateString){
        String milliString;
        String jsonString;
        int iOne, iTwo;
        long dateLong;
        // With no "(", indexOf gives -1 and the start becomes 0. The end is the first non-digit
        // after the start, or the end of the string.
        iOne = jsonDateString.indexOf("(");
        //don't forget to grab and add the "+xxx0" part
        iOne++;
        iTwo = iOne;
        while (iTwo < jsonDateString.length() && Character.isDigit(jsonDateString.charAt(iTwo))) {
            iTwo++;
        }
        jsonString = jsonDateString.substring(iOne,iTwo);
        milliString = jsonString;
        dateLong = Long.parseLong(milliString);
        //it looks like: /Date(943920000000)/
        Date dateToReturn = new Date(dateLong);
        return dateToReturn;
    }

    /**
     * Treats the string as seconds since the epoch. It pads the string with zeros to ten
     * characters, keeping a leading minus sign in front, cuts it to the first ten characters and
     * multiplies by 1000. "42" becomes "0000000042", which is 42 s or 42000 ms. "-5" becomes
     * "-000000005", which is -5000 ms. A 13-digit millisecond string such as "1234567890123" is
     * cut to 1234567890 s, and an empty string becomes all zeros, the epoch.
     */
    public Date deserializeJsonDateString10 (String jsonDateString){
        String milliString;
        String jsonString;
        long dateLong;
        jsonString = jsonDateString;
        if (jsonString.length() < 10) {
            while (jsonString.length() < 10) {
                if (jsonString.startsWith("-")){
                    jsonString = "0" + jsonString.substring(1);
                    jsonString = "-" + jsonString;
                }
                else {
                    jsonString = "0" + jsonString;
                }
            }
        }
        //don't forget to grab and add the "+xxx0" part
        milliString = jsonString.substring(0,10);
        // Integer.parseInt throws NumberFormatException when the ten characters exceed the int
        // range, as with "9999999999". The int result widens to long, so the later multiplication
        // by 1000 is done in long arithmetic.
        dateLong = Integer.parseInt(milliString);
        //we convert to milliseconds
        Date dateToReturn = new Date(dateLong * 1000);
        return dateToReturn;
    }




}
