/*
 * Checks the forgot-password screen's check on the two email fields. Differing addresses bring up
 * an "Email not valid" alert, leave the screen open and send no request. Matching addresses,
 * compared here without regard to case, broadcast one Delegate_RequestPasswordWithEmail intent
 * carrying the email and the OrgID, then close the screen. submit registers the receiver, builds
 * the screen with OrgID 1, fills both fields, taps submit and idles the main looper.
 */
package com.renvino.connectandroidclient.LoginDataCollectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvino.connectandroidclient.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordViewControllerTest {

    /**
     * JUnit makes a new instance for each test, so each test sees only its own requests.
     */
    private final List<Intent> requests = new ArrayList<>();

    private ForgetPasswordViewController submit(String email, String confirmEmail) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                requests.add(intent);
            }
        }, new IntentFilter("Delegate_RequestPasswordWithEmail"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForgetPasswordViewController.class)
                .putExtra("ColorTheme", 0xFF3366CC).putExtra("OrgID", 1);
        ForgetPasswordViewController screen = Robolectric.buildActivity(ForgetPasswordViewController.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.emailTextfield)).setText(email);
        ((EditText) screen.findViewById(R.id.confirmEmailTextfield)).setText(confirmEmail);
        screen.findViewById(R.id.submitBarButtonItem).performClick();
        // Delivers the local broadcast and any pending UI work before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void mismatchedEmailPairIsRefusedAndStays() {
        ForgetPasswordViewController screen = submit("mary.smith@example.org", "mary.smyth@example.org");

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Email not valid", shadowOf(dialog).getTitle().toString());
        assertFalse(screen.isFinishing());
        assertTrue(requests.isEmpty());
    }

    @Test
    public void matchingEmailPairIsSentWithTheOrgAndCloses() {
        // The two addresses differ only in case, so they count as a match.
        ForgetPasswordViewController screen = submit("mary.smith@example.org", "MARY.SMITH@example.org");

        assertTrue(screen.isFinishing());
        assertEquals(1, requests.size());
        // The first field's text is sent as typed, not the confirmation's.
        assertEquals("mary.smith@example.org", requests.get(0).getStringExtra("Email"));
        assertEquals(1, requests.get(0).getIntExtra("OrgID", -1));
    }
}
