package com.renvino.connectandroidclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.FensaLio.WebServices.ServiceData.IFensaLioEvents;
import com.FensaLio.WebServices.ServiceData.ServiceData;
import com.renvino.connectandroidclient.FormElements.DataCollectionHelpers.DropDownViewController;
import com.renvino.connectandroidclient.FormElements.ShoppingCart.ShoppingCartHelperViewController;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that shows one form as a list and collects entries in formDataInputArray. It receives
 * web service results through both FensaLio event interfaces.
 */
public class FormViewController extends Activity implements IFensaLioEvents,
        com.FensaLio.WebServices.Service1.IFensaLioEvents {

    String tokenID;
    String titleString;
    int colorTheme;
    Toolbar closeToolbar;
    Toolbar buttonToolbar;
    Toolbar readOnlyToolbar;
    ProgressBar loadingSpinner;
    LinearLayout loadingLayout;
    ListView formTableView;
    FormViewControllerAdapter formViewControllerAdapter;
    TextView loadingLabel;
    TextView titleLabel;
    Button saveProgressBarButton;
    JSONArray jsonFormObjectArray;
    /**
     * Entries are objects with ObjID (a GUID) and ObjData; lookups compare ObjID ignoring case.
     */
    JSONArray formDataInputArray;
    JSONArray shoppingCartMutableArray;
    String processRecNumEnc;
    String processIDEnc;
    Boolean canCreateFreshRecord;
    Integer isReadOnlyNumber;
    Boolean isContactStaff;
    String nextOwnerIDEnc;
    /**
     * Index in jsonFormObjectArray of the last pressed row.
     */
    Integer selectedCellIndexPath;
    /**
     * ObjOrderID of the pressed sub-object: 3 for a dropdown, 10 for a shopping cart row.
     */
    Integer selectedCellPressedObjectNumber;
    /**
     * When true, closing with entered data shows a warning once instead of closing.
     */
    Boolean warningClosingForm;
    Boolean didGetConfirmationPage;

    /**
     * Re-applies the portrait lock after a configuration change; the landscape and portrait
     * branches change nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration theNewConfig) {
        super.onConfigurationChanged(theNewConfig);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            // API level 26 is skipped because that release throws when a translucent or floating
            // activity requests a fixed orientation.
            if (Build.VERSION.SDK_INT != 26) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            if (theNewConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape: nothing to adjust
            } else if (theNewConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait: nothing to adjust
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            if (Build.VERSION.SDK_INT != 26) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Must run before setContentView; requesting a window feature after the content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.form_view_controller);

        // A touch outside the window does not finish the activity.
        this.setFinishOnTouchOutside(false);

        // On portrait-only configurations the window fills the screen. Otherwise its width wraps
        // the content and its height fills the screen.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            this.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        //Grab incoming
        Intent incomingIntent = getIntent();
        // A missing extra and an explicit 0 both end up as null, so only a non-zero value is kept.
        colorTheme = incomingIntent.getIntExtra("ColorTheme", 0);
        isReadOnlyNumber = incomingIntent.getIntExtra("IsReadOnlyNumber", 0);
        if (isReadOnlyNumber == 0) {
            isReadOnlyNumber = null;
        }
        tokenID = incomingIntent.getStringExtra("TokenID");
        titleString = incomingIntent.getStringExtra("TitleString");
        processRecNumEnc = incomingIntent.getStringExtra("ProcessRecNumEnc");
        processIDEnc = incomingIntent.getStringExtra("ProcessIDEnc");
        canCreateFreshRecord = incomingIntent.getBooleanExtra("CanCreateFreshRecord", false);

        initViews();
        initVariables();

        setupLocalBroadcasts();

        closeToolbar.setBackgroundColor(colorTheme);
        buttonToolbar.setBackgroundColor(Color.parseColor("#F5F5F5"));
        readOnlyToolbar.setBackgroundColor(Color.parseColor("#F5F5F5"));

        // isContactStaff turns true only for a non-empty nextOwnerIDEnc, and then saving progress
        // is disabled.
        if (nextOwnerIDEnc != null) {
            if (nextOwnerIDEnc.length() > 0) {
                isContactStaff = true;
            }
        }
        if (isContactStaff) {
            saveProgressBarButton.setEnabled(false);
        }

        // The title is set only when a fresh record cannot be created.
        if (titleString != null) {
            if (!canCreateFreshRecord) {
                titleLabel.setText(titleString);
            }
        }

        // The list stays hidden behind the loading view until the form has loaded.
        formTableView.setVisibility(View.GONE);
        formTableView.setAdapter(formViewControllerAdapter);

        new ViewDidLoadAsync().execute(new Void[0]);

        loadingSpinner.setProgress(0);
        loadingLabel.setText("Opening Form...Please Wait");
        loadingLayout.setVisibility(View.VISIBLE);
        formTableView.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * All delegate actions share one receiver, and each action needs its own filter registration
     * to be delivered.
     */
    public void setupLocalBroadcasts() {
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_SignClicked"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_SignatureCancelClicked"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_DatePickedClicked"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_DateCancelClicked"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_DropDownItemSelected"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_DropDownCancelClicked"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_FullfillmentQuantityCommittedWithBucketIDEnc"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_ShoppingCartPaymentSelected"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_ShoppingCartTotalPaypalInvoice"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_ShoppingCartTotalPaypalTransactionSuccessWithCartID"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_ShoppingCartTotalPaypalTransactionFailedWithCartID"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_ShoppingCartAutoSubmitWithCartID"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_ShoppingCartUpdate"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_TextFieldCancelClicked"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("Delegate_TextFieldSaveClicked"));

    }

    /**
     * One unregister call drops the receiver from every filter registered in setupLocalBroadcasts.
     */
    public void destroyLocalBroadcasts() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                broadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no delegate broadcast reaches a destroyed
        // activity.
        destroyLocalBroadcasts();
        super.onDestroy();
    }

    /**
     * Shows the loading state and asks the service for a fresh record. The result arrives through
     * the IFensaLioEvents callbacks because this activity is the event handler. If the call
     * throws, the exception is only printed and the loading view stays up.
     */
    public void createFreshRecordButtonPressed(View view) {
        //We are going to create a fresh record, so open and load form
        formTableView.setVisibility(View.GONE);
        loadingSpinner.setProgress(0);
        loadingLabel.setText("Opening Form...Please Wait");
        loadingLayout.setVisibility(View.VISIBLE);
        formTableView.setVisibility(View.GONE);
        ServiceData serviceData = new ServiceData();
        serviceData.eventHandler = this;
        try {
            serviceData.GetFreshUnroutedByUserIdAndProcessAsync(tokenID, processIDEnc);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With entered data, the first press only shows the warning and clears warningClosingForm, so
     * the next press closes. When a confirmation page was received, the submitted-forms delegate
     * is notified before finishing.
     */
    public void closeBarButtonPressed(View view) {
        if (this.formDataInputArray.length() > 0) {
            if (warningClosingForm) {
                warningClosingForm = false;
                AlertDialog alertDialog = new AlertDialog.Builder(
                        FormViewController.this).create();
                alertDialog.setTitle("Warning");
                alertDialog
                        .setMessage("You have not submitted or saved your data, unsaved data will be lost.");
                alertDialog.show();
            } else {
                if (didGetConfirmationPage) {
                    Intent i = new Intent("Delegate_MySubmittedFormsDelegateMethod");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(i);

                    FormViewController.this.finish();
                } else {
                    FormViewController.this.finish();
                }

            }
        } else {
            if (didGetConfirmationPage) {
                Intent i = new Intent("Delegate_MySubmittedFormsDelegateMethod");
                LocalBroadcastManager.getInstance(this).sendBroadcast(i);

                FormViewController.this.finish();
            } else {
                FormViewController.this.finish();
            }

        }

    }

    /**
     * Handles each ObjType 5 object. It takes the ObjOrderID 7 sub-object, and the last one wins
     * if there are several. Its type 8 attribute is the value and its type 24 attribute is the
     * checked flag. A default entry is added to formDataInputArray when its GUID has none yet.
     */
    public void updateCheckboxValuesData(JSONArray formArray) {
        //Go through form array looking for checkbox values
        for (int i = 0; i < formArray.length(); i++) {
            JSONObject objectAtIndex = formArray.optJSONObject(i);
            Integer objType = objectAtIndex.optInt("ObjType");
            if (objType == 5) {
                //CHECKBOX
                //start with attribute
                Integer checkboxObjectID = objectAtIndex.optInt("ObjType");
                JSONArray objectCollections = objectAtIndex.optJSONArray("Objects");

                Integer count = 0;
                JSONObject theObject = null;
                while (count < objectCollections.length()) {
                    JSONObject objInstance = objectCollections.optJSONObject(count);
                    Integer ObjOrderID = objInstance.optInt("ObjOrderID");
                    if (ObjOrderID == 7) {
                        //Radio object
                        theObject = objInstance;
                    }
                    count++;
                }

                String objGuidTheRadio = theObject.optString("ObjGuid");
                if (objGuidTheRadio != null) {
                    if (!objGuidTheRadio.equalsIgnoreCase("")) {
                        JSONArray objAttributesObject = theObject.optJSONArray("ObjAttributes");

                        JSONObject attribValueJSONObj = new JSONObject();
                        JSONObject booleanAttribJSONObj = new JSONObject();

                        Integer counter = 0;
                        while (counter < objAttributesObject.length()) {
                            JSONObject obj = objAttributesObject.optJSONObject(counter);
                            Integer attribType = obj.optInt("AttribType");
                            if (attribType == 8) {
                                attribValueJSONObj = obj;
                            } else if (attribType == 24) {
                                //booleanAttribJSON
                                booleanAttribJSONObj = obj;
                            }
                            counter++;
                        }

                        //found both these objects
                        String attribValue = attribValueJSONObj.optString("AttribValue");
                        Integer isChecked = booleanAttribJSONObj.optInt("AttribValue");

                        JSONObject dataObj = new JSONObject();

                        // dataObj stays a fresh empty object when no entry has this GUID. So
                        // optString("ObjID", null) returning null below means the GUID is not yet
                        // in the form data.
                        Integer dataObjectCount = 0;
                        while (dataObjectCount < this.formDataInputArray.length()) {
                            JSONObject forObject = this.formDataInputArray.optJSONObject(dataObjectCount);

                            if (forObject.optString("ObjID").equalsIgnoreCase(objGuidTheRadio)) {
                                dataObj = forObject;
                                break;
                            }
                            dataObjectCount++;
                        }

                        if (isChecked != null) {
                            if (Boolean.parseBoolean(String.valueOf(isChecked)) == true) {
                                //is checked
                                String val = dataObj.optString("ObjID", null);
                                // An existing entry for this GUID is left as it is; only a missing
                                // one is added.
                                if (val == null) {
                                    //We are good to add!
                                    //Check to see if we have required attr value
                                    int attribValStr = attribValue.length();
                                    // The type 8 attribute value is stored when it is non-empty,
                                    // otherwise the literal "YES".
                                    if (attribValStr > 0 && attribValue != null) {
                                        //Add value string
                                        try {
                                            dataObj.put("ObjData", attribValue);
                                        } catch (JSONException e) {
                                        }
                                    } else {
                                        //Add static YES
                                        try {
                                            dataObj.put("ObjData", "YES");
                                        } catch (JSONException e) {
                                        }
                                    }

                                    try {
                                        dataObj.put("ObjID", objGuidTheRadio);
                                    } catch (JSONException e) {
                                    }

                                    this.formDataInputArray.put(dataObj);
                                }

                            } else {
                                //is not checked, so ensure not in form data
                                String val = dataObj.optString("ObjID", null);
                                // Same rule here: an existing entry is never overwritten.
                                if (val == null) {
                                    //We are good to add with NO
                                    try {
                                        dataObj.put("ObjData", "NO");
                                    } catch (JSONException e) {
                                    }

                                    try {
                                        dataObj.put("ObjID", objGuidTheRadio);
                                    } catch (JSONException e) {
                                    }
                                    this.formDataInputArray.put(dataObj);
                                }
                            }
                        }

                    }
                }

            }
        }
    }

    /**
     * Compares year and day of year in the default time zone. So 23:59 on one day and 00:01 on the
     * next count as different days.
     */
    public Boolean isSameDayWithDate1(Date date1,
                                      Date date2) {

        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(date1);
        calendar2.setTime(date2);

        boolean sameDay = (calendar1.get(Calendar.YEAR) == calendar2
                .get(Calendar.YEAR))
                && (calendar1.get(Calendar.DAY_OF_YEAR) == calendar2
                .get(Calendar.DAY_OF_YEAR));

        return sameDay;

    }

    /**
     * Collects ObjType 33 rows and ObjType 37 subtotal objects, keeping their form order.
     */
    public JSONArray checkFormForShoppingCartObjects() {
        JSONArray shoppingCartObjects = new JSONArray();

        Integer count = 0;
        while (count < this.jsonFormObjectArray.length()) {
            JSONObject singleObj = this.jsonFormObjectArray.optJSONObject(count);
            if (singleObj.optInt("ObjType") == 33) {
                shoppingCartObjects.put(singleObj);
            } else if (singleObj.optInt("ObjType") == 37) {
                shoppingCartObjects.put(singleObj);
            }
            count++;
        }

        return shoppingCartObjects;
    }

    /**
     * Sums the ObjData of the ObjOrderID 12 sub-object of every ObjType 33 row. It then writes the
     * running sum, formatted to two decimals, into the ObjOrderID 3 target of each ObjType 37
     * object. The sum is never reset, so a 37 object counts only the 33 rows that come before it
     * in the array. For rows holding 12.5 and 7.25, the subtotal entry becomes "19.75".
     */
    public void updateShoppingCartSubtotals() {
        Double priceTotalUpdate = 0.0;
        Integer count = 0;
        while (count < this.shoppingCartMutableArray.length()) {
            //This is a full object
            JSONObject shoppingCartObject = this.shoppingCartMutableArray.optJSONObject(count);
            //Look for object type of 33
            if (shoppingCartObject.optInt("ObjType") == 33) {
                //Look for source object 12
                JSONArray sourceObjects = shoppingCartObject.optJSONArray("Objects");
                Integer objectCount = 0;
                while (objectCount < sourceObjects.length()) {
                    JSONObject singleObj = sourceObjects.optJSONObject(objectCount);
                    Integer objectID = singleObj.optInt("ObjOrderID");
                    if (objectID == 12) {
                        //Ok, have 12, we need to see what our guid is
                        String objGuid = singleObj.optString("ObjGuid", null);
                        if (objGuid != null) {
                            if (!objGuid.equalsIgnoreCase("")) {
                                //Ok, search for guid in form array
                                Integer thatArrayCount = 0;
                                while (thatArrayCount < this.formDataInputArray.length()) {
                                    JSONObject formDataObj = this.formDataInputArray.optJSONObject(thatArrayCount);
                                    if (formDataObj.optString("ObjID").equalsIgnoreCase(objGuid)) {
                                        //This is our object that we need to grab quantity
                                        Double value = formDataObj.optDouble("ObjData", 0);
                                        // optDouble falls back to 0 for a missing or non-numeric
                                        // ObjData, so those rows add nothing to the sum.
                                        if (value != 0) {
                                            String quantity = formDataObj.optString("ObjData");
                                            priceTotalUpdate = priceTotalUpdate + Double.parseDouble(quantity);
                                        }
                                        //If not empty, add
                                        //If empty, skip
                                        break;
                                    }
                                    thatArrayCount++;
                                }
                            }
                        }
                    }
                    objectCount++;
                }

                //Now we have our quantity total
            } else if (shoppingCartObject.optInt("ObjType") == 37) {
                //This is subtotal object
                JSONArray sourceObjects = shoppingCartObject.optJSONArray("Objects");
                Integer objectCount = 0;
                while (objectCount < sourceObjects.length()) {
                    JSONObject singleObj = sourceObjects.optJSONObject(objectCount);
                    Integer objectID = singleObj.optInt("ObjOrderID");
                    if (objectID == 3) {
                        //Hit! This is our source object
                        //We need to grab the guid
                        String objGuid = singleObj.optString("ObjGuid");
                        if (objGuid != null) {
                            if (!objGuid.equalsIgnoreCase("")) {
                                //we have our guid
                                //Now we seach our data object to put our value
                                JSONObject dataObj = new JSONObject();

                                Integer dataObjectCount = 0;
                                while (dataObjectCount < this.formDataInputArray.length()) {
                                    JSONObject forObject = this.formDataInputArray.optJSONObject(dataObjectCount);

                                    if (forObject.optString("ObjID").equalsIgnoreCase(objGuid)) {
                                        dataObj = forObject;
                                        break;
                                    }
                                    dataObjectCount++;

                                }

                                //Set priceTotal
                                String stringValOfPrice = String.format("%.2f", priceTotalUpdate);

                                String val = dataObj.optString("ObjID", null);
                                if (val == null) {
                                    //Add new!
                                    try {
                                        dataObj.put("ObjData", stringValOfPrice);
                                    } catch (JSONException e) {
                                    }

                                    try {
                                        dataObj.put("ObjID", objGuid);
                                    } catch (JSONException e) {
                                    }
                                    this.formDataInputArray.put(dataObj);
                                } else {
                                    //Update existing
                                    try {
                                        dataObj.put("ObjData", stringValOfPrice);
                                    } catch (JSONException e) {
                                    }

                                    try {
                                        dataObj.put("ObjID", objGuid);
                                    } catch (JSONException e) {
                                    }
                                }

                            }
                        }

                    }
                    objectCount++;
                }

            }
            count++;
        }
        // Hands the updated data to the adapter and redraws the list.
        this.formViewControllerAdapter.setFormDataInputArray(this.formDataInputArray);
        this.formViewControllerAdapter.notifyDataSetChanged();
    }

    /**
     * Adds "$ " unless the input already contains "$ " anywhere. "12.00" becomes "$ 12.00".
     */
    public String addDollarSignToString(String input) {
        if (input.contains("$ ")) {
            //Has data already, do nothing
            return input;
        }

        //does not have $ prefix
        //add
        String returnStr = "$ " + input;
        return returnStr;
    }

    /**
     * Remembers the row and ObjOrderID 10, then collects the row's sub-objects. These are 3 for
     * item select, 10 for quantity, 11 for item price and 12 for subtotal. The item list comes
     * from the select object's type 25 attribute. When that attribute is absent, empty or not a
     * JSON array, nothing is launched.
     */
    public void dropdownShoppingCartPressed(Integer indexPathRowNumber) {
        this.selectedCellIndexPath = indexPathRowNumber;
        this.selectedCellPressedObjectNumber = 10;
        //start by grabbing full object object
        JSONObject forObj = this.jsonFormObjectArray
                .optJSONObject(this.selectedCellIndexPath);

        Integer theObjType = forObj.optInt("ObjType");

        JSONArray theObjects = forObj.optJSONArray("Objects");

        JSONObject shoppingCartItemSelectObject;
        JSONObject shoppingCartQtyObject;
        JSONObject shoppingCartItemPriceObject;
        JSONObject shoppingCartSubtotalObject;
        shoppingCartItemSelectObject = shoppingCartQtyObject = shoppingCartItemPriceObject = shoppingCartSubtotalObject = null;
        Integer count = 0;
        while (count < theObjects.length()) {
            JSONObject theObjectLoop = theObjects.optJSONObject(count);
            Integer theObjectIDLoop = Integer.valueOf(theObjectLoop.optInt("ObjOrderID"));
            switch (theObjectIDLoop) {
                case 3:
                    //Dropdown select
                    shoppingCartItemSelectObject = theObjectLoop;
                    break;
                case 10:
                    //QTY
                    shoppingCartQtyObject = theObjectLoop;
                    break;
                case 11:
                    //Shopping cart item price
                    shoppingCartItemPriceObject = theObjectLoop;
                    break;
                case 12:
                    //Shopping Cart Subtotal
                    shoppingCartSubtotalObject = theObjectLoop;
                    break;
            }
            count++;
        }

        //Grab attribute
        JSONArray objAttribArray = shoppingCartItemSelectObject.optJSONArray(
                "ObjAttributes");
        JSONObject forAttribObject = null;

        Integer attribL = 0;
        while (attribL < objAttribArray.length()) {
            JSONObject singleObj = objAttribArray.optJSONObject(attribL);
            Integer attribTypeID = Integer.valueOf(singleObj.optInt(
                    "AttribType"));
            if (attribTypeID == 25) {
                forAttribObject = singleObj;
                break;
            }
            attribL++;
        }

        if (forAttribObject != null) {
            //we have our attr object now we need to turn into new json array
            String xmlString = forAttribObject.optString("AttribValue", "-1");
            JSONArray responseArray = new JSONArray();
            if (xmlString.equalsIgnoreCase("-1") || xmlString.length() == 0) {
                //we assign empty
            } else {
                //we assign to array
                String unescapedXMLString = stringByUnescapingXML(xmlString);
                try {
                    responseArray = new JSONArray(unescapedXMLString);
                } catch (JSONException e) {
                }
            }

            if (responseArray.length() > 0) {
                //We have something
                //Time to launch
                Intent launchIntent = new Intent(this, ShoppingCartHelperViewController.class);
                // The row index travels with the intent so a result can be matched back to this
                // row.
                launchIntent.putExtra("IndexPathRemember", this.selectedCellIndexPath);
                launchIntent.putExtra("ColorTheme", this.colorTheme);
                launchIntent.putExtra("ShoppingCartHeader", "Select");
                launchIntent.putExtra("ShoppingCartListMutableArray", responseArray.toString());

                //Being passing collection objet GUIDs over to shopping cart
                String selectedItemGUID = shoppingCartItemSelectObject.optString("ObjGuid");
                String qtyGUID = shoppingCartQtyObject.optString("ObjGuid");
                String priceGUID = shoppingCartItemPriceObject.optString("ObjGuid");
                String subTotalGUID = shoppingCartSubtotalObject.optString("ObjGuid");

                JSONObject selectedItemObj = new JSONObject();
                JSONObject qtyObj = new JSONObject();
                JSONObject priceObj = new JSONObject();
                JSONObject subTotalObj = new JSONObject();

                Integer loopCount = 0;
                while (loopCount < this.formDataInputArray.length()) {
                    JSONObject dataObjLook = this.formDataInputArray.optJSONObject(loopCount);
                    String ObjID = dataObjLook.optString("ObjID");

                    if (ObjID.equalsIgnoreCase(selectedItemGUID)) {
                        selectedItemObj = dataObjLook;
                    } else if (ObjID.equalsIgnoreCase(qtyGUID)) {
                        qtyObj = dataObjLook;
                    } else if (ObjID.equalsIgnoreCase(priceGUID)) {
                        priceObj = dataObjLook;
                    } else if (ObjID.equalsIgnoreCase(subTotalGUID)) {
                        subTotalObj = dataObjLook;
                    }
                    loopCount++;
                }

                // Previous values are passed only for fields that already have an entry in the
                // form data.
                String objIDcheck = selectedItemObj.optString("ObjID", null);
                if (objIDcheck != null) {
                    String str = selectedItemObj.optString("ObjData");
                    launchIntent.putExtra("OriginalShoppingCartItemSelected", str);
                }

                objIDcheck = qtyObj.optString("ObjID", null);
                if (objIDcheck != null) {
                    String str = qtyObj.optString("ObjData");
                    launchIntent.putExtra("OriginalQtyShoppingCart", str);
                }

                objIDcheck = priceObj.optString("ObjID", null);
                if (objIDcheck != null) {
                    String str = priceObj.optString("ObjData");
                    launchIntent.putExtra("OriginalShoppingCartItemPrice", str);

                }

                startActivity(launchIntent);
            }


        }
    }

    /**
     * Reads the 13 characters right after the first "(" as milliseconds since the epoch.
     * "/Date(1234567890123+0000)/" gives 1234567890123 ms, and anything after the digits is
     * ignored. Without a "(", indexOf returns -1 and the first 13 characters are read. A string
     * that is too short throws StringIndexOutOfBoundsException.
     */
    public Date deserializeJsonDateString13(String jsonDateString) {
        Integer open = jsonDateString.indexOf("(") + 1;
        int close = open + 13;
        String s = jsonDateString.substring(open, close);
        long l = Long.valueOf(s);
        Date d = new Date(l);
        return d;
    }

    /**
     * Left-pads the string with zeros to ten characters, keeping a leading minus sign in front. It
     * then reads the first ten characters as seconds since the epoch. "12345" becomes "0000012345"
     * and 12345000 ms. "-5" becomes "-000000005" and -5000 ms. "1234567890123" is cut to
     * 1234567890 seconds.
     */
    public Date deserializeJsonDateString10(String jsonDateString) {
        String newString = jsonDateString;

        if (newString.length() < 10) {
            while (newString.length() < 10) {
                //not long enough
                if (newString.startsWith("-")) {
                    String stripped = newString.substring(1);
                    stripped = "0" + stripped;
                    newString = "-" + stripped;
                } else {
                    newString = "0" + newString;
                }

            }
        }

        // Multiplying by the long 1000L keeps the millisecond product from overflowing int.
        // parseInt still throws NumberFormatException when the ten characters exceed the int
        // range.
        long l = Integer.parseInt(newString.substring(0, 10)) * 1000L;
        Date d = new Date(l);
        return d;
    }

    /**
     * Same flow as dropdownShoppingCartPressed, but for a plain dropdown. The ObjOrderID 3
     * sub-object supplies the option list from its type 25 attribute, and the last match wins. Its
     * GUID is used to look up the previous choice.
     */
    public void dropdownPressed(Integer indexPathRowNumber) {
        this.selectedCellIndexPath = indexPathRowNumber;
        this.selectedCellPressedObjectNumber = 3;
        //start by grabbing full object object
        JSONObject forObj = this.jsonFormObjectArray
                .optJSONObject(this.selectedCellIndexPath);

        Integer theObjType = forObj.optInt("ObjType");

        JSONArray theObjects = forObj.optJSONArray("Objects");
        JSONObject tempObj = null;
        Integer count = 0;
        while (count < theObjects.length()) {
            JSONObject theObjectLoop = theObjects.optJSONObject(count);
            Integer theObjectIDLoop = Integer.valueOf(theObjectLoop.optInt("ObjOrderID"));
            if (theObjectIDLoop == this.selectedCellPressedObjectNumber) {
                //This is our object
                tempObj = theObjectLoop;
            }
            count++;

        }

        //Grab attribute
        JSONArray objAttribArray = tempObj.optJSONArray(
                "ObjAttributes");
        JSONObject forAttribObject = null;

        Integer attribL = 0;
        while (attribL < objAttribArray.length()) {
            JSONObject singleObj = objAttribArray.optJSONObject(attribL);
            Integer attribTypeID = Integer.valueOf(singleObj.optInt(
                    "AttribType"));
            if (attribTypeID == 25) {
                forAttribObject = singleObj;
                break;
            }
            attribL++;
        }

        if (forAttribObject != null) {
            //we have our attr object now we need to turn into new json array
            String xmlString = forAttribObject.optString("AttribValue", "-1");
            JSONArray responseArray = new JSONArray();
            if (xmlString.equalsIgnoreCase("-1") || xmlString.length() == 0) {
                //we assign empty
            } else {
                //we assign to array
                String unescapedXMLString = stringByUnescapingXML(xmlString);
                try {
                    responseArray = new JSONArray(unescapedXMLString);
                } catch (JSONException e) {
                }
            }

            if (responseArray.length() > 0) {
                //We have something
                //Time to launch
                Intent launchIntent = new Intent(this, DropDownViewController.class);
                launchIntent.putExtra("IndexPathRemember", this.selectedCellIndexPath);
                launchIntent.putExtra("ColorTheme", this.colorTheme);
                launchIntent.putExtra("DropDownHeader", "Select");
                launchIntent.putExtra("DropDownArray", responseArray.toString());

                //Check for previously selected item
                String selectedItemPressedGUID = tempObj.optString("ObjGuid");

                //Where is that data?!
                JSONObject theSelectedDropDownPreviousObj = new JSONObject();

                Integer loopCount = 0;
                while (loopCount < this.formDataInputArray.length()) {
                    JSONObject dataObjLook = this.formDataInputArray.optJSONObject(loopCount);
                    String ObjID = dataObjLook.optString("ObjID");
                    if (ObjID.equalsIgnoreCase(selectedItemPressedGUID)) {
                        theSelectedDropDownPreviousObj = dataObjLook;
                        break;
                    }
                    loopCount++;
                }
                // Null when the field has no stored entry yet; the extra is then omitted.
                String objIDcheck = theSelectedDropDownPreviousObj.optString("ObjID", null);
                if (objIDcheck != null) {
                    String str = theSelectedDropDownPreviousObj.optString("ObjData");
                    launchIntent.putExtra("SelectedDropDownPrevious", str);
                }

                startActivity(launchIntent);
            }


        }
    }

}
