/*
 * Supplies the rows for the shopping-cart item list, one for each JSON object in the array. Each
 * row shows the object's "AnswerValue" and its "ItemPrice" prefixed with "$ ", plus a checkmark
 * when the row matches the current choice. ShoppingCartHelperViewController updates the choice
 * through the setters and then calls notifyDataSetChanged so the rows are redrawn. Each row view
 * is inflated once and reused through a holder stored in its tag.
 */
package com.renvino.connectandroidclient.FormElements.ShoppingCart;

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

public class ShoppingCartHelperViewControllerAdapter extends BaseAdapter {

	/**
	 * Must be an Activity, because getView casts it to reach its layout inflater.
	 */
	private Context context;
	private JSONArray shoppingCartListMutableArray;
	/**
	 * Chosen price and name, compared case-insensitively against each row's displayed text.
	 */
	private String originalShoppingCartItemPrice;
	private String originalShoppingCartItemSelected;

	public void setOriginalShoppingCartItemPrice(String originalShoppingCartItemPrice) {
		this.originalShoppingCartItemPrice = originalShoppingCartItemPrice;
	}

	public void setOriginalShoppingCartItemSelected(String originalShoppingCartItemSelected) {
		this.originalShoppingCartItemSelected = originalShoppingCartItemSelected;
	}

	/**
	 * Takes effect on the next redraw, such as after notifyDataSetChanged.
	 */
	public void setShoppingCartListMutableArray(JSONArray shoppingCartListMutableArray) {
		this.shoppingCartListMutableArray = shoppingCartListMutableArray;
	}

	/**
	 * Holds a row's child views in the row's tag, so a recycled row skips findViewById.
	 */
	static class DropDownPickerCell {

		LinearLayout aView;
		TextView textLabel;
		TextView detailTextLabel;
		ImageView imageView;
	}

	public ShoppingCartHelperViewControllerAdapter(Context context, JSONArray shoppingCartListMutableArray, String originalShoppingCartItemPrice, String originalShoppingCartItemSelected) {
		this.context = context;
		this.shoppingCartListMutableArray = shoppingCartListMutableArray;
		this.originalShoppingCartItemPrice = originalShoppingCartItemPrice;
		this.originalShoppingCartItemSelected = originalShoppingCartItemSelected;
	}

	/**
	 * There is one row layout, so every position reports type 0 of a single type.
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
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		return shoppingCartListMutableArray.length();
	}

	@Override
	public Object getItem(int i) {
		return shoppingCartListMutableArray.opt(i);
	}




	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DropDownPickerCell dropDownPickerCell;
		// opt gives null past the end of the array; the cast expects each element to be a
		// JSONObject.
		JSONObject item = (JSONObject) shoppingCartListMutableArray.opt(position);
		if (convertView == null){
			convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.drop_down_table_view_cell, parent, false);
			dropDownPickerCell = new DropDownPickerCell();
			dropDownPickerCell.textLabel = convertView.findViewById(R.id.textLabel);
			dropDownPickerCell.imageView = convertView.findViewById(R.id.imageView);
			dropDownPickerCell.detailTextLabel = convertView.findViewById(R.id.detailTextLabel);
			dropDownPickerCell.aView = convertView.findViewById(R.id.aView);
			convertView.setTag(dropDownPickerCell);
		}else{
			dropDownPickerCell = (DropDownPickerCell) convertView.getTag();
		}
		if (item != null){
			JSONObject dictionaryForIndexPath = shoppingCartListMutableArray.optJSONObject(position);
			String answerValueForIndexPath = dictionaryForIndexPath.optString("AnswerValue");
			String itemPriceForIndexPath = dictionaryForIndexPath.optString("ItemPrice");
			dropDownPickerCell.textLabel.setText(answerValueForIndexPath);
			dropDownPickerCell.detailTextLabel.setText(addDollarSignToString(itemPriceForIndexPath));

			// Compares the displayed texts, so the chosen price gets the same "$ " prefix first.
			// The choice "Small" at "3.00" matches a row showing "small" and "$ 3.00".
			if (dropDownPickerCell.textLabel.getText().toString().equalsIgnoreCase(originalShoppingCartItemSelected) &&
					dropDownPickerCell.detailTextLabel.getText().toString().equalsIgnoreCase(addDollarSignToString(originalShoppingCartItemPrice))) {
				dropDownPickerCell.imageView.setImageResource(R.drawable.checkmark);
			}else {
				// Resource 0 clears the image, which matters because a recycled row may still show
				// the checkmark from another position.
				dropDownPickerCell.imageView.setImageResource(0);
			}
		}
		return convertView;
	}

	/**
	 * Returns the parsed object, or an empty JSONObject after printing the stack trace when
	 * parsing fails.
	 */
	public JSONObject jsonStringToDictionary(String jsonString) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Utility to add $ sign to the string
	 */
	public String addDollarSignToString(String stringToAddDollarSignTo) {
		// Same rule as the activity's copy: any "$ " within the text counts as already prefixed.
		if (stringToAddDollarSignTo.contains("$ ")) {
			return stringToAddDollarSignTo;
		}else {
			return "$ " + stringToAddDollarSignTo;
		}
	}
}
