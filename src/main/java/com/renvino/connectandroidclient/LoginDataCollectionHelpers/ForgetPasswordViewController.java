/*
 * Screen where a user enters an email twice to request a password reset. The launching intent
 * supplies the toolbar colour and an OrgID. On submit, a valid matching pair is sent as a local
 * "Delegate_RequestPasswordWithEmail" broadcast carrying Email and OrgID, and the screen closes.
 * An invalid pair shows an alert and leaves the screen open.
 */
package com.renvino.connectandroidclient.LoginDataCollectionHelpers;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvino.connectandroidclient.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForgetPasswordViewController extends AppCompatActivity {

    public EditText emailTextfield;
    public EditText confirmEmailTextfield;
    public Button submitBarButtonItem;
    public Toolbar forgetPasswordToobar;

    public int colorTheme;
    /**
     * Defaults when the extras are absent: colour 0, which is fully transparent, and OrgID -1.
     */
    public int orgID;

    /**
     * Set for the duration of submitButtonPressed so a call made while one is in progress does
     * nothing.
     */
    boolean isSaving;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        emailTextfield = (EditText) findViewById(R.id.emailTextfield);
        confirmEmailTextfield = (EditText) findViewById(R.id.confirmEmailTextfield);
        submitBarButtonItem = (Button) findViewById(R.id.submitBarButtonItem);
        forgetPasswordToobar = (Toolbar) findViewById(R.id.forgetPasswordToolbar);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When the portrait_only resource is true, the activity requests portrait on every release
        // except API 26.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            // Stay at portrait
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {}
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            // Stay at portrait
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        setContentView(R.layout.forget_password_view_controller);
        initViews();

        Intent intent = getIntent();
        colorTheme = intent.getIntExtra("ColorTheme", 0);
        orgID = intent.getIntExtra("OrgID", -1);

        forgetPasswordToobar.setBackgroundColor(colorTheme);
    }

    public void submitButtonPressed(View view) {
        if(!isSaving) {
            isSaving = true;
            if(validateEmailWithEmail(emailTextfield.getText().toString(), confirmEmailTextfield.getText().toString())) {
                // Whatever handles the request listens for this action; this activity finishes
                // right after sending it.
                Intent delegate_requestPasswordWithEmailIntent = new Intent("Delegate_RequestPasswordWithEmail");
                delegate_requestPasswordWithEmailIntent.putExtra("Email", emailTextfield.getText().toString());
                delegate_requestPasswordWithEmailIntent.putExtra("OrgID", orgID);
                LocalBroadcastManager.getInstance(this).sendBroadcast(delegate_requestPasswordWithEmailIntent);

                finish();
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(ForgetPasswordViewController.this). create();

                alertDialog.setTitle("Email not valid");
                alertDialog.setMessage("Please check that the email and confirmation email match and are valid emails.");
                alertDialog.show();
            }
            isSaving = false;
        }
    }

    public void closeButtonPressed(View view) {
        finish();
    }

    public Boolean validateEmailWithEmail(String email, String confirmEmail) {
        Boolean result = true;
        if (email.length() <= 0) {
            result = false;
        }
        if (!email.equalsIgnoreCase(confirmEmail)) {
            result = false;
        }
        if (!validateEmail(email)) {
            result = false;
        }
        return result;
    }

    public boolean validateEmail(String email) {
        Pattern pattern;
        Matcher matcher;
        String EMAIL_PATTERN = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$";
        pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }
}
