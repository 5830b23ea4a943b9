/*
 * Lets the user either reopen a post in its designer or delete it on the server. The post arrives
 * as JSON text in the fragment arguments and is parsed once in onCreate. Its token and post ID
 * feed the delete call, and the whole object is handed to the hosting
 * PostEditorStartViewController for editing. A delete runs asynchronously through ServiceData with
 * this fragment as its event handler. isSaving blocks both buttons until the answer comes. A true
 * result broadcasts the edited-or-deleted notice and closes the host activity, and anything else
 * shows an error and unlocks the buttons.
 */
package com.renvino.connectandroidclient.PostDesigners;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.FensaLio.WebServices.ServiceData.IFensaLioEvents;
import com.FensaLio.WebServices.ServiceData.ServiceData;
import com.renvino.connectandroidclient.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First page of the post editor: the post's title, Edit (opens the designer on the post) and
 * Delete. The post comes as the "PostDictionary" argument built by AnyBlogViewController.
 */
public class EditOrDeletePostViewController extends Fragment implements IFensaLioEvents {

    TextView postTitleLabel;
    Button editPostButton;
    Button deletePostButton;
    ProgressBar editOrDeleteActivityIndicator;

    JSONObject postDictionary;
    String tokenID;
    int postID;
    /**
     * Set while a delete is in flight. Both button handlers return early while it is true, so a
     * second tap sends no second delete and cannot open the designer mid-delete.
     */
    boolean isSaving;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unparsable JSON falls back to an empty object, so the opt lookups below give an empty
        // token and a post ID of -1 rather than throwing.
        try {
            postDictionary = new JSONObject(getArguments().getString("PostDictionary"));
        } catch (JSONException e) {
            postDictionary = new JSONObject();
        }
        tokenID = postDictionary.optString("TokenID");
        postID = postDictionary.optInt("PostID", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit_or_delete_post_view_controller, container, false);
    }

    /**
     * Needs the inflated view, which is why onViewCreated calls it rather than onCreate; getView()
     * is null before then.
     */
    private void initViews() {
        postTitleLabel = getView().findViewById(R.id.postTitleLabel);
        editPostButton = getView().findViewById(R.id.editPostButton);
        deletePostButton = getView().findViewById(R.id.deletePostButton);
        editOrDeleteActivityIndicator = getView().findViewById(R.id.editOrDeleteActivityIndicator);

        editPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editPostButtonPressed(v);
            }
        });
        deletePostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePostButtonPressed(v);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        postTitleLabel.setText(postDictionary.optString("PostTitle"));
        // The host's first page: no Back.
        ((PostEditorStartViewController) getActivity()).leftButtonOption(1, postDictionary);
    }

    /**
     * PostAction 3 (post types 5 and 6) is a prayer chain post; the others open the social
     * connect designer.
     */
    public void editPostButtonPressed(View v) {
        if (isSaving) {
            return;
        }
        // The cast requires the fragment to sit in PostEditorStartViewController. Either branch
        // passes the full post object, so the designer starts from its current contents.
        PostEditorStartViewController host = (PostEditorStartViewController) getActivity();
        if (postDictionary.optInt("PostAction") == 3) {
            host.backToPrayerChainPostDesignerViewController(postDictionary);
        } else {
            host.backToSocialConnectPostDesignerViewController(postDictionary);
        }
    }

    public void deletePostButtonPressed(View v) {
        if (isSaving) {
            return;
        }
        // Set before the request goes out and cleared only in deleteFailed; on success the
        // activity closes instead.
        isSaving = true;
        editOrDeleteActivityIndicator.setVisibility(View.VISIBLE);
        ServiceData serviceData = new ServiceData();
        serviceData.eventHandler = this;
        serviceData.DeleteBlogPostAsync(tokenID, postID, true);
    }

    /**
     * Clears the in-flight state and hides the indicator so the user can try again, then shows a
     * titled alert with an empty message.
     */
    void deleteFailed() {
        isSaving = false;
        editOrDeleteActivityIndicator.setVisibility(View.GONE);
        AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
        alert.setTitle("Error Deleting Post");
        alert.setMessage("");
        alert.show();
    }

    @Override
    public void FensaLioStartedRequest() {

    }

    @Override
    public void FensaLioFinished(String methodName, Object Data) {
        // The answer can arrive after the fragment has left its activity. Without this check, the
        // broadcast and finish would have no activity to use.
        if (getActivity() == null) {
            return;
        }
        if (methodName.equalsIgnoreCase("DeleteBlogPost")) {
            // Only a non-null true answer counts as success. False or null go to deleteFailed, as
            // does any exception through FensaLioFinishedWithException.
            if (Data != null && (Boolean) Data) {
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("Delegate_PostEditedOrDeletedDelegateMethod"));
                getActivity().finish();
            } else {
                deleteFailed();
            }
        }
    }

    @Override
    public void FensaLioFinishedWithException(Exception ex) {
        if (getActivity() != null) {
            deleteFailed();
        }
    }

    @Override
    public void FensaLioEndedRequest() {

    }
}
