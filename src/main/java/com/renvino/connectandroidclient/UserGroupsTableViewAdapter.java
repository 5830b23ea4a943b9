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
import org.json.JSONObject;

/**
 * Item adapter for the list of open groups.  Each row shows the group description and a
 * switch that is checked when the user is in that group.
 */
public class UserGroupsTableViewAdapter extends BaseAdapter {

    private Context context;
    /**
     * Groups the user belongs to, matched against each row by GroupIDEnc ignoring case. Must be
     * non-null whenever rows are bound.
     */
    private JSONArray whichGroupsIsUserInMutableArray;
    private JSONArray openGroupsMutableArray;
    private ProfileViewController.BtnClickListenerGroupSwitch mClickListenerGroupSwitch;

    /**
     * Only swaps the reference. Rows redraw after notifyDataSetChanged.
     */
    public void setWhichGroupsIsUserInMutableArray(JSONArray whichGroupsIsUserInMutableArray) {
        this.whichGroupsIsUserInMutableArray = whichGroupsIsUserInMutableArray;
    }

    public void setOpenGroupsMutableArray(JSONArray openGroupsMutableArray) {
        this.openGroupsMutableArray = openGroupsMutableArray;
    }

    /**
     * Class constructor
     *
     * @param context Interface to information about the application environment.
     */
    public UserGroupsTableViewAdapter(Context context,
                                      JSONArray whichGroupsIsUserInMutableArray,
                                      JSONArray openGroupsMutableArray,
                                      ProfileViewController.BtnClickListenerGroupSwitch mClickListenerGroupSwitch) {
        this.context = context;
        this.whichGroupsIsUserInMutableArray = whichGroupsIsUserInMutableArray;
        this.openGroupsMutableArray = openGroupsMutableArray;
        this.mClickListenerGroupSwitch = mClickListenerGroupSwitch;
    }

    /** 
     * How many items are in the data set represented by this Adapter.
     *
     * @return int count of row elements
     */
    @Override
    public int getCount() {
        return this.openGroupsMutableArray.length();
    }

    @Override
    public Object getItem(int arg0) {
        return this.openGroupsMutableArray.opt(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // Every row reports id 0. The switch handler gets the view, whose tag carries the
        // position.
        return 0;
    }

    /** 
     * How many view items are needed by the table view type.
     *
     * @return int number of view types.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Get the type of View that will be created by getView(int, View, ViewGroup).
     *
     * @param position the row number of the desired content.
     * @return A value for proper view type.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Create a new View and populate it with content when needed.
     *
     * @param position The position of the item within the adapter's data set of the item whose view we want.
     * @param convertView The old View to reuse, if possible. Note: You should check that this view is non-null
     * and of an appropriate type before using.
     * If it is not possible to convert this view to display the correct data, this method can create a new view.
     * Heterogeneous lists can specify their number of view types, so that this View is always of the right type
     * (see getViewTypeCount() and getItemViewType(int)).
     * @param parent The parent that this view will eventually be attached to
     * @return view to be inserted in the table view.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View rowView = convertView;
        JSONObject selectedGroupOption = (JSONObject) this.openGroupsMutableArray.opt(position);

        OrgConfigOptionTableViewCell orgConfigOptionTableViewCell;
        if (convertView == null) {
            // LayoutInflater.from accepts any Context, so no Activity is required here.
            LayoutInflater inflater = LayoutInflater.from(this.context);
            rowView = inflater.inflate(R.layout.org_config_option_table_view_cell, parent, false);

            orgConfigOptionTableViewCell = new OrgConfigOptionTableViewCell();
            orgConfigOptionTableViewCell.orgConfigOptionLabel = ((TextView) rowView
                    .findViewById(R.id.orgConfigOptionLabel));
            orgConfigOptionTableViewCell.orgConfigOptionSwitch = ((Switch) rowView
                    .findViewById(R.id.orgConfigOptionSwitch));

            rowView.setTag(orgConfigOptionTableViewCell);
        } else {
            orgConfigOptionTableViewCell = (OrgConfigOptionTableViewCell) convertView
                    .getTag();
        }
        if (selectedGroupOption != null ) {
            orgConfigOptionTableViewCell.orgConfigOptionSwitch.setChecked(false);
            JSONObject currentGroupConfiguration =
                    this.openGroupsMutableArray.optJSONObject(position);
            String groupLabel = currentGroupConfiguration.optString("Description", "");
            orgConfigOptionTableViewCell.orgConfigOptionLabel.setText(groupLabel);
            Boolean userIsInGroup =  false;        	
            String groupIDEnc = currentGroupConfiguration.optString("GroupIDEnc");
        	// The scan does not stop at a match, so duplicate entries still leave the result true.
        	for(int i = 0; i<this.whichGroupsIsUserInMutableArray.length(); i++) {
                JSONObject group = this.whichGroupsIsUserInMutableArray.optJSONObject(i);
                if(group.optString("GroupIDEnc").equalsIgnoreCase(groupIDEnc)) {
                	userIsInGroup = true;
                }
            }
            if(userIsInGroup){
                orgConfigOptionTableViewCell.orgConfigOptionSwitch.setChecked(true);
            } else {
            	orgConfigOptionTableViewCell.orgConfigOptionSwitch.setChecked(false);
            }
            // The tag holds the row position plus 1000, so row 2 gets 1002.
            orgConfigOptionTableViewCell.orgConfigOptionSwitch.setTag(new Integer(position + 1000));
            // A click listener rather than a checked-change listener, so the setChecked calls made
            // while binding never reach the callback. Setting it also replaces the listener left
            // on a recycled switch.
            orgConfigOptionTableViewCell.orgConfigOptionSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mClickListenerGroupSwitch != null) {
                        mClickListenerGroupSwitch.groupSwitchPressed(v);
                    }
                }
            });
            orgConfigOptionTableViewCell.orgConfigOptionLabel.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return rowView;
    }
    
    /**
     * Parse the date from a JSON time string.
     * i.e. "/Date(1234566789000)/"
     */
    public Date deserializeJsonDateString13(String jsonDateString) {

        String dateString = jsonDateString;
        Integer startIndex = dateString.indexOf("(") + 1;

        // Takes up to 13 characters after the opening parenthesis, stopping at the end of the
        // string.
        dateString = dateString.substring(startIndex, Math.min(startIndex + 13, dateString.length()));

        // parseLong keeps the full millisecond value, which becomes the Date's milliseconds.
        long offset = Long.parseLong(dateString);

        Date finalDate = new Date(offset);
        return finalDate;
    }

    /**
     * Parse out the seconds from a JSON time string.
     * i.e. "1234566789"
     */
    public Date deserializeJsonDateString10(String jsonDateString){

        String dateString = jsonDateString;
        String dateStringCompressed = dateString;
        // Left-pads with zeros to 10 characters while keeping a leading minus: "-5" becomes
        // "-000000005".
        while (dateStringCompressed.length() < 10) {
            if(dateStringCompressed.startsWith("-")){
            	String tempCollapse = "0" + dateStringCompressed.substring(1);
            	dateStringCompressed = "-" + tempCollapse;
            } else {
            	dateStringCompressed = "0" + dateStringCompressed;
            }
        }

        dateString = dateStringCompressed.substring(0, 10);
        // 1000L makes the product a long: 1234566789 becomes 1234566789000 ms.
        long offset = Integer.parseInt(dateString) * 1000L;

        Date finalDate = new Date(offset);
        return finalDate;
    }

    static class OrgConfigOptionTableViewCell {
        TextView orgConfigOptionLabel;
        Switch orgConfigOptionSwitch;
    }
}
