/*
 * Runs a one-option payment sheet whose progress hangs on paymentSelected: it stays null until the
 * first tap, and until then the receiver ignores save updates. Setup comes in as intent extras in
 * onCreate and results go out as local broadcasts. The receiver is registered at the end of
 * onCreate and removed in onDestroy, so replies reach it only while the activity exists. The
 * PayPal path takes two rounds (a save, then an invoice) before it finishes, while other pay types
 * finish after the first save is reported finished.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvino.connectandroidclient.R;

import paypal.PayPalPayment;

/**
 * Shows the cart total and the form's payment option (its pay type). Tapping the option
 * broadcasts Delegate_ShoppingCartPaymentSelected, which makes the form save; once the form
 * reports Delegate_IsSavingUpdate with IsSaving false, a PayPal option asks the form for an
 * invoice (Delegate_ShoppingCartTotalPaypalInvoice), pays it when Delegate_ReturnWithInvoiceCartID
 * arrives and reports the outcome with that cart id; any other option asks the form to submit
 * (Delegate_ShoppingCartAutoSubmitWithCartID).
 */
public class ShoppingCartTotalViewController extends Activity {

	/**
	 * Colour int from the launching intent; 0 (transparent) when the extra is missing.
	 */
	int colorTheme;
	/**
	 * Sent back unchanged in the payment-selected broadcast; -1 when the extra is missing.
	 */
	int indexPathRemember;
	String shoppingCartTotalHeader;
	String configPayType;
	String configPayBusinessEmail;
	String configItemNameDescription;
	/**
	 * Compared case-insensitively with configPayType to decide whether the single row starts
	 * checked.
	 */
	String originalPaymentOption;
	/**
	 * Shown after "Total: $" and passed as the first argument to PayPalPayment.pay.
	 */
	String originalPaymentOptionDescription;
	/**
	 * Set when the user taps the option; the payment starts at the next save reported finished.
	 */
	String paymentSelected;

	Toolbar shoppingCartTotalToolbar;
	TextView shoppingCartTotalHeaderLabel;
	TextView shoppingCartTotalLabel;
	ListView paymentOptionTableView;
	ProgressBar paymentActivityIndicator;

	public void initViews() {
		shoppingCartTotalToolbar = (Toolbar) findViewById(R.id.shoppingCartTotalToolbar);
		shoppingCartTotalHeaderLabel = (TextView) findViewById(R.id.shoppingCartTotalHeaderLabel);
		shoppingCartTotalLabel = (TextView) findViewById(R.id.shoppingCartTotalLabel);
		paymentOptionTableView = (ListView) findViewById(R.id.paymentOptionTableView);
		paymentActivityIndicator = (ProgressBar) findViewById(R.id.paymentActivityIndicator);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Re-applies the portrait lock after each configuration change; on API 26
		// (Build.VERSION_CODES.O) no orientation is requested.
		if (getResources().getBoolean(R.bool.portrait_only)) {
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

		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.shopping_cart_total_view_controller);

		// Touches outside the window do not dismiss it, so a payment under way is not dropped by a
		// stray tap.
		setFinishOnTouchOutside(false);

		// With portrait_only the window fills the screen; otherwise it is as wide as its content
		// and full height.
		if (getResources().getBoolean(R.bool.portrait_only)) {
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}

		Intent intent = getIntent();

		colorTheme = intent.getIntExtra("ColorTheme", 0);
		indexPathRemember = intent.getIntExtra("IndexPathRemember", -1);
		shoppingCartTotalHeader = intent.getStringExtra("ShoppingCartTotalHeader");
		configPayType = intent.getStringExtra("ConfigPayType");
		configPayBusinessEmail = intent.getStringExtra("ConfigPayBusinessEmail");
		configItemNameDescription = intent.getStringExtra("ConfigItemNameDescription");
		originalPaymentOption = intent.getStringExtra("OriginalPaymentOption");
		originalPaymentOptionDescription = intent.getStringExtra("OriginalPaymentOptionDescription");

		initViews();

		shoppingCartTotalToolbar.setBackgroundColor(colorTheme);
		shoppingCartTotalHeaderLabel.setText(shoppingCartTotalHeader);
		// With a description of "25.00" the label reads "Total: $ 25.00".
		shoppingCartTotalLabel.setText("Total: $ " + originalPaymentOptionDescription);

		// The form offers one payment option, its pay type; a stored choice shows checked.
		paymentOptionTableView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, new String[] {configPayType}));
		paymentOptionTableView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// configPayType must be non-null here, since equalsIgnoreCase is called on it.
		paymentOptionTableView.setItemChecked(0, configPayType.equalsIgnoreCase(originalPaymentOption));
		paymentOptionTableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the first tap counts: nothing here clears paymentSelected, so later taps
				// neither resend the broadcast nor touch the spinner.
				if (paymentSelected == null) {
					paymentSelected = (String) parent.getItemAtPosition(position);
					paymentActivityIndicator.setVisibility(View.VISIBLE);

					Intent intent = new Intent("Delegate_ShoppingCartPaymentSelected");
					intent.putExtra("IndexPathRemember", indexPathRemember);
					intent.putExtra("PaymentSelected", paymentSelected);
					LocalBroadcastManager.getInstance(ShoppingCartTotalViewController.this).sendBroadcast(intent);
				}
			}
		});

		setupLocalBroadcasts();
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A missing IsSaving extra defaults to false and so counts as a finished save.
			if (action.equalsIgnoreCase("Delegate_IsSavingUpdate")) {
				if (paymentSelected != null && !intent.getBooleanExtra("IsSaving", false)) {
					// The match ignores case, so "paypal" also takes the invoice path; the
					// activity stays open to wait for Delegate_ReturnWithInvoiceCartID.
					if (paymentSelected.equalsIgnoreCase("PayPal")) {
						sendDelegate(new Intent("Delegate_ShoppingCartTotalPaypalInvoice"));
					} else {
						sendDelegate(new Intent("Delegate_ShoppingCartAutoSubmitWithCartID"));
						// Non-PayPal types close straight after asking the form to submit; this
						// broadcast carries no extras.
						finish();
					}
				}
			} else if (action.equalsIgnoreCase("Delegate_ReturnWithInvoiceCartID")) {
				String invoiceCartID = intent.getStringExtra("InvoiceCartID");
				// "-1" (or nothing) means no invoice was made, so there is nothing to pay.
				boolean paid = invoiceCartID != null && !invoiceCartID.equals("") && !invoiceCartID.equals("-1")
						&& PayPalPayment.pay(originalPaymentOptionDescription, configPayBusinessEmail, configItemNameDescription);

				// Because && short-circuits, pay runs only for a real cart id; for example "-1"
				// skips it and sends the failed action with "-1" as InvoiceCartID.
				Intent result = new Intent(paid ? "Delegate_ShoppingCartTotalPaypalTransactionSuccessWithCartID" : "Delegate_ShoppingCartTotalPaypalTransactionFailedWithCartID");
				result.putExtra("InvoiceCartID", invoiceCartID);
				sendDelegate(result);
				finish();
			}
		}
	};

	/**
	 * Outgoing replies use the app-local broadcast bus, so only receivers in this process hear
	 * them.
	 */
	void sendDelegate(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Closes without broadcasting, so the form gets no payment result from this screen.
	 */
	public void closeButtonPressed(View v) {
		finish();
	}

	public void setupLocalBroadcasts() {
		// One receiver is registered for two actions, and the single unregisterReceiver call
		// removes both filters.
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("Delegate_IsSavingUpdate"));
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("Delegate_ReturnWithInvoiceCartID"));
	}

	public void destroyLocalBroadcasts() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
	}

	@Override
	protected void onDestroy() {
		// Unregisters before super so no later reply is delivered to this activity.
		destroyLocalBroadcasts();
		super.onDestroy();
	}
}
