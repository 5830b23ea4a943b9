/*
 * Robolectric tests deliver pushes straight to the FCM listener service. They check the system
 * notification it posts, the intent a tap would send, and the badge count it saves in
 * SecurePreferences. They then log in to see what the main screen does with each. push() builds
 * the data payload the service reads: message text, badge count, and a CustomItems JSON array that
 * pairs "Notification" with the notification id. The logIn, started and tab helpers come from
 * MainScreen and StartViewControllerTest.
 */
package com.renvino.connectandroidclient;

import static com.renvino.connectandroidclient.MainScreen.*;
import static com.renvino.connectandroidclient.ScreenBackEnd.*;
import static com.renvino.connectandroidclient.StartViewControllerTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.renvino.connectandroidclient.GCM.MyGcmListenerService;
import com.renvino.connectandroidclient.ThirdParty.Security.SecurePreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerServiceTest {

    @Rule
    public final ScreenBackEnd backEnd = new ScreenBackEnd();

    /** A push as the back end sends it: the text, the badge count and the notification's id. */
    private static void push(String message, int badge, int notificationID) {
        // A new service instance is set up for each push; the sender address is only required by
        // the builder.
        Robolectric.setupService(MyGcmListenerService.class).onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com")
                .addData("message", message).addData("badge", String.valueOf(badge))
                .addData("CustomItems", "[\"Notification\",\"" + notificationID + "\"]").build());
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static int storedBadge() {
        // Reads the badge the service stored, with -1 meaning nothing was stored.
        return new SecurePreferences(RuntimeEnvironment.getApplication()).getInt("BadgeNumber", -1);
    }

    @Test
    public void tappedPushOpensItsNotificationOnceLoggedIn() throws Exception {
        push("New post in Latest Info", 1, 7001);
        push("New message from John Doe", 2, 7002);

        // Two pushes leave a single notification: the second replaces the first, and its text is
        // the one shown.
        assertEquals(1, shadowOf(notifications()).size());
        Notification notification = shadowOf(notifications()).getNotification(0);
        assertEquals("New message from John Doe", shadowOf(notification).getContentText().toString());
        // The saved intent is the one the notification's PendingIntent wraps, which is what a tap
        // would deliver.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StartViewController.class.getName(), tap.getComponent().getClassName());
        // The tap carries the notification's id, so the main screen can open that notification
        // after login.
        assertEquals(7002, tap.getIntExtra("NotificationID", -1));

        // Logging in with the tap intent starts the main screen as a tapped notification would.
        StartViewController main = logIn(backEnd, tap, "mary.smith", "garden-42");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        // For the message notification, that means opening the conversation with its sender.
        Intent conversation = started(main, MessagingViewController.class);
        assertEquals(JOHN_ENC, conversation.getStringExtra("MessageConversationUserIDEnc"));
    }

    @Test
    public void pushedBadgeShowsOnTheTabBarUntilNotificationsAreOpened() throws Exception {
        // An empty message with id -1 carries only a badge: the count is stored but no
        // notification is posted.
        push("", 3, -1);
        assertEquals(3, storedBadge());
        assertEquals(0, shadowOf(notifications()).size());

        StartViewController main = logIn(backEnd, "mary.smith", "garden-42");
        TextView badge = main.findViewById(R.id.notificationNumberLabel);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());

        // Opening the Notifications tab (tab 3) hides the badge and resets the stored count to 0.
        tab(main, 3);
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(0, storedBadge());
    }
}
