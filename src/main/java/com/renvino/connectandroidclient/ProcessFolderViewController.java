/*
 * Loads the process list for one of two modes and lets the user filter it by title before tapping
 * an entry. onCreate reads the theme, token and mode from the arguments. onCreateView binds the
 * views, builds the adapter and then calls getProcessFoldersFromServer, which requests the user's
 * or the admin's folders. A folder reply holding exactly one folder leads to a process request for
 * that folder. Process replies are appended to processMutableArray, and to
 * filteredProcessMutableArray while a search is typed. The adapter is pointed at one of those two
 * arrays at each update.
 */
package com.renvino.connectandroidclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.FensaLio.WebServices.Service1.Service1;
import com.FensaLio.WebServices.ServiceData.ServiceData;
import com.renvino.connectandroidclient.FSG.FSGImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that lists processes in a grid and opens the tapped one in FormViewController. Replies
 * from both Service1 and ServiceData arrive in FensaLioFinished and are told apart by method
 * name.
 */
public class ProcessFolderViewController extends Fragment implements  com.FensaLio.WebServices.Service1.IFensaLioEvents, com.FensaLio.WebServices.ServiceData.IFensaLioEvents {

    /**
     * Set to true when a folder request starts or startLoading runs, and back to false by a
     * process reply, stopLoading and onCreateView.
     */
    boolean isSaving;
    int colorTheme;
    /**
     * Defaults to "-1" when the arguments carry no token; each request below is skipped while it
     * holds that value.
     */
    String tokenID;

    /**
     * Every process received so far; getProcessFoldersFromServer replaces it with an empty array,
     * and each GetSmallProcessesByDiv reply appends to it.
     */
    JSONArray processMutableArray;
    JSONArray foldersMutableArray;
    /**
     * The processes whose title contains the search text, ignoring case; rebuilt on each edit and
     * extended as process replies arrive.
     */
    JSONArray filteredProcessMutableArray;
    /**
     * 1 requests the user's folders, 2 the admin's folders; any other value sends no folder
     * request.
     */
    int processCatalogOrInternalProcesses;

    GridView processFolderCollectionView;
    ProcessFolderViewControllerAdapter processFolderViewControllerAdapter;
    FSGImageLoader fsgImageLoader;

    EditText processFolderSearchBar;

    /**
     * Filled by the tap handler and read when the GetUnroutedByUserIdAndProcess reply arrives, so
     * a second tap before that reply overwrites what the first tap stored.
     */
    String processIDEnc;
    String processTitle;

    LinearLayout loadingLayout;
    ProgressBar loadingSpinner;
    TextView loadingTextView;
    private Handler handler;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Starts a fresh load by emptying both process arrays, re-pointing the adapter, showing the
     * overlay and sending the folder request for the current mode. It calls adapter and view
     * methods, so it needs onCreateView to have bound them first.
     */
    public void getProcessFoldersFromServer() {
        processMutableArray = new JSONArray();
        filteredProcessMutableArray = new JSONArray();

        // The adapter holds a reference to the array rather than a copy of it, so it must be given
        // the new empty array or it would keep showing the old list.
        processFolderViewControllerAdapter.setBlogObjectsMutableArray(processMutableArray);
        processFolderViewControllerAdapter.notifyDataSetChanged();

        loadingSpinner.setProgress(0);
        loadingLayout.setVisibility(View.VISIBLE);

        // For example, mode 1 sends GetFoldersByUser and mode 2 sends GetFoldersByAdmin. Both
        // replies are handled by the same branch of FensaLioFinished.
        switch (processCatalogOrInternalProcesses) {
            case 1:

                isSaving = true;

                // With the "-1" default token no request is sent, so FensaLioFinished is not
                // reached for this load.
                if (!tokenID.equalsIgnoreCase("-1")) {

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

                isSaving = true;

                if (!tokenID.equalsIgnoreCase("-1")) {

                    Service1 service = new Service1();
                    service.eventHandler = this;
                    try {
                        service.GetFoldersByAdminAsync(tokenID);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!getResources().getBoolean(R.bool.portrait_only)) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // it's landscape mode
                processFolderCollectionView.setNumColumns(3);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // it's portrait mode
                processFolderCollectionView.setNumColumns(2);
            }
        }
    }

    public void setupLocalBroadcasts() {

    }

    public void destroyLocalBroadcasts() {

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver before the fragment is torn down.
        destroyLocalBroadcasts();
        super.onDestroy();
    }

    /**
     * Returns an empty JSONObject instead of throwing when the text is not valid JSON, so callers
     * can use opt methods on the result directly.
     */
    public JSONObject jsonStringToDictionary(String jsonKeyValueString) {
        JSONObject jsonKeyValueDict = new JSONObject();

        try {
            jsonKeyValueDict = new JSONObject(jsonKeyValueString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonKeyValueDict;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment needs an arguments Bundle. Defaults are ColorTheme 0, TokenID "-1" and mode
        // 0, and mode 0 sends no folder request.
        super.onCreate(savedInstanceState);
        setupLocalBroadcasts();
        colorTheme = getArguments().getInt("ColorTheme", 0);
        tokenID = getArguments().getString("TokenID", "-1");
        processCatalogOrInternalProcesses = getArguments().getInt("ProcessCatalogOrInternalProcesses");

        // onCreateView builds another loader the same way, and that second one is the loader
        // handed to the adapter.
        fsgImageLoader = new FSGImageLoader();
        if (getActivity() != null) {
            fsgImageLoader.context = getActivity().getApplicationContext();
        }
        fsgImageLoader.tokenID = tokenID;
        processMutableArray = new JSONArray();
        filteredProcessMutableArray = new JSONArray();
    }

    /**
     * Requests the processes of one folder. The reply is appended to the existing lists by the
     * GetSmallProcessesByDiv branch of FensaLioFinished rather than replacing them.
     */
    public void getProcessesFromServerForFolderID(int folderID) {

            if (!tokenID.equalsIgnoreCase("-1")) {

                Service1 service = new Service1();
                service.eventHandler = this;
                try {
                    service.GetSmallProcessesByDivAsync(tokenID,  folderID,  true, 4, true, 2, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

    }

    public void startLoading() {

        isSaving = true;
        loadingSpinner.setProgress(0);
        loadingLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Besides hiding the overlay, this scrolls the grid back to the top.
     */
    public void stopLoading() {

        isSaving = false;
        loadingSpinner.setProgress(100);
        loadingLayout.setVisibility(View.GONE);
        processFolderCollectionView.setScrollY(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Views are bound first, the adapter is built next and the first request is sent last,
        // because getProcessFoldersFromServer uses the views and the adapter.
        View view = inflater.inflate(R.layout.process_folder_view_controller, parent, false);

        // also bind view elements via view.findViewById
        processFolderCollectionView = view.findViewById(R.id.processFolderCollectionView);
        // Same column rule as onConfigurationChanged, applied once when the view is created.
        if (!getResources().getBoolean(R.bool.portrait_only)) {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // it's landscape mode

                processFolderCollectionView.setNumColumns(3);

            } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // it's portrait mode

                processFolderCollectionView.setNumColumns(2);
            }
        }

        // An empty processIDEnc stops the tap handler from sending a request until a row's ID has
        // been read.
        processIDEnc = ("");
        processTitle = ("");

        loadingLayout = view.findViewById(R.id.loadingLayout);
        loadingSpinner = view.findViewById(R.id.loadingSpinner);
        loadingTextView = view.findViewById(R.id.loadingTextView);
        handler = new Handler();

        processFolderSearchBar = view.findViewById(R.id.processFolderSearchBar);
        // Filtering runs locally on each edit; no request is sent to the server.
        processFolderSearchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {

                // The filtered list is rebuilt from scratch on every edit, so deleting characters
                // widens the match again.
                filteredProcessMutableArray = new JSONArray();
                String searchText = processFolderSearchBar.getText().toString();
                JSONObject aProcess = new JSONObject();
                String processTitleLower;
                String searchTextLower;
                int q;

                if (searchText.length() > 0) {
                    for (q = 0; q < processMutableArray.length(); q++) {
                        aProcess = new JSONObject();
                        aProcess = processMutableArray.optJSONObject(q);

                        // Matching is a case-insensitive substring test, so "req" matches the
                        // title "Leave Request". A process without a title is compared as "-1".
                        processTitleLower = (aProcess.optString("ProcessTitle", "-1")).toLowerCase();
                        searchTextLower = searchText.toLowerCase();

                        if (processTitleLower.contains(searchTextLower)) {
                            filteredProcessMutableArray.put(aProcess);
                        }

                    }

                    processFolderViewControllerAdapter.setBlogObjectsMutableArray(filteredProcessMutableArray);
                    processFolderViewControllerAdapter.notifyDataSetChanged();
                } else {

                    // Clearing the search shows the full list again.
                    processFolderViewControllerAdapter.setBlogObjectsMutableArray(processMutableArray);
                    processFolderViewControllerAdapter.notifyDataSetChanged();
                }
            }
        });

        fsgImageLoader = new FSGImageLoader();
        if (getActivity() != null) {
            fsgImageLoader.context = getActivity().getApplicationContext();
        }
        fsgImageLoader.tokenID = tokenID;
        isSaving = false;

        // The overlay is shown before the first request goes out. FensaLioFinished or
        // FensaLioFinishedWithException hides it.
        loadingSpinner.setProgress(0);
        loadingLayout.setVisibility(View.VISIBLE);



        // Built with the current processMutableArray, which getProcessFoldersFromServer swaps for
        // a new empty array right after.
        processFolderViewControllerAdapter = new ProcessFolderViewControllerAdapter(getActivity(), processMutableArray, fsgImageLoader, new BtnClickListenerProcessTapped() {
            public void processTapped(View v) {

                // The grid stays hidden while the unrouted request runs. The
                // GetUnroutedByUserIdAndProcess branch of FensaLioFinished shows it again.
                processFolderCollectionView.setVisibility(View.INVISIBLE);
                loadingSpinner.setProgress(0);
                loadingLayout.setVisibility(View.VISIBLE);

                // The adapter stores position + 1 in the tag, so sender - 1 is the row index. For
                // example, the third cell has tag 3 and reads index 2.
                int sender = (int) v.getTag();
                if (processFolderSearchBar.getText().toString().length() > 0) {
                    // While search text is present, the row is read from the filtered list, which
                    // is the list afterTextChanged gives the adapter.
                    processIDEnc = filteredProcessMutableArray.optJSONObject(sender - 1).optString("ProcessIDEnc", "");
                    processTitle = filteredProcessMutableArray.optJSONObject(sender - 1).optString("ProcessTitle", "");
                } else {
                    // The length check keeps an empty list from being indexed.
                    if (processMutableArray.length() > 0) {
                        processIDEnc = processMutableArray.optJSONObject(sender - 1).optString("ProcessIDEnc");
                        processTitle = processMutableArray.optJSONObject(sender - 1).optString("ProcessTitle");
                    }
                }

                    // If either check fails, no request is sent.
                    if (processIDEnc.length() > 0 && !tokenID.equalsIgnoreCase("-1")) {

                        ServiceData service = new ServiceData();
                        // A bare "this" here would be the anonymous listener, so the fragment is
                        // named explicitly as the event handler.
                        service.eventHandler = ProcessFolderViewController.this;
                        try {
                            service.GetUnroutedByUserIdAndProcessAsync(tokenID,  processIDEnc);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


            }
        });

        processFolderCollectionView.setAdapter(processFolderViewControllerAdapter);

        // Started only after the adapter is set, because the request path updates the adapter.
        getProcessFoldersFromServer();

        return view;
    }

    public interface BtnClickListenerProcessTapped {
        void processTapped(View v);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equalsIgnoreCase("Delegate_PostDesignerPostCreatedDelegateMethod")) {

            } else if (action.equalsIgnoreCase("Delegate_PostEditedOrDeletedDelegateMethod")) {

            }
        }
    };

    /**
     * Every branch treats Data as a String. For folder and process replies, a Data value of null,
     * "-1", empty text or invalid JSON leaves tempArray empty and changes nothing. After whichever
     * branch runs, the overlay is hidden.
     */
    public void FensaLioFinished(String methodName, Object Data) {

        if (methodName.equalsIgnoreCase("GetFoldersByUser") || methodName.equalsIgnoreCase("GetFoldersByAdmin")) {

            JSONArray tempArray = new JSONArray();

            if (Data != null) {

                String data = (String) Data;
                boolean shouldDeserialize = true;
                if (data != null) {
                    // For example, a reply of "-1" skips parsing and leaves tempArray with length
                    // 0.
                    if ((data.equalsIgnoreCase("-1")) || data.length() == 0)
                        shouldDeserialize = false;
                }

                if (shouldDeserialize) {

                    // Entities such as &quot; are turned back into characters first, because JSON
                    // text with escaped quotes around its keys would not parse.
                    data = stringByUnescapingXML(data);

                    try {
                        tempArray = new JSONArray(data);
                    } catch (JSONException jsonExe) {
                    }
                }
            }

            if (tempArray.length() > 0) {
                foldersMutableArray = tempArray;
                // Only a reply with exactly one folder leads to a process request. With two or
                // more folders, the list is stored but no process request is made here.
                if (foldersMutableArray.length() == 1) {
                    getProcessesFromServerForFolderID(foldersMutableArray.optJSONObject(0).optInt("FolderID"));
                }
            }


        } else if (methodName.equalsIgnoreCase("GetSmallProcessesByDiv")) {

            JSONArray tempArray = new JSONArray();

            if (Data != null) {

                String data = (String) Data;
                boolean shouldDeserialize = true;
                if (data != null) {
                    if ((data.equalsIgnoreCase("-1")) || data.length() == 0)
                        shouldDeserialize = false;
                }

                if (shouldDeserialize) {

                    data = stringByUnescapingXML(data);

                    try {
                        tempArray = new JSONArray(data);
                    } catch (JSONException jsonExe) {
                    }
                }
            }

            if (tempArray.length() > 0) {

                // Each new process is appended to the full list, and also to the filtered list
                // when its title matches the current search. This keeps both lists consistent
                // without refiltering everything.
                String searchTextLower = processFolderSearchBar.getText().toString().toLowerCase();
                for (int i = 0; i < tempArray.length(); i++) {
                    processMutableArray.put(tempArray.optJSONObject(i));
                    if (searchTextLower.length() > 0 && tempArray.optJSONObject(i).optString("ProcessTitle", "-1").toLowerCase().contains(searchTextLower)) {
                        filteredProcessMutableArray.put(tempArray.optJSONObject(i));
                    }
                }

                // The adapter is given whichever list matches the search box's current state.
                if (searchTextLower.length() > 0) {
                    processFolderViewControllerAdapter.setBlogObjectsMutableArray(filteredProcessMutableArray);
                } else {
                    processFolderViewControllerAdapter.setBlogObjectsMutableArray(processMutableArray);
                }
                processFolderViewControllerAdapter.notifyDataSetChanged();

            }

            isSaving = false;



        } else if (methodName.equalsIgnoreCase("GetUnroutedByUserIdAndProcess")) {

            if (Data != null) {
                String data = (String) Data;
                // The reply text itself is passed to FormViewController as ProcessRecNumEnc,
                // together with the ID and title stored at tap time.
                Intent postDesignerIntent = new Intent(getActivity(), FormViewController.class);

                postDesignerIntent.putExtra("ColorTheme", colorTheme);
                postDesignerIntent.putExtra("TokenID", tokenID);
                postDesignerIntent.putExtra("TitleString", processTitle);
                postDesignerIntent.putExtra("ProcessRecNumEnc", data);
                postDesignerIntent.putExtra("ProcessIDEnc", processIDEnc);

                startActivity(postDesignerIntent);
            }

            // The grid becomes visible again even when Data is null and no activity is started.
            processFolderCollectionView.setVisibility(View.VISIBLE);

        }

        loadingSpinner.setProgress(100);
        loadingLayout.setVisibility(View.GONE);
    }


    public void FensaLioEndedRequest() {

    }

    public void FensaLioStartedRequest() {

    }


    /**
     * The overlay is hidden and the grid is shown again. isSaving is left as it was.
     */
    public void FensaLioFinishedWithException(Exception ex) {

        loadingSpinner.setProgress(100);
        loadingLayout.setVisibility(View.GONE);
        processFolderCollectionView.setVisibility(View.VISIBLE);

    }


    /**
     * The "&" replacement runs first so ampersands added by later steps are not escaped again. For
     * example "<" yields "&lt;", not "&amp;lt;".
     */
    public String stringByEscapingXML(String rawString) {

        String escapedString = "";

        escapedString = rawString.replace("&", "&amp");
        escapedString = escapedString.replace("'", "&apos;");
        escapedString = escapedString.replace("<", "&lt;");
        escapedString = escapedString.replace(">", "&gt;");

        return escapedString;
    }

    /**
     * The ampersand goes last, with or without its semicolon, so no step's output matches a later
     * step. For example "&amplt;" becomes "&lt;".
     */
    public String stringByUnescapingXML(String xmlString) {

        String unescapedString = "";

        // Unlike stringByEscapingXML, this also turns &quot; back into a double quote.
        unescapedString = xmlString.replace("&quot;", "\"");
        unescapedString = unescapedString.replace("&apos;", "'");
        unescapedString = unescapedString.replace("&lt;", "<");
        unescapedString = unescapedString.replace("&gt;", ">");
        unescapedString = unescapedString.replaceAll("&amp;?", "&");

        return unescapedString;
    }
}
