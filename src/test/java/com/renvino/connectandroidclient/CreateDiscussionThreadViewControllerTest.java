/*
 * Drives the create-discussion-thread screen under Robolectric against the back end held by the
 * ScreenBackEnd rule. Each test opens the screen with the three extras its launcher passes. It
 * then fills the title and comment through post and taps the post button. Results are read back
 * from the back end through choirThreads, which asks GetBlog for the first ten posts of the CHOIR
 * blog using JOHN's token. One test follows a successful post to the recorded finished intent and
 * the closing screen. The other checks that an empty comment sends nothing, and that a refused
 * post keeps the screen open with an error dialog.
 */
package com.renvino.connectandroidclient;

import static com.renvino.connectandroidclient.ScreenBackEnd.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CreateDiscussionThreadViewControllerTest {

    /**
     * Blog ID of the discussion group. The screen posts into it through the BlogID extra, and
     * choirThreads reads the same ID back, so the two stay in step.
     */
    private static final int CHOIR = 15;

    @Rule
    public final ScreenBackEnd backEnd = new ScreenBackEnd();

    /** As StartViewController starts it when "create" is pressed in a discussion group. */
    private CreateDiscussionThreadViewController open(String token) {
        return backEnd.open(CreateDiscussionThreadViewController.class, new Intent()
                .putExtra("TokenID", token).putExtra("ColorTheme", 0xFF3366CC).putExtra("BlogID", CHOIR));
    }

    private static void post(CreateDiscussionThreadViewController screen, String title, String comment) {
        ((TextView) screen.findViewById(R.id.postTitleTextField)).setText(title);
        ((TextView) screen.findViewById(R.id.postCommentTextView)).setText(comment);
        screen.findViewById(R.id.postButton).performClick();
    }

    private static JSONArray choirThreads() throws Exception {
        // The parameter names are matched in order to the values that follow, each numeric value
        // paired with its Specified flag. The first test relies on the new thread coming first in
        // this list, since it reads index 0.
        return new JSONArray(call("ServiceData", "GetBlog", "TokenID BlogID BlogIDSpecified Start StartSpecified Count CountSpecified",
                JOHN, CHOIR, true, 0, true, 10, true));
    }

    @Test
    public void newThreadIsStoredWithItsFirstCommentAndOpened() throws Exception {
        // Recording starts before the screen opens. The list gains an entry only when the screen
        // reports the finished thread, which the wait below polls for.
        List<Intent> finished = backEnd.record("Delegate_CreateDiscussionThreadFinished");
        CreateDiscussionThreadViewController screen = open(MARY);

        post(screen, "Easter choir schedule", "Rehearsals start in March.");
        // The post completes asynchronously, so the back end is read only after the finished
        // intent has arrived.
        waitFor(() -> !finished.isEmpty());

        JSONObject thread = choirThreads().getJSONObject(0);
        assertEquals("Easter choir schedule", thread.getString("PostTitle"));
        assertEquals(3, thread.getInt("PostType"));
        JSONObject comment = thread.getJSONArray("Comments").getJSONObject(0);
        assertEquals("Rehearsals start in March.", comment.getString("PostContent"));
        assertEquals(MARY_ENC, comment.getString("UserIDEncrypted"));
        // The finished intent carries the server-assigned PostID and the title. This ties what the
        // screen reports to the stored thread.
        assertEquals(thread.getInt("PostID"), finished.get(0).getIntExtra("WhichPostID", -1));
        assertEquals("Easter choir schedule", finished.get(0).getStringExtra("GroupMessageName"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void missingTextSendsNothingAndARefusedThreadShowsTheError() throws Exception {
        CreateDiscussionThreadViewController screen = open(ANNE);

        // Sending disables the button until the reply; without a comment nothing is sent.
        post(screen, "Easter choir schedule", "");
        assertTrue(screen.findViewById(R.id.postButton).isEnabled());

        // Anne is not in the choir group, so the server gives no new post.
        post(screen, "Easter choir schedule", "Rehearsals start in March.");
        // The refused post ends in a dialog rather than a finished intent, so the wait is on the
        // latest dialog.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);

        assertEquals("Error Creating Conversation", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        assertTrue(screen.findViewById(R.id.postButton).isEnabled());
        assertFalse(screen.isFinishing());
        // One thread existed before this test. The count staying at one shows that the refused
        // post stored nothing.
        assertEquals(1, choirThreads().length());
    }
}
