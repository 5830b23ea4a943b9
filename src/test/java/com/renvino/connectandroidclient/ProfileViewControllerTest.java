/*
 * Robolectric tests of the profile screen opened with Mary's token. They check that stored text
 * fields, group memberships and notification preferences are shown. They also check that edits
 * made through the text popover and the switches are saved, and then seen again by a freshly
 * opened profile. Each changing test calls saveButtonPressed and waits for the screen to finish
 * before reopening it.
 */
package com.renvino.connectandroidclient;

import static com.renvino.connectandroidclient.ScreenBackEnd.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.renvino.connectandroidclient.FormElements.DataCollectionHelpers.TextfieldPopoverViewController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileViewControllerTest {

    @Rule
    public final ScreenBackEnd backEnd = new ScreenBackEnd();

    /** Opens the profile of Mary as the main screen's menu does, and waits for its lists. */
    private static ProfileViewController openProfile() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileViewController.class);
        // This literal equals ScreenBackEnd.MARY.
        intent.putExtra("TokenID", "tok-mary-5b2e8c");
        intent.putExtra("ColorTheme", 0xFF3366CC);
        // This is built outside ScreenBackEnd.open, so the rule does not destroy these activities
        // after the test.
        ProfileViewController screen = Robolectric.buildActivity(ProfileViewController.class, intent).setup().get();
        // This waits until the loading view is GONE, for at most 5 s; callers read the lists only
        // after that.
        waitFor(() -> screen.findViewById(R.id.loadingView).getVisibility() == View.GONE);
        return screen;
    }

    private static String field(ProfileViewController screen, int row) {
        ListView list = screen.findViewById(R.id.profileTableView);
        // The row is a child index, so only laid-out rows can be read; row 0 is expected to hold
        // "Mary".
        return ((EditText) list.getChildAt(row).findViewById(R.id.simpleTextField)).getText().toString();
    }

    /** The switch of the row with the given label in the list. */
    private static Switch option(ProfileViewController screen, int listID, String label) {
        ListView list = screen.findViewById(listID);
        // Only laid-out children are searched, so a row scrolled off screen is reported as
        // missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.orgConfigOptionLabel)).getText().toString().equals(label)) {
                return row.findViewById(R.id.orgConfigOptionSwitch);
            }
        }
        // Throwing AssertionError makes a missing label count as a test failure rather than a null
        // pointer error.
        throw new AssertionError("no row " + label);
    }

    @Test
    public void profileShowsStoredFieldsGroupsAndPreferences() throws Exception {
        ProfileViewController screen = openProfile();

        assertEquals("Mary", field(screen, 0));
        assertTrue(option(screen, R.id.userGroupsTableView, "Parish Newsletter").isChecked());
        assertFalse(option(screen, R.id.userGroupsTableView, "Parish Volunteers").isChecked());
        assertFalse(option(screen, R.id.userPrefsTableView, "Email Notifications for Forms").isChecked());
        assertTrue(option(screen, R.id.userPrefsTableView, "Email Notifications for Messages").isChecked());
    }

    @Test
    public void editedFieldIsSavedAndReadBack() throws Exception {
        ProfileViewController screen = openProfile();
        ListView list = screen.findViewById(R.id.profileTableView);

        // Tapping row 0 is expected to start the text popover. Robolectric starts no activity by
        // itself, so the popover is built from that intent.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent editor = shadowOf(screen).getNextStartedActivity();
        TextfieldPopoverViewController popover = Robolectric.buildActivity(TextfieldPopoverViewController.class, editor).setup().get();
        ((EditText) popover.findViewById(R.id.textFieldTextView)).setText("Maria");
        // The save handler is called directly, with a null view.
        popover.saveButtonPressed(null);
        // The wait runs the main looper until the new value shows in row 0.
        waitFor(() -> field(screen, 0).equals("Maria"));
        screen.saveButtonPressed(null);
        waitFor(screen::isFinishing);

        assertTrue(screen.isFinishing());
        // A new profile screen loads from the back end again, so "Maria" here proves the value was
        // stored, not only shown.
        assertEquals("Maria", field(openProfile(), 0));
    }

    @Test
    public void groupAndPreferenceSwitchesAreStored() throws Exception {
        ProfileViewController screen = openProfile();

        // Each click toggles its switch: Volunteers on, Newsletter off and form emails on, the
        // reverse of what the first test expects.
        option(screen, R.id.userGroupsTableView, "Parish Volunteers").performClick();
        option(screen, R.id.userGroupsTableView, "Parish Newsletter").performClick();
        option(screen, R.id.userPrefsTableView, "Email Notifications for Forms").performClick();
        screen.saveButtonPressed(null);
        waitFor(screen::isFinishing);

        // A fresh screen is opened so the checks see the stored values.
        ProfileViewController again = openProfile();
        assertTrue(option(again, R.id.userGroupsTableView, "Parish Volunteers").isChecked());
        assertFalse(option(again, R.id.userGroupsTableView, "Parish Newsletter").isChecked());
        assertTrue(option(again, R.id.userPrefsTableView, "Email Notifications for Forms").isChecked());
    }
}
