/*
 * Screen that collects email, confirmation email, first name, last name and an optional middle
 * initial for a new account. On submit every field is validated, and each validator paints its
 * field red on failure or transparent on success. When all pass, a local
 * "Delegate_OpenRegistrationRequestUserLogin" broadcast carries the values plus the OrgID from the
 * launching intent, and the screen closes. Otherwise an alert is shown and the screen stays open.
 * The toolbar takes its colour from the ColorTheme extra.
 */
package com.renvino.connectandroidclient.LoginDataCollectionHelpers;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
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

public class OpenRegistrationViewController extends AppCompatActivity {

    public EditText emailTextfield;
    public EditText confirmEditTextfield;
    public EditText firstNameTextfield;
    public EditText lastNameTextfield;
    public EditText midInitialTextfield;
    public Button submitBarButtonItem;
    public Toolbar openRegistrationToolbar;

    public int colorTheme;
    /**
     * ColorTheme defaults to 0, a fully transparent colour, and OrgID to -1 when the launching
     * intent lacks them.
     */
    public int orgID;

    /**
     * Raised during submitButtonPressed and lowered at its end, so a call that arrives while one
     * is running is ignored.
     */
    public boolean isSaving;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        emailTextfield = (EditText) findViewById(R.id.emailTextfield);
        confirmEditTextfield = (EditText) findViewById(R.id.confirmEmailTextfield);
        firstNameTextfield = (EditText) findViewById(R.id.firstNameTextfield);
        lastNameTextfield = (EditText) findViewById(R.id.lastNameTextfield);
        midInitialTextfield = (EditText) findViewById(R.id.midInitialTextfield);
        submitBarButtonItem = (Button) findViewById(R.id.submitBarButtonItem);
        openRegistrationToolbar = (Toolbar) findViewById(R.id.openRegistrationToolbar);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait is requested only when the portrait_only resource is true and the release is
        // not API 26.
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
        setContentView(R.layout.open_registration_view_controller);
        initViews();

        Intent intent = getIntent();
        colorTheme = intent.getIntExtra("ColorTheme", 0);
        orgID = intent.getIntExtra("OrgID", -1);

        openRegistrationToolbar.setBackgroundColor(colorTheme);
    }

    public void submitButtonPressed(View view) {
        if(!isSaving) {
            isSaving = true;
            // Fields are read as typed, without trimming, so a trailing space in the email makes
            // the pattern reject it. The four validators run as separate statements rather than a
            // short-circuit chain, so every field is coloured even when an earlier one fails.
            Boolean validEmail = validateEmailWithEmail(emailTextfield.getText().toString(),confirmEditTextfield.getText().toString());
            Boolean validFirst = validateFirstNameWithFirstName(firstNameTextfield.getText().toString());
            Boolean validLast = validateLastNameWithLastName(lastNameTextfield.getText().toString());
            Boolean validMiddle = validateMiddleNameWithMiddleName(midInitialTextfield.getText().toString());

            if(validEmail && validFirst && validLast && validMiddle) {
                // Both branches send the same extras; with an empty middle-initial field the
                // MidInitial extra is set to an empty string literally.
                if(midInitialTextfield.length() > 0) {
                    Intent delegate_requestUserLoginIntent = new Intent("Delegate_OpenRegistrationRequestUserLogin");
                    delegate_requestUserLoginIntent.putExtra("Email", emailTextfield.getText().toString());
                    delegate_requestUserLoginIntent.putExtra("OrgID", orgID);
                    delegate_requestUserLoginIntent.putExtra("LastName", lastNameTextfield.getText().toString());
                    delegate_requestUserLoginIntent.putExtra("FirstName", firstNameTextfield.getText().toString());
                    delegate_requestUserLoginIntent.putExtra("MidInitial", midInitialTextfield.getText().toString());
                    LocalBroadcastManager.getInstance(this).sendBroadcast(delegate_requestUserLoginIntent);

                    finish();
                } else {
                    Intent delegate_requestUserLoginIntent = new Intent("Delegate_OpenRegistrationRequestUserLogin");
                    delegate_requestUserLoginIntent.putExtra("Email", emailTextfield.getText().toString());
                    delegate_requestUserLoginIntent.putExtra("OrgID", orgID);
                    delegate_requestUserLoginIntent.putExtra("LastName", lastNameTextfield.getText().toString());
                    delegate_requestUserLoginIntent.putExtra("FirstName", firstNameTextfield.getText().toString());
                    delegate_requestUserLoginIntent.putExtra("MidInitial", "");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(delegate_requestUserLoginIntent);

                    finish();
                }
            } else {
                // Reached when any validator fails; the fields already coloured red show which
                // ones.
                AlertDialog alertDialog = new AlertDialog.Builder(OpenRegistrationViewController.this). create();

                alertDialog.setTitle("Cannot Create Account");
                alertDialog.setMessage("Please check that fields are filled out correctly and that the email is not already in use.");
                alertDialog.show();
            }
            isSaving = false;
        }
    }

    public void closeButtonPressed(View view) {
        finish();
    }

    /**
     * Any length is accepted as long as the text matches the name pattern: "J" and "Jo" pass, "J."
     * fails.
     */
    private boolean validateMiddleNameWithMiddleName(String middle) {
        boolean isValid = true;
        // The middle initial is optional; only a non-empty one is checked
        if(middle.length() > 0) {
            if(!validateNameRegexWithName(middle))
                isValid = false;
        }

        // The colour reflects only the latest check, so a previously red field turns transparent
        // once corrected.
        if(isValid) {
            midInitialTextfield.setBackgroundColor(Color.TRANSPARENT);
        } else {
            midInitialTextfield.setBackgroundColor(Color.RED);
        }
        return isValid;
    }

    /**
     * The checks match those in ForgetPasswordViewController. Both email fields then take the same
     * colour, so a mismatch marks the two fields red together.
     */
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
        if(result) {
            emailTextfield.setBackgroundColor(Color.TRANSPARENT);
            confirmEditTextfield.setBackgroundColor(Color.TRANSPARENT);
        } else {
            emailTextfield.setBackgroundColor(Color.RED);
            confirmEditTextfield.setBackgroundColor(Color.RED);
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

    /**
     * Required: an empty name fails the length check even though the pattern alone would accept
     * it.
     */
    public boolean validateFirstNameWithFirstName(String first) {
        Boolean result = true;
        if (first.length() <= 0) {
            result = false;
        }
        if(!validateNameRegexWithName(first)) {
            result = false;
        }
        if(result) {
            firstNameTextfield.setBackgroundColor(Color.TRANSPARENT);
        } else {
            firstNameTextfield.setBackgroundColor(Color.RED);
        }
        return result;
    }

    public boolean validateNameRegexWithName(String name) {
        Pattern pattern;
        Matcher matcher;
        // Letters, underscore, space and hyphen only, in any count including zero: "Mary-Ann" and
        // "Van Dyke" pass, "O'Brien" and "José" fail.
        String NAME_PATTERN = "^[A-Za-z_ -]*$";
        pattern = Pattern.compile(NAME_PATTERN, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(name);
        return matcher.matches();
    }

    /**
     * Same rule as the first name: it must be non-empty and match the name pattern, and the field
     * is coloured to show the result.
     */
    public boolean validateLastNameWithLastName(String last) {
        Boolean result = true;
        if (last.length() <= 0) {
            result = false;
        }
        if(!validateNameRegexWithName(last)) {
            result = false;
        }
        if(result) {
            lastNameTextfield.setBackgroundColor(Color.TRANSPARENT);
        } else {
            lastNameTextfield.setBackgroundColor(Color.RED);
        }

        return result;
    }
}
