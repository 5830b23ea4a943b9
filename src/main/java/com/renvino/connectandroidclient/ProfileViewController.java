/*
 * Loads, edits and saves the signed-in user's profile through two asynchronous web services that
 * both report back to this activity. onCreate builds three list adapters over shared JSON fields,
 * then fires five reads. Each read's answer replaces its field and is pushed into the matching
 * adapter, and openRequests counts down in FensaLioEndedRequest until the loading view hides.
 * Switches and text edits change only the working copies, while the loaded copies of groups and
 * preferences stay as fetched, so Save can send just the differences. Save reuses the same
 * counter: each write raises it, and failures set didSaveFail. When the last write ends, the
 * screen either closes or shows an error.
 */
package com.renvino.connectandroidclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.FensaLio.WebServices.Service1.Service1;
import com.FensaLio.WebServices.ServiceData.IFensaLioEvents;
import com.FensaLio.WebServices.ServiceData.ServiceData;
import com.renvino.connectandroidclient.FSG.FSGImageLoader;
import com.renvino.connectandroidclient.FormElements.DataCollectionHelpers.TextfieldPopoverViewController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
View for the user's profile: the fields of the org's profile form, the open groups the user may
join or leave, and the e-mail notification preferences. Save stores what changed and closes.
 */
public class ProfileViewController extends Activity implements IFensaLioEvents, com.FensaLio.WebServices.Service1.IFensaLioEvents
{
    int colorTheme;
    String tokenID;
    Toolbar profileToolbar;
    ListView profileTableView;
    ListView userGroupsTableView;
    ListView userPrefsTableView;
    LinearLayout loadingView;
    ProgressBar loadingActivityIndicator;
    JSONArray profileFormMutableArray;
    JSONArray profileDataMutableArray;
    JSONObject requiredFieldMutableDictionary;
    /**
     * Result of the last required-field check, handed to the profile adapter on each Save.
     */
    boolean isRequiredFieldsFilledOut;
    JSONArray openGroupsMutableArray;
    // The groups as loaded, and as the switches now stand; Save joins or leaves the difference.
    JSONArray myGroupsMutableArray;
    JSONArray whichGroupsIsUserInMutableArray;
    // The preferences as loaded, and as the switches now stand.
    JSONObject currentUserPrefsDictionary;
    JSONObject userPrefsDictionary;
    ProfileTableViewAdapter profileTableViewAdapter;
    UserGroupsTableViewAdapter userGroupsTableViewAdapter;
    UserPrefsTableViewAdapter userPrefsTableViewAdapter;
    FSGImageLoader fsgImageLoader;
    // Requests sent and not yet ended; the loading view shows while any is open.
    int openRequests;
    /**
     * True from Save until its last request ends. It decides whether an exception counts as a save
     * failure and whether the end of the requests closes the screen.
     */
    boolean isSaving;
    /**
     * Set by any write that does not answer true, or by any exception during a save; reset at the
     * start of each Save.
     */
    boolean didSaveFail;

    private void initViews()
    {
        profileToolbar = (Toolbar) findViewById(R.id.profileToolbar);
        profileTableView = (ListView) findViewById(R.id.profileTableView);
        userGroupsTableView = (ListView) findViewById(R.id.userGroupsTableView);
        userPrefsTableView = (ListView) findViewById(R.id.userPrefsTableView);
        loadingView = (LinearLayout) findViewById(R.id.loadingView);
        loadingActivityIndicator = (ProgressBar) findViewById(R.id.loadingActivityIndicator);
        profileFormMutableArray = new JSONArray();
        profileDataMutableArray = new JSONArray();
        requiredFieldMutableDictionary = new JSONObject();
        isRequiredFieldsFilledOut = true;
        openGroupsMutableArray = new JSONArray();
        myGroupsMutableArray = new JSONArray();
        whichGroupsIsUserInMutableArray = new JSONArray();
        currentUserPrefsDictionary = new JSONObject();
        userPrefsDictionary = new JSONObject();
        fsgImageLoader = new FSGImageLoader();
        fsgImageLoader.context = getApplicationContext();
        // tokenID must already be read from the intent, which is why onCreate reads the extras
        // before calling initViews.
        fsgImageLoader.tokenID = tokenID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Portrait is locked when the resource asks for it, except when running on
        // Build.VERSION_CODES.O, where no orientation is requested.
        if (getResources().getBoolean(R.bool.portrait_only))
        {
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.profile_view_controller);

        Intent intent = getIntent();
        colorTheme = intent.getIntExtra("ColorTheme", 0);
        tokenID = intent.getStringExtra("TokenID");

        initViews();
        profileToolbar.setBackgroundColor(colorTheme);

        // Built over the empty arrays from initViews. The loads later replace those fields with
        // new objects and hand them over through the adapter's setters, so those setter calls in
        // FensaLioFinished are what make loaded data appear.
        profileTableViewAdapter = new ProfileTableViewAdapter(ProfileViewController.this, profileDataMutableArray, profileFormMutableArray, requiredFieldMutableDictionary, isRequiredFieldsFilledOut, new JSONObject(), true, fsgImageLoader, tokenID, new textFieldDidChange()
        {
            @Override
            public void textFieldDidChange(EditText editText)
            {
                // The EditText's tag is taken as the row plus one: a tag of "3" writes into form
                // row 2.
                setProfileDataWithRow(Integer.parseInt(editText.getTag().toString()) - 1, editText.getText().toString());
            }
        }, profileTableView);
        profileTableView.setAdapter(profileTableViewAdapter);
        // A tap on a field row opens the text editor for it, as on the form screen.
        profileTableView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Rows without an enabled simpleTextField ignore the tap.
                EditText field = (EditText) view.findViewById(R.id.simpleTextField);
                if (field != null && field.isEnabled())
                {
                    Intent popIntent = new Intent(ProfileViewController.this, TextfieldPopoverViewController.class);
                    // The list position goes out as IndexPathRemember and comes back unchanged
                    // with the editor's Save, and broadcastReceiver uses it directly as the form
                    // row.
                    popIntent.putExtra("IndexPathRemember", position);
                    popIntent.putExtra("ColorTheme", colorTheme);
                    popIntent.putExtra("TextFieldHeaderText", field.getHint().toString());
                    popIntent.putExtra("SelectedDropDownPrevious", field.getText().toString());
                    popIntent.putExtra("SelectedCellPressedObjectNumber", 3);
                    startActivity(popIntent);
                }
            }
        });

        userGroupsTableViewAdapter = new UserGroupsTableViewAdapter(ProfileViewController.this, whichGroupsIsUserInMutableArray, openGroupsMutableArray, new BtnClickListenerGroupSwitch()
        {
            @Override
            public void groupSwitchPressed(View v)
            {
                // The switch tag is the group's index in openGroupsMutableArray plus 1000, so a
                // tag of 1002 toggles the group at index 2.
                JSONObject group = openGroupsMutableArray.optJSONObject((Integer) v.getTag() - 1000);
                String groupIDEnc = group.optString("GroupIDEnc");
                // Every entry with this GroupIDEnc is removed first, walking backwards so removals
                // don't shift unvisited indexes. A checked switch then adds the group back once,
                // so repeated toggles never leave duplicates.
                for (int i = whichGroupsIsUserInMutableArray.length() - 1; i >= 0; i--)
                {
                    if (whichGroupsIsUserInMutableArray.optJSONObject(i).optString("GroupIDEnc").equalsIgnoreCase(groupIDEnc))
                    {
                        whichGroupsIsUserInMutableArray.remove(i);
                    }
                }
                if (((Switch) v).isChecked())
                {
                    whichGroupsIsUserInMutableArray.put(group);
                }
            }
        });
        userGroupsTableView.setAdapter(userGroupsTableViewAdapter);

        userPrefsTableViewAdapter = new UserPrefsTableViewAdapter(ProfileViewController.this, userPrefsDictionary, currentUserPrefsDictionary, new BtnClickListenerPrefsSwitch()
        {
            @Override
            public void prefsSwitchPressed(View v)
            {
                // The tag is an index into the key list from names(), so the switches must be
                // numbered in that same key order. Values are stored as the strings "1" or "0".
                String key = userPrefsDictionary.names().optString((Integer) v.getTag());
                try
                {
                    userPrefsDictionary.put(key, ((Switch) v).isChecked() ? "1" : "0");
                }
                catch (JSONException e)
                {
                }
            }
        });
        userPrefsTableView.setAdapter(userPrefsTableViewAdapter);

        // Paired with the unregister in onDestroy so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("Delegate_TextFieldSaveClicked"));

        ServiceData serviceData = new ServiceData();
        serviceData.eventHandler = ProfileViewController.this;
        Service1 service = new Service1();
        service.eventHandler = ProfileViewController.this;
        // Set to the exact number of reads issued below, counting on one FensaLioEndedRequest per
        // request. The loading view hides when the count reaches zero, and Save is refused while
        // any remain.
        openRequests = 5;
        loadingActivityIndicator.setProgress(0);
        loadingView.setVisibility(View.VISIBLE);
        serviceData.GetProfileFormAsync(tokenID);
        serviceData.GetProfileDataRecordAsync(tokenID);
        service.GetOpenGroupsAsync(tokenID);
        service.GetMyGroupsAsync(tokenID);
        service.GetUserPrefsAsync(tokenID);
    }

    /**
     * The text editor's Save: the text goes into the profile data of the row it was opened for.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String itemSelected = intent.getStringExtra("ItemSelected");
            // A missing index defaults to -1, which setProfileDataWithRow ignores because
            // optJSONObject(-1) is null. A missing text is stored as an empty string.
            setProfileDataWithRow(intent.getIntExtra("IndexPathRemember", -1), itemSelected == null ? "" : itemSelected);
            profileTableViewAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Stores the text as the ObjData of the row's field (its object with ObjOrderID 3), adding
     * the entry when the user has none for it yet.
     */
    public void setProfileDataWithRow(int row, String text)
    {
        // An out-of-range row, including -1, gives null and changes nothing.
        JSONObject element = profileFormMutableArray.optJSONObject(row);
        if (element == null)
        {
            return;
        }
        JSONArray objects = element.optJSONArray("Objects");
        for (int i = 0; i < objects.length(); i++)
        {
            // Only objects with ObjOrderID 3 take the text; if a row has several, each one gets
            // it.
            if (objects.optJSONObject(i).optInt("ObjOrderID") != 3)
            {
                continue;
            }
            String objID = objects.optJSONObject(i).optString("ObjGuid");
            JSONObject data = null;
            // Data entries are matched to the form object by ObjID against ObjGuid, ignoring case,
            // and the first match wins.
            for (int j = 0; j < profileDataMutableArray.length(); j++)
            {
                if (profileDataMutableArray.optJSONObject(j).optString("ObjID").equalsIgnoreCase(objID))
                {
                    data = profileDataMutableArray.optJSONObject(j);
                    break;
                }
            }
            try
            {
                // A field the user never filled has no data entry, so one is appended to the same
                // array the adapter and Save use.
                if (data == null)
                {
                    data = new JSONObject().put("ObjID", objID);
                    profileDataMutableArray.put(data);
                }
                data.put("ObjData", text);
            }
            catch (JSONException e)
            {
            }
        }
    }

    /**
     * Keys requiredFieldMutableDictionary by the ObjGuid of each field whose AttribType 19 is "1",
     * with its row.
     */
    public void whatAreRequiredFields()
    {
        // Rebuilt as a new object each time, so callers must pass the result on to the adapter, as
        // the GetProfileForm branch does.
        requiredFieldMutableDictionary = new JSONObject();
        for (int row = 0; row < profileFormMutableArray.length(); row++)
        {
            JSONArray objects = profileFormMutableArray.optJSONObject(row).optJSONArray("Objects");
            for (int i = 0; objects != null && i < objects.length(); i++)
            {
                JSONObject field = objects.optJSONObject(i);
                JSONArray attributes = field.optJSONArray("ObjAttributes");
                // The ObjOrderID test sits in the loop condition, so attributes are read only for
                // those objects. Example: a row-4 object with ObjOrderID 3 and ObjGuid "g1"
                // carrying AttribType 19 with value "1" stores g1 → 4.
                for (int j = 0; field.optInt("ObjOrderID") == 3 && attributes != null && j < attributes.length(); j++)
                {
                    JSONObject attribute = attributes.optJSONObject(j);
                    if (attribute.optInt("AttribType") == 19 && attribute.optString("AttribValue").equalsIgnoreCase("1"))
                    {
                        try
                        {
                            requiredFieldMutableDictionary.put(field.optString("ObjGuid"), row);
                        }
                        catch (JSONException e)
                        {
                        }
                    }
                }
            }
        }
    }

    /**
     * True when every required field has non-empty ObjData.
     */
    public boolean areAllRequiredFieldsCompleted()
    {
        // With no required fields, names() is null and the method returns true.
        JSONArray keys = requiredFieldMutableDictionary.names();
        for (int i = 0; keys != null && i < keys.length(); i++)
        {
            boolean filled = false;
            for (int j = 0; j < profileDataMutableArray.length(); j++)
            {
                JSONObject data = profileDataMutableArray.optJSONObject(j);
                // A required field counts as filled only if some data entry with a matching ObjID,
                // ignoring case, has non-empty ObjData. With no entry at all it counts as empty,
                // and the method returns false at once.
                if (data.optString("ObjID").equalsIgnoreCase(keys.optString(i)) && data.optString("ObjData").length() > 0)
                {
                    filled = true;
                }
            }
            if (!filled)
            {
                return false;
            }
        }
        return true;
    }

    private static boolean hasGroup(JSONArray groups, String groupIDEnc)
    {
        // Group IDs compare ignoring case, as in the switch handler.
        for (int i = 0; i < groups.length(); i++)
        {
            if (groups.optJSONObject(i).optString("GroupIDEnc").equalsIgnoreCase(groupIDEnc))
            {
                return true;
            }
        }
        return false;
    }

    public void closeButtonPressed(View v)
    {
        finish();
    }

    /**
     * Sends the profile data, the preferences if they changed, and a join or leave for each open
     * group whose switch changed. The screen closes when every call has succeeded.
     */
    public void saveButtonPressed(View v)
    {
        // Refused while loads or an earlier save are still open, so the differences below are
        // never taken against half-loaded data.
        if (openRequests > 0)
        {
            return;
        }
        // The result goes to the adapter and the list redraws before any request, whether the
        // check passes or fails.
        isRequiredFieldsFilledOut = areAllRequiredFieldsCompleted();
        profileTableViewAdapter.setIsRequiredFieldsFilledOut(isRequiredFieldsFilledOut);
        profileTableViewAdapter.notifyDataSetChanged();
        if (!isRequiredFieldsFilledOut)
        {
            AlertDialog alertDialog = new AlertDialog.Builder(ProfileViewController.this).create();
            alertDialog.setTitle("Required Fields");
            alertDialog.setMessage("Please fill out the fields marked in red.");
            alertDialog.show();
            return;
        }

        isSaving = true;
        didSaveFail = false;
        loadingActivityIndicator.setProgress(0);
        loadingView.setVisibility(View.VISIBLE);
        ServiceData serviceData = new ServiceData();
        serviceData.eventHandler = ProfileViewController.this;
        Service1 service = new Service1();
        service.eventHandler = ProfileViewController.this;

        // Each write raises the counter just before it is sent, so FensaLioEndedRequest finishes
        // the save only after the last one. The profile data is always sent.
        openRequests++;
        serviceData.UpdateProfileDataRecordAsync(tokenID, stringByEscapingXML(profileDataMutableArray.toString()));
        // Compares serialized text. Both copies come from the same answer, so they match until a
        // switch changes a value.
        if (!userPrefsDictionary.toString().equals(currentUserPrefsDictionary.toString()))
        {
            openRequests++;
            service.UpdateUserPrefsAsync(tokenID, stringByEscapingXML(userPrefsDictionary.toString()));
        }
        // Only open groups are looked at, and only a difference between the switch state and the
        // loaded membership sends a request. A group loaded as joined whose switch is now off gets
        // RemoveMeFromOpenGroup; one newly switched on gets AddMeToOpenGroup.
        for (int i = 0; i < openGroupsMutableArray.length(); i++)
        {
            String groupIDEnc = openGroupsMutableArray.optJSONObject(i).optString("GroupIDEnc");
            boolean isIn = hasGroup(whichGroupsIsUserInMutableArray, groupIDEnc);
            if (isIn != hasGroup(myGroupsMutableArray, groupIDEnc))
            {
                openRequests++;
                if (isIn)
                {
                    service.AddMeToOpenGroupAsync(tokenID, groupIDEnc);
                }
                else
                {
                    service.RemoveMeFromOpenGroupAsync(tokenID, groupIDEnc);
                }
            }
        }
    }

    @Override
    public void FensaLioStartedRequest()
    {

    }

    @Override
    public void FensaLioFinished(String MethodName, Object Data)
    {
        // Writes answer a Boolean; anything but true counts as a failed save.
        if (MethodName.equalsIgnoreCase("UpdateProfileDataRecord") || MethodName.equalsIgnoreCase("UpdateUserPrefs")
                || MethodName.equalsIgnoreCase("AddMeToOpenGroup") || MethodName.equalsIgnoreCase("RemoveMeFromOpenGroup"))
        {
            // Boolean.TRUE.equals also treats a null answer as a failure without throwing.
            if (!Boolean.TRUE.equals(Data))
            {
                didSaveFail = true;
            }
            return;
        }
        // Reads answer JSON text with XML entities; "-1", empty or unreadable text changes nothing.
        String check = (String) Data;
        // Returning here leaves the field and its adapter as they were before the read.
        if (check == null || check.equalsIgnoreCase("-1") || check.length() == 0)
        {
            return;
        }
        // Entities are decoded before parsing, since the answers come escaped.
        check = stringByUnescapingXML(check);
        try
        {
            if (MethodName.equalsIgnoreCase("GetProfileForm"))
            {
                profileFormMutableArray = new JSONArray(check);
                whatAreRequiredFields();
                profileTableViewAdapter.setProfileFormMutableArray(profileFormMutableArray);
                profileTableViewAdapter.setRequiredFieldMutableDictionary(requiredFieldMutableDictionary);
                profileTableViewAdapter.notifyDataSetChanged();
            }
            else if (MethodName.equalsIgnoreCase("GetProfileDataRecord"))
            {
                profileDataMutableArray = new JSONArray(check);
                profileTableViewAdapter.setProfileDataMutableArray(profileDataMutableArray);
                profileTableViewAdapter.notifyDataSetChanged();
            }
            else if (MethodName.equalsIgnoreCase("GetOpenGroups"))
            {
                openGroupsMutableArray = new JSONArray(check);
                userGroupsTableViewAdapter.setOpenGroupsMutableArray(openGroupsMutableArray);
                userGroupsTableViewAdapter.notifyDataSetChanged();
            }
            else if (MethodName.equalsIgnoreCase("GetMyGroups"))
            {
                // Parsed twice so that switch edits to the working copy never touch the loaded
                // copy Save compares against.
                myGroupsMutableArray = new JSONArray(check);
                whichGroupsIsUserInMutableArray = new JSONArray(check);
                userGroupsTableViewAdapter.setWhichGroupsIsUserInMutableArray(whichGroupsIsUserInMutableArray);
                userGroupsTableViewAdapter.notifyDataSetChanged();
            }
            else if (MethodName.equalsIgnoreCase("GetUserPrefs"))
            {
                // Two separate objects for the same reason as the groups: switches change only
                // userPrefsDictionary.
                currentUserPrefsDictionary = new JSONObject(check);
                userPrefsDictionary = new JSONObject(check);
                userPrefsTableViewAdapter.setCurrentUserPrefsDictionary(currentUserPrefsDictionary);
                userPrefsTableViewAdapter.setUserPrefsDictionary(userPrefsDictionary);
                userPrefsTableViewAdapter.notifyDataSetChanged();
            }
        }
        catch (JSONException e)
        {

        }
    }

    @Override
    public void FensaLioEndedRequest()
    {
        // Called for loads and saves alike. Only the call that brings the count to zero hides the
        // loading view.
        openRequests--;
        if (openRequests > 0)
        {
            return;
        }
        loadingActivityIndicator.setProgress(100);
        loadingView.setVisibility(View.GONE);
        // After a load nothing more happens. After a save, the screen closes only if no write
        // failed; otherwise it stays open with its edits for another try.
        if (isSaving)
        {
            isSaving = false;
            if (didSaveFail)
            {
                AlertDialog alertDialog = new AlertDialog.Builder(ProfileViewController.this).create();
                alertDialog.setTitle("Profile Error");
                alertDialog.setMessage("Your changes could not be saved.");
                alertDialog.show();
            }
            else
            {
                finish();
            }
        }
    }

    @Override
    public void FensaLioFinishedWithException(Exception ex)
    {
        // An exception during loading is ignored here, leaving that field with whatever it held.
        if (isSaving)
        {
            didSaveFail = true;
        }
    }

    public interface textFieldDidChange
    {
        void textFieldDidChange(EditText editText);
    }

    public interface BtnClickListenerGroupSwitch
    {
        void groupSwitchPressed(View v);
    }

    public interface BtnClickListenerPrefsSwitch
    {
        void prefsSwitchPressed(View v);
    }

    public String stringByEscapingXML(String inString)
    {
        String outString = new String(inString);
        // The ampersand is replaced first, so the entities added by the later steps are not
        // escaped again. Example: "a<b" becomes "a&lt;b".
        outString = outString.replace("&", "&amp");
        outString = outString.replace("'", "&apos;");
        outString = outString.replace("<", "&lt;");
        outString = outString.replace(">", "&gt;");
        return outString;
    }

    public String stringByUnescapingXML(String inString)
    {
        String outString = new String(inString);
        outString = outString.replace("&quot;", "\"");
        outString = outString.replace("&apos;", "'");
        outString = outString.replace("&lt;", "<");
        outString = outString.replace("&gt;", ">");
        // Runs last, so "&amp;lt;" becomes the text "&lt;" rather than "<". The optional semicolon
        // also accepts "&amp" without one.
        outString = outString.replaceAll("&amp;?", "&");
        return outString;
    }
}
