/*
 * Shows the signed-in user's notifications in a list and reports taps and the loaded list to the
 * hosting activity through local broadcasts. onCreate reads the fragment arguments. onStart binds
 * the views, builds the image loader and adapter, installs the tap handler and starts two async
 * service requests with this fragment as the result handler. FensaLioFinished parses the
 * GetNotifications result into notificationsMutableArray, refreshes the adapter and broadcasts the
 * list. The loading layout stays visible until the first response or error arrives. The class also
 * holds string helpers for XML entities, names and image ratios.
 */
package com.renvino.connectandroidclient;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.FensaLio.WebServices.ServiceData.IFensaLioEvents;
import com.FensaLio.WebServices.ServiceData.ServiceData;
import com.renvino.connectandroidclient.FSG.FSGImageLoader;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsViewController extends Fragment implements IFensaLioEvents
{

    /**
     * Filled from the arguments in onCreate, but initViews resets it to empty before onStart
     * builds the adapter. The list therefore starts empty until the GetNotifications result
     * replaces it.
     */
    JSONArray notificationsMutableArray;
    /**
     * Defaults to "-1" when the argument is missing; it is passed to the image loader and to both
     * service requests.
     */
    String tokenID;
    int colorTheme;

    NotificationsViewControllerAdapter notificationsViewControllerAdapter;
    ListView notificationsTableView;
    TextView loadingTextView;
    LinearLayout loadingLayout;

    FSGImageLoader fsgImageLoader;

    ProgressBar loadingSpinner;

    public void closeButtonPressed(View view)
    {

    }

    /**
     * Relies on getView() being non-null, so it may run only after onCreateView; onStart is where
     * it is called.
     */
    private void initViews()
    {
        notificationsTableView = (ListView)getView().findViewById(R.id.notificationsTableView);
        loadingTextView = (TextView)getView().findViewById(R.id.loadingTextView);
        loadingLayout = (LinearLayout)getView().findViewById(R.id.loadingLayout);
        loadingSpinner = (ProgressBar)getView().findViewById(R.id.loadingSpinner);

        notificationsMutableArray = new JSONArray();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (!getResources().getBoolean(R.bool.portrait_only))
        {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
            }
            else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.notifications_view_controller, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getResources().getBoolean(R.bool.portrait_only))
        {
        }

        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments bundle.
        colorTheme      = getArguments().getInt("ColorTheme", 0);
        tokenID         = getArguments().getString("TokenID", "-1");

        try
        {
            // Malformed or unparsable JSON in the argument falls back to an empty array.
            notificationsMutableArray   = new JSONArray(getArguments().getString("NotificationsMutableArray"));
        }
        catch (JSONException e) {
            notificationsMutableArray = new JSONArray();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        initViews();

        // A new loader is built on every onStart, so it always carries the current tokenID.
        fsgImageLoader = new FSGImageLoader();
        if (getActivity() != null) {
            fsgImageLoader.context = getActivity().getApplicationContext();
        }
        fsgImageLoader.tokenID = tokenID;

        // Shows the loading state and hides the list while the requests are pending; the service
        // callbacks undo this.
        loadingSpinner.setProgress(0);
        loadingSpinner.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);

        notificationsViewControllerAdapter = new NotificationsViewControllerAdapter(
                getActivity(),
                notificationsMutableArray,
                fsgImageLoader
        );
        notificationsTableView.setAdapter(notificationsViewControllerAdapter);
        notificationsTableView.setVisibility(View.INVISIBLE);

        notificationsTableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3)
            {
                loadingLayout.setVisibility(View.VISIBLE);
                loadingSpinner.setProgress(0);

                // The item is the adapter's JSONObject for that row; a missing "NotificationID" is
                // sent as -1.
                Object obj = notificationsTableView.getItemAtPosition(position);
                notificationsTableView.setVisibility(View.INVISIBLE);

                int thisID = ((JSONObject)obj).optInt("NotificationID", -1);
                Intent intent = new Intent("Delegate_NotificationCellTappedWithNotificationID");
                intent.putExtra("NotificationID", thisID);
                if (getActivity() != null) {
                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
                }

                // This restores the list view in the same call that hid it, after the broadcast
                // has been handed to LocalBroadcastManager.
                loadingSpinner.setProgress(100);
                loadingLayout.setVisibility(View.GONE);
                notificationsTableView.setVisibility(View.VISIBLE);
            }});

        // Both requests use this fragment as handler, so both results arrive in FensaLioFinished.
        // Each call hides the loading layout, whichever finishes first.
        clearNewNotificationsWithTokenID(tokenID);
        getNotificationsWithTokenID(tokenID);
    }

    /**
     * Sends the list as a JSON string under the same extra key that onCreate reads from its
     * arguments. The isAdded check matters because this runs from a service callback, which can
     * arrive after the fragment is detached.
     */
    public void getCurrentNotificationListWithNotificationArray(JSONArray notificationsMutableArray) {
        Intent intent = new Intent("Delegate_GetCurrentNotificationListWithNotificationArray");
        intent.putExtra("NotificationsMutableArray", notificationsMutableArray.toString());

        if (isAdded() && getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
        }
    }

    /**
     * Each call uses its own ServiceData. An exception thrown while starting the request is only
     * printed, and nothing here hides the loading layout for it.
     */
    public void getNotificationsWithTokenID(String tokenID) {
        ServiceData service = new ServiceData();
        service.eventHandler = this;

        try {
            service.GetNotificationsAsync(tokenID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearNewNotificationsWithTokenID(String tokenID) {
        ServiceData service = new ServiceData();
        service.eventHandler = this;

        try {
            service.ClearNewNotificationsAsync(tokenID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Getting rid of the parentheses.
    public String stringWithoutParentheses(String branchName) {
        // matches() needs the whole string to fit the pattern: leading whitespace, then one
        // parenthesised group. " (Main)" matches and becomes " Main", while "North (Main)" does
        // not match and comes back unchanged.
        Pattern r = Pattern.compile("\\s+\\([^()]*\\)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = r.matcher(branchName);
        boolean matchFound = matcher.matches();

        if (matchFound) {
            String str = branchName;
            // Removes every parenthesis but keeps the leading whitespace that made the match.
            str = str.replace("(", "");
            str = str.replace(")", "");
            return str;
        }
        return branchName;
    }

    // Returns 1 on phones when the image's aspect ratio is within 30% of the view's, otherwise 0.
    public int imageRatioTestingWithImageView(Integer imageView_WIDTH, Integer imageView_HEIGHT, BitmapFactory.Options bitmapOptions) {
        int result = 0;

        result = 0;

        Float theImageViewRatio = 0.0f;

        // The options must already hold decoded bounds; these sizes are the source image's pixel
        // dimensions.
        Integer srcHeight = bitmapOptions.outHeight;
        Integer srcWidth = bitmapOptions.outWidth;

        Float theImageRatio = 0.0f;

        float varWidth1;
        try {
            // A zero height gives a neutral ratio of 1.0 instead of dividing by zero.
            varWidth1 = imageView_HEIGHT != 0 ? (imageView_WIDTH / (float)imageView_HEIGHT) : 1.0f;
        } catch (ArithmeticException e) {
            varWidth1 = 1.0f;
        }
        theImageViewRatio = varWidth1;

        float varWidth2;
        try {
            varWidth2 = srcHeight != 0 ? (srcWidth / (float)srcHeight) : 1.0f;
        } catch (ArithmeticException e) {
            varWidth2 = 1.0f;
        }
        theImageRatio = varWidth2;

        Float theDifferenceRatio = 0.0f;

        // Relative difference measured against the view's ratio. For a 400x300 view (1.333) and a
        // 1200x1000 image (1.2), this is (1.333-1.2)/1.333 = 0.1, which is under 0.3, so the
        // result is 1. A view width of 0 makes this infinite, and the result stays 0.
        float varWidth3 = ((theImageViewRatio - theImageRatio) / theImageViewRatio);

        theDifferenceRatio = Math.abs(varWidth3);

        // On layouts where phone_view is false, the result is always 0.
        if (getResources().getBoolean(R.bool.phone_view))
        {
            if (theDifferenceRatio < 0.300f)
            {
                result = 1;
            }
        }

        return result;
    }

//region - Useful String Methods.
    public String stringByEscapingXML(String xmlString) {
        String escapedString = xmlString;

        // "&" is replaced first so the entities added below are not escaped again. This writes
        // "&amp" with no semicolon, which stringByUnescapingXML matches.
        escapedString = escapedString.replace("&", "&amp");
        // Only &, ', < and > are escaped; double quotes pass through unchanged.
        escapedString = escapedString.replace("'", "&apos;");
        escapedString = escapedString.replace("<", "&lt;");
        escapedString = escapedString.replace(">", "&gt;");

        return escapedString;
    }

    public String stringByUnescapingXML(String xmlString) {
        String unescapedString = xmlString;

        // "&amp;" is decoded after the other entities, so "&amp;lt;" becomes the literal "&lt;"
        // and is not decoded a second time.
        unescapedString = unescapedString.replace("&quot;", "\"");
        unescapedString = unescapedString.replace("&apos;", "'");
        unescapedString = unescapedString.replace("&lt;", "<");
        unescapedString = unescapedString.replace("&gt;", ">");
        unescapedString = unescapedString.replace("&amp;", "&");
        // This must follow the "&amp;" replacement; run first, it would turn "&amp;" into "&;".
        unescapedString = unescapedString.replace("&amp", "&");

        return unescapedString;
    }

    public String getFullNameWithFirstNam(String lastName, String firstName) {
        // The parameters come in as last name, then first name; ("B", "A") returns "A'B".
        return firstName + "'" + lastName;
    }

    public String getFirstNameWithFullName(String fullNameToCheck) {
        // Only the second comma-separated part is used: "Last, First, X" yields "First". "Last,"
        // splits to one part because split drops trailing empty strings, so it yields "".
        String[] lastNameFirstName = fullNameToCheck.split(",");

        List<String> lastNameFirstNameArray = Arrays.asList(lastNameFirstName);
        if (lastNameFirstNameArray.size() > 1) {
            return stringByTrimmingLeadingWhitespaceFromString(lastNameFirstNameArray.get(1));
        } else {
            return "";
        }
    }

    public String stringByTrimmingLeadingWhitespaceFromString(String stringToTrim) {
        // trim() strips whitespace from both ends, not only the leading side.
        return stringToTrim.trim();
    }

    /**
     * Returns the first comma-separated part untrimmed, so "Last , First" gives "Last ".
     */
    public String getLastNameWithFullName(String fullNameToCheck) {
        String[] lastNameFirstName = fullNameToCheck.split(",");
        List<String> lastNameFirstNameArray = Arrays.asList(lastNameFirstName);

        // ",".split(",") returns an empty array, so this check returns "" for that input.
        if (lastNameFirstNameArray.size() > 0) {
            return lastNameFirstNameArray.get(0);
        } else {
            return "";
        }
    }
//endregion

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void FensaLioFinished(String methodName, Object Data) {
        // The ClearNewNotifications result carries no data to use; that response only reaches the
        // spinner reset at the end.
        if (!methodName.equalsIgnoreCase("ClearNewNotifications")) {
            if (methodName.equalsIgnoreCase("GetNotifications")) {
                JSONArray JSONArr = new JSONArray();

                if (Data != null) {
                    // Data is expected to be a String; any other type throws ClassCastException.
                    String result = (String)Data;

                    // "-1" and an empty response both leave JSONArr empty, just like a parse
                    // failure.
                    if (!result.equalsIgnoreCase("-1")) {
                        if (result.length() != 0) {
                            result = stringByUnescapingXML(result);

                            try
                            {
                                JSONArr = new JSONArray(result);
                            }
                            catch (JSONException e) {
                                // Should report the error upline.
                            }
                        }
                    }
                }

                // The field is replaced even when the response is empty. The adapter is only
                // updated for a non-empty result, so on an empty one it keeps its old rows while
                // the broadcast sends an empty list.
                notificationsMutableArray = new JSONArray();

                if (JSONArr.length() > 0) {
                    for (int i = 0; i < JSONArr.length(); i++) {
                        notificationsMutableArray.put(JSONArr.optJSONObject(i));
                    }

                    notificationsViewControllerAdapter.setMenuItems(notificationsMutableArray);
                    notificationsViewControllerAdapter.notifyDataSetChanged();
                }

                getCurrentNotificationListWithNotificationArray(notificationsMutableArray);
                notificationsTableView.setVisibility(View.VISIBLE);
            } else if (methodName.equalsIgnoreCase("ChangeNotificationStatus")) {
            }
        }

        // Runs for every method name, so the first response of the two requests hides the loading
        // layout.
        loadingSpinner.setProgress(100);
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void FensaLioFinishedWithException(Exception ex) {
        // On error, the list becomes visible again with whatever rows the adapter already holds.
        loadingSpinner.setProgress(100);
        loadingLayout.setVisibility(View.GONE);
        notificationsTableView.setVisibility(View.VISIBLE);
    }

    @Override
    public void FensaLioEndedRequest() {

    }

    @Override
    public void FensaLioStartedRequest() {

    }
}
