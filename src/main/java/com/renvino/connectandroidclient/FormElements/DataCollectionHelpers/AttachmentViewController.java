/*
 * Shows a downloaded attachment's title and summary and lets the user open the file in another
 * app. onCreate reads the theme color, token, attachment id and texts from the launching Intent,
 * and onStart then fetches the file off the main thread through FSGImageLoader. When the fetch
 * succeeds, the open button is revealed; a null id or a null file brings up an error dialog
 * instead. The open button hands the stored File to an external viewer through a FileProvider
 * content URI with temporary read permission.
 */
package com.renvino.connectandroidclient.FormElements.DataCollectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.renvino.connectandroidclient.FSG.FSGImageLoader;
import com.renvino.connectandroidclient.R;

import java.io.File;

public class AttachmentViewController extends Activity {

	String tokenID;
	int colorTheme;
	String attachmentGuid;
	String linkTitleString;
	String linkSummaryTextString;
	/**
	 * FileProvider authority used to build the content URI; getUriForFile throws
	 * IllegalArgumentException unless a provider with this exact authority is registered for the
	 * app.
	 */
	public static final String AUTHORITY = "com.FSG.Android.SacredHeartOfJesusSchool.provider";

	/**
	 * Set only by the background fetch; it stays null until that finishes, and after a failed
	 * fetch.
	 */
	File attachmentData;
	/**
	 * Keeps onStart from showing the texts and starting a download more than once per activity
	 * instance, since onStart runs again each time the activity returns to the foreground.
	 */
	boolean hasOpened;
	
	Toolbar linkPostToolbar;
	ProgressBar linkActivityIndicator;
	Button openAttachmentButton;
	TextView linkTitleLabel;
	TextView linkSummaryTextView;
	ScrollView linkScrollView;

	FSGImageLoader fsgImageLoader;
	
	/**
	 * Must run after onCreate has read TokenID, because the loader copies tokenID at this point;
	 * called earlier it would carry null.
	 */
	private void initViews() {
	    linkPostToolbar = (Toolbar) findViewById(R.id.linkPostToolbar);
	    linkPostToolbar = (Toolbar) findViewById(R.id.linkPostToolbar);
	    linkActivityIndicator = (ProgressBar) findViewById(R.id.linkActivityIndicator);
	    openAttachmentButton = (Button) findViewById(R.id.openAttachmentButton);
	    linkTitleLabel = (TextView) findViewById(R.id.linkTitleLabel);
	    linkSummaryTextView = (TextView) findViewById(R.id.linkSummaryTextView);
	    linkScrollView = (ScrollView) findViewById(R.id.linkScrollView);
	    
	    fsgImageLoader = new FSGImageLoader();
	    fsgImageLoader.context = getApplicationContext();
	    fsgImageLoader.tokenID = tokenID;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// On portrait-only configurations the orientation is locked, except on API 26, where a
		// non-fullscreen activity that requests a fixed orientation can throw.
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

		// Has to come before setContentView; requesting a window feature after content is set
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.attachment_view_controller);

		// Tapping outside a dialog-styled window will not close the activity, so only the close
		// button dismisses it.
		setFinishOnTouchOutside(false);

		// Portrait-only configurations stretch the window to fill the screen instead of keeping
		// the dialog size.
		if (getResources().getBoolean(R.bool.portrait_only)) {
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		
		
		hasOpened = false;
		Intent intent = getIntent();

		// A missing ColorTheme gives 0, which as an ARGB color is fully transparent.
		colorTheme = intent.getIntExtra("ColorTheme",0);
		tokenID = intent.getStringExtra("TokenID");
		attachmentGuid =  intent.getStringExtra("AttachmentGUID");
		linkTitleString = intent.getStringExtra("LinkTitleString");
		linkSummaryTextString =intent.getStringExtra("LinkSummaryTextString");

	}

	@Override
	public void onStart() {
		super.onStart();	

		// Runs on every onStart, so the view fields and the loader are rebuilt even when the
		// download is not restarted.
		initViews();

		if (hasOpened == false) {
			hasOpened = true;
			
			// The spinner stays visible until onPostExecute hides it, whatever the outcome.
			linkActivityIndicator.setProgress(0);
			linkActivityIndicator.setVisibility(View.VISIBLE);
			
			
			linkPostToolbar.setBackgroundColor(colorTheme);
			
			linkTitleLabel.setText(linkTitleString);
			linkSummaryTextView.setText(linkSummaryTextString);
			
			if(attachmentGuid != null) {
				
				AsyncTask<Void,Void,File> asyncTask = new AsyncTask<Void,Void,File>() {	

					@Override
					protected File doInBackground(Void... voids){


						// Runs on a worker thread; the returned File, or null, goes to
						// onPostExecute on the main thread.
						return fsgImageLoader.helpMeGetAttachmentWithID(attachmentGuid);

					}



					@Override
					protected void onPostExecute(File attachmentFile) {
						super.onPostExecute(attachmentFile);

						
						// Reached on success and on failure alike.
						linkActivityIndicator.setProgress(100);
						linkActivityIndicator.setVisibility(View.GONE);
						
						attachmentData = attachmentFile;
						
						if(attachmentData != null) {
							openAttachmentButton.setVisibility(View.VISIBLE);
						} else if (!isFinishing()) {
							AlertDialog alertDialog = new AlertDialog.Builder(AttachmentViewController.this).create();
							alertDialog.setTitle("Attachment Error");
							alertDialog.setMessage("Attachment data not found");
							alertDialog.show();
							
							openAttachmentButton.setVisibility(View.INVISIBLE);
						}

					}
				};

				asyncTask.execute();
				
			} else {
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle("Attachment Error");
				alertDialog.setMessage("Attachment ID not found");
				alertDialog.show();
			}
		}
	}

	public void closeButtonPressed(View v) {
		AttachmentViewController.this.finish();
	}

	public void openAttachmentButtonPressed(View v) {

		// Guards against taps made before the download finished or after it failed.
		if(attachmentData != null) {
			
			Uri attachmentUri = FileProvider.getUriForFile(getApplicationContext(), AUTHORITY, attachmentData);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The MIME type is always PDF whatever the file holds, so only apps that accept PDFs
			// are offered.
			intent.setDataAndType(attachmentUri, "application/pdf");
			// Without this flag, the viewing app could not read the content URI, since the file
			// belongs to this app.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// startActivity throws ActivityNotFoundException when no installed app handles the
			// view intent; the catch turns that into a dialog.
			try 
			{
			    startActivity(intent);
			} 
			catch (Exception e) 
			{
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle("Attachment Error");
				alertDialog.setMessage("No application found to read attachment.  Please install app that handles PDF files.");
				alertDialog.show();
			}
		} else {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Attachment Error");
			alertDialog.setMessage("Attachment data not found");
			alertDialog.show();
		}

	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


}
