/*
 * Adapts a JSONArray of answer objects to a ListView, with one row per element showing its
 * AnswerValue. The row whose text matches the previously chosen value, ignoring case, gets a
 * checkmark. Rows are recycled through a view holder stored in each view's tag.
 */
package com.renvino.connectandroidclient.FormElements.DataCollectionHelpers;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvino.connectandroidclient.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DropDownViewControllerAdapter extends BaseAdapter {

	/**
	 * View holder cached in each row's tag, so a recycled row skips the findViewById lookups.
	 */
	static class DropDownPickerCell {
		TextView textLabel;
		ImageView imageView;
		TextView detailTextLabel;
		LinearLayout aView;
	}

	/**
	 * Must be an Activity, because getView casts it to one to reach the layout inflater.
	 */
	private Context context;

	private JSONArray dropDownArray;
	private String selectedDropDownPrevious;

	/**
	 * Replaces the backing array without calling notifyDataSetChanged, so the list refreshes only
	 * when the caller triggers a redraw.
	 */
	public void setDropDownArray(JSONArray dropDownArray) {
		this.dropDownArray = dropDownArray;
	}

	public DropDownViewControllerAdapter(Context context, JSONArray dropDownArray, String selectedDropDownPrevious) {

		this.context = context;
		this.dropDownArray = dropDownArray;
		this.selectedDropDownPrevious = selectedDropDownPrevious;
	}


	@Override
	public int getCount() {
		return this.dropDownArray.length();
	}

	@Override
	public Object getItem(int position) {
		return dropDownArray.opt(position);
	}


	@Override
	public long getItemId(int position) {		
		// Every row reports id 0, so the id given to click listeners can't tell rows apart; the
		// position has to be used instead.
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		DropDownPickerCell viewHolder;

		JSONObject object = (JSONObject) dropDownArray.opt(position);

		if (convertView == null) {
			convertView = ((Activity) context).getLayoutInflater().inflate(
					R.layout.drop_down_table_view_cell , parent, false);

			viewHolder = new DropDownPickerCell();

			viewHolder.textLabel = (TextView) convertView
					.findViewById(R.id.textLabel);

			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.imageView);

			viewHolder.detailTextLabel = (TextView) convertView
					.findViewById(R.id.detailTextLabel);

			viewHolder.aView = (LinearLayout) convertView 
					.findViewById(R.id.aView);

			convertView.setTag(viewHolder);
		} else {
			// recycle existing view if passed as parameter
			viewHolder = (DropDownPickerCell) convertView.getTag();
		}

		// opt returns null past the end of the array, and then the recycled row keeps whatever it
		// showed before.
		if (object != null) {

			object = dropDownArray.optJSONObject(position);

			viewHolder.textLabel.setText(object.optString("AnswerValue"));

			// The comparison ignores case: with a previous value of "Yes", a row reading "yes"
			// also gets the checkmark.
			if(viewHolder.textLabel.getText().toString().equalsIgnoreCase(selectedDropDownPrevious)) {
				viewHolder.imageView.setImageResource(R.drawable.checkmark);
			} else {
				// Resource 0 clears the image, which removes any checkmark left over from the row
				// this view last showed.
				viewHolder.imageView.setImageResource(0);
			}

		}
		return convertView;

	}


	/**
	 * Returns an empty JSONObject instead of throwing when the string does not parse.
	 */
	public JSONObject jsonStringToDictionary(String string) {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject = new JSONObject(string);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

}
