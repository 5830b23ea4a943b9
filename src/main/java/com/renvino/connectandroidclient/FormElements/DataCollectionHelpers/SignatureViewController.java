/*
 * Collects a finger-drawn signature in a floating window and hands the result back to the caller
 * through a local broadcast. onCreate reads the intent extras and wires the touch listener, and
 * drawing goes into a bitmap made lazily on the first touch. Save compresses that bitmap and
 * uploads it through ServiceData with this activity as the event handler. The reply either sends
 * the result broadcast and closes the window, or shows an error and allows another try.
 */
package com.renvino.connectandroidclient.FormElements.DataCollectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.FensaLio.WebServices.ServiceData.IFensaLioEvents;
import com.FensaLio.WebServices.ServiceData.ServiceData;
import com.renvino.connectandroidclient.R;

import java.io.ByteArrayOutputStream;

/**
 * The user signs with a finger on a white pad. Save uploads the drawing as a PNG image and
 * broadcasts "Delegate_SignClicked" with its new image id as UploadImageGuid and IndexPathRemember;
 * with nothing drawn over an existing signature (SigData) the id is "", which keeps that signature.
 * Cancel broadcasts "Delegate_SignatureCancelClicked".
 */
public class SignatureViewController extends Activity implements IFensaLioEvents {

	int colorTheme;
	int indexPathRemember;
	/**
	 * Sent with the upload; the pad never checks it itself.
	 */
	String tokenID;
	/**
	 * A non-empty value only lets Save close with an empty id when nothing was drawn; its content
	 * is never read.
	 */
	String sigData;
	/**
	 * Set when an upload starts and cleared only by uploadFailed, since a successful upload
	 * finishes the activity instead.
	 */
	boolean isSaving;

	/**
	 * Made at the first touch with the pad's size; null while nothing is drawn.
	 */
	Bitmap signatureBitmap;
	Canvas signatureCanvas;
	Paint signaturePaint;
	/**
	 * Last point of the current stroke; each move event draws a segment from here to the new
	 * point.
	 */
	float lastX;
	float lastY;

	Toolbar signatureToolbar;
	ImageView signatureImageView;
	ProgressBar signatureActivityIndicator;

	public void initViews() {
		signatureToolbar = (Toolbar) findViewById(R.id.signatureToolbar);
		signatureImageView = (ImageView) findViewById(R.id.signatureImageView);
		signatureActivityIndicator = (ProgressBar) findViewById(R.id.signatureActivityIndicator);
	}

	public void initVariables() {
		signaturePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		signaturePaint.setColor(Color.BLACK);
		signaturePaint.setStrokeWidth(4);
		signaturePaint.setStrokeCap(Paint.Cap.ROUND);

		signatureImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (signatureBitmap == null) {
					// Before layout the view has no size and no bitmap can be made, so returning
					// false leaves the touch unhandled until the view has one.
					if (view.getWidth() == 0 || view.getHeight() == 0) {
						return false;
					}
					signatureBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
					signatureCanvas = new Canvas(signatureBitmap);
					// Filling with white first gives the uploaded PNG a white background instead
					// of transparent pixels.
					signatureCanvas.drawColor(Color.WHITE);
					signatureImageView.setImageBitmap(signatureBitmap);
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					lastX = event.getX();
					lastY = event.getY();
					// A dot on touch-down makes a tap with no movement still leave a mark.
					signatureCanvas.drawPoint(lastX, lastY, signaturePaint);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					signatureCanvas.drawLine(lastX, lastY, event.getX(), event.getY(), signaturePaint);
					lastX = event.getX();
					lastY = event.getY();
				}
				// Redraws so each new segment appears as it is drawn; other actions such as
				// ACTION_UP draw nothing but still end here.
				signatureImageView.invalidate();
				return true;
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (getResources().getBoolean(R.bool.portrait_only)) {
			// On API 26 the orientation request is skipped, so there the window follows the
			// device's rotation.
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

		// Must come before setContentView, because Android refuses window features once content is
		// set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.signature_view_controller);

		// A touch outside does not close the window, so it ends through Save or Cancel, which send
		// the broadcast the caller waits for.
		setFinishOnTouchOutside(false);

		if (getResources().getBoolean(R.bool.portrait_only)) {
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}

		Intent intent = getIntent();

		colorTheme = intent.getIntExtra("ColorTheme", 0);
		// -1 when the caller sent no position; the value is only echoed back in the result
		// broadcast.
		indexPathRemember = intent.getIntExtra("IndexPathRemember", -1);
		tokenID = intent.getStringExtra("TokenID");
		sigData = intent.getStringExtra("SigData");

		initViews();
		initVariables();

		signatureToolbar.setBackgroundColor(colorTheme);
	}

	/**
	 * Does nothing while an upload runs, or when nothing is drawn and there is no earlier
	 * signature to keep.
	 */
	public void saveButtonPressed(View v) {
		if (isSaving) {
			return;
		}
		if (signatureBitmap == null) {
			if (sigData != null && !sigData.equals("")) {
				signClicked("");
			}
			return;
		}
		// Set before the upload starts, so quick repeated taps cannot send the image twice.
		isSaving = true;
		signatureActivityIndicator.setVisibility(View.VISIBLE);

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect.
		signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

		ServiceData serviceData = new ServiceData();
		serviceData.eventHandler = this;
		// NO_WRAP keeps the Base64 on one line inside the XML element; the reply comes back to
		// FensaLioFinished on the main thread.
		serviceData.UploadImageAsync(tokenID, Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
	}

	public void cancelButtonPressed(View v) {
		Intent intent = new Intent("Delegate_SignatureCancelClicked");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}

	void signClicked(String uploadImageGuid) {
		Intent intent = new Intent("Delegate_SignClicked");
		intent.putExtra("UploadImageGuid", uploadImageGuid);
		intent.putExtra("IndexPathRemember", indexPathRemember);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}

	/**
	 * The upload answers the new image id, or "-1" when the token is refused. An answer that
	 * comes after Cancel has closed the pad is dropped.
	 */
	@Override
	public void FensaLioFinished(String methodName, Object Data) {
		// isFinishing is true once Cancel has called finish, so a late reply neither broadcasts
		// nor shows a dialog.
		if (methodName.equalsIgnoreCase("UploadImage") && !isFinishing()) {
			String uploadImageGuid = (String) Data;
			if (uploadImageGuid != null && !uploadImageGuid.equals("") && !uploadImageGuid.equals("-1")) {
				signClicked(uploadImageGuid);
			} else {
				uploadFailed();
			}
		}
	}

	@Override
	public void FensaLioFinishedWithException(Exception ex) {
		if (!isFinishing()) {
			uploadFailed();
		}
	}

	@Override
	public void FensaLioStartedRequest() {
	}

	@Override
	public void FensaLioEndedRequest() {
	}

	void uploadFailed() {
		// Cleared so that Save can be pressed again after the error.
		isSaving = false;
		signatureActivityIndicator.setVisibility(View.GONE);

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Signature Error");
		alertDialog.setMessage("The signature could not be saved. Please try again.");
		alertDialog.show();
	}
}
