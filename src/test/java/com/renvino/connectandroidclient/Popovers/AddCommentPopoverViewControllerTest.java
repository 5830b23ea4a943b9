/*
 * Robolectric tests for the comment screen of a single post. open() starts it with the post id
 * that a blog or the feed passes, and waits for the comment rows. The tests check that comments
 * show their author and age, and that new comments appear at the top and reach the back end. Close
 * reports back exactly once through the intents that backEnd.record collects, including after a
 * failed send and after leaving and returning to the screen.
 */
package com.renvino.connectandroidclient.Popovers;

import static com.renvino.connectandroidclient.ScreenBackEnd.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.renvino.connectandroidclient.R;
import com.renvino.connectandroidclient.ScreenBackEnd;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddCommentPopoverViewControllerTest {

    @Rule
    public final ScreenBackEnd backEnd = new ScreenBackEnd();

    /** As a blog or the feed starts it from a post's comments button (post 2001 of Latest Info). */
    private AddCommentPopoverViewController open() throws Exception {
        // Only the colour theme, the caller's token and the post id are needed to load the
        // comments.
        AddCommentPopoverViewController screen = backEnd.open(AddCommentPopoverViewController.class, new Intent()
                .putExtra("ColorTheme", 0xFF3366CC).putExtra("TokenID", MARY).putExtra("WhichPostID", 2001));
        // Waits for a laid-out row, since label() reads rows through getChildAt.
        waitFor(() -> list(screen).getChildCount() > 0);
        return screen;
    }

    private static GridView list(AddCommentPopoverViewController screen) {
        return screen.findViewById(R.id.messagingTableView);
    }

    private static String label(AddCommentPopoverViewController screen, int position, int id) {
        return ((TextView) list(screen).getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void openListsThePostsCommentsWithTheirAuthors() throws Exception {
        AddCommentPopoverViewController screen = open();
        // The title label is filled after the comment text, so the test waits for it before
        // comparing.
        waitFor(() -> label(screen, 0, R.id.addCommentTitleLabel).length() > 0);

        assertEquals(1, list(screen).getAdapter().getCount());
        assertEquals("Looking forward to it!", label(screen, 0, R.id.addCommentDetailLabel));
        // The title joins the author's name and the comment's age with " - ".
        assertEquals("Mary Smith - 20 hours ago", label(screen, 0, R.id.addCommentTitleLabel));
    }

    @Test
    public void sentCommentsAppearOnTopAndCloseTellsTheBlog() throws Exception {
        // The returned list fills with intents sent under this name, which is how Close tells the
        // blog to refresh.
        List<Intent> updated = backEnd.record("Delegate_AddCommentDelegateMethod");
        AddCommentPopoverViewController screen = open();

        // Sends two comments in turn; each must appear at row 0 and clear the field before the
        // next is typed.
        for (String comment : new String[] {"See you Monday", "I will bring a snack"}) {
            ((TextView) screen.findViewById(R.id.messagingTextView)).setText(comment);
            screen.findViewById(R.id.messagingSendButton).performClick();
            waitFor(() -> comment.equals(label(screen, 0, R.id.addCommentDetailLabel)));
            assertEquals(comment, label(screen, 0, R.id.addCommentDetailLabel));
            assertEquals("", ((TextView) screen.findViewById(R.id.messagingTextView)).getText().toString());
        }
        withText(screen, "Close").performClick();
        waitFor(() -> !updated.isEmpty());

        // Two comments still give only one update to the blog, sent on Close.
        assertEquals(1, updated.size());
        assertTrue(screen.isFinishing());
        // Read back as a different user, the post's comments keep the new ones at the end of the
        // array, oldest first, while the screen shows them newest first.
        JSONArray comments = new JSONObject(call("ServiceData", "GetBlogPost", "TokenID PostID PostIDSpecified", JOHN, 2001, true))
                .getJSONArray("Comments");
        assertEquals("I will bring a snack", comments.getJSONObject(comments.length() - 1).getString("PostContent"));
        assertEquals(MARY_ENC, comments.getJSONObject(comments.length() - 1).getString("UserIDEncrypted"));
    }

    @Test
    public void aFailedSendCanBeSentAgainAndCloseAfterLeavingStillTellsTheBlog() throws Exception {
        List<Intent> updated = backEnd.record("Delegate_AddCommentDelegateMethod");
        AddCommentPopoverViewController screen = open();
        TextView field = screen.findViewById(R.id.messagingTextView);

        field.setText("See you Monday");
        // offline() makes the first send fail because the back end cannot be reached.
        offline(() -> screen.findViewById(R.id.messagingSendButton).performClick());
        // After the failure the field, list and text are all kept, so the same comment can be sent
        // again.
        waitFor(() -> field.getVisibility() == View.VISIBLE && screen.findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, list(screen).getVisibility());
        assertEquals("See you Monday", field.getText().toString());

        screen.findViewById(R.id.messagingSendButton).performClick();
        waitFor(() -> "See you Monday".equals(label(screen, 0, R.id.addCommentDetailLabel)));
        assertEquals("See you Monday", label(screen, 0, R.id.addCommentDetailLabel));

        // Pausing, stopping, restarting and resuming stands for leaving the screen and coming
        // back; the list reloads, hence the wait for rows.
        backEnd.controller(screen).pause().stop().restart().resume();
        waitFor(() -> list(screen).getChildCount() > 0);
        withText(screen, "Close").performClick();
        waitFor(() -> !updated.isEmpty());
        // Close still reports exactly once after the screen was left and resumed.
        assertEquals(1, updated.size());
    }
}
