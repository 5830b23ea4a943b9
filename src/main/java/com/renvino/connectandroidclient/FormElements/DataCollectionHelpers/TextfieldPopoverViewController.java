/*
 * Shows one editable text value in a floating window and returns it through a local broadcast,
 * with no network calls and no saved state. onCreate reads the extras, sizes the window and fills
 * in the header and the text box. Save or Cancel then broadcasts and finishes, and the caller
 * matches the reply through the position values it gets back.
 */
package com.renvino.connectandroidclient.FormElements.DataCollectionHelpers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvino.connectandroidclient.R;

/**
 * Edits the text of one form field. Save broadcasts "Delegate_TextFieldSaveClicked" with the text
 * as ItemSelected, echoing IndexPathRemember and SelectedCellPressedObjectNumber; Cancel
 * broadcasts "Delegate_TextFieldCancelClicked".
 */
public class TextfieldPopoverViewController extends Activity {

	int colorTheme;
	int indexPathRemember;
	int selectedCellPressedObjectNumber;
	String textFieldHeaderText;
	String selectedDropDownPrevious;

	Toolbar textFieldToolbar;
	TextView textFieldHeaderLabel;
	EditText textFieldTextView;

	public void initViews() {
		textFieldToolbar = (Toolbar) findViewById(R.id.textFieldToolbar);
		textFieldHeaderLabel = (TextView) findViewById(R.id.textFieldHeaderLabel);
		textFieldTextView = (EditText) findViewById(R.id.textFieldTextView);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (getResources().getBoolean(R.bool.portrait_only)) {
			// Skipped on API 26, where the window keeps following the device's rotation.
			if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getResources().getBoolean(R.bool.portrait_only)) {
			if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		// Must run before setContentView, or Android refuses the feature.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.textfield_popover_view_controller);

		// Touches outside do not dismiss the window, so it closes only through Save or Cancel,
		// each with a broadcast.
		setFinishOnTouchOutside(false);

		if (getResources().getBoolean(R.bool.portrait_only)) {
			// Portrait-only devices get the full screen, while others get a full-height window
			// sized to its content in width.
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}

		Intent intent = getIntent();

		colorTheme = intent.getIntExtra("ColorTheme", 0);
		indexPathRemember = intent.getIntExtra("IndexPathRemember", -1);
		textFieldHeaderText = intent.getStringExtra("TextFieldHeaderText");
		// The current value, so the box opens with it; null shows an empty box.
		selectedDropDownPrevious = intent.getStringExtra("SelectedDropDownPrevious");
		// -1 when absent; like IndexPathRemember, it is only passed back unchanged.
		selectedCellPressedObjectNumber = intent.getIntExtra("SelectedCellPressedObjectNumber", -1);

		initViews();

		textFieldToolbar.setBackgroundColor(colorTheme);
		textFieldHeaderLabel.setText(textFieldHeaderText);
		textFieldTextView.setText(selectedDropDownPrevious);
	}

	public void saveButtonPressed(View v) {
		Intent intent = new Intent("Delegate_TextFieldSaveClicked");
		intent.putExtra("IndexPathRemember", indexPathRemember);
		// The text is sent as typed, without trimming, so an empty box sends "".
		intent.putExtra("ItemSelected", textFieldTextView.getText().toString());
		intent.putExtra("SelectedCellPressedObjectNumber", selectedCellPressedObjectNumber);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}

	public void cancelButtonPressed(View v) {
		Intent intent = new Intent("Delegate_TextFieldCancelClicked");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}
}
