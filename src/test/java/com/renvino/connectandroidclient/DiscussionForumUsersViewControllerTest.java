/*
 * Exercises the screen that lists a discussion group's pending users and members. It is reached
 * either through the Moderate Users button of a group in the main screen's messaging tab, or
 * through a join-request notification. groupUsers(user, password, group) logs in, walks the UI to
 * that button and passes the started activity's intent to open, which builds the screen and waits
 * for its list to fill. Each test goes through open before using list, row or press, because they
 * read the screen field it sets. Effects are checked on the list and also directly on the back end
 * through the static groupUsers(method), which queries blog 15 with JOHN's token.
 */
package com.renvino.connectandroidclient;

import static com.renvino.connectandroidclient.ScreenBackEnd.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DiscussionForumUsersViewControllerTest {

    /**
     * Names of the back-end methods that return a group's pending users and its members. Tests
     * search their raw replies for encrypted user IDs.
     */
    private static final String PENDING = "GetModeratorDiscussionForumGroupUsersPending";
    private static final String MEMBERS = "GetModeratorDiscussionForumGroupUsersMembers";

    @Rule
    public final ScreenBackEnd backEnd = new ScreenBackEnd();

    /**
     * Set by open; any helper that reads it fails before a test has navigated there.
     */
    private DiscussionForumUsersViewController screen;

    /** Opens the users of the group at that row of the Discussion Groups list, through its Moderate Users button. */
    private void groupUsers(String user, String password, int group) throws Exception {
        StartViewController main = MainScreen.logIn(backEnd, user, password);
        // Tab 2 of the main screen holds the messaging list of discussion groups.
        MainScreen.tab(main, 2);
        View messaging = MainScreen.shown(main).getView();
        ListView groups = messaging.findViewById(R.id.messagingTableView);
        waitFor(() -> groups.getChildCount() > 0);
        // button_two switches the list. The wait then needs exactly two rows, with the chosen one
        // holding a group label, before that row is clicked.
        messaging.findViewById(R.id.button_two).performClick();
        waitFor(() -> groups.getChildCount() == 2 && groups.getChildAt(group).findViewById(R.id.aGroupMessageLabel) != null);
        groups.performItemClick(groups.getChildAt(group), group, 0);
        // moderateUsersButton becomes visible only after a group is selected, so the click waits
        // for it.
        waitFor(() -> messaging.findViewById(R.id.moderateUsersButton).getVisibility() == View.VISIBLE);
        messaging.findViewById(R.id.moderateUsersButton).performClick();
        open(main);
    }

    private void open(StartViewController main) throws Exception {
        // The screen is started by the main screen, so its intent is taken from the Robolectric
        // shadow and opened by the rule. peek waits without consuming it, and get then takes it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        screen = backEnd.open(DiscussionForumUsersViewController.class, shadowOf(main).getNextStartedActivity());
        waitFor(() -> list().getChildCount() > 0);
    }

    private ListView list() {
        return screen.findViewById(R.id.discussionForumTableView);
    }

    private String row(int position) {
        return ((TextView) list().getChildAt(position).findViewById(R.id.adminGroupLabel)).getText().toString();
    }

    private void press(int position, int button) {
        list().getChildAt(position).findViewById(button).performClick();
    }

    /** Switches to a tab and waits for the list it loads. */
    private void tab(int button, int count) throws Exception {
        screen.findViewById(button).performClick();
        // Both the adapter count and the laid-out child count are awaited, because row and press
        // read laid-out children, which can lag behind the adapter.
        waitFor(() -> list().getAdapter().getCount() == count && list().getChildCount() == count);
    }

    private View button(String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // If no view shows the text, get(0) throws IndexOutOfBoundsException and the test fails
        // there.
        return found.get(0);
    }

    private static String groupUsers(String method) {
        // Reads blog 15 directly with JOHN's token, independent of what the screen shows.
        return call("Service1", method, "TokenID BlogID BlogIDSpecified", JOHN, 15, true);
    }

    private static String alertTitle() throws Exception {
        // Waits for any alert dialog, then returns its title.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void theModeratorSeesThePendingUsersAndOnTheOtherTabTheMembers() throws Exception {
        // John moderates both groups: Bible Study, then Choir.
        groupUsers("john.doe", "principal-7", 1);

        // Row 1 of the group list opens a group with one pending user, and that row offers an
        // accept button.
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Anne Lee", row(0));
        assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.adminGroupAcceptButton).getVisibility());

        // button_two is the members tab. It shows two members: the moderator's own row first, then
        // MARY's account, whose row has no accept button but a reject button.
        tab(R.id.button_two, 2);
        assertEquals("John Doe", row(0));
        assertEquals("Mary Smith", row(1));
        assertEquals(View.GONE, list().getChildAt(1).findViewById(R.id.adminGroupAcceptButton).getVisibility());
        assertEquals(View.VISIBLE, list().getChildAt(1).findViewById(R.id.adminGroupRejectButton).getVisibility());
    }

    @Test
    public void approvingMovesAPendingUserToTheMembers() throws Exception {
        groupUsers("john.doe", "principal-7", 1);

        press(0, R.id.adminGroupAcceptButton);

        // The approved row leaves the pending list once the back end replies. The back end must
        // then list ANNE as a member and not as pending.
        waitFor(() -> list().getAdapter().getCount() == 0);
        assertEquals(0, list().getAdapter().getCount());
        assertTrue(groupUsers(MEMBERS).contains(ANNE_ENC));
        assertFalse(groupUsers(PENDING).contains(ANNE_ENC));
    }

    @Test
    public void aSecondApproveWhileTheFirstIsSavingLeavesThatUserPending() throws Exception {
        for (String user : new String[] {MARY, ANNE}) {
            // Puts both MARY and ANNE into blog 16's pending list, so the screen opened at row 0
            // has two rows to approve.
            call("ServiceData", "AddUserToPendingDiscussionForumGroup", "TokenID GroupIDEnc BlogID BlogIDSpecified", user, "grp-bible-pending", 16, true);
        }
        groupUsers("john.doe", "principal-7", 0);
        assertEquals("Anne Lee", row(0));
        assertEquals("Mary Smith", row(1));

        // Both taps come before the first approval's reply.
        press(0, R.id.adminGroupAcceptButton);
        // This second tap lands while the first approval is still outstanding. The assertions
        // below expect only ANNE approved, with MARY still pending both on screen and on the back
        // end.
        press(1, R.id.adminGroupAcceptButton);

        waitFor(() -> list().getAdapter().getCount() == 1 && list().getChildCount() == 1);
        assertEquals("Mary Smith", row(0));
        // Blog 16 is queried here rather than through groupUsers(method), which is fixed to blog
        // 15.
        String members = call("Service1", MEMBERS, "TokenID BlogID BlogIDSpecified", JOHN, 16, true);
        String pending = call("Service1", PENDING, "TokenID BlogID BlogIDSpecified", JOHN, 16, true);
        assertTrue(members.contains(ANNE_ENC));
        assertFalse(pending.contains(ANNE_ENC));
        assertFalse(members.contains(MARY_ENC));
        assertTrue(pending.contains(MARY_ENC));
    }

    @Test
    public void rejectingAndRemovingTakeUsersOutButNotTheModerator() throws Exception {
        groupUsers("john.doe", "principal-7", 1);

        // Rejecting on the pending tab removes the user entirely, leaving ANNE neither pending nor
        // a member.
        press(0, R.id.adminGroupRejectButton);
        waitFor(() -> list().getAdapter().getCount() == 0);
        assertFalse(groupUsers(PENDING).contains(ANNE_ENC));
        assertFalse(groupUsers(MEMBERS).contains(ANNE_ENC));

        tab(R.id.button_two, 2);
        // On the members tab, row 1 is MARY's. Removing her leaves only the moderator's row.
        press(1, R.id.adminGroupRejectButton);
        waitFor(() -> list().getAdapter().getCount() == 1);
        assertEquals("John Doe", row(0));
        assertFalse(groupUsers(MEMBERS).contains(MARY_ENC));

        // Pressing reject on the moderator's own row shows a "Moderator User" alert, and the back
        // end keeps JOHN as a member.
        press(0, R.id.adminGroupRejectButton);
        assertEquals("Moderator User", alertTitle());
        assertTrue(groupUsers(MEMBERS).contains(JOHN_ENC));
    }

    @Test
    public void aJoinRequestNotificationOpensTheGroupForItsModerator() throws Exception {
        StartViewController main = MainScreen.logIn(backEnd, "john.doe", "principal-7");
        // Tab 3 holds the notifications list.
        MainScreen.tab(main, 3);
        ListView notifications = MainScreen.shown(main).getView().findViewById(R.id.notificationsTableView);
        waitFor(() -> notifications.getChildCount() > 0);
        // The newest is Anne's request to join Choir.
        notifications.performItemClick(notifications.getChildAt(0), 0, 0);
        open(main);

        // The screen opened from the notification is titled with the group's name followed by
        // "Members".
        assertEquals("Choir Members", ((TextView) screen.findViewById(R.id.blogLabel)).getText().toString());
        assertEquals("Anne Lee", row(0));
        tab(R.id.button_two, 2);
        press(0, R.id.adminGroupRejectButton);
        assertEquals("Moderator User", alertTitle());
    }

    @Test
    public void aMemberSeesTheMembersLeavesTheGroupAndCloses() throws Exception {
        groupUsers("mary.smith", "garden-42", 0);

        // For a non-moderator, the pending/members switch is hidden and the list shows members
        // with no reject button.
        assertEquals(View.GONE, screen.findViewById(R.id.discussionForumSegmentedControl).getVisibility());
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Mary Smith", row(1));
        assertEquals(View.GONE, list().getChildAt(1).findViewById(R.id.adminGroupRejectButton).getVisibility());

        // Leaving shows an alert, hides the list, and removes MARY's account from blog 15's
        // members on the back end.
        button("Leave").performClick();
        assertEquals("Removed from Discussion Group", alertTitle());
        assertEquals(View.GONE, list().getVisibility());
        assertFalse(groupUsers(MEMBERS).contains(MARY_ENC));

        // Close is found by its text like Leave, and it finishes the screen.
        button("Close").performClick();
        assertTrue(screen.isFinishing());
    }
}
