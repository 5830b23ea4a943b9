/*
 * Tests the Form Central screen of the main screen under Robolectric, against the back end that
 * ScreenBackEnd provides. The tests cover the catalog list, search, info dialogs, the Submitted
 * tab with its archived sub-tab, archiving, and the intents that start FormViewController. Each
 * test first calls forms, which sets main and screen. Every other helper reads those two fields,
 * so they only work after it. The list fills asynchronously, so each step that changes the screen
 * is followed by waitFor on the child count, the adapter count or the loading layout.
 */
package com.renvino.connectandroidclient;

import static com.renvino.connectandroidclient.ScreenBackEnd.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FormCentralViewControllerTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own rule
     * instance.
     */
    @Rule
    public final ScreenBackEnd backEnd = new ScreenBackEnd();

    /**
     * Set by forms; stays null until then.
     */
    private StartViewController main;
    /**
     * The fragment shown by the main screen after the tab switch. list and view look up views
     * through its getView each time they are called.
     */
    private FormCentralViewController screen;

    /** Logs the user in and opens the Forms tab with the forms it lists. */
    private void forms(String user, String password, int count) throws Exception {
        main = MainScreen.logIn(backEnd, user, password);
        MainScreen.tab(main, 4);
        screen = MainScreen.shown(main);
        // getChildCount counts rows that are laid out, not adapter items. The condition holds only
        // once the rows are on screen.
        waitFor(() -> list().getChildCount() == count);
    }

    /** Switches to Submitted (form_three) or to one of its sub-tabs and waits for its rows. */
    private void sent(int button, int count) throws Exception {
        view(button).performClick();
        // The adapter count and the laid-out row count must both match, and the loading layout
        // must be gone. A list still being reloaded can briefly show a matching count, and this
        // check keeps it from passing early.
        waitFor(() -> list().getAdapter().getCount() == count && list().getChildCount() == count
                && view(R.id.loadingLayout).getVisibility() == View.GONE);
    }

    private ListView list() {
        return screen.getView().findViewById(R.id.formCentralTableView);
    }

    private View view(int id) {
        return screen.getView().findViewById(id);
    }

    private String row(int position, int id) {
        // position is a child index. It equals the adapter position only while the list is
        // scrolled to its top.
        return ((TextView) list().getChildAt(position).findViewById(id)).getText().toString();
    }

    private void search(String text, int count) throws Exception {
        ((EditText) view(R.id.processFolderSearchBar)).setText(text);
        waitFor(() -> list().getChildCount() == count);
    }

    private void tapRow(int position) {
        // The item id passed is 0, whatever the adapter reports.
        list().performItemClick(list().getChildAt(position), position, 0);
    }

    /** The form screen the main screen has just started, as its intent. */
    private Intent formScreen() throws Exception {
        // The start can follow asynchronous work, so wait until Robolectric has one queued.
        // getNextStartedActivity then removes it, so the next call sees only a later start.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FormViewController.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String alertTitle() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String title = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
        // Reset so the next alertTitle waits for a new dialog instead of returning this one again.
        ShadowAlertDialog.reset();
        return title;
    }

    private static String sentByStatus(int status) {
        // The names string lists the parameters in the order of the arguments after it.
        // StatusSpecified is true so the status is sent. The tests read status -1 as the archived
        // list and 1 as the active one.
        return call("ServiceData", "GetSentByStatus", "TokenID Status StatusSpecified", MARY, status, true);
    }

    @Test
    public void formsListTheCatalogFormsOfTheUsersGroupsWithTheirDeadlines() throws Exception {
        // The uniform order is for the Parents group, which John is not in.
        forms("john.doe", "principal-7", 2);

        assertEquals("Field Trip Permission", row(0, R.id.textLabel));
        // Only the shape of the deadline is checked: a one- or two-digit month, then a two-digit
        // day and a four-digit year.
        assertTrue(row(0, R.id.detailTextLabel).matches("Deadline: \\d{1,2}/\\d{2}/\\d{4}"));
        assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.formInfoButton).getVisibility());
        assertEquals("Parish Picnic Volunteers", row(1, R.id.textLabel));
        assertEquals("Deadline: No Deadline", row(1, R.id.detailTextLabel));
        assertEquals(View.GONE, view(R.id.loadingLayout).getVisibility());
    }

    @Test
    public void aFormGivenByANotificationOpensUnlessItIsGone() throws Exception {
        // Only logs in. The notification path needs no Forms tab on screen.
        main = MainScreen.logIn(backEnd, "mary.smith", "garden-42");

        // As the main screen sends a Forms notification on.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("Delegate_PressedMenuItemType")
                .putExtra("FeatureID", 5).putExtra("PressedItemID", "prc-fieldtrip").putExtra("TitleForHeader", "Forms"));

        // A process in Mary's catalog starts the form screen directly, with its record number and
        // process id as extras.
        Intent form = formScreen();
        assertEquals("Field Trip Permission", form.getStringExtra("TitleString"));
        assertEquals("prn-1005", form.getStringExtra("ProcessRecNumEnc"));
        assertEquals("prc-fieldtrip", form.getStringExtra("ProcessIDEnc"));

        // The parent survey is not in Mary's catalog.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("Delegate_PressedMenuItemType")
                .putExtra("FeatureID", 5).putExtra("PressedItemID", "prc-survey").putExtra("TitleForHeader", "Forms"));
        // A process not in the catalog starts no screen. Instead it shows an alert whose title is
        // the TitleForHeader extra.
        assertEquals("Forms", alertTitle());
    }

    @Test
    public void tappingAFormOpensTheUsersRecordOfIt() throws Exception {
        forms("mary.smith", "garden-42", 3);

        // Mary has three forms, so position 2 is the last row.
        tapRow(2);

        Intent form = formScreen();
        assertEquals("Parish Picnic Volunteers", form.getStringExtra("TitleString"));
        assertEquals("prc-volunteer", form.getStringExtra("ProcessIDEnc"));
        assertTrue(form.getBooleanExtra("CanCreateFreshRecord", false));
        // The record number must be the one the server returns for her unrouted record of this
        // process.
        assertEquals(call("ServiceData", "GetUnroutedByUserIdAndProcess", "TokenID ProcessIDEnc", MARY, "prc-volunteer"),
                form.getStringExtra("ProcessRecNumEnc"));
    }

    @Test
    public void searchNarrowsTheFormsAndInfoDescribesTheFormShown() throws Exception {
        forms("mary.smith", "garden-42", 3);
        list().getChildAt(0).findViewById(R.id.formInfoButton).performClick();
        // The info button's alert carries the form's description as its title.
        assertEquals("Permission for the zoo field trip", alertTitle());

        // The upper-case query still finds "School Uniform Order", so the match ignores case.
        search("UNIFORM", 1);
        assertEquals("School Uniform Order", row(0, R.id.textLabel));
        list().getChildAt(0).findViewById(R.id.formInfoButton).performClick();
        assertEquals("Order polo shirts and sweaters", alertTitle());

        // Clearing the query brings back all three rows.
        search("", 3);
    }

    @Test
    public void sentFormsListTheActiveAndTheArchivedOnes() throws Exception {
        forms("mary.smith", "garden-42", 3);

        sent(R.id.form_three, 1);
        assertEquals("Field Trip Permission", row(0, R.id.textLabel));
        // Sent rows show a date and time, with a two-digit year and a 12-hour clock.
        assertTrue(row(0, R.id.detailTextLabel).matches("\\d{2}/\\d{2}/\\d{2}, \\d{1,2}:\\d{2} [AP]M"));
        assertEquals(View.VISIBLE, view(R.id.archivedSegmentedControl).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.editButton).getVisibility());

        // The archived sub-tab lists a different form than the active one.
        sent(R.id.archive_two, 1);
        assertEquals("School Uniform Order", row(0, R.id.textLabel));
    }

    @Test
    public void tappingASentFormOpensItReadOnly() throws Exception {
        forms("mary.smith", "garden-42", 3);
        sent(R.id.form_three, 1);

        tapRow(0);

        Intent form = formScreen();
        assertEquals("prn-1001", form.getStringExtra("ProcessRecNumEnc"));
        assertEquals("Field Trip Permission", form.getStringExtra("TitleString"));
        assertEquals(1, form.getIntExtra("IsReadOnlyNumber", 0));
        assertTrue(form.getSerializableExtra("SubmittedDate") instanceof Date);
    }

    @Test
    public void archivingMovesTheSentFormShownBetweenTheTabs() throws Exception {
        forms("mary.smith", "garden-42", 3);
        sent(R.id.form_three, 1);
        // The edit button toggles edit mode and shows its label as "Done" while the archive
        // buttons are active.
        view(R.id.editButton).performClick();
        assertEquals("Done", ((TextView) view(R.id.editButton)).getText().toString());

        // The tab empties as its reload starts; the loading layout it shows then goes with the
        // next answer, the update's or the reload's, which the serial executor sends after the update.
        list().getChildAt(0).findViewById(R.id.archiveButton).performClick();
        waitFor(() -> list().getAdapter().getCount() == 0 && view(R.id.loadingLayout).getVisibility() == View.GONE);
        // The field trip's tracking entry is now in the archived list.
        assertTrue(sentByStatus(-1).contains("trk-1001"));

        // While searching, the button acts on the row shown.
        sent(R.id.archive_two, 2);
        search("uniform", 1);
        list().getChildAt(0).findViewById(R.id.archiveButton).performClick();
        // The search shows one row already: wait for the tab's reload, which clears the search
        // and asks for the list only after the update.
        waitFor(() -> ((EditText) view(R.id.processFolderSearchBar)).getText().length() == 0 && list().getAdapter().getCount() == 1
                && view(R.id.loadingLayout).getVisibility() == View.GONE);
        // The uniform order went back to active, while the field trip stayed archived. This shows
        // the button acted on the filtered row, not on row 0 of the full list.
        assertTrue(sentByStatus(1).contains("trk-1002"));
        assertFalse(sentByStatus(1).contains("trk-1001"));
    }

    @Test
    public void aSubmittedFormBringsTheSentFormsForward() throws Exception {
        forms("mary.smith", "garden-42", 3);

        // As the form screen tells of a sent form; the main screen then comes back to the front.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("Delegate_MySubmittedFormsDelegateMethod"));
        // An always-true condition, so waitFor returns at once after the broadcast is sent.
        waitFor(() -> true);
        backEnd.controller(main).pause().resume();

        waitFor(() -> list().getChildCount() == 1 && view(R.id.loadingLayout).getVisibility() == View.GONE);
        // The screen has switched itself to the Submitted segment.
        assertEquals(R.id.form_three, ((RadioGroup) view(R.id.formCentralSegmentedControl)).getCheckedRadioButtonId());
        assertEquals("Field Trip Permission", row(0, R.id.textLabel));
    }

    @Test
    public void aFormSubmittedWhileTheSentFormsShowJoinsThem() throws Exception {
        forms("mary.smith", "garden-42", 3);
        sent(R.id.form_three, 1);

        // As the form screen sends Lucy's field trip form on and tells of it; the main screen
        // then comes back to the front with the sent forms still selected.
        call("ServiceData", "ProcessWFPacket", "TokenID WFPacket", MARY, "{\"ProcessRecNumEnc\":\"prn-1005\"}");
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("Delegate_MySubmittedFormsDelegateMethod"));
        waitFor(() -> true);
        backEnd.controller(main).pause().resume();

        // The reload after resume shows both sent forms.
        waitFor(() -> list().getChildCount() == 2 && view(R.id.loadingLayout).getVisibility() == View.GONE);
        assertEquals(2, list().getChildCount());
    }
}
