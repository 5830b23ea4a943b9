/*
 * Robolectric tests for the Notifications tab: they log in, let the feed show, open tab 3 and
 * check the list of the user's notifications. They then tap notifications and follow where each
 * kind leads: a form, a conversation, a group thread, an announcement dialog or the calendar. Rows
 * are built through the adapter rather than read from laid-out children, and taps are found by
 * notification id, so tests do not depend on scroll position. status() reads the stored
 * notification state back from the back end, with MARY's token.
 */
package com.renvino.connectandroidclient;

import static com.renvino.connectandroidclient.MainScreen.*;
import static com.renvino.connectandroidclient.ScreenBackEnd.*;
import static com.renvino.connectandroidclient.StartViewControllerTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationsViewControllerTest {

    @Rule
    public final ScreenBackEnd backEnd = new ScreenBackEnd();

    /** Logs the user in and, once the feed has shown, opens the Notifications tab; waits for the list. */
    private StartViewController notifications(String user, String password, int count) throws Exception {
        StartViewController main = logIn(backEnd, user, password);
        // The feed is shown before the tab switch; tests wait on the list count afterwards, since
        // the notifications arrive after the tab opens.
        feed(main);
        tab(main, 3);
        waitFor(() -> list(main).getAdapter().getCount() == count);
        return main;
    }

    private static ListView list(StartViewController main) {
        return shown(main).getView().findViewById(R.id.notificationsTableView);
    }

    private static View row(StartViewController main, int position) {
        // Passing a null convertView makes the adapter build a fresh row for any position, even
        // one scrolled out of view, unlike getChildAt.
        return list(main).getAdapter().getView(position, null, list(main));
    }

    private static String text(StartViewController main, int position) {
        return ((TextView) row(main, position).findViewById(R.id.textLabel)).getText().toString();
    }

    /** Taps the row of the notification as a finger on the list does. */
    private static void tap(StartViewController main, int notificationID) throws InterruptedException {
        ListView list = list(main);
        // Searches the adapter by NotificationID, so a tap does not depend on the list's order; an
        // id that is not listed fails the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((JSONObject) list.getAdapter().getItem(i)).optInt("NotificationID") == notificationID) {
                list.performItemClick(row(main, i), i, 0);
                waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no notification " + notificationID);
    }

    private static int status(int notificationID) {
        try {
            // Uses MARY's token, so status() only finds that account's notifications; an id not
            // found, or unreadable JSON, fails the test.
            JSONArray stored = new JSONArray(call("ServiceData", "GetNotifications", "TokenID", MARY));
            for (int i = 0; i < stored.length(); i++) {
                if (stored.getJSONObject(i).getInt("NotificationID") == notificationID) {
                    return stored.getJSONObject(i).getInt("NotificationStatus");
                }
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no notification " + notificationID);
    }

    @Test
    public void notificationsTabListsTheUsersNotificationsNewestFirst() throws Exception {
        StartViewController main = notifications("mary.smith", "garden-42", 6);

        assertEquals("Notifications", header(main));
        assertEquals("New message from John Doe", text(main, 0));
        // Post notifications quote the blog's name and the post's title in the row text.
        assertEquals("A new post has been added to your \"Connect Social\" titled \"Our class garden\"", text(main, 1));
        assertEquals("John Doe has commented on the Christmas concert songs conversation.", text(main, 2));
        assertEquals("Parent Survey is waiting in your Forms Inbox", text(main, 4));
        assertEquals("School closes at noon on Friday.", text(main, 5));
        String date = ((TextView) row(main, 0).findViewById(R.id.detailTextLabel)).getText().toString();
        // The date shows as month, two-digit day and 12-hour time, for example "March 04 at 3:07
        // PM"; the date is passed as the failure message.
        assertTrue(date, date.matches("[A-Z][a-z]+ \\d\\d at \\d{1,2}:\\d\\d [AP]M"));
        // Unread rows are grey, read ones white; opening the list marks the new ones seen.
        assertEquals(0xFFCCCCCC, ((ColorDrawable) row(main, 3).findViewById(R.id.aView).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) row(main, 4).findViewById(R.id.aView).getBackground()).getColor());
        // Opening the list has already changed notification 7001's stored status to 2 on the back
        // end.
        assertEquals(2, status(7001));
    }

    @Test
    public void tappedNotificationsOpenTheirScreensAndAreMarkedRead() throws Exception {
        StartViewController main = notifications("mary.smith", "garden-42", 6);

        tap(main, 7003);
        // A forms notification opens the form with its encrypted process record number and title.
        Intent form = started(main, FormViewController.class);
        assertEquals("prn-1004", form.getStringExtra("ProcessRecNumEnc"));
        assertEquals("Parent Survey", form.getStringExtra("TitleString"));

        tap(main, 7002);
        Intent conversation = started(main, MessagingViewController.class);
        assertEquals(JOHN_ENC, conversation.getStringExtra("MessageConversationUserIDEnc"));
        assertEquals("Doe, John", conversation.getStringExtra("UserNamePartnerText"));

        tap(main, 7004);
        Intent group = started(main, GroupMessagingViewController.class);
        // The group thread is named as group and conversation joined by " : ", and it opens at the
        // thread's post.
        assertEquals("Choir : Christmas concert songs", group.getStringExtra("GroupMessageName"));
        assertEquals(2041, group.getIntExtra("WhichPostID", -1));
        // The stored status changes to 3 after the tap, without blocking the launch, so the test
        // polls the back end.
        waitFor(() -> status(7004) == 3);
        assertEquals(3, status(7004));
    }

    @Test
    public void tappedAnnouncementShowsItsMessage() throws Exception {
        StartViewController main = notifications("mary.smith", "garden-42", 6);

        tap(main, 7005);

        // An announcement has no screen of its own; tapping it shows its text in a dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Notification Information", shadowOf(dialog).getTitle().toString());
        assertEquals("School closes at noon on Friday.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void tappedCalendarNotificationOpensTheCalendar() throws Exception {
        // This account has three notifications, one of them for a calendar event.
        StartViewController main = notifications("anne.lee", "choir-19", 3);

        tap(main, 7023);

        waitFor(() -> shown(main) instanceof CalendarViewController);
        assertEquals("Parents' evening", header(main));
        // The calendar fragment replaces the shown screen in the main activity, with the event's
        // blog id in its arguments.
        assertEquals(19, shown(main).getArguments().getInt("BlogID"));
    }
}
