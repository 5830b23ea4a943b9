/*
 * Tests the post screen, opened with the extras a blog puts on a tapped post. open finds the post
 * through the blog service call with the MARY token, then rebuilds those extras from the post's
 * fields and its PostContent JSON. picture reads the drawable on a pager's current page. The tests
 * cover title, summary and picture paging, the attachment viewer intent, saving a full-screen
 * picture, and closing.
 */
package com.renvino.connectandroidclient;

import static com.renvino.connectandroidclient.ScreenBackEnd.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AnyPostViewControllerTest {

    @Rule
    public final ScreenBackEnd backEnd = new ScreenBackEnd();

    /** With the extras a blog puts when one of its posts is tapped. */
    private AnyPostViewController open(int blogID, int postID) throws Exception {
        // Only the first ten posts of the blog are searched, so postID must be among them.
        JSONArray posts = new JSONArray(call("ServiceData", "GetBlog", "TokenID BlogID BlogIDSpecified Start StartSpecified Count CountSpecified",
                MARY, blogID, true, 0, true, 10, true));
        JSONObject post = null;
        for (int i = 0; i < posts.length(); i++) {
            if (posts.getJSONObject(i).getInt("PostID") == postID) {
                post = posts.getJSONObject(i);
            }
        }
        JSONObject content = new JSONObject(post.getString("PostContent"));
        return backEnd.open(AnyPostViewController.class, new Intent()
                .putExtra("ColorTheme", 0xFF3366CC).putExtra("TokenID", MARY)
                .putExtra("AttachmentGUID", content.opt("PostAttachmentGUID") != null ? content.optString("PostAttachmentGUID") : null)
                .putExtra("LinkURLString", post.optString("PostURL")).putExtra("PostTitle", post.getString("PostTitle"))
                .putExtra("PostVideoGUID", content.optString("PostVideoGUID")).putExtra("SummaryString", content.optString("PostSummary"))
                .putExtra("ArrayOfImageGUIDS", post.getJSONArray("Images").toString()));
    }

    private static String text(AnyPostViewController screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The picture a pager shows on its current page, once loaded. */
    private static Object picture(AnyPostViewController screen, int pagerID) {
        ViewPager pager = screen.findViewById(pagerID);
        // Pages are tagged myview plus their index; null comes back until the page exists and its
        // image has loaded, and the tests wait past that.
        View page = pager.findViewWithTag("myview" + pager.getCurrentItem());
        return page == null ? null : ((ImageView) page.findViewById(R.id.imageView)).getDrawable();
    }

    @Test
    public void postShowsItsTitleSummaryAndPictures() throws Exception {
        AnyPostViewController screen = open(12, 2012);
        waitFor(() -> picture(screen, R.id.pictureScrollView) != null);

        assertEquals("Choir practice", text(screen, R.id.anyPostToolbarLabel));
        assertEquals("Thank you to everyone who came to practice.", text(screen, R.id.summaryTextView));
        assertEquals("Picture 1 of 2", text(screen, R.id.pictureCountLabel));
        // The post opened here has no attachment, so its button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.attachmentButton).getVisibility());
        // The pager scrolls as it is drawn: Robolectric draws nothing, so the test moves it on.
        ViewPager pager = screen.findViewById(R.id.pictureScrollView);
        pager.setCurrentItem(1);
        waitFor(() -> {
            pager.computeScroll();
            return text(screen, R.id.pictureCountLabel).equals("Picture 2 of 2");
        });
        assertEquals("Picture 2 of 2", text(screen, R.id.pictureCountLabel));
    }

    @Test
    public void attachmentOpensAsPdfThroughTheFileProvider() throws Exception {
        AnyPostViewController screen = open(11, 2002);

        screen.findViewById(R.id.attachmentButton).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The PDF is served from the cache directory through a content URI named after the
        // attachment GUID.
        assertEquals("content://com.FSG.Android.SacredHeartOfJesusSchool.provider/cache/doc-picnic.pdf", viewer.getData().toString());
        // The viewer also needs the read-permission flag to open that content URI.
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void fullscreenPictureIsSavedWhenTheOrgAllowsIt() throws Exception {
        AnyPostViewController screen = open(11, 2001);
        // Waits until the screen allows downloads and the first picture has loaded, since the Save
        // button depends on both.
        waitFor(() -> screen.allowDownloadPicture && picture(screen, R.id.pictureScrollView) != null);

        // A tap on the picture opens it full screen, with the Save button.
        View pager = screen.findViewById(R.id.pictureScrollView);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a tap on the pager.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        waitFor(() -> picture(screen, R.id.zoomedPictureScrollView) != null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.downloadImageButton).getVisibility());
        screen.findViewById(R.id.downloadImageButton).performClick();

        // Saving shows a Photo Saved dialog, and the content-resolver shadow records an insert
        // into the external images URI.
        assertEquals("Photo Saved", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        assertNotNull(shadowOf(screen.getContentResolver()).getInsertStatements().stream()
                .filter(insert -> insert.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)).findFirst().orElse(null));
    }

    @Test
    public void closeFinishes() throws Exception {
        AnyPostViewController screen = open(11, 2001);

        // withText finds the view labelled Close.
        withText(screen, "Close").performClick();

        assertTrue(screen.isFinishing());
    }
}
