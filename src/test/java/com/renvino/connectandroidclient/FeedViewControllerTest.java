/*
 * Tests the news feed fragment that the main screen shows first after logging in as MARY.
 * openTheFeed must run first in each test, because it sets start, feed and grid, which every
 * helper reads. position finds posts by scanning the adapter's JSON items for a title. row builds
 * a fresh view for that item from the adapter, so it also works for posts that are not laid out.
 * Back-end state is set up or read directly through ScreenBackEnd.call, as addLatestInfoPost and
 * notificationStatus do, to add posts and to confirm what the screen changed.
 */
package com.renvino.connectandroidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renvino.connectandroidclient.Popovers.AddCommentPopoverViewController;
import com.renvino.connectandroidclient.Popovers.LikePopoverViewController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedViewControllerTest {

    @Rule
    public final ScreenBackEnd backEnd = new ScreenBackEnd();

    /**
     * The three fields are set by openTheFeed and shared by all the helpers.
     */
    private StartViewController start;
    private FeedViewController feed;
    private GridView grid;

    /** Mary's main screen, whose first content is the news feed. */
    private void openTheFeed() throws Exception {
        start = MainScreen.logIn(backEnd, "mary.smith", "garden-42");
        feed = MainScreen.feed(start);
        grid = feed.getView().findViewById(R.id.feedCollectionView);
    }

    private int position(String title) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((JSONObject) grid.getAdapter().getItem(i)).optString("PostTitle").equals(title)) {
                return i;
            }
        }
        // Fails with the missing title instead of a later index error.
        throw new AssertionError("no post " + title);
    }

    private View row(String title) {
        // A new view on each call, so assertions see the adapter's current data for that post.
        return grid.getAdapter().getView(position(title), null, grid);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A post John adds to Latest Info, as the post designer adds one. */
    static void addLatestInfoPost(String title) {
        // Blog 11 is the one the blog-icon test shows as "Latest Info". The content is a JSON
        // string carrying the summary, and the post's URL is left empty.
        ScreenBackEnd.call("ServiceData", "AddBlogPost", "TokenID BlogID BlogIDSpecified Height HeightSpecified PostType PostTypeSpecified PostContent PostTitle PostURL",
                ScreenBackEnd.JOHN, 11, true, 300, true, 1, true, "{\"PostSummary\":\"Notice\"}", title, "");
    }

    /** Mary's notification as the back end holds it now. */
    private static int notificationStatus(int notificationID) {
        JSONArray all;
        try {
            // The JSONException is wrapped so the method throws no checked exception and can be
            // called inside the waitFor lambda below.
            all = new JSONArray(ScreenBackEnd.call("ServiceData", "GetNotifications", "TokenID", ScreenBackEnd.MARY));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i).optInt("NotificationID") == notificationID) {
                return all.optJSONObject(i).optInt("NotificationStatus");
            }
        }
        // -1 means the notification is absent, which never equals the status the waits look for.
        return -1;
    }

    @Test
    public void feedShowsPostsOfEveryBlogWithNewBadges() throws Exception {
        openTheFeed();
        // Eight posts across MARY's blogs, fewer than the first page of 10 seen in the paging
        // test, so all eight load at once.
        assertEquals(8, grid.getAdapter().getCount());
        View garden = grid.getAdapter().getView(0, null, grid);
        assertEquals("Our class garden", text(garden, R.id.aTitleLabel));
        assertEquals("Shared from Connect Social", text(garden, R.id.aSharedByLabel));
        assertEquals("The tomatoes are finally growing!", text(garden, R.id.aPostSummaryLabel));
        assertEquals(View.VISIBLE, garden.findViewById(R.id.aNewImageView).getVisibility());
        assertEquals("Shared from Latest Info", text(row("Welcome back to school"), R.id.aSharedByLabel));
        assertEquals(View.VISIBLE, row("Welcome back to school").findViewById(R.id.aNewImageView).getVisibility());
        assertEquals(View.GONE, row("Choir practice").findViewById(R.id.aNewImageView).getVisibility());
        assertEquals(View.GONE, feed.getView().findViewById(R.id.loadingLayout).getVisibility());
        assertEquals(View.GONE, feed.getView().findViewById(R.id.bottomLoadingSpinner).getVisibility());
    }

    @Test
    public void scrollingToTheLastPostLoadsTheNextPage() throws Exception {
        // Seven added to the existing eight gives 15 posts: a first page of 10, and a second page
        // of 5 that the scroll should load.
        for (int i = 0; i < 7; i++) {
            addLatestInfoPost("Notice " + i);
        }
        openTheFeed();
        assertEquals(10, grid.getAdapter().getCount());
        grid.setSelection(9);
        ScreenBackEnd.waitFor(() -> grid.getLastVisiblePosition() == 9);
        // The scroll listener is called directly with IDLE once row 9 is the last visible one.
        // That is the event after which the test expects the next page.
        shadowOf(grid).getOnScrollListener().onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        ScreenBackEnd.waitFor(() -> grid.getAdapter().getCount() == 15);
        // Item 14 is the last of the 15 posts once both pages are in.
        assertEquals("Basketball tryouts next week", ((JSONObject) grid.getAdapter().getItem(14)).optString("PostTitle"));
        assertEquals(View.GONE, feed.getView().findViewById(R.id.bottomLoadingSpinner).getVisibility());
    }

    @Test
    public void pullToRefreshShowsANewPost() throws Exception {
        openTheFeed();
        addLatestInfoPost("Book fair");
        SwipeRefreshLayout swipe = feed.getView().findViewById(R.id.swipe_container);
        // setRefreshing(true) stands in for the swipe gesture. The wait below ends when the feed
        // turns refreshing off after reloading.
        swipe.setRefreshing(true);
        feed.onRefresh();
        ScreenBackEnd.waitFor(() -> !swipe.isRefreshing());
        // Eight earlier posts plus the new one, which comes first.
        assertEquals(9, grid.getAdapter().getCount());
        assertEquals("Book fair", text(grid.getAdapter().getView(0, null, grid), R.id.aTitleLabel));
    }

    @Test
    public void tappingANewPostOpensItAndMarksItsNotificationRead() throws Exception {
        openTheFeed();
        grid.performItemClick(row("Welcome back to school"), position("Welcome back to school"), 0);

        Intent post = shadowOf(start).getNextStartedActivity();
        assertEquals(AnyPostViewController.class.getName(), post.getComponent().getClassName());
        assertEquals(ScreenBackEnd.MARY, post.getStringExtra("TokenID"));
        assertEquals("Welcome back to school", post.getStringExtra("PostTitle"));
        assertEquals("Classes start on Monday at 8:00.", post.getStringExtra("SummaryString"));
        assertEquals("img-blue", new JSONArray(post.getStringExtra("ArrayOfImageGUIDS")).getJSONObject(0).getString("ImageID"));
        assertEquals(View.GONE, row("Welcome back to school").findViewById(R.id.aNewImageView).getVisibility());
        // The notification is marked read on the back end after the post opens, so its status is
        // polled instead of read once.
        ScreenBackEnd.waitFor(() -> notificationStatus(7001) == 3);
        assertEquals(3, notificationStatus(7001));
    }

    @Test
    public void tappingAPostWhileTheFeedRefreshesOpensNothingAndTheFeedComesBack() throws Exception {
        openTheFeed();
        View garden = row("Our class garden");
        SwipeRefreshLayout swipe = feed.getView().findViewById(R.id.swipe_container);
        swipe.setRefreshing(true);
        feed.onRefresh();

        // The tap comes while the reload is running. No activity may start, and the grid must come
        // back with the same eight posts.
        grid.performItemClick(garden, position("Our class garden"), 0);

        assertNull(shadowOf(start).getNextStartedActivity());
        ScreenBackEnd.waitFor(() -> !swipe.isRefreshing());
        assertEquals(8, grid.getAdapter().getCount());
    }

    @Test
    public void tappingTheBlogIconOpensTheBlog() throws Exception {
        openTheFeed();
        row("Welcome back to school").findViewById(R.id.aIconImageView).performClick();
        ScreenBackEnd.waitFor(() -> start.getSupportFragmentManager().findFragmentById(R.id.viewSpace) instanceof AnyBlogViewController);
        AnyBlogViewController blog = MainScreen.shown(start);
        // BlogID is stored as a double in the fragment arguments, hence getDouble and 11.0.
        assertEquals(11.0, blog.getArguments().getDouble("BlogID"), 0);
        assertEquals("Latest Info", ((TextView) start.findViewById(R.id.headerBarButtonItem)).getText().toString());
    }

    @Test
    public void likeAndCommentButtonsOpenTheirPopovers() throws Exception {
        openTheFeed();
        View garden = row("Our class garden");
        // The like and comment button labels carry their counts, for example "Like - 1".
        assertEquals("Like - 1", text(garden, R.id.aBottomLikeButton));
        garden.findViewById(R.id.aBottomLikeButton).performClick();
        Intent like = shadowOf(start).getNextStartedActivity();
        assertEquals(LikePopoverViewController.class.getName(), like.getComponent().getClassName());
        assertEquals(2011, like.getIntExtra("WhichPostID", -1));
        assertEquals(1, like.getIntExtra("LikeType", -1));
        row("Please pray for my grandmother").findViewById(R.id.aBottomLikeButton).performClick();
        // A different post opens the like popover with a different LikeType.
        assertEquals(2, shadowOf(start).getNextStartedActivity().getIntExtra("LikeType", -1));

        assertEquals("Comments - 1", text(garden, R.id.aBottomCommentButton));
        garden.findViewById(R.id.aBottomCommentButton).performClick();
        Intent comment = shadowOf(start).getNextStartedActivity();
        assertEquals(AddCommentPopoverViewController.class.getName(), comment.getComponent().getClassName());
        assertEquals(2011, comment.getIntExtra("WhichPostID", -1));
    }
}
