/*
 * Shows a searchable list of users and reports the one tapped back to the app through a local
 * broadcast. onCreate reads the ColorTheme, TokenID and IsAdmin extras; onStart resets the views
 * and arrays, then starts a Service1 request: admins first fetch the group list and then the
 * members of the group named Everyone, while others fetch the admin-message user list in one call.
 * Each reply arrives in FensaLioFinished keyed by method name, is unescaped and parsed as JSON,
 * filtered to users with UserStatus 1, and handed to the adapter. The search bar filters that list
 * into sortedUserMutableArray, and a tapped row is read from whichever array is on screen.
 */
package com.renvino.connectandroidclient;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.FensaLio.WebServices.Service1.Service1;
import com.FensaLio.WebServices.ServiceData.IFensaLioEvents;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both same-named callback interfaces so it can be assigned as a Service1 eventHandler;
 * replies for all three service calls come back through the same FensaLioFinished.
 */
public class AdminMessageUserPickerViewController extends Activity implements IFensaLioEvents, com.FensaLio.WebServices.Service1.IFensaLioEvents {

    ListView adminMessageTableView;
    TextView loadingTextView;
    Toolbar adminMessageToolbar;

    LinearLayout loadingLayout;

    ProgressBar loadingSpinner;

    EditText adminMessageSearchBar;
    /**
     * Built in onStart around the current userMutableArray; later replies and searches swap its
     * array through setMenuItems.
     */
    AdminMessageUserPickerViewControllerAdapter adminMessageUserPickerViewControllerAdapter;

    boolean isSaving;
    boolean isAdmin;

    /**
     * The full list from the latest reply; row positions index into this array when the search bar
     * is empty.
     */
    JSONArray userMutableArray;
    /**
     * Rebuilt on every search edit; row positions index into this array when the search bar has
     * text.
     */
    JSONArray sortedUserMutableArray;
    JSONArray groupMutableArray;

    /**
     * Set from the group reply; if no group is named Everyone it keeps its previous value, null on
     * first use, and that value is still sent to GetGroupUsers.
     */
    String everyoneGroupIDEnc;

    int colorTheme;

    String tokenID;

    /**
     * Runs on every onStart, so the three arrays start empty each time and any list from an
     * earlier start is dropped.
     */
    private void initViews() {
        adminMessageTableView = findViewById(R.id.adminMessageTableView);
        loadingTextView = findViewById(R.id.loadingTextView);
        adminMessageToolbar = findViewById(R.id.adminMessageToolbar);
        loadingLayout = findViewById(R.id.loadingLayout);
        loadingSpinner = findViewById(R.id.loadingSpinner);
        adminMessageSearchBar = findViewById(R.id.adminMessageSearchBar);
        userMutableArray = new JSONArray();
        sortedUserMutableArray = new JSONArray();
        groupMutableArray = new JSONArray();
        adminMessageSearchBar = (EditText) findViewById(R.id.adminMessageSearchBar);
        adminMessageSearchBar.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Filter the user list by description, case-insensitively
                sortedUserMutableArray = new JSONArray();

                // Reads the field rather than the Editable argument; both hold the same text here.
                String searchText = adminMessageSearchBar.getText().toString();

                if (searchText.length() > 0) {
                    for (int i = 0; i < userMutableArray.length(); i++) {
                        JSONObject messageDictionary = new JSONObject();

                        messageDictionary = userMutableArray.optJSONObject(i);

                        // Entries without a Description fall back to "-1", so a search for "1" or
                        // "-" also lists them.
                        String description = messageDictionary.optString("Description", "-1");

                        // Example: searching "ANN" matches a Description of "Joanne" because both
                        // sides are lower-cased before contains is checked.
                        if (description.toLowerCase().contains(searchText.toLowerCase())) {
                            sortedUserMutableArray.put(messageDictionary);
                        }
                    }

                    adminMessageUserPickerViewControllerAdapter.setMenuItems(sortedUserMutableArray);
                    adminMessageUserPickerViewControllerAdapter.notifyDataSetChanged();
                } else {
                    // An empty search shows the full list again.
                    adminMessageUserPickerViewControllerAdapter.setMenuItems(userMutableArray);
                    adminMessageUserPickerViewControllerAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The portrait lock is skipped only when the device runs API level O.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            int orientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        //Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.admin_message_user_picker_view_controller);
        // Touching outside the window does not finish the activity, so it closes only through a
        // row tap or closeButtonPressed.
        this.setFinishOnTouchOutside(false);
        // Fills the screen on portrait-only configurations; elsewhere the window takes its
        // content's width at full height.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        Intent intent = getIntent();
        // A missing extra gives 0, which as a colour int is fully transparent when applied to the
        // toolbar in onStart.
        colorTheme = intent.getIntExtra("ColorTheme", 0);
        tokenID = intent.getStringExtra("TokenID");
        isAdmin = intent.getBooleanExtra("IsAdmin", false);
    }

    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        // initViews must run before the adapter is built and the toolbar coloured, because both
        // use the views and arrays it sets.
        super.onStart();

        initViews();

        adminMessageToolbar.setBackgroundColor(colorTheme);

        loadingSpinner.setProgress(0);
        loadingSpinner.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);

        // The adapter starts with the empty array from initViews; the service reply supplies the
        // real list.
        adminMessageUserPickerViewControllerAdapter = new AdminMessageUserPickerViewControllerAdapter(this, userMutableArray);
        adminMessageTableView.setAdapter(adminMessageUserPickerViewControllerAdapter);
        // The list stays hidden until FensaLioFinished handles a user-list reply and shows it.
        adminMessageTableView.setVisibility(View.INVISIBLE);
        adminMessageTableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isSaving == false) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    loadingSpinner.setProgress(0);

                    Intent intent;

                    // Non-empty search text means the tapped position refers to
                    // sortedUserMutableArray, not the full list.
                    if (adminMessageSearchBar.getText().length() > 0) {
                        JSONObject sortedMessageDictionary = sortedUserMutableArray.optJSONObject(position);

                        String userIDEnc = sortedMessageDictionary.optString("UserIDEnc");
                        String description = sortedMessageDictionary.optString("Description");

                        // Receivers registered with LocalBroadcastManager for this action get the
                        // chosen user's UserIDEnc and Description; the activity then finishes.
                        intent = new Intent("Delegate_AdminMessageUserDelegatePressedWithUserIDEnc");
                        intent.putExtra("UserIDEnc", userIDEnc);
                        intent.putExtra("Description", description);

                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                        finish();
                    } else {
                        JSONObject messageDictionary = userMutableArray.optJSONObject(position);

                        String userIDEnc = messageDictionary.optString("UserIDEnc");
                        String description = messageDictionary.optString("Description");

                        intent = new Intent("Delegate_AdminMessageUserDelegatePressedWithUserIDEnc");
                        intent.putExtra("UserIDEnc", userIDEnc);
                        intent.putExtra("Description", description);

                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                        loadingSpinner.setProgress(100);
                        loadingLayout.setVisibility(View.INVISIBLE);

                        finish();
                    }

                    isSaving = false;

                }
            }
        });

        // Admins need two chained requests (groups, then that group's users); others need one.
        if (isAdmin) {
            getGroupListWithTokenID(tokenID);
        } else {
            getAdminMessageUserListWithTokenID(tokenID);
        }
    }

    /**
     * Asynchronous; the reply arrives in FensaLioFinished. If the call fails to start, the error
     * is only printed and the loading view stays up.
     */
    public void getAdminMessageUserListWithTokenID(String tokenID) {

        // A new Service1 per request; eventHandler is set before the async call so the reply
        // reaches this activity.
        Service1 service = new Service1();
        service.eventHandler = this;

        try {
            service.GetAdminMessageUsersAsync(tokenID);
        } catch (Exception ex) {
            ex.printStackTrace(); // print exception
        }
    }

    /**
     * The array is sent as its JSON text because the extra is a String; receivers must parse it
     * back.
     */
    public void getCurrentMessageListWithMessageListArray(JSONArray notificationListArray) {
        Intent intent = new Intent("Delegate_GetCurrentMessageListWithMessageListArray");
        intent.putExtra("MessagingMutableArray", notificationListArray.toString());

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * The GetOrgGroups reply is handled in FensaLioFinished, which then calls
     * getUserListWithTokenID.
     */
    public void getGroupListWithTokenID(String tokenID) {

        Service1 service = new Service1();
        service.eventHandler = this;

        try {
            service.GetOrgGroupsAsync(tokenID);
        } catch (Exception ex) {
            ex.printStackTrace(); // print exception
        }
    }

    /**
     * The reply arrives in FensaLioFinished under the name GetGroupUsers.
     */
    public void getUserListWithTokenID(String tokenID, String groupIDEnc) {

        Service1 service = new Service1();
        service.eventHandler = this;

        try {
            service.GetGroupUsersAsync(tokenID, groupIDEnc);
        } catch (Exception ex) {
            ex.printStackTrace(); // print exception
        }
    }

    public String stringWithoutParentheses(String Description) {
        // matches() requires the whole input to fit: one or more whitespace characters, then one
        // parenthesised group with no nested parentheses. Example: " (Admin)" becomes " Admin";
        // "Smith (Admin)" does not fit and is returned unchanged.
        Pattern pattern = Pattern.compile("\\s+\\([^()]*\\)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(Description);

        if (matcher.matches()) {
            return Description.replace("(", "").replace(")", "");
        }
        return Description;
    }

    /**
     * Compares width/height ratios of the view and the decoded image (each taken as 1 when its
     * height is 0). Example: view 300x400 gives 0.75, image 600x900 gives about 0.667, relative
     * difference about 0.11, so a phone_view layout returns 1. Other layouts return 0.
     */
    public int imageRatioTestingWithImageView(Integer viewWidth, Integer viewHeight,
                                              BitmapFactory.Options options) {
        Float viewRatio = Float.valueOf(0);
        Float imageRatio = Float.valueOf(0);
        Integer imageHeight = options.outHeight;
        Integer imageWidth = options.outWidth;
        double diff = 0.0;

        try {
            viewRatio = viewHeight.intValue() == 0 ? Float.valueOf(1) : viewWidth.floatValue() / viewHeight.floatValue();
        } catch (ArithmeticException e) {
            viewRatio = Float.valueOf(1);
        }

        try {
            imageRatio = imageHeight.intValue() == 0 ? Float.valueOf(1) : imageWidth.floatValue() / imageHeight.floatValue();
        } catch (ArithmeticException e) {
            imageRatio = Float.valueOf(1);
        }

        // The difference is taken relative to the view ratio, so the thresholds below are
        // fractions of it.
        diff = (viewRatio - imageRatio) / viewRatio;

        diff = Math.abs(Float.valueOf((float) diff));

        if (this.getResources().getBoolean(R.bool.phone_view)) {
            if (diff < 0.3f) {
                return 1;
            } else {
                return 0;
            }
        } else {
            if (diff < 0.2f) {
                return 0;
            } else {
                return 0;
            }
        }
    }

    /**
     * Has the public void (View) shape of an XML onClick handler; it finishes without
     * broadcasting, so no user is picked.
     */
    public void closeButtonPressed(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void FensaLioStartedRequest() {
    }

    /**
     * Dispatches on the service method name, ignoring case. In each branch a null, empty or "-1"
     * reply, or one that fails JSON parsing, leaves an empty array.
     */
    public void FensaLioFinished(String methodName, Object result) {
        if (methodName.equalsIgnoreCase("GetOrgGroups")) {
            JSONArray jsonArray = new JSONArray();

            if (result != null) {
                String resultString = (String) result;

                if (resultString.equalsIgnoreCase("-1") == false && resultString.length() != 0) {
                    // Replies arrive XML-escaped and must be unescaped before the JSON parser can
                    // read them.
                    resultString = stringByUnescapingXML(resultString);
                    try {
                        jsonArray = new JSONArray(resultString);
                    } catch (JSONException e) {
                    }

                }
            }

            groupMutableArray = new JSONArray();
            JSONArray locgroupMutableArray = new JSONArray();

            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject temporaryResultsMutableDictionary = new JSONObject();
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    temporaryResultsMutableDictionary = jsonObject;
                    // Only GroupType 1, 2 or 3 is kept; a missing GroupType reads as -1 and is
                    // dropped.
                    int groupType = temporaryResultsMutableDictionary.optInt("GroupType", -1);

                    switch (groupType) {
                        case 1:
                            locgroupMutableArray.put(temporaryResultsMutableDictionary);
                            break;
                        case 2:
                            locgroupMutableArray.put(temporaryResultsMutableDictionary);
                            break;
                        case 3:
                            locgroupMutableArray.put(temporaryResultsMutableDictionary);
                            break;
                        default:
                            break;
                    }
                }
                if (locgroupMutableArray.length() > 0) {
                    for (int j = 0; j < locgroupMutableArray.length(); j++) {
                        JSONObject groupDictionary = new JSONObject();
                        groupDictionary = locgroupMutableArray.optJSONObject(j);

                        String description2 = groupDictionary.optString("Description", "");

                        // If several kept groups are named Everyone, ignoring case, the last one
                        // wins.
                        if (description2.equalsIgnoreCase("Everyone")) {
                            everyoneGroupIDEnc = groupDictionary.optString("GroupIDEnc");
                        }
                    }
                }
            }

            // Runs even when the group reply was empty, passing whatever everyoneGroupIDEnc
            // already holds.
            getUserListWithTokenID(tokenID, everyoneGroupIDEnc);
        } else if (methodName.equalsIgnoreCase("GetGroupUsers")) {
            JSONArray jsonArray = new JSONArray();

            if (result != null) {
                String resultString = (String) result;

                if (resultString.equalsIgnoreCase("-1") == false && resultString.length() != 0) {
                    resultString = stringByUnescapingXML(resultString);

                    try {
                        jsonArray = new JSONArray(resultString);
                    } catch (JSONException e) {
                    }

                }
            }

            userMutableArray = new JSONArray();
            JSONArray locgroupMutableArray = new JSONArray();

            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject temporaryResultsMutableDictionary = new JSONObject();
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    temporaryResultsMutableDictionary = jsonObject;
                    // Only UserStatus 1 is kept; a missing value reads as -1 and is excluded.
                    int userStatus = temporaryResultsMutableDictionary.optInt("UserStatus", -1);
                    switch (userStatus) {
                        case 1:
                            locgroupMutableArray.put(temporaryResultsMutableDictionary);
                            break;
                        default:
                            break;
                    }
                }
            }
            // With no matching users, userMutableArray stays the new empty array, so the list
            // shows no rows.
            if (locgroupMutableArray.length() > 0) {
                userMutableArray = locgroupMutableArray;
            }

            adminMessageUserPickerViewControllerAdapter.setMenuItems(userMutableArray);
            adminMessageUserPickerViewControllerAdapter.notifyDataSetChanged();
            // Setting the text to itself fires the TextWatcher again, reapplying any current
            // search to the new list; setSelection then puts the cursor back at the end.
            adminMessageSearchBar.setText(adminMessageSearchBar.getText());
            adminMessageSearchBar.setSelection(adminMessageSearchBar.getText().length());
            adminMessageTableView.setVisibility(View.VISIBLE);
        } else if (methodName.equalsIgnoreCase("ChangeNotificationStatus")) {

        } else if (methodName.equalsIgnoreCase("GetAdminMessageUsers")) {
            JSONArray jsonArray = new JSONArray();

            if (result != null) {
                String resultString = (String) result;

                if (resultString.equalsIgnoreCase("-1") == false && resultString.length() != 0) {
                    resultString = stringByUnescapingXML(resultString);

                    try {
                        jsonArray = new JSONArray(resultString);
                    } catch (JSONException e) {
                    }

                }
            }

            userMutableArray = new JSONArray();
            JSONArray locgroupMutableArray = new JSONArray();

            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject temporaryResultsMutableDictionary = new JSONObject();
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    temporaryResultsMutableDictionary = jsonObject;
                    int userStatus = temporaryResultsMutableDictionary.optInt("UserStatus", -1);
                    switch (userStatus) {
                        case 1:
                            locgroupMutableArray.put(temporaryResultsMutableDictionary);
                            break;
                        default:
                            break;
                    }
                }
            }
            if (locgroupMutableArray.length() > 0) {
                userMutableArray = locgroupMutableArray;
            }

            adminMessageUserPickerViewControllerAdapter.setMenuItems(userMutableArray);
            adminMessageUserPickerViewControllerAdapter.notifyDataSetChanged();
            adminMessageSearchBar.setText(adminMessageSearchBar.getText());
            adminMessageSearchBar.setSelection(adminMessageSearchBar.getText().length());
            adminMessageTableView.setVisibility(View.VISIBLE);
        }

        // Reached for every method name, including unrecognised ones; after GetOrgGroups this
        // hides the overlay while the GetGroupUsers request is still running.
        loadingSpinner.setProgress(100);
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * A failed request reported here changes nothing, so the overlay stays up and the list stays
     * hidden.
     */
    public void FensaLioFinishedWithException(Exception ex) {

    }

    public void FensaLioEndedRequest() {

    }

    /**
     * Paired with stringByUnescapingXML: & is written as &amp with no semicolon, the exact form
     * that method turns back into &. Double quotes are left as they are.
     */
    public String stringByEscapingXML(String input) {
        String returnString = "";

        // & is replaced first so the & inside the entities added below is not escaped again; "a<b"
        // becomes "a&lt;b", not "a&amplt;b".
        returnString = input.replace("&", "&amp");
        returnString = returnString.replace("'", "&apos;");
        returnString = returnString.replace("<", "&lt;");
        returnString = returnString.replace(">", "&gt;");

        return returnString;
    }

    /**
     * Reverses stringByEscapingXML and also decodes &quot;. Service replies pass through this
     * before JSON parsing.
     */
    public String stringByUnescapingXML(String input) {

        String returnString = "";

        // & is decoded last so "&amp;lt;" yields "&lt;" rather than "<".
        returnString = input.replace("&quot;", "\"");
        returnString = returnString.replace("&apos;", "'");
        returnString = returnString.replace("&lt;", "<");
        returnString = returnString.replace("&gt;", ">");
        // The regex matches "&amp" with or without the semicolon, so "&amp;" and "&amp" both
        // become "&".
        returnString = returnString.replaceAll("&amp;?", "&");

        return returnString;
    }

    public String getFullNameWithFirstNam(String firstName, String lastName) {
        String returnString = "";

        // Joins with an apostrophe: ("Ann", "Lee") gives "Lee'Ann".
        returnString = lastName + "'" + firstName;

        return returnString;
    }

    public String getFirstNameWithFullName(String fullName) {
        String returnString = "";

        // Takes the second comma-separated part, trimmed: "Lee, Ann" gives "Ann", "Lee, Ann, Jr"
        // also gives "Ann", and a name with no comma gives "".
        List<String> locFirstNameFullNameArray = Arrays.asList(fullName.split(","));
        if (locFirstNameFullNameArray.size() > 1) {
            returnString = locFirstNameFullNameArray.get(1);
            returnString = stringByTrimmingLeadingWhitespaceFromString(returnString);
        }

        return returnString;
    }

    public String stringByTrimmingLeadingWhitespaceFromString(String trimmingString) {
        // trim() strips both leading and trailing characters up to U+0020, not only leading ones.
        trimmingString = trimmingString.trim();

        return trimmingString;
    }

    public String getLastNameWithFullName(String fullName) {
        String returnString = "";

        // Returns the part before the first comma, untrimmed; with no comma the whole string comes
        // back. "," splits into an empty array, so it returns "".
        List<String> locFirstNameFullNameArray = Arrays.asList(fullName.split(","));

        if (locFirstNameFullNameArray.size() > 0) {
            returnString = locFirstNameFullNameArray.get(0);
        }

        return returnString;

    }
}
