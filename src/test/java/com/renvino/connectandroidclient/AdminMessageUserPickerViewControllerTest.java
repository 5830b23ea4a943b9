/*
 * Drives the message user picker screen through the ScreenBackEnd rule. open starts the screen
 * with a token and an admin flag, then waits for rows to be laid out; names reads the labels of
 * those rows, and pick clicks one of them. The tests check which users each kind of caller may
 * choose, that search ignores case and survives a reload, and that a pick broadcasts the user's
 * encoded ID and name and then closes the screen.
 */
package com.renvino.connectandroidclient;

import static com.renvino.connectandroidclient.ScreenBackEnd.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdminMessageUserPickerViewControllerTest {

    @Rule
    public final ScreenBackEnd backEnd = new ScreenBackEnd();

    /** As StartViewController starts it when "create message" is pressed in the message list. */
    private AdminMessageUserPickerViewController open(String token, boolean isAdmin) throws Exception {
        AdminMessageUserPickerViewController screen = backEnd.open(AdminMessageUserPickerViewController.class, new Intent()
                .putExtra("TokenID", token).putExtra("ColorTheme", 0xFF3366CC).putExtra("IsAdmin", isAdmin));
        // Both counts are needed: names and pick read the list's child views, which exist only
        // after layout, not merely once the adapter has data.
        waitFor(() -> list(screen).getAdapter().getCount() > 0 && list(screen).getChildCount() > 0);
        return screen;
    }

    private static ListView list(AdminMessageUserPickerViewController screen) {
        return screen.findViewById(R.id.adminMessageTableView);
    }

    /** The names the rows show. */
    private static List<String> names(AdminMessageUserPickerViewController screen) {
        List<String> names = new ArrayList<>();
        // Only the rows the ListView has laid out are read, not every adapter item.
        for (int i = 0; i < list(screen).getChildCount(); i++) {
            names.add(((TextView) list(screen).getChildAt(i).findViewById(R.id.textLabel)).getText().toString());
        }
        return names;
    }

    private static void pick(AdminMessageUserPickerViewController screen, int position) {
        // Passes the on-screen child and its position, with id 0, so the click reaches the item
        // click listener as a tap would.
        list(screen).performItemClick(list(screen).getChildAt(position), position, 0);
    }

    @Test
    public void adminChoosesAmongTheEveryoneGroup() throws Exception {
        AdminMessageUserPickerViewController screen = open(JOHN, true);

        // An admin caller gets all three users, in this order.
        assertEquals(List.of("Smith, Mary", "Doe, John", "Lee, Anne"), names(screen));
    }

    @Test
    public void otherUsersChooseAmongTheAdmins() throws Exception {
        AdminMessageUserPickerViewController screen = open(MARY, false);

        // Without the admin flag, the only choice offered is the single admin user.
        assertEquals(List.of("Doe, John"), names(screen));
    }

    @Test
    public void searchKeepsMatchingNamesAndTheirRowsPickThem() throws Exception {
        // Recording starts before the screen opens, so a broadcast sent on pick cannot be missed.
        List<Intent> picked = backEnd.record("Delegate_AdminMessageUserDelegatePressedWithUserIDEnc");
        AdminMessageUserPickerViewController screen = open(JOHN, true);

        ((TextView) screen.findViewById(R.id.adminMessageSearchBar)).setText("LEE");
        waitFor(() -> list(screen).getChildCount() == 1);
        assertEquals(List.of("Lee, Anne"), names(screen));
        pick(screen, 0);
        waitFor(() -> !picked.isEmpty());

        // Position 0 of the filtered rows maps to the shown user's encoded ID, not to the first
        // user of the full list.
        assertEquals(ANNE_ENC, picked.get(0).getStringExtra("UserIDEnc"));
    }

    @Test
    public void searchKeptWhileTheListReloadsStillPicksTheShownUser() throws Exception {
        List<Intent> picked = backEnd.record("Delegate_AdminMessageUserDelegatePressedWithUserIDEnc");
        AdminMessageUserPickerViewController screen = open(JOHN, true);
        ((TextView) screen.findViewById(R.id.adminMessageSearchBar)).setText("LEE");

        // Back to the picker: the list loads again and the search text stays.
        backEnd.controller(screen).pause().stop().restart().start().resume();
        // Waiting until the list is visible again and has rows lets the reload finish before the
        // labels are read.
        waitFor(() -> list(screen).getVisibility() == View.VISIBLE && list(screen).getChildCount() > 0);
        assertEquals(List.of("Lee, Anne"), names(screen));
        pick(screen, 0);
        waitFor(() -> !picked.isEmpty());

        // After the reload, the pick still resolves against the filtered rows.
        assertEquals(ANNE_ENC, picked.get(0).getStringExtra("UserIDEnc"));
    }

    @Test
    public void pickedUserIsBroadcastAndThePickerCloses() throws Exception {
        List<Intent> picked = backEnd.record("Delegate_AdminMessageUserDelegatePressedWithUserIDEnc");
        AdminMessageUserPickerViewController screen = open(MARY, false);

        pick(screen, 0);
        waitFor(() -> !picked.isEmpty());

        // Exactly one broadcast is sent, carrying both the encoded ID and the displayed name.
        assertEquals(1, picked.size());
        assertEquals(JOHN_ENC, picked.get(0).getStringExtra("UserIDEnc"));
        assertEquals("Doe, John", picked.get(0).getStringExtra("Description"));
        // The picker finishes itself once the choice has been broadcast.
        assertTrue(screen.isFinishing());
    }
}
