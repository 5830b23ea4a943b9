/*
 * Runs a fragment that lists forms in two tabs: form_one shows processes from the user's folder,
 * filtered by group membership, and form_three shows sent forms, which archive_one and archive_two
 * split into status 1 and status -1. Loading is a chain of web-service replies handled in
 * FensaLioFinished. onCreateView asks for the user's groups, and the groups reply starts the
 * folder request. A reply with exactly one folder starts the process request, and a process
 * matching processIDEnc then starts GetUnroutedByUserIdAndProcess, whose reply opens
 * FormViewController. Row clicks and row buttons index formsCentralMutableArray or
 * filteredFormsCentralMutableArray, chosen by whether the search bar holds text. A local broadcast
 * received while the screen is away sets didGetConfirmationPage, which onResume uses to reload the
 * sent list.
 */
package com.renvino.connectandroidclient;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.FensaLio.WebServices.Service1.IFensaLioEvents;
import com.FensaLio.WebServices.Service1.Service1;
import com.FensaLio.WebServices.ServiceData.ServiceData;
import com.renvino.connectandroidclient.FSG.FSGImageLoader;
import com.renvino.connectandroidclient.ThirdParty.SegmentedControl.SegmentedRadioGroup;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the Form Central interface
 */
public class FormCentralViewController extends Fragment implements RadioGroup.OnCheckedChangeListener, IFensaLioEvents, com.FensaLio.WebServices.ServiceData.IFensaLioEvents {

    /**
     * Session token from the TokenID argument, "-1" when that argument is absent. The request
     * helpers getProcessFoldersFromServer, getProcessesFromServerForFolderID,
     * getMyGroupsWithTokenID and updateSentStatusWithToken send nothing while it equals "-1",
     * compared ignoring case.
     */
    String tokenID;
    /**
     * Read from the ColorTheme argument, 0 when absent, and only passed on as the ColorTheme extra
     * when FormViewController is started.
     */
    int colorTheme;

    /**
     * Built in setupFormCentralViewControllerAdapter. Every load swaps its backing array through
     * setFormsCentralMutableArray and then calls notifyDataSetChanged so the list redraws.
     */
    FormCentralViewControllerAdapter formCentralViewControllerAdapter;

    /**
     * Encrypted process id that starts from the ProcessIDEnc argument. A form_one row click
     * overwrites it, and onCheckedChanged clears it. When a GetSmallProcessesByDiv reply contains
     * a matching process, that form is opened directly.
     */
    String processIDEnc;
    /**
     * Sent as TitleString to FormViewController. It is set together with processIDEnc, either from
     * the clicked row or from the matching process in the GetSmallProcessesByDiv reply.
     */
    String processTitle;

    /**
     * Chooses the folder request in getProcessFoldersFromServer: 1 asks for the user's folders and
     * 2 for the admin folders. Any other value, including 0 when the argument is absent, sends no
     * request.
     */
    int processCatalogOrInternalProcesses;

    /**
     * Rows of the current tab as parsed from the server. onCheckedChanged and
     * getProcessFoldersFromServer replace it with an empty array before each reload, so a reply
     * with no rows leaves the list empty.
     */
    JSONArray formsCentralMutableArray;
    /**
     * Search hits taken from formsCentralMutableArray. While the search bar has text the adapter
     * shows this array, so positions from clicks and row buttons must be looked up here instead of
     * in the full list.
     */
    JSONArray filteredFormsCentralMutableArray;
    /**
     * Groups of type 1, 2 or 3 from the GetMyGroups reply. sortFormsByGroupTags compares their
     * GroupIDEnc values against each form's tags.
     */
    JSONArray whichGroupsisUserInMutableArray;
    /**
     * Folders from the GetFoldersByUser reply. Processes are loaded only when it holds exactly one
     * folder, using that folder's FolderID.
     */
    JSONArray foldersMutableArray;

    /**
     * Toggled by editButton and pushed to the adapter with setEditMode.
     */
    boolean editMode;
    /**
     * Set true when a folder load starts and false when a sent-list or process-list reply, or the
     * exception callback, arrives.
     */
    boolean isSaving;

    /**
     * Set by broadcastReceiver, then read and reset in onResume.
     */
    boolean didGetConfirmationPage;

    ListView formCentralTableView;

    /**
     * loadingLayout, explanationActivityIndicator and explanationLabel make up the loading panel.
     * The indicator is set to 0 when the panel opens and to 100 when it closes.
     */
    LinearLayout loadingLayout;
    ProgressBar explanationActivityIndicator;
    TextView explanationLabel;

    LinearLayout archivedView;

    FSGImageLoader fsgImageLoader;

    /**
     * formCentralSegmentedControl switches between form_one and form_three, and
     * archivedSegmentedControl switches between archive_one and archive_two inside form_three.
     * Both report to onCheckedChanged, which tells them apart by the group argument.
     */
    SegmentedRadioGroup formCentralSegmentedControl;
    SegmentedRadioGroup archivedSegmentedControl;

    Button editButton;

    /**
     * Its text drives the filter in afterTextChanged. Its length also decides which array a row
     * position refers to.
     */
    EditText processFolderSearchBar;

    private Handler handler;

    @Override
    public void onResume() {
        super.onResume();
        // The local broadcast sets this flag while another screen is in front. Checking form_three,
        // or calling onCheckedChanged directly when it is already checked, reloads the sent list.
        // The flag is cleared first so that a later resume does not reload again.
        if (didGetConfirmationPage == true) {
            didGetConfirmationPage = false;
            if (formCentralSegmentedControl.getCheckedRadioButtonId() == R.id.form_three) {
                onCheckedChanged(formCentralSegmentedControl, R.id.form_three);
            } else {
                formCentralSegmentedControl.check(R.id.form_three);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Clears both arrays and the adapter, shows the loading panel, then sends the folder request
     * chosen by processCatalogOrInternalProcesses. It is called from the GetMyGroups reply, so the
     * group list is in place before any process list is filtered by group tags.
     */
    public void getProcessFoldersFromServer() {
        formsCentralMutableArray = new JSONArray();
        filteredFormsCentralMutableArray = new JSONArray();

        formCentralViewControllerAdapter.setFormsCentralMutableArray(formsCentralMutableArray);
        formCentralViewControllerAdapter.notifyDataSetChanged();

        explanationActivityIndicator.setProgress(0);
        loadingLayout.setVisibility(View.VISIBLE);

        switch (processCatalogOrInternalProcesses) {
            case 1:
                this.isSaving = true;

                if (tokenID.equalsIgnoreCase("-1") == false) {
                    Service1 service = new Service1();
                    service.eventHandler = this;
                    try {
                        service.GetFoldersByUserAsync(tokenID);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 2:
                this.isSaving = true;

                if (tokenID.equalsIgnoreCase("-1") == false) {
                    Service1 service = new Service1();
                    service.eventHandler = this;
                    try {
                        service.GetFoldersByAdminAsync(tokenID);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Registered in onCreate and removed in onDestroy, so it keeps receiving while the fragment is
     * stopped behind another screen. It only records the event, and onResume does the reload once
     * the views are visible again.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only Delegate_MySubmittedFormsDelegateMethod sets the flag, because the two negated
            // tests always pass for that action. It is also the only action the filter in
            // setupLocalBroadcasts lets through.
            if (!action.equalsIgnoreCase("Delegate_PostDesignerPostCreatedDelegateMethod")
                    && !action.equalsIgnoreCase("Delegate_PostEditedOrDeletedDelegateMethod")
                    && action.equalsIgnoreCase("Delegate_MySubmittedFormsDelegateMethod")) {
                FormCentralViewController.this.didGetConfirmationPage = true;
            }
        }
    };

    /**
     * Called from onCreate before any view exists, which works because the receiver only sets a
     * flag.
     */
    public void setupLocalBroadcasts() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((broadcastReceiver), new IntentFilter("Delegate_MySubmittedFormsDelegateMethod"));
    }

    public void destroyLocalBroadcasts() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDestroy() {
        destroyLocalBroadcasts();
        super.onDestroy();
    }

    /**
     * Returns an empty JSONObject instead of throwing when jsonString does not parse as a JSON
     * object, so callers can use opt getters on the result in either case.
     */
    public JSONObject jsonStringToDictionary(String jsonString) {
        JSONObject offlinePostObject = new JSONObject();
        try {
            offlinePostObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return offlinePostObject;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration happens once per fragment instance and is undone in onDestroy.
        setupLocalBroadcasts();

        // The fragment must be created with arguments, because getArguments is used here without a
        // null check.
        colorTheme = getArguments().getInt("ColorTheme", 0);
        tokenID = getArguments().getString("TokenID", "-1");
        processCatalogOrInternalProcesses = getArguments().getInt("ProcessCatalogOrInternalProcesses");
        // An empty ProcessIDEnc means no form is opened automatically when the process list
        // arrives.
        processIDEnc = getArguments().getString("ProcessIDEnc", "");

        fsgImageLoader = new FSGImageLoader();
        // The context is set only when the fragment is attached to an activity; otherwise the
        // loader is left without one.
        if (getActivity() != null) {
            fsgImageLoader.context = getActivity().getApplicationContext();
        }
        fsgImageLoader.tokenID = tokenID;

        // The arrays start empty, so the adapter and the search code never see null before the
        // first reply.
        formsCentralMutableArray = new JSONArray();
        filteredFormsCentralMutableArray = new JSONArray();

        whichGroupsisUserInMutableArray = new JSONArray();
        foldersMutableArray = new JSONArray();

        didGetConfirmationPage = false;
    }

    /**
     * Requests the processes of one folder. The reply is handled by the GetSmallProcessesByDiv
     * branch of FensaLioFinished, which fills the form_one list and may open the form named by
     * processIDEnc. The remaining arguments are fixed values.
     */
    public void getProcessesFromServerForFolderID(int folderID) {
        if (tokenID.equalsIgnoreCase("-1") == false) {

            Service1 service = new Service1();
            service.eventHandler = this;
            try {
                service.GetSmallProcessesByDivAsync(tokenID, folderID, true, 4, true, 2, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the load chain. The GetMyGroups reply stores the user's groups and then calls
     * getProcessFoldersFromServer. Both the guard and the request use the field this.tokenID.
     */
    public void getMyGroupsWithTokenID(String tokenID) {
        if (this.tokenID.equalsIgnoreCase("-1") == false) {

            Service1 service = new Service1();
            service.eventHandler = this;
            try {
                service.GetMyGroupsAsync(this.tokenID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from the archive tasks with status -1 to archive a sent form and 1 to unarchive it.
     * The form is identified by trackIdEnc, and no request is sent while the field tokenID is
     * "-1".
     */
    public void updateSentStatusWithToken(String tokenID, String trackIdEnc, int status) {
        if (this.tokenID.equalsIgnoreCase("-1") == false) {

            ServiceData service = new ServiceData();
            service.eventHandler = this;
            try {
                service.UpdateSentStatusAsync(tokenID, trackIdEnc, status, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void startLoading() {
        isSaving = true;
        explanationActivityIndicator.setProgress(0);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Besides hiding the panel, this scrolls the list back to its top.
     */
    public void stopLoading() {
        isSaving = false;
        explanationActivityIndicator.setProgress(100);
        loadingLayout.setVisibility(View.GONE);
        formCentralTableView.setScrollY(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.form_central_view_controller, container, false);

        formCentralTableView = (ListView) fragmentView.findViewById(R.id.formCentralTableView);

        // Reset on each view creation; it stays empty until a row click or a matching process sets
        // it.
        processTitle = "";

        loadingLayout = (LinearLayout) fragmentView.findViewById(R.id.loadingLayout);
        explanationActivityIndicator = (ProgressBar) fragmentView.findViewById(R.id.explanationActivityIndicator);
        explanationLabel = (TextView) fragmentView.findViewById(R.id.explanationLabel);

        this.archivedView = (LinearLayout) fragmentView.findViewById(R.id.archivedView);

        this.formCentralSegmentedControl = (SegmentedRadioGroup) fragmentView.findViewById(R.id.formCentralSegmentedControl);
        this.archivedSegmentedControl = (SegmentedRadioGroup) fragmentView.findViewById(R.id.archivedSegmentedControl);

        this.editButton = (Button) fragmentView.findViewById(R.id.editButton);
        // Each tap flips editMode. The label shows the action the next tap performs: "Archive /
        // Unarchive" while edit mode is off and "Done" while it is on.
        this.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FormCentralViewController.this.editMode) {
                    FormCentralViewController.this.editMode = false;
                    FormCentralViewController.this.editButton.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
                    FormCentralViewController.this.editButton.setText("Archive / Unarchive");

                } else {
                    FormCentralViewController.this.editMode = true;
                    FormCentralViewController.this.editButton.setTextColor(Color.RED);
                    FormCentralViewController.this.editButton.setText("Done");
                }

                // The adapter must learn the new mode and redraw, or the rows keep their old edit
                // state.
                FormCentralViewController.this.formCentralViewControllerAdapter.setEditMode(FormCentralViewController.this.editMode);
                FormCentralViewController.this.formCentralViewControllerAdapter.notifyDataSetChanged();

            }
        });

        handler = new Handler();

        // The listener is attached before the first check, so choosing the initial tab goes
        // through onCheckedChanged like a user tap.
        this.formCentralSegmentedControl.setOnCheckedChangeListener(this);
        this.formCentralSegmentedControl.check(R.id.form_one);

        this.archivedSegmentedControl.setOnCheckedChangeListener(this);
        archivedSegmentedControl.check(R.id.archive_one);

        this.processFolderSearchBar = (EditText) fragmentView.findViewById(R.id.processFolderSearchBar);
        this.processFolderSearchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The field searched depends on the tab: form_one matches ProcessTitle and
                // form_three matches ProcessName. The archive tabs share the form_three case.
                switch (FormCentralViewController.this.formCentralSegmentedControl.getCheckedRadioButtonId()) {
                    case R.id.form_one:

                        // A fresh array on every change keeps hits from earlier keystrokes out of
                        // the result.
                        FormCentralViewController.this.filteredFormsCentralMutableArray = new JSONArray();

                        String processTitleSearchText = FormCentralViewController.this.processFolderSearchBar.getText().toString();

                        // Empty text hands the adapter the full list again, which is also why row
                        // lookups test the search text length.
                        if (processTitleSearchText.length() > 0) {
                            for (int i = 0; i < FormCentralViewController.this.formsCentralMutableArray.length(); i++) {
                                JSONObject form = new JSONObject();
                                form = FormCentralViewController.this.formsCentralMutableArray.optJSONObject(i);

                                // A form without ProcessTitle is searched as "-1", so a search
                                // such as "1" matches it.
                                String currentProcessTitle = form.optString("ProcessTitle", "-1");
                                // Both sides are lowercased, so searching "inv" finds "Invoice
                                // Form": indexOf returns 0 there, not -1.
                                int resultTitle = currentProcessTitle.toLowerCase().indexOf(processTitleSearchText.toLowerCase());
                                if (resultTitle != -1) {
                                    FormCentralViewController.this.filteredFormsCentralMutableArray.put(form);
                                }
                            }

                            FormCentralViewController.this.formCentralViewControllerAdapter.setFormsCentralMutableArray(FormCentralViewController.this.filteredFormsCentralMutableArray);
                            FormCentralViewController.this.formCentralViewControllerAdapter.notifyDataSetChanged();
                        } else {
                            FormCentralViewController.this.formCentralViewControllerAdapter.setFormsCentralMutableArray(FormCentralViewController.this.formsCentralMutableArray);
                            FormCentralViewController.this.formCentralViewControllerAdapter.notifyDataSetChanged();
                        }
                        break;
                    case R.id.form_three:
                        FormCentralViewController.this.filteredFormsCentralMutableArray = new JSONArray();

                        String processNameSearchText = FormCentralViewController.this.processFolderSearchBar.getText().toString();

                        if (processNameSearchText.length() > 0) {
                            for (int i = 0; i < FormCentralViewController.this.formsCentralMutableArray.length(); i++) {
                                JSONObject form = new JSONObject();
                                form = FormCentralViewController.this.formsCentralMutableArray.optJSONObject(i);

                                // As above, a missing ProcessName is searched as "-1".
                                String currentProcessName = form.optString("ProcessName", "-1");
                                int resultName = currentProcessName.toLowerCase().indexOf(processNameSearchText.toLowerCase());
                                if (resultName != -1) {
                                    FormCentralViewController.this.filteredFormsCentralMutableArray.put(form);
                                }
                            }

                            FormCentralViewController.this.formCentralViewControllerAdapter.setFormsCentralMutableArray(FormCentralViewController.this.filteredFormsCentralMutableArray);
                            FormCentralViewController.this.formCentralViewControllerAdapter.notifyDataSetChanged();
                        } else {
                            FormCentralViewController.this.formCentralViewControllerAdapter.setFormsCentralMutableArray(FormCentralViewController.this.formsCentralMutableArray);
                            FormCentralViewController.this.formCentralViewControllerAdapter.notifyDataSetChanged();
                        }

                        break;
                    default:
                        break;
                }
            }
        });


        this.formCentralTableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int row, long arg3) {

                switch (FormCentralViewController.this.formCentralSegmentedControl.getCheckedRadioButtonId()) {
                    case R.id.form_one:
                        // The list is hidden while the form opens. The
                        // GetUnroutedByUserIdAndProcess reply shows it again, and so does the
                        // common tail of FensaLioFinished.
                        FormCentralViewController.this.formCentralTableView.setVisibility(View.GONE);

                        FormCentralViewController.this.explanationActivityIndicator.setProgress(0);
                        FormCentralViewController.this.explanationLabel.setText("Opening please wait...");
                        FormCentralViewController.this.loadingLayout.setVisibility(View.VISIBLE);

                        // Cleared first, so a row without ProcessIDEnc sends no request instead of
                        // reusing the previous form's id.
                        FormCentralViewController.this.processIDEnc = "";
                        FormCentralViewController.this.processTitle = "";
                        // Row positions refer to the array the adapter currently shows: the
                        // filtered hits while there is search text, otherwise the full list.
                        if (FormCentralViewController.this.processFolderSearchBar.getText().toString().length() > 0) {
                            FormCentralViewController.this.processIDEnc = FormCentralViewController.this.filteredFormsCentralMutableArray.optJSONObject(row).optString("ProcessIDEnc", "");
                            FormCentralViewController.this.processTitle = FormCentralViewController.this.filteredFormsCentralMutableArray.optJSONObject(row).optString("ProcessTitle", "");
                        } else if (FormCentralViewController.this.formsCentralMutableArray.length() > 0) {
                            FormCentralViewController.this.processIDEnc = formsCentralMutableArray.optJSONObject(row).optString("ProcessIDEnc", "");
                            FormCentralViewController.this.processTitle = formsCentralMutableArray.optJSONObject(row).optString("ProcessTitle", "");
                        }

                        // The form opens in two steps. This request returns a record number, and
                        // the GetUnroutedByUserIdAndProcess branch of FensaLioFinished then starts
                        // FormViewController with it.
                        if (FormCentralViewController.this.processIDEnc.length() > 0) {
                            if (FormCentralViewController.this.tokenID.equalsIgnoreCase("-1") == false) {

                                ServiceData service = new ServiceData();
                                service.eventHandler = FormCentralViewController.this;
                                try {
                                    service.GetUnroutedByUserIdAndProcessAsync(FormCentralViewController.this.tokenID, FormCentralViewController.this.processIDEnc);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    case R.id.form_three:


                        // Sent forms open through a broadcast instead of a server call, so the
                        // panel shown here is hidden again at the end of this case.
                        FormCentralViewController.this.formCentralTableView.setVisibility(View.GONE);

                        FormCentralViewController.this.explanationActivityIndicator.setProgress(0);
                        FormCentralViewController.this.explanationLabel.setText("Opening please wait...");
                        FormCentralViewController.this.loadingLayout.setVisibility(View.VISIBLE);

                        String trackIdEncString;
                        String titleForHeader;
                        Date extraInfoDate;
                        // The same row lookup as in form_one: search hits while the bar has text,
                        // else the full list.
                        if (FormCentralViewController.this.processFolderSearchBar.getText().toString().length() > 0) {
                            if (FormCentralViewController.this.filteredFormsCentralMutableArray.length() > 0) {
                                trackIdEncString = FormCentralViewController.this.filteredFormsCentralMutableArray.optJSONObject(row).optString("ProcessRecNumEnc");
                                titleForHeader = FormCentralViewController.this.filteredFormsCentralMutableArray.optJSONObject(row).optString("ProcessName");

                                // A missing or JSON null RouteDate comes back from optString as ""
                                // or "null", which deserializeJsonDateString13 throws on, so it is
                                // sent as null.
                                String routeDate = FormCentralViewController.this.filteredFormsCentralMutableArray.optJSONObject(row).optString("RouteDate");
                                extraInfoDate = routeDate.length() > 0 && !"null".equals(routeDate) ? FormCentralViewController.this.deserializeJsonDateString13(routeDate) : null;

                                // The action differs from the one broadcastReceiver listens for,
                                // so this fragment does not handle it itself. The record number,
                                // the header title and the route date travel as extras.
                                Intent intent = new Intent("Delegate_PressedMenuItemType");
                                intent.putExtra("PressedItemID", trackIdEncString);
                                intent.putExtra("FeatureID", 20);
                                intent.putExtra("TitleForHeader", titleForHeader);
                                // A Date is Serializable, so it is stored as such; it is null when
                                // the row has no usable RouteDate.
                                intent.putExtra("ExtraInfo", extraInfoDate);
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                            }
                        } else if (FormCentralViewController.this.formsCentralMutableArray.length() > 0) {
                            trackIdEncString = FormCentralViewController.this.formsCentralMutableArray.optJSONObject(row).optString("ProcessRecNumEnc");
                            titleForHeader = FormCentralViewController.this.formsCentralMutableArray.optJSONObject(row).optString("ProcessName");

                            String routeDate = FormCentralViewController.this.formsCentralMutableArray.optJSONObject(row).optString("RouteDate");
                            // The same guard as in the filtered branch, so an absent RouteDate
                            // never reaches deserializeJsonDateString13.
                            extraInfoDate = routeDate.length() > 0 && !"null".equals(routeDate) ? FormCentralViewController.this.deserializeJsonDateString13(routeDate) : null;

                            Intent intent = new Intent("Delegate_PressedMenuItemType");
                            intent.putExtra("PressedItemID", trackIdEncString);
                            intent.putExtra("FeatureID", 20);
                            intent.putExtra("TitleForHeader", titleForHeader);
                            intent.putExtra("ExtraInfo", extraInfoDate);
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        }

                        // No reply is awaited here, so the list is restored at once, even when
                        // neither branch found a row.
                        FormCentralViewController.this.explanationActivityIndicator.setProgress(100);
                        FormCentralViewController.this.loadingLayout.setVisibility(View.GONE);
                        FormCentralViewController.this.formCentralTableView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        });

        // This replaces the loader made in onCreate. setupFormCentralViewControllerAdapter below
        // hands this instance to the adapter.
        fsgImageLoader = new FSGImageLoader();
        if (getActivity() != null) {
            fsgImageLoader.context = getActivity().getApplicationContext();
        }
        fsgImageLoader.tokenID = tokenID;

        // The panel stays visible until the first reply reaches FensaLioFinished or
        // FensaLioFinishedWithException, and both of those hide it.
        this.isSaving = false;
        explanationActivityIndicator.setProgress(0);
        loadingLayout.setVisibility(View.VISIBLE);

        // Groups are fetched first because the process list filter needs them. The folder and
        // process requests follow from the replies.
        getMyGroupsWithTokenID(tokenID);

        // The adapter starts out wrapping the current formsCentralMutableArray, which is empty at
        // this point.
        setupFormCentralViewControllerAdapter();

        return fragmentView;
    }

    /**
     * Creates the list adapter and passes it the two row-button callbacks. Both callbacks read the
     * row position from the tapped view's tag, which must hold an Integer, and use the array the
     * adapter is showing.
     */
    public void setupFormCentralViewControllerAdapter() {
        formCentralViewControllerAdapter = new FormCentralViewControllerAdapter(getActivity(), formsCentralMutableArray, fsgImageLoader, 0, false,
                new FormCentralViewController.BtnClickListenerArchive() {

                    @Override
                    public void archiveForm(View view) {
                        final int position = (Integer) view.getTag();

                        // Uses the same choice as the search filter, so the position finds the row
                        // the user actually saw.
                        final JSONObject dictForTable = (JSONObject) (processFolderSearchBar.getText().length() > 0 ? filteredFormsCentralMutableArray : formsCentralMutableArray).opt(position);
                        // A row without TrackIDEnc gives "", and the tasks below then send no
                        // update but still reload the list.
                        final String trackIDEnc = dictForTable.optString("TrackIDEnc");

                        // The new status is the one the other archive tab lists. archive_one shows
                        // status 1, so its button sets -1 and moves the form to archive_two;
                        // archive_two shows -1, so its button sets 1.
                        switch (archivedSegmentedControl.getCheckedRadioButtonId()) {
                            case R.id.archive_one:

                                // doInBackground calls updateSentStatusWithToken off the UI
                                // thread. onPostExecute runs on the UI thread, so it may rebuild
                                // the list through onCheckedChanged, which reloads the same tab.
                                AsyncTask<Void, Void, Void> archiveTask = new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        if (trackIDEnc.length() > 0) {
                                            updateSentStatusWithToken(tokenID, trackIDEnc, -1);
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                        super.onPostExecute(result);
                                        onCheckedChanged(archivedSegmentedControl, R.id.archive_one);
                                    }
                                };
                                archiveTask.execute();

                                break;
                            case R.id.archive_two:

                                AsyncTask<Void, Void, Void> archiveTask2 = new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        if (trackIDEnc.length() > 0) {
                                            updateSentStatusWithToken(tokenID, trackIDEnc, 1);
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                        super.onPostExecute(result);
                                        onCheckedChanged(archivedSegmentedControl, R.id.archive_two);
                                    }
                                };
                                archiveTask2.execute();

                                break;
                            default:
                                break;
                        }
                    }

                }, new FormCentralViewController.BtnClickListenerFormInfo() {

            @Override
            public void formInfo(View view) {
                final int position = (Integer) view.getTag();

                final JSONObject dictForTable = (JSONObject) (processFolderSearchBar.getText().length() > 0 ? filteredFormsCentralMutableArray : formsCentralMutableArray).opt(position);
                // FormData is itself a JSON object serialized into a string field, so it is parsed
                // a second time.
                String formDataString = dictForTable.optString("FormData");

                JSONObject formDataDict = new JSONObject();

                try {
                    // On a parse failure formDataDict stays empty and the dialog title becomes "".
                    formDataDict = new JSONObject(formDataString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String formDescription = formDataDict.optString("FormDescription", "");

                AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                dialog.setTitle(formDescription);
                // The message is always empty; only the FormDescription title carries information.
                String infoLine = "";

                dialog.setMessage(infoLine);
                dialog.show();

            }

        });
        formCentralTableView.setAdapter(formCentralViewControllerAdapter);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == formCentralSegmentedControl) {
            formCentralTableView.setVisibility(View.GONE);

            explanationActivityIndicator.setProgress(0);
            explanationLabel.setText("Loading please wait...");
            loadingLayout.setVisibility(View.VISIBLE);

            formsCentralMutableArray = new JSONArray();
            filteredFormsCentralMutableArray = new JSONArray();

            // Clearing processIDEnc here stops a later process reply from opening a form
            // automatically.
            this.processIDEnc = "";
            switch (checkedId) {
                case R.id.form_one:
                    this.archivedSegmentedControl.setVisibility(View.GONE);
                    this.archivedView.setVisibility(View.GONE);
                    this.editButton.setVisibility(View.GONE);
                    // Clearing the text runs afterTextChanged, which hands the adapter the array
                    // that was just emptied.
                    processFolderSearchBar.setText("");
                    // Tells the adapter which tab is showing: 0 for form_one and 2 for form_three.
                    formCentralViewControllerAdapter.setSegmentedControlSelected(0);

                    // Processes are reloaded only when exactly one folder is known. With zero or
                    // several folders no request is sent, and the emptied list is shown straight
                    // away.
                    if (foldersMutableArray.length() == 1) {
                        getProcessesFromServerForFolderID(foldersMutableArray.optJSONObject(0).optInt("FolderID"));
                    } else {
                        explanationActivityIndicator.setProgress(100);
                        loadingLayout.setVisibility(View.GONE);
                        formCentralTableView.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.form_three:
                    processFolderSearchBar.setText("");

                    // Each visit to form_three starts on archive_one, matching the status 1
                    // request below.
                    archivedSegmentedControl.check(R.id.archive_one);

                    this.archivedSegmentedControl.setVisibility(View.VISIBLE);
                    this.archivedView.setVisibility(View.VISIBLE);
                    this.editButton.setVisibility(View.VISIBLE);

                    formCentralViewControllerAdapter.setSegmentedControlSelected(2);

                    ServiceData service = new ServiceData();
                    service.eventHandler = this;
                    try {
                        // Status 1 is the list archive_one shows; the reply is handled by the
                        // GetSentByStatus branch of FensaLioFinished.
                        service.GetSentByStatusAsync(tokenID, 1, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        } else if (group == archivedSegmentedControl) {
            formCentralTableView.setVisibility(View.GONE);

            explanationActivityIndicator.setProgress(0);
            explanationLabel.setText("Loading please wait...");
            loadingLayout.setVisibility(View.VISIBLE);

            formsCentralMutableArray = new JSONArray();
            filteredFormsCentralMutableArray = new JSONArray();

            // Clearing the search keeps the filter from applying to the list of the other status.
            processFolderSearchBar.setText("");
            switch (checkedId) {
                case R.id.archive_one: {

                    ServiceData service = new ServiceData();
                    service.eventHandler = this;
                    try {
                        service.GetSentByStatusAsync(tokenID, 1, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case R.id.archive_two: {
                    ServiceData service = new ServiceData();
                    service.eventHandler = this;
                    try {
                        // archive_two lists status -1, the status the archive button in
                        // archive_one sets.
                        service.GetSentByStatusAsync(tokenID, -1, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Filters, rather than reorders, formsCentralMutableArray, keeping server order. A form is
     * kept when its ProcessGroupTags is empty or JSON null, or when any tag's NextGroupIDEnc
     * equals, ignoring case, the GroupIDEnc of a group in whichGroupsisUserInMutableArray. For
     * example, tags [{"NextGroupIDEnc":"abc"}] keep the form when a group has GroupIDEnc "ABC".
     */
    public JSONArray sortFormsByGroupTags(JSONArray theArray, JSONArray myGroupsArray) {
        JSONArray content = new JSONArray();

        for (int i = 0; i < formsCentralMutableArray.length(); i++) {
            JSONObject fsgObject = formsCentralMutableArray.optJSONObject(i);

            JSONArray processGroupTags = new JSONArray();
            // optString returns "" for a missing key, so forms without tags are always kept.
            if (fsgObject.optString("ProcessGroupTags") == null || fsgObject.optString("ProcessGroupTags").length() == 0) {
                content.put(fsgObject);
                continue;
            } else if (!"null".equals(fsgObject.optString("ProcessGroupTags"))) {
                // The tags arrive XML-escaped inside the string and must be unescaped before they
                // parse as JSON.
                String processGroupTagsNotNull = stringByUnescapingXML(fsgObject.optString("ProcessGroupTags"));

                try {
                    processGroupTags = new JSONArray(processGroupTagsNotNull);
                } catch (JSONException e) {
                    // unparsable tags leave the array empty
                }

                // Set to 1 at the first matching group, after which both loops stop searching.
                int isInAGroup = 0;
                for (int j = 0; j < processGroupTags.length(); j++) {
                    JSONObject processGroupTag = processGroupTags.optJSONObject(j);
                    // A tag without NextGroupIDEnc gives "", which matches only a group whose
                    // GroupIDEnc is missing or empty.
                    String checkGroupIDEnc = processGroupTag.optString("NextGroupIDEnc");

                    if (isInAGroup == 1) {
                        break;
                    } else {
                        for (int k = 0; k < whichGroupsisUserInMutableArray.length(); k++) {
                            JSONObject groupInfo = whichGroupsisUserInMutableArray.optJSONObject(k);
                            String tempGroupIDEnc = groupInfo.optString("GroupIDEnc", "");
                            if (tempGroupIDEnc.equalsIgnoreCase(checkGroupIDEnc)) {
                                isInAGroup = 1;
                                break;
                            }
                        }
                    }
                }

                // Tags that failed to parse leave processGroupTags empty, so such a form is
                // dropped.
                if (isInAGroup == 1) {
                    content.put(fsgObject);
                }
            } else {
                content.put(fsgObject);
            }
        }

        return content;
    }

    @Override
    public void FensaLioFinished(String methodName, Object data) {
        if (methodName.equalsIgnoreCase("GetFoldersByUser")) {
            JSONArray getFoldersByUserJsonArray = new JSONArray();

            if (data != null) {
                String GetFoldersByUserString = (String) data;
                // The server signals failure with "-1". A null, "-1" or empty reply leaves the
                // array empty.
                if (GetFoldersByUserString.equalsIgnoreCase("-1") == false && GetFoldersByUserString.length() != 0) {
                    String GetFoldersByUserUnescap = stringByUnescapingXML(GetFoldersByUserString);
                    try {
                        getFoldersByUserJsonArray = new JSONArray(GetFoldersByUserUnescap);
                    } catch (JSONException e) {
                        // unparsable response leaves the array empty
                    }
                }
            }

            // An empty folder reply leaves foldersMutableArray as it was.
            if (getFoldersByUserJsonArray.length() > 0) {
                foldersMutableArray = getFoldersByUserJsonArray;

                // Only a single folder loads processes automatically; with several folders the
                // list stays empty.
                if (foldersMutableArray.length() == 1) {
                    getProcessesFromServerForFolderID(getFoldersByUserJsonArray.optJSONObject(0).optInt("FolderID"));
                }
            }

        } else if (methodName.equalsIgnoreCase("GetMyGroups")) {
            JSONArray groupsArray = new JSONArray();

            if (data != null) {
                String groupsString = (String) data;
                if (groupsString.equalsIgnoreCase("-1") == false && groupsString.length() != 0) {
                    String groupsStringUnEscapXML = stringByUnescapingXML(groupsString);
                    try {
                        groupsArray = new JSONArray(groupsStringUnEscapXML);
                    } catch (JSONException e) {
                        // unparsable response leaves the array empty
                    }
                }
            }

            JSONArray filteredGroups = new JSONArray();
            for (int i = 0; i < groupsArray.length(); i++) {
                JSONObject obj = groupsArray.optJSONObject(i);
                // Only group types 1, 2 and 3 are kept. A missing TypeID reads as 0 and is
                // dropped.
                int groupType = obj.optJSONObject("GroupType").optInt("TypeID");

                switch (groupType) {
                    case 1:
                        filteredGroups.put(obj);
                        break;
                    case 2:
                        filteredGroups.put(obj);
                        break;
                    case 3:
                        filteredGroups.put(obj);
                        break;
                }
            }

            // Both branches leave an array that is never null, which sortFormsByGroupTags relies
            // on.
            if (filteredGroups.length() > 0) {
                whichGroupsisUserInMutableArray = filteredGroups;
            } else {
                whichGroupsisUserInMutableArray = new JSONArray();
            }

            // The folders are requested even when no groups came back; with no groups, only
            // untagged forms survive the group filter.
            getProcessFoldersFromServer();
        } else if (methodName.equalsIgnoreCase("GetSentByStatus")) {
            JSONArray tempFormsCentralMutableArray = new JSONArray();

            if (data != null) {
                String GetSentByStatusUTF8String = (String) data;

                if (GetSentByStatusUTF8String.equalsIgnoreCase("-1") == false && GetSentByStatusUTF8String.length() != 0) {
                    String GetSentByStatusUTF8StringUnescaped = stringByUnescapingXML(GetSentByStatusUTF8String);
                    try {
                        tempFormsCentralMutableArray = new JSONArray(GetSentByStatusUTF8StringUnescaped);
                    } catch (JSONException e) {
                        // unparsable response leaves the array empty
                    }
                }
            }

            if (tempFormsCentralMutableArray.length() > 0) {
                // Rows are copied into a fresh array, and the adapter gets that array.
                formsCentralMutableArray = new JSONArray();

                for (int i = 0; i < tempFormsCentralMutableArray.length(); i++) {
                    formsCentralMutableArray.put(tempFormsCentralMutableArray.optJSONObject(i));
                }

                formCentralViewControllerAdapter.setFormsCentralMutableArray(formsCentralMutableArray);
                formCentralViewControllerAdapter.notifyDataSetChanged();
            } else {
                // With no rows the adapter gets formsCentralMutableArray as it stands, which
                // onCheckedChanged emptied before the request.
                formCentralViewControllerAdapter.setFormsCentralMutableArray(formsCentralMutableArray);
                formCentralViewControllerAdapter.notifyDataSetChanged();
            }

            // Only the list replies clear isSaving; the folder and groups replies leave it as it
            // was.
            isSaving = false;
        } else if (methodName.equalsIgnoreCase("GetSmallProcessesByDiv")) {
            JSONArray tempFormsCentralMutableArray = new JSONArray();

            if (data != null) {
                String GetSmallProcessesByDivUTF8String = (String) data;

                if (GetSmallProcessesByDivUTF8String.equalsIgnoreCase("-1") == false && GetSmallProcessesByDivUTF8String.length() != 0) {
                    String GetSmallProcessesByDivUTF8StringUnescaped = stringByUnescapingXML(GetSmallProcessesByDivUTF8String);
                    try {
                        tempFormsCentralMutableArray = new JSONArray(GetSmallProcessesByDivUTF8StringUnescaped);
                    } catch (JSONException e) {
                        // unparsable response leaves the array empty
                    }
                }
            }

            if (tempFormsCentralMutableArray.length() > 0) {
                // processIDEnc is non-empty when it came from the arguments or from an earlier row
                // click and has not been cleared since.
                if (this.processIDEnc != null && this.processIDEnc.length() > 0) {
                    JSONObject process = new JSONObject();

                    // Matching ignores case and stops at the first hit; when nothing matches,
                    // process stays an empty object.
                    for (int i = 0; i < tempFormsCentralMutableArray.length(); i++) {
                        JSONObject tempObj = tempFormsCentralMutableArray.optJSONObject(i);
                        String tempProcessIDEnc = tempObj.optString("ProcessIDEnc", "");
                        if (tempProcessIDEnc.equalsIgnoreCase(this.processIDEnc)) {
                            process = tempObj;
                            break;
                        }
                    }

                    if (process.length() > 0) {
                        // The request uses the id as the server spelled it, and the title comes
                        // from the same object.
                        String processIDEnc = process.optString("ProcessIDEnc", "");
                        this.processTitle = process.optString("ProcessTitle", "");

                        ServiceData service = new ServiceData();
                        service.eventHandler = this;
                        try {
                            service.GetUnroutedByUserIdAndProcessAsync(tokenID, processIDEnc);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The requested process is missing from this folder's reply, so the user
                        // is told, and the id is cleared so later replies do not repeat the
                        // dialog.
                        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                        dialog.setTitle("Forms");
                        String infoLine = "Form is no longer available.";

                        dialog.setMessage(infoLine);
                        dialog.show();

                        this.processIDEnc = "";
                    }
                }

                // The list is still filled even when a form is being opened, so the tab shows the
                // folder's processes on return.
                formsCentralMutableArray = new JSONArray();

                for (int i = 0; i < tempFormsCentralMutableArray.length(); i++) {
                    formsCentralMutableArray.put(tempFormsCentralMutableArray.optJSONObject(i));
                }

                // Forms restricted to groups the user does not belong to are dropped. The filtered
                // result becomes formsCentralMutableArray, so search and row positions use it too.
                JSONArray sortFormsArray = sortFormsByGroupTags(formsCentralMutableArray, whichGroupsisUserInMutableArray);
                formsCentralMutableArray = sortFormsArray;

                formCentralViewControllerAdapter.setFormsCentralMutableArray(sortFormsArray);
                formCentralViewControllerAdapter.notifyDataSetChanged();
            } else {
                formCentralViewControllerAdapter.setFormsCentralMutableArray(formsCentralMutableArray);
                formCentralViewControllerAdapter.notifyDataSetChanged();
            }

            isSaving = false;

        } else if (methodName.equalsIgnoreCase("GetUnroutedByUserIdAndProcess")) {
            // A null reply opens nothing; the list is still shown again below.
            if (data != null) {
                String returnProcessRecNumEncString = (String) data;

                // The response string is the record number handed to FormViewController as
                // ProcessRecNumEnc. TitleString is the title stored at the row click, or when the
                // process list holds the process given in the arguments.
                Intent intent = new Intent(getActivity(), FormViewController.class);
                intent.putExtra("ColorTheme", colorTheme);
                intent.putExtra("TokenID", tokenID);
                intent.putExtra("TitleString", processTitle);
                intent.putExtra("ProcessRecNumEnc", returnProcessRecNumEncString);
                intent.putExtra("ProcessIDEnc", this.processIDEnc);

                intent.putExtra("CanCreateFreshRecord", true);

                startActivity(intent);
            }
            // Shows the list hidden by the row click, whether or not a form was started.
            formCentralTableView.setVisibility(View.VISIBLE);
        }


        // The common tail runs for every methodName, including replies no branch handles, so the
        // loading panel never stays open after a reply arrives.
        explanationActivityIndicator.setProgress(100);
        loadingLayout.setVisibility(View.GONE);
        formCentralTableView.setVisibility(View.VISIBLE);
    }

    @Override
    public void FensaLioFinishedWithException(Exception ex) {
        // Restores the same UI state as a successful reply but leaves the arrays untouched, so the
        // list shows whatever it held before.
        explanationActivityIndicator.setProgress(100);
        loadingLayout.setVisibility(View.GONE);
        formCentralTableView.setVisibility(View.VISIBLE);
        isSaving = false;
    }

    /**
     * "&" is replaced first, so the ampersands added by the later entities are not escaped again.
     * It becomes "&amp" with no semicolon, and stringByUnescapingXML accepts that form: "a&b"
     * escapes to "a&ampb" and unescapes back to "a&b".
     */
    public String stringByEscapingXML(String inputString) {
        String stringEscaped = inputString.replace("&", "&amp");
        stringEscaped = stringEscaped.replace("'", "&apos;");
        stringEscaped = stringEscaped.replace("<", "&lt;");
        stringEscaped = stringEscaped.replace(">", "&gt;");

        return stringEscaped;
    }

    /**
     * One pass per entity, with ampersands decoded last, so a doubly escaped "&amp;lt;" becomes
     * "&lt;" rather than "<".
     */
    public String stringByUnescapingXML(String inputString) {
        String stringUnescaped = inputString.replace("&quot;", "\"");
        stringUnescaped = stringUnescaped.replace("&apos;", "'");
        stringUnescaped = stringUnescaped.replace("&lt;", "<");
        stringUnescaped = stringUnescaped.replace("&gt;", ">");
        // "&amp;" must be replaced before "&amp"; in the other order "&amp;" would leave a stray
        // ";" behind.
        stringUnescaped = stringUnescaped.replace("&amp;", "&");
        stringUnescaped = stringUnescaped.replace("&amp", "&");

        return stringUnescaped;
    }

    @Override
    public void FensaLioStartedRequest() {

    }

    @Override
    public void FensaLioEndedRequest() {

    }

    /**
     * Parses dates of the form "/Date(1500000000000)/" or "/Date(1500000000000-0500)/". The digits
     * between "(" and the first "-" (else the first "+", else ")") are milliseconds since the
     * epoch, and the offset is dropped, so both examples give new Date(1500000000000). An input
     * with no "(" and ")", such as "", makes substring throw, and a negative value such as
     * "/Date(-1000)/" leaves an empty digit string that throws NumberFormatException.
     */
    public Date deserializeJsonDateString13(String jsonDateString) {
        int indexOfZ = jsonDateString.indexOf("(");
        int startIndex = indexOfZ + 1;

        int indexOfz = jsonDateString.indexOf(")");
        int endIndex = indexOfz;

        String dateString = "";
        int plusOrMinus = jsonDateString.indexOf("-");
        if (plusOrMinus == -1) plusOrMinus = jsonDateString.indexOf("+");
        if (plusOrMinus != -1) {
            dateString = jsonDateString.substring(startIndex, plusOrMinus);
            long epoch = Long.valueOf(dateString);
            return new Date(epoch);
        } else {
            dateString = jsonDateString.substring(startIndex, endIndex);
            long epoch = Long.valueOf(dateString);
            return new Date(epoch);
        }
    }

    /**
     * Reads the first 10 characters as seconds since the epoch, after padding shorter input with
     * leading zeros, kept after any minus sign. For example, "86400" pads to "0000086400" and
     * gives Date(86400000), "-5" becomes "-000000005" and gives Date(-5000), and a 13-digit
     * millisecond value "1500000000123" is cut to "1500000000", giving Date(1500000000000).
     */
    public Date deserializeJsonDateString10(String jsonDateString) {
        if (jsonDateString.length() < 10) {
            while (jsonDateString.length() < 10) {
                if (jsonDateString.startsWith("-")) {
                    String tempString = jsonDateString.substring(1);
                    tempString = "0" + tempString;
                    jsonDateString = "-" + tempString;
                } else {
                    jsonDateString = "0" + jsonDateString;
                }
            }
        }

        int startIndex = 0;
        int endIndex = 10;
        String dateString = jsonDateString.substring(startIndex, endIndex);
        // Integer.parseInt limits the 10 characters to at most 2147483647 seconds; a value such as
        // "9999999999" throws NumberFormatException.
        long epoch = Integer.parseInt(dateString);
        // The seconds are already held in a long, so multiplying by 1000 cannot overflow.
        return new Date(epoch * 1000);
    }

    /**
     * Implemented inline in setupFormCentralViewControllerAdapter and passed to the adapter
     * constructor; archiveForm receives the tapped view, whose tag is read as the row position.
     */
    public interface BtnClickListenerArchive {
        void archiveForm(View v);
    }

    /**
     * Also implemented in setupFormCentralViewControllerAdapter; formInfo shows the row's
     * FormDescription in a dialog.
     */
    public interface BtnClickListenerFormInfo {
        void formInfo(View v);
    }
}
