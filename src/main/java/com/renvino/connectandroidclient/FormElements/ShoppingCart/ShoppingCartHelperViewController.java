/*
 * Lets the user pick one item, with its price, from a list passed in as a JSON array, and choose a
 * quantity from 1 to 100. onCreate reads the theme color, header, current item, price, quantity,
 * list and a row index from intent extras. onStart binds the views, seeds the picker and hands the
 * list and current choice to ShoppingCartHelperViewControllerAdapter, which draws the checkmark.
 * Row taps toggle the choice in both this activity and the adapter. Saving sends the choice, the
 * quantity and the unchanged row index as a "Delegate_ShoppingCartUpdate" local broadcast, then
 * closes.
 */
package com.renvino.connectandroidclient.FormElements.ShoppingCart;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvino.connectandroidclient.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingCartHelperViewController extends Activity {
	Toolbar shoppingCartToolbar;
	android.widget.ListView shoppingCartTableView;
	TextView qtyLabel;
	NumberPicker shoppingCartStepper;
	Button saveButton;
	int colorTheme;
	String shoppingCartHeader;
	/**
	 * Name and price of the current choice: null only when the matching extra was absent, and ""
	 * after a tap clears the choice.
	 */
	String originalShoppingCartItemSelected;
	String originalShoppingCartItemPrice;
	String originalQtyShoppingCart;
	/**
	 * Copied from the intent, defaulting to -1, and sent back unchanged in the save broadcast;
	 * nothing else in this class reads it.
	 */
	int indexPathRemember;
	JSONArray shoppingCartListMutableArray;
	ShoppingCartHelperViewControllerAdapter shoppingCartHelperViewControllerAdapter;



	/**
	 * Local Broadcast Manager Reciever
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase("Delegate_DropDownItemSelected")) {

			}else if (action.equalsIgnoreCase("Delegate_DropDownCancelClicked")) {

			}
		}
	};

	/**
	 * Sets the picker range to 1..100 on every start; the listener copies each new value into
	 * qtyLabel.
	 */
	public void initViews() {
		shoppingCartToolbar = (Toolbar) findViewById(R.id.shoppingCartToolbar);
		shoppingCartTableView = (ListView) findViewById(R.id.shoppingCartTableView);
		qtyLabel = (TextView) findViewById(R.id.qtyLabel);
		shoppingCartStepper = (NumberPicker) findViewById(R.id.shoppingCartStepper);
		shoppingCartStepper.setMaxValue(100);
		shoppingCartStepper.setMinValue(1);
		shoppingCartStepper.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker numberPicker, int i, int i1) {
				qtyLabel.setText(String.valueOf(i1));
			}
		});
		saveButton = (Button) findViewById(R.id.saveButton);
	}

	public void initVariables() {

	}

	@Override
	public void onConfigurationChanged(Configuration configuration){
		super.onConfigurationChanged(configuration);
		if (getResources().getBoolean(R.bool.portrait_only)){
			if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){

			} else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT){

			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getResources().getBoolean(R.bool.portrait_only)){
			if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		//Remove Title Bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shopping_cart_helper_view_controller);
		setFinishOnTouchOutside(false);
		// With portrait_only the window fills the screen; otherwise it is as wide as its content
		// and full height.
		if (getResources().getBoolean(R.bool.portrait_only)) {
			getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		} else {
			getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
		}

		// getStringExtra gives null for an absent key, and onStart and shouldSaveButtonBeEnabled
		// test for that null.
		Intent i = getIntent();
		colorTheme = i.getIntExtra("ColorTheme", 0);
		shoppingCartHeader = i.getStringExtra("ShoppingCartHeader");
		originalShoppingCartItemSelected = i.getStringExtra("OriginalShoppingCartItemSelected");
		originalShoppingCartItemPrice = i.getStringExtra("OriginalShoppingCartItemPrice");
		originalQtyShoppingCart = i.getStringExtra("OriginalQtyShoppingCart");
		indexPathRemember = i.getIntExtra("IndexPathRemember", -1);

		String shoppingCartListMutableArrayData = i.getStringExtra("ShoppingCartListMutableArray");
		try{
			shoppingCartListMutableArray= new JSONArray(shoppingCartListMutableArrayData);
		}catch(JSONException e){

		}
		initVariables();
	}

	@Override
	public void onStart() {
		super.onStart();
		// initViews must come first because shouldSaveButtonBeEnabled reads saveButton.
		initViews();
		shoppingCartToolbar.setBackgroundColor(colorTheme);
		shouldSaveButtonBeEnabled();
		// A missing quantity defaults to "1", the picker's minimum; any value present must be a
		// whole number, since parseInt rejects anything else.
		if (originalQtyShoppingCart == null) {
			originalQtyShoppingCart = "1";
		}
		shoppingCartStepper.setValue(Integer.parseInt(originalQtyShoppingCart));
		qtyLabel.setText(originalQtyShoppingCart);




		// Re-reads the picker, so the label shows the value the picker holds after setValue rather
		// than the raw extra.
		Integer quantityStepper = shoppingCartStepper.getValue();
		qtyLabel.setText(quantityStepper.toString());

		// The adapter gets the same JSONArray and the current choice; later changes to the choice
		// reach it through its setters.
		shoppingCartHelperViewControllerAdapter = new ShoppingCartHelperViewControllerAdapter(this, shoppingCartListMutableArray,
				originalShoppingCartItemPrice, originalShoppingCartItemSelected);
		shoppingCartTableView.setAdapter(shoppingCartHelperViewControllerAdapter);
		shoppingCartTableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Example: with the choice "Large" at "5.00", a row with AnswerValue "large" and
				// ItemPrice "$ 5.00" matches, because names compare ignoring case and both prices
				// become "$ 5.00". Tapping that row clears the choice; tapping any other row
				// selects it.
				JSONObject dictionaryForIndexPath = shoppingCartListMutableArray.optJSONObject(i);

				if (dictionaryForIndexPath.optString("AnswerValue").equalsIgnoreCase(originalShoppingCartItemSelected) &&
						addDollarSignToString(dictionaryForIndexPath.optString("ItemPrice")).equalsIgnoreCase(addDollarSignToString(originalShoppingCartItemPrice))) {

					originalShoppingCartItemSelected = "";
					originalShoppingCartItemPrice = "";
					shoppingCartHelperViewControllerAdapter.setOriginalShoppingCartItemPrice(originalShoppingCartItemPrice);
					shoppingCartHelperViewControllerAdapter.setOriginalShoppingCartItemSelected(originalShoppingCartItemSelected);
					// Makes the list rebuild its rows so the checkmark leaves the tapped row.
					shoppingCartHelperViewControllerAdapter.notifyDataSetChanged();

					shouldSaveButtonBeEnabled();

				}else {
					String answerValue = dictionaryForIndexPath.optString("AnswerValue");
					String itemPrice = dictionaryForIndexPath.optString("ItemPrice");
					originalShoppingCartItemSelected = answerValue;
					originalShoppingCartItemPrice = itemPrice;
					shoppingCartHelperViewControllerAdapter.setOriginalShoppingCartItemPrice(originalShoppingCartItemPrice);
					shoppingCartHelperViewControllerAdapter.setOriginalShoppingCartItemSelected(originalShoppingCartItemSelected);
					// Makes the list rebuild its rows so the checkmark moves to the tapped row.
					shoppingCartHelperViewControllerAdapter.notifyDataSetChanged();
					shouldSaveButtonBeEnabled();

				}
			}
		});
	}

	/**
	 * Both fields start from intent extras and are null only when an extra was absent. Each row
	 * tap sets them to non-null strings, so after any tap the button stays enabled.
	 */
	public void shouldSaveButtonBeEnabled() {
		//Checks to see if a selection has been made.

		if (originalShoppingCartItemSelected != null && originalShoppingCartItemPrice != null) {
			saveButton.setEnabled(true);
		}else {
			saveButton.setEnabled(false);
		}
	}

	/**
	 * Closes without sending any broadcast.
	 */
	public void closeButtonPressed(View sender) {
		finish();
	}

	/**
	 * Handler wired from the layout; the sender must be a NumberPicker.
	 */
	public void shoppingCartStepperPressed(View sender) {
		Integer quantityStepper = ((NumberPicker) sender).getValue();
		qtyLabel.setText(quantityStepper.toString());
	}

	/**
	 * Sends the current name and price, which are "" if the user cleared the choice, along with
	 * the picker value as a string and indexPathRemember.
	 */
	public void saveButtonPressed(View sender) {
		Integer quantityStepper = shoppingCartStepper.getValue();
		Intent intent = new Intent("Delegate_ShoppingCartUpdate");
		intent.putExtra("OriginalShoppingCartItemSelected", originalShoppingCartItemSelected);
		intent.putExtra("OriginalShoppingCartItemPrice", originalShoppingCartItemPrice);
		intent.putExtra("Quantity", quantityStepper.toString());
		intent.putExtra("IndexPathRemember", indexPathRemember);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}

	/**
	 * Adds "$ " unless the text already contains "$ " anywhere. "4.50" becomes "$ 4.50" and "$
	 * 4.50" stays as it is, but "$4.50" becomes "$ $4.50" because the space is part of the check.
	 * The input must not be null.
	 */
	public String addDollarSignToString(String stringToAddDollarSignTo) {
		if (stringToAddDollarSignTo.contains("$ ")) {
			return stringToAddDollarSignTo;
		}else {
			return "$ " + stringToAddDollarSignTo;
		}
	}

	public void setupLocalBroadcasts() {
		// Both filters use the same receiver instance, so the single unregisterReceiver call in
		// destroyLocalBroadcasts removes both registrations.
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("Delegate_DropDownItemSelected"));
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("Delegate_DropDownCancelClicked"));
	}

	public void destroyLocalBroadcasts() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
	}

	@Override
	protected void onDestroy() {
		destroyLocalBroadcasts();
		super.onDestroy();
	}
}
