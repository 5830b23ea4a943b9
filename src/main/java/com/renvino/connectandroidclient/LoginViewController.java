/*
 * Drives sign-in as a chain of asynchronous FensaLio calls, with every reply arriving in
 * FensaLioFinished and dispatched by method name. isLoggingIn and tokenID are the shared state:
 * startRequest and endRequest bracket each user-started call, and a non-null tokenID is what makes
 * a GetOrgConfig reply leave the screen instead of only restyling it. As a result, the
 * GetOrgConfig sent from onCreate only colours the toolbar, while the one after GetUserOrg ends in
 * loginFinishedWithOrgConfig. An exception from any call clears the token and re-enables the form.
 */
package com.renvino.connectandroidclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.FensaLio.WebServices.Service1.IFensaLioEvents;
import com.FensaLio.WebServices.Service1.Service1;
import com.renvino.connectandroidclient.LoginDataCollectionHelpers.ForgetPasswordViewController;
import com.renvino.connectandroidclient.LoginDataCollectionHelpers.OpenRegistrationViewController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen, started by StartViewController on a first start (DidLogout 0) and after a logout
 * (DidLogout 1). A login, or a registration, gives a token; the user's org and its config follow
 * (GetUserOrg, then GetOrgConfig), and a new StartViewController gets them as extras. The password
 * request and the registration screens answer through local broadcasts, which arrive while this
 * screen is paused, so the receiver lives from onCreate to onDestroy.
 */
public class LoginViewController extends AppCompatActivity implements IFensaLioEvents {

    /**
     * Looked up once in initViews, which needs setContentView to have run first.
     */
    public EditText userNameTextfield;
    public EditText passwordTextfield;
    public Button loginButton;
    public TextView loginMessageLabel;
    public ProgressBar loginActivityIndicator;
    public Toolbar loginToolbar;

    /** The one organisation this app serves (R.integer.org_id) until a login names the user's. */
    int orgID;
    /**
     * Set by colorThemeWithOrgConfig on each GetOrgConfig reply; 0 before the first one, so a
     * screen opened earlier receives 0.
     */
    int colorTheme;
    /** 1 after a logout. Nothing is stored between logins, so both cases show an empty form. */
    int didLogout;
    /** Handed back to StartViewController, so a notification that launched the app still opens. */
    int notificationID;
    /** Set once a login or a registration has been accepted. */
    String tokenID;

    /**
     * True from startRequest to endRequest, and a login press is ignored while it is set.
     */
    boolean isLoggingIn;

    private void initViews() {
        userNameTextfield = (EditText) findViewById(R.id.userNameTextfield);
        passwordTextfield = (EditText) findViewById(R.id.passwordTextfield);
        loginButton = (Button) findViewById(R.id.loginButton);
        loginMessageLabel = (TextView) findViewById(R.id.loginMessageLabel);
        loginActivityIndicator = (ProgressBar) findViewById(R.id.loginActivityIndicator);
        loginToolbar = (Toolbar) findViewById(R.id.loginToolbar);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On API 26 (Build.VERSION_CODES.O) no orientation is requested.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            // Stay at portrait
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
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
        setContentView(R.layout.login_view_controller);
        initViews();

        Intent intent = getIntent();
        didLogout = intent.getIntExtra("DidLogout", 0);
        // -1 when the extra is missing; passed on unchanged to the next StartViewController.
        notificationID = intent.getIntExtra("NotificationID", -1);
        // GetUserOrg later replaces this, and the forgot-password and registration screens receive
        // whichever value is current.
        orgID = getResources().getInteger(R.integer.org_id);

        // Registered before any request so the child screens' broadcasts are heard; one receiver
        // serves both actions.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("Delegate_RequestPasswordWithEmail"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("Delegate_OpenRegistrationRequestUserLogin"));

        // The org's colours, for this screen and the two it opens.
        getOrgConfigWithOrgID(orgID);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    public void loginButtonPressed(View view) {
        if (!isLoggingIn) {
            // The user name is trimmed but the password is not, so spaces count in a password; a
            // user name of "  " becomes empty and stops here.
            String userName = userNameTextfield.getText().toString().trim();
            String password = passwordTextfield.getText().toString();
            if (userName.length() == 0 || password.length() == 0) {
                loginMessageLabel.setText("Please enter your user name and password.");
                return;
            }
            startRequest();
            // The reply arrives as AuthenticateUser in FensaLioFinished, and the button stays
            // disabled until endRequest runs or the screen is replaced.
            service1().AuthenticateUserAsync(userName, password);
        }
    }

    public void forgotPasswordButtonPressed(View view) {
        Intent intent = new Intent(this, ForgetPasswordViewController.class);
        intent.putExtra("ColorTheme", colorTheme);
        intent.putExtra("OrgID", orgID);
        startActivity(intent);
    }

    public void registerButtonPressed(View view) {
        Intent intent = new Intent(this, OpenRegistrationViewController.class);
        intent.putExtra("ColorTheme", colorTheme);
        intent.putExtra("OrgID", orgID);
        startActivity(intent);
    }

    /** A client that answers to this screen's FensaLio callbacks. */
    private Service1 service1() {
        Service1 service1 = new Service1();
        service1.eventHandler = this;
        return service1;
    }

    /** Blocks a second request while one is out. */
    private void startRequest() {
        isLoggingIn = true;
        loginButton.setEnabled(false);
        loginMessageLabel.setText("");
        loginActivityIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Each failure path ends here, which restores the button so the user can try again.
     */
    private void endRequest(String message) {
        isLoggingIn = false;
        loginButton.setEnabled(true);
        loginMessageLabel.setText(message);
        loginActivityIndicator.setVisibility(View.GONE);
    }

    public void requestPasswordWithEmail(String email, int orgIDPassed) {
        startRequest();
        service1().RequestPasswordWithEmailAsync(email, orgIDPassed, true);
    }

    public void openRegistrationWithEmail(String email, int orgIDPassed, String lastName, String firstName, String midInitial) {
        startRequest();
        service1().OpenRegistrationAsync(email, orgIDPassed, true, lastName, firstName, midInitial);
    }

    /** An accepted token: the user's org comes next, then its config. */
    public void loggedInWithToken(String token) {
        tokenID = token;
        // tokenID is set before the call so that the later GetOrgConfig reply can tell a login is
        // under way.
        service1().GetUserOrgAsync(tokenID);
    }

    public void getOrgConfigWithOrgID(int orgIDPassed) {
        service1().GetOrgConfigAsync(orgIDPassed, true);
    }

    /** The theme is a hex RGB text ("1565C0") in the org config; 0 (transparent) when absent. */
    public int colorThemeWithOrgConfig(JSONObject orgConfig) {
        // "1565C0" becomes "#1565C0", which parseColor reads as fully opaque because six digits
        // carry no alpha.
        String hex = orgConfig.optString("ColorTheme", "");
        if (hex.length() == 0) {
            return 0;
        }
        return Color.parseColor("#" + hex);
    }

    /** Hands the session to a new StartViewController; the one that started this has finished. */
    public void loginFinishedWithOrgConfig(JSONObject orgConfig) {
        Intent intent = new Intent(this, StartViewController.class);
        intent.putExtra("FirstLoading", 0);
        intent.putExtra("LoginViewControllerDismissed", true);
        intent.putExtra("TokenID", tokenID);
        intent.putExtra("ColorTheme", colorTheme);
        // A missing flag defaults to 0.
        intent.putExtra("ShowMenuIcons", orgConfig.optInt("ShowMenuIcons", 0));
        intent.putExtra("ShowEvangelismButtons", orgConfig.optInt("ShowEvangelismButtons", 0));
        // The config travels as JSON text, since a JSONObject cannot be an intent extra; the
        // receiver has to parse OrgConfigMutableDictionary again.
        intent.putExtra("OrgConfigMutableDictionary", orgConfig.toString());
        intent.putExtra("NotificationID", notificationID);
        // If a StartViewController is already in the task, CLEAR_TOP removes the activities above
        // it; finish then removes this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("Delegate_RequestPasswordWithEmail")) {
                // A broadcast without OrgID falls back to the current orgID.
                requestPasswordWithEmail(intent.getStringExtra("Email"), intent.getIntExtra("OrgID", orgID));
            } else if (action.equalsIgnoreCase("Delegate_OpenRegistrationRequestUserLogin")) {
                openRegistrationWithEmail(intent.getStringExtra("Email"), intent.getIntExtra("OrgID", orgID),
                        intent.getStringExtra("LastName"), intent.getStringExtra("FirstName"), intent.getStringExtra("MidInitial"));
            }
        }
    };

    @Override
    public void FensaLioStartedRequest() {
    }

    @Override
    public void FensaLioFinished(String methodName, Object Data) {
        if (methodName.equalsIgnoreCase("AuthenticateUser")) {
            String token = (String) Data;
            // A null, empty or "-1" token counts as a refusal; for example, Data "-1" shows the
            // incorrect-password message.
            if (token == null || token.length() == 0 || token.equals("-1")) {
                endRequest("The user name or password is incorrect.");
            } else {
                loggedInWithToken(token);
            }
        } else if (methodName.equalsIgnoreCase("OpenRegistration")) {
            String token = (String) Data;
            // Uses the same token rule as login.
            if (token == null || token.length() == 0 || token.equals("-1")) {
                endRequest("The account could not be created. The email may already be in use.");
            } else {
                loggedInWithToken(token);
            }
        } else if (methodName.equalsIgnoreCase("RequestPasswordWithEmail")) {
            // Boolean.TRUE.equals accepts null or non-Boolean Data, and both count as failure.
            if (Boolean.TRUE.equals(Data)) {
                endRequest("Your password has been sent to your email.");
            } else {
                endRequest("No account was found for that email.");
            }
        } else if (methodName.equalsIgnoreCase("GetUserOrg")) {
            // Null Data becomes -1, and -1 drops the token so that a later GetOrgConfig reply
            // cannot finish the login.
            int userOrgID = Data == null ? -1 : (Integer) Data;
            if (userOrgID == -1) {
                tokenID = null;
                endRequest("The user name or password is incorrect.");
            } else {
                orgID = userOrgID;
                getOrgConfigWithOrgID(orgID);
            }
        } else if (methodName.equalsIgnoreCase("GetOrgConfig")) {
            // Starts empty so a null or unparsable reply still yields a config, giving colour 0
            // and, with a token, 0 for both menu flags.
            JSONObject orgConfig = new JSONObject();
            try {
                orgConfig = new JSONObject((String) Data);
            } catch (JSONException | NullPointerException e) {
            }
            colorTheme = colorThemeWithOrgConfig(orgConfig);
            loginToolbar.setBackgroundColor(colorTheme);
            // Without a token (the request from onCreate, or one after a failed login) the reply
            // only restyles the toolbar.
            if (tokenID != null) {
                loginFinishedWithOrgConfig(orgConfig);
            }
        }
    }

    @Override
    public void FensaLioEndedRequest() {
    }

    @Override
    public void FensaLioFinishedWithException(Exception ex) {
        // An exception from any call, including the startup config request, resets the form and
        // shows the server message.
        tokenID = null;
        endRequest("The server could not be reached. Please try again.");
    }
}
