/*
 * Tests the menu drawer that the main screen's Menu tab opens while logged in as MARY, through its
 * rows and the screens each row leads to. menuOpen logs in, selects tab 5, steps the drawer
 * animation to rest with settleDrawer, and waits until the Logout row has loaded. Rows are read by
 * building fresh views from the adapter (build and rows) and tapped by label with tap, which takes
 * the first row whose text starts with the given prefix. Started activities are checked with
 * started from StartViewControllerTest, and the header and shown fragment with the MainScreen
 * helpers.
 */
package com.renvino.connectandroidclient;

import static com.renvino.connectandroidclient.MainScreen.*;
import static com.renvino.connectandroidclient.ScreenBackEnd.*;
import static com.renvino.connectandroidclient.StartViewControllerTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.renvino.connectandroidclient.PostActionPages.LinkPostViewController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstTableViewControllerTest {

    @Rule
    public final ScreenBackEnd backEnd = new ScreenBackEnd();

    /** Logs Mary in and opens the menu drawer through the Menu tab. */
    private StartViewController menuOpen() throws Exception {
        StartViewController main = logIn(backEnd, "mary.smith", "garden-42");
        tab(main, 5);
        settleDrawer(main);
        assertTrue(drawerOpen(main));
        waitFor(() -> loaded(main));
        return main;
    }

    private static void settleDrawer(StartViewController main) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Forty steps of 25 ms advance the clock by one second. computeScroll runs after each step
        // so the drawer's settling moves along with the clock.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            drawer.computeScroll();
        }
    }

    private static boolean drawerOpen(StartViewController main) {
        return ((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(main.findViewById(R.id.left_drawer));
    }

    private static View menu(StartViewController main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.left_drawer).getView();
    }

    private static ListView list(StartViewController main) {
        return menu(main).findViewById(R.id.menuTableView);
    }

    private static int count(StartViewController main) {
        // getCount includes footer views, so they are subtracted to leave only menu rows.
        return list(main).getCount() - list(main).getFooterViewsCount();
    }

    /** Whether the top of the menu has loaded, up to its Logout row. */
    private static boolean loaded(StartViewController main) {
        // logoutRow gives a negative index until the Logout row is present.
        return logoutRow(list(main)) >= 0;
    }

    /** A new row of the menu for that position, as the list would build it. */
    private View build(StartViewController main, int position) {
        return list(main).getAdapter().getView(position, null, list(main));
    }

    /** Each row's shown text: a section header as "[name]", a row as its label (and detail line). */
    private List<String> rows(StartViewController main) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count(main); i++) {
            View row = build(main, i);
            TextView header = row.findViewById(R.id.headerLabel);
            TextView detail = row.findViewById(R.id.detailTextLabel);
            // A section header comes out as "[Forms]". A form row comes out as "Parent Survey / 3
            // Days Left!", and a row whose detail line is empty comes out as "Parish Picnic
            // Volunteers / ".
            rows.add(header.getVisibility() == View.VISIBLE ? "[" + header.getText() + "]"
                    : label(row, R.id.textLabel) + (detail == null ? "" : " / " + detail.getText()));
        }
        return rows;
    }

    private static String label(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the row whose label starts with the text, as a finger on the list does. */
    private void tap(StartViewController main, String text) throws InterruptedException {
        List<String> rows = rows(main);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(text)) {
                // The click gets a freshly built row view for position i. The wait that follows
                // has a condition that holds at once.
                list(main).performItemClick(build(main, i), i, 0);
                waitFor(() -> true);
                return;
            }
        }
        // The message lists every row, so a failed tap shows what the menu held.
        throw new AssertionError("no row " + text + " in " + rows);
    }

    private static String menuHeader(StartViewController main) {
        return label(menu(main), R.id.menuHeaderLabel);
    }

    @Test
    public void menuTabOpensTheDrawerOnTheOrgsMenu() throws Exception {
        StartViewController main = menuOpen();

        assertEquals("Main Menu", menuHeader(main));
        // The expected top menu in order, with the section headers as rows.
        assertEquals(List.of("[News and Community]", "Latest Info", "Connect Social", "Prayer Chain", "Calendar", "Contact Staff", "Parish Groups", "Parish Links",
                "[Forms]", "Forms Inbox", "Service Opportunities", "Internal Processes", "[My Account]", "Profile", "Logout"), rows(main));

        // Pressing the Menu tab a second time closes the drawer.
        tab(main, 5);
        settleDrawer(main);
        assertFalse(drawerOpen(main));
    }

    @Test
    public void aFeaturesOwnIconShowsOnTheFirstMenu() throws Exception {
        StartViewController main = menuOpen();

        int groups = rows(main).indexOf("Parish Groups");
        // The icon is fetched with the user's token; the placeholder stays when the fetch fails.
        ImageView icon = build(main, groups).findViewById(R.id.imageView);
        waitFor(() -> icon.getDrawable() != null && shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.placeholder);
        // The icon counts as the feature's own when its drawable was not created from the
        // placeholder resource.
        assertNotEquals(R.drawable.placeholder, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void blogFeatureWithOneBlogOpensItWithItsSubBlogsAndTheMenuReturnsToItsTop() throws Exception {
        StartViewController main = menuOpen();
        feed(main);

        tap(main, "Latest Info");
        settleDrawer(main);

        assertTrue(shown(main) instanceof AnyBlogViewController);
        assertEquals(11.0, shown(main).getArguments().getDouble("BlogID"), 0);
        assertEquals("Latest Info", header(main));
        GridView grid = shown(main).getView().findViewById(R.id.anyBlogCollectionView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 1);
        ViewGroup tabs = shown(main).getView().findViewById(R.id.subBlogsTabBar);
        // The last tab of the sub-blog bar is Sports.
        Button sports = (Button) tabs.getChildAt(tabs.getChildCount() - 1);
        assertEquals("Sports", sports.getText().toString());
        sports.performClick();
        // After Sports is chosen, the grid holds three items, with the two Sports posts at
        // positions 1 and 2.
        waitFor(() -> grid.getAdapter().getCount() == 3);
        assertEquals("Basketball tryouts next week", label(grid.getAdapter().getView(1, null, grid), R.id.aTitleLabel));
        assertEquals("Soccer team wins the final", label(grid.getAdapter().getView(2, null, grid), R.id.aTitleLabel));
        // Opening the blog closes the drawer and returns the menu to its top, which reloads down
        // to Logout.
        assertFalse(drawerOpen(main));
        assertEquals("Main Menu", menuHeader(main));
        waitFor(() -> loaded(main));
        assertTrue(rows(main).contains("Logout"));
    }

    @Test
    public void groupFeatureListsItsPublicBlogsAndOpensTheOneTapped() throws Exception {
        StartViewController main = menuOpen();

        tap(main, "Parish Groups");
        // The group feature replaces the menu with its two public blogs, under the feature's name
        // as header.
        waitFor(() -> count(main) == 2);
        assertEquals("Parish Groups", menuHeader(main));
        assertEquals(List.of("Youth Group", "Altar Servers"), rows(main));

        tap(main, "Youth Group");
        assertTrue(shown(main) instanceof AnyBlogViewController);
        assertEquals(17.0, shown(main).getArguments().getDouble("BlogID"), 0);
        // The opened blog gets its BlogData as a JSON string in the fragment arguments.
        assertEquals("{\"BlogBannerGuid\":\"img-gold\"}", shown(main).getArguments().getString("BlogData"));

        // The close button returns the menu to its top level.
        menu(main).findViewById(R.id.closeButton).performClick();
        waitFor(() -> loaded(main));
        assertEquals("Main Menu", menuHeader(main));
    }

    @Test
    public void linkGroupFeatureOpensItsOnlyLinkAtOnce() throws Exception {
        StartViewController main = menuOpen();

        tap(main, "Parish Links");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        // A link feature with one link opens it straight away. The shown fragment and both headers
        // stay as they were.
        Intent link = started(main, LinkPostViewController.class);
        assertEquals("Parish Website", link.getStringExtra("LinkTitleString"));
        assertEquals("http://www.example.org/parish", link.getStringExtra("LinkURLString"));
        assertEquals("Mary's News Feed", header(main));
        assertEquals("Main Menu", menuHeader(main));
        // The menu tapped the link with a row view built for the tap alone. Once that view is
        // collected, the row's icon task (its icon is missing) must still end without it: the
        // rule lets the clients' tasks end after the test.
        System.gc();
    }

    @Test
    public void calendarFeatureOpensTheInAppCalendarOrTheCalendarsOwnLink() throws Exception {
        StartViewController main = menuOpen();

        tap(main, "Calendar");
        assertEquals(List.of("School Calendar", "Parish Calendar"), rows(main));
        tap(main, "School Calendar");
        waitFor(() -> shown(main) instanceof CalendarViewController);
        assertEquals("School Calendar", header(main));
        WebView calendar = shown(main).getView().findViewById(R.id.calendarWebView);
        // The calendar page is loaded with the blog ID and MARY's token as query parameters.
        assertEquals("https://www.connect-portal.example/fsgConnectClient/Blog/IosCalendar?blogID=19&caltoken=" + MARY, shadowOf(calendar).getLastLoadedUrl());

        // This calendar has its own link, so it opens LinkPostViewController, and the header stays
        // on the calendar opened before.
        tap(main, "Parish Calendar");
        Intent link = started(main, LinkPostViewController.class);
        assertEquals("http://www.example.org/parish-calendar", link.getStringExtra("LinkURLString"));
        assertEquals("School Calendar", header(main));
    }

    @Test
    public void formsInboxListsTheFormsSentToTheUserAndArchivesOne() throws Exception {
        StartViewController main = menuOpen();

        tap(main, "Forms Inbox");
        waitFor(() -> count(main) == 1);
        assertEquals(View.VISIBLE, menu(main).findViewById(R.id.archivedView).getVisibility());
        // The number of days left is not fixed, so only its form is matched. The row text is the
        // failure message.
        assertTrue(rows(main).get(0), rows(main).get(0).matches("Parent Survey / \\d Days Left!"));

        // The archived bar button shows each row's archive button. Archiving takes the form out of
        // the inbox list.
        menu(main).findViewById(R.id.archivedBarButtonItem).performClick();
        View row = build(main, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.archiveButton).getVisibility());
        row.findViewById(R.id.archiveButton).performClick();
        waitFor(() -> count(main) == 0);

        // button_two shows the archived forms, where the archived survey now appears and can still
        // be opened.
        menu(main).findViewById(R.id.button_two).performClick();
        waitFor(() -> count(main) == 1);
        assertTrue(rows(main).get(0).startsWith("Parent Survey / "));
        tap(main, "Parent Survey");
        Intent form = started(main, FormViewController.class);
        assertEquals("prn-1004", form.getStringExtra("ProcessRecNumEnc"));
        assertEquals("Parent Survey", form.getStringExtra("TitleString"));
    }

    @Test
    public void serviceOpportunitiesListTheFormsTheUserCanFillIn() throws Exception {
        StartViewController main = menuOpen();

        tap(main, "Service Opportunities");
        waitFor(() -> count(main) == 1);
        // The trailing " / " means the detail line exists but is empty.
        assertEquals("Parish Picnic Volunteers / ", rows(main).get(0));

        tap(main, "Parish Picnic Volunteers");
        Intent form = started(main, FormViewController.class);
        assertEquals("Parish Picnic Volunteers", form.getStringExtra("TitleString"));
        // Only the presence of an encrypted record number is checked.
        assertTrue(form.getStringExtra("ProcessRecNumEnc").length() > 0);
    }

    @Test
    public void profileOpensTheProfileScreenAndKeepsTheHeader() throws Exception {
        StartViewController main = menuOpen();

        tap(main, "Profile");

        assertEquals(MARY, started(main, ProfileViewController.class).getStringExtra("TokenID"));
        assertEquals("Mary's News Feed", header(main));
    }

    @Test
    public void logoutReturnsToTheLoginScreen() throws Exception {
        StartViewController main = menuOpen();

        tap(main, "Logout");

        Intent login = started(main, LoginViewController.class);
        assertEquals(1, login.getIntExtra("DidLogout", 0));
        // The login intent must carry exactly these two flags and nothing else, and the main
        // screen finishes.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags());
        assertTrue(main.isFinishing());
    }
}
