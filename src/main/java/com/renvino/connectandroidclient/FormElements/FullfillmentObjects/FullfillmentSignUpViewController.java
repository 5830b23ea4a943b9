/*
 * Shows one fulfilment bucket passed in as JSON and lets the user commit a quantity toward it,
 * with an optional comment. onCreate reads the "ColorTheme" and "BucketDictionary" extras and
 * sizes the window. onStart binds the views, fills the labels and limits the number picker to the
 * quantity still needed. Saving sends the bucket's "BucketIDEnc", the chosen quantity and the
 * comment as a local broadcast, then closes; the close handler only closes. The layout's click
 * handlers must run after onStart, since the view fields are assigned there.
 */
package com.renvino.connectandroidclient.FormElements.FullfillmentObjects;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvino.connectandroidclient.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FullfillmentSignUpViewController extends Activity {
	TextView descriptionLabel;
	TextView quantityNeededLabel;
	TextView locationLabel;
	TextView leftLocationLabel;
	EditText commitmentCommentTextField;
	Toolbar signUpToolbar;
	TextView commitmentQuantityLabel;
	NumberPicker commitmentQuantityStepper;
	/**
	 * Starts as an empty object from initVariables, so the lookups in onStart fall back to
	 * defaults when the extra does not parse.
	 */
	JSONObject bucketDictionary;
	int colorTheme;
	String originalDescription;
	String originalQuantityNeeded;
	String originalLocation;
	/**
	 * Checked by both the save and close handlers; reset to false in onStart and after each save.
	 */
	Boolean isSaving;


	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
		}
	};

	/**
	 * Every view field is assigned here, so this must run before any label or picker is touched;
	 * onStart calls it on each start.
	 */
	public void initViews() {
		descriptionLabel = findViewById(R.id.descriptionLabel);
		quantityNeededLabel = findViewById(R.id.quantityNeededLabel);
		locationLabel = findViewById(R.id.locationLabel);
		leftLocationLabel = findViewById(R.id.leftLocationLabel);
		commitmentCommentTextField = (EditText) findViewById(R.id.commitmentCommentTextField);
		signUpToolbar = (Toolbar) findViewById(R.id.signUpToolbar);
		commitmentQuantityLabel = (TextView) findViewById(R.id.commitmentQuantityLabel);
		commitmentQuantityStepper = (NumberPicker) findViewById(R.id.commitmentQuantityStepper);
	}

	/**
	 * Runs in onCreate before the intent is parsed, so bucketDictionary is never null even when
	 * parsing fails below.
	 */
	public void initVariables() {
		bucketDictionary = new JSONObject();
		isSaving = false;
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
		// Window features must be requested before content is added, so the layout is set only
		// after requestWindowFeature.
		setContentView(R.layout.fullfillment_sign_up_view_controller);
		// Taps outside the window do not close it, which leaves the buttons and Back as the ways
		// out.
		setFinishOnTouchOutside(false);
		// With portrait_only the window fills the screen; otherwise it is as wide as its content
		// and full height.
		if (getResources().getBoolean(R.bool.portrait_only)) {
			getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		} else {
			getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
		}
		initVariables();
		Intent i = getIntent();

		// Defaults to 0, which as an ARGB color is fully transparent.
		colorTheme = i.getIntExtra("ColorTheme", 0);
		String bucketDictionaryString = i.getStringExtra("BucketDictionary");

		// On a JSONException, the empty object from initVariables stays in place.
		try {
			bucketDictionary = new JSONObject(bucketDictionaryString);
		} catch (JSONException e) {
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		initViews();
		// Cleared on every start, so a restarted screen accepts save and close again.
		isSaving = false;
		signUpToolbar.setBackgroundColor(colorTheme);
		if (bucketDictionary.optString("Description") != null) {
			originalDescription = bucketDictionary.optString("Description");
		}else {
			originalDescription = "";
		}

		// Without a "Location" key, the left-side location label is hidden and the location text
		// is blank.
		if (bucketDictionary.has("Location")) {
			originalLocation = bucketDictionary.optString("Location");
		}else {
			leftLocationLabel.setVisibility(View.GONE);
			originalLocation = "";
		}

		// Remaining is ReqQty minus CommitQty, with optInt giving 0 for a missing or non-numeric
		// key; for example ReqQty 10 and CommitQty 4 give "6".
		if (bucketDictionary.optString("ReqQty") != null && bucketDictionary.optString("CommitQty") != null) {
			Integer reqQty = bucketDictionary.optInt("ReqQty");
			Integer commitQty = bucketDictionary.optInt("CommitQty");
			Integer quantityRemaining = reqQty - commitQty;
			originalQuantityNeeded = quantityRemaining.toString();

		}else {
			originalQuantityNeeded = "";
		}
		quantityNeededLabel.setText(originalQuantityNeeded);

		descriptionLabel.setText(originalDescription);
		locationLabel.setText(originalLocation);
		// The picker range comes from the label text just set. Remaining 6 gives a range of 1..6.
		// CommitQty 12 against ReqQty 10 gives -2, which is clamped to 0, so min and max are both
		// 0 and save does nothing.
		int quantityNeeded = Math.max(Integer.parseInt(quantityNeededLabel.getText().toString()), 0);
		commitmentQuantityStepper.setMaxValue(quantityNeeded);
		commitmentQuantityStepper.setMinValue(Math.min(1, quantityNeeded));//initially min is 1 unless nothing remains
		commitmentQuantityStepper.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker numberPicker, int i, int i1) {
					commitmentQuantityLabel.setText(String.valueOf(i1));
			}
		});
		// Shows the picker's current value, which on a fresh picker is raised to the minimum by
		// setMinValue.
		Integer quantityStepper = commitmentQuantityStepper.getValue();
		commitmentQuantityLabel.setText(String.valueOf(quantityStepper));
	}

	/**
	 * Acts only when no save is in progress and the picked quantity is at least 1. The quantity
	 * travels as a string to any receiver registered with LocalBroadcastManager for this action,
	 * and then the activity finishes.
	 */
	public void saveButtonPressed(View sender) {
		if (!isSaving && commitmentQuantityStepper.getValue() > 0) {
			isSaving = true;
			Integer quantityStepper = commitmentQuantityStepper.getValue();
			String bucketID = bucketDictionary.optString("BucketIDEnc");

			Intent intent = new Intent("Delegate_FullfillmentQuantityCommittedWithBucketIDEnc");
			intent.putExtra("BucketIDEnc", bucketID);
			intent.putExtra("FullfillmentQuantity", quantityStepper.toString());
			intent.putExtra("FullfillmentComment", commitmentCommentTextField.getText().toString());
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			isSaving = false;
			finish();

		}
	}

	/**
	 * Ignored while isSaving is true.
	 */
	public void closeButtonPressed(View sender) {
		if (!isSaving) {
			finish();
		}
	}

	/**
	 * Does the same label update as the listener set in onStart, for a handler wired from the
	 * layout; the sender must be a NumberPicker or the cast fails.
	 */
	public void commitmentQuantityStepperChanged(View sender) {
		Integer quantityStepperValue = ((NumberPicker) sender).getValue();
		commitmentQuantityLabel.setText(String.valueOf(quantityStepperValue));
	}

	public void commitmentCommentTextFieldDidChange(View sender) {

	}

	public void setupLocalBroadcasts() {

	}

	/**
	 * Called from onDestroy before super.onDestroy.
	 */
	public void destroyLocalBroadcasts() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
	}

	@Override
	protected void onDestroy() {
		destroyLocalBroadcasts();
		super.onDestroy();
	}
}
