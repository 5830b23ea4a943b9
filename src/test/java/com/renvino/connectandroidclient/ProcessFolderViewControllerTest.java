/*
 * Robolectric tests of the process folder screen, reached from the main screen's menu. John logs
 * in, tab 5's menu row for feature 10 is scrolled into view and tapped, and the screen
 * MainScreen.shown returns is kept for the grid and search checks. The tests cover the single
 * process tile, search by title, the form intent a tile tap starts, and a search typed while the
 * screen's requests wait behind a latch on AsyncTask's serial executor.
 */
package com.renvino.connectandroidclient;

import static com.renvino.connectandroidclient.ScreenBackEnd.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProcessFolderViewControllerTest {

    @Rule
    public final ScreenBackEnd backEnd = new ScreenBackEnd();

    /**
     * These are set by internalProcesses, or by the last test itself, and read by the grid and
     * tile helpers.
     */
    private StartViewController main;
    private ProcessFolderViewController screen;

    /** John, an admin, opens Internal Processes from the menu and waits for its tiles. */
    private void internalProcesses() throws Exception {
        main = MainScreen.logIn(backEnd, "john.doe", "principal-7");
        MainScreen.tab(main, 5);
        ListView menu = main.findViewById(R.id.menuTableView);
        int row = shownRow(menu);
        // performItemClick needs the row's child view, whose index is the adapter position minus
        // the first visible position. For example, row 7 with position 4 first visible is child 3.
        menu.performItemClick(menu.getChildAt(row - menu.getFirstVisiblePosition()), row, 0);
        waitFor(() -> MainScreen.shown(main) instanceof ProcessFolderViewController);
        screen = MainScreen.shown(main);
        // One child in the grid means the folder's one process has arrived.
        waitFor(() -> grid().getChildCount() == 1);
    }

    /** Waits for the menu's row for feature 10, scrolls it into view and returns its position. */
    private static int shownRow(ListView menu) throws Exception {
        // The menu fills from the network, so row() returns -1 until the feature 10 row exists.
        waitFor(() -> row(menu) >= 0);
        int row = row(menu);
        // setSelection scrolls to the row, but its view exists only after a layout pass; that is
        // why a second wait follows.
        menu.setSelection(row);
        waitFor(() -> menu.getChildAt(row - menu.getFirstVisiblePosition()) != null);
        return row;
    }

    /** The position of the menu's row for feature 10, or -1 while the menu loads. */
    private static int row(ListView menu) {
        for (int i = 0; i < menu.getCount(); i++) {
            // Rows whose item has no Details object are skipped.
            JSONObject details = ((JSONObject) menu.getItemAtPosition(i)).optJSONObject("Details");
            if (details != null && details.optInt("FeatureID") == 10) {
                return i;
            }
        }
        return -1;
    }

    private GridView grid() {
        return screen.getView().findViewById(R.id.processFolderCollectionView);
    }

    private String tile(int id) {
        // This reads only the first tile, since the grid is expected to hold one.
        return ((TextView) grid().getChildAt(0).findViewById(id)).getText().toString();
    }

    @Test
    public void internalProcessesShowTheAdminFoldersProcesses() throws Exception {
        internalProcesses();

        assertEquals("Parent Survey", tile(R.id.aFormTitleLabel));
        assertEquals("Ask a parent about the parish picnic", tile(R.id.aDescriptionLabel));
        // GONE shows the loading layout was removed once the processes arrived.
        assertEquals(View.GONE, screen.getView().findViewById(R.id.loadingLayout).getVisibility());
    }

    @Test
    public void searchKeepsTheProcessesWhoseTitleMatches() throws Exception {
        internalProcesses();
        EditText search = screen.getView().findViewById(R.id.processFolderSearchBar);

        // No process title contains "trip", so both the laid-out grid and its adapter are empty.
        search.setText("trip");
        waitFor(() -> grid().getChildCount() == 0);
        assertEquals(0, grid().getAdapter().getCount());

        // Upper-case "SURVEY" still finds "Parent Survey", so matching ignores case.
        search.setText("SURVEY");
        waitFor(() -> grid().getChildCount() == 1);
        assertEquals("Parent Survey", tile(R.id.aFormTitleLabel));
    }

    @Test
    public void tappingAProcessOpensTheUsersRecordOfIt() throws Exception {
        internalProcesses();

        grid().getChildAt(0).findViewById(R.id.invisibleThumbnailButton).performClick();

        // The form is started from main, so its intent is looked for there. peek leaves the intent
        // in place for getNextStartedActivity.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent form = shadowOf(main).getNextStartedActivity();
        assertEquals(FormViewController.class.getName(), form.getComponent().getClassName());
        assertEquals("Parent Survey", form.getStringExtra("TitleString"));
        assertEquals("prc-survey", form.getStringExtra("ProcessIDEnc"));
        // The record number must equal what the service returns when asked directly for John and
        // this process.
        assertEquals(call("ServiceData", "GetUnroutedByUserIdAndProcess", "TokenID ProcessIDEnc", JOHN, "prc-survey"),
                form.getStringExtra("ProcessRecNumEnc"));
        assertFalse(form.hasExtra("CanCreateFreshRecord"));
    }

    @Test
    public void searchTypedBeforeTheProcessesArriveKeepsTheMatchesAndItsTileOpens() throws Exception {
        main = MainScreen.logIn(backEnd, "john.doe", "principal-7");
        MainScreen.tab(main, 5);
        ListView menu = main.findViewById(R.id.menuTableView);
        int row = shownRow(menu);
        // Holds the screen's requests back, as on a slow network, while the search is typed.
        CountDownLatch network = holdClients();
        try {
            menu.performItemClick(menu.getChildAt(row - menu.getFirstVisiblePosition()), row, 0);
            waitFor(() -> MainScreen.shown(main) instanceof ProcessFolderViewController);
            screen = MainScreen.shown(main);
            ((EditText) screen.getView().findViewById(R.id.processFolderSearchBar)).setText("survey");
        } finally {
            // This is counted down in finally, so a failing step cannot leave the executor
            // blocked.
            network.countDown();
        }
        // Once released, the processes that arrive must already be filtered by the typed search.
        waitFor(() -> grid().getChildCount() == 1);

        grid().getChildAt(0).findViewById(R.id.invisibleThumbnailButton).performClick();

        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("Parent Survey", shadowOf(main).getNextStartedActivity().getStringExtra("TitleString"));
    }
}
