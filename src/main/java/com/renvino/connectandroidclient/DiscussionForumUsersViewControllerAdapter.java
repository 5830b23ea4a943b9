/*
 * Adapts a JSON array of user records into list rows for a discussion forum's user list, with an
 * approve and a reject button whose visibility depends on the moderator flag and the selected
 * segment. getView inflates or reuses a row, caches its widgets in a holder stored in the view
 * tag, writes the record's "Description" into the label and tags both buttons with the record's
 * "UserIDEnc". Button clicks are passed to the listeners supplied at construction, which can read
 * that tag from the clicked view. Two helpers turn JSON date strings into Date objects.
 */
package com.renvino.connectandroidclient;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscussionForumUsersViewControllerAdapter extends BaseAdapter {
	
	//Variables for grabbing user information
	private Context context;
	/**
	 * Read on every getView call: for moderators, 0 shows both buttons and 1 shows only reject.
	 */
	private int segmentedControlSelected;
	private JSONArray userMutableArray;
	private boolean isModerator;
	/**
	 * Either listener may be null; clicks are then ignored.
	 */
	private DiscussionForumUsersViewController.BtnClickApproveButtonPressedListener btnClickApproveButtonPressedListener;
	private DiscussionForumUsersViewController.BtnClickRejectButtonPressedListener btnClickRejectButtonPressedListener;

	
	/**
	 * getView reads the array directly, so a replacement shows only when rows are next bound.
	 */
	public void setUserMutableArray(JSONArray userMutableArray) {
		this.userMutableArray = userMutableArray;
	}
	
	public void setSegmentedControlSelected(int segmentedControlSelected) {
		this.segmentedControlSelected = segmentedControlSelected;
	}
	
	public DiscussionForumUsersViewControllerAdapter(Context context, JSONArray userMutableArray, int segmentedControlSelected, boolean isModerator, DiscussionForumUsersViewController.BtnClickApproveButtonPressedListener btnClickApproveButtonPressedListener, DiscussionForumUsersViewController.BtnClickRejectButtonPressedListener btnClickRejectButtonPressedListener) {
		this.context = context;
		this.userMutableArray = userMutableArray;
		this.segmentedControlSelected = segmentedControlSelected;
		this.btnClickApproveButtonPressedListener = btnClickApproveButtonPressedListener;
		this.btnClickRejectButtonPressedListener = btnClickRejectButtonPressedListener;
		this.isModerator = isModerator;
	}
	
	@Override
	public int getCount() {
		return userMutableArray.length();
	}

	@Override
	public Object getItem(int position) {
		return userMutableArray.opt(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}
	
	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// With a single view type every recycled convertView came from the inflate below and
		// already carries its holder tag.
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// opt returns null for an index outside the array, so such a row is returned without being
		// rebound.
		JSONObject userDict = (JSONObject) userMutableArray.opt(position);
		
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.discussion_forum_group_table_view_cell, parent, false);
			
			DiscussionForumGroupTableViewCell holder = new DiscussionForumGroupTableViewCell();
			holder.adminGroupApproveButton = (Button) convertView.findViewById(R.id.adminGroupAcceptButton);
			holder.adminGroupLabel = (TextView) convertView.findViewById(R.id.adminGroupLabel);
			holder.adminGroupRejectButton = (Button) convertView.findViewById(R.id.adminGroupRejectButton);
			
			convertView.setTag(holder);
		}
		
		// Get the view holder containing all references to the view widgets
		DiscussionForumGroupTableViewCell holder = (DiscussionForumGroupTableViewCell) convertView.getTag();
		
		//Check for null
		if (userDict != null) {
			
			if (isModerator) {
				// A segment value other than 0 or 1 sets no visibility, so the buttons keep
				// whatever a recycled row last had.
				switch (segmentedControlSelected) {
				case 0: {
					holder.adminGroupApproveButton.setVisibility(View.VISIBLE);
					holder.adminGroupRejectButton.setVisibility(View.VISIBLE);
					break;
				}
				
				case 1: {
					holder.adminGroupApproveButton.setVisibility(View.GONE);
					holder.adminGroupRejectButton.setVisibility(View.VISIBLE);
					break;
				}
				}
				
				JSONObject userDictCopy = userMutableArray.optJSONObject(position);
				String userIdentifier = userDictCopy.optString("UserIDEnc");
				
				holder.adminGroupLabel.setText("");
				
				// The click listeners receive the button itself, so this tag is how they identify
				// which user was pressed.
				holder.adminGroupApproveButton.setTag(userIdentifier);
				holder.adminGroupRejectButton.setTag(userIdentifier);
				
				// optString yields "" when "Description" is absent, clearing any text left from a
				// recycled row.
				holder.adminGroupLabel.setText(userDictCopy.optString("Description"));
				
				for (int i = 0; i < userMutableArray.length(); i++) {
					userDictCopy = userMutableArray.optJSONObject(i);
					if (userDictCopy.optString("UserIDEnc").equalsIgnoreCase(userIdentifier)) {
					}
				}
				
				holder.adminGroupApproveButton.setTag(userIdentifier);
				holder.adminGroupApproveButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (btnClickApproveButtonPressedListener != null) {
							btnClickApproveButtonPressedListener.approvePressed(v);
						}
					}
					
				});
				
				holder.adminGroupRejectButton.setTag(userIdentifier);
				holder.adminGroupRejectButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (btnClickRejectButtonPressedListener != null) {
							btnClickRejectButtonPressedListener.rejectPressed(v);
						}
					}
					
				});
				
			} else { //Not a moderator...
				
				// Non-moderators never see either button, whatever segment is selected.
				holder.adminGroupApproveButton.setVisibility(View.GONE);
				holder.adminGroupRejectButton.setVisibility(View.GONE);
				
				holder.adminGroupLabel.setText("");
				
				JSONObject testString = userMutableArray.optJSONObject(position);
				holder.adminGroupLabel.setText(testString.optString("Description"));
				
				String applicationID = testString.optString("UserIDEnc");
				for (int i = 0; i < userMutableArray.length(); i++) {
					testString = userMutableArray.optJSONObject(i);
					if (testString.optString("UserIDEnc").equalsIgnoreCase(applicationID)) {
					}
				}
			}
		}

		return convertView;
	}

	/**
	 * Holds the widgets of a user row view
	 */
	static class DiscussionForumGroupTableViewCell {
		Button adminGroupApproveButton;
		TextView adminGroupLabel;
		Button adminGroupRejectButton;
	}
	
	public Date deserializeJsonDateString13(String jsonDateString){
		String date = jsonDateString;
		// Takes exactly 13 characters after the first "(", e.g. "/Date(1362060000000-0500)/" gives
		// 1362060000000 ms; with no "(" indexOf is -1, so reading starts at index 0.
		long milliseconds = Long.parseLong(date.substring(date.indexOf("(") + 1, date.indexOf("(") + 14));
		return new Date(milliseconds);
	}
	
	public Date deserializeJsonDateString10(String jsonDateString){
		String date = jsonDateString;
		long seconds = 0;
		
		if(date.length() < 10){
			// Left-pads with zeros to 10 characters, keeping a leading minus in front: "12345"
			// becomes "0000012345" and "-5" becomes "-000000005".
			while(date.length() < 10){
				if(date.startsWith("-")){
					date = "0" + date.substring(1);
					date = "-" + date;
				} else {
					date = "0" + date;
				}
				
			}
		}
		
		// The end index works out to 10, so only the first 10 characters are parsed as seconds;
		// "1362060000000" reads as 1362060000 s. Integer.parseInt throws for values outside the
		// int range.
		seconds = Integer.parseInt(date.substring(0, date.length() - (date.length() - 10)));
		return new Date(seconds * 1000L);
	}

}
