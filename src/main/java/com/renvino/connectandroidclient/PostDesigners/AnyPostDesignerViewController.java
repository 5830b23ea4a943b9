/*
 * Runs as a fragment inside PostEditorStartViewController, which getActivity() is cast to, and
 * reads its whole setup from a PostDictionary JSON argument. Sending is a chain of ServiceData
 * calls whose replies all return to FensaLioFinished: first the post save, then an UploadImage and
 * an AddBlogPostImage for each picture, with picturesSent as the cursor into pictures. postSent
 * marks the point after which errors no longer fail the save and instead skip a picture. Picked
 * pictures stay in memory as decoded bitmaps until they are sent.
 */
package com.renvino.connectandroidclient.PostDesigners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.FensaLio.WebServices.ServiceData.IFensaLioEvents;
import com.FensaLio.WebServices.ServiceData.ServiceData;
import com.renvino.connectandroidclient.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Composes a post (title, summary, pictures) and sends it. A new post (PostMode other than 2) goes
 * to the blog in BlogID through AddBlogPost; a post from the editor (PostMode 2) is saved under its
 * PostID through UpdateBlogPost. Each picked picture is then uploaded and attached to the post, one
 * after another, before the result is broadcast and the host closes.
 */
public class AnyPostDesignerViewController extends Fragment implements IFensaLioEvents {

    /**
     * Request code that onActivityResult checks for.
     */
    static final int PICK_PICTURE = 1;

    TextView postTitleTextField;
    TextView postSummaryTextView;
    Button addPictureButton;
    Button postButton;
    LinearLayout picturesLayout;
    ProgressBar postDesignerActivityIndicator;

    JSONObject postDictionary;
    String tokenID;
    /**
     * Defaults to 1; only 2 counts as editing, so any other value creates a new post.
     */
    int postMode;
    /**
     * -1 until known; AddBlogPost replaces it with the new post's id before any picture is
     * attached.
     */
    int postID;
    /**
     * Blocks further presses from the first press until saveFailed; on success the activity
     * finishes instead.
     */
    boolean isSaving;
    boolean postSent;
    ArrayList<Bitmap> pictures = new ArrayList<>();
    /**
     * Index of the next picture to upload; each attached or skipped picture moves it on by one.
     */
    int picturesSent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Malformed JSON falls back to an empty object, so every field below takes its
            // default.
            postDictionary = new JSONObject(getArguments().getString("PostDictionary"));
        } catch (JSONException e) {
            postDictionary = new JSONObject();
        }
        // optString gives "" when TokenID is missing.
        tokenID = postDictionary.optString("TokenID");
        postMode = postDictionary.optInt("PostMode", 1);
        postID = postDictionary.optInt("PostID", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.any_post_designer_view_controller, container, false);
    }

    private void initViews() {
        // getView() returns the view from onCreateView, so this must run in onViewCreated or
        // later.
        postTitleTextField = getView().findViewById(R.id.postTitleTextField);
        postSummaryTextView = getView().findViewById(R.id.postSummaryTextView);
        addPictureButton = getView().findViewById(R.id.addPictureButton);
        postButton = getView().findViewById(R.id.postButton);
        picturesLayout = getView().findViewById(R.id.picturesLayout);
        postDesignerActivityIndicator = getView().findViewById(R.id.postDesignerActivityIndicator);

        addPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPictureButtonPressed(v);
            }
        });
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postButtonPressed(v);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();

        // Editing: the post's text is filled in and Back returns to the edit or delete page. A new
        // post is the host's first page, so it has no Back.
        if (postMode == 2) {
            postTitleTextField.setText(postDictionary.optString("PostTitle"));
            postSummaryTextView.setText(postDictionary.optString("PostSummary"));
            ((PostEditorStartViewController) getActivity()).leftButtonOption(2, postDictionary);
        } else {
            ((PostEditorStartViewController) getActivity()).leftButtonOption(1, postDictionary);
        }
    }

    public void addPictureButtonPressed(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_PICTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, cancelled picks and results without a Uri.
        if (requestCode != PICK_PICTURE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Bitmap picture = null;
        try {
            // A failure to open or decode is printed and the pick is dropped, and decodeStream
            // returns null for data that is not an image.
            InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
            picture = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (picture != null) {
            pictures.add(picture);
            ImageView imageView = new ImageView(getActivity());
            imageView.setAdjustViewBounds(true);
            // Each picture is appended as a preview in pick order, which is also the upload order.
            imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setImageBitmap(picture);
            picturesLayout.addView(imageView);
        }
    }

    public void postButtonPressed(View v) {
        // A title is needed; without one the press does nothing.
        if (isSaving || postTitleTextField.length() == 0) {
            return;
        }
        isSaving = true;
        postButton.setEnabled(false);
        postDesignerActivityIndicator.setVisibility(View.VISIBLE);

        String title = postTitleTextField.getText().toString();
        ServiceData serviceData = new ServiceData();
        serviceData.eventHandler = this;
        if (postMode == 2) {
            // The post's other content (article, attachment, video) is kept; only the summary is
            // replaced.
            JSONObject postObject = postDictionary.optJSONObject("PostObject");
            JSONObject postContent = null;
            try {
                // PostContent is JSON text inside PostObject; a missing object or key gives "{}",
                // so the summary goes into fresh content.
                postContent = new JSONObject(postObject == null ? "{}" : postObject.optString("PostContent", "{}"));
            } catch (JSONException e) {
                postContent = new JSONObject();
            }
            try {
                postContent.put("PostSummary", postSummaryTextView.getText().toString());
            } catch (JSONException e) {
                //nothing
            }
            // PostHeight, PostType and PostURL are sent back unchanged from the dictionary, and
            // missing ones become 0 or "".
            serviceData.UpdateBlogPostAsync(tokenID, postID, true, postDictionary.optInt("PostHeight"), true, postDictionary.optInt("PostType"), true, postContent.toString(), title, postDictionary.optString("PostURL"));
        } else {
            JSONObject postContent = new JSONObject();
            try {
                postContent.put("PostSummary", postSummaryTextView.getText().toString());
            } catch (JSONException e) {
                //nothing
            }
            // PostType 1, the type of the blogs' own posts (the editor maps it to PostAction 1).
            serviceData.AddBlogPostAsync(tokenID, (int) postDictionary.optDouble("BlogID", 0), true, 300, true, 1, true, postContent.toString(), title, "");
        }
    }

    /** Uploads the next picture, or ends when all are sent. */
    void sendNextPicture() {
        // With no pictures the first call finishes at once; with two, uploads run at picturesSent
        // 0 and 1, and the call at 2 finishes.
        if (picturesSent >= pictures.size()) {
            postSaved();
            return;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Each picture is compressed to JPEG at quality 80 and sent as one Base64 string without
        // line breaks.
        pictures.get(picturesSent).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        ServiceData serviceData = new ServiceData();
        serviceData.eventHandler = this;
        serviceData.UploadImageAsync(tokenID, Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
    }

    void postSaved() {
        // The broadcast carries no extras, so receivers learn only that a post changed.
        Intent intent = new Intent(postMode == 2 ? "Delegate_PostEditedOrDeletedDelegateMethod" : "Delegate_PostDesignerPostCreatedDelegateMethod");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        getActivity().finish();
    }

    void saveFailed() {
        isSaving = false;
        postButton.setEnabled(true);
        postDesignerActivityIndicator.setVisibility(View.GONE);
        AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
        alert.setTitle("Error Saving Post");
        alert.setMessage("");
        alert.show();
    }

    @Override
    public void FensaLioStartedRequest() {

    }

    /**
     * A picture that fails to upload or attach is skipped, as the post itself is already saved.
     */
    @Override
    public void FensaLioFinished(String methodName, Object Data) {
        // A reply that arrives after the fragment is detached is dropped, since postSaved and
        // saveFailed need the activity.
        if (getActivity() == null) {
            return;
        }
        if (methodName.equalsIgnoreCase("AddBlogPost")) {
            // AddBlogPost answers with the new id; null, zero or a negative value fails the save.
            if (Data != null && (Integer) Data > 0) {
                postID = (Integer) Data;
                postSent = true;
                sendNextPicture();
            } else {
                saveFailed();
            }
        } else if (methodName.equalsIgnoreCase("UpdateBlogPost")) {
            if (Data != null && (Boolean) Data) {
                postSent = true;
                sendNextPicture();
            } else {
                saveFailed();
            }
        } else if (methodName.equalsIgnoreCase("UploadImage")) {
            String imageID = (String) Data;
            // A null, empty or "-1" id moves straight to the next picture without attaching
            // anything.
            if (imageID != null && imageID.length() > 0 && !imageID.equals("-1")) {
                ServiceData serviceData = new ServiceData();
                serviceData.eventHandler = this;
                serviceData.AddBlogPostImageAsync(tokenID, postID, true, imageID);
            } else {
                picturesSent++;
                sendNextPicture();
            }
        } else if (methodName.equalsIgnoreCase("AddBlogPostImage")) {
            // The attach result is not checked; any reply counts the picture as done.
            picturesSent++;
            sendNextPicture();
        }
    }

    @Override
    public void FensaLioFinishedWithException(Exception ex) {
        if (getActivity() == null) {
            return;
        }
        // Before the post is saved an error ends the send; after that, the error is charged to the
        // current picture.
        if (postSent) {
            picturesSent++;
            sendNextPicture();
        } else {
            saveFailed();
        }
    }

    @Override
    public void FensaLioEndedRequest() {

    }
}
