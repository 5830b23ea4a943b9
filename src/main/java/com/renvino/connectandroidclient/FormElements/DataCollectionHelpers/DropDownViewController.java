/*
 * Shows a list of answer choices for a form field and reports the selected one through local
 * broadcasts. onCreate reads the theme, header, row index, a JSON array of choices and the
 * previously chosen value from the Intent. It then binds them to a ListView through
 * DropDownViewControllerAdapter, which marks the earlier choice. Tapping a row, clear or back
 * sends a "Delegate_DropDown..." broadcast and finishes the activity.
 */
package com.renvino.connectandroidclient.FormElements.DataCollectionHelpers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvino.connectandroidclient.R;

import org.json.JSONArray;
import org.json.JSONException;

public class DropDownViewController extends Activity {

	String dropDownHeader;
	JSONArray dropDownArray;
	/**
	 * Echoed back in the selection broadcasts so the receiver knows which field the answer belongs
	 * to; it defaults to -1 when missing.
	 */
	int indexPathRemember;
	int colorTheme;
	String selectedDropDownPrevious;
	DropDownViewControllerAdapter dropDownViewControllerAdapter;

	Toolbar dropDownToolbar;
	ListView dropDownTableView;

	public void initViews() 
	{
		dropDownToolbar = (Toolbar) findViewById(R.id.dropDownToolbar);
		dropDownTableView = (ListView) findViewById(R.id.dropDownTableView);
	}

	/**
	 * Needs initViews to have run first, because it binds the adapter to dropDownTableView.
	 */
	public void initVariables() {
		dropDownViewControllerAdapter = new DropDownViewControllerAdapter(this, dropDownArray, selectedDropDownPrevious);
		dropDownTableView.setAdapter(dropDownViewControllerAdapter);
		dropDownTableView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The list position indexes the same JSONArray the adapter draws from, so row n
				// sends element n's AnswerValue; optString gives "" when the key is absent.
				String answerSelected = dropDownArray.optJSONObject(position).optString("AnswerValue");

				Intent intent = new Intent("Delegate_DropDownItemSelected");
				intent.putExtra("DropDownItemSelected", answerSelected);
				intent.putExtra("IndexPathRemember", indexPathRemember);
				
				// Sent through the application context; the receiver only sees the action and the
				// extras, not which activity sent them.
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

				DropDownViewController.this.finish();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (getResources().getBoolean(R.bool.portrait_only)) {
			if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			}
		}
	}   

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getResources().getBoolean(R.bool.portrait_only)) {
			if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.drop_down_view_controller);

		setFinishOnTouchOutside(false);

		// Portrait-only configurations fill the screen; the others keep full height but size the
		// width to the list.
		if (getResources().getBoolean(R.bool.portrait_only)) {
	        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    } else {
	        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);		
	    }

		Intent intent = getIntent();

		colorTheme = intent.getIntExtra("ColorTheme",0);
		indexPathRemember = intent.getIntExtra("IndexPathRemember",-1);
		dropDownHeader = intent.getStringExtra("Select");

		// If DropDownArray is not valid JSON, the exception is swallowed and dropDownArray stays
		// null.
		try {
			dropDownArray = new JSONArray(intent.getStringExtra("DropDownArray"));
		} catch (JSONException e) {}

		selectedDropDownPrevious = intent.getStringExtra("SelectedDropDownPrevious");

		// initViews must run before initVariables, which sets the adapter on the list view.
		initViews();
		initVariables();

		dropDownToolbar.setBackgroundColor(colorTheme);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public void backPressed(View v) {
		Intent intent = new Intent("Delegate_DropDownCancelClicked");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		DropDownViewController.this.finish();
	}

	public void clearPressed(View v) {
		Intent intent = new Intent("Delegate_DropDownItemSelected");
		// Clearing sends an empty string under the ItemSelected key, together with the same row
		// index as a normal pick.
		intent.putExtra("ItemSelected", "");
		intent.putExtra("IndexPathRemember", indexPathRemember);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		DropDownViewController.this.finish();
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getAction();
		}
	};


	public void setupLocalBroadcasts() {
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
