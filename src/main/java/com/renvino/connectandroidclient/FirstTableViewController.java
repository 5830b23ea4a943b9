/*
 * Shows a list that starts as a main menu and drills into one feature's item list when a row is
 * tapped; inceptionNumber records which screen is showing, 0 for the main menu and otherwise the
 * tapped feature's ID. doInceptionLogicWithInceptionNumber loads the data for that number, either
 * by filtering blogs cached in StartViewController's static arrays or by starting asynchronous
 * service requests whose replies arrive in the finished callback and are appended to
 * menuItemsArray. Each load ends by handing arrays to the shared static adapter and calling
 * notifyDataSetChanged. Tapping a row inside a feature list sends a local
 * "Delegate_PressedMenuItemType" broadcast for another screen to handle, while the close button
 * returns to the main menu. For features 1 and 20 a two-button segmented control chooses which
 * status is fetched, and the adapter's archive button posts a status change and then reloads the
 * list.
 */
package com.renvino.connectandroidclient;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.FensaLio.WebServices.Service1.Service1;
import com.FensaLio.WebServices.ServiceData.IFensaLioEvents;
import com.FensaLio.WebServices.ServiceData.ServiceData;
import com.renvino.connectandroidclient.FSG.FSGImageLoader;
import com.renvino.connectandroidclient.FSG.FSGUtil;
import com.renvino.connectandroidclient.ThirdParty.SegmentedControl.SegmentedRadioGroup;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own segmented-control and swipe-refresh listener, and it sets itself as
 * eventHandler on the asynchronous service objects it creates, so the replies to those requests
 * come back through the callback methods near the end of the class.
 */
public class FirstTableViewController extends Fragment implements IFensaLioEvents, com.FensaLio.WebServices.Service1.IFensaLioEvents, RadioGroup.OnCheckedChangeListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Created in initViews and used only to schedule the refreshing runnable, so it posts to the
     * thread that ran initViews, which is the main thread during onStart.
     */
    private Handler handler;
    public SwipeRefreshLayout swipeLayout;
    private ActionMode.Callback modeCallback;
    private ActionMode currentActionMode;
    /**
     * Read from the fragment arguments in onStart; when true the main menu is loaded at once, and
     * it is cleared straight after so the load is not repeated, or forced false when there is no
     * token.
     */
    public boolean firstMenuLoad;
    public int showMenuIcons;
    /**
     * Polled once a second by the refreshing runnable; the swipe spinner keeps turning until one
     * of the load paths or service callbacks sets this back to false.
     */
    public boolean isLoading;
    public Button closeButton;
    public ListView menuTableView;
    public Toolbar menuToolbar;
    public LinearLayout refreshSpinnerLayout;
    public ProgressBar refreshSpinner;
    public View archivedView;
    public SegmentedRadioGroup archivedSegmentedControl;
    public Toolbar archivedToolbar;
    /**
     * Current screen: 0 is the main menu, any other value is the feature ID of the list being
     * shown, and values above 99 take the dynamic-menu path in doInceptionLogicWithInceptionNumber
     * and in the item click handler.
     */
    public int inceptionNumber;
    /**
     * Toggled by the Edit/Done button and passed to the adapter, which decides how rows render in
     * edit mode.
     */
    public boolean editMode;
    public Button archiveBarButtonItem;
    public TextView menuHeaderLabel;
    /**
     * Lookup built by FSGUtil from the cached user blogs and org features; rebuilt and pushed to
     * the adapter whenever either cache may have changed.
     */
    public JSONObject blogLookupMutableDictionary;
    public JSONArray menuSectionsArray;
    public JSONArray engageSectionArray;
    public JSONArray connectSectionArray;
    public JSONArray socialSectionArray;
    public JSONArray preferencesSectionArray;
    public JSONArray menuHeadersArray;
    /**
     * Rows of the feature list currently shown; the service callbacks append to it with put, so
     * each load path replaces it with a new empty array before starting a request.
     */
    public JSONArray menuItemsArray;
    public JSONArray originalMenuItemsArray;
    public LinearLayout menuImageBadgeLayout;
    /**
     * Token read from the activity intent; "-1" is stored when the intent has none, and each data
     * path that calls a service checks for "-1" first and then loads nothing.
     */
    public String tokenID;
    public String headerText;
    public int typeNumber;
    public int fsgDefined;
    /**
     * Set when a main-menu row is tapped and read later by the default branch of
     * doInceptionLogicWithInceptionNumber to filter the cached blogs for that feature.
     */
    public int selectedFeatureID;
    public int selectedFeatureGroupID;
    public JSONObject selectedRowMutableDictionary;
    /**
     * ARGB colour from the intent extra "ColorTheme", 0 when absent; used for the list and archive
     * bar backgrounds and, darkened, for the toolbar.
     */
    public int colorTheme;
    public ImageView menuImageBadge;
    public FSGImageLoader fsgImageLoader;
    /**
     * Main-menu structure: Section and Row objects, each Row carrying a FeatureGroupID and, after
     * reorderMenuItemsWithMenuDefinitionItemsArray, a Details object holding the matched org
     * feature.
     */
    public JSONArray positionMenuDefinitionMutableArray;
    /**
     * The org feature whose FeatureID equals inceptionNumber on the dynamic path; its descriptive
     * fields are copied onto each blog returned by GetPublicUserBlogs.
     */
    public JSONObject selectedFeatureMutableDictionary;
    public FSGUtil fsgUtil;
    public JSONObject menuOrderMutableDictionary;

    /**
     * Static, so one adapter is shared by every instance of this fragment; onStart replaces it
     * each time, so a newer instance's adapter is the one the older code paths also update.
     */
    public static FirstTableViewControllerAdapter firstTableViewControllerAdapter;

    /**
     * Builds views and state from the intent and arguments, creates a fresh adapter wired to the
     * archive callback, optionally loads data, and installs the row click handler that either
     * drills into a feature or broadcasts the tapped item.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Must run first because every later step uses the views it finds; it relies on getView
        // being non-null, which holds in onStart once onCreateView has returned the inflated
        // layout.
        initViews();
        fsgImageLoader = new FSGImageLoader();

        if (getActivity() != null) {
            // The image loader keeps the application context rather than the activity, so it does
            // not hold the activity itself.
            fsgImageLoader.context = getActivity().getApplicationContext();
        }

        fsgUtil = new FSGUtil();

        Intent myIntent = getActivity().getIntent();
        // Missing extras give 0 for ColorTheme and ShowMenuIcons and false for FirstMenuLoad, so a
        // bare intent yields a transparent theme with no automatic load.
        colorTheme = myIntent.getIntExtra("ColorTheme", 0);
        firstMenuLoad = getArguments().getBoolean("FirstMenuLoad", false);
        tokenID = myIntent.getStringExtra("TokenID");
        showMenuIcons = myIntent.getIntExtra("ShowMenuIcons", 0);

        // Without a token nothing can be fetched, so the sentinel "-1" is stored and the
        // first-load request is cancelled; later code tests for "-1" before each service call.
        if (tokenID == null) {
            tokenID = "-1";
            firstMenuLoad = false;

        }

        fsgImageLoader.tokenID = tokenID;

        // getInt returns 0 when the argument is absent, which opens the fragment on the main menu.
        inceptionNumber = getArguments().getInt("InceptionNumber");
        editMode = false;
        // Header defaults to "Main Menu" when the arguments do not supply one.
        headerText = getArguments().getString("HeaderText", "Main Menu");
        menuHeaderLabel.setText(headerText);

        // The main menu needs the section and header arrays as well as the item arrays; a feature
        // screen only needs an empty menuItemsArray before its first load.
        if (inceptionNumber == 0) {
            menuSectionsArray = new JSONArray();
            engageSectionArray = new JSONArray();
            connectSectionArray = new JSONArray();
            socialSectionArray = new JSONArray();
            preferencesSectionArray = new JSONArray();

            menuItemsArray = new JSONArray();
            originalMenuItemsArray = new JSONArray();
            menuHeadersArray = new JSONArray();
        } else {
            menuItemsArray = new JSONArray();
        }

        // Built before the adapter so the adapter starts with a lookup from whatever the shared
        // caches hold now; doInceptionLogicWithInceptionNumber rebuilds it after fresh data
        // arrives.
        blogLookupMutableDictionary = fsgUtil.getBlogLookupMutableDictionaryWithUserOrgBlogsMutableArray(StartViewController.userOrgBlogsMutableArray, StartViewController.orgFeaturesMutableArray);
        // positionMenuDefinitionMutableArray is non-null here because onCreate sets it before
        // onStart runs; the anonymous listener receives archive-button presses from the adapter's
        // rows.
        firstTableViewControllerAdapter = new FirstTableViewControllerAdapter(getActivity(), menuHeadersArray, menuItemsArray, inceptionNumber, showMenuIcons, colorTheme, headerText, editMode, fsgImageLoader, blogLookupMutableDictionary, positionMenuDefinitionMutableArray, new BtnClickListenerArchive() {
            @Override
            public void archiveForm(View view) {
                // The adapter is expected to tag the archive button with the row position as an
                // Integer; a missing or non-Integer tag would throw here.
                final int position = (Integer) view.getTag();

                // Only the to-do list (1) and the sent list (20) support archiving; presses on any
                // other screen are ignored.
                switch (inceptionNumber) {
                    case 1: {
                        final String trackIDEnc = ((JSONObject) menuItemsArray.opt(position)).optString("TrackIDEnc");

                        // The status written is the opposite of the one being shown: button_one
                        // lists status 1 (see doInceptionLogicWithInceptionNumber), so archiving
                        // sets -1 and the item leaves that list on reload; button_two lists -1, so
                        // it sets 1.
                        switch (archivedSegmentedControl.getCheckedRadioButtonId()) {
                            case R.id.button_one: {
                                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        // An item without TrackIDEnc gets no update, yet the list
                                        // is still reloaded in onPostExecute.
                                        if (trackIDEnc.length() > 0) {
                                            // Runs in doInBackground because the service call
                                            // performs network work, which must stay off the main
                                            // thread.
                                            updateToDoStatusWithToken(tokenID, trackIDEnc, -1);
                                        }

                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);

                                        // Reissues the same segment's fetch through
                                        // onCheckedChanged once the update has finished, so the
                                        // reload reflects the new status.
                                        onCheckedChanged(archivedSegmentedControl, R.id.button_one); // calling this causes radio to reload data
                                    }
                                };

                                // The task is started from the main thread as AsyncTask requires,
                                // and onPostExecute returns to the main thread to touch the views.
                                task.execute();

                                break;
                            }
                            case R.id.button_two: {
                                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        if (trackIDEnc.length() > 0) {
                                            updateToDoStatusWithToken(tokenID, trackIDEnc, 1);
                                        }

                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);

                                        onCheckedChanged(archivedSegmentedControl, R.id.button_two); // calling this causes radio to reload data
                                    }
                                };

                                task.execute();

                                break;
                            }
                        }

                        break;
                    }
                    // Same flow as case 1 but against the sent-status service; button_one writes
                    // -1 and button_two writes 1.
                    case 20: {
                        final String trackIDEnc = ((JSONObject) menuItemsArray.opt(position)).optString("TrackIDEnc");

                        switch (archivedSegmentedControl.getCheckedRadioButtonId()) {
                            case R.id.button_one: {
                                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        if (trackIDEnc.length() > 0) {
                                            updateSentStatusWithToken(tokenID, trackIDEnc, -1);
                                        }

                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);

                                        onCheckedChanged(archivedSegmentedControl, R.id.button_one); // calling this causes radio to reload data
                                    }
                                };

                                task.execute();

                                break;
                            }
                            case R.id.button_two: {
                                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        if (trackIDEnc.length() > 0) {
                                            updateSentStatusWithToken(tokenID, trackIDEnc, 1);
                                        }

                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);

                                        onCheckedChanged(archivedSegmentedControl, R.id.button_two); // calling this causes radio to reload data
                                    }
                                };

                                task.execute();

                                break;
                            }
                        }

                        break;
                    }
                }
            }
        });

        // From here the list reads its rows through the new adapter; any earlier adapter on this
        // ListView is dropped.
        menuTableView.setAdapter(firstTableViewControllerAdapter);

        // A feature screen always loads on start, while the main menu loads only when the caller
        // asked for it with FirstMenuLoad and a token was present.
        if (inceptionNumber != 0 || firstMenuLoad) {
            // Cleared first so a later onStart on the same instance does not trigger a second
            // automatic main-menu load.
            firstMenuLoad = false;

            firstTableViewControllerAdapter.setInceptionNumber(inceptionNumber);
            refresh();
        }

        menuOrderMutableDictionary = new JSONObject();

        // Marks a load as in progress even when nothing was started, so a swipe refresh spinner
        // keeps turning until some path clears the flag.
        isLoading = true;

        // Features 1 and 20 show the archived segment bar; calling onCheckedChanged directly
        // starts the button_one fetch even though no radio event occurred.
        if (inceptionNumber == 1 || inceptionNumber == 20) {
            onCheckedChanged(archivedSegmentedControl, R.id.button_one);

            // Chooses the contextual-action menu to match the selected segment: archive actions
            // for the active list, unarchive actions for the archived one.
            switch (archivedSegmentedControl.getCheckedRadioButtonId()) {
                case R.id.button_one: {
                    // Callback for an action mode offering archive; pressing the archive item only
                    // closes the mode, and onDestroyActionMode clears currentActionMode.
                    modeCallback = new ActionMode.Callback() {

                        @Override
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            mode.setTitle("Action");
                            mode.getMenuInflater().inflate(R.menu.actions_archive, menu);

                            return true;
                        }

                        @Override
                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                            // Returning false tells the framework the menu was not changed on
                            // prepare.
                            return false;
                        }

                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menu_archive: {
                                    // Finishing the mode triggers onDestroyActionMode, which
                                    // resets currentActionMode to null.
                                    mode.finish();

                                    return true;
                                }
                            }

                            return false;
                        }

                        @Override
                        public void onDestroyActionMode(ActionMode mode) {
                            currentActionMode = null;
                        }
                    };

                    break;
                }
                case R.id.button_two: {
                    // Same shape as the archive callback but inflates the unarchive menu and
                    // reacts to menu_unarchive.
                    modeCallback = new ActionMode.Callback() {

                        @Override
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            mode.setTitle("Action");
                            mode.getMenuInflater().inflate(R.menu.actions_unarchive, menu);

                            return true;
                        }

                        @Override
                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                            return false;
                        }

                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menu_unarchive: {
                                    mode.finish();

                                    return true;
                                }
                            }

                            return false;
                        }

                        @Override
                        public void onDestroyActionMode(ActionMode mode) {
                            currentActionMode = null;
                        }
                    };

                    break;
                }
            }

            // The segment bar is shown only for features 1 and 20;
            // doInceptionLogicWithInceptionNumber applies the same rule on every later load.
            archivedView.setVisibility(View.VISIBLE);
        } else {
            archivedView.setVisibility(View.GONE);
            // Other screens have no action mode, so clearing it here keeps the click handler from
            // returning early.
            currentActionMode = null;
        }

        menuTableView.setBackgroundColor(colorTheme);
        // The toolbar gets a darker shade of the theme; for example colorTheme 0xFF3366CC becomes
        // 0xFF003399.
        menuToolbar.setBackgroundColor(darkerColorForColor(colorTheme));

        archivedView.setBackgroundColor(colorTheme);

        // Handles a row tap: on the main menu it drills into the tapped feature or broadcasts it;
        // inside a feature it broadcasts the tapped item with fields chosen by the feature number.
        menuTableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The progress layout is shown at the start of each tap and hidden again at the
                // end of whichever branch runs.
                refreshSpinnerLayout.setVisibility(View.VISIBLE);
                refreshSpinner.setProgress(0);
                Object object = menuTableView.getItemAtPosition(position);

                // While an action mode is active taps are ignored, and the progress layout shown
                // above stays visible.
                if (currentActionMode != null) {
                    return;
                }

                // On the main menu the tapped object is a menu definition entry from the adapter,
                // either a Section or a Row.
                if (inceptionNumber == 0) {
                    JSONObject menuItem = (JSONObject) object;
                    String objectType = menuItem.optString("ObjectType");
                    int featureID = -1;
                    int featureGroupID = -1;
                    String description = "";

                    // Section rows are headers and take no action; the progress layout is hidden
                    // below.
                    if (objectType.equalsIgnoreCase("Section")) {

                    } else if (objectType.equalsIgnoreCase("Row")) {
                        featureGroupID = menuItem.optInt("FeatureGroupID");
                        // Rows kept by reorderMenuItemsWithMenuDefinitionItemsArray all carry a
                        // Details object holding the matched org feature, so featureID and
                        // description come from that feature.
                        JSONObject rowDetails = menuItem.optJSONObject("Details");
                        featureID = rowDetails.optInt("FeatureID");
                        description = rowDetails.optString("Description");

                        // Feature IDs decide whether the tap is handed off by broadcast or opens a
                        // feature list here; cases listed after default are still matched by
                        // value, because a default label only matters for fall-through.
                        switch (featureID) {
                            // Feature 5 falls through to 10, so both broadcast the feature ID with
                            // the row description as header title.
                            case 5: {
                            }
                            case 10: {
                                Intent intent = new Intent("Delegate_PressedMenuItemType");
                                intent.putExtra("FeatureID", featureID);
                                intent.putExtra("TitleForHeader", description);

                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                                break;
                            }
                            // These IDs have no body and fall through to default, which opens the
                            // feature list inside this fragment; an ID with no case at all lands
                            // in default too.
                            case 20: {
                            }
                            case 1: {
                            }
                            case 2: {
                            }
                            case 3: {
                            }
                            case 4: {
                            }
                            case 6: {
                            }
                            case 7: {
                            }
                            case 8: {
                            }
                            case 9: {
                            }
                            case 14: {
                            }
                            case 15: {
                            }
                            case 16: {
                            }
                            case 17: {
                            }
                            case 18: {
                            }
                            case 19: {
                            }
                            case 22: {
                            }
                            case 23: {
                            }
                            case 24: {
                            }
                            case 30: {
                            }
                            case 31: {
                            }
                            case 32: {
                            }
                            case 33: {
                            }
                            case 34: {
                            }
                            case 35: {
                            }
                            case 36: {
                            }
                            default: {
                                // Switching screens: the header becomes the feature description
                                // and inceptionNumber becomes the feature ID, so refresh loads
                                // that feature's list.
                                headerText = description;
                                menuHeaderLabel.setText(headerText);

                                inceptionNumber = featureID;
                                firstTableViewControllerAdapter.setInceptionNumber(inceptionNumber);

                                selectedFeatureID = featureID;
                                selectedFeatureGroupID = featureGroupID;
                                // Remembered because doInceptionLogicWithInceptionNumber's
                                // non-dynamic branch filters the cached blogs with these values.
                                selectedRowMutableDictionary = rowDetails;

                                refresh();

                                break;
                            }
                            // Feature 11 is broadcast with its ID only, without a header title.
                            case 11: {
                                Intent intent = new Intent("Delegate_PressedMenuItemType");
                                intent.putExtra("FeatureID", featureID);

                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                                break;
                            }
                            // Feature 12 does nothing on tap.
                            case 12: {
                                break;
                            }
                            // Feature 13 is broadcast with an empty title and BlogType 0.
                            case 13: {
                                Intent intent = new Intent("Delegate_PressedMenuItemType");
                                intent.putExtra("FeatureID", featureID);
                                intent.putExtra("TitleForHeader", "");
                                intent.putExtra("BlogType", 0);

                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                                break;
                            }
                        }
                    }

                    // Reached for both Section and Row taps, so the progress layout always hides
                    // after a main-menu tap that got past the action-mode check.
                    refreshSpinner.setProgress(100);
                    refreshSpinnerLayout.setVisibility(View.GONE);
                    isLoading = false;
                } else {

                    // Inside a feature list every row is broadcast with the current feature as
                    // FeatureID; only the extras differ by feature.
                    switch (inceptionNumber) {
                        case 1: {
                            JSONObject myMenuItem = (JSONObject) menuItemsArray.opt(position);
                            // For to-do and can-do lists PressedItemID is a String, whereas
                            // blog-style lists send it as a double, so a receiver must read the
                            // type matching the feature.
                            String pressedItemID = myMenuItem.optString("ProcessRecNumEnc");
                            String titleForHeader = myMenuItem.optString("ProcessName");

                            Intent intent = new Intent("Delegate_PressedMenuItemType");
                            intent.putExtra("FeatureID", inceptionNumber);
                            intent.putExtra("PressedItemID", pressedItemID);
                            intent.putExtra("TitleForHeader", titleForHeader);

                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            break;
                        }
                        case 20: {
                            JSONObject myMenuItem = (JSONObject) menuItemsArray.opt(position);
                            String pressedItemID = myMenuItem.optString("ProcessRecNumEnc");
                            String titleForHeader = myMenuItem.optString("ProcessName");
                            // The sent list also passes its RouteDate, parsed from the "(digits"
                            // form into a Date and attached as a Serializable ExtraInfo.
                            Date routeDate = deserializeJsonDateString13(myMenuItem.optString("RouteDate"));

                            Intent intent = new Intent("Delegate_PressedMenuItemType");
                            intent.putExtra("PressedItemID", pressedItemID);
                            intent.putExtra("FeatureID", inceptionNumber);
                            intent.putExtra("TitleForHeader", titleForHeader);
                            intent.putExtra("ExtraInfo", routeDate);

                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            break;
                        }
                        case 2: {
                            JSONObject myMenuItem = (JSONObject) menuItemsArray.opt(position);
                            String pressedItemID = myMenuItem.optString("ProcessRecNumEnc");
                            String titleForHeader = myMenuItem.optString("ProcessName");

                            Intent intent = new Intent("Delegate_PressedMenuItemType");
                            intent.putExtra("FeatureID", inceptionNumber);
                            intent.putExtra("PressedItemID", pressedItemID);
                            intent.putExtra("TitleForHeader", titleForHeader);

                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            break;
                        }
                        case 3: {
                            JSONObject myMenuItem = (JSONObject) menuItemsArray.opt(position);
                            // optDouble returns NaN when BlogID is missing, and that NaN is what
                            // gets broadcast in that case.
                            double pressedItemID = myMenuItem.optDouble("BlogID");
                            // Cases 3, 35 and 36 cast the raw value, so BlogDesc must be a String
                            // here or a ClassCastException is thrown.
                            String titleForHeader = (String) myMenuItem.opt("BlogDesc");

                            double blogType = myMenuItem.optDouble("BlogType");

                            Intent intent = new Intent("Delegate_PressedMenuItemType");
                            intent.putExtra("FeatureID", inceptionNumber);
                            intent.putExtra("PressedItemID", pressedItemID);
                            intent.putExtra("TitleForHeader", titleForHeader);
                            intent.putExtra("BlogType", blogType);

                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            break;
                        }
                        case 4: {
                            JSONObject myMenuItem = (JSONObject) menuItemsArray.opt(position);
                            double pressedItemID = myMenuItem.optDouble("BlogID");
                            String titleForHeader = myMenuItem.optString("BlogDesc");

                            double blogType = myMenuItem.optDouble("BlogType");

                            Intent intent = new Intent("Delegate_PressedMenuItemType");
                            intent.putExtra("FeatureID", inceptionNumber);
                            intent.putExtra("PressedItemID", pressedItemID);
                            intent.putExtra("TitleForHeader", titleForHeader);
                            intent.putExtra("BlogType", blogType);

                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            break;
                        }
                        // Features 5 and 10 to 13 never open a list here, so a tap in them does
                        // nothing but hide the progress layout.
                        case 5: {
                        }
                        case 10: {
                        }
                        case 11: {
                        }
                        case 12: {
                        }
                        case 13: {
                            break;
                        }
                        case 6: {
                            JSONObject myMenuItem = (JSONObject) menuItemsArray.opt(position);
                            double pressedItemID = myMenuItem.optDouble("BlogID");
                            String titleForHeader = myMenuItem.optString("BlogDesc");

                            double blogType = myMenuItem.optDouble("BlogType");
                            // Features 6, 22 to 24 and 30 to 34 also pass the row's BlogData
                            // string as ExtraInfo.
                            String blogData = myMenuItem.optString("BlogData");

                            Intent intent = new Intent("Delegate_PressedMenuItemType");
                            intent.putExtra("FeatureID", inceptionNumber);
                            intent.putExtra("PressedItemID", pressedItemID);
                            intent.putExtra("TitleForHeader", titleForHeader);
                            intent.putExtra("BlogType", blogType);
                            intent.putExtra("ExtraInfo", blogData);

                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            break;
                        }
                        case 7: {
                            JSONObject myMenuItem = (JSONObject) menuItemsArray.opt(position);
                            double pressedItemID = myMenuItem.optDouble("BlogID");
                            String titleForHeader = myMenuItem.optString("BlogDesc");

                            double blogType = myMenuItem.optDouble("BlogType");

                            Intent intent = new Intent("Delegate_PressedMenuItemType");
                            intent.putExtra("FeatureID", inceptionNumber);
                            intent.putExtra("PressedItemID", pressedItemID);
                            intent.putExtra("TitleForHeader", titleForHeader);
                            intent.putExtra("BlogType", blogType);

                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            break;
                        }
                        case 8: {
                            JSONObject myMenuItem = (JSONObject) menuItemsArray.opt(position);
                            double pressedItemID = myMenuItem.optDouble("BlogID");
                            String titleForHeader = myMenuItem.optString("BlogDesc");

                            double blogType = myMenuItem.optDouble("BlogType");

                            Intent intent = new Intent("Delegate_PressedMenuItemType");
                            intent.putExtra("FeatureID", inceptionNumber);
                            intent.putExtra("PressedItemID", pressedItemID);
                            intent.putExtra("TitleForHeader", titleForHeader);
                            intent.putExtra("BlogType", blogType);

                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            break;
                        }
                        case 9: {
                            JSONObject myMenuItem = (JSONObject) menuItemsArray.opt(position);
                            double pressedItemID = myMenuItem.optDouble("BlogID");
                            String titleForHeader = myMenuItem.optString("BlogDesc");

                            double blogType = myMenuItem.optDouble("BlogType");

                            Intent intent = new Intent("Delegate_PressedMenuItemType");
                            intent.putExtra("FeatureID", inceptionNumber);
                            intent.putExtra("PressedItemID", pressedItemID);
                            intent.putExtra("TitleForHeader", titleForHeader);
                            intent.putExtra("BlogType", blogType);

                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            break;
                        }
                        case 14: {
                            JSONObject myMenuItem = (JSONObject) menuItemsArray.opt(position);
                            double pressedItemID = myMenuItem.optDouble("BlogID");
                            String titleForHeader = myMenuItem.optString("BlogDesc", "");

                            double blogType = myMenuItem.optDouble("BlogType");
                            String blogData = "";

                            // For feature 14 BlogData goes under its own extra key, and a JSON
                            // null becomes an empty string instead of the text "null".
                            if (!myMenuItem.isNull("BlogData")) {
                                blogData = myMenuItem.optString("BlogData", "");
                            }

                            Intent intent = new Intent("Delegate_PressedMenuItemType");
                            intent.putExtra("FeatureID", inceptionNumber);
                            intent.putExtra("PressedItemID", pressedItemID);
                            intent.putExtra("TitleForHeader", titleForHeader);
                            intent.putExtra("BlogType", blogType);
                            intent.putExtra("BlogData", blogData);

                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            break;
                        }
                        case 15: {
                            JSONObject myMenuItem = (JSONObject) menuItemsArray.opt(position);
                            double pressedItemID = myMenuItem.optDouble("BlogID");
                            String titleForHeader = myMenuItem.optString("BlogDesc");

                            double blogType = myMenuItem.optDouble("BlogType");

                            Intent intent = new Intent("Delegate_PressedMenuItemType");
                            intent.putExtra("FeatureID", inceptionNumber);
                            intent.putExtra("PressedItemID", pressedItemID);
                            intent.putExtra("TitleForHeader", titleForHeader);
                            intent.putExtra("BlogType", blogType);

                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            break;
                        }
                        case 16: {
                            JSONObject myMenuItem = (JSONObject) menuItemsArray.opt(position);
                            double pressedItemID = myMenuItem.optDouble("BlogID");
                            String titleForHeader = myMenuItem.optString("BlogDesc");

                            double blogType = myMenuItem.optDouble("BlogType");

                            Intent intent = new Intent("Delegate_PressedMenuItemType");
                            intent.putExtra("FeatureID", inceptionNumber);
                            intent.putExtra("PressedItemID", pressedItemID);
                            intent.putExtra("TitleForHeader", titleForHeader);
                            intent.putExtra("BlogType", blogType);

                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            break;
                        }
                        case 17: {
                            JSONObject myMenuItem = (JSONObject) menuItemsArray.opt(position);
                            double pressedItemID = myMenuItem.optDouble("BlogID");
                            String titleForHeader = myMenuItem.optString("BlogDesc");

                            double blogType = myMenuItem.optDouble("BlogType");

                            Intent intent = new Intent("Delegate_PressedMenuItemType");
                            intent.putExtra("FeatureID", inceptionNumber);
                            intent.putExtra("PressedItemID", pressedItemID);
                            intent.putExtra("TitleForHeader", titleForHeader);
                            intent.putExtra("BlogType", blogType);

                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            break;
                        }
                        case 18: {
                            JSONObject myMenuItem = (JSONObject) menuItemsArray.opt(position);
                            double pressedItemID = myMenuItem.optDouble("BlogID");
                            String titleForHeader = myMenuItem.optString("BlogDesc");

                            double blogType = myMenuItem.optDouble("BlogType");

                            Intent intent = new Intent("Delegate_PressedMenuItemType");
                            intent.putExtra("FeatureID", inceptionNumber);
                            intent.putExtra("PressedItemID", pressedItemID);
                            intent.putExtra("TitleForHeader", titleForHeader);
                            intent.putExtra("BlogType", blogType);

                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            break;
                        }
                        case 19: {
                            JSONObject myMenuItem = (JSONObject) menuItemsArray.opt(position);
                            double pressedItemID = myMenuItem.optDouble("BlogID");
                            String titleForHeader = myMenuItem.optString("BlogDesc");

                            double blogType = myMenuItem.optDouble("BlogType");

                            Intent intent = new Intent("Delegate_PressedMenuItemType");
                            intent.putExtra("FeatureID", inceptionNumber);
                            intent.putExtra("PressedItemID", pressedItemID);
                            intent.putExtra("TitleForHeader", titleForHeader);
                            intent.putExtra("BlogType", blogType);

                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            break;
                        }
                        case 22: {
                            JSONObject myMenuItem = (JSONObject) menuItemsArray.opt(position);
                            double pressedItemID = myMenuItem.optDouble("BlogID");
                            String titleForHeader = myMenuItem.optString("BlogDesc");

                            double blogType = myMenuItem.optDouble("BlogType");
                            String blogData = myMenuItem.optString("BlogData");

                            Intent intent = new Intent("Delegate_PressedMenuItemType");
                            intent.putExtra("FeatureID", inceptionNumber);
                            intent.putExtra("PressedItemID", pressedItemID);
                            intent.putExtra("TitleForHeader", titleForHeader);
                            intent.putExtra("BlogType", blogType);
                            intent.putExtra("ExtraInfo", blogData);

                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            break;
                        }
                        case 23: {
                            JSONObject myMenuItem = (JSONObject) menuItemsArray.opt(position);
                            double pressedItemID = myMenuItem.optDouble("BlogID");
                            String titleForHeader = myMenuItem.optString("BlogDesc");

                            double blogType = myMenuItem.optDouble("BlogType");
                            String blogData = myMenuItem.optString("BlogData");

                            Intent intent = new Intent("Delegate_PressedMenuItemType");
                            intent.putExtra("FeatureID", inceptionNumber);
                            intent.putExtra("PressedItemID", pressedItemID);
                            intent.putExtra("TitleForHeader", titleForHeader);
                            intent.putExtra("BlogType", blogType);
                            intent.putExtra("ExtraInfo", blogData);

                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            break;
                        }
                        case 24: {
                            JSONObject myMenuItem = (JSONObject) menuItemsArray.opt(position);
                            double pressedItemID = myMenuItem.optDouble("BlogID");
                            String titleForHeader = myMenuItem.optString("BlogDesc");

                            double blogType = myMenuItem.optDouble("BlogType");
                            String blogData = myMenuItem.optString("BlogData");

                            Intent intent = new Intent("Delegate_PressedMenuItemType");
                            intent.putExtra("FeatureID", inceptionNumber);
                            intent.putExtra("PressedItemID", pressedItemID);
                            intent.putExtra("TitleForHeader", titleForHeader);
                            intent.putExtra("BlogType", blogType);
                            intent.putExtra("ExtraInfo", blogData);

                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            break;
                        }
                        case 30: {
                            JSONObject myMenuItem = (JSONObject) menuItemsArray.opt(position);
                            double pressedItemID = myMenuItem.optDouble("BlogID");
                            String titleForHeader = myMenuItem.optString("BlogDesc");

                            double blogType = myMenuItem.optDouble("BlogType");
                            String blogData = myMenuItem.optString("BlogData");

                            Intent intent = new Intent("Delegate_PressedMenuItemType");
                            intent.putExtra("FeatureID", inceptionNumber);
                            intent.putExtra("PressedItemID", pressedItemID);
                            intent.putExtra("TitleForHeader", titleForHeader);
                            intent.putExtra("BlogType", blogType);
                            intent.putExtra("ExtraInfo", blogData);

                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            break;
                        }
                        case 31: {
                            JSONObject myMenuItem = (JSONObject) menuItemsArray.opt(position);
                            double pressedItemID = myMenuItem.optDouble("BlogID");
                            String titleForHeader = myMenuItem.optString("BlogDesc");

                            double blogType = myMenuItem.optDouble("BlogType");
                            String blogData = myMenuItem.optString("BlogData");

                            Intent intent = new Intent("Delegate_PressedMenuItemType");
                            intent.putExtra("FeatureID", inceptionNumber);
                            intent.putExtra("PressedItemID", pressedItemID);
                            intent.putExtra("TitleForHeader", titleForHeader);
                            intent.putExtra("BlogType", blogType);
                            intent.putExtra("ExtraInfo", blogData);

                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            break;
                        }
                        case 32: {
                            JSONObject myMenuItem = (JSONObject) menuItemsArray.opt(position);
                            double pressedItemID = myMenuItem.optDouble("BlogID");
                            String titleForHeader = myMenuItem.optString("BlogDesc");

                            double blogType = myMenuItem.optDouble("BlogType");
                            String blogData = myMenuItem.optString("BlogData");

                            Intent intent = new Intent("Delegate_PressedMenuItemType");
                            intent.putExtra("FeatureID", inceptionNumber);
                            intent.putExtra("PressedItemID", pressedItemID);
                            intent.putExtra("TitleForHeader", titleForHeader);
                            intent.putExtra("BlogType", blogType);
                            intent.putExtra("ExtraInfo", blogData);

                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            break;
                        }
                        case 33: {
                            JSONObject myMenuItem = (JSONObject) menuItemsArray.opt(position);
                            double pressedItemID = myMenuItem.optDouble("BlogID");
                            String titleForHeader = myMenuItem.optString("BlogDesc");

                            double blogType = myMenuItem.optDouble("BlogType");
                            String blogData = myMenuItem.optString("BlogData");

                            Intent intent = new Intent("Delegate_PressedMenuItemType");
                            intent.putExtra("FeatureID", inceptionNumber);
                            intent.putExtra("PressedItemID", pressedItemID);
                            intent.putExtra("TitleForHeader", titleForHeader);
                            intent.putExtra("BlogType", blogType);
                            intent.putExtra("ExtraInfo", blogData);

                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            break;
                        }
                        case 34: {
                            JSONObject myMenuItem = (JSONObject) menuItemsArray.opt(position);
                            double pressedItemID = myMenuItem.optDouble("BlogID");
                            String titleForHeader = myMenuItem.optString("BlogDesc");

                            double blogType = myMenuItem.optDouble("BlogType");
                            String blogData = myMenuItem.optString("BlogData");

                            Intent intent = new Intent("Delegate_PressedMenuItemType");
                            intent.putExtra("FeatureID", inceptionNumber);
                            intent.putExtra("PressedItemID", pressedItemID);
                            intent.putExtra("TitleForHeader", titleForHeader);
                            intent.putExtra("BlogType", blogType);
                            intent.putExtra("ExtraInfo", blogData);

                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            break;
                        }
                        case 35: {
                            JSONObject myMenuItem = (JSONObject) menuItemsArray.opt(position);
                            double pressedItemID = myMenuItem.optDouble("BlogID");
                            String titleForHeader = (String) myMenuItem.opt("BlogDesc");

                            double blogType = myMenuItem.optDouble("BlogType");

                            Intent intent = new Intent("Delegate_PressedMenuItemType");
                            intent.putExtra("FeatureID", inceptionNumber);
                            intent.putExtra("PressedItemID", pressedItemID);
                            intent.putExtra("TitleForHeader", titleForHeader);
                            intent.putExtra("BlogType", blogType);

                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            break;
                        }
                        case 36: {
                            JSONObject myMenuItem = (JSONObject) menuItemsArray.opt(position);
                            double pressedItemID = myMenuItem.optDouble("BlogID");
                            String titleForHeader = (String) myMenuItem.opt("BlogDesc");

                            double blogType = myMenuItem.optDouble("BlogType");

                            Intent intent = new Intent("Delegate_PressedMenuItemType");
                            intent.putExtra("FeatureID", inceptionNumber);
                            intent.putExtra("PressedItemID", pressedItemID);
                            intent.putExtra("TitleForHeader", titleForHeader);
                            intent.putExtra("BlogType", blogType);

                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            break;
                        }
                        // Dynamic features above 99 additionally pass the whole row serialized as
                        // "MenuItem"; any other unlisted feature gets the same extras without it.
                        default: {
                            if (inceptionNumber > 99) {
                                JSONObject myMenuItem = (JSONObject) menuItemsArray.opt(position);
                                double pressedItemID = myMenuItem.optDouble("BlogID");
                                String titleForHeader = myMenuItem.optString("BlogDesc");

                                double blogType = myMenuItem.optDouble("BlogType");
                                String blogData = myMenuItem.optString("BlogData");

                                Intent intent = new Intent("Delegate_PressedMenuItemType");
                                intent.putExtra("FeatureID", inceptionNumber);
                                intent.putExtra("PressedItemID", pressedItemID);
                                intent.putExtra("TitleForHeader", titleForHeader);
                                intent.putExtra("BlogType", blogType);
                                intent.putExtra("ExtraInfo", blogData);
                                intent.putExtra("MenuItem", myMenuItem.toString());

                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                            } else {
                                JSONObject myMenuItem = (JSONObject) menuItemsArray.opt(position);
                                double pressedItemID = myMenuItem.optDouble("BlogID");
                                String titleForHeader = myMenuItem.optString("BlogDesc");

                                double blogType = myMenuItem.optDouble("BlogType");
                                String blogData = myMenuItem.optString("BlogData");

                                Intent intent = new Intent("Delegate_PressedMenuItemType");
                                intent.putExtra("FeatureID", inceptionNumber);
                                intent.putExtra("PressedItemID", pressedItemID);
                                intent.putExtra("TitleForHeader", titleForHeader);
                                intent.putExtra("BlogType", blogType);
                                intent.putExtra("ExtraInfo", blogData);

                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                            }

                            break;
                        }
                    }

                    // Runs after every inner case, including the empty ones, so the progress
                    // layout always hides and loading ends.
                    refreshSpinner.setProgress(100);
                    refreshSpinnerLayout.setVisibility(View.GONE);
                    isLoading = false;
                }

                int selectedIndex = (Integer) position;
                // Marks the tapped row view selected so it can show its selected state.
                view.setSelected(true);
            }
        });
    }

    /**
     * Polls once a second while isLoading is true and stops the swipe spinner on the first run
     * that finds it false; it reposts itself, so it stops only through that check.
     */
    private final Runnable refreshing = new Runnable() {
        @Override
        public void run() {
            try {
                if (isLoading) {
                    handler.postDelayed(this, 1000);
                } else {
                    swipeLayout.setRefreshing(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Swipe-to-refresh entry: marks loading, reloads the current screen and starts polling for
     * completion.
     */
    @Override
    public void onRefresh()
    {
        isLoading = true;
        refresh();
        // post rather than postDelayed runs the first check at once, so a load that finished
        // synchronously, such as the main menu without a token, stops the spinner right away.
        handler.post(refreshing);
    }

    /**
     * Runs before onStart, so the fields created here already exist when onStart passes them to
     * the adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment adds no options menu items.
        setHasOptionsMenu(false);

        blogLookupMutableDictionary = new JSONObject();
        // Must be non-null before onStart builds the adapter, which takes this array in its
        // constructor.
        positionMenuDefinitionMutableArray = new JSONArray();
    }

    /**
     * Implemented by the anonymous listener in onStart; the adapter calls archiveForm with the
     * archive button view, whose tag holds the row position.
     */
    public interface BtnClickListenerArchive {
        void archiveForm(View view);
    }

    /**
     * Finds the layout's views and installs their listeners; it runs on each onStart, so the
     * footer guard below keeps the badge footer from being added twice.
     */
    private void initViews() {
        closeButton = (Button) getView().findViewById(R.id.closeButton);
        // Close returns to the main menu without calling refresh, so
        // doInceptionLogicWithInceptionNumber works with the arrays as they stand.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inceptionNumber = 0;
                headerText = "Main Menu";
                menuHeaderLabel.setText(headerText);

                firstTableViewControllerAdapter.setInceptionNumber(inceptionNumber);
                doInceptionLogicWithInceptionNumber(inceptionNumber);
            }
        });

        menuTableView = (ListView) getView().findViewById(R.id.menuTableView);

        menuToolbar = (Toolbar) getView().findViewById(R.id.menuToolbar);

        refreshSpinnerLayout = (LinearLayout) getView().findViewById(R.id.refreshSpinnerLayout);
        refreshSpinner = (ProgressBar) getView().findViewById(R.id.refreshSpinner);

        archivedView = (LinearLayout) getView().findViewById(R.id.archivedView);
        archivedSegmentedControl = (SegmentedRadioGroup) getView().findViewById(R.id.archivedSegmentedControl);
        // Segment changes reach onCheckedChanged, which refetches the current feature list.
        archivedSegmentedControl.setOnCheckedChangeListener(this);

        swipeLayout = (SwipeRefreshLayout)getView().findViewById(R.id.swipe_container);

        swipeLayout.setOnRefreshListener(this);
        // The swipe spinner uses black as its only colour.
        swipeLayout.setColorSchemeResources(android.R.color.black);
        // Created during onStart on the main thread, so the runnables it posts touch views on that
        // thread.
        handler = new Handler();

        archiveBarButtonItem = (Button) getView().findViewById(R.id.archivedBarButtonItem);
        // Toggles edit mode and relabels the button: Edit in white when off, Done in red when on;
        // leaving edit mode also clears currentActionMode.
        archiveBarButtonItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode == true) {
                    editMode = false;
                    currentActionMode = null;
                    archiveBarButtonItem.setTextColor(Color.WHITE);
                    archiveBarButtonItem.setText("Edit");
                } else {
                    editMode = true;
                    archiveBarButtonItem.setTextColor(Color.RED);
                    archiveBarButtonItem.setText("Done");
                }

                firstTableViewControllerAdapter.setEditMode(editMode);
                // The adapter must redraw rows after the flag changes, otherwise visible rows keep
                // their old layout.
                firstTableViewControllerAdapter.notifyDataSetChanged();
            }
        });

        menuHeaderLabel = (TextView) getView().findViewById(R.id.menuHeaderLabel);

        // The footer holding the badge image is added only once; with isSelectable false it cannot
        // be clicked as a row.
        if (menuTableView.getFooterViewsCount() <= 0) {
            if (getActivity() != null) {
                // When getActivity is null no layout is created and the calls below use the value
                // already in the field.
                menuImageBadgeLayout = new LinearLayout(getActivity().getApplicationContext());
            }
            menuImageBadgeLayout.setBackgroundColor(Color.WHITE);
            menuImageBadgeLayout.setGravity(Gravity.CENTER);
            menuTableView.addFooterView(menuImageBadgeLayout, null, false);
        }
    }

    /**
     * Only inflates the layout; views are looked up later in initViews, called from onStart once
     * getView is available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.first_table_view_controller, container, false);

        return rootView;
    }

    /**
     * Parses the millisecond count that follows the first "("; for "/Date(1234567890123+0100)/"
     * start is 6, end walks the digits to the '+' at 19, and the 13 digits become the Date,
     * ignoring the offset.
     */
    public Date deserializeJsonDateString13(String dateString) {
        // With no "(" indexOf gives -1, so start becomes 0 and the string must begin with the
        // number.
        int start = dateString.indexOf("(") + 1;
        // end starts one past start, so the first character is taken without the digit test, which
        // lets a leading minus sign through.
        int end = start + 1;
        while (end < dateString.length() && Character.isDigit(dateString.charAt(end))) end++;
        long parsedDate = Long.parseLong(dateString.substring(start, end));

        return new Date(parsedDate);
    }

    public Date deserializeJsonDateString10(String dateString) {
        if (dateString.length() < 10) {
            while (dateString.length() < 10) {
                if (dateString.startsWith("-")) {
                    dateString = dateString.substring(1);

                    dateString = "0" + dateString;
                    dateString = "-" + dateString;
                } else {
                    dateString = "0" + dateString;
                }
            }
        }

        long parsedDate = (long)Integer.parseInt(dateString.substring(0, 10));
        parsedDate *= 1000;

        return new Date(parsedDate);
    }

    /**
     * Clears the arrays that the current screen will refill and then reruns the load for
     * inceptionNumber.
     */
    public void refresh() {
        if (inceptionNumber == 0) {
            // A new array rather than a cleared one, so the adapter keeps showing the old menu
            // until the load hands it the new array.
            positionMenuDefinitionMutableArray = new JSONArray();

            menuSectionsArray = new JSONArray();
            menuHeadersArray = new JSONArray();
            menuItemsArray = new JSONArray();
            originalMenuItemsArray = new JSONArray();
        } else {
            positionMenuDefinitionMutableArray = new JSONArray();
            menuItemsArray = new JSONArray();
            menuSectionsArray = new JSONArray();
            menuHeadersArray = new JSONArray();
            menuItemsArray = new JSONArray();
            originalMenuItemsArray = new JSONArray();
        }

        // All loading happens here; refresh only resets state first.
        doInceptionLogicWithInceptionNumber(inceptionNumber);
    }

    /**
     * Only the archived segment bar triggers a reload; other radio groups are ignored.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        if (radioGroup == archivedSegmentedControl) {
            isLoading = true;

            // Replaced with an empty array because the status callbacks append to menuItemsArray,
            // which would otherwise mix the two segments' items.
            menuItemsArray = new JSONArray();

            firstTableViewControllerAdapter.setInceptionNumber(inceptionNumber);
            firstTableViewControllerAdapter.notifyDataSetChanged();

            // The newly checked button is read again inside doInceptionLogicWithInceptionNumber to
            // choose the status to fetch.
            doInceptionLogicWithInceptionNumber(inceptionNumber);
        }
    }

    /**
     * Sends the status change for one to-do item; it is called from doInBackground of the archive
     * tasks. Any exception is printed and false returned.
     */
    public boolean updateToDoStatusWithToken(String tokenID, String trackingIDEnc, int status) {
        boolean result = false;
        ServiceData service = new ServiceData();

        try {
            result = Boolean.valueOf(service.UpdateToDoStatus(tokenID, trackingIDEnc, status, true));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Same as updateToDoStatusWithToken but for the sent list, returning the service's boolean or
     * false on an exception.
     */
    public boolean updateSentStatusWithToken(String tokenID, String trackingIDEnc, int status) {
        boolean result = false;
        ServiceData service = new ServiceData();

        try {
            result = service.UpdateSentStatus(tokenID, trackingIDEnc, status, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    public JSONArray reorderMenuItemsWithMenuItemsArray(JSONArray inputArray) {
        JSONArray outputArray = new JSONArray();
        JSONObject inputFeature;

        for (int i = 0; i < inputArray.length(); i++) {
            try {
                inputFeature = inputArray.getJSONObject(i);

                if (outputArray.length() > 0) {
                    int featureID = inputFeature.optInt("FeatureID");
                    int positionALevel = 0;

                    if (menuOrderMutableDictionary.optInt(Integer.toString(featureID), -1) != -1) {
                        positionALevel = menuOrderMutableDictionary.optInt(Integer.toString(featureID));
                    } else {
                        positionALevel = 0;
                    }

                    int arrayCount = 0;

                    for (int j = 0; j < outputArray.length(); j++) {
                        JSONObject outputFeature = outputArray.optJSONObject(j);
                        int optFeatureID = outputFeature.optInt("FeatureID");
                        int positionBLevel = 0;

                        if (menuOrderMutableDictionary.optInt(Integer.toString(optFeatureID), -1) != -1) {
                            positionBLevel = menuOrderMutableDictionary.optInt(Integer.toString(optFeatureID));
                        } else {
                            positionBLevel = 0;
                        }

                        if (positionALevel <= positionBLevel) {
                            break;
                        }

                        arrayCount++;
                    }

                    JSONArray tempArray = new JSONArray();

                    for (int k = 0; k < outputArray.length(); k++) {
                        JSONObject currentFeature = outputArray.optJSONObject(k);

                        if (k < arrayCount) {
                            tempArray.put(k, currentFeature);
                        } else {
                            int index = k + 1;
                            tempArray.put(index, currentFeature);
                        }
                    }

                    try {
                        tempArray.put(arrayCount, inputFeature);
                        outputArray = tempArray;
                    } catch (JSONException ex) {
                        return tempArray;
                    }
                } else {
                    outputArray.put(inputFeature);
                }
            } catch (JSONException ex) {
                return outputArray;
            }
        }

        return outputArray;
    }

    /**
     * Loads the screen for the given number and configures the close button, progress layout and
     * segment bar; every caller passes the current inceptionNumber field.
     */
    public void doInceptionLogicWithInceptionNumber(int newInceptionNumber) {
        // The footer is emptied first so repeated calls never stack badges; only the main menu
        // adds one back.
        menuImageBadgeLayout.removeAllViews();

        // On the main menu a new badge image is built and placed in the footer below the list.
        if (newInceptionNumber == 0) {
            if (getActivity() != null) {
                menuImageBadge = new ImageView(getActivity().getApplicationContext());
            }

            menuImageBadge.setAdjustViewBounds(true);
            menuImageBadge.setMaxHeight(150);
            menuImageBadge.setScaleType(ImageView.ScaleType.FIT_CENTER);
            menuImageBadge.setBackgroundColor(Color.WHITE);
            menuImageBadge.setImageResource(R.drawable.catholicedmenubadge);
            menuImageBadgeLayout.addView(menuImageBadge);
        }

        switch (newInceptionNumber) {
            case 0: {
                // Without a token the main menu only hides the progress layout and leaves the list
                // as it is.
                if (!tokenID.equalsIgnoreCase("-1")) {
                    // The main menu has nowhere to close to, so the close button is hidden but
                    // keeps its space.
                    closeButton.setVisibility(View.INVISIBLE);
                    refreshSpinnerLayout.setVisibility(View.VISIBLE);
                    refreshSpinner.setProgress(0);

                    // User blogs are requested only when the shared cache is empty; the reply
                    // lands in the GetUserOrgBlogs branch of the finished callback, which replaces
                    // the cache.
                    if (StartViewController.userOrgBlogsMutableArray.length() <= 0) {
                        Service1 service = new Service1();
                        service.eventHandler = this;

                        try {
                            service.GetUserOrgBlogsAsync(tokenID);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // Org features are fetched on a background thread each time; onPostExecute
                    // then rebuilds the whole main-menu definition on the main thread.
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params) {
                            return new Service1().GetOrgFeatures(tokenID);
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            super.onPostExecute(result);

                            // A null, "-1" or empty reply leaves the cached org features
                            // unchanged, and the menu is rebuilt from the cache.
                            if (result != null && !result.equalsIgnoreCase("-1") && result.length() != 0) {
                                // The reply arrives XML-escaped, so it is unescaped before JSON
                                // parsing; a parse failure is printed and the cache is kept.
                                String xmlResult = stringByUnescapingXML(result);

                                try {
                                    JSONArray orgFeatures = new JSONArray(xmlResult);

                                    if (orgFeatures.length() != 0) {
                                        // Only a non-empty features list replaces the shared
                                        // cache, so an empty reply cannot wipe features loaded
                                        // earlier.
                                        StartViewController.orgFeaturesMutableArray = orgFeatures;
                                        refreshSpinner.setProgress(100);
                                        refreshSpinnerLayout.setVisibility(View.GONE);
                                        isLoading = false;
                                        firstTableViewControllerAdapter.notifyDataSetChanged();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Rebuilt here because the features or user blogs may have changed
                            // since onStart built the lookup.
                            blogLookupMutableDictionary = fsgUtil.getBlogLookupMutableDictionaryWithUserOrgBlogsMutableArray(StartViewController.userOrgBlogsMutableArray, StartViewController.orgFeaturesMutableArray);
                            firstTableViewControllerAdapter.setBlogLookupMutableDictionary(blogLookupMutableDictionary);
                            positionMenuDefinitionMutableArray = new JSONArray();

                            // Without org config the definition stays empty, so the reorder step
                            // builds the menu from the features alone, one Row per feature; a
                            // MenuDefinition that fails to parse also leaves it empty.
                            if (StartViewController.orgConfigMutableDictionary != null) {
                                if (StartViewController.orgConfigMutableDictionary.optString("MenuDefinition").length() > 0) {
                                    String menuDefinition = StartViewController.orgConfigMutableDictionary.optString("MenuDefinition");
                                    String unescapedMenuDefinition = stringByUnescapingXML(menuDefinition);

                                    try {
                                        positionMenuDefinitionMutableArray = new JSONArray(unescapedMenuDefinition);
                                    } catch (JSONException e) {
                                    }
                                } else {
                                    // When the config has no MenuDefinition, a single empty
                                    // section is used, giving [{"SectionName":"Default Header
                                    // Section","ArrayOfFeatures":[]}] with each feature's Row
                                    // appended after it.
                                    positionMenuDefinitionMutableArray = new JSONArray();
                                    JSONObject defaultSection = new JSONObject();

                                    try {
                                        defaultSection.put("SectionName", "Default Header Section");
                                    } catch (JSONException e) {
                                    }

                                    try {
                                        defaultSection.put("ArrayOfFeatures", new JSONArray());
                                    } catch (JSONException e) {
                                    }

                                    positionMenuDefinitionMutableArray.put(defaultSection);
                                }
                            }

                            // Order matters: features must be attached as Details before the strip
                            // step, which reads FeatureID from each Row's Details.
                            positionMenuDefinitionMutableArray = reorderMenuItemsWithMenuDefinitionItemsArray(positionMenuDefinitionMutableArray, StartViewController.orgFeaturesMutableArray);
                            // Drops Rows whose feature has no usable blogs for this user, so the
                            // main menu shows only features that have content.
                            positionMenuDefinitionMutableArray = stripOutFeaturesWithNoBlogsWithFeatureArray(positionMenuDefinitionMutableArray, StartViewController.userOrgBlogsMutableArray);

                            refreshSpinner.setProgress(100);
                            refreshSpinnerLayout.setVisibility(View.GONE);
                            isLoading = false;

                            firstTableViewControllerAdapter.setInceptionNumber(inceptionNumber);
                            firstTableViewControllerAdapter.setPositionMenuDefinitionMutableArray(positionMenuDefinitionMutableArray);
                            firstTableViewControllerAdapter.setMenuItems(originalMenuItemsArray);
                            firstTableViewControllerAdapter.setMenuHeadersArray(menuHeadersArray);
                            firstTableViewControllerAdapter.notifyDataSetChanged();
                        }
                    }.execute();

                    // Runs right after execute, before the features task finishes, so the adapter
                    // first gets the arrays as they are now and the spinner hides; onPostExecute
                    // updates it again later.
                    refreshSpinner.setProgress(100);
                    refreshSpinnerLayout.setVisibility(View.GONE);
                    isLoading = false;

                    firstTableViewControllerAdapter.setInceptionNumber(inceptionNumber);
                    firstTableViewControllerAdapter.setPositionMenuDefinitionMutableArray(positionMenuDefinitionMutableArray);
                    firstTableViewControllerAdapter.setMenuItems(originalMenuItemsArray);
                    firstTableViewControllerAdapter.setMenuHeadersArray(menuHeadersArray);
                    firstTableViewControllerAdapter.notifyDataSetChanged();
                } else {
                    refreshSpinner.setProgress(100);
                    refreshSpinnerLayout.setVisibility(View.GONE);
                    isLoading = false;
                }

                break;
            }
            // To-do (1) and sent (20) share setup: show close, clear the list, then request one
            // status chosen by the segment bar.
            case 1:
            case 20: {
                if (!tokenID.equalsIgnoreCase("-1")) {
                    closeButton.setVisibility(View.VISIBLE);
                    refreshSpinnerLayout.setVisibility(View.VISIBLE);
                    refreshSpinner.setProgress(0);
                    // A new empty list is handed to the adapter at once, so old rows disappear
                    // while the request runs; the reply is appended to this same array.
                    menuItemsArray = new JSONArray();

                    firstTableViewControllerAdapter.setMenuItems(menuItemsArray);
                    firstTableViewControllerAdapter.setMenuHeadersArray(new JSONArray());
                    firstTableViewControllerAdapter.setInceptionNumber(inceptionNumber);

                    firstTableViewControllerAdapter.notifyDataSetChanged();

                    // button_two requests status -1 and button_one or no selection requests status
                    // 1; the archive handler writes the opposite value, which moves an item
                    // between the two lists.
                    switch (newInceptionNumber) {
                        case 1: {
                            switch (archivedSegmentedControl.getCheckedRadioButtonId()) {
                                case R.id.button_two: {
                                    ServiceData service = new ServiceData();
                                    service.eventHandler = this;

                                    try {
                                        // The reply arrives asynchronously in the GetTodoByStatus
                                        // branch of the finished callback.
                                        service.GetToDoByStatusAsync(tokenID, -1, true);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    break;
                                }
                                case R.id.button_one:
                                default: {
                                    ServiceData service = new ServiceData();
                                    service.eventHandler = this;

                                    try {
                                        service.GetToDoByStatusAsync(tokenID, 1, true);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    break;
                                }
                            }

                            break;
                        }
                        case 20: {
                            switch (archivedSegmentedControl.getCheckedRadioButtonId()) {
                                case R.id.button_two: {
                                    ServiceData service = new ServiceData();
                                    service.eventHandler = this;

                                    try {
                                        // The reply arrives asynchronously in the GetSentByStatus
                                        // branch of the finished callback.
                                        service.GetSentByStatusAsync(tokenID, -1, true);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    break;
                                }
                                case R.id.button_one:
                                default: {
                                    ServiceData service = new ServiceData();
                                    service.eventHandler = this;

                                    try {
                                        service.GetSentByStatusAsync(tokenID, 1, true);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    break;
                                }
                            }

                            break;
                        }
                    }
                }

                break;
            }
            // Feature 2 clears the list and requests the can-do items, whose reply is appended in
            // the GetCanDo branch.
            case 2: {
                if (!tokenID.equalsIgnoreCase("-1")) {
                    closeButton.setVisibility(View.VISIBLE);
                    refreshSpinnerLayout.setVisibility(View.VISIBLE);
                    refreshSpinner.setProgress(0);
                    menuItemsArray = new JSONArray();

                    firstTableViewControllerAdapter.setMenuItems(menuItemsArray);
                    firstTableViewControllerAdapter.setMenuHeadersArray(new JSONArray());
                    firstTableViewControllerAdapter.setInceptionNumber(inceptionNumber);

                    firstTableViewControllerAdapter.notifyDataSetChanged();

                    //start service request
                    ServiceData service = new ServiceData();
                    service.eventHandler = this;

                    try {
                        service.GetCanDoAsync(tokenID);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                break;
            }
            // Features 5 and 10 to 13 load nothing here; taps on them are handled by broadcasts in
            // the click handler.
            case 5: {
                break;
            }
            case 10:
            case 11:
            case 12:
            case 13: {
                break;
            }
            // Every other feature number: above 99 it is loaded from a remote blog request,
            // otherwise by filtering the cached user blogs.
            default: {
                closeButton.setVisibility(View.VISIBLE);
                refreshSpinnerLayout.setVisibility(View.VISIBLE);
                refreshSpinner.setProgress(0);

                if (newInceptionNumber > 99) {
                    // Dynamic menu
                    if (!tokenID.equalsIgnoreCase("-1") && StartViewController.orgFeaturesMutableArray.length() <= 0) {
                        // Runs only with a token and an empty features cache; it rebuilds the
                        // main-menu definition like the main-menu path, so the cache is filled for
                        // later screens.
                        new AsyncTask<Void, Void, String>() {
                            @Override
                            protected String doInBackground(Void... params) {
                                return new Service1().GetOrgFeatures(tokenID);
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                super.onPostExecute(result);

                                if (result != null && !result.equalsIgnoreCase("-1") && result.length() != 0) {
                                    String xmlResult = stringByUnescapingXML(result);

                                    try {
                                        JSONArray orgFeatures = new JSONArray(xmlResult);

                                        if (orgFeatures.length() != 0) {
                                            StartViewController.orgFeaturesMutableArray = orgFeatures;
                                            refreshSpinner.setProgress(100);
                                            refreshSpinnerLayout.setVisibility(View.GONE);
                                            isLoading = false;
                                            firstTableViewControllerAdapter.setMenuItems(originalMenuItemsArray);
                                            firstTableViewControllerAdapter.setMenuHeadersArray(menuHeadersArray);
                                            firstTableViewControllerAdapter.notifyDataSetChanged();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                blogLookupMutableDictionary = fsgUtil.getBlogLookupMutableDictionaryWithUserOrgBlogsMutableArray(StartViewController.userOrgBlogsMutableArray, StartViewController.orgFeaturesMutableArray);
                                firstTableViewControllerAdapter.setBlogLookupMutableDictionary(blogLookupMutableDictionary);
                                positionMenuDefinitionMutableArray = new JSONArray();

                                if (StartViewController.orgConfigMutableDictionary != null) {
                                    if (StartViewController.orgConfigMutableDictionary.optString("MenuDefinition").length() > 0) {
                                        String menuDefinition = StartViewController.orgConfigMutableDictionary.optString("MenuDefinition");
                                        String unescapedMenuDefinition = stringByUnescapingXML(menuDefinition);

                                        try {
                                            positionMenuDefinitionMutableArray = new JSONArray(unescapedMenuDefinition);
                                        } catch (JSONException e) {
                                        }
                                    } else {
                                        positionMenuDefinitionMutableArray = new JSONArray();
                                        JSONObject defaultSection = new JSONObject();

                                        try {
                                            defaultSection.put("SectionName", "Default Header Section");
                                        } catch (JSONException e) {
                                        }

                                        try {
                                            defaultSection.put("ArrayOfFeatures", new JSONArray());
                                        } catch (JSONException e) {
                                        }

                                        positionMenuDefinitionMutableArray.put(defaultSection);
                                    }
                                }

                                positionMenuDefinitionMutableArray = reorderMenuItemsWithMenuDefinitionItemsArray(positionMenuDefinitionMutableArray, StartViewController.orgFeaturesMutableArray);
                                positionMenuDefinitionMutableArray = stripOutFeaturesWithNoBlogsWithFeatureArray(positionMenuDefinitionMutableArray, StartViewController.userOrgBlogsMutableArray);

                                refreshSpinner.setProgress(100);
                                refreshSpinnerLayout.setVisibility(View.GONE);
                                isLoading = false;

                                firstTableViewControllerAdapter.setInceptionNumber(inceptionNumber);
                                firstTableViewControllerAdapter.setMenuItems(originalMenuItemsArray);
                                firstTableViewControllerAdapter.setMenuHeadersArray(menuHeadersArray);
                                firstTableViewControllerAdapter.setPositionMenuDefinitionMutableArray(positionMenuDefinitionMutableArray);
                                firstTableViewControllerAdapter.notifyDataSetChanged();
                            }
                        }.execute();
                    }

                    // currentFeature stays an empty object when no org feature matches, which
                    // leads to an empty FSGDefined and no request below.
                    JSONObject currentFeature = new JSONObject();
                    selectedFeatureMutableDictionary = new JSONObject();

                    // The cache is read as it stands now, not after the fetch above completes; if
                    // several features share the ID, the last match wins.
                    for (int j = 0; j < StartViewController.orgFeaturesMutableArray.length(); j++) {
                        JSONObject orgFeature = StartViewController.orgFeaturesMutableArray.optJSONObject(j);

                        if (orgFeature.optInt("FeatureID") == inceptionNumber) {
                            selectedFeatureMutableDictionary = orgFeature;
                            currentFeature = orgFeature;
                        }
                    }

                    JSONObject groupFeatureData = new JSONObject();
                    String fsgDefinedString;

                    // GroupFeatureData is stored XML-escaped inside the feature; a blank or
                    // unparsable value leaves groupFeatureData empty, so FSGDefined comes out as
                    // an empty string.
                    if (currentFeature.optString("GroupFeatureData") != null) {
                        try {
                            groupFeatureData = new JSONObject(stringByUnescapingXML(currentFeature.optString("GroupFeatureData")));
                        } catch (JSONException e) {
                        }

                        if (groupFeatureData.optString("FSGDefined") != null) {
                            fsgDefinedString = groupFeatureData.optString("FSGDefined");
                        } else {
                            fsgDefinedString = "";
                        }
                    } else {
                        fsgDefinedString = "";
                    }

                    // Without a token the list is not cleared and nothing is requested, and the
                    // progress layout shown above stays visible.
                    if (!tokenID.equalsIgnoreCase("-1")) {
                        closeButton.setVisibility(View.VISIBLE);
                        refreshSpinnerLayout.setVisibility(View.VISIBLE);
                        refreshSpinner.setProgress(0);
                        menuItemsArray = new JSONArray();

                        firstTableViewControllerAdapter.setMenuItems(menuItemsArray);
                        firstTableViewControllerAdapter.setMenuHeadersArray(new JSONArray());
                        firstTableViewControllerAdapter.setInceptionNumber(inceptionNumber);
                        firstTableViewControllerAdapter.notifyDataSetChanged();

                        // FSGDefined is passed as the OrgID of the public blogs request; its reply
                        // is handled in the GetPublicUserBlogs branch.
                        if (fsgDefinedString.length() > 0) {
                            getPublicUserBlogsWithToken(tokenID, fsgDefinedString);
                        }
                    }
                } else {
                    // The lookup is rebuilt from the caches before filtering so the adapter
                    // resolves the blogs it is about to show.
                    blogLookupMutableDictionary = fsgUtil.getBlogLookupMutableDictionaryWithUserOrgBlogsMutableArray(StartViewController.userOrgBlogsMutableArray, StartViewController.orgFeaturesMutableArray);
                    firstTableViewControllerAdapter.setBlogLookupMutableDictionary(blogLookupMutableDictionary);

                    // Filters the cached user blogs with the feature and group remembered from the
                    // main-menu tap; no request is made on this path.
                    menuItemsArray = getOrgBlogsWithTokenID(tokenID, selectedFeatureID, selectedFeatureGroupID, StartViewController.userOrgBlogsMutableArray);

                    // An empty filter result leaves the adapter untouched and the progress layout
                    // visible.
                    if (menuItemsArray.length() > 0) {
                        isLoading = false;
                        refreshSpinner.setProgress(100);
                        refreshSpinnerLayout.setVisibility(View.GONE);
                        firstTableViewControllerAdapter.setInceptionNumber(inceptionNumber);
                        firstTableViewControllerAdapter.setMenuItems(menuItemsArray);
                        firstTableViewControllerAdapter.setMenuHeadersArray(menuHeadersArray);
                        firstTableViewControllerAdapter.setPositionMenuDefinitionMutableArray(positionMenuDefinitionMutableArray);
                        firstTableViewControllerAdapter.notifyDataSetChanged();

                        // A single matching item is opened straight away instead of showing a
                        // one-row list.
                        if (menuItemsArray.length() == 1) {
                            // The click runs while inceptionNumber is still the feature ID, so the
                            // handler broadcasts that one item; for feature 7 with one blog, it
                            // sends FeatureID 7 with that blog's BlogID, and the fragment then
                            // returns to the main menu.
                            menuTableView.performItemClick(menuTableView.getAdapter().getView(0, null, null), 0, menuTableView.getAdapter().getItemId(0));

                            isLoading = false;
                            inceptionNumber = 0;
                            headerText = "Main Menu";
                            menuHeaderLabel.setText("Main Menu");

                            firstTableViewControllerAdapter.setInceptionNumber(inceptionNumber);
                            doInceptionLogicWithInceptionNumber(inceptionNumber);
                        } else {
                            isLoading = false;
                            refreshSpinner.setProgress(100);
                            refreshSpinnerLayout.setVisibility(View.GONE);
                            firstTableViewControllerAdapter.setInceptionNumber(inceptionNumber);
                            firstTableViewControllerAdapter.setMenuItems(menuItemsArray);
                            firstTableViewControllerAdapter.setMenuHeadersArray(menuHeadersArray);
                            firstTableViewControllerAdapter.setPositionMenuDefinitionMutableArray(positionMenuDefinitionMutableArray);
                            firstTableViewControllerAdapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
        }

        // The segment bar is visible only for the to-do and sent lists, whatever branch ran above.
        if (newInceptionNumber == 1 || newInceptionNumber == 20) {
            archivedView.setVisibility(View.VISIBLE);
        } else {
            archivedView.setVisibility(View.GONE);
        }
    }

    /**
     * Attaches each org feature to the definition Row with the same FeatureGroupID, appends Rows
     * for features that match none, and removes Rows left without Details; the array passed in is
     * modified and returned.
     */
    public JSONArray reorderMenuItemsWithMenuDefinitionItemsArray(JSONArray inputArray, JSONArray featuresArray) {
        JSONArray outputArray = new JSONArray();

        for (int i = 0; i < featuresArray.length(); i++) {
            JSONObject currentFeature = featuresArray.optJSONObject(i);
            // Example: definition [Section A, Row FG5, Row FG9] with features FG5, FG7 and FG0
            // gives [Section A, Row FG5, Row FG7, Row FG0], since FG9 matched no feature and is
            // removed.
            int currentFeatureGroupID = currentFeature.optInt("FeatureGroupID");
            boolean foundItem = false;

            for (int j = 0; j < inputArray.length(); j++) {
                JSONObject currentInputJSONObject = inputArray.optJSONObject(j);
                // A definition entry without FeatureGroupID reads as -1 and so never matches; a
                // non-numeric value would throw NumberFormatException.
                int optFeatureGroupID = Integer.valueOf(currentInputJSONObject.optString("FeatureGroupID", "-1"));

                // A feature with FeatureGroupID 0 never matches a definition row, so it is always
                // appended as its own Row at the end.
                if (currentFeatureGroupID != 0) {
                    if (optFeatureGroupID == currentFeatureGroupID) {
                        try {
                            // If several features share a group ID, each overwrites Details, so
                            // the row ends with the last one; rows appended earlier in this loop
                            // are scanned too, so such features collapse into one row.
                            currentInputJSONObject.put("Details", currentFeature);
                            foundItem = true;
                        } catch (JSONException e) {
                        }
                    }
                }
            }

            // The new Row is appended to inputArray itself, so the menu lists definition rows
            // first and unmatched features after them in feature order.
            if (!foundItem) {
                JSONObject outputJSONObject = new JSONObject();

                try {
                    outputJSONObject.put("ObjectType", "Row");
                } catch (JSONException e) {
                }

                try {
                    outputJSONObject.put("FeatureGroupID", currentFeatureGroupID);
                } catch (JSONException e) {
                }
                try {
                    outputJSONObject.put("Details", currentFeature);
                } catch (JSONException e) {
                }

                inputArray.put(outputJSONObject);
            }
        }

        // Collects Rows with no Details object, meaning definition rows no feature matched; they
        // are removed below.
        JSONArray myDetail = new JSONArray();
        JSONArray mySection = new JSONArray();

        for (int i = 0; i < inputArray.length(); i++) {
            JSONObject inputRow = inputArray.optJSONObject(i);
            String inputObjectType = inputRow.optString("ObjectType");

            if (inputObjectType.equals("Row")) {
                JSONObject details = inputRow.optJSONObject("Details");

                if (details == null) {
                    myDetail.put(inputRow);
                }
            } else if (inputObjectType.equals("Section")) {
                mySection.put(inputRow);
            }
        }

        // Each collected row is found again in inputArray and removed by index; removing inside
        // the inner loop would shift positions, hence the two passes.
        for (int i = 0; i < myDetail.length(); i++) {
            JSONObject details = myDetail.optJSONObject(i);
            int index = -1;

            for (int j = 0; j < inputArray.length(); j++) {
                JSONObject inputRow = inputArray.optJSONObject(j);

                if (details.equals(inputRow)) {
                    index = j;
                    break;
                }
            }

            if (index != -1) {
                inputArray.remove(index);
            }
        }

        // The returned array is the same object as the input, which the callers assign back to
        // positionMenuDefinitionMutableArray.
        outputArray = inputArray;

        return outputArray;
    }

    /**
     * Removes Rows whose feature should not appear in the main menu, judged by FeatureID from
     * Details; Sections are never removed, and the input array is changed and returned.
     */
    public JSONArray stripOutFeaturesWithNoBlogsWithFeatureArray(JSONArray inputArray, JSONArray usersBlogsArray)
    {
        JSONArray removeArray = new JSONArray();
        JSONObject currentInputRow;

        for (int i = 0; i < inputArray.length(); i++) {
            currentInputRow = inputArray.optJSONObject(i);

            if (currentInputRow.optString("ObjectType").equals("Row")) {
                JSONObject rowDetails = currentInputRow.optJSONObject("Details");
                int currentFeatureGroupID = currentInputRow.optInt("FeatureGroupID");
                int featureIDClient = rowDetails.optInt("FeatureID");

                // Feature 27 is always removed from the menu.
                if (featureIDClient == 27) {
                    removeArray.put(currentInputRow);
                } else {
                    // For the blog-backed features listed here, a Row stays only if
                    // getOrgBlogsWithTokenID finds at least one enabled cached blog for it.
                    switch (featureIDClient) {
                        case 3:
                        case 4:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 22:
                        case 23: {
                            JSONArray blogsArray = new JSONArray();
                            blogsArray = getOrgBlogsWithTokenID(tokenID, featureIDClient, currentFeatureGroupID, StartViewController.userOrgBlogsMutableArray);

                            if (blogsArray.length() <= 0) {
                                removeArray.put(currentInputRow);
                            }

                            break;
                        }
                        // Features 5 and 20 are always removed from the main menu.
                        case 5:
                        case 20: {
                            removeArray.put(currentInputRow);

                            break;
                        }
                        // These features are kept unconditionally; continue moves straight to the
                        // next row.
                        case 1:
                        case 2:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 21: {
                            continue;
                        }
                        // Unlisted features up to 99 are kept only when their group has enabled
                        // blogs, while dynamic features above 99 are always kept.
                        default: {
                            JSONArray blogsArray = new JSONArray();

                            if (featureIDClient <= 99) {
                                blogsArray = getOrgBlogsWithTokenID(tokenID, featureIDClient, currentFeatureGroupID, StartViewController.userOrgBlogsMutableArray);

                                if (blogsArray.length() <= 0) {
                                    removeArray.put(currentInputRow);
                                }
                            }

                            break;
                        }
                    }
                }
            }
        }

        // Removal is deferred to this second pass so the scan above sees every row at its original
        // index.
        for (int i = 0; i < removeArray.length(); i++) {
            JSONObject itemToRemove = removeArray.optJSONObject(i);
            int index = -1;

            for (int j = 0; j < inputArray.length(); j++) {
                JSONObject currentInputRow2 = inputArray.optJSONObject(j);

                if (currentInputRow2.equals(itemToRemove)) {
                    index = j;
                    break;
                }
            }

            if (index != -1) {
                inputArray.remove(index);
            }
        }

        return inputArray;
    }

    /**
     * Called when an asynchronous request starts; it resets the progress bar and shows it.
     */
    @Override
    public void FensaLioStartedRequest()
    {
        refreshSpinner.setProgress(0);
        refreshSpinnerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Receives the asynchronous service replies, dispatched by method name matched
     * case-insensitively; Data is expected to be a String, and "-1" or an empty string counts as
     * no data.
     */
    @Override
    public void FensaLioFinished(String methodName, Object Data)
    {
        // To-do reply: items are appended to menuItemsArray, which
        // doInceptionLogicWithInceptionNumber emptied before the request, then handed to the
        // adapter with no headers.
        if (methodName.equalsIgnoreCase("GetTodoByStatus"))
        {
            JSONArray myOriginalArray = new JSONArray();

            if (Data != null)
            {
                if (!((String)Data).equalsIgnoreCase("-1") && ((String)Data).length() != 0)
                {
                    // Replies arrive XML-escaped and are unescaped before JSON parsing; a parse
                    // failure leaves the array empty, so the list simply shows nothing new.
                    String xmlResult = stringByUnescapingXML((String)Data);

                    try
                    {
                        myOriginalArray = new JSONArray(xmlResult);
                    }
                    catch (JSONException jsonEx)
                    {

                    }
                }
            }

            if (myOriginalArray.length() > 0)
            {
                for (int i = 0; i < myOriginalArray.length(); i++)
                {
                    menuItemsArray.put(myOriginalArray.optJSONObject(i));
                }
            }

            // isLoading is cleared even when nothing arrived, so the swipe spinner stops after an
            // empty or failed reply.
            isLoading = false;
            firstTableViewControllerAdapter.setMenuItems(menuItemsArray);
            firstTableViewControllerAdapter.setMenuHeadersArray(new JSONArray());
            firstTableViewControllerAdapter.setInceptionNumber(this.inceptionNumber);
            firstTableViewControllerAdapter.notifyDataSetChanged();
        }
        else if (methodName.equalsIgnoreCase("GetSentByStatus"))
        {
            // Sent reply: handled exactly like the to-do reply.
            JSONArray myOriginalArray = new JSONArray();

            if (Data != null)
            {
                if (!((String)Data).equalsIgnoreCase("-1") && ((String)Data).length() != 0)
                {
                    String xmlResult = stringByUnescapingXML((String)Data);

                    try
                    {
                        myOriginalArray = new JSONArray(xmlResult);
                    }
                    catch (JSONException jsonEx)
                    {

                    }
                }
            }

            if (myOriginalArray.length() > 0)
            {
                for (int i = 0; i < myOriginalArray.length(); i++)
                {
                    menuItemsArray.put(myOriginalArray.optJSONObject(i));
                }
            }

            isLoading = false;
            firstTableViewControllerAdapter.setMenuItems(menuItemsArray);
            firstTableViewControllerAdapter.setMenuHeadersArray(new JSONArray());
            firstTableViewControllerAdapter.setInceptionNumber(this.inceptionNumber);
            firstTableViewControllerAdapter.notifyDataSetChanged();
        }
        else if (methodName.equalsIgnoreCase("GetPublicUserBlogs"))
        {
            // Public blogs reply for a dynamic feature: the blogs are listed, tagged with the
            // selected feature's fields, and merged into the shared user blogs cache.
            JSONArray myOrgBlogs = new JSONArray();

            if (Data != null)
            {
                if (!((String)Data).equalsIgnoreCase("-1") && ((String)Data).length() != 0)
                {
                    String xmlResult = stringByUnescapingXML((String)Data);

                    try
                    {
                        myOrgBlogs = new JSONArray(xmlResult);
                    }
                    catch (JSONException jsonEx)
                    {

                    }
                }
            }

            if (myOrgBlogs.length() > 0)
            {
                for (int i = 0; i < myOrgBlogs.length(); i++)
                {
                    menuItemsArray.put(myOrgBlogs.optJSONObject(i));
                }
            }

            // The blogs are the same objects already put into menuItemsArray, so the rows shown
            // also gain these fields; values are copied as strings, including FeatureID.
            for (int i = 0; i < myOrgBlogs.length(); i++)
            {
                JSONObject currentObject = myOrgBlogs.optJSONObject(i);

                // optString returns an empty string rather than null for a missing key, so each
                // field is written even when the selected feature lacks it.
                if (selectedFeatureMutableDictionary.optString("Description") != null)
                {
                    try
                    {
                        currentObject.put("Description", selectedFeatureMutableDictionary.optString("Description"));
                    }
                    catch (JSONException jsonEx)
                    {

                    }
                }

                if (selectedFeatureMutableDictionary.optString("FeatureGroupID") != null)
                {
                    try
                    {
                        currentObject.put("FeatureGroupID", selectedFeatureMutableDictionary.optString("FeatureGroupID"));
                    }
                    catch (JSONException jsonEx)
                    {

                    }
                }

                if (selectedFeatureMutableDictionary.optString("FeatureID") != null)
                {
                    try
                    {
                        currentObject.put("FeatureID", selectedFeatureMutableDictionary.optString("FeatureID"));
                    }
                    catch (JSONException jsonEx)
                    {

                    }
                }

                if (selectedFeatureMutableDictionary.optString("GroupFeatureData") != null)
                {
                    try
                    {
                        currentObject.put("GroupFeatureData", selectedFeatureMutableDictionary.optString("GroupFeatureData"));
                    }
                    catch (JSONException jsonEx)
                    {

                    }
                }

                if (selectedFeatureMutableDictionary.optString("MinClientVerID") != null)
                {
                    try
                    {
                        currentObject.put("MinClientVerID", selectedFeatureMutableDictionary.optString("MinClientVerID"));
                    }
                    catch (JSONException jsonEx)
                    {

                    }
                }

                if (selectedFeatureMutableDictionary.optString("MinServiceVerID") != null)
                {
                    try
                    {
                        currentObject.put("MinServiceVerID", selectedFeatureMutableDictionary.optString("MinServiceVerID"));
                    }
                    catch (JSONException jsonEx)
                    {

                    }
                }
            }

            // Adds each new blog to the shared cache unless a cached blog has the same BlogID, so
            // repeated loads of the feature do not duplicate entries.
            for (int i = 0; i < myOrgBlogs.length(); i++)
            {
                JSONObject currentObject = myOrgBlogs.optJSONObject(i);
                int currentBlogID = currentObject.optInt("BlogID");
                boolean foundItem = false;

                for (int j = 0; j < StartViewController.userOrgBlogsMutableArray.length(); j++)
                {
                    JSONObject currentJSONObject = StartViewController.userOrgBlogsMutableArray.optJSONObject(j);
                    int optBlogID = currentJSONObject.optInt("BlogID");

                    if (currentBlogID == optBlogID)
                    {
                        foundItem = true;
                    }
                }

                if (!foundItem)
                {
                    StartViewController.userOrgBlogsMutableArray.put(currentObject);
                }
            }

            // The lookup is rebuilt because the cache may have grown; the result is stored both in
            // StartViewController and in this fragment, then handed to the adapter.
            StartViewController.blogLookupMutableDictionary = fsgUtil.getBlogLookupMutableDictionaryWithUserOrgBlogsMutableArray(StartViewController.userOrgBlogsMutableArray, StartViewController.orgFeaturesMutableArray);
            blogLookupMutableDictionary = StartViewController.blogLookupMutableDictionary;

            firstTableViewControllerAdapter.setBlogLookupMutableDictionary(blogLookupMutableDictionary);

            if (menuItemsArray.length() > 0)
            {
                isLoading = false;
                firstTableViewControllerAdapter.setMenuItems(menuItemsArray);
                firstTableViewControllerAdapter.setMenuHeadersArray(new JSONArray());
                firstTableViewControllerAdapter.setInceptionNumber(this.inceptionNumber);
                firstTableViewControllerAdapter.notifyDataSetChanged();

                // As in the cached-blogs path, a single blog is opened straight away and the
                // fragment then returns to the main menu.
                if (menuItemsArray.length() == 1)
                {
                    menuTableView.performItemClick(menuTableView.getAdapter().getView(0, null, null), 0, menuTableView.getAdapter().getItemId(0));

                    isLoading = false;
                    inceptionNumber = 0;
                    headerText = "Main Menu";
                    menuHeaderLabel.setText("Main Menu");

                    firstTableViewControllerAdapter.setInceptionNumber(inceptionNumber);
                    doInceptionLogicWithInceptionNumber(inceptionNumber);
                }
            }
            else
            {
                isLoading = false;
                firstTableViewControllerAdapter.setMenuItems(menuItemsArray);
                firstTableViewControllerAdapter.setMenuHeadersArray(new JSONArray());
                firstTableViewControllerAdapter.setInceptionNumber(this.inceptionNumber);
                firstTableViewControllerAdapter.notifyDataSetChanged();
            }

            isLoading = false;
            firstTableViewControllerAdapter.setMenuItems(menuItemsArray);
            firstTableViewControllerAdapter.setMenuHeadersArray(new JSONArray());
            firstTableViewControllerAdapter.setInceptionNumber(this.inceptionNumber);
            firstTableViewControllerAdapter.notifyDataSetChanged();
        }
        else if (methodName.equalsIgnoreCase("GetCanDo"))
        {
            // Can-do reply: handled like the to-do reply, appending items for feature 2.
            JSONArray myOriginalArray = new JSONArray();

            if (Data != null)
            {
                if (!((String)Data).equalsIgnoreCase("-1") && ((String)Data).length() != 0)
                {
                    String xmlResult = stringByUnescapingXML((String)Data);

                    try
                    {
                        myOriginalArray = new JSONArray(xmlResult);
                    }
                    catch (JSONException jsonEx)
                    {

                    }
                }
            }

            if (myOriginalArray.length() > 0)
            {
                for (int i = 0; i < myOriginalArray.length(); i++)
                {
                    menuItemsArray.put(myOriginalArray.optJSONObject(i));
                }
            }

            isLoading = false;
            firstTableViewControllerAdapter.setMenuItems(menuItemsArray);
            firstTableViewControllerAdapter.setMenuHeadersArray(new JSONArray());
            firstTableViewControllerAdapter.setInceptionNumber(this.inceptionNumber);
            firstTableViewControllerAdapter.notifyDataSetChanged();
        }
        else if (methodName.equalsIgnoreCase("GetUserOrgBlogs"))
        {
            // User blogs reply from the main-menu load: it refreshes the shared cache, not the
            // visible list.
            JSONArray myUserOrgBlogsMutableArray = new JSONArray();

            if (Data != null)
            {
                if (!((String)Data).equalsIgnoreCase("-1") && ((String)Data).length() != 0)
                {
                    String xmlResult = stringByUnescapingXML((String)Data);

                    try
                    {
                        myUserOrgBlogsMutableArray = new JSONArray(xmlResult);
                    }
                    catch (JSONException jsonEx)
                    {

                    }
                }
            }

            // An empty or failed reply leaves the existing cache in place.
            if (myUserOrgBlogsMutableArray.length() > 0)
            {
                StartViewController.userOrgBlogsMutableArray = myUserOrgBlogsMutableArray;
            }

            isLoading = false;
            firstTableViewControllerAdapter.setMenuItems(menuItemsArray);
            firstTableViewControllerAdapter.setMenuHeadersArray(new JSONArray());
            firstTableViewControllerAdapter.setInceptionNumber(this.inceptionNumber);
            firstTableViewControllerAdapter.notifyDataSetChanged();

            // Features 6, 22 and 23 never auto-open a single item; any other screen with exactly
            // one item opens it and returns to the main menu.
            switch (inceptionNumber) {
                case 6:
                case 22:
                case 23: {
                    isLoading = false;
                    firstTableViewControllerAdapter.setMenuItems(menuItemsArray);
                    firstTableViewControllerAdapter.setMenuHeadersArray(new JSONArray());
                    firstTableViewControllerAdapter.setInceptionNumber(this.inceptionNumber);
                    firstTableViewControllerAdapter.notifyDataSetChanged();

                    break;
                }
                default: {
                    if (menuItemsArray.length() == 1)
                    {
                        menuTableView.performItemClick(menuTableView.getAdapter().getView(0, null, null), 0, menuTableView.getAdapter().getItemId(0));

                        isLoading = false;
                        inceptionNumber = 0;
                        headerText = "Main Menu";
                        menuHeaderLabel.setText("Main Menu");

                        firstTableViewControllerAdapter.setInceptionNumber(inceptionNumber);
                        doInceptionLogicWithInceptionNumber(inceptionNumber);
                    }
                    else
                    {
                        isLoading = false;
                        firstTableViewControllerAdapter.setMenuItems(menuItemsArray);
                        firstTableViewControllerAdapter.setMenuHeadersArray(new JSONArray());
                        firstTableViewControllerAdapter.setInceptionNumber(this.inceptionNumber);
                        firstTableViewControllerAdapter.notifyDataSetChanged();
                    }

                    break;
                }
            }
        }

        // Every reply ends by hiding the progress layout, whatever its method name.
        refreshSpinner.setProgress(100);
        refreshSpinnerLayout.setVisibility(View.GONE);
    }

    /**
     * A failed request is only printed; loading is marked finished so the swipe spinner stops.
     */
    @Override
    public void FensaLioFinishedWithException(Exception ex)
    {
        ex.printStackTrace();
        isLoading = false;
        refreshSpinner.setProgress(100);
        refreshSpinnerLayout.setVisibility(View.GONE);
    }

    /**
     * Called when a request ends; it hides the progress layout.
     */
    @Override
    public void FensaLioEndedRequest()
    {
        refreshSpinner.setProgress(100);
        refreshSpinnerLayout.setVisibility(View.GONE);
    }

    public String stringByEscapingXML(String inputString) {
        String outputString = inputString;

        outputString = outputString.replace("&", "&amp");
        outputString = outputString.replace("'", "&apos;");
        outputString = outputString.replace("<", "&lt;");
        outputString = outputString.replace(">", "&gt;");

        return outputString;
    }

    /**
     * Decodes the entities used in service replies; &amp is decoded last so one pass undoes one
     * level, e.g. "&lt;b&gt;A &amp;amp; B&amp" becomes "<b>A &amp; B&".
     */
    public String stringByUnescapingXML(String inputString) {
        String outputString = inputString;

        outputString = outputString.replace("&quot;", "\"");
        outputString = outputString.replace("&apos;", "'");
        outputString = outputString.replace("&lt;", "<");
        outputString = outputString.replace("&gt;", ">");
        // The regex makes the semicolon optional, so both "&amp;" and a bare "&amp" turn into "&".
        outputString = outputString.replaceAll("&amp;?", "&");

        return outputString;
    }

    /**
     * Returns the cached user blogs that belong to a feature: most features match one or two
     * BlogType values, while 24 and unlisted features match by FeatureGroupID; blogs flagged
     * disabled are left out.
     */
    public JSONArray getOrgBlogsWithTokenID(String tokenID, int featureID, int featureGroupID, JSONArray userOrgBlogs) {
        JSONArray outputArray = new JSONArray();
        JSONObject currentJSONObject;
        JSONArray tempUserOrgBlogs = userOrgBlogs;

        // An empty cache returns an empty array, which makes
        // stripOutFeaturesWithNoBlogsWithFeatureArray drop every blog-backed feature.
        if (tempUserOrgBlogs.length() > 0) {
            for (int i = 0; i < tempUserOrgBlogs.length(); i++) {
                currentJSONObject = tempUserOrgBlogs.optJSONObject(i);
                int currentBlogType = currentJSONObject.optInt("BlogType");
                int currentFeatureGroupID = currentJSONObject.optInt("FeatureGroupID");
                JSONObject currentBlogData = new JSONObject();

                // BlogData is an XML-escaped JSON string; a missing or unparsable value leaves
                // currentBlogData empty, so its IsDisabledBlog reads as 0 and the blog is kept.
                if (currentJSONObject.optString("BlogData") != null)
                {
                    String currentBlogDataString = currentJSONObject.optString("BlogData");

                    if (currentBlogDataString != null)
                    {
                        currentBlogDataString = stringByUnescapingXML(currentBlogDataString);

                        try
                        {
                            currentBlogData = new JSONObject(currentBlogDataString);
                        }
                        catch (JSONException jsonEx)
                        {
                        }
                    }
                }

                // Mapping of feature to BlogType: 3 to 1, 4 to 2, 6 to 15, 7 to 3, 8 to 4, 9 to
                // 21, 14 to 6, 15 to 5, 16 to 9, 17 to 7, 18 to 8, 19 to 16 or 17, and 22, 23 and
                // 30 to 36 to the same number.
                switch (featureID) {
                    case 3: {
                        if (currentBlogType == 1) {
                            if (currentBlogData.optString("IsDisabledBlog") != null) {
                                // A blog is excluded only when IsDisabledBlog parses as 1; any
                                // other value, or its absence, keeps it.
                                if (currentBlogData.optInt("IsDisabledBlog") != 1) {
                                    outputArray.put(currentJSONObject);
                                }
                            } else {
                                outputArray.put(currentJSONObject);
                            }
                        }
                        break;
                    }
                    case 4: {
                        if (currentBlogType == 2) {
                            if (currentBlogData.optString("IsDisabledBlog") != null) {
                                if (currentBlogData.optInt("IsDisabledBlog") != 1) {
                                    outputArray.put(currentJSONObject);
                                }
                            } else {
                                outputArray.put(currentJSONObject);
                            }
                        }
                        break;
                    }
                    case 6: {
                        if (currentBlogType == 15) {
                            if (currentBlogData.optString("IsDisabledBlog") != null) {
                                if (currentBlogData.optInt("IsDisabledBlog") != 1) {
                                    outputArray.put(currentJSONObject);
                                }
                            } else {
                                outputArray.put(currentJSONObject);
                            }
                        }
                        break;
                    }
                    case 7: {
                        if (currentBlogType == 3) {
                            if (currentBlogData.optString("IsDisabledBlog") != null) {
                                if (currentBlogData.optInt("IsDisabledBlog") != 1) {
                                    outputArray.put(currentJSONObject);
                                }
                            } else {
                                outputArray.put(currentJSONObject);
                            }
                        }
                        break;
                    }
                    case 8: {
                        if (currentBlogType == 4) {
                            if (currentBlogData.optString("IsDisabledBlog") != null) {
                                if (currentBlogData.optInt("IsDisabledBlog") != 1) {
                                    outputArray.put(currentJSONObject);
                                }
                            } else {
                                outputArray.put(currentJSONObject);
                            }
                        }
                        break;
                    }
                    case 9: {
                        if (currentBlogType == 21) {
                            if (currentBlogData.optString("IsDisabledBlog") != null) {
                                if (currentBlogData.optInt("IsDisabledBlog") != 1) {
                                    outputArray.put(currentJSONObject);
                                }
                            } else {
                                outputArray.put(currentJSONObject);
                            }
                        }
                        break;
                    }
                    case 14: {
                        if (currentBlogType == 6) {
                            if (currentBlogData.optString("IsDisabledBlog") != null) {
                                if (currentBlogData.optInt("IsDisabledBlog") != 1) {
                                    outputArray.put(currentJSONObject);
                                }
                            } else {
                                outputArray.put(currentJSONObject);
                            }
                        }
                        break;
                    }
                    case 15: {
                        if (currentBlogType == 5) {
                            if (currentBlogData.optString("IsDisabledBlog") != null) {
                                if (currentBlogData.optInt("IsDisabledBlog") != 1) {
                                    outputArray.put(currentJSONObject);
                                }
                            } else {
                                outputArray.put(currentJSONObject);
                            }
                        }
                        break;
                    }
                    case 16: {
                        if (currentBlogType == 9) {
                            if (currentBlogData.optString("IsDisabledBlog") != null) {
                                if (currentBlogData.optInt("IsDisabledBlog") != 1) {
                                    outputArray.put(currentJSONObject);
                                }
                            } else {
                                outputArray.put(currentJSONObject);
                            }
                        }
                        break;
                    }
                    case 17: {
                        if (currentBlogType == 7) {
                            if (currentBlogData.optString("IsDisabledBlog") != null) {
                                if (currentBlogData.optInt("IsDisabledBlog") != 1) {
                                    outputArray.put(currentJSONObject);
                                }
                            } else {
                                outputArray.put(currentJSONObject);
                            }
                        }
                        break;
                    }
                    case 18: {
                        if (currentBlogType == 8) {
                            if (currentBlogData.optString("IsDisabledBlog") != null) {
                                if (currentBlogData.optInt("IsDisabledBlog") != 1) {
                                    outputArray.put(currentJSONObject);
                                }
                            } else {
                                outputArray.put(currentJSONObject);
                            }
                        }
                        break;
                    }
                    case 19: {
                        if (currentBlogType == 16 || currentBlogType == 17) {
                            if (currentBlogData.optString("IsDisabledBlog") != null) {
                                if (currentBlogData.optInt("IsDisabledBlog") != 1) {
                                    outputArray.put(currentJSONObject);
                                }
                            } else {
                                outputArray.put(currentJSONObject);
                            }
                        }
                        break;
                    }
                    case 22: {
                        if (currentBlogType == 22) {
                            if (currentBlogData.optString("IsDisabledBlog") != null) {
                                if (currentBlogData.optInt("IsDisabledBlog") != 1) {
                                    outputArray.put(currentJSONObject);
                                }
                            } else {
                                outputArray.put(currentJSONObject);
                            }
                        }
                        break;
                    }
                    case 23: {
                        if (currentBlogType == 23) {
                            if (currentBlogData.optString("IsDisabledBlog") != null) {
                                if (currentBlogData.optInt("IsDisabledBlog") != 1) {
                                    outputArray.put(currentJSONObject);
                                }
                            } else {
                                outputArray.put(currentJSONObject);
                            }
                        }
                        break;
                    }
                    // Feature 24 ignores BlogType and matches the group instead; a featureGroupID
                    // of 0 matches nothing, so the result is empty.
                    case 24: {
                        if (featureGroupID != 0) {
                            if (currentFeatureGroupID == featureGroupID) {
                                if (currentBlogData.optString("IsDisabledBlog") != null) {
                                    if (currentBlogData.optInt("IsDisabledBlog") != 1) {
                                        outputArray.put(currentJSONObject);
                                    }
                                } else {
                                    outputArray.put(currentJSONObject);
                                }
                            }
                        }
                        break;
                    }
                    case 30: {
                        if (currentBlogType == 30) {
                            if (currentBlogData.optString("IsDisabledBlog") != null) {
                                if (currentBlogData.optInt("IsDisabledBlog") != 1) {
                                    outputArray.put(currentJSONObject);
                                }
                            } else {
                                outputArray.put(currentJSONObject);
                            }
                        }
                        break;
                    }
                    case 31: {
                        if (currentBlogType == 31) {
                            if (currentBlogData.optString("IsDisabledBlog") != null) {
                                if (currentBlogData.optInt("IsDisabledBlog") != 1) {
                                    outputArray.put(currentJSONObject);
                                }
                            } else {
                                outputArray.put(currentJSONObject);
                            }
                        }
                        break;
                    }
                    case 32: {
                        if (currentBlogType == 32) {
                            if (currentBlogData.optString("IsDisabledBlog") != null) {
                                if (currentBlogData.optInt("IsDisabledBlog") != 1) {
                                    outputArray.put(currentJSONObject);
                                }
                            } else {
                                outputArray.put(currentJSONObject);
                            }
                        }
                        break;
                    }
                    case 33: {
                        if (currentBlogType == 33) {
                            if (currentBlogData.optString("IsDisabledBlog") != null) {
                                if (currentBlogData.optInt("IsDisabledBlog") != 1) {
                                    outputArray.put(currentJSONObject);
                                }
                            } else {
                                outputArray.put(currentJSONObject);
                            }
                        }
                        break;
                    }
                    case 34: {
                        if (currentBlogType == 34) {
                            if (currentBlogData.optString("IsDisabledBlog") != null) {
                                if (currentBlogData.optInt("IsDisabledBlog") != 1) {
                                    outputArray.put(currentJSONObject);
                                }
                            } else {
                                outputArray.put(currentJSONObject);
                            }
                        }
                        break;
                    }
                    case 35: {
                        if (currentBlogType == 35) {
                            if (currentBlogData.optString("IsDisabledBlog") != null) {
                                if (currentBlogData.optInt("IsDisabledBlog") != 1) {
                                    outputArray.put(currentJSONObject);
                                }
                            } else {
                                outputArray.put(currentJSONObject);
                            }
                        }
                        break;
                    }
                    case 36: {
                        if (currentBlogType == 36) {
                            if (currentBlogData.optString("IsDisabledBlog") != null) {
                                if (currentBlogData.optInt("IsDisabledBlog") != 1) {
                                    outputArray.put(currentJSONObject);
                                }
                            } else {
                                outputArray.put(currentJSONObject);
                            }
                        }
                        break;
                    }
                    // Unlisted features also select by FeatureGroupID, with a group of 0 returning
                    // nothing; e.g. feature 40 with group 12 returns every enabled cached blog
                    // whose FeatureGroupID is 12.
                    default: {
                        if (featureGroupID != 0) {
                            if (currentFeatureGroupID == featureGroupID) {
                                if (currentBlogData.optString("IsDisabledBlog") != null) {
                                    if (currentBlogData.optInt("IsDisabledBlog") != 1) {
                                        outputArray.put(currentJSONObject);
                                    }
                                } else {
                                    outputArray.put(currentJSONObject);
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }

        return outputArray;
    }

    /**
     * Starts the asynchronous public blogs request; the reply arrives in the GetPublicUserBlogs
     * branch of the finished callback, which appends to menuItemsArray.
     */
    public void getPublicUserBlogsWithToken(String TokenID, String OrgID) {
        Service1 service = new Service1();
        service.eventHandler = this;

        try
        {
            service.GetPublicUserBlogsAsync(tokenID, OrgID);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    private int lighterColorForColor(int fromColor) {
        int RGBMAX = 255;
        int lighten = 51;

        float cRed = (float) android.graphics.Color.red(colorTheme);
        float cGreen = (float) android.graphics.Color.green(colorTheme);
        float cBlue = (float) android.graphics.Color.blue(colorTheme);

        // Make lighter

        cRed += lighten;
        cGreen += lighten;
        cBlue += lighten;

        // Make sure values are valid
        cRed = Math.min(cRed, RGBMAX);
        cGreen = Math.min(cGreen, RGBMAX);
        cBlue = Math.min(cBlue, RGBMAX);

        return android.graphics.Color.argb(android.graphics.Color.alpha(colorTheme), (int) cRed, (int) cGreen, (int) cBlue);
    }

    /**
     * Lowers each RGB channel of colorTheme by 51, floored at 0, keeping alpha: 0xFF3366CC gives
     * red 51 to 0, green 102 to 51 and blue 204 to 153, i.e. 0xFF003399.
     */
    private int darkerColorForColor(int fromColor) {
        int minimumRGBValue = 0;
        int darken = 51;

        float cRed = (float) android.graphics.Color.red(colorTheme);
        float cGreen = (float) android.graphics.Color.green(colorTheme);
        float cBlue = (float) android.graphics.Color.blue(colorTheme);

        // Make darker
        cRed = cRed - darken;

        cGreen -= darken;
        cBlue -= darken;

        // Make sure values are valid
        cRed = Math.max(cRed, minimumRGBValue);
        cGreen = Math.max(cGreen, minimumRGBValue);
        cBlue = Math.max(cBlue, minimumRGBValue);

        return android.graphics.Color.argb(android.graphics.Color.alpha(colorTheme), (int) cRed, (int) cGreen, (int) cBlue);
    }
}
