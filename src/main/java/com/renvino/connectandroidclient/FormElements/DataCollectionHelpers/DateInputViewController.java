/*
 * Collects a date, a time, or a date only for a form field and reports the choice through local
 * broadcasts. onCreate reads the mode (DateOrTime: 1 date, 2 time, 3 date only), any previous
 * Date, and two caller indexes from the Intent. onStart seeds the pickers from that Date or from
 * now, shows the picker for the mode and fills the label; each picker change then calls
 * datePickerChanged to refresh the label. Accept, clear and cancel each send a "Delegate_..."
 * broadcast with the caller's indexes echoed back and then finish the activity.
 */
package com.renvino.connectandroidclient.FormElements.DataCollectionHelpers;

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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvino.connectandroidclient.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateInputViewController extends Activity {

	public void initVariables() 
	{

	}

	int colorTheme;
	/**
	 * Echoed back unchanged in the result broadcasts so the receiver can tell which form row
	 * asked; it defaults to 0 when the extra is missing.
	 */
	int indexPathRemember = 0;
	/**
	 * Mode switch: 1 and 3 show only the date picker, and 2 shows only the time picker. Any other
	 * value changes no visibility, sets no button or label text, and makes acceptDatePressed send
	 * the current moment.
	 */
	int dateOrTime = 0;
	/**
	 * Defaults to -1 when the launching Intent has no SelectedCellPressedObjectNumber.
	 */
	int originalSelectedCellPressedObjectNumber = 0;
	Date datePrevious;

	Toolbar dateToolbar;
	DatePicker datePicker;
	TimePicker timePicker;
	TextView dateLabel;
	Button acceptButton;

	/**
	 * The picker fields stay null until this runs in onStart, so datePickerChanged and the button
	 * handlers rely on onStart having already run.
	 */
	public void initViews() 
	{
		dateToolbar = (Toolbar) findViewById(R.id.dateToolbar);
		datePicker = (DatePicker) findViewById(R.id.datePicker);
		timePicker = (TimePicker) findViewById(R.id.timePicker);
		dateLabel = (TextView) findViewById(R.id.dateLabel);
		acceptButton = (Button) findViewById(R.id.acceptButton);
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

		setContentView(R.layout.date_input_view_controller);

		setFinishOnTouchOutside(false);

		Intent intent = getIntent();

		colorTheme = intent.getIntExtra("ColorTheme",0);
		indexPathRemember = intent.getIntExtra("IndexPathRemember",0);
		dateOrTime = intent.getIntExtra("DateOrTime",0);
		// May be null, which makes onStart seed the pickers from the current date instead.
		datePrevious = (Date) intent.getSerializableExtra("DatePrevious");
		originalSelectedCellPressedObjectNumber = intent.getIntExtra("SelectedCellPressedObjectNumber",-1);

		initVariables();
	}

	@Override
	public void onStart() {
		super.onStart();

		initViews();

		dateToolbar.setBackgroundColor(colorTheme);

		// The date picker's listener is installed through init, so a listener exists in both
		// branches before the label is first set below.
		if (datePrevious != null)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(datePrevious);
			datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					datePickerChanged(view);
				}
			});
			// Only the previous Date seeds the time picker; the other branch leaves the
			// TimePicker's own starting time.
			timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
			timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
					datePickerChanged(view);
				}
			});

		} else {
			final Calendar cal = Calendar.getInstance();
			datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					datePickerChanged(view);
				}
			});	     
			timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
					datePickerChanged(view);
				}
			});

		}

		// Fills the label once for the starting values, since the listeners fire only on later
		// changes.
		switch (dateOrTime) {

			case 1:
				acceptButton.setText("Accept Date");
				timePicker.setVisibility(View.GONE);
				datePicker.setVisibility(View.VISIBLE);

				int dayOfMonth = datePicker.getDayOfMonth();
				int monthOfYear = datePicker.getMonth();
				int year = datePicker.getYear();


				Calendar cal = Calendar.getInstance();
				// DatePicker months are 0-based like Calendar's, so they pass straight through.
				// Hour, minute and seconds keep the current clock values from getInstance, which
				// the date-only pattern below doesn't show.
				cal.set(year, monthOfYear, dayOfMonth);

				SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMMM d, yyyy");
				String formattedDate = sdf.format(cal.getTime());

				dateLabel.setText(formattedDate);
				break;

			case 2: // Time
				acceptButton.setText("Accept Time");

				timePicker.setVisibility(View.VISIBLE);
				datePicker.setVisibility(View.GONE);

				int dayOfMonthTime = datePicker.getDayOfMonth();
				int monthOfYearTime = datePicker.getMonth();
				int yearTime = datePicker.getYear();

				int hourOfDayTime = timePicker.getCurrentHour();
				int minuteOfHourTime = timePicker.getCurrentMinute();

				Calendar calTime = Calendar.getInstance();
				calTime.set(yearTime, monthOfYearTime, dayOfMonthTime, hourOfDayTime, minuteOfHourTime);

				// h:mm a gives a 12-hour clock with an AM/PM marker; for example, hour 14 and
				// minute 5 show as "2:05 PM".
				SimpleDateFormat sdfTime = new SimpleDateFormat("h:mm a");
				String formattedTime = sdfTime.format(calTime.getTime());

				dateLabel.setText(formattedTime);
				break;

			case 3: // Date Only
				acceptButton.setText("Accept Date");

				timePicker.setVisibility(View.GONE);
				datePicker.setVisibility(View.VISIBLE);

				int dayOfMonthDate = datePicker.getDayOfMonth();
				int monthOfYearDate = datePicker.getMonth();
				int yearDate = datePicker.getYear();

				Calendar calDate = Calendar.getInstance();
				calDate.set(yearDate, monthOfYearDate, dayOfMonthDate);

				SimpleDateFormat sdfDate = new SimpleDateFormat("EEE, MMMM d, yyyy");
				String formattedDateDate = sdfDate.format(calDate.getTime());

				dateLabel.setText(formattedDateDate);
				break;
		}

	}

	/**
	 * Rebuilds the label from the pickers' current values with the same per-mode formatting as
	 * onStart; both pickers' listeners call it.
	 */
	public void datePickerChanged(View v) {

		switch (dateOrTime) {

			case 1:
				
				int dayOfMonth = datePicker.getDayOfMonth();
				int monthOfYear = datePicker.getMonth();
				int year = datePicker.getYear();

				Calendar cal = Calendar.getInstance();
				cal.set(year, monthOfYear, dayOfMonth);

				SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMMM d, yyyy");
				String formattedDate = sdf.format(cal.getTime());

				dateLabel.setText(formattedDate);
				break;

			case 2: // Time
				
				int dayOfMonthTime = datePicker.getDayOfMonth();
				int monthOfYearTime = datePicker.getMonth();
				int yearTime = datePicker.getYear();

				int hourOfDayTime = timePicker.getCurrentHour();
				int minuteOfHourTime = timePicker.getCurrentMinute();

				Calendar calTime = Calendar.getInstance();
				calTime.set(yearTime, monthOfYearTime, dayOfMonthTime, hourOfDayTime, minuteOfHourTime);

				SimpleDateFormat sdfTime = new SimpleDateFormat("h:mm a");
				String formattedTime = sdfTime.format(calTime.getTime());

				dateLabel.setText(formattedTime);
				break;

			case 3: // Date Only

				int dayOfMonthDate = datePicker.getDayOfMonth();
				int monthOfYearDate = datePicker.getMonth();
				int yearDate = datePicker.getYear();

				Calendar calDate = Calendar.getInstance();
				calDate.set(yearDate, monthOfYearDate, dayOfMonthDate);

				SimpleDateFormat sdfDate = new SimpleDateFormat("EEE, MMMM d, yyyy");
				String formattedDateDate = sdfDate.format(calDate.getTime());

				dateLabel.setText(formattedDateDate);
				break;
		}


	}

	/**
	 * Both pickers are read whatever the mode, but only mode 2 puts the hour and minute into the
	 * result.
	 */
	public void acceptDatePressed(View v) {
		Intent intent = new Intent("Delegate_DatePickedClicked");

		int dayOfMonth = datePicker.getDayOfMonth();
		int monthOfYear = datePicker.getMonth();
		int year = datePicker.getYear();

		int hourOfDay = timePicker.getCurrentHour();
		int minuteOfHour = timePicker.getCurrentMinute();

		Calendar cal = Calendar.getInstance();

		switch (dateOrTime) {

			case 1:
				// For modes 1 and 3, the sent Date keeps the hour, minute, seconds and
				// milliseconds of the moment the button was pressed, because set leaves those
				// fields untouched.
				cal.set(year, monthOfYear, dayOfMonth);		       
				break;

			case 2: // Time
				cal.set(year, monthOfYear, dayOfMonth, hourOfDay, minuteOfHour);
				break;

			case 3: // Date Only
				cal.set(year, monthOfYear, dayOfMonth);
				break;
		}

		// The Date goes in as a Serializable extra, so a receiver reads it back through
		// getSerializableExtra.
		intent.putExtra("DatePickerDate", cal.getTime());
		intent.putExtra("IndexPathRemember", indexPathRemember);
		intent.putExtra("SelectedCellPressedObjectNumber", originalSelectedCellPressedObjectNumber);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		DateInputViewController.this.finish();
	}

	/**
	 * Uses the same action as accept but leaves out DatePickerDate, so a receiver finds no date
	 * for the echoed row.
	 */
	public void clearDatePressed(View v) {
		Intent intent = new Intent("Delegate_DatePickedClicked");
		intent.putExtra("IndexPathRemember", indexPathRemember);
		intent.putExtra("SelectedCellPressedObjectNumber", originalSelectedCellPressedObjectNumber);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		DateInputViewController.this.finish();
	}

	/**
	 * Carries no indexes, so the receiver cannot tell which row was cancelled.
	 */
	public void cancelPressed(View v) {
		Intent intent = new Intent("Delegate_DateCancelClicked");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		DateInputViewController.this.finish();
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action.equalsIgnoreCase("Delegate_DropDownItemSelected")) {

			} else if (action.equalsIgnoreCase("Delegate_DropDownCancelClicked")) { 
			}
		}
	};


	/**
	 * Registers the same receiver under two filters; the single unregisterReceiver call in
	 * destroyLocalBroadcasts removes both registrations.
	 */
	public void setupLocalBroadcasts() {

		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("Delegate_DropDownItemSelected"));
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("Delegate_DropDownCancelClicked"));
	}


	public void destroyLocalBroadcasts() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
	}


	@Override
	protected void onDestroy() {
		// Unregisters before the superclass tears the activity down.
		destroyLocalBroadcasts();
		super.onDestroy();
	}

}
