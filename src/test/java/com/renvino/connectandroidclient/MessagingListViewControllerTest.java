/*
 * Robolectric tests for the Messaging tab of the main screen, run against the fake back end that
 * the ScreenBackEnd rule provides. Each test logs in, switches to tab 2 and inspects the shown
 * fragment's list. That list moves between message streams, discussion groups and a single group's
 * conversations. The helpers share the main activity and the shown fragment through the two fields
 * that messaging() sets, so each test calls messaging() or choir() before any other helper.
 * Navigation is checked by reading the next activity the main screen queued, dialogs through
 * Robolectric's latest alert dialog, and back-end state directly through call().
 */
package com.renvino.connectandroidclient;

import static com.renvino.connectandroidclient.ScreenBackEnd.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessagingListViewControllerTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own
     * ScreenBackEnd; its static helpers such as waitFor, call and offline come in through the
     * static import.
     */
    @Rule
    public final ScreenBackEnd backEnd = new ScreenBackEnd();

    /**
     * Set by messaging(); null until then, so every helper that reads main or screen depends on
     * that call having run.
     */
    private StartViewController main;
    private MessagingListViewController screen;

    /** Logs the user in and opens the Messaging tab, which lists the message streams first. */
    private void messaging(String user, String password) throws Exception {
        main = MainScreen.logIn(backEnd, user, password);
        MainScreen.tab(main, 2);
        screen = MainScreen.shown(main);
        // The streams are not yet in the adapter when the tab opens, so the helper waits for at
        // least one row; callers can then read rows straight away.
        waitFor(() -> list().getAdapter().getCount() > 0);
    }

    /** Switches to Discussion Groups and waits for the joined and other groups. */
    private void groups(int count) throws Exception {
        view(R.id.button_two).performClick();
        // Waits for both the adapter count and the laid-out child count. getChildAt only sees
        // views the ListView has already laid out, and the adapter can hold the rows before that
        // happens.
        waitFor(() -> list().getAdapter().getCount() == count && list().getChildCount() == count);
    }

    /** Logs in, and opens Choir's conversations from the group's row (Mary has joined Choir only; John moderates Bible Study and Choir). */
    private void choir(String user, String password, int position) throws Exception {
        messaging(user, password);
        // Both accounts used with choir() see exactly two groups, so the wait in groups() matches
        // them.
        groups(2);
        openGroup(position);
    }

    /** Taps the group's row and waits for its conversations. */
    private void openGroup(int position) throws Exception {
        tapRow(position);
        // The header only ends in "Conversations" once the group is open, and the child count must
        // be non-zero so that tapRow and getChildAt find a thread row.
        waitFor(() -> text(screen.getView(), R.id.sectionTextView).endsWith("Conversations") && list().getChildCount() > 0);
    }

    private ListView list() {
        return screen.getView().findViewById(R.id.messagingTableView);
    }

    private View view(int id) {
        return screen.getView().findViewById(id);
    }

    private void tapRow(int position) {
        // getChildAt indexes visible children, so the child index matches the adapter position
        // only while the list is scrolled to its top, as it is in these tests; the item id passed
        // is always 0.
        list().performItemClick(list().getChildAt(position), position, 0);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The screen the main screen has just started, as its intent. */
    private Intent started(Class<?> type) throws Exception {
        // peek waits without consuming, and getNextStartedActivity then removes the intent, so two
        // calls to started() expect two separate launches.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails the test if the main screen started a different activity than the one expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String alertTitle() throws Exception {
        // Returns whatever dialog is latest, so tests that show two dialogs reset
        // ShadowAlertDialog in between to avoid reading the first one again.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void myMessageStreamsShowThePartnerTheLastMessageAndUnreadShading() throws Exception {
        messaging("mary.smith", "garden-42");

        assertEquals("App Messaging", text(screen.getView(), R.id.sectionTextView));
        assertEquals(2, list().getAdapter().getCount());
        // John wrote last to Mary and she has not read it; Mary wrote last to Anne.
        View johns = list().getChildAt(0);
        assertEquals("Doe, John", text(johns, R.id.aTextLabel));
        assertEquals("Got it, thank you!", text(johns, R.id.aDetailLabel));
        // A light grey background marks a stream whose last message the user has not read; the
        // read stream below stays white.
        assertEquals(Color.LTGRAY, ((ColorDrawable) johns.findViewById(R.id.aView).getBackground()).getColor());
        View annes = list().getChildAt(1);
        assertEquals("Lee, Anne", text(annes, R.id.aTextLabel));
        assertEquals("See you at the bake sale.", text(annes, R.id.aDetailLabel));
        assertEquals(Color.WHITE, ((ColorDrawable) annes.findViewById(R.id.aView).getBackground()).getColor());
        // The loading overlay is hidden once the streams have arrived.
        assertEquals(View.GONE, view(R.id.loadingLayout).getVisibility());
    }

    @Test
    public void tappingAStreamOpensTheConversationWithThePartner() throws Exception {
        messaging("mary.smith", "garden-42");

        tapRow(1);

        Intent conversation = started(MessagingViewController.class);
        // The conversation screen receives the partner's encrypted id, the partner's display name
        // and the caller's token under these extra keys.
        assertEquals(ANNE_ENC, conversation.getStringExtra("MessageConversationUserIDEnc"));
        assertEquals("Lee, Anne", conversation.getStringExtra("UserNamePartnerText"));
        assertEquals(MARY, conversation.getStringExtra("TokenID"));
    }

    @Test
    public void createMessageOpensTheRecipientPickerForAnAdmin() throws Exception {
        messaging("john.doe", "principal-7");

        view(R.id.createMessageButton).performClick();

        Intent picker = started(AdminMessageUserPickerViewController.class);
        // The picker is told the caller is an admin; the false default makes a missing extra fail
        // the assertion.
        assertTrue(picker.getBooleanExtra("IsAdmin", false));
        assertEquals(JOHN, picker.getStringExtra("TokenID"));
    }

    @Test
    public void discussionGroupsListJoinedGroupsFirstAndOffersToJoinTheOthers() throws Exception {
        messaging("mary.smith", "garden-42");

        groups(2);

        assertEquals("Discussion Groups", text(screen.getView(), R.id.sectionTextView));
        View choir = list().getChildAt(0);
        assertEquals("Choir", text(choir, R.id.aGroupMessageLabel));
        // A joined group hides its join button, and a group not joined shows it (next row).
        assertEquals(View.GONE, choir.findViewById(R.id.aJoinedButton).getVisibility());
        // The moderator label is filled after the row first appears, so it is polled until it has
        // text.
        waitFor(() -> text(choir, R.id.aModeratorLabel).length() > 0);
        assertEquals("Moderator: John Doe", text(choir, R.id.aModeratorLabel));
        View bibleStudy = list().getChildAt(1);
        assertEquals("Bible Study", text(bibleStudy, R.id.aGroupMessageLabel));
        assertEquals(View.VISIBLE, bibleStudy.findViewById(R.id.aJoinedButton).getVisibility());
    }

    @Test
    public void askingToJoinMakesTheUserPendingAndASecondAskSaysSo() throws Exception {
        messaging("mary.smith", "garden-42");
        groups(2);

        list().getChildAt(1).findViewById(R.id.aJoinedButton).performClick();

        assertEquals("Pending Moderator Approval", alertTitle());
        // call() takes the service, the method, the parameter names separated by spaces, then the
        // values in that order. Here the moderator asks for the pending users of blog 16, the
        // group just asked to join, and the joining user's encrypted id must be among them.
        assertTrue(call("Service1", "GetModeratorDiscussionForumGroupUsersPending", "TokenID BlogID BlogIDSpecified", JOHN, 16, true)
                .contains(MARY_ENC));
        // The list reloads with the pending group among Mary's groups.
        waitFor(() -> list().getChildCount() == 2 && list().getVisibility() == View.VISIBLE);
        // Without the reset, alertTitle() would return the first dialog's title at once instead of
        // waiting for the second.
        ShadowAlertDialog.reset();
        list().getChildAt(1).findViewById(R.id.aJoinedButton).performClick();
        assertEquals("Pending Status", alertTitle());
    }

    @Test
    public void tappingAJoinedGroupListsItsConversations() throws Exception {
        messaging("mary.smith", "garden-42");
        groups(2);

        // A group not joined does not open.
        tapRow(1);
        // Runs all queued main-thread work, so a group screen that was going to open would have
        // done so before the header is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Discussion Groups", text(screen.getView(), R.id.sectionTextView));

        openGroup(0);

        assertEquals("Choir Conversations", text(screen.getView(), R.id.sectionTextView));
        View thread = list().getChildAt(0);
        assertEquals("Christmas concert songs", text(thread, R.id.textLabel));
        waitFor(() -> text(thread, R.id.detailTextLabel).length() > 0);
        assertTrue(text(thread, R.id.detailTextLabel).matches("Created .+ by John Doe"));
        // Inside a group the streams and groups selector is hidden, and the moderate and leave
        // buttons are shown.
        assertEquals(View.GONE, view(R.id.messagingSegmentedController).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.moderateUsersButton).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.leaveGroupButton).getVisibility());

        view(R.id.topicBackButton).performClick();
        // Going back reloads the two groups and restores the groups header.
        waitFor(() -> list().getChildCount() == 2);
        assertEquals("Discussion Groups", text(screen.getView(), R.id.sectionTextView));
    }

    @Test
    public void tappingAConversationOpensItsThread() throws Exception {
        choir("mary.smith", "garden-42", 0);

        tapRow(0);

        Intent thread = started(GroupMessagingViewController.class);
        assertEquals("Choir", thread.getStringExtra("GroupMessageName"));
        assertEquals("Christmas concert songs", thread.getStringExtra("TopicString"));
        // The thread is identified to the next screen by its post id, with -1 as the
        // fail-on-missing default.
        assertEquals(2041, thread.getIntExtra("WhichPostID", -1));
    }

    @Test
    public void createInAGroupStartsANewConversationThere() throws Exception {
        choir("mary.smith", "garden-42", 0);

        view(R.id.createMessageButton).performClick();

        // The new-thread screen gets the id of the open group (15 for Choir).
        assertEquals(15, started(CreateDiscussionThreadViewController.class).getIntExtra("BlogID", -1));
    }

    @Test
    public void theModeratorOpensTheGroupsUsers() throws Exception {
        // In this moderator's group list Choir is at row 1, not row 0.
        choir("john.doe", "principal-7", 1);
        // The moderator is not offered the leave button.
        assertEquals(View.GONE, view(R.id.leaveGroupButton).getVisibility());

        view(R.id.moderateUsersButton).performClick();

        Intent users = started(DiscussionForumUsersViewController.class);
        assertTrue(users.getBooleanExtra("IsModerator", false));
        assertEquals(JOHN_ENC, users.getStringExtra("UserIDEnc"));
        assertEquals(15, users.getIntExtra("BlogID", -1));
        // The membership and pending group ids are passed as encrypted strings, so the users
        // screen can manage both lists.
        assertEquals("grp-choir-members", users.getStringExtra("JoinedGroupIDEnc"));
        assertEquals("grp-choir-pending", users.getStringExtra("PendingGroupIDEnc"));
    }

    @Test
    public void leavingAGroupAfterConfirmingRemovesTheMember() throws Exception {
        choir("mary.smith", "garden-42", 0);

        view(R.id.leaveGroupButton).performClick();
        // The dialog is captured before the reset, because the reset clears the latest-dialog
        // record that alertTitle() polls later.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave Discussion Group", shadowOf(confirm).getTitle().toString());
        ShadowAlertDialog.reset();
        // In this confirm dialog the negative button is the one that carries out the leave.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        assertEquals("Removed from Discussion Group", alertTitle());
        assertEquals(View.GONE, list().getVisibility());
        // Checked on the back end itself: the user's groups no longer include Choir's membership
        // group.
        assertFalse(call("Service1", "GetMyGroups", "TokenID", MARY).contains("grp-choir-members"));
    }
}
