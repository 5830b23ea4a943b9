/*
 * Exercises the login screen, reached as a first launch reaches it, against the ScreenBackEnd
 * rule's back end. An accepted login hands over to the main screen with the org's settings, and a
 * refused one shows a message and stays. A round trip registers an account, logs out from the main
 * screen's menu, asks for the password by mail and logs in with it. Helpers fill and tap the form,
 * read the message label, build helper screens from the intents the login screen starts, and check
 * the hand-over intent to StartViewController.
 */
package com.renvino.connectandroidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renvino.connectandroidclient.LoginDataCollectionHelpers.ForgetPasswordViewController;
import com.renvino.connectandroidclient.LoginDataCollectionHelpers.OpenRegistrationViewController;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginViewControllerTest {

    @Rule
    public final ScreenBackEnd backEnd = new ScreenBackEnd();

    /**
     * Set before each test; the round-trip test replaces it with the login screen reached after
     * logout.
     */
    private LoginViewController login;

    @Before
    public void reachTheLoginScreen() throws Exception {
        // A first start of the main screen hands over to the login screen.
        StartViewController start = backEnd.open(StartViewController.class, new Intent());
        // started gives the intent the start screen launched for the login screen, and the login
        // screen is built from it.
        login = backEnd.open(LoginViewController.class, StartViewControllerTest.started(start, LoginViewController.class));
    }

    private void logIn(String user, String password) {
        ((EditText) login.findViewById(R.id.userNameTextfield)).setText(user);
        ((EditText) login.findViewById(R.id.passwordTextfield)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    private String message() {
        return ((TextView) login.findViewById(R.id.loginMessageLabel)).getText().toString();
    }

    /** The helper screen the login screen has just started, built from its intent. */
    private <T extends Activity> T helperScreen(Class<T> type) {
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Every helper screen must receive the organisation id 1.
        assertEquals(1, intent.getIntExtra("OrgID", -1));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private Intent mainScreen() throws InterruptedException {
        // Login answers asynchronously; finishing marks the hand-over, after which the started
        // intent can be read.
        ScreenBackEnd.waitFor(login::isFinishing);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(StartViewController.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("LoginViewControllerDismissed", false));
        // The hand-over must carry LoginViewControllerDismissed true and FirstLoading 0; the
        // defaults false and 1 make a missing extra fail.
        assertEquals(0, intent.getIntExtra("FirstLoading", 1));
        return intent;
    }

    @Test
    public void acceptedLoginOpensTheMainScreenWithTheOrgsSettings() throws Exception {
        logIn("mary.smith", "garden-42");

        Intent main = mainScreen();
        // mary.smith is a seed account with a fixed token and the org's blue theme.
        assertEquals("tok-mary-5b2e8c", main.getStringExtra("TokenID"));
        assertEquals(0xFF1565C0, main.getIntExtra("ColorTheme", 0));
        assertEquals(1, main.getIntExtra("ShowEvangelismButtons", 0));
        // The org configuration travels as a JSON string and must include the menu definition.
        assertTrue(new JSONObject(main.getStringExtra("OrgConfigMutableDictionary")).has("MenuDefinition"));
    }

    @Test
    public void refusedLoginSaysSoAndStays() throws Exception {
        logIn("mary.smith", "");
        // An empty password is refused before any request, so the message is already set without
        // waiting.
        assertEquals("Please enter your user name and password.", message());

        logIn("mary.smith", "garden-43");
        // A wrong password needs the server's answer, so this waits for the message to appear.
        ScreenBackEnd.waitFor(() -> message().length() > 0);

        assertEquals("The user name or password is incorrect.", message());
        assertFalse(login.isFinishing());
        // Nothing was started, so the screen stays on login.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void registeredAccountLogsOutAndLogsInAgainWithThePasswordMailedOnRequest() throws Exception {
        login.findViewById(R.id.registerButton).performClick();
        OpenRegistrationViewController registration = helperScreen(OpenRegistrationViewController.class);
        ((EditText) registration.findViewById(R.id.emailTextfield)).setText("paul.green@example.org");
        ((EditText) registration.findViewById(R.id.confirmEmailTextfield)).setText("paul.green@example.org");
        ((EditText) registration.findViewById(R.id.firstNameTextfield)).setText("Paul");
        ((EditText) registration.findViewById(R.id.lastNameTextfield)).setText("Green");
        // Submitting the registration creates the account and logs it in, which ends with the same
        // hand-over as a normal login.
        registration.findViewById(R.id.submitBarButtonItem).performClick();

        Intent main = mainScreen();
        // The login screen has already checked the new token with GetUserOrg.
        String token = main.getStringExtra("TokenID");
        assertNotNull(token);
        // The token must be a real one: present and not "-1".
        assertNotEquals("-1", token);

        // Logout, a row of the main screen's menu, hands back to the login screen.
        StartViewController start = backEnd.open(StartViewController.class, main);
        // Tag 5 is the menu tab.
        MainScreen.tab(start, 5);
        ListView menu = start.findViewById(R.id.menuTableView);
        // logoutRow answers -1 until the menu has loaded its rows.
        ScreenBackEnd.waitFor(() -> MainScreen.logoutRow(menu) >= 0);
        // The row is built through the adapter because the list may not have drawn it;
        // performItemClick then fires the item listener at that position.
        View logout = menu.getAdapter().getView(MainScreen.logoutRow(menu), null, menu);
        menu.performItemClick(logout, MainScreen.logoutRow(menu), 0);
        ScreenBackEnd.waitFor(start::isFinishing);
        // Logout finishes the main screen and starts the login screen, which is rebuilt from that
        // intent.
        login = backEnd.open(LoginViewController.class, StartViewControllerTest.started(start, LoginViewController.class));

        login.findViewById(R.id.forgotPasswordButton).performClick();
        ForgetPasswordViewController request = helperScreen(ForgetPasswordViewController.class);
        ((EditText) request.findViewById(R.id.emailTextfield)).setText("paul.green@example.org");
        ((EditText) request.findViewById(R.id.confirmEmailTextfield)).setText("paul.green@example.org");
        request.findViewById(R.id.submitBarButtonItem).performClick();
        // The confirmation shows on the login screen once the server has answered the request.
        ScreenBackEnd.waitFor(() -> message().length() > 0);
        assertEquals("Your password has been sent to your email.", message());

        // The last mail the back end recorded is the newest, here the password mail for the new
        // account.
        JSONObject mail = backEnd.mail().getJSONObject(backEnd.mail().length() - 1);
        assertEquals("paul.green@example.org", mail.getString("To"));
        logIn("paul.green@example.org", mail.getString("Password"));
        // Logging in with the mailed password reaches the same account, so it returns the token
        // issued at registration.
        assertEquals(token, mainScreen().getStringExtra("TokenID"));
    }

}
