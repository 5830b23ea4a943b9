/*
 * Tests the blog screen, a fragment shown in the main screen's content area after login, mainly
 * through its grid of posts. The ways in are a feed post's blog icon, a tapped notification and a
 * menu broadcast; each ends in awaitBlog, which sets the start, blog and grid fields that every
 * other helper reads. Grid position 0 is a header row, so titles, position and row skip it or add
 * one for it. Many tests start the next screen with the intent the blog recorded, act there, then
 * wait for the grid to reload.
 */
package com.renvino.connectandroidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renvino.connectandroidclient.Popovers.AddCommentPopoverViewController;
import com.renvino.connectandroidclient.Popovers.LikePopoverViewController;
import com.renvino.connectandroidclient.PostDesigners.PostEditorStartViewController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class AnyBlogViewControllerTest {

    @Rule
    public final ScreenBackEnd backEnd = new ScreenBackEnd();

    /**
     * These fields are set by the opening helpers and stay null until one of them has run.
     */
    private StartViewController start;
    private AnyBlogViewController blog;
    private GridView grid;

    /** Mary logs in and opens the blog of a feed post through the post's blog icon. */
    private void openFromFeed(String postTitle) throws Exception {
        start = MainScreen.logIn(backEnd, "mary.smith", "garden-42");
        GridView feed = MainScreen.feed(start).getView().findViewById(R.id.feedCollectionView);
        // Every feed item with a matching title gets its blog icon clicked, using a row view built
        // fresh from the adapter.
        for (int i = 0; i < feed.getAdapter().getCount(); i++) {
            if (((JSONObject) feed.getAdapter().getItem(i)).optString("PostTitle").equals(postTitle)) {
                feed.getAdapter().getView(i, null, feed).findViewById(R.id.aIconImageView).performClick();
            }
        }
        awaitBlog();
    }

    /** Waits for the blog screen in the main screen's content area and its first posts. */
    private void awaitBlog() throws Exception {
        // The blog appears as a fragment in the main screen's viewSpace container, not as a new
        // activity.
        ScreenBackEnd.waitFor(() -> start.getSupportFragmentManager().findFragmentById(R.id.viewSpace) instanceof AnyBlogViewController);
        blog = MainScreen.shown(start);
        grid = blog.getView().findViewById(R.id.anyBlogCollectionView);
        // A count above 1 means the header plus at least one post has loaded.
        ScreenBackEnd.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 1);
    }

    /** The user taps a notification in the notifications list; returns the screen then started. */
    private Intent openFromNotification(String user, String password, int notificationID) throws Exception {
        start = MainScreen.logIn(backEnd, user, password);
        MainScreen.feed(start);
        // The blog scrolls smoothly to the post: its frames then wait for the clock instead of
        // moving it, so a looper run ends even if the grid has not laid that row out yet.
        ShadowChoreographer.setPaused(true);
        Intent tapped = new Intent("Delegate_NotificationCellTappedWithNotificationID");
        tapped.putExtra("NotificationID", notificationID);
        LocalBroadcastManager.getInstance(start).sendBroadcast(tapped);
        // Peeking waits until the notification has started a screen while leaving the intent for
        // the return statement below.
        ScreenBackEnd.waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        awaitBlog();
        // getNextStartedActivity consumes the intent, so later checks see only screens started
        // after this one.
        return shadowOf(start).getNextStartedActivity();
    }

    private List<String> titles() {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = grid.getAdapter();
        // Starts at 1 to skip the header; each row is inflated afresh from the adapter, so the
        // texts follow its current data.
        for (int i = 1; i < adapter.getCount(); i++) {
            out.add(text(adapter.getView(i, null, grid), R.id.aTitleLabel));
        }
        return out;
    }

    private int position(String title) {
        // Adds 1 for the header; a missing title gives -1 + 1 = 0, the header's own position.
        return titles().indexOf(title) + 1;
    }

    private View row(String title) {
        // A freshly inflated row rather than the view on screen; its buttons are clicked directly
        // in several tests.
        return grid.getAdapter().getView(position(title), null, grid);
    }

    private void tap(String title) {
        // Sends the item click with that row and its header-adjusted position.
        grid.performItemClick(row(title), position(title), 0);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private List<String> tabs() {
        ViewGroup bar = blog.getView().findViewById(R.id.subBlogsTabBar);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            out.add(((Button) bar.getChildAt(i)).getText().toString());
        }
        return out;
    }

    private void tapTab(String name) {
        ViewGroup bar = blog.getView().findViewById(R.id.subBlogsTabBar);
        bar.getChildAt(tabs().indexOf(name)).performClick();
    }

    @Test
    public void openingABlogShowsItsPostsCoverAndTabs() throws Exception {
        openFromFeed("Welcome back to school");
        // Newest posts come first across the blog and its sub-blog.
        assertEquals(List.of("Welcome back to school", "Parish picnic on Sunday", "Soccer team wins the final", "Basketball tryouts next week"), titles());
        assertEquals("Classes start on Monday at 8:00.", text(row("Welcome back to school"), R.id.aLargeTextView));
        // Tabs are the Contact Me entry, then All, then each sub-blog by name.
        assertEquals(List.of("Contact Me", "All", "Sports"), tabs());
        ImageView cover = blog.getView().findViewById(R.id.coverImageView);
        // The cover picture loads asynchronously, so the test waits for a drawable before
        // asserting on it.
        ScreenBackEnd.waitFor(() -> cover.getDrawable() != null);
        assertNotNull(cover.getDrawable());
        assertEquals(Color.parseColor("#EEF2F7"), ((ColorDrawable) grid.getBackground()).getColor());
        assertEquals(View.VISIBLE, blog.getView().findViewById(R.id.startToolbar).getVisibility());
        assertEquals(View.GONE, blog.getView().findViewById(R.id.bottomLoadingSpinner).getVisibility());
        assertEquals(View.GONE, blog.getView().findViewById(R.id.noPostsFoundLabel).getVisibility());
    }

    @Test
    public void subBlogTabShowsItsPostsAndAllShowsEveryPost() throws Exception {
        openFromFeed("Welcome back to school");
        tapTab("Sports");
        // A count of 3 is the header plus the sub-blog's two posts.
        ScreenBackEnd.waitFor(() -> grid.getAdapter().getCount() == 3);
        // The sub-blog lists 2003 then 2004; the tab shows the last added first.
        assertEquals(List.of("Basketball tryouts next week", "Soccer team wins the final"), titles());
        tapTab("All");
        // A count of 5 is the header plus all four posts again.
        ScreenBackEnd.waitFor(() -> grid.getAdapter().getCount() == 5);
        assertEquals(4, titles().size());
    }

    @Test
    public void contactMeTabMessagesTheBlogsContact() throws Exception {
        openFromFeed("Welcome back to school");
        // Both recorders start before the tap so that neither broadcast is missed.
        List<Intent> contact = backEnd.record("Delegate_AdminMessageUserDelegatePressedWithUserIDEnc");
        List<Intent> menu = backEnd.record("Delegate_PressedMenuItemType");
        tapTab("Contact Me");
        // Only the menu broadcast is awaited; the contact broadcast is read at index 0, so it must
        // have arrived by then as well.
        ScreenBackEnd.waitFor(() -> menu.size() > 0);
        assertEquals("enc-john-4c07", contact.get(0).getStringExtra("UserIDEnc"));
        assertEquals("Latest Info", contact.get(0).getStringExtra("Description"));
        assertEquals(21, menu.get(0).getIntExtra("FeatureID", 0));
        assertEquals("enc-john-4c07", menu.get(0).getSerializableExtra("PressedItemID"));
    }

    @Test
    public void alphabeticalBlogListsStaffByNameAndContactsThem() throws Exception {
        start = MainScreen.logIn(backEnd, "mary.smith", "garden-42");
        MainScreen.feed(start);
        // What the menu's Contact Staff row sends.
        Intent menu = new Intent("Delegate_PressedMenuItemType");
        menu.putExtra("FeatureID", 9);
        // PressedItemID and BlogType go in as Double values, while FeatureID is an int.
        menu.putExtra("PressedItemID", 14.0);
        menu.putExtra("TitleForHeader", "Contact Staff");
        menu.putExtra("BlogType", 21.0);
        LocalBroadcastManager.getInstance(start).sendBroadcast(menu);
        awaitBlog();
        // Staff rows are ordered by name, and each title joins a name and a role.
        assertEquals(List.of("John Doe - Principal", "Anne Lee - Volunteer Coordinator"), titles());
        assertEquals("Anne organises the parish volunteers.", text(row("Anne Lee - Volunteer Coordinator"), R.id.aLargeTextView));

        // The row's contact button starts the messaging screen directly, with the partner's
        // encoded ID and both name forms.
        row("Anne Lee - Volunteer Coordinator").findViewById(R.id.aContactButton).performClick();
        Intent message = shadowOf(start).getNextStartedActivity();
        assertEquals(MessagingViewController.class.getName(), message.getComponent().getClassName());
        assertEquals("enc-anne-2d58", message.getStringExtra("MessageConversationUserIDEnc"));
        assertEquals("Anne Lee", message.getStringExtra("SecretaryName"));
        assertEquals("Lee, Anne", message.getStringExtra("UserNamePartnerText"));
    }

    @Test
    public void scrollingToTheLastPostLoadsTheNextPage() throws Exception {
        // Seven added posts bring the Latest Info blog to eleven.
        for (int i = 0; i < 7; i++) {
            FeedViewControllerTest.addLatestInfoPost("Notice " + i);
        }
        openFromFeed("Welcome back to school");
        // 11 is the header plus ten posts: the first page holds ten of the eleven and leaves the
        // oldest post for the next page.
        assertEquals(11, grid.getAdapter().getCount());
        // Robolectric does not scroll by itself, so the test selects the last row, waits for it to
        // be laid out, then reports the idle scroll state to the grid's listener by hand.
        grid.setSelection(10);
        ScreenBackEnd.waitFor(() -> grid.getLastVisiblePosition() == 10);
        shadowOf(grid).getOnScrollListener().onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // One more post arrives, making 12 with the header, and the oldest post lands at titles
        // index 10.
        ScreenBackEnd.waitFor(() -> grid.getAdapter().getCount() == 12);
        assertEquals("Basketball tryouts next week", titles().get(10));
        // The bottom spinner is hidden again once the page has loaded.
        assertEquals(View.GONE, blog.getView().findViewById(R.id.bottomLoadingSpinner).getVisibility());
    }

    @Test
    public void pullToRefreshShowsANewPost() throws Exception {
        openFromFeed("Welcome back to school");
        FeedViewControllerTest.addLatestInfoPost("Book fair");
        SwipeRefreshLayout swipe = blog.getView().findViewById(R.id.swipe_container);
        // setRefreshing(true) stands for the pull, and onRefresh is called directly because no
        // swipe gesture runs; the spinner turning off marks the end of the reload.
        swipe.setRefreshing(true);
        blog.onRefresh();
        ScreenBackEnd.waitFor(() -> !swipe.isRefreshing());
        // The new post heads the list, and the total grows from four to five.
        assertEquals("Book fair", titles().get(0));
        assertEquals(5, titles().size());
    }

    @Test
    public void tappingAPostOpensIt() throws Exception {
        openFromFeed("Welcome back to school");
        tap("Parish picnic on Sunday");
        Intent post = shadowOf(start).getNextStartedActivity();
        assertEquals(AnyPostViewController.class.getName(), post.getComponent().getClassName());
        assertEquals("Parish picnic on Sunday", post.getStringExtra("PostTitle"));
        assertEquals("doc-picnic", post.getStringExtra("AttachmentGUID"));
        assertEquals("Food, games and music after the 10:00 Mass. The map is attached.", post.getStringExtra("SummaryString"));
        // Image GUIDs travel as JSON array text, one object per image.
        assertEquals("img-green", new JSONArray(post.getStringExtra("ArrayOfImageGUIDS")).getJSONObject(0).getString("ImageID"));
    }

    @Test
    public void editModeOpensOwnPostsInTheEditorAndADeleteReloadsTheBlog() throws Exception {
        openFromFeed("Our class garden");
        Button edit = blog.getView().findViewById(R.id.editDeleteBarButtonItem);
        edit.performClick();
        // In edit mode the button's label changes to the edit prompt.
        assertEquals("Tap Post to Edit", edit.getText().toString());
        // Rows of the user's own posts turn red, while other posts stay transparent.
        assertEquals(Color.RED, ((ColorDrawable) row("Our class garden").findViewById(R.id.aView).getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) row("Choir practice").findViewById(R.id.aView).getBackground()).getColor());

        tap("Choir practice");
        // Tapping someone else's post in edit mode starts no screen.
        assertNull(shadowOf(start).getNextStartedActivity());
        tap("Our class garden");
        Intent editor = shadowOf(start).getNextStartedActivity();
        assertEquals(PostEditorStartViewController.class.getName(), editor.getComponent().getClassName());
        JSONObject post = new JSONObject(editor.getStringExtra("PostDictionary"));
        assertEquals(2011, post.getInt("PostID"));
        assertEquals("Our class garden", post.getString("PostTitle"));
        // BlogID travels as a double within the post JSON.
        assertEquals(12.0, post.getDouble("BlogID"), 0);

        // Opening the editor with the very intent the blog started follows the user's path;
        // deleting there makes the blog reload.
        PostEditorStartViewController screen = backEnd.open(PostEditorStartViewController.class, editor);
        screen.findViewById(R.id.deletePostButton).performClick();
        ScreenBackEnd.waitFor(() -> titles().size() == 1);
        assertEquals(List.of("Choir practice"), titles());
    }

    @Test
    public void deletingTheLastPostEmptiesTheBlog() throws Exception {
        openFromFeed("Our class garden");
        // The other post is deleted through the service first, so once the own post is deleted the
        // blog has none left.
        ScreenBackEnd.call("ServiceData", "DeleteBlogPost", "TokenID PostID PostIDSpecified", ScreenBackEnd.JOHN, 2012, true);
        blog.getView().findViewById(R.id.editDeleteBarButtonItem).performClick();
        tap("Our class garden");
        PostEditorStartViewController screen = backEnd.open(PostEditorStartViewController.class, shadowOf(start).getNextStartedActivity());
        screen.findViewById(R.id.deletePostButton).performClick();
        View noPosts = blog.getView().findViewById(R.id.noPostsFoundLabel);
        // An empty blog shows the no-posts label, and titles then finds no rows after the header.
        ScreenBackEnd.waitFor(() -> noPosts.getVisibility() == View.VISIBLE);
        assertEquals(List.of(), titles());
    }

    @Test
    public void createdPostAppearsInItsBlog() throws Exception {
        openFromFeed("Welcome back to school");
        blog.getView().findViewById(R.id.createBlogBarButtonItem).performClick();
        Intent designer = shadowOf(start).getNextStartedActivity();
        assertEquals(PostEditorStartViewController.class.getName(), designer.getComponent().getClassName());
        // BlogID is put as a double and BlogType as an int.
        assertEquals(11.0, designer.getDoubleExtra("BlogID", 0), 0);
        assertEquals("Latest Info", designer.getStringExtra("BlogTitle"));
        assertEquals(1, designer.getIntExtra("BlogType", 0));

        PostEditorStartViewController screen = backEnd.open(PostEditorStartViewController.class, designer);
        ((TextView) screen.findViewById(R.id.postTitleTextField)).setText("Book fair");
        ((TextView) screen.findViewById(R.id.postSummaryTextView)).setText("In the library all week.");
        screen.findViewById(R.id.postButton).performClick();
        // Waiting for five titles shows that the blog reloaded after the post was sent.
        ScreenBackEnd.waitFor(() -> titles().size() == 5);
        assertEquals("Book fair", titles().get(0));
        assertEquals("In the library all week.", text(row("Book fair"), R.id.aLargeTextView));
    }

    @Test
    public void notificationOpensItsPost() throws Exception {
        Intent post = openFromNotification("mary.smith", "garden-42", 7001);
        // The blog's BlogID argument is a double.
        assertEquals(11.0, blog.getArguments().getDouble("BlogID"), 0);
        assertEquals(AnyPostViewController.class.getName(), post.getComponent().getClassName());
        assertEquals("Welcome back to school", post.getStringExtra("PostTitle"));
    }

    @Test
    public void commentNotificationOpensTheCommentPopoverAtItsPost() throws Exception {
        // A comment notification (type -10) for the third post of Latest Info.
        Intent popover = openFromNotification("anne.lee", "choir-19", 7022);
        assertEquals(AddCommentPopoverViewController.class.getName(), popover.getComponent().getClassName());
        assertEquals(2003, popover.getIntExtra("WhichPostID", -1));
        // The grid smooth-scrolls to the commented post's position, header included.
        assertEquals(position("Soccer team wins the final"), shadowOf(grid).getSmoothScrolledPosition());
    }

    @Test
    public void likesAndCommentsReloadTheBlog() throws Exception {
        openFromFeed("Our class garden");
        // With no likes, the label carries no count.
        assertEquals("Like", text(row("Choir practice"), R.id.aBottomLikeButton));
        row("Choir practice").findViewById(R.id.aBottomLikeButton).performClick();
        Intent likeIntent = shadowOf(start).getNextStartedActivity();
        assertEquals(LikePopoverViewController.class.getName(), likeIntent.getComponent().getClassName());
        assertEquals(2012, likeIntent.getIntExtra("WhichPostID", -1));
        LikePopoverViewController like = backEnd.open(LikePopoverViewController.class, likeIntent);
        // The Like button appears once the popover has loaded its state and hides after the like
        // is sent.
        ScreenBackEnd.waitFor(() -> like.findViewById(R.id.likeButton).getVisibility() == View.VISIBLE);
        like.findViewById(R.id.likeButton).performClick();
        ScreenBackEnd.waitFor(() -> like.findViewById(R.id.likeButton).getVisibility() != View.VISIBLE);
        like.cancelButtonPressed(null);
        // The row is polled after the popover closes, because the new count arrives only with a
        // reload.
        ScreenBackEnd.waitFor(() -> text(row("Choir practice"), R.id.aBottomLikeButton).equals("Like - 1"));
        assertEquals("Like - 1", text(row("Choir practice"), R.id.aBottomLikeButton));

        row("Choir practice").findViewById(R.id.aBottomCommentButton).performClick();
        Intent commentIntent = shadowOf(start).getNextStartedActivity();
        assertEquals(AddCommentPopoverViewController.class.getName(), commentIntent.getComponent().getClassName());
        AddCommentPopoverViewController comment = backEnd.open(AddCommentPopoverViewController.class, commentIntent);
        ((TextView) comment.findViewById(R.id.messagingTextView)).setText("Lovely singing");
        comment.sendButtonPressed(null);
        // The input clearing marks the comment as sent.
        ScreenBackEnd.waitFor(() -> ((TextView) comment.findViewById(R.id.messagingTextView)).length() == 0);
        comment.closeButtonPressed(null);
        // The comment count reaches the row the same way, after the popover closes.
        ScreenBackEnd.waitFor(() -> text(row("Choir practice"), R.id.aBottomCommentButton).equals("Comments - 1"));
        assertEquals("Comments - 1", text(row("Choir practice"), R.id.aBottomCommentButton));
    }
}
