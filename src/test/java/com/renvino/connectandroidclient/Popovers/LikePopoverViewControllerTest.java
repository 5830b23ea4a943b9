/*
 * Robolectric tests of the popover that lists who liked or prayed for a post. Each test opens it
 * through ScreenBackEnd with Mary's token and waits until the list has rows. It then checks the
 * labels, the like button's visibility, the post as the back end returns it afterwards, and the
 * broadcast sent on close. The small helpers read the screen's views, and waitFor runs the main
 * looper so the screen's network callbacks land before any assertion.
 */
package com.renvino.connectandroidclient.Popovers;

import static com.renvino.connectandroidclient.ScreenBackEnd.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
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
public class LikePopoverViewControllerTest {

    @Rule
    public final ScreenBackEnd backEnd = new ScreenBackEnd();

    /** As a blog or the feed starts it from a post's like (1) or pray (2) button. */
    private LikePopoverViewController open(int postID, int likeType) throws Exception {
        // WhichPostID picks the post and LikeType picks likes or prayers. Mary opens it, so "you"
        // in the labels means Mary.
        LikePopoverViewController screen = backEnd.open(LikePopoverViewController.class, new Intent()
                .putExtra("ColorTheme", 0xFF3366CC).putExtra("TokenID", MARY)
                .putExtra("WhichPostID", postID).putExtra("LikeType", likeType));
        // This waits for at least one child row, for at most 5 s, so callers need a post that
        // already has one like or prayer; otherwise name() would find no row to read.
        waitFor(() -> list(screen).getChildCount() > 0);
        return screen;
    }

    private static ListView list(LikePopoverViewController screen) {
        return screen.findViewById(R.id.likeTableView);
    }

    private static String text(LikePopoverViewController screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String name(LikePopoverViewController screen, int position) {
        // This reads a laid-out child row by its index, so it only works for rows already on
        // screen.
        return ((TextView) list(screen).getChildAt(position).findViewById(R.id.likeLabel)).getText().toString();
    }

    @Test
    public void openListsWhoLikesThePost() throws Exception {
        LikePopoverViewController screen = open(2001, 1);
        // A row can exist before its label is bound, so this also waits for a non-empty name.
        waitFor(() -> name(screen, 0).length() > 0);

        assertEquals("Anne Lee", name(screen, 0));
        // Post 2001 starts with one like, from Anne, and none from Mary, so the like button stays
        // visible.
        assertEquals("1 like this", text(screen, R.id.numberOfLikesLabel));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.likeButton).getVisibility());
    }

    @Test
    public void myEarlierPrayerShowsWithoutThePrayButton() throws Exception {
        // Post 2021 with type 2 lists prayers, and Mary is expected among them already.
        LikePopoverViewController screen = open(2021, 2);

        assertEquals("Prayers", text(screen, R.id.navigationTitleLabel));
        assertEquals("You are praying", text(screen, R.id.numberOfLikesLabel));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.likeButton).getVisibility());
    }

    @Test
    public void likeIsStoredAndCloseTellsTheBlog() throws Exception {
        // This is registered before the screen opens so that no broadcast is missed; ScreenBackEnd
        // unregisters it after the test.
        List<Intent> updated = backEnd.record("Delegate_LikePopoverDelegateMethod");
        LikePopoverViewController screen = open(2001, 1);

        screen.findViewById(R.id.likeButton).performClick();
        // The adapter count shows the like was added: Anne's earlier like plus Mary's new one
        // makes 2.
        waitFor(() -> list(screen).getAdapter().getCount() == 2);

        assertEquals("You and 1 like this", text(screen, R.id.numberOfLikesLabel));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.likeButton).getVisibility());
        // The post is read back as John through the web service, so the check sees what the back
        // end stored, not what the screen shows.
        JSONArray comments = new JSONObject(call("ServiceData", "GetBlogPost", "TokenID PostID PostIDSpecified", JOHN, 2001, true))
                .getJSONArray("Comments");
        // The new like is expected as the last entry of Comments, with PostType 3 and Mary's
        // encrypted id.
        JSONObject like = comments.getJSONObject(comments.length() - 1);
        assertEquals(3, like.getInt("PostType"));
        assertEquals(MARY_ENC, like.getString("UserIDEncrypted"));
        // The Close button has no id, so it is found by its text.
        withText(screen, "Close").performClick();
        waitFor(() -> !updated.isEmpty());
        // Closing must send exactly one broadcast to the blog.
        assertEquals(1, updated.size());
        assertTrue(screen.isFinishing());
    }
}
