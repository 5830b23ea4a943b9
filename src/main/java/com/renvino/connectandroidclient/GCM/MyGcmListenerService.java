/*
 * Turns incoming Firebase data messages into a badge update and, when there is text, a
 * notification. onMessageReceived reads "message", "badge" and a "CustomItems" JSON array from the
 * payload. It stores the badge count in SecurePreferences under "BadgeNumber" and passes it to
 * BadgeUtils. sendNotification then posts a notification whose tap opens StartViewController with
 * the parsed ID as the "NotificationID" extra.
 */
package com.renvino.connectandroidclient.GCM;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.renvino.connectandroidclient.R;
import com.renvino.connectandroidclient.StartViewController;
import com.renvino.connectandroidclient.ThirdParty.BadgeUtils;
import com.renvino.connectandroidclient.ThirdParty.Security.SecurePreferences;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class MyGcmListenerService extends FirebaseMessagingService {
    private static final String TAG = "MyGcmListenerService";

    private SharedPreferences inSecurePreferences;
    private SecurePreferences securePreferences;
    private BadgeUtils badgeUtils;
    /**
     * The builder and the channel created in sendNotification both use this ID, so changing it
     * here changes both together.
     */
    String channelID = "connect_channel_87";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();

        Map data = message.getData();

        Log.d("Notification", message.getData().toString());
        // A missing "message" key yields an empty string, which suppresses the notification
        // further down but still lets the badge be updated.
        String msg = data.get("message") != null ? data.get("message").toString() : "";

        Integer badgeCount = 0;
        // A missing key keeps the count at 0; a non-numeric value makes Integer.valueOf throw
        // NumberFormatException out of this method before any preference is written.
        if(data.get("badge") != null)
            badgeCount = Integer.valueOf(data.get("badge").toString());
        String notificationTag = "";

        int notificationID = -1;
        JSONArray jsonArray = new JSONArray();
        // Unparseable CustomItems leave the array empty, which keeps notificationID at -1.
        try {
            if(data.get("CustomItems") != null)
                jsonArray = new JSONArray(data.get("CustomItems").toString());
        } catch (JSONException e) {
            // Keep the empty array when the custom items cannot be parsed
        }

        // The ID is the second element: CustomItems ["x","42"] gives 42, ["x","abc"] falls to -1
        // through the catch, and an array of one item keeps -1.
        if(jsonArray.length() > 1) {
            notificationTag = jsonArray.optString(1, "-1");
            try {
                notificationID = Integer.parseInt(notificationTag);
            } catch (Exception e) {
                notificationID = -1;
            }
        }

        Log.d("NotificationTag2GCM", String.valueOf(notificationID));

        // The preference and badge fields stay null until initPrefs runs, so it must precede their
        // use.
        initPrefs();
        securePreferences.edit().putInt("BadgeNumber", badgeCount).commit();
        // A zero or negative count clears the badge rather than setting it.
        if(badgeCount > 0)
            BadgeUtils.setBadge( MyGcmListenerService.this, badgeCount);
        else
            BadgeUtils.clearBadge( MyGcmListenerService.this);

        if(msg.length() > 0)
            sendNotification(msg, notificationID);
    }

    private void initPrefs() {
        securePreferences = new SecurePreferences(this);
        badgeUtils = new BadgeUtils();
        inSecurePreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    private void sendNotification(String message, int notificationID) {
        Intent intent = new Intent(this, StartViewController.class);
        Log.d("NotificationTag1GCM", String.valueOf(notificationID));
        intent.putExtra("NotificationID", notificationID);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent;
        // From Android 12 a PendingIntent must state its mutability or creation fails; older
        // releases use FLAG_ONE_SHOT instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new
            // notification overwrites the NotificationID extra of the previous one.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String title = "";
        if(getString(R.string.app_name) != null) {
            title = getString(R.string.app_name);
        } else {
            title = "";
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(MyGcmListenerService.this, channelID).setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(message).setAutoCancel(true).setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O; creating one whose ID already exists does not reset
        // settings the user changed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Configure the notification channel.
            NotificationChannel notificationChannel = new NotificationChannel(channelID, "connect_channel", NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.setDescription("Connect Channel");
            notificationChannel.setShowBadge(true);
            notificationChannel.setSound(null, null);

            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The fixed ID 0 means each message replaces the notification already shown instead of
        // adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
