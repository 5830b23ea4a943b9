/*
 * Robolectric tests of the post designer's create, edit and delete flows against the per-test back
 * end. Each test drives PostEditorStartViewController with the extras a blog screen passes, taps
 * its buttons and waits for it to finish. It then reads blog 11, Latest Info, back as John to
 * check what was stored. A receiver registered before each test records the action of every
 * designer broadcast, so a test can check which one went out and that it went out only once.
 */
package com.renvino.connectandroidclient.PostDesigners;

import static com.renvino.connectandroidclient.ScreenBackEnd.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvino.connectandroidclient.R;
import com.renvino.connectandroidclient.ScreenBackEnd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PostDesignerTest {

    @Rule
    public final ScreenBackEnd backEnd = new ScreenBackEnd();

    /**
     * JUnit makes a new test instance for each test, so each test starts with an empty list.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void recordBroadcasts() {
        // One receiver serves both actions, so the list keeps them in the order they arrive.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        };
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        manager.registerReceiver(receiver, new IntentFilter("Delegate_PostDesignerPostCreatedDelegateMethod"));
        manager.registerReceiver(receiver, new IntentFilter("Delegate_PostEditedOrDeletedDelegateMethod"));
    }

    private static JSONArray latestInfoPosts() throws Exception {
        // This asks for up to 50 posts of blog 11, starting at 0. The space-separated names pair
        // in order with the arguments that follow. The tests expect a new post at index 0 and post
        // 2004 at index 3.
        return new JSONArray(call("ServiceData", "GetBlog", "TokenID BlogID BlogIDSpecified Start StartSpecified Count CountSpecified", JOHN, 11, true, 0, true, 50, true));
    }

    /** The editor as AnyBlogViewController opens it on John's own post 2004 in edit mode. */
    private static PostEditorStartViewController editorOnPost2004() throws Exception {
        // Post 2004 is expected fourth. The assert stops the test early if the back end's order
        // differs.
        JSONObject post = latestInfoPosts().getJSONObject(3);
        assertEquals(2004, post.getInt("PostID"));
        JSONObject dict = new JSONObject();
        // PostContent is itself JSON text, so the summary is parsed out of it.
        dict.put("PostSummary", new JSONObject(post.getString("PostContent")).getString("PostSummary"));
        dict.put("ColorTheme", 0xFF1565C0);
        dict.put("TokenID", JOHN);
        dict.put("PostTitle", post.getString("PostTitle"));
        // PostType and BlogID are given as doubles, in the number types that caller puts. The
        // editor gets the whole dictionary as one JSON string extra.
        dict.put("PostType", (double) post.getInt("PostType"));
        dict.put("PostAction", 1);
        dict.put("Images", post.getJSONArray("Images"));
        dict.put("PostHeight", post.getInt("PostHeight"));
        dict.put("PostID", 2004);
        dict.put("PostURL", post.optString("PostURL"));
        // These values and PostID make the editor open post 2004 in edit mode, which the title
        // check below confirms.
        dict.put("PostMode", 2);
        dict.put("PostObject", post);
        dict.put("BlogType", 1);
        dict.put("BlogID", 11.0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostEditorStartViewController.class);
        intent.putExtra("PostDictionary", dict.toString());
        // This is built directly rather than through backEnd.open, so ScreenBackEnd does not
        // destroy this activity after the test.
        PostEditorStartViewController editor = Robolectric.buildActivity(PostEditorStartViewController.class, intent).setup().get();
        assertEquals("Basketball tryouts next week", ((TextView) editor.findViewById(R.id.postTitleLabel)).getText().toString());
        return editor;
    }

    @Test
    public void newPostWithPictureAppearsInItsBlog() throws Exception {
        // The extras of AnyBlogViewController.createNewPosts for the Latest Info blog.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostEditorStartViewController.class);
        intent.putExtra("TokenID", JOHN);
        intent.putExtra("BlogID", 11.0);
        intent.putExtra("ColorTheme", 0xFF1565C0);
        intent.putExtra("BlogTitle", "Latest Info");
        intent.putExtra("BlogType", 1);
        PostEditorStartViewController designer = Robolectric.buildActivity(PostEditorStartViewController.class, intent).setup().get();
        assertEquals("Post Designer", ((TextView) designer.findViewById(R.id.headerBarButtonItem)).getText().toString());

        ((TextView) designer.findViewById(R.id.postTitleTextField)).setText("Book fair");
        ((TextView) designer.findViewById(R.id.postSummaryTextView)).setText("In the library all week.");

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG is a small picture that can really be decoded. Registering it under a content
        // URI lets the designer read it through its ContentResolver, as if a picker had returned
        // it.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picture = Uri.parse("content://pictures/1");
        shadowOf(designer.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        designer.findViewById(R.id.addPictureButton).performClick();
        // Running posted work lets the click start its picker intent before that intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(designer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picker's result is handed back as RESULT_OK with the registered URI.
        shadowOf(designer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));

        designer.findViewById(R.id.postButton).performClick();
        // Posting goes through the back end, so the main looper is run until the designer
        // finishes, for at most 5 s.
        waitFor(designer::isFinishing);

        assertTrue(designer.isFinishing());
        // Only the create broadcast may have been sent, and only once.
        assertEquals(List.of("Delegate_PostDesignerPostCreatedDelegateMethod"), broadcasts);
        // The new post is expected first in the blog, with its one image.
        JSONObject post = latestInfoPosts().getJSONObject(0);
        assertEquals("Book fair", post.getString("PostTitle"));
        assertEquals("In the library all week.", new JSONObject(post.getString("PostContent")).getString("PostSummary"));
        assertEquals(1, post.getJSONArray("Images").length());
    }

    @Test
    public void editedPostShowsNewText() throws Exception {
        PostEditorStartViewController editor = editorOnPost2004();
        // Idling the looper after the edit button lets the text fields be filled before the title
        // is read.
        editor.findViewById(R.id.editPostButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = editor.findViewById(R.id.postTitleTextField);
        assertEquals("Basketball tryouts next week", title.getText().toString());
        title.setText("Basketball tryouts moved");

        editor.findViewById(R.id.postButton).performClick();
        waitFor(editor::isFinishing);

        // Both edit and delete send this same action.
        assertEquals(List.of("Delegate_PostEditedOrDeletedDelegateMethod"), broadcasts);
        JSONObject post = latestInfoPosts().getJSONObject(3);
        assertEquals(2004, post.getInt("PostID"));
        assertEquals("Basketball tryouts moved", post.getString("PostTitle"));
        // The summary was not touched, so it must come through the edit unchanged.
        assertEquals("Tryouts are on Tuesday and Thursday after school.", new JSONObject(post.getString("PostContent")).getString("PostSummary"));
    }

    @Test
    public void deletedPostLeavesItsBlog() throws Exception {
        PostEditorStartViewController editor = editorOnPost2004();
        editor.findViewById(R.id.deletePostButton).performClick();
        waitFor(editor::isFinishing);

        assertEquals(List.of("Delegate_PostEditedOrDeletedDelegateMethod"), broadcasts);
        JSONArray posts = latestInfoPosts();
        // Blog 11 held four posts, so three remain, and the loop checks that none of them is 2004.
        assertEquals(3, posts.length());
        for (int i = 0; i < posts.length(); i++) {
            assertTrue(posts.getJSONObject(i).getInt("PostID") != 2004);
        }
    }
}
