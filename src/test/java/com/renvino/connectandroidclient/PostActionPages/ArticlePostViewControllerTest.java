package com.renvino.connectandroidclient.PostActionPages;

import static com.renvino.connectandroidclient.ScreenBackEnd.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvino.connectandroidclient.FSG.FSGImageLoader;
import com.renvino.connectandroidclient.R;
import com.renvino.connectandroidclient.ScreenBackEnd;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArticlePostViewControllerTest {

    @Rule
    public final ScreenBackEnd backEnd = new ScreenBackEnd();

    @Test
    public void articleShowsItsTitleTextAndPicture() throws Exception {
        // The staff directory's row has already fetched the photo (this screen is given no token).
        FSGImageLoader directory = new FSGImageLoader();
        directory.context = RuntimeEnvironment.getApplication();
        directory.tokenID = MARY;
        directory.helpMeGetImageWithID("img-avatar");

        // With the extras the staff directory puts when a staff member is tapped.
        ArticlePostViewController screen = backEnd.open(ArticlePostViewController.class, new Intent()
                .putExtra("ColorTheme", 0xFF3366CC).putExtra("ArticleTitle", "John Doe")
                .putExtra("ArticleImageGuid", "img-avatar").putExtra("ArticleTextString", "Mr. Doe has led the school since 2015."));
        ImageView picture = screen.findViewById(R.id.articleImageView);
        waitFor(() -> picture.getDrawable() != null);

        assertEquals("John Doe", ((TextView) screen.findViewById(R.id.articleLabel)).getText().toString());
        assertEquals("Mr. Doe has led the school since 2015.", ((TextView) screen.findViewById(R.id.articleTextView)).getText().toString());
        // The photo, not the placeholder shown when the picture cannot be had.
        assertNotEquals(R.drawable.placeholder, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }
}
