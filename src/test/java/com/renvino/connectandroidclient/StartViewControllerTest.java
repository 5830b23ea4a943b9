/*
 * Checks under Robolectric what StartViewController shows and starts: a first launch hands off to
 * the login screen and finishes, and after logging in the main screen shows Mary's feed, switches
 * tabs, opens pages from its toolbar buttons and settings menu, and opens conversations when a
 * local broadcast reports a picked recipient or a new thread. Each test logs in through the logIn
 * helper against the backEnd rule, then drives views, menu items or broadcasts and asserts on the
 * header text, the fragment given by shown, or the intent taken from started.
 */
package com.renvino.connectandroidclient;

import static com.renvino.connectandroidclient.MainScreen.*;
import static com.renvino.connectandroidclient.ScreenBackEnd.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvino.connectandroidclient.PostActionPages.LinkPostViewController;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartViewControllerTest {

    /**
     * JUnit makes a new test-class instance for each test method, so each test gets its own
     * ScreenBackEnd and starts from its state.
     */
    @Rule
    public final ScreenBackEnd backEnd = new ScreenBackEnd();

    /**
     * The tests use this header text as the title of whichever page the main screen is showing.
     */
    static String header(StartViewController main) {
        return ((TextView) main.findViewById(R.id.headerBarButtonItem)).getText().toString();
    }

    /** The activity the main screen started last, checked to be of the given type. */
    static Intent started(StartViewController main, Class<?> type) {
        // getNextStartedActivity removes the intent it returns from Robolectric's queue, so two
        // calls in a row check two different launches. If nothing was started, the intent is null
        // and the next line throws.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void send(Intent broadcast) throws InterruptedException {
        // sendBroadcast only queues the intent for the main looper, so no receiver has run yet
        // when it returns. The waitFor call follows before the caller asserts.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(broadcast);
        waitFor(() -> true);
    }

    @Test
    public void firstStartGoesToLoginWhoseHandOverSetsUpTheMainScreen() throws Exception {
        // An empty intent carries no login hand-over, so the launcher treats it as a first start.
        StartViewController launcher = backEnd.open(StartViewController.class, new Intent());
        Intent toLogin = started(launcher, LoginViewController.class);
        assertTrue(launcher.isFinishing());
        // Each default differs from the expected value, so these asserts prove that both extras
        // are present: DidLogout set to 0 and NotificationID set to -1.
        assertEquals(0, toLogin.getIntExtra("DidLogout", -1));
        assertEquals(-1, toLogin.getIntExtra("NotificationID", 0));

        StartViewController main = logIn(backEnd, "mary.smith", "garden-42");

        assertEquals("Mary's News Feed", header(main));
        // ColorDrawable.getColor gives the colour as an ARGB int, and the literal is compared with
        // it in that form.
        assertEquals(0xFF1565C0, ((ColorDrawable) main.findViewById(R.id.startToolbar).getBackground()).getColor());
        assertEquals(View.VISIBLE, main.findViewById(R.id.leftExtraButton).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rightExtraButton).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.notificationNumberLabel).getVisibility());
        // With the drawer locked closed, a swipe cannot open the left drawer on this page.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(main.findViewById(R.id.left_drawer)));
        Fragment feed = shown(main);
        assertTrue(feed instanceof FeedViewController);
        assertEquals(MARY, feed.getArguments().getString("TokenID"));
        // The feed receives the cover settings as JSON text, so the test parses it before reading
        // BannerImage.
        assertEquals("img-header", new JSONObject(feed.getArguments().getString("CoverDictionary")).getString("BannerImage"));
    }

    @Test
    public void tabsOpenFormsMessagingAndTheFeed() throws Exception {
        StartViewController main = logIn(backEnd, "mary.smith", "garden-42");

        // Going to tabs 4, 2 and then back to 1 checks that each switch replaces the shown
        // fragment, including the return to the feed.
        tab(main, 4);
        assertEquals("Forms", header(main));
        assertTrue(shown(main) instanceof FormCentralViewController);
        assertEquals(1, shown(main).getArguments().getInt("ProcessCatalogOrInternalProcesses"));

        tab(main, 2);
        assertEquals("Messaging", header(main));
        assertTrue(shown(main) instanceof MessagingListViewController);
        assertEquals(MARY_ENC, shown(main).getArguments().getString("UserIDEnc"));

        tab(main, 1);
        assertEquals("Mary's News Feed", header(main));
        assertTrue(shown(main) instanceof FeedViewController);
    }

    @Test
    public void toolbarButtonsOpenTheDailyReadingAndThePrayerChain() throws Exception {
        StartViewController main = logIn(backEnd, "mary.smith", "garden-42");

        main.findViewById(R.id.leftExtraButton).performClick();
        Intent reading = started(main, LinkPostViewController.class);
        assertEquals("Daily Reading", reading.getStringExtra("LinkTitleString"));
        assertEquals("http://localhost/daily-readings.html", reading.getStringExtra("LinkURLString"));

        main.findViewById(R.id.rightExtraButton).performClick();
        // The reading opens as a new activity at once, but the prayer-chain blog arrives later as
        // a fragment, so the test waits until it is shown.
        waitFor(() -> shown(main) instanceof AnyBlogViewController);
        assertEquals("Prayer Chain", header(main));
        // BlogID is read as a double, and the delta of 0 requires an exact 13.
        assertEquals(13.0, shown(main).getArguments().getDouble("BlogID"), 0);

    }

    @Test
    public void settingsOpensTheUsersSettings() throws Exception {
        StartViewController main = logIn(backEnd, "mary.smith", "garden-42");

        shadowOf(main).clickMenuItem(R.id.action_settings);

        assertEquals(MARY, started(main, SettingsActivity.class).getStringExtra("TokenID"));
    }

    @Test
    public void pickedRecipientAndNewThreadOpenTheirConversations() throws Exception {
        StartViewController main = logIn(backEnd, "mary.smith", "garden-42");

        // As the recipient picker and the new-thread screen report, then close.
        send(new Intent("Delegate_AdminMessageUserDelegatePressedWithUserIDEnc").putExtra("UserIDEnc", JOHN_ENC).putExtra("Description", "Doe, John"));
        Intent conversation = started(main, MessagingViewController.class);
        assertEquals(JOHN_ENC, conversation.getStringExtra("MessageConversationUserIDEnc"));
        assertEquals("Doe, John", conversation.getStringExtra("UserNamePartnerText"));

        // WhichPostID is put as an int, which is why getIntExtra reads it back as 2041.
        send(new Intent("Delegate_CreateDiscussionThreadFinished").putExtra("WhichPostID", 2041).putExtra("GroupMessageName", "Christmas concert songs"));
        Intent thread = started(main, GroupMessagingViewController.class);
        assertEquals("Christmas concert songs", thread.getStringExtra("GroupMessageName"));
        assertEquals(2041, thread.getIntExtra("WhichPostID", -1));
    }
}
