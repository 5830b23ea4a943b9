/*
 * Robolectric tests of the full-screen link viewer, opened as the main screen opens it for a
 * readings page. They check that its WebView loads the URL, that the email button starts a mailto
 * compose intent carrying the link, and that Close blanks the page and finishes. Robolectric's
 * WebView shadow only records the URL it is asked to load, so the localhost address is never
 * fetched.
 */
package com.renvino.connectandroidclient.PostActionPages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;

import com.renvino.connectandroidclient.R;
import com.renvino.connectandroidclient.ScreenBackEnd;

import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkPostViewControllerTest {

    private static final String READINGS = "http://localhost/daily-readings.html";

    @Rule
    public final ScreenBackEnd backEnd = new ScreenBackEnd();

    /** As the main screen starts it for the org's daily readings. */
    private LinkPostViewController open() throws Exception {
        // The link goes in twice, once as a java.net.URL and once as a string. The summary is
        // empty, as for a link with no summary text.
        return backEnd.open(LinkPostViewController.class, new Intent()
                .putExtra("ColorTheme", 0xFF3366CC).putExtra("UrlLink", new URL(READINGS))
                .putExtra("LinkTitleString", "Daily Reading").putExtra("LinkURLString", READINGS)
                .putExtra("LinkSummaryTextString", ""));
    }

    private static String loaded(LinkPostViewController screen) {
        return shadowOf((WebView) screen.findViewById(R.id.linkPostWebView)).getLastLoadedUrl();
    }

    @Test
    public void linkLoadsInTheWebView() throws Exception {
        assertEquals(READINGS, loaded(open()));
    }

    @Test
    public void emailSendsTheLinkToAMailApp() throws Exception {
        // Without an activity in the package manager that answers ACTION_SENDTO for the mailto
        // scheme, the intent could not resolve. So a mail component is registered before the
        // screen opens.
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        LinkPostViewController screen = open();

        screen.findViewById(R.id.emailButton).performClick();

        // getNextStartedActivity pops the intent the click started; it returns null if the click
        // started nothing.
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mailto data names no recipient; the link travels in EXTRA_TEXT.
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertEquals(READINGS, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void closeBlanksThePageAndFinishes() throws Exception {
        LinkPostViewController screen = open();

        screen.findViewById(R.id.closeFullscreenButton).performClick();

        // Close is expected to load about:blank and then finish the activity.
        assertEquals("about:blank", loaded(screen));
        assertTrue(screen.isFinishing());
    }
}
