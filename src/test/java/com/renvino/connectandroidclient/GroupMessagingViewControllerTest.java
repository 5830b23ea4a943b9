/*
 * Drives the group thread screen against the back end supplied by the ScreenBackEnd rule. Each
 * test opens the screen with the extras a thread tap passes and waits until the list has drawn
 * rows. It then checks the header and the comment rows, a posted comment, the close button, and a
 * send retried after a network failure. A posted comment is read back through the back end's
 * GetPostParentComments call, so the test confirms it was stored and not only shown.
 */
package com.renvino.connectandroidclient;

import static com.renvino.connectandroidclient.ScreenBackEnd.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupMessagingViewControllerTest {

    @Rule
    public final ScreenBackEnd backEnd = new ScreenBackEnd();

    /** As StartViewController starts it when a discussion group's thread is tapped. */
    private GroupMessagingViewController open(String token, String group, String topic, int postID) throws Exception {
        // TokenID chooses the signed-in user and WhichPostID chooses the thread; group and topic
        // only feed the header label.
        GroupMessagingViewController screen = backEnd.open(GroupMessagingViewController.class, new Intent()
                .putExtra("TokenID", token).putExtra("ColorTheme", 0xFF3366CC)
                .putExtra("GroupMessageName", group).putExtra("TopicString", topic).putExtra("WhichPostID", postID));
        // Waits for a drawn child as well as an adapter, because the tests read getChildAt(0), and
        // an adapter can be set before layout adds any rows.
        waitFor(() -> list(screen).getAdapter() != null && list(screen).getChildCount() > 0);
        return screen;
    }

    private static GridView list(GroupMessagingViewController screen) {
        return screen.findViewById(R.id.messagingTableView);
    }

    private static String label(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void threadShowsItsCommentsWithTheirDays() throws Exception {
        // Thread 2051 holds one comment, written by John, the user opening it.
        GroupMessagingViewController screen = open(JOHN, "Bible Study", "Gospel of Mark reading plan", 2051);

        assertEquals("Bible Study: Gospel of Mark reading plan", ((TextView) screen.findViewById(R.id.messagingNameLabel)).getText().toString());
        assertEquals(1, list(screen).getAdapter().getCount());
        View johns = list(screen).getChildAt(0);
        assertEquals("We start with chapter one.", label(johns, R.id.rightMessageLabel));
        // John's own comment fills the right-hand label, and the left-hand one is hidden.
        assertEquals(View.GONE, johns.findViewById(R.id.leftMessageLabel).getVisibility());
        // Three days old: the weekday and the time.
        assertTrue(label(johns, R.id.dateLabel), label(johns, R.id.dateLabel).matches("[A-Z][a-z]+day \\d{1,2}:\\d\\d [AP]M"));
    }

    @Test
    public void postedCommentAppearsOnTopAndIsStored() throws Exception {
        GroupMessagingViewController screen = open(MARY, "Choir", "Christmas concert songs", 2041);
        // Thread 2041 starts with two comments, so a successful send makes it three.
        assertEquals(2, list(screen).getAdapter().getCount());

        ((TextView) screen.findViewById(R.id.messagingTextView)).setText("How about Joy to the World?");
        screen.findViewById(R.id.messagingSendButton).performClick();
        waitFor(() -> list(screen).getAdapter().getCount() == 3);

        // The text box is emptied only after the send succeeds; the failure test below relies on
        // this.
        assertEquals("", ((TextView) screen.findViewById(R.id.messagingTextView)).getText().toString());
        // The newest comment is at position 0 and, being Mary's, sits on the right.
        assertEquals("How about Joy to the World?", label(list(screen).getChildAt(0), R.id.rightMessageLabel));
        // Builds row 2 through the adapter because the grid may not have drawn it. John's comment,
        // seen by Mary, goes in the left-hand label.
        View johns = list(screen).getAdapter().getView(2, null, list(screen));
        assertEquals("Let us pick five carols.", label(johns, R.id.leftMessageLabel));
        // Reads the thread back as John with start 0 and count 10; the space-separated names pair
        // up with the values that follow them.
        JSONArray stored = new JSONArray(call("ServiceData", "GetPostParentComments",
                "TokenID PostID PostIDSpecified Start StartSpecified Count CountSpecified", JOHN, 2041, true, 0, true, 10, true));
        JSONObject newest = stored.getJSONObject(0);
        assertEquals("How about Joy to the World?", newest.getString("PostTitle"));
        // The author is stored as Mary's encrypted user id.
        assertEquals(MARY_ENC, newest.getString("UserIDEncrypted"));
    }

    @Test
    public void closeFinishes() throws Exception {
        GroupMessagingViewController screen = open(MARY, "Choir", "Christmas concert songs", 2041);

        screen.findViewById(R.id.closeButton).performClick();

        assertTrue(screen.isFinishing());
    }

    @Test
    public void aSendThatFailsCanBeSentAgain() throws Exception {
        GroupMessagingViewController screen = open(MARY, "Choir", "Christmas concert songs", 2041);
        TextView text = screen.findViewById(R.id.messagingTextView);
        text.setText("What about O Holy Night?");

        // The network is gone for the first send.
        offline(() -> screen.findViewById(R.id.messagingSendButton).performClick());
        // The loading overlay hides when the failed send ends, and the typed text is kept for
        // another try.
        waitFor(() -> screen.findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
        assertEquals("What about O Holy Night?", text.getText().toString());

        // The network is back, so the same text now posts and tops the list.
        screen.findViewById(R.id.messagingSendButton).performClick();
        waitFor(() -> list(screen).getAdapter().getCount() == 3);
        assertEquals("What about O Holy Night?", label(list(screen).getChildAt(0), R.id.rightMessageLabel));
    }
}
