/*
 * Adapter that draws each JSONObject of a JSONArray as one list row showing its Description, with
 * detail text and image cleared. setMenuItems only swaps the array reference, so callers must call
 * notifyDataSetChanged afterwards, as the picker activity does. Rows reuse a holder kept in the
 * view tag. Two helpers turn JSON date strings into Date objects.
 */
package com.renvino.connectandroidclient;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminMessageUserPickerViewControllerAdapter extends BaseAdapter {

    public void setMenuItems(JSONArray listArray){
        // Stores the caller's array itself, so later changes the caller makes to it show up on the
        // next redraw.
        messagingMutableArray = listArray;
    }

    private Context context;
    private JSONArray messagingMutableArray;

    public AdminMessageUserPickerViewControllerAdapter(Context context, JSONArray messagingArray){
        this.context = context;
        messagingMutableArray = messagingArray;
    }

    @Override
    public int getCount() {
        return messagingMutableArray.length();
    }

    @Override
    public Object getItem(int position) {
        return messagingMutableArray.opt(position);
    }

    @Override
    public long getItemId(int position) {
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

    public View getView(int position, View convertView, ViewGroup parent){

        // opt returns null for an out-of-range position; such a row is returned without being
        // filled.
        JSONObject object = (JSONObject) messagingMutableArray.opt(position);

        AdminMessageUserPickerStyle style;
        if(convertView == null){
            // The context must be an Activity, because its layout inflater is used.
            LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
            // Passing the parent with attach set to false applies its layout params but leaves
            // attaching the row to the ListView.
            convertView = layoutInflater.inflate(R.layout.notifications_table_view_cell, parent, false);

            style = new AdminMessageUserPickerStyle();
            style.textLabel = convertView.findViewById(R.id.textLabel);
            style.imageView = convertView.findViewById(R.id.imageView);
            style.detailTextLabel = convertView.findViewById(R.id.detailTextLabel);
            style.aView = convertView.findViewById(R.id.aView);
            convertView.setTag(style);
        }
        else{
            style = (AdminMessageUserPickerStyle)convertView.getTag();
        }

        if(object != null){
            JSONObject item = messagingMutableArray.optJSONObject(position);

            // A recycled row may carry values from another entry, so every field is set on each
            // call.
            style.aView.setBackgroundColor(Color.WHITE);

            style.textLabel.setText(item.optString("Description", ""));

            style.detailTextLabel.setText("");

            // Resource id 0 clears any image left from a recycled row.
            style.imageView.setImageResource(0);
        }
        return convertView;
    }

    public Date deserializeJsonDateString13(String jsonDateString){
        // Reads the 13 characters after the first "(" as milliseconds:
        // "/Date(1500000000000+0000)/" gives 1500000000000. Without "(" the index is -1, so the
        // first 13 characters are read.
        String jsonDateStringTrim = jsonDateString.substring(jsonDateString.indexOf("(") + 1, jsonDateString.indexOf("(") + 14);
        Long milliSeconds = Long.parseLong(jsonDateStringTrim);
        return new Date(milliSeconds);
    }

    public Date deserializeJsonDateString10(String jsonDateString){
        if(jsonDateString.length() < 10){
            // Pad with leading zeros, keeping a leading minus sign in front
            while(jsonDateString.length() < 10){
                if(jsonDateString.startsWith("-")){
                    jsonDateString = "-" + "0" + jsonDateString.substring(1);
                }else{
                    jsonDateString = "0" + jsonDateString;
                }
            }
        }
        // Takes the first 10 characters as seconds and multiplies by 1000: "12345" pads to
        // "0000012345", giving 12345000 ms; "-5" becomes "-000000005". Longer strings are cut, and
        // values above 2147483647 such as "9999999999" throw NumberFormatException.
        String jsonDateStringTrim = jsonDateString.substring(0, 10);
        Long milliSeconds = (long)Integer.parseInt(jsonDateStringTrim);
        return new Date(milliSeconds * 1000);
    }

    /**
     * View holder kept in each row's tag so getView can skip findViewById when a row is recycled.
     */
    static class AdminMessageUserPickerStyle{
        TextView textLabel;
        ImageView imageView;
        TextView detailTextLabel;
        LinearLayout aView;
    }
}
