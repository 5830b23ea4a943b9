package com.renvino.connectandroidclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.FensaLio.WebServices.Service1.Service1;
import com.FensaLio.WebServices.ServiceData.IFensaLioEvents;
import com.FensaLio.WebServices.ServiceData.ServiceData;
import com.FensaLio.WebServices.USAdditions;
import com.renvino.connectandroidclient.FSG.FSGImageLoader;
import com.renvino.connectandroidclient.FormElements.DataCollectionHelpers.AttachmentViewController;
import com.renvino.connectandroidclient.FormElements.DataCollectionHelpers.DateInputViewController;
import com.renvino.connectandroidclient.FormElements.DataCollectionHelpers.DropDownViewController;
import com.renvino.connectandroidclient.FormElements.DataCollectionHelpers.SignatureViewController;
import com.renvino.connectandroidclient.FormElements.DataCollectionHelpers.TextfieldPopoverViewController;
import com.renvino.connectandroidclient.FormElements.FullfillmentObjects.FullfillmentSignUpViewController;
import com.renvino.connectandroidclient.FormElements.ShoppingCart.ShoppingCartHelperViewController;
import com.renvino.connectandroidclient.FormElements.ShoppingCart.ShoppingCartTotalViewController;
import com.renvino.connectandroidclient.PostActionPages.LinkPostViewController;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that shows one form as a list and keeps its whole state in org.json objects. Row
 * editors report edits as broadcasts, which broadcastReceiver applies to formDataInputArray before
 * handing the result to the adapter.
 * <p>
 * It loads the workflow packet, form definition and saved record, expands fulfillment objects into
 * bucket rows, saves and submits the form, and drives its shopping-cart payment step. User answers
 * are objects holding an ObjID (the form object's GUID) and its ObjData. It implements both
 * FensaLio event interfaces because the ServiceData and Service1 instances it creates report back
 * to it through eventHandler.
 */
public class FormViewController extends Activity implements IFensaLioEvents, com.FensaLio.WebServices.Service1.IFensaLioEvents{

    /**
     * Keys are the ObjGuid of each required sub-object, or of a required type 14 row, and values
     * are a row counter from whatAreRequiredFields. The completeness checks read only the keys, so
     * an empty object means nothing is required.
     */
    JSONObject requiredFieldMutableDictionary;
    /**
     * Workflow packet from GetWFPacket or PreviewWFPacket; its FormID, FormRecordID and PanelData
     * drive the rest of the load. Submitting replaces it with the service's reply, and a completed
     * cart payment replaces it with the cart's CartData, so afterwards a ProcessResponse key marks
     * success and an empty object marks failure.
     */
    JSONObject wfPacketMutableDictionary;
    /**
     * Rows of ObjType 33 (cart item) and 37 (cart total) in form order. When it is non-empty,
     * addFormButtonsToTopWithProcessButtonMutableArray blanks and disables the process buttons, so
     * paying or submitting starts from the total row instead.
     */
    JSONArray shoppingCartMutableArray;
    /**
     * Rows of ObjType 28; while loading, each one gains a BucketsArray whose buckets are then
     * spliced into jsonFormObjectArray in the row's place.
     */
    JSONArray fullfillmentObjectMutableArray;
    /**
     * Every commitment of every bucket, each tagged with a CommitmentUniqueTag that counts from 1
     * across all buckets. A deregister button's tag holds that number and is looked up here.
     */
    JSONArray fullfillmentCommitmentsMutableArray;
    /**
     * The list rows; a ListView position, a lockArray index and selectedCellIndexPath all index
     * into it. Each element has ObjType, ObjGuid, ObjAttributes and usually Objects, whose
     * sub-objects are told apart by ObjOrderID.
     */
    JSONArray jsonFormObjectArray;
    /**
     * Extra data per row keyed by the row's ObjGuid; signing stores userIDEnc under the signed row
     * and unlocking the signature removes that key again. It is saved together with the answers.
     */
    JSONObject formExtraDictionary;
    /**
     * The answers. Each element holds ObjID, a sub-object's GUID, and ObjData, a string. Handlers
     * find an entry by comparing ObjID ignoring case and edit that object in place, which changes
     * the array entry itself because the array holds the same object.
     */
    JSONArray formDataInputArray;
    /**
     * One Boolean per row of jsonFormObjectArray in the same order; the value flips each time
     * DateStart moves to another day, and the array is filled only when the form has fulfillment
     * rows.
     */
    JSONArray fulfillmentDateColorBackgroundColorMutableArray; // Used to detect if a row should change color
    /**
     * Parsed PanelData. Entry i backs formBarButton number i + 1, and a button's Integer tag minus
     * one indexes this array, e.g. tag 2 reads entry 1.
     */
    JSONArray processButtonMutableArray;

    /**
     * These Boolean and Integer fields stay null until initVariables runs (isSaving starts as
     * false). Unboxing one earlier throws a NullPointerException.
     */
    Integer signableObjectLocation;
    /**
     * Row index of the last type 10 row found with a stored signature, or null; set by
     * whatIsLocked and cleared by readOnlyLockEverything.
     */
    Integer lockSignatureLocation;
    /**
     * One Boolean per row; true keeps onItemClick from opening an editor for that row. optBoolean
     * gives false for an index past the end, so a short array leaves the trailing rows unlocked.
     */
    JSONArray lockArray;

    /**
     * True until the first zero-total warning has been shown; after that, pressing the total row
     * again with a zero total requests an automatic submit instead of a second warning.
     */
    Boolean shouldSubmitZeroPaymentWarning;
    /**
     * Guards against starting a second submit. While it is true, getWFPacket and
     * getPreviewWFPacket return an empty object without calling the service.
     */
    Boolean isSaving = false;
    /**
     * Set once a reply with ProcessResponse has been shown; closing then sends
     * Delegate_MySubmittedFormsDelegateMethod before finishing.
     */
    Boolean didGetConfirmationPage;
    /**
     * Set by the second zero-total press; the end of shoppingCartTotalPressed submits through
     * formBarButton1 and clears it again.
     */
    Boolean shouldAutosubmitAtNextChance;

    /**
     * FormRecordID from the workflow packet; every read and update of the saved record passes it.
     */
    String formRecordID;
    String formDataGuid;

    /**
     * Shown after loading only when the CanCreateFreshRecord extra was true, and hidden again once
     * a confirmation is shown.
     */
    Button createFreshRecordButton;
    /**
     * The four process buttons. addFormButtonsToTopWithProcessButtonMutableArray gives them
     * Integer tags 1 to 4 that point into processButtonMutableArray.
     */
    Button formBarButton1;
    Button formBarButton2;
    Button formBarButton3;
    Button formBarButton4;
    /**
     * Disabled for contact-staff forms, when PanelData is empty and while a submit runs; hidden
     * once a payment reply arrives.
     */
    Button saveProgressBarButton;

    /**
     * Overlay shown in place of formTableView while the form loads, saves or submits; its label
     * tells which of these is running.
     */
    LinearLayout loadingLayout;
    /**
     * Confirmation panel shown after a submit or payment, holding the acknowledgement image and
     * message taken from ProcessResponse.
     */
    LinearLayout acknowledgementLayout;

    TextView readOnlyLabel;
    TextView loadingLabel;
    TextView titleLabel;
    TextView acknowledgementLabel;

    /**
     * Record number sent to GetWFPacket and PreviewWFPacket; a fresh-record reply replaces it
     * before the form is loaded again.
     */
    String processRecNumEnc;
    /**
     * Process ID passed to the packet calls; when it is null or empty, getWFPacket sends an empty
     * process ID instead.
     */
    String processIDEnc;

    /**
     * List whose positions are indexes into jsonFormObjectArray; textfieldPressed subtracts
     * getFirstVisiblePosition to reach the view of a row.
     */
    ListView formTableView;

    ProgressBar loadingSpinner;

    ImageView acknowledgementImageView;

    /**
     * Shown in titleLabel only when a fresh record cannot be created.
     */
    String titleString;
    /**
     * Encoded user ID from GetUserIDEnc, or null when the service answered "-1" or failed; stored
     * in formExtraDictionary when the user signs.
     */
    String userIDEnc;
    /**
     * Session token from the launching intent; every service call and every helper activity that
     * talks to the service receives it.
     */
    String tokenID;
    /**
     * When non-empty at onCreate, marks the form as a contact-staff form and disables the save
     * button.
     */
    String nextOwnerIDEnc;
    String nextOwnerName;

    /**
     * Disabled once a confirmation or payment reply is shown.
     */
    Button printButton;

    /**
     * Receives the form state through setters. Loading and reloading assign new JSON objects to
     * the fields, so the adapter keeps showing the old objects until the setters are called again.
     */
    FormViewControllerAdapter formViewControllerAdapter;


    /**
     * SubmittedDate extra; shown as "Submitted on ..." in read-only mode when present.
     */
    Date submittedDate;
    /**
     * Result of the last completeness check; after a failed check the false value is passed to the
     * adapter and the list is refreshed.
     */
    Boolean isRequiredFieldsFilledOut;
    /**
     * True when nextOwnerIDEnc is non-empty; disables the save button.
     */
    Boolean isContactStaff;

    USAdditions usAdditions;

    /**
     * Fetches an image by ID and returns it as a File, or null; the loader made in initViews is
     * replaced by the one initVariables makes.
     */
    FSGImageLoader fsgImageLoader;

    /**
     * True after an edit that has not been saved yet. The save, commit and submit paths below set
     * it back to false.
     * When true, closing with entered data shows a warning once instead of closing.
     */
    Boolean warningClosingForm;
    /**
     * Null means the form can be edited; any non-zero IsReadOnlyNumber extra makes it a read-only
     * preview that loads PreviewWFPacket and locks every row. onCreate turns 0 into null.
     */
    Integer isReadOnlyNumber;

    /**
     * Row index of the last pressed row; the dropdown result handler reads it instead of the
     * IndexPathRemember extra.
     */
    Integer selectedCellIndexPath;
    /**
     * ObjOrderID of the pressed sub-object, e.g. 3 for a dropdown, 10 for a shopping cart row.
     */
    Integer selectedCellPressedObjectNumber;


    Toolbar buttonToolbar;
    Toolbar closeToolbar;
    /**
     * Takes the place of buttonToolbar when the form is read-only.
     */
    Toolbar readOnlyToolbar;

    /**
     * Color int from the ColorTheme extra; colors closeToolbar and is passed on to each helper
     * activity.
     */
    int colorTheme;

    /**
     * From the CanCreateFreshRecord extra; true shows the fresh-record button and keeps the title
     * from being set.
     */
    Boolean canCreateFreshRecord;
    /**
     * False after initVariables; if true, the acknowledgement image would be fetched on the main
     * thread instead of in a task.
     */
    Boolean isPrintImagesMode;

    /**
     * FormID from the packet; optInt gives 0 when the key is missing.
     */
    Integer formID;
    /**
     * One receiver for every action registered in setupLocalBroadcasts; it picks a branch by
     * action name, ignoring case. LocalBroadcastManager delivers on the main thread, so the
     * handlers touch views directly. Most branches do the same upsert: search formDataInputArray
     * for an ObjID equal to the sub-object's GUID; if the fresh empty object is still in hand
     * (optString("ObjID", null) returns null), it is filled and appended, otherwise the found
     * entry is edited in place.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if(action.equalsIgnoreCase("Delegate_SignClicked")){
                // The signature is not saved yet, so closing warns first.
                warningClosingForm = true;
                // ID of the uploaded signature image; with an empty string nothing is written to
                // the answers below, though the signer is still recorded in formExtraDictionary.
                String uploadImageGuid = intent.getStringExtra("UploadImageGuid");

                // Row the signature screen was opened for, as onItemClick sent it.
                int indexPathRemember = intent.getIntExtra("IndexPathRemember", -1);
                JSONObject tempJsonObject = jsonFormObjectArray.optJSONObject(indexPathRemember);

                Integer tempObjType = tempJsonObject.optInt("ObjType");
                String tempObjGuid = tempJsonObject.optString("ObjGuid");


                // a type 8 object is its own signature object
                JSONObject signatureJsonObject = tempJsonObject;
                JSONObject nameJsonObject = null;
                JSONArray objectsJsonArray;
                // Other rows keep the signature in sub-object 4 and the name field in sub-object
                // 2. For a type 8 row nameJsonObject stays null, so the check below returns before
                // anything is stored.
                if(tempObjType != 8){
                    objectsJsonArray = tempJsonObject.optJSONArray("Objects");
                    signatureJsonObject = null;
                    Integer i = 0;

                    for(i = 0; i < objectsJsonArray.length(); i++){
                        JSONObject quesDic = objectsJsonArray.optJSONObject(i);

                        Integer objOrderID = quesDic.optInt("ObjOrderID");

                        if(objOrderID == 4){
                            signatureJsonObject = quesDic;
                        }
                        if(objOrderID == 2){
                            nameJsonObject = quesDic;
                        }
                    }
                }
                String signatureString = signatureJsonObject.optString("ObjGuid", null);
                String nameString = nameJsonObject == null ? null : nameJsonObject.optString("ObjGuid", null);

                // Both GUIDs are needed; without either one the broadcast changes nothing.
                if(signatureString == null || signatureString.equalsIgnoreCase("") || nameString == null || nameString.equalsIgnoreCase("")){
                    return;
                }

                try {
                    // Records who signed, keyed by the row's GUID; unlockSignatureButtonPressed
                    // removes this key again.
                    formExtraDictionary.put(tempObjGuid, userIDEnc);
                } catch (JSONException e) {
                }
// Add Signature to Data Input Array
                JSONObject lastSignatureDictionary = new JSONObject();
                JSONObject lastNameDictionary = new JSONObject();
                // One pass finds the current entries for both sub-objects; an empty object left
                // over means there is no entry yet.
                for(int i = 0; i < formDataInputArray.length(); i++){
                    JSONObject tempDic = formDataInputArray.optJSONObject(i);
                    String objID = tempDic.optString("ObjID");
                    if(objID.equalsIgnoreCase(signatureString)){
                        lastSignatureDictionary = tempDic;
                    }else if(objID.equalsIgnoreCase(nameString)){
                        lastNameDictionary = tempDic;
                    }
                }
                // No ObjID means no earlier entry, so a new one is appended; otherwise the
                // existing entry is overwritten in place.
                String tempObjID = lastSignatureDictionary.optString("ObjID", null);
                if(tempObjID == null){
                    if(!uploadImageGuid.equalsIgnoreCase("")){
                        try {
                            lastSignatureDictionary.put("ObjData", uploadImageGuid);
                        } catch (JSONException e) {
                        }
                        try {
                            lastSignatureDictionary.put("ObjID", signatureString);
                        } catch (JSONException e) {
                        }
                        formDataInputArray.put(lastSignatureDictionary);
                    }
                }else{
                    if(!uploadImageGuid.equalsIgnoreCase("")){
                        try {
                            lastSignatureDictionary.put("ObjData", uploadImageGuid);
                        } catch (JSONException e) {
                        }
                        try {
                            lastSignatureDictionary.put("ObjID", signatureString);
                        } catch (JSONException e) {
                        }
                    }
                }
// Add Name To Data Input Array
                tempObjID = lastNameDictionary.optString("ObjID", null);
                if(tempObjID == null){
                    if(!uploadImageGuid.equalsIgnoreCase("")){
                        // Milliseconds divided by 1000, e.g. 1234567890123 ms becomes
                        // "1234567890".
                        Long time = Calendar.getInstance().getTimeInMillis()/1000;
                        String formattedDateString = String.valueOf(time);
                        try {
                            lastNameDictionary.put("ObjData", formattedDateString);
                        } catch (JSONException e) {
                        }
                        try {
                            lastNameDictionary.put("ObjID", nameString);
                        } catch (JSONException e) {
                        }
                        formDataInputArray.put(lastNameDictionary);
                    }
                }else{
                    if(!uploadImageGuid.equalsIgnoreCase("")){
                        Long time = Calendar.getInstance().getTimeInMillis()/1000;
                        String formattedDateString = String.valueOf(time);
                        try {
                            lastNameDictionary.put("ObjData", formattedDateString);
                        } catch (JSONException e) {
                        }
                        try {
                            lastNameDictionary.put("ObjID", nameString);
                        } catch (JSONException e) {
                        }
                    }
                }
                // Recomputing locks after the signature is stored locks every row above it and
                // moves signableObjectLocation to the next unsigned signature row, if there is
                // one. lockArray is then a new object, so it has to be passed to the adapter
                // again.
                whatIsLocked(jsonFormObjectArray, null);
                formViewControllerAdapter.setFormDataInputArray(formDataInputArray);
                formViewControllerAdapter.setUserIDEnc(userIDEnc);
                formViewControllerAdapter.setLockArray(lockArray);
                formViewControllerAdapter.setLockSignatureLocation(lockSignatureLocation);
                formViewControllerAdapter.setFormExtraDictionary(formExtraDictionary);
                formViewControllerAdapter.notifyDataSetChanged();
            }else if(action.equalsIgnoreCase("Delegate_SignatureCancelClicked")){

            }else if(action.equalsIgnoreCase("Delegate_DatePickedClicked")){
                // Row and sub-object number come from the extras the date screen got from
                // onItemClick, which sends sub-object 3 for rows of type 11 and 16.
                int indexPathRemember = intent.getIntExtra("IndexPathRemember", -1);
                Date datePickerDate = (Date) intent.getSerializableExtra("DatePickerDate");
                // A local that hides the field of the same name; it is the value carried through
                // the date screen and back.
                int selectedCellPressedObjectNumber = intent.getIntExtra("SelectedCellPressedObjectNumber", -1);
                JSONObject tempJsonObject = jsonFormObjectArray.optJSONObject(indexPathRemember);
                Integer tempObjType = tempJsonObject.optInt("ObjType");
                // a type 14 object holds its own data
                JSONObject currentObjectsDic = tempJsonObject;
                JSONArray objectsJsonArray;
                // Other rows keep the date in the sub-object whose ObjOrderID equals the pressed
                // number; when none matches, tempObjGuid stays null and nothing changes.
                if(tempObjType != 14){
                    objectsJsonArray = tempJsonObject.optJSONArray("Objects");
                    currentObjectsDic = null;

                    int i = 0;
                    for(i = 0; i < objectsJsonArray.length(); i++){
                        JSONObject quesDic = objectsJsonArray.optJSONObject(i);
                        if(Integer.valueOf(quesDic.optInt("ObjOrderID")) == selectedCellPressedObjectNumber){
                            currentObjectsDic = quesDic;
                        }
                    }
                }

                String tempObjGuid = null;
                if(currentObjectsDic != null){
                    tempObjGuid = currentObjectsDic.optString("ObjGuid", "");
                }
                // Without a GUID there is nothing to key the answer by.
                if(tempObjGuid != null && !tempObjGuid.equalsIgnoreCase("")){

                    JSONObject tempFormDataDictionary = new JSONObject();
                    int i = 0;
                    for(i = 0; i < formDataInputArray.length(); i++){
                        JSONObject tempDic = formDataInputArray.optJSONObject(i);

                        if(tempDic.optString("ObjID").equalsIgnoreCase(tempObjGuid)){
                            tempFormDataDictionary = tempDic;
                            break;
                        }
                    }

                    String objID = tempFormDataDictionary.optString("ObjID", null);
                    if(objID == null){
                        if(datePickerDate != null){
                            // Dates are stored as Unix seconds in a string, the form
                            // deserializeJsonDateString10 reads back when the date row is opened
                            // again.
                            Long time = datePickerDate.getTime()/1000;
                            String formattedDateString = String.valueOf(time);
                            try {
                                tempFormDataDictionary.put("ObjData", formattedDateString);
                            } catch (JSONException e) {
                            }
                            try {
                                tempFormDataDictionary.put("ObjID", tempObjGuid);
                            } catch (JSONException e) {
                            }
                            formDataInputArray.put(tempFormDataDictionary);
                        }
                    }else{
                        // An existing entry is overwritten with the new date or, when the picker
                        // returned no date, removed.
                        if(datePickerDate != null){
                            Long time = datePickerDate.getTime()/1000;
                            String formattedDateString = String.valueOf(time);
                            try {
                                tempFormDataDictionary.put("ObjData", formattedDateString);
                            } catch (JSONException e) {
                            }
                            try {
                                tempFormDataDictionary.put("ObjID", tempObjGuid);
                            } catch (JSONException e) {
                            }
                        }else{
                            // Finds the last entry with this ObjID; there is one, because the
                            // search above found it.
                            Integer lastIndex = null;
                            for(i = 0; i < formDataInputArray.length(); i++){
                                JSONObject tempJsonObject2 = formDataInputArray.optJSONObject(i);
                                String objID2 = tempJsonObject2.optString("ObjID");
                                if(objID2.equalsIgnoreCase(tempFormDataDictionary.optString("ObjID"))){
                                    lastIndex = i;
                                }
                            }
                            formDataInputArray.remove(lastIndex);
                        }
                    }
                }
                formViewControllerAdapter.setFormDataInputArray(formDataInputArray);
                formViewControllerAdapter.notifyDataSetChanged();

            }else if(action.equalsIgnoreCase("Delegate_DateCancelClicked")){


            }else if(action.equalsIgnoreCase("Delegate_DropDownItemSelected")){
                // The pick is not saved yet, so closing warns first.
                warningClosingForm = true;
                String dropDownItemSelected = intent.getStringExtra("DropDownItemSelected");
                if(dropDownItemSelected == null){dropDownItemSelected = "";}

                int indexPathRemember = intent.getIntExtra("IndexPathRemember", -1);
                // The row comes from selectedCellIndexPath and the sub-object from
                // selectedCellPressedObjectNumber, both set by dropdownPressed before it opened
                // the picker; the IndexPathRemember extra is read but not used.
                JSONObject tempJsonObject = jsonFormObjectArray.optJSONObject(selectedCellIndexPath);
                Integer tempObjType = tempJsonObject.optInt("ObjType");

                JSONArray objectsJsonArray;

                objectsJsonArray = tempJsonObject.optJSONArray("Objects");

                int i = 0;

                JSONObject currentObjectsDic = null;
                for(i = 0; i < objectsJsonArray.length(); i++){
                    JSONObject quesDic = objectsJsonArray.optJSONObject(i);

                    if(Integer.valueOf(quesDic.optInt("ObjOrderID")) == selectedCellPressedObjectNumber){
                        currentObjectsDic = quesDic;
                    }
                }
                String tempObjGuid = currentObjectsDic.optString("ObjGuid");

                // An empty selection removes an existing answer and adds nothing when there is
                // none.
                if(tempObjGuid != null && !tempObjGuid.equalsIgnoreCase("")){

                    // Add Row To To Data Input Array
                    JSONObject lastDictionary = new JSONObject();

                    for(i = 0; i < formDataInputArray.length(); i++){
                        JSONObject tempDic = formDataInputArray.optJSONObject(i);
                        String objID = tempDic.optString("ObjID");
                        if(objID.equalsIgnoreCase(tempObjGuid)){
                            lastDictionary = tempDic;
                            break;
                        }
                    }

                    String objID = lastDictionary.optString("ObjID", null);
                    if(objID == null){
                        if(!dropDownItemSelected.equalsIgnoreCase("")){
                            try {
                                lastDictionary.put("ObjData", dropDownItemSelected);
                            } catch (JSONException e) {
                            }
                            try {
                                lastDictionary.put("ObjID", tempObjGuid);
                            } catch (JSONException e) {
                            }
                            formDataInputArray.put(lastDictionary);
                        }
                    }else{
                        if(!dropDownItemSelected.equalsIgnoreCase("")){
                            try {
                                lastDictionary.put("ObjData", dropDownItemSelected);
                            } catch (JSONException e) {
                            }
                            try {
                                lastDictionary.put("ObjID", tempObjGuid);
                            } catch (JSONException e) {
                            }
                        }else{
                            Integer lastIndex = null;
                            for(i = 0; i < formDataInputArray.length(); i++){
                                JSONObject tempJsonObject2 = formDataInputArray.optJSONObject(i);
                                String objID2 = tempJsonObject2.optString("ObjID");
                                if(objID2.equalsIgnoreCase(lastDictionary.optString("ObjID"))){
                                    lastIndex = i;
                                }
                            }
                            formDataInputArray.remove(lastIndex);
                        }
                    }
                }

                formViewControllerAdapter.setFormDataInputArray(formDataInputArray);

                formViewControllerAdapter.notifyDataSetChanged();
            }else if(action.equalsIgnoreCase("Delegate_DropDownCancelClicked")){

            }else if(action.equalsIgnoreCase("Delegate_FullfillmentQuantityCommittedWithBucketIDEnc")){

                // Shows the overlay while the task below saves, commits and reloads.
                formTableView.setVisibility(View.GONE);
                loadingSpinner.setProgress(0);
                loadingLabel.setText("Saving...Please Wait");
                loadingLayout.setVisibility(View.VISIBLE);

                // The answers are saved as part of this step, so no close warning is needed.
                warningClosingForm = false;
                final String aBucketIDEnc = intent.getStringExtra("BucketIDEnc");
                final String aFullfillmentComment = intent.getStringExtra("FullfillmentComment");
                // The quantity arrives as a string extra and is parsed here, on the main thread,
                // before the task starts.
                final Integer aFullfillmentQuantity = Integer.parseInt(intent.getStringExtra("FullfillmentQuantity"));
                AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // Saves the current answers first, because reloadFullfillmentForm then
                        // replaces formDataInputArray with the record read back from the service.
                        saveUserFormData();
                        Boolean wasSuccessful = false;
                        // Passes the bucket ID, comment and quantity in the positions named
                        // objGUID, emailLink and formID; the result is true only when the service
                        // reports success.
                        wasSuccessful = addCommitmentWithToken(tokenID, aBucketIDEnc, aFullfillmentComment, aFullfillmentQuantity);
                        // Rebuilds every JSON field from the service so the new commitment shows
                        // in the bucket rows.
                        reloadFullfillmentForm();
                        return wasSuccessful;
                    }

                    @Override
                    protected void onPostExecute(Boolean wasSuccessful) {
                        super.onPostExecute(wasSuccessful);



                        // The dialog depends only on the commit result; the reload has already run
                        // either way.
                        if(wasSuccessful){

                            AlertDialog alertDialog = new AlertDialog.Builder(FormViewController.this).create();
                            alertDialog.setTitle("Sign Up Pending");
                            alertDialog.setMessage("Please make sure to submit this form to reserve your selection!  After 30 minutes your selection will become available again if you have not submitted!");
                            alertDialog.show();
                        }else{
                            // Display an error
                            AlertDialog alertDialog = new AlertDialog.Builder(FormViewController.this).create();
                            alertDialog.setTitle("Sign Up Unsuccessfull");
                            alertDialog.setMessage("Sorry sign up unsuccessful.  This may mean that someone else already signed up for this before you pressed sign up.");
                            alertDialog.show();
                        }

                        // reloadFullfillmentForm assigned new objects to all of these fields, so
                        // each one is handed to the adapter again before the refresh.
                        formViewControllerAdapter.setJsonFormObjectArray(jsonFormObjectArray);
                        formViewControllerAdapter.setFormDataInputArray(formDataInputArray);
                        formViewControllerAdapter.setLockArray(lockArray);
                        formViewControllerAdapter.setRequiredFieldMutableDictionary(requiredFieldMutableDictionary);
                        formViewControllerAdapter.setIsPrintImagesMode(isPrintImagesMode);
                        formViewControllerAdapter.setFsgImageLoader(fsgImageLoader);
                        formViewControllerAdapter.setLockSignatureLocation(lockSignatureLocation);
                        formViewControllerAdapter.setFormExtraDictionary(formExtraDictionary);
                        formViewControllerAdapter.setUserIDEnc(userIDEnc);
                        formViewControllerAdapter.setIsReadOnlyNumber(isReadOnlyNumber);
                        formViewControllerAdapter.setFulfillmentDateColorBackgroundColorMutableArray(fulfillmentDateColorBackgroundColorMutableArray);
                        formViewControllerAdapter.notifyDataSetChanged();

                        formTableView.setVisibility(View.VISIBLE);
                        loadingSpinner.setProgress(100);
                        loadingLabel.setText("Saving...Please Wait");
                        loadingLayout.setVisibility(View.GONE);
                    }
                };
                task.execute();


            }else if(action.equalsIgnoreCase("Delegate_ShoppingCartPaymentSelected")){

                // The payment option is stored under the total row's own ObjGuid, not under one of
                // its sub-objects.
                int indexPathRemember = intent.getIntExtra("IndexPathRemember", -1);
                String paymentSelected = intent.getStringExtra("PaymentSelected");

                JSONObject tempJsonObject = jsonFormObjectArray.optJSONObject(indexPathRemember);
                String tempObjGuid = null;
                if(tempJsonObject.optString("ObjGuid", null) != null){
                    tempObjGuid = tempJsonObject.optString("ObjGuid", null);
                }

                // Upserts the chosen option; unlike the dropdown branch, an existing answer is
                // never removed here.
                if(tempObjGuid != null && !tempObjGuid.equalsIgnoreCase("")){

                    // add the selection to the Data Input Array
                    JSONObject lastDictionary = new JSONObject();

                    int i = 0 ;
                    for(i = 0; i < formDataInputArray.length(); i++){
                        JSONObject tempDic = formDataInputArray.optJSONObject(i);
                        String objID = tempDic.optString("ObjID");
                        if(objID.equalsIgnoreCase(tempObjGuid)){
                            lastDictionary = tempDic;
                            break;
                        }
                    }

                    String objID = lastDictionary.optString("ObjID", null);
                    if(objID == null){
                        if(!tempObjGuid.equalsIgnoreCase("")){
                            try {
                                lastDictionary.put("ObjData", paymentSelected);
                            } catch (JSONException e) {
                            }
                            try {
                                lastDictionary.put("ObjID", tempObjGuid);
                            } catch (JSONException e) {
                            }
                            formDataInputArray.put(lastDictionary);
                        }
                    }else{
                        if(!tempObjGuid.equalsIgnoreCase("")){
                            try {
                                lastDictionary.put("ObjData", paymentSelected);
                            } catch (JSONException e) {
                            }
                            try {
                                lastDictionary.put("ObjID", tempObjGuid);
                            } catch (JSONException e) {
                            }
                        }
                    }
                }

                // Answers go to the adapter before the totals are recomputed, and
                // updateShoppingCartSubtotals pushes them again.
                formViewControllerAdapter.setFormDataInputArray(formDataInputArray);
                formViewControllerAdapter.notifyDataSetChanged();
                updateShoppingCartSubtotals();

                // Shows the overlay and saves at once, clearing the unsaved-data flag.
                formTableView.setVisibility(View.GONE);
                loadingSpinner.setProgress(0);
                loadingLabel.setText("Saving...Please Wait");
                loadingLayout.setVisibility(View.VISIBLE);
                warningClosingForm = false;
                // A null view means saveButtonPressed shows no "Save Complete" dialog when it
                // finishes.
                saveButtonPressed(null);

            }else if(action.equalsIgnoreCase("Delegate_ShoppingCartTotalPaypalInvoice")){
                // Sends the whole workflow packet as the cart; the cart ID comes back through the
                // finished callback as a Delegate_ReturnWithInvoiceCartID broadcast.
                processShoppingCartWithToken(tokenID, wfPacketMutableDictionary.toString());
            }else if(action.equalsIgnoreCase("Delegate_ShoppingCartTotalPaypalTransactionSuccessWithCartID")){


                // Hides the list and the save button while the cart is fetched; the failure paths
                // below show the list again and re-enable saving.
                loadingSpinner.setProgress(100);
                loadingLayout.setVisibility(View.GONE);
                formTableView.setVisibility(View.GONE);
                saveProgressBarButton.setVisibility(View.GONE);
                saveProgressBarButton.setEnabled(false);

                // Cart ID as text; getShoppingCartWithToken parses it as an int and returns "{}"
                // when it cannot.
                final String aCartID = intent.getStringExtra("InvoiceCartID");

                AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... voids) {
                        // Blocking service call, so it runs in doInBackground; the reply is
                        // handled on the main thread below.
                        return getShoppingCartWithToken(tokenID, aCartID);
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);
                        // An unparseable result leaves this empty, so CartData is not found and
                        // the packet stays as it was.
                        JSONObject resultDic = new JSONObject();
                        try {
                            resultDic = new JSONObject(result);
                        } catch (JSONException e) {
                        }
                        // CartData holds the new packet as a JSON string nested inside the reply,
                        // so it is parsed a second time.
                        if(resultDic.optString("CartData", null) != null){
                            try {
                                wfPacketMutableDictionary = new JSONObject(resultDic.optString("CartData", ""));
                            } catch (JSONException e) {
                            }
                        }

                        // An empty packet, or one without ProcessResponse, means the payment was
                        // not processed; both cases restore the list and show the same dialog.
                        if(wfPacketMutableDictionary.length() > 0){
                            warningClosingForm = false;

                            // ProcessResponse is itself a JSON string holding AckImage and
                            // AckMessage.
                            if(wfPacketMutableDictionary.optString("ProcessResponse", null) != null){


                                createFreshRecordButton.setVisibility(View.GONE);

                                JSONObject processResponceDic = new JSONObject();
                                try {
                                    processResponceDic = new JSONObject(wfPacketMutableDictionary.optString("ProcessResponse", ""));
                                } catch (JSONException e) {
                                }

                                // Load Image
                                if(processResponceDic.optString("AckImage", null) != null){
                                    // In print mode the image is fetched right here on the main
                                    // thread; otherwise a background task fetches it and sets it
                                    // when done.
                                    if(isPrintImagesMode){

                                        acknowledgementImageView.setImageURI(Uri.parse(fsgImageLoader.helpMeGetImageWithID(processResponceDic.optString("AckImage")).getPath()));
                                    }else{

                                        // The task holds the image view only through a weak
                                        // reference, so the task does not keep the view alive.
                                        final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(acknowledgementImageView);
                                        final String tempAckImageGuid = processResponceDic.optString("AckImage", "");
                                        AsyncTask<Void, Void, File> task = new AsyncTask<Void, Void, File>() {
                                            @Override
                                            protected File doInBackground(Void... params) {
                                                return fsgImageLoader.helpMeGetImageWithID(tempAckImageGuid);
                                            }

                                            @Override
                                            protected void onPostExecute(File file) {
                                                super.onPostExecute(file);
                                                // A null file from the loader shows the placeholder
                                                // image instead.
                                                if (file != null) {
                                                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                                                    bmOptions.inJustDecodeBounds = true;
                                                    BitmapFactory.decodeFile(file.getAbsolutePath());
                                                    int photoH = bmOptions.outHeight;
                                                    int photoW = bmOptions.outWidth;
                                                    String imageFormatType = bmOptions.outMimeType;



                                                    if (imageViewReference != null){
                                                        imageViewReference.get().setImageURI(Uri.parse(file.getPath()));
                                                    }

                                                } else {
                                                    if (imageViewReference != null){
                                                        imageViewReference.get().setImageResource(R.drawable.placeholder);
                                                    }
                                                }
                                            }
                                        };
                                        task.execute();
                                    }
                                }

                                // The acknowledgement panel, and the end of the loading state,
                                // come only with an AckMessage.
                                if(processResponceDic.optString("AckMessage", null) != null){
                                    acknowledgementLabel.setText(processResponceDic.optString("AckMessage", ""));
                                    acknowledgementImageView.setVisibility(View.VISIBLE);
                                    acknowledgementLabel.setVisibility(View.VISIBLE);
                                    acknowledgementLayout.setVisibility(View.VISIBLE);
                                    printButton.setEnabled(false);
                                    loadingSpinner.setProgress(100);
                                    loadingLayout.setVisibility(View.GONE);
                                }
                                // From now on closing notifies the submitted-forms listeners.
                                didGetConfirmationPage = true;
                            }else{
                                loadingLayout.setVisibility(View.GONE);
                                loadingSpinner.setProgress(100);
                                formTableView.setVisibility(View.VISIBLE);
                                saveProgressBarButton.setEnabled(true);

                                // Display an error
                                AlertDialog alertDialog = new AlertDialog.Builder(FormViewController.this).create();
                                alertDialog.setTitle("Cancel");
                                alertDialog.setMessage("Payment was not processed.");
                                alertDialog.show();
                            }
                        }else{
                            loadingLayout.setVisibility(View.GONE);
                            loadingSpinner.setProgress(100);
                            formTableView.setVisibility(View.VISIBLE);
                            saveProgressBarButton.setEnabled(true);

                            // Display an error
                            AlertDialog alertDialog = new AlertDialog.Builder(FormViewController.this).create();
                            alertDialog.setTitle("Cancel");
                            alertDialog.setMessage("Payment was not processed.");
                            alertDialog.show();
                        }
                        // Cleared for every outcome, so another submit can start.
                        isSaving = false;
                    }
                };
                task.execute();
            }else if(action.equalsIgnoreCase("Delegate_ShoppingCartTotalPaypalTransactionFailedWithCartID")){

                // Display an error
                AlertDialog alertDialog = new AlertDialog.Builder(FormViewController.this).create();
                alertDialog.setTitle("Transaction Status");
                alertDialog.setMessage("Your PayPal Transaction has either failed or PayPal did not respond in the time we have allotted for their response. Pease check your My Submitted records in 15 minutes and your form record will be there if your PayPal transaction has been completed. If the transaction failed, check your Inbox or Forms Catalog and then resubmit. Thank you.");
                alertDialog.show();
            }else if(action.equalsIgnoreCase("Delegate_ShoppingCartAutoSubmitWithCartID")){

                // Shows the overlay while the packet is submitted.
                formTableView.setVisibility(View.GONE);
                loadingSpinner.setProgress(0);
                loadingLabel.setText("Submitting...Please Wait");
                loadingLayout.setVisibility(View.VISIBLE);

                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Runs on the worker thread; the reply replaces the packet, and an empty
                        // object means the call failed.
                        wfPacketMutableDictionary = submitWFPacket();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        // The list and the save button stay hidden after a submit; the
                        // acknowledgement panel shown below takes their place on every outcome.
                        loadingLayout.setVisibility(View.GONE);
                        loadingSpinner.setProgress(100);
                        formTableView.setVisibility(View.GONE);
                        saveProgressBarButton.setVisibility(View.GONE);
                        saveProgressBarButton.setEnabled(false);

                        if(wfPacketMutableDictionary.length() > 0){
                            warningClosingForm = false;

                            // A reply without ProcessResponse shows "Error Submitting" and clears
                            // the image.
                            if(wfPacketMutableDictionary.optString("ProcessResponse", null) != null){

                                createFreshRecordButton.setVisibility(View.GONE);

                                JSONObject processResponceDic = new JSONObject();
                                try {
                                    processResponceDic = new JSONObject(wfPacketMutableDictionary.optString("ProcessResponse", ""));
                                } catch (JSONException e) {
                                }
                                // Load Image
                                if(processResponceDic.optString("AckImage", null) != null){
                                    if(isPrintImagesMode){

                                        acknowledgementImageView.setImageURI(Uri.parse(fsgImageLoader.helpMeGetImageWithID(processResponceDic.optString("AckImage")).getPath()));
                                    }else{

                                        final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(acknowledgementImageView);
                                        final String tempAckImageGuid = processResponceDic.optString("AckImage", "");
                                        AsyncTask<Void, Void, File> task = new AsyncTask<Void, Void, File>() {
                                            @Override
                                            protected File doInBackground(Void... params) {
                                                return fsgImageLoader.helpMeGetImageWithID(tempAckImageGuid);
                                            }

                                            @Override
                                            protected void onPostExecute(File file) {
                                                super.onPostExecute(file);
                                                if (file != null) {
                                                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                                                    bmOptions.inJustDecodeBounds = true;
                                                    BitmapFactory.decodeFile(file.getAbsolutePath());
                                                    int photoH = bmOptions.outHeight;
                                                    int photoW = bmOptions.outWidth;
                                                    String imageFormatType = bmOptions.outMimeType;



                                                    if (imageViewReference != null){
                                                        imageViewReference.get().setImageURI(Uri.parse(file.getPath()));
                                                    }

                                                } else {
                                                    if (imageViewReference != null){
                                                        imageViewReference.get().setImageResource(R.drawable.placeholder);
                                                    }
                                                }
                                            }
                                        };
                                        task.execute();
                                    }
                                }

                                // Without AckMessage the label keeps whatever text it had.
                                if(processResponceDic.optString("AckMessage", null) != null){
                                    acknowledgementLabel.setText(processResponceDic.optString("AckMessage", ""));
                                }
                                didGetConfirmationPage = true;
                            }else{


                                acknowledgementLabel.setText("Error Submitting");
                                acknowledgementImageView.setImageResource(0);
                            }
                        }else{

                            acknowledgementLabel.setText("Error Submitting");
                            acknowledgementImageView.setImageResource(0);
                        }

                        // Shown whether the submit worked or not; isSaving is cleared so another
                        // submit can start.
                        acknowledgementImageView.setVisibility(View.VISIBLE);
                        acknowledgementLabel.setVisibility(View.VISIBLE);
                        acknowledgementLayout.setVisibility(View.VISIBLE);
                        printButton.setEnabled(false);
                        isSaving = false;
                    }
                };
                task.execute();
            }else if(action.equalsIgnoreCase("Delegate_ShoppingCartUpdate")){

                // Item text the cart screen returned; an empty string clears all four answers of
                // the row.
                String originalShoppingCartItemSelected = intent.getStringExtra("OriginalShoppingCartItemSelected");
                if(originalShoppingCartItemSelected == null){originalShoppingCartItemSelected = "";}

                String originalShoppingCartItemPrice = intent.getStringExtra("OriginalShoppingCartItemPrice");

                String quantity = intent.getStringExtra("Quantity");
                // Row the cart screen was opened for by dropdownShoppingCartPressed.
                Integer indexPathRemember = intent.getIntExtra("IndexPathRemember", -1);
                JSONObject tempJsonObject = jsonFormObjectArray.optJSONObject(indexPathRemember);
                Integer tempObjType = tempJsonObject.optInt("ObjType");
                JSONArray objectsJsonArray = tempJsonObject.optJSONArray("Objects");
                int i = 0;


                JSONObject itemDic = null;
                JSONObject priceDic = null;
                JSONObject quantityDic = null;
                JSONObject totalDic = null;
                // Sub-object order IDs: 3 is the item, 11 the unit price, 10 the quantity and 12
                // the line total.
                for(i = 0; i < objectsJsonArray.length(); i++){
                    JSONObject quesDic = objectsJsonArray.optJSONObject(i);
                    switch(Integer.valueOf(quesDic.optInt("ObjOrderID"))){
                        case 3:
                            itemDic = quesDic;
                            break;
                        case 11:
                            priceDic = quesDic;
                            break;
                        case 10:
                            quantityDic = quesDic;
                            break;
                        case 12:
                            totalDic = quesDic;
                            break;
                        default:
                            break;
                    }
                }
                // All four sub-objects must exist in the row, since optString is called on each
                // without a null check.
                String itemGuid = itemDic.optString("ObjGuid", null);
                String priceGuid = priceDic.optString("ObjGuid", null);
                String quantityGuid = quantityDic.optString("ObjGuid", null);
                String totalGuid = totalDic.optString("ObjGuid", null);

                // Each of the four upserts below keys on whether an item was chosen, not on its
                // own value: with an item every answer is written, without one every existing
                // answer is removed.
                if(itemGuid != null && !itemGuid.equalsIgnoreCase("")){

                    JSONObject lastDictionary = new JSONObject();

                    for(i = 0; i < formDataInputArray.length(); i++){
                        JSONObject tempDic = formDataInputArray.optJSONObject(i);
                        String objID = tempDic.optString("ObjID");
                        if(objID.equalsIgnoreCase(itemGuid)){
                            lastDictionary = tempDic;
                            break;
                        }
                    }

                    String objID = lastDictionary.optString("ObjID", null);
                    if(objID == null){
                        if(!originalShoppingCartItemSelected.equalsIgnoreCase("")){
                            try {
                                lastDictionary.put("ObjData", originalShoppingCartItemSelected);
                            } catch (JSONException e) {
                            }
                            try {
                                lastDictionary.put("ObjID", itemGuid);
                            } catch (JSONException e) {
                            }
                            formDataInputArray.put(lastDictionary);
                        }
                    }else{
                        if(!originalShoppingCartItemSelected.equalsIgnoreCase("")){
                            try {
                                lastDictionary.put("ObjData", originalShoppingCartItemSelected);
                            } catch (JSONException e) {
                            }
                            try {
                                lastDictionary.put("ObjID", itemGuid);
                            } catch (JSONException e) {
                            }
                        }else{
                            Integer lastIndex = null;
                            for(i = 0; i < formDataInputArray.length(); i++){
                                JSONObject tempJsonObject2 = formDataInputArray.optJSONObject(i);
                                String objID2 = tempJsonObject2.optString("ObjID");
                                if(objID2.equalsIgnoreCase(lastDictionary.optString("ObjID"))){
                                    lastIndex = i;
                                }
                            }
                            formDataInputArray.remove(lastIndex);
                        }
                    }
                }
                // The price is stored as the text the cart screen sent.
                if(priceGuid != null && !priceGuid.equalsIgnoreCase("")){

                    JSONObject lastDictionary = new JSONObject();

                    for(i = 0; i < formDataInputArray.length(); i++){
                        JSONObject tempDic = formDataInputArray.optJSONObject(i);
                        String objID = tempDic.optString("ObjID");
                        if(objID.equalsIgnoreCase(priceGuid)){
                            lastDictionary = tempDic;
                            break;
                        }
                    }

                    String objID = lastDictionary.optString("ObjID", null);
                    if(objID == null){
                        if(!originalShoppingCartItemSelected.equalsIgnoreCase("")){
                            try {
                                lastDictionary.put("ObjData", originalShoppingCartItemPrice);
                            } catch (JSONException e) {
                            }
                            try {
                                lastDictionary.put("ObjID", priceGuid);
                            } catch (JSONException e) {
                            }
                            formDataInputArray.put(lastDictionary);
                        }
                    }else{
                        if(!originalShoppingCartItemSelected.equalsIgnoreCase("")){
                            try {
                                lastDictionary.put("ObjData", originalShoppingCartItemPrice);
                            } catch (JSONException e) {
                            }
                            try {
                                lastDictionary.put("ObjID", priceGuid);
                            } catch (JSONException e) {
                            }
                        }else{
                            Integer lastIndex = null;
                            for(i = 0; i < formDataInputArray.length(); i++){
                                JSONObject tempJsonObject2 = formDataInputArray.optJSONObject(i);
                                String objID2 = tempJsonObject2.optString("ObjID");
                                if(objID2.equalsIgnoreCase(lastDictionary.optString("ObjID"))){
                                    lastIndex = i;
                                }
                            }
                            formDataInputArray.remove(lastIndex);
                        }
                    }
                }
                // The quantity is stored as the text the cart screen sent and is parsed only for
                // the line total below.
                if(quantityGuid != null && !quantityGuid.equalsIgnoreCase("")){

                    JSONObject lastDictionary = new JSONObject();

                    for(i = 0; i < formDataInputArray.length(); i++){
                        JSONObject tempDic = formDataInputArray.optJSONObject(i);
                        String objID = tempDic.optString("ObjID");
                        if(objID.equalsIgnoreCase(quantityGuid)){
                            lastDictionary = tempDic;
                            break;
                        }
                    }

                    String objID = lastDictionary.optString("ObjID", null);
                    if(objID == null){
                        if(!originalShoppingCartItemSelected.equalsIgnoreCase("")){
                            try {
                                lastDictionary.put("ObjData", quantity);
                            } catch (JSONException e) {
                            }
                            try {
                                lastDictionary.put("ObjID", quantityGuid);
                            } catch (JSONException e) {
                            }
                            formDataInputArray.put(lastDictionary);
                        }
                    }else{
                        if(!originalShoppingCartItemSelected.equalsIgnoreCase("")){
                            try {
                                lastDictionary.put("ObjData", quantity);
                            } catch (JSONException e) {
                            }
                            try {
                                lastDictionary.put("ObjID", quantityGuid);
                            } catch (JSONException e) {
                            }
                        }else{
                            Integer lastIndex = null;
                            for(i = 0; i < formDataInputArray.length(); i++){
                                JSONObject tempJsonObject2 = formDataInputArray.optJSONObject(i);
                                String objID2 = tempJsonObject2.optString("ObjID");
                                if(objID2.equalsIgnoreCase(lastDictionary.optString("ObjID"))){
                                    lastIndex = i;
                                }
                            }
                            formDataInputArray.remove(lastIndex);
                        }
                    }
                }
                // The line total is quantity times price with two decimals, e.g. quantity "3" and
                // price "4.5" give "13.50". Both extras must parse as doubles.
                if(totalGuid != null && !totalGuid.equalsIgnoreCase("")){

                    JSONObject lastDictionary = new JSONObject();

                    for(i = 0; i < formDataInputArray.length(); i++){
                        JSONObject tempDic = formDataInputArray.optJSONObject(i);
                        String objID = tempDic.optString("ObjID");
                        if(objID.equalsIgnoreCase(totalGuid)){
                            lastDictionary = tempDic;
                            break;
                        }
                    }

                    String objID = lastDictionary.optString("ObjID", null);
                    if(objID == null){
                        if(!originalShoppingCartItemSelected.equalsIgnoreCase("")){
                            String setTwoPlaceDecimalString = String.format("%.2f", (Double.parseDouble(quantity) * Double.parseDouble(originalShoppingCartItemPrice)));
                            try {
                                lastDictionary.put("ObjData", setTwoPlaceDecimalString);
                            } catch (JSONException e) {
                            }
                            try {
                                lastDictionary.put("ObjID", totalGuid);
                            } catch (JSONException e) {
                            }
                            formDataInputArray.put(lastDictionary);
                        }
                    }else{
                        if(!originalShoppingCartItemSelected.equalsIgnoreCase("")){
                            String setTwoPlaceDecimalString = String.format("%.2f", (Double.parseDouble(quantity) * Double.parseDouble(originalShoppingCartItemPrice)));
                            try {
                                lastDictionary.put("ObjData", setTwoPlaceDecimalString);
                            } catch (JSONException e) {
                            }
                            try {
                                lastDictionary.put("ObjID", totalGuid);
                            } catch (JSONException e) {
                            }
                        }else{
                            Integer lastIndex = null;
                            for(i = 0; i < formDataInputArray.length(); i++){
                                JSONObject tempJsonObject2 = formDataInputArray.optJSONObject(i);
                                String objID2 = tempJsonObject2.optString("ObjID");
                                if(objID2.equalsIgnoreCase(lastDictionary.optString("ObjID"))){
                                    lastIndex = i;
                                }
                            }
                            formDataInputArray.remove(lastIndex);
                        }
                    }
                }

                formViewControllerAdapter.setFormDataInputArray(formDataInputArray);
                formViewControllerAdapter.notifyDataSetChanged();
                // Sums the new line total into the cart total rows.
                updateShoppingCartSubtotals();

            }else if(action.equalsIgnoreCase("Delegate_TextFieldCancelClicked")){

            }else if(action.equalsIgnoreCase("Delegate_TextFieldSaveClicked")){
                // Row and sub-object number come back from the text screen, as textfieldPressed
                // set them.
                int indexPathRemember = intent.getIntExtra("IndexPathRemember", -1);
                String itemSelected = intent.getStringExtra("ItemSelected");
                if(itemSelected == null){itemSelected = "";}
                int selectedCellPressedObjectNumber = intent.getIntExtra("SelectedCellPressedObjectNumber", -1);
                JSONObject tempJsonObject = jsonFormObjectArray.optJSONObject(indexPathRemember);
                Integer tempObjType = tempJsonObject.optInt("ObjType");
                // a type 14 object holds its own data
                JSONObject currentObjectsDic = tempJsonObject;
                JSONArray objectsJsonArray;
                int i = 0;
                // For other rows the sub-object comes from the pressed number; when none matches,
                // nothing is stored.
                if(tempObjType != 14){

                    objectsJsonArray = tempJsonObject.optJSONArray("Objects");
                    currentObjectsDic = null;

                    for(i = 0; i < objectsJsonArray.length(); i++){
                        JSONObject quesDic = objectsJsonArray.optJSONObject(i);

                        if(Integer.valueOf(quesDic.optInt("ObjOrderID")) == selectedCellPressedObjectNumber){
                            currentObjectsDic = quesDic;
                        }
                    }
                }

                String tempObjGuid = null;

                if(currentObjectsDic != null){
                    tempObjGuid = currentObjectsDic.optString("ObjGuid", "");
                }
                if(tempObjGuid != null && !tempObjGuid.equalsIgnoreCase("")){

                    JSONObject tempFormDataDictionary = new JSONObject();
                    for(i = 0; i < formDataInputArray.length(); i++){
                        JSONObject tempDic = formDataInputArray.optJSONObject(i);

                        if(tempDic.optString("ObjID").equalsIgnoreCase(tempObjGuid)){
                            tempFormDataDictionary = tempDic;
                            break;
                        }
                    }
                    String objID = tempFormDataDictionary.optString("ObjID", null);
                    // Empty text is stored as an empty ObjData; this branch never removes an
                    // entry, and the completeness checks treat empty ObjData as missing.
                    if(objID == null){

                        try {
                            tempFormDataDictionary.put("ObjData", itemSelected);
                        } catch (JSONException e) {
                        }
                        try {
                            tempFormDataDictionary.put("ObjID", tempObjGuid);
                        } catch (JSONException e) {
                        }
                        formDataInputArray.put(tempFormDataDictionary);

                    }else{
                        try {
                            tempFormDataDictionary.put("ObjData", itemSelected);
                        } catch (JSONException e) {
                        }
                        try {
                            tempFormDataDictionary.put("ObjID", tempObjGuid);
                        } catch (JSONException e) {
                        }
                    }
                }
                // Only the answers change, so only they are passed to the adapter.
                formViewControllerAdapter.setFormDataInputArray(formDataInputArray);
                formViewControllerAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Binds the layout's views. Must run after setContentView and before initVariables, which
     * passes formTableView to the adapter; tokenID must already be read, because the image loader
     * copies it.
     */
    public void initViews(){
        createFreshRecordButton = (Button) findViewById(R.id.createFreshRecordButton);
        saveProgressBarButton = (Button) findViewById(R.id.saveProgressBarButton);
        formBarButton1 = (Button) findViewById(R.id.formBarButton1);
        formBarButton2 = (Button) findViewById(R.id.formBarButton2);
        formBarButton3 = (Button) findViewById(R.id.formBarButton3);
        formBarButton4 = (Button) findViewById(R.id.formBarButton4);
        loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
        loadingSpinner = (ProgressBar) findViewById(R.id.loadingSpinner);
        loadingLabel = (TextView) findViewById(R.id.loadingLabel);
        formTableView = (ListView) findViewById(R.id.formTableView);
        acknowledgementImageView = (ImageView) findViewById(R.id.acknowledgementImageView);
        acknowledgementLabel = (TextView) findViewById(R.id.acknowledgementLabel);
        acknowledgementLayout = (LinearLayout) findViewById(R.id.acknowledgementLayout);

        buttonToolbar = (Toolbar) findViewById(R.id.buttonToolbar);
        readOnlyToolbar = (Toolbar) findViewById(R.id.readOnlyToolbar);
        closeToolbar = (Toolbar) findViewById(R.id.closeToolbar);
        readOnlyLabel = (TextView) findViewById(R.id.readOnlyLabel);
        titleLabel = (TextView) findViewById(R.id.titleLabel);
        printButton = (Button) findViewById(R.id.printButton);



        // USAdditions and FSG image loader;
        usAdditions = new USAdditions();
        fsgImageLoader = new FSGImageLoader();
        fsgImageLoader.context = getApplicationContext();
        fsgImageLoader.tokenID = tokenID;
    }

    /**
     * The adapter calls these from row widgets. In the callbacks that read a row, the sender's tag
     * is the row position plus one, e.g. tag "3" is row 2; the deregister button's tag holds a
     * CommitmentUniqueTag instead.
     */
    public interface switchPressed {
        void switchPressed(View sender);
    }

    public interface formButtonPressed {
        void formButtonPressed(View sender);
    }

    public interface unlockSignatureButtonPressed {
        void unlockSignatureButtonPressed(View sender);
    }

    public interface textFieldDidChange {
        void textFieldDidChange(View sender);
    }

    public interface bigTextViewDidChange {
        void bigTextViewDidChange(View sender);
    }

    public interface textViewDidChange {
        void textViewDidChange(View sender);
    }

    public interface fullfillmentSignUpButtonPressed {
        void fullfillmentSignUpButtonPressed(View sender);
    }

    public interface fullfillmentDeregisterButtonPressed {
        void fullfillmentDeregisterButtonPressed(View sender);
    }

    /**
     * Resets every flag and collection, then builds the adapter with the current objects and the
     * row callbacks. The adapter keeps these references, so any later reassignment of a field has
     * to go through its setter; lockSignatureLocation, userIDEnc and isReadOnlyNumber are passed
     * as they are at this moment.
     */
    public void initVariables() {
        this.fsgImageLoader = new FSGImageLoader();
        this.fsgImageLoader.context = this.getApplicationContext();
        this.fsgImageLoader.tokenID = this.tokenID;
        this.isSaving = false;
        this.isRequiredFieldsFilledOut = true;
        this.isContactStaff = false;
        this.warningClosingForm = false;
        this.isPrintImagesMode = false;
        this.shouldSubmitZeroPaymentWarning = true;
        this.shouldAutosubmitAtNextChance = false;
        this.didGetConfirmationPage = false;
        this.wfPacketMutableDictionary = new JSONObject();
        this.formDataInputArray = new JSONArray();
        this.jsonFormObjectArray = new JSONArray();
        this.lockArray = new JSONArray();
        this.formExtraDictionary = new JSONObject();
        this.processButtonMutableArray = new JSONArray();
        this.requiredFieldMutableDictionary = new JSONObject();
        this.isContactStaff = false;
        this.fullfillmentObjectMutableArray = new JSONArray();
        this.fullfillmentCommitmentsMutableArray = new JSONArray();
        this.shoppingCartMutableArray = new JSONArray();
        this.fulfillmentDateColorBackgroundColorMutableArray = new JSONArray();

        this.formViewControllerAdapter = new FormViewControllerAdapter(
                this,
                this.jsonFormObjectArray,
                this.formDataInputArray,
                this.lockArray,
                this.requiredFieldMutableDictionary,
                this.isRequiredFieldsFilledOut,
                this.isPrintImagesMode,
                this.fsgImageLoader,
                this.lockSignatureLocation,
                this.formExtraDictionary,
                this.userIDEnc,
                this.isReadOnlyNumber,
                this.formTableView,
                this.fulfillmentDateColorBackgroundColorMutableArray,
                new switchPressed () {
                    // Switch rows keep their value in sub-object 7.
                    public void switchPressed (View sender) {
                        Switch fsgSwitch = (Switch) sender;
                        int row;

                        // Tag minus one gives the row, e.g. tag "4" is row 3.
                        row = Integer.parseInt(sender.getTag().toString()) - 1; // Remember 1 is initially zero, so -1
                        selectedCellPressedObjectNumber = 7; // 7 is switch click
                        selectedCellIndexPath = row;

                        JSONObject rowCurrent = jsonFormObjectArray.optJSONObject(selectedCellIndexPath);
                        int objType = Integer.valueOf(rowCurrent.optInt("ObjType"));
                        JSONArray rowCurrentObjects = rowCurrent.optJSONArray("Objects");
                        JSONObject ObjCurrent = null;
                        Integer objectCellId = 0;
                        while (objectCellId < rowCurrentObjects.length()) {
                            JSONObject currentObject = rowCurrentObjects.optJSONObject(objectCellId);
                            int cellObjectCellNumber = Integer.valueOf(currentObject.optInt("ObjOrderID"));
                            if (cellObjectCellNumber == selectedCellPressedObjectNumber) {
                                ObjCurrent = currentObject;
                            }
                            objectCellId++;
                        }

                        String ObjGuid = ObjCurrent.optString("ObjGuid");
                        if (ObjGuid != null && ! ObjGuid.equalsIgnoreCase("")) {
                            // Save off if on or off

                            JSONArray objAttribu = ObjCurrent.optJSONArray("ObjAttributes");
                            JSONObject objAttribS = new JSONObject();
                            objectCellId = 0;
                            while (objectCellId < objAttribu.length()) {
                                JSONObject currentObject = objAttribu.optJSONObject(objectCellId);
                                int objAttribSType = Integer.valueOf(currentObject.optInt("AttribType"));
                                // Attribute type 8 holds the value stored when the switch is on
                                if (objAttribSType == 8) {
                                    objAttribS = currentObject;
                                    break;
                                }
                                objectCellId++;
                            }

                            // optString returns "" when the attribute is missing, so "YES" is
                            // stored instead. Off stores "NO", and no entry is ever removed, so an
                            // untouched switch has no answer while a switched-off one has "NO".
                            String attribValue = objAttribS.optString("AttribValue");
                            JSONObject formDataInputObject = new JSONObject();
                            objectCellId = 0;
                            while (objectCellId < formDataInputArray.length()) {
                                JSONObject currentObject = formDataInputArray.optJSONObject(objectCellId);
                                String loopObjectId = currentObject.optString("ObjID");
                                if (loopObjectId.equalsIgnoreCase(ObjGuid)) {
                                    formDataInputObject = currentObject;
                                    break;
                                }
                                objectCellId++;
                            }
                            if (fsgSwitch.isChecked()) {
                                // Is ON
                                if (formDataInputObject.optString("ObjID", null) == null) {
                                    if (attribValue.length() > 0 && attribValue != null) {
                                        try {
                                            formDataInputObject.put("ObjData", attribValue);
                                        } catch (JSONException e) { }
                                    } else {
                                        try {
                                            formDataInputObject.put("ObjData", "YES");
                                        } catch (JSONException e) { }
                                    }
                                    try {
                                        formDataInputObject.put("ObjID", ObjGuid);
                                    } catch (JSONException e) { }
                                    formDataInputArray.put(formDataInputObject);
                                }
                                else {
                                    if (attribValue.length() > 0 && attribValue != null) {
                                        try {
                                            formDataInputObject.put("ObjData", attribValue);
                                        } catch (JSONException e) { }
                                    } else {
                                        try {
                                            formDataInputObject.put("ObjData", "YES");
                                        } catch (JSONException e) { }
                                    }
                                    try {
                                        formDataInputObject.put("ObjID", ObjGuid);
                                    } catch (JSONException e) { }
                                }
                            } else {
                                // Is OFF
                                if (formDataInputObject.optString("ObjID", null) == null) {
                                    try {
                                        formDataInputObject.put("ObjData", "NO");
                                    } catch (JSONException e) { }
                                    try {
                                        formDataInputObject.put("ObjID", ObjGuid);
                                    } catch (JSONException e) { }
                                    formDataInputArray.put(formDataInputObject);
                                } else {
                                    try {
                                        formDataInputObject.put("ObjData", "NO");
                                    } catch (JSONException e) { }
                                    try {
                                        formDataInputObject.put("ObjID", ObjGuid);
                                    } catch (JSONException e) { }
                                }
                            }
                        }
                        // Only the answers are pushed to the adapter; the list is not refreshed
                        // here.
                        formViewControllerAdapter.setFormDataInputArray(formDataInputArray);
                    }
                },
                new formButtonPressed() {
                    public void formButtonPressed(View sender) {
                    }
                },
                new unlockSignatureButtonPressed() {
                    // Undoes a signature: clears the signer entry and removes the answers of
                    // sub-objects 6, 2 and 4, so whatIsLocked finds no signature and unlocks the
                    // rows above.
                    public void unlockSignatureButtonPressed(View sender) {
                        Button buttonPressed = (Button) sender;
                        int row = Integer.parseInt(buttonPressed.getTag().toString()) - 1; // Remember 1 is initially zero, so -1

                        JSONObject cellObject = jsonFormObjectArray.optJSONObject(row);
                        Integer objType = cellObject.optInt("ObjType");
                        String cellObjectGUID = cellObject.optString("ObjGuid");

                        JSONObject getObject624 = null;
                        JSONObject getObject616 = null;
                        JSONObject getObject602 = null;
                        // For a type 8 row only getObject616 is set and the other two stay null,
                        // so the guard below skips the removals and only the lock recalculation
                        // runs.
                        if (objType != 8) {
                            JSONArray getObject = cellObject.optJSONArray("Objects");
                            Integer cellPos = 0;
                            while (cellPos < getObject.length()) {
                                JSONObject currentObject = getObject.optJSONObject(cellPos);
                                Integer objOrderID = currentObject.optInt("ObjOrderID");
                                int cellNumber = objOrderID;
                                if (cellNumber == 6) {
                                    getObject616 = currentObject;
                                }
                                if (cellNumber == 2) {
                                    getObject602 = currentObject;
                                }
                                if (cellNumber == 4) {
                                    getObject624 = currentObject;
                                }
                                cellPos++;
                            }
                        }
                        else {
                            getObject616 = cellObject;
                            getObject624 = null;
                            getObject602 = null;
                        }

                        String cellObject616GUID = getObject616.optString("ObjGuid");
                        String cellObject602GUID = getObject602 == null ? null : getObject602.optString("ObjGuid");
                        String cellObject624GUID = getObject624 == null ? null : getObject624.optString("ObjGuid");

                        if (cellObject624GUID != null &&  ! cellObject624GUID.equalsIgnoreCase("") && cellObject602GUID != null
                                    && ! cellObject602GUID.equalsIgnoreCase("") && cellObject616GUID != null
                                    && ! cellObject616GUID.equalsIgnoreCase("")) {
                            // Clear the stored extra data of this cell
                            formExtraDictionary.remove(cellObjectGUID);

                            JSONObject getObject620_object = new JSONObject();
                            JSONObject getObject601_object = new JSONObject();
                            JSONObject getObject615_object = new JSONObject();

                            JSONObject tempObject;
                            String objIdString = "";

                            Integer cellPos = 0;
                            // One pass finds the current entries for all three GUIDs.
                            while (cellPos < formDataInputArray.length()) {
                                tempObject = formDataInputArray.optJSONObject(cellPos);
                                objIdString = tempObject.optString("ObjID");

                                if (objIdString.equalsIgnoreCase(cellObject616GUID)) {
                                    getObject615_object = tempObject;
                                }
                                else if (objIdString.equalsIgnoreCase(cellObject602GUID)) {
                                    getObject601_object = tempObject;
                                }
                                else if (objIdString.equalsIgnoreCase(cellObject624GUID)) {
                                    getObject620_object = tempObject;
                                }

                                cellPos++;
                            }

                            // Each removal searches again by ObjID, since an earlier removal
                            // shifts later indexes; the last entry with that ObjID is the one
                            // removed.
                            String findIndex_object = getObject615_object.optString("ObjID", null);
                            if (findIndex_object != null) {
                                Integer indexToRemove = null;

                                Integer cellPos2 = 0;
                                String obj2ID = "";

                                while (cellPos2 < formDataInputArray.length()) {
                                    obj2ID = formDataInputArray.optJSONObject(cellPos2).optString("ObjID");

                                    if (obj2ID.equalsIgnoreCase(getObject615_object.optString("ObjID"))) {
                                        indexToRemove = cellPos2;
                                    }

                                    cellPos2++;
                                }

                                formDataInputArray.remove(indexToRemove);
                            }

                            findIndex_object = getObject601_object.optString("ObjID", null);
                            if (findIndex_object != null) {
                                Integer indexToRemove = null;

                                Integer cellPos2 = 0;
                                String obj2ID = "";

                                while (cellPos2 < formDataInputArray.length()) {
                                    obj2ID = formDataInputArray.optJSONObject(cellPos2).optString("ObjID");

                                    if (obj2ID.equalsIgnoreCase(getObject601_object.optString("ObjID"))) {
                                        indexToRemove = cellPos2;
                                    }

                                    cellPos2++;
                                }

                                formDataInputArray.remove(indexToRemove);
                            }

                            findIndex_object = getObject620_object.optString("ObjID", null);
                            if (findIndex_object != null) {
                                Integer indexToRemove = null;

                                Integer cellPos2 = 0;
                                String obj2ID = "";

                                while (cellPos2 < formDataInputArray.length()) {
                                    obj2ID = formDataInputArray.optJSONObject(cellPos2).optString("ObjID");

                                    if (obj2ID.equalsIgnoreCase(getObject620_object.optString("ObjID"))) {
                                        indexToRemove = cellPos2;
                                    }

                                    cellPos2++;
                                }

                                formDataInputArray.remove(indexToRemove);
                            }
                        }
                        // With the signature answer gone, whatIsLocked returns the rows above to
                        // unlocked and can make this row signable again.
                        whatIsLocked(jsonFormObjectArray, null);
                        formViewControllerAdapter.setFormDataInputArray(formDataInputArray);
                        formViewControllerAdapter.setLockArray(lockArray);
                        formViewControllerAdapter.setLockSignatureLocation(lockSignatureLocation);
                        formViewControllerAdapter.setFormExtraDictionary(formExtraDictionary);
                        formViewControllerAdapter.notifyDataSetChanged();
                    }
                },
                new textFieldDidChange() {
                    public void textFieldDidChange(View sender) {
                    }
                },
                new bigTextViewDidChange() {
                    public void bigTextViewDidChange(View sender) {
                    }
                },
                new textViewDidChange() {
                    public void textViewDidChange(View sender) {

                    }
                },
                new fullfillmentSignUpButtonPressed() {
                    public void fullfillmentSignUpButtonPressed(View sender) {
                        // Tag minus one gives the bucket row, which is sent whole as JSON text to
                        // the sign-up screen.
                        Integer row = Integer.parseInt(((Button) sender).getTag().toString()); // Remember 1 is initially zero, so -1
                        JSONObject rowCurrent = jsonFormObjectArray.optJSONObject(row - 1);

                        Intent intent = new Intent(getApplicationContext(), FullfillmentSignUpViewController.class);
                        intent.putExtra("ColorTheme", colorTheme);
                        String dictString = rowCurrent.toString();
                        intent.putExtra("BucketDictionary", dictString);
                        startActivity(intent);
                    }
                },
                new fullfillmentDeregisterButtonPressed() {
                    public void fullfillmentDeregisterButtonPressed(View sender) {
                        // Shows the overlay, then deletes one commitment and reloads on a worker
                        // thread.
                        formTableView.setVisibility(View.GONE);
                        loadingSpinner.setProgress(0);
                        loadingLabel.setText("Saving...Please Wait");
                        loadingLayout.setVisibility(View.VISIBLE);

                        warningClosingForm = false;
                        // The tag holds the commitment's CommitmentUniqueTag, not a row.
                        final Integer commitmentUniqueID = Integer.parseInt(((Button) sender).getTag().toString());

                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // Saves the answers first, because the reload replaces them with
                                // the stored record.
                                saveUserFormData();
                                JSONObject currentCommitment = null;

                                Integer cellPos = 0;
                                String currentCommitmentUniqueString;
                                // Finds the commitment whose tag equals the button's; tags are
                                // unique because loading numbers them one after another.
                                while (cellPos < fullfillmentCommitmentsMutableArray.length()) {
                                    JSONObject loopCommitment = fullfillmentCommitmentsMutableArray.optJSONObject(cellPos);
                                    currentCommitmentUniqueString = loopCommitment.optString("CommitmentUniqueTag");
                                    if (currentCommitmentUniqueString != null) {
                                        Integer currentCommitmentUnique = Integer.valueOf(loopCommitment.optInt("CommitmentUniqueTag"));
                                        if (currentCommitmentUnique.equals(commitmentUniqueID)) {
                                            //found match
                                            currentCommitment = loopCommitment;
                                        }
                                    }
                                    cellPos++;
                                }

                                //call the delete commitment API
                                if (currentCommitment.optString("CommitmentIDEnc") != null) {
                                    String getCommitmentIDEnc = currentCommitment.optString("CommitmentIDEnc");
                                    deletedCommitmentWithToken(tokenID, getCommitmentIDEnc);
                                }

                                // Reloads so the bucket rows show the freed place.
                                reloadFullfillmentForm();// update that json!
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void nothing) {
                                super.onPostExecute(nothing);
                                // The reload assigned new objects, so each field is passed to the
                                // adapter again.
                                formViewControllerAdapter.setJsonFormObjectArray(jsonFormObjectArray);
                                formViewControllerAdapter.setFormDataInputArray(formDataInputArray);
                                formViewControllerAdapter.setLockArray(lockArray);
                                formViewControllerAdapter.setRequiredFieldMutableDictionary(requiredFieldMutableDictionary);
                                formViewControllerAdapter.setIsRequiredFieldsFilledOut(isRequiredFieldsFilledOut);
                                formViewControllerAdapter.setIsPrintImagesMode(isPrintImagesMode);
                                formViewControllerAdapter.setFsgImageLoader(fsgImageLoader);
                                formViewControllerAdapter.setLockSignatureLocation(lockSignatureLocation);
                                formViewControllerAdapter.setFormExtraDictionary(formExtraDictionary);
                                formViewControllerAdapter.setUserIDEnc(userIDEnc);
                                formViewControllerAdapter.setIsReadOnlyNumber(isReadOnlyNumber);
                                formViewControllerAdapter.setFulfillmentDateColorBackgroundColorMutableArray(fulfillmentDateColorBackgroundColorMutableArray);
                                formViewControllerAdapter.notifyDataSetChanged();

                                formTableView.setVisibility(View.VISIBLE);
                                loadingSpinner.setProgress(100);
                                loadingLabel.setText("Saving...Please Wait");
                                loadingLayout.setVisibility(View.GONE);
                            }
                        }.execute();
                    }
                });
        // The same adapter object onCreate sets again; setting it here makes the list usable right
        // after initVariables.
        this.formTableView.setAdapter(formViewControllerAdapter);
        this.formTableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int row, long l) {
                // Dispatches by the row's ObjType. Each editor records the row and sub-object in
                // the two selected-cell fields before starting its activity, and the activity's
                // broadcast carries them back to broadcastReceiver.
                JSONObject cellObject = jsonFormObjectArray.optJSONObject(row);
                Integer cellType = cellObject.optInt("ObjType");

                switch (cellType) {
                    case 2:
                    case 14:
                    case 18:
                    case 21:
                    case 29:
                        // Locked rows, those above a signature or every row in read-only mode,
                        // ignore the press.
                        if (!lockArray.optBoolean(row)) {
                            textfieldPressed(row, cellType);
                        }
                        break;
                    case 10:
                        // Only the row whatIsLocked marked as signable opens the signature screen;
                        // other type 10 rows ignore the press.
                        if (signableObjectLocation != null && signableObjectLocation.intValue() == row) {
                            // Let's launch the signature view controller
                            // Let's bring in the data that we already have from the form
                            selectedCellIndexPath = row;
                            String ObjectGUID = null;
                            selectedCellPressedObjectNumber = 4; // 4 is the confirmation text view as it's a signable object
                            JSONArray getObject = cellObject.optJSONArray("Objects");
                            Integer cellPos = 0;
                            Integer cellType2;
                            JSONObject currentObject;
                            while (cellPos < getObject.length()) {
                                currentObject = getObject.optJSONObject(cellPos);
                                cellType2 = currentObject.optInt("ObjOrderID");
                                if (cellType2 == 4) {
                                    ObjectGUID = currentObject.optString("ObjGuid");
                                }
                                cellPos++;
                            }
                            // The signature itself is left out of the check, since it is what the
                            // user is about to add.
                            if (areAllRequiredFieldsBesidesSignatureCompletedWithGuid(ObjectGUID)) {
                                Intent intent = new Intent(getApplicationContext(), SignatureViewController.class);

                                // Tell the sig view controller where the data is coming from
                                intent.putExtra("IndexPathRemember", selectedCellIndexPath);
                                intent.putExtra("ColorTheme", colorTheme);
                                intent.putExtra("TokenID", tokenID);


                                JSONObject formDataInputObject = new JSONObject();
                                for (cellPos = 0; cellPos < formDataInputArray.length(); cellPos++) {
                                    currentObject = formDataInputArray.optJSONObject(cellPos);
                                    if (currentObject.optString("ObjID").equalsIgnoreCase(ObjectGUID)) {
                                        formDataInputObject = currentObject;
                                        break;
                                    }
                                }
                                // Existing signature data is sent along so the screen can start
                                // from it.
                                if (formDataInputObject.optString("ObjID", null) != null) {
                                    String compiledSignatureData = formDataInputObject.optString("ObjData");
                                    intent.putExtra("SigData", compiledSignatureData);
                                }
                                startActivity(intent);
                            } else {
                                // Missing required fields, let the user know
                                final AlertDialog alertDialog = new AlertDialog.Builder(FormViewController.this).create();
                                alertDialog.setTitle("Required Fields");
                                alertDialog.setMessage("Please fill in all required fields before signing the form.");

                                alertDialog.show();

                                // Mark the form as having missing required fields
                                isRequiredFieldsFilledOut = false;
                                formViewControllerAdapter.setIsRequiredFieldsFilledOut(isRequiredFieldsFilledOut);
                                formViewControllerAdapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    case 3:
                    case 42:
                        if (!lockArray.optBoolean(row)) {
                            dropdownPressed(row);
                        }
                        break;
                    case 11:
                        if (!lockArray.optBoolean(row)) {
                            selectedCellIndexPath = row;
                            // Date rows keep their value in sub-object 3.
                            selectedCellPressedObjectNumber = 3;

                            Intent intent = new Intent(getApplicationContext(), DateInputViewController.class);
                            // Tell the date view controller where the data is coming from
                            intent.putExtra("IndexPathRemember", selectedCellIndexPath);
                            intent.putExtra("ColorTheme", colorTheme);
                            intent.putExtra("SelectedCellPressedObjectNumber", selectedCellPressedObjectNumber);


                            JSONArray getObject = cellObject.optJSONArray("ObjAttributes");
                            Integer cellPos = 0;
                            Integer object15cellType;
                            JSONObject currentObject;

                            // Type 11 defaults DateOrTime to 1, and type 16 defaults it to 2. A
                            // type-9 attribute replaces this with its own number.
                            intent.putExtra("DateOrTime", 1);
                            while (cellPos < getObject.length()) {
                                currentObject = getObject.optJSONObject(cellPos);
                                object15cellType = Integer.valueOf(currentObject.optInt("AttribType"));
                                if (object15cellType == 9) {
                                    intent.putExtra("DateOrTime", currentObject.optInt("AttribValue", 1));
                                    break;
                                }
                                cellPos++;
                            }

                            getObject = cellObject.optJSONArray("Objects");
                            cellPos = 0;
                            String ObjectGUID = null;
                            while (cellPos < getObject.length()) {
                                currentObject = getObject.optJSONObject(cellPos);
                                object15cellType = Integer.valueOf(currentObject.optInt("ObjOrderID"));
                                if (object15cellType == 3) {
                                    ObjectGUID = currentObject.optString("ObjGuid");
                                }
                                cellPos++;
                            }

                            JSONObject formDataInputObject = new JSONObject();
                            for (cellPos = 0; cellPos < formDataInputArray.length(); cellPos++) {
                                currentObject = formDataInputArray.optJSONObject(cellPos);
                                if (currentObject.optString("ObjID").equalsIgnoreCase(ObjectGUID)) {
                                    formDataInputObject = currentObject;
                                    break;
                                }
                            }

                            // A stored value is Unix seconds as text, turned back into a Date for
                            // the picker.
                            if (formDataInputObject.optString("ObjData").length() > 0) {
                                String compiledDateData = formDataInputObject.optString("ObjData");
                                intent.putExtra("DatePrevious", deserializeJsonDateString10(compiledDateData));
                            }
                            startActivity(intent);
                        }
                        break;
                    case 16:
                        if (!lockArray.optBoolean(row)) {
                            selectedCellIndexPath = row;
                            selectedCellPressedObjectNumber = 3;

                            Intent intent = new Intent(getApplicationContext(), DateInputViewController.class);
                            // Tell the date view controller where the data is coming from
                            intent.putExtra("IndexPathRemember", selectedCellIndexPath);
                            intent.putExtra("ColorTheme", colorTheme);
                            intent.putExtra("SelectedCellPressedObjectNumber", selectedCellPressedObjectNumber);

                            intent.putExtra("DateOrTime", 2);
                            JSONArray getObject = cellObject.optJSONArray("ObjAttributes");
                            Integer cellPos = 0;
                            Integer object15cellType;
                            JSONObject currentObject;

                            while (cellPos < getObject.length()) {
                                currentObject = getObject.optJSONObject(cellPos);
                                object15cellType = Integer.valueOf(currentObject.optInt("AttribType"));
                                if (object15cellType == 9) {
                                    intent.putExtra("DateOrTime", currentObject.optInt("AttribValue", 2));
                                    break;
                                }
                                cellPos++;
                            }

                            getObject = cellObject.optJSONArray("Objects");
                            cellPos = 0;
                            String ObjectGUID = null;
                            while (cellPos < getObject.length()) {
                                currentObject = getObject.optJSONObject(cellPos);
                                object15cellType = Integer.valueOf(currentObject.optInt("ObjOrderID"));
                                if (object15cellType == 3) {
                                    ObjectGUID = currentObject.optString("ObjGuid");
                                }
                                cellPos++;
                            }

                            JSONObject formDataInputObject = new JSONObject();
                            for (cellPos = 0; cellPos < formDataInputArray.length(); cellPos++) {
                                currentObject = formDataInputArray.optJSONObject(cellPos);
                                if (currentObject.optString("ObjID").equalsIgnoreCase(ObjectGUID)) {
                                    formDataInputObject = currentObject;
                                    break;
                                }
                            }

                            if (formDataInputObject.optString("ObjData").length() > 0) {
                                String compiledDateData = formDataInputObject.optString("ObjData");
                                intent.putExtra("DatePrevious", deserializeJsonDateString10(compiledDateData));
                            }
                            startActivity(intent);
                        }
                        break;
                    case 37:
                        // The total row's press runs the payment or submit step.
                        shoppingCartTotalPressed(row);
                        break;
                    case 24: {
                        // Attachment rows: attribute 21 of sub-object 6 holds the attachment GUID;
                        // an empty value opens nothing.
                        selectedCellIndexPath = row;
                        selectedCellPressedObjectNumber = 6;

                        Intent attachmentActivity = new Intent(getApplicationContext(), AttachmentViewController.class);
                        JSONArray getCellObjects = cellObject.optJSONArray("Objects");
                        JSONObject currentObject;
                        Integer object15cellType;
                        JSONArray getObjects = null;
                        for (Integer i = 0; i < getCellObjects.length(); i++) {
                            currentObject = getCellObjects.optJSONObject(i);
                            object15cellType = Integer.valueOf(currentObject.optInt("ObjOrderID"));
                            if (object15cellType == 6) {
                                getObjects = currentObject.optJSONArray("ObjAttributes");
                            }
                        }
                        JSONObject objAttributes = new JSONObject();
                        for (Integer i = 0; i < getObjects.length(); i++) {
                            currentObject = getObjects.optJSONObject(i);
                            object15cellType = Integer.valueOf(currentObject.optInt("AttribType"));
                            if (object15cellType == 21) {
                                objAttributes = currentObject;
                                break;
                            }
                        }
                        String value = objAttributes.optString("AttribValue");
                        if (value.length() > 0 && value != null) {
                            attachmentActivity.putExtra("ColorTheme", colorTheme);
                            attachmentActivity.putExtra("TokenID", tokenID);
                            attachmentActivity.putExtra("AttachmentGUID", value);
                            attachmentActivity.putExtra("LinkTitleString", "");
                            attachmentActivity.putExtra("LinkSummaryTextString", "");
                            startActivity(attachmentActivity);
                        }
                        break;
                    }
                    case 25: {
                        // Link rows: attribute 23 of sub-object 6 holds the address; an empty
                        // value opens nothing.
                        selectedCellIndexPath = row;
                        selectedCellPressedObjectNumber = 6;

                        Intent linkPostActivity = new Intent(getApplicationContext(), LinkPostViewController.class);
                        JSONArray getCellObjects = cellObject.optJSONArray("Objects");
                        JSONObject currentObject;
                        Integer object15cellType;
                        JSONArray getObjects = null;
                        for (Integer i = 0; i < getCellObjects.length(); i++) {
                            currentObject = getCellObjects.optJSONObject(i);
                            object15cellType = Integer.valueOf(currentObject.optInt("ObjOrderID"));
                            if (object15cellType == 6) {
                                getObjects = currentObject.optJSONArray("ObjAttributes");
                            }
                        }
                        JSONObject objAttributes = new JSONObject();
                        for (Integer i = 0; i < getObjects.length(); i++) {
                            currentObject = getObjects.optJSONObject(i);
                            object15cellType = Integer.valueOf(currentObject.optInt("AttribType"));
                            if (object15cellType == 23) {
                                objAttributes = currentObject;
                                break;
                            }
                        }
                        String value = objAttributes.optString("AttribValue");
                        if (value.length() > 0 && value != null) {
                            if (value.startsWith("www.")) {
                                value = "http://" + value;
                            }
                            // The UrlLink extra is added only when parsing works; LinkURLString
                            // always carries the text.
                            try {
                                URL linkURL = new URL(value);
                                linkPostActivity.putExtra("UrlLink", linkURL);
                            }
                            catch (Exception ex) {
                            }
                            linkPostActivity.putExtra("ColorTheme", colorTheme);
                            linkPostActivity.putExtra("LinkURLString", value);
                            linkPostActivity.putExtra("LinkTitleString", "Link");
                            linkPostActivity.putExtra("LinkSummaryTextString", "");
                            startActivity(linkPostActivity);
                        }
                        break;
                    }
                    case 31: {
                        // Same as type 24, but the attachment GUID is read from sub-object 9.
                        selectedCellIndexPath = row;
                        selectedCellPressedObjectNumber = 9;

                        Intent attachmentActivity = new Intent(getApplicationContext(), AttachmentViewController.class);
                        JSONArray getCellObjects = cellObject.optJSONArray("Objects");
                        JSONObject currentObject;
                        Integer object15cellType;
                        JSONArray getObjects = null;
                        for (Integer i = 0; i < getCellObjects.length(); i++) {
                            currentObject = getCellObjects.optJSONObject(i);
                            object15cellType = Integer.valueOf(currentObject.optInt("ObjOrderID"));
                            if (object15cellType == 9) {
                                getObjects = currentObject.optJSONArray("ObjAttributes");
                            }
                        }
                        JSONObject objAttributes = new JSONObject();
                        for (Integer i = 0; i < getObjects.length(); i++) {
                            currentObject = getObjects.optJSONObject(i);
                            object15cellType = Integer.valueOf(currentObject.optInt("AttribType"));
                            if (object15cellType == 21) {
                                objAttributes = currentObject;
                                break;
                            }
                        }
                        String value = objAttributes.optString("AttribValue");
                        if (value.length() > 0 && value != null) {
                            attachmentActivity.putExtra("ColorTheme", colorTheme);
                            attachmentActivity.putExtra("TokenID", tokenID);
                            attachmentActivity.putExtra("AttachmentGUID", value);
                            attachmentActivity.putExtra("LinkTitleString", "");
                            attachmentActivity.putExtra("LinkSummaryTextString", "");
                            startActivity(attachmentActivity);
                        }
                        break;
                    }
                    case 32: {
                        // Same as type 25, but the address is read from sub-object 9.
                        selectedCellIndexPath = row;
                        selectedCellPressedObjectNumber = 9;

                        Intent linkPostActivity = new Intent(getApplicationContext(), LinkPostViewController.class);
                        JSONArray getCellObjects = cellObject.optJSONArray("Objects");
                        JSONObject currentObject;
                        Integer object15cellType;
                        JSONArray getObjects = null;
                        for (Integer i = 0; i < getCellObjects.length(); i++) {
                            currentObject = getCellObjects.optJSONObject(i);
                            object15cellType = Integer.valueOf(currentObject.optInt("ObjOrderID"));
                            if (object15cellType == 9) {
                                getObjects = currentObject.optJSONArray("ObjAttributes");
                            }
                        }
                        JSONObject objAttributes = new JSONObject();
                        for (Integer i = 0; i < getObjects.length(); i++) {
                            currentObject = getObjects.optJSONObject(i);
                            object15cellType = Integer.valueOf(currentObject.optInt("AttribType"));
                            if (object15cellType == 23) {
                                objAttributes = currentObject;
                                break;
                            }
                        }
                        String value = objAttributes.optString("AttribValue");
                        if (value.length() > 0 && value != null) {
                            if (value.startsWith("www.")) {
                                value = "http://" + value;
                            }
                            try {
                                URL linkURL = new URL(value);
                                linkPostActivity.putExtra("UrlLink", linkURL);
                            }
                            catch (Exception ex) {
                            }
                            linkPostActivity.putExtra("ColorTheme", colorTheme);
                            linkPostActivity.putExtra("LinkURLString", value);
                            linkPostActivity.putExtra("LinkTitleString", "Link");
                            linkPostActivity.putExtra("LinkSummaryTextString", "");
                            startActivity(linkPostActivity);
                        }
                        break;
                    }
                    case 33:
                        if (!lockArray.optBoolean(row)) {
                            // Cart item rows open the item picker unless locked.
                            dropdownShoppingCartPressed(row);
                        }
                        break;

                    default:
                        break;
                }
            }
        });

    }

    @Override
    public void onConfigurationChanged(Configuration theNewConfig) {
        super.onConfigurationChanged(theNewConfig);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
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

        // The same orientation rule as onConfigurationChanged, applied at start.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Must come before setContentView, since a window feature cannot be requested once content
        // exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.form_view_controller);

        // Touches outside the window do not close it.
        this.setFinishOnTouchOutside(false);

        // Full window where portrait_only is set; elsewhere the width wraps the content.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            this.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        //Grab incoming
        Intent incomingIntent = getIntent();
        colorTheme = incomingIntent.getIntExtra("ColorTheme", 0);
        // 0, the default when the extra is absent, becomes null, meaning the form can be edited.
        isReadOnlyNumber = incomingIntent.getIntExtra("IsReadOnlyNumber", 0);
        if (isReadOnlyNumber == 0) {
            isReadOnlyNumber = null;
        }
        tokenID = incomingIntent.getStringExtra("TokenID");
        titleString = incomingIntent.getStringExtra("TitleString");
        processRecNumEnc = incomingIntent.getStringExtra("ProcessRecNumEnc");
        processIDEnc = incomingIntent.getStringExtra("ProcessIDEnc");
        canCreateFreshRecord = incomingIntent.getBooleanExtra("CanCreateFreshRecord", false);
        // Null when the extra is absent; then no submitted date is shown.
        submittedDate = (Date) incomingIntent.getSerializableExtra("SubmittedDate");

        // initViews first, because initVariables builds the adapter with formTableView.
        initViews();
        initVariables();

        // Registered before loading starts, so the helper screens can report back at any time.
        setupLocalBroadcasts();

        closeToolbar.setBackgroundColor(colorTheme);
        buttonToolbar.setBackgroundColor(Color.parseColor("#F5F5F5"));
        readOnlyToolbar.setBackgroundColor(Color.parseColor("#F5F5F5"));

        // Read before any load; a non-empty value disables saving.
        if (nextOwnerIDEnc != null) {
            if (nextOwnerIDEnc.length() > 0) {
                isContactStaff = true;
            }
        }
        if (isContactStaff) {
            saveProgressBarButton.setEnabled(false);
        }

        // The title is set only when no fresh record can be created.
        if (titleString != null) {
            if (!canCreateFreshRecord) {
                titleLabel.setText(titleString);
            }
        }

        formTableView.setVisibility(View.GONE);
        formTableView.setAdapter(formViewControllerAdapter);

        // Starts loading on a worker thread. onPostExecute is posted to the main thread, so it
        // cannot run before the overlay lines below have run.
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
     * Registers the same receiver once for each of the 15 actions; destroyLocalBroadcasts removes
     * all of them with one call.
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

    public void destroyLocalBroadcasts() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                broadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the activity goes away, so no broadcast reaches a destroyed activity.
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
        // On success the finished callback stores the new record number in processRecNumEnc and
        // starts ViewDidLoadAsync again.
        ServiceData serviceData = new ServiceData();
        serviceData.eventHandler = this;
        try {
            serviceData.GetFreshUnroutedByUserIdAndProcessAsync(tokenID, processIDEnc);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void closeBarButtonPressed(View view) {
        // With answers present and unsaved edits, the first press only warns and clears the flag,
        // so a second press closes.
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
                    // After a confirmation, listeners of Delegate_MySubmittedFormsDelegateMethod
                    // are told before the activity finishes.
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
     * Adds default answers for checkbox rows (type 5) that have none yet: sub-object 7 is the box,
     * attribute 24 says whether it starts checked and attribute 8 gives the checked value.
     * Existing answers are left alone, so saved choices win over the defaults.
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

                // The row must have a sub-object 7, since optString is called on it without a null
                // check.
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
                        // optInt gives 0 when the attribute is missing, so such a box counts as
                        // unchecked and gets "NO".
                        Integer isChecked = booleanAttribJSONObj.optInt("AttribValue");

                        JSONObject dataObj = new JSONObject();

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
                            if (isChecked == 1) {
                                //is checked
                                String val = dataObj.optString("ObjID", null);
                                if (val == null) {
                                    //We are good to add!
                                    //Check to see if we have required attr value
                                    int attribValStr = attribValue.length();
                                    // A checked box stores attribute 8's value or, when that is
                                    // empty, "YES".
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
     * Compares year and day of year in the default time zone, so two times on the same calendar
     * day count as the same day.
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
     * Collects cart item (33) and cart total (37) rows in form order; the array holds the same
     * objects, so later changes to them show in jsonFormObjectArray too.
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
     * Walks the cart rows in order, summing each item row's line total (sub-object 12) and writing
     * the running sum into each total row's sub-object 3 with two decimals. A total row counts
     * only items above it: for rows item "13.50", total, item "2.00" the total gets "13.50"; with
     * both items above it, "15.50".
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

                                // No earlier answer means a new entry is appended; otherwise the
                                // sum overwrites the old one.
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
        // Pushes the answers and refreshes once, after every total row has been written.
        this.formViewControllerAdapter.setFormDataInputArray(this.formDataInputArray);
        this.formViewControllerAdapter.notifyDataSetChanged();
    }

    /**
     * Prefixes "$ " unless the text already contains "$ " anywhere, e.g. "5.00" becomes "$ 5.00"
     * and "$ 5.00" stays as it is.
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
     * Opens the cart item picker for a type 33 row. Sub-object 3 is the item, 10 the quantity, 11
     * the price and 12 the line total; attribute 25 of the item holds the choices as XML-escaped
     * JSON array text. Nothing opens when that attribute is missing, empty, "-1" or not a JSON
     * array.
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
                launchIntent.putExtra("IndexPathRemember", this.selectedCellIndexPath);
                launchIntent.putExtra("ColorTheme", this.colorTheme);
                launchIntent.putExtra("ShoppingCartHeader", "Select");
                launchIntent.putExtra("ShoppingCartListMutableArray", responseArray.toString());

                //Being passing collection objet GUIDs over to shopping cart
                String selectedItemGUID = shoppingCartItemSelectObject.optString("ObjGuid");
                // The quantity, price and line-total sub-objects must exist, since optString is
                // called on each without a null check.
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

                // Current values are sent so the picker can start from them; a missing answer
                // sends no extra.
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
     * Reads 13 digits of milliseconds after "(" as a Date, e.g. "/Date(1234567890123)/" gives
     * 1234567890123 ms. Without "(", indexOf gives -1 and the first 13 characters are read; fewer
     * than 13 characters there throw.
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
     * Reads stored Unix seconds. Shorter text is zero-padded after any minus sign to 10
     * characters, then the first 10 are parsed and multiplied by 1000. E.g. "12345" gives
     * "0000012345", so 12345000 ms; "-500" gives "-000000500", so -500000 ms; a 13-digit value is
     * cut to its first 10 digits, so milliseconds become seconds.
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

        long l = Integer.parseInt(newString.substring(0, 10)) * 1000L;
        Date d = new Date(l);
        return d;
    }

    /**
     * Opens the dropdown for a type 3 or 42 row: attribute 25 of sub-object 3 holds the choices as
     * XML-escaped JSON array text. The result broadcast reads selectedCellIndexPath and
     * selectedCellPressedObjectNumber, both set here.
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

        // Without an attribute 25 nothing opens; an empty or unparseable list also opens nothing.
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
                // The previous pick is sent only when an answer exists for the sub-object.
                String objIDcheck = theSelectedDropDownPreviousObj.optString("ObjID", null);
                if (objIDcheck != null) {
                    String str = theSelectedDropDownPreviousObj.optString("ObjData");
                    launchIntent.putExtra("SelectedDropDownPrevious", str);
                }

                startActivity(launchIntent);
            }


        }
    }

    /**
     * Payment or submit step for the total row at index whatToDo, run only when the form is
     * editable, no submit runs and every required field is answered. It marks the first process
     * button as pressed, saves, then either opens the payment screen or, for a zero total, warns
     * once and submits on the next press. The auto-submit check at the end runs whatever the
     * guards decided.
     */
    public void shoppingCartTotalPressed(Integer whatToDo){

        if (isReadOnlyNumber == null){
            if (isSaving == false){
                if (areAllRequiredFieldsCompleted() == true){
                    String isProcessingButtonObjID = "";

                    // When cart rows exist, formBarButton1's tag is 1, so this reads
                    // processButtonMutableArray entry 0.
                    Integer buttonNum = ((Integer)formBarButton1.getTag()).intValue() - 1;
                    JSONObject tempPObject = processButtonMutableArray.optJSONObject(buttonNum);
                    isProcessingButtonObjID = tempPObject.optString("ObjID");

                    JSONObject tempObject = new JSONObject();
                    try {
                        tempObject.put("ObjData", "true");
                    }
                    catch (JSONException exception) {
                    }
                    try {
                        tempObject.put("ObjID", isProcessingButtonObjID);
                    }
                    catch (JSONException exception) {
                    }

                    // Removes every earlier entry for this button. Indexes are collected first,
                    // then each removal subtracts how many came before it, e.g. indexes 2 and 5
                    // remove index 2 and then index 4.
                    JSONArray deleteIndexArray = new JSONArray();
                    for (int i = 0; i < formDataInputArray.length();i++){
                        JSONObject tempObject2 = formDataInputArray.optJSONObject(i);
                        String tempObjIDLocal2 = tempObject2.optString("ObjID");

                        if (tempObjIDLocal2.equalsIgnoreCase(isProcessingButtonObjID) == true){
                            deleteIndexArray.put(i);
                        }
                    }

                    // each removal shifts the later indexes down by one
                    for (int j = 0; j < deleteIndexArray.length(); j++) {
                        int deleteIndex = deleteIndexArray.optInt(j);
                        if (deleteIndex - j < 0) continue;
                        formDataInputArray.remove(deleteIndex - j);
                    }

                    // The button's "true" answer is appended last, so the save below includes it.
                    formDataInputArray.put(tempObject);

                    formViewControllerAdapter.setFormDataInputArray(formDataInputArray);

                    formTableView.setVisibility(View.GONE); //hides table data

                    loadingSpinner.setProgress(0);
                    loadingLabel.setText("Saving...Please Wait");
                    loadingLayout.setVisibility(View.VISIBLE);

                    warningClosingForm = false;



                    // Saves with the button answer included; no dialog appears, since the view is
                    // null.
                    saveButtonPressed(null);

                    selectedCellIndexPath = whatToDo;
                    selectedCellPressedObjectNumber = 37;

                    JSONObject tempPObject2 = jsonFormObjectArray.optJSONObject(selectedCellIndexPath);
                    Integer ObjOrderID = 0;
                    Integer ObjTypeID = Integer.valueOf(tempPObject2.optInt("ObjType"));


                    JSONArray tempPArray = tempPObject2.optJSONArray("Objects");

                    JSONObject tempPObject2For3 = null;

                    // Sub-object 3 holds the cart total that updateShoppingCartSubtotals writes.
                    for (int i = 0; i < tempPArray.length(); i++){
                        JSONObject tempObject22 = tempPArray.optJSONObject(i);
                        Integer AttribTypeID = Integer.valueOf(tempObject22.optInt("ObjOrderID"));
                        if (AttribTypeID == 3){
                            tempPObject2For3 = tempObject22;

                        }
                        ObjOrderID++;
                    }


                    tempPArray = tempPObject2.optJSONArray("ObjAttributes");

                    JSONObject tempPObject2For29 = null;
                    JSONObject tempPObject2For30 = null;
                    JSONObject tempPObject2For31 = null;

                    // Attribute 29 is the pay type, 30 the business email and 31 the item
                    // description; without a pay type attribute nothing further happens.
                    for (int i = 0; i < tempPArray.length(); i++){
                        JSONObject tempObject22 = tempPArray.optJSONObject(i);
                        Integer AttribType = Integer.valueOf(tempObject22.optInt("AttribType"));


                        switch (AttribType) {
                            case 30: {
                                tempPObject2For30 = tempObject22;
                                break;
                            }
                            case 29: {
                                tempPObject2For29 = tempObject22;
                                break;
                            }
                            case 31: {
                                tempPObject2For31 = tempObject22;
                                break;
                            }
                        }
                    }




                    if (tempPObject2For29 != null){
                        String payType = tempPObject2For29.optString("AttribValue");
                        String businessEmail = tempPObject2For30.optString("AttribValue");
                        String description = tempPObject2For31.optString("AttribValue");

                        // An empty pay type also stops here, after the save has already started.
                        if (payType.length() > 0) {

                        final Intent intent = new Intent(this, ShoppingCartTotalViewController.class); //intent is where to go to

                        intent.putExtra("IndexPathRemember", whatToDo);
                        intent.putExtra("ColorTheme", colorTheme);

                        intent.putExtra("ShoppingCartTotalHeader","Select Payment Option");

                        intent.putExtra("ConfigPayType",payType);
                        intent.putExtra("ConfigPayBusinessEmail",businessEmail);
                        intent.putExtra("ConfigItemNameDescription",description);

                        intent.putExtra("TokenID",tokenID);

                        String totalGUID = tempPObject2.optString("ObjGuid");
                        String originalGUIDInput = tempPObject2For3.optString("ObjGuid");

                        JSONObject tempPObject3 = new JSONObject();
                        JSONObject tempPObject4 = new JSONObject();

                        for (int a = 0; a < formDataInputArray.length(); a++){
                            JSONObject tempPObject22 = formDataInputArray.optJSONObject(a);
                            String tempObjIDLocal2 = tempPObject22.optString("ObjID");

                            if (tempObjIDLocal2.equalsIgnoreCase(totalGUID) == true){
                                tempPObject3 = tempPObject22;
                            }
                            else if (tempObjIDLocal2.equalsIgnoreCase(originalGUIDInput) == true){

                                tempPObject4 = tempPObject22;
                            }

                        }

                        // The chosen payment option is stored under the row's own GUID by the
                        // payment broadcast handler, so it comes back as the starting choice.
                        if (tempPObject3.optString("ObjID",null) != null){
                            intent.putExtra("OriginalPaymentOption",tempPObject3.optString("ObjData"));
                        }
                        if (tempPObject4.optString("ObjID",null) != null){
                            intent.putExtra("OriginalPaymentOptionDescription",tempPObject4.optString("ObjData"));
                        }


                        // An empty or zero total skips payment, e.g. "0.00" parses to 0. The first
                        // time shows the warning; later presses set the auto-submit flag, which
                        // the check at the end acts on.
                        if ((tempPObject4.optString("ObjData","").length() == 0) || (Double.parseDouble(tempPObject4.optString("ObjData"))) == 0){

                            if (shouldSubmitZeroPaymentWarning == true) {
                                AlertDialog alertDialog2 = new AlertDialog.Builder(
                                        this).create();

                                // Setting Dialog Title
                                alertDialog2.setTitle("Total is $0");

                                // Setting Dialog Message
                                alertDialog2
                                        .setMessage("Is this amount correct?  Pressing the Pay / Submit Now button again will submit the form.");

                                // Showing Alert Message
                                alertDialog2.show();

                                shouldSubmitZeroPaymentWarning = false;
                            }
                            else {
                                shouldAutosubmitAtNextChance = true;

                            }
                        }
                        else {
                            startActivity(intent);
                        }

                        }


                    }


                }
                else {
                    // Failed check: the adapter gets the false flag and the list is refreshed.
                    isRequiredFieldsFilledOut = false;

                    AlertDialog alertDialog = new AlertDialog.Builder(
                            this).create();

                    // Setting Dialog Title
                    alertDialog.setTitle("Required Fields");

                    // Setting Dialog Message
                    alertDialog
                            .setMessage("Please fill in all required fields before paying.");

                    // Showing Alert Message
                    alertDialog.show();

                    formViewControllerAdapter.setFormDataInputArray(formDataInputArray);
                    formViewControllerAdapter.setIsRequiredFieldsFilledOut(isRequiredFieldsFilledOut);
                    formViewControllerAdapter.notifyDataSetChanged();
                }
            }


        }

        // Submits as if the first process button had been pressed, then clears the flag.
        if (shouldAutosubmitAtNextChance == true){
            formButtonAtTopPressed(formBarButton1);
            shouldAutosubmitAtNextChance = false;
        }
    }

    /**
     * True when every key of requiredFieldMutableDictionary has an answer with non-empty ObjData,
     * and it stops at the first miss. An empty dictionary gives null from names(), so the result
     * is then true. The result is also pushed to the adapter.
     */
    public Boolean areAllRequiredFieldsCompleted(){


        isRequiredFieldsFilledOut = true;


        JSONArray tempArray = new JSONArray();
        tempArray = requiredFieldMutableDictionary.names();

        if (tempArray != null) {

            for (int i = 0; i < tempArray.length();i++) {

                String tempString = tempArray.optString(i);


                JSONArray matchIfExistArray = new JSONArray();


                for (int j = 0; j < formDataInputArray.length();j++){
                    JSONObject tempObject = formDataInputArray.optJSONObject(j);

                    // A key matches when it equals the input's ObjID, ignoring case. Only the
                    // first match is checked below.
                    if (tempString.equalsIgnoreCase(tempObject.optString("ObjID"))){
                        matchIfExistArray.put(tempObject);

                    }

                }

                // A key with no answer at all fails the same way as one with empty ObjData.
                if (matchIfExistArray.length() > 0){
                    JSONObject tempObject =  matchIfExistArray.optJSONObject(0);
                    if (tempObject.optString("ObjData").length() <= 0){
                        isRequiredFieldsFilledOut = false;

                        break;

                    }

                }
                else {
                    isRequiredFieldsFilledOut = false;

                    break;

                }


            }
        }


        formViewControllerAdapter.setIsRequiredFieldsFilledOut(isRequiredFieldsFilledOut);


        return isRequiredFieldsFilledOut;
    }

    /**
     * Submits the form for the pressed process button. Guards: no submit running and every
     * required field answered. Sets isSaving, disables every button, stores the button's answer as
     * "true", saves, then submits the packet; isSaving is cleared once the reply is shown.
     */
    public void formButtonAtTopPressed(View tempView){



        if (isSaving == false) {

            if (areAllRequiredFieldsCompleted() == true) {

            isSaving = true;

            isRequiredFieldsFilledOut = true;

            saveProgressBarButton.setEnabled(false);

            formBarButton1.setEnabled(false);
            formBarButton2.setEnabled(false);
            formBarButton3.setEnabled(false);
            formBarButton4.setEnabled(false);

            Button tempButt = (Button) tempView;

                String isProcessingButtonObjID = "";

                // Tag minus one picks the process button entry, e.g. tag 3 reads entry 2.
                JSONObject tempPObject = processButtonMutableArray.optJSONObject(Integer.parseInt(tempButt.getTag().toString()) - 1);
                isProcessingButtonObjID = tempPObject.optString("ObjID");

                JSONObject tempObject = new JSONObject();
                try {
                    tempObject.put("ObjData", "true");
                } catch (JSONException exception) {
                }


                try {
                    tempObject.put("ObjID", isProcessingButtonObjID);
                } catch (JSONException exception) {
                }


            JSONArray deleteObjectArray = new JSONArray();
            Integer deleteObjectIndex = null;

            for (int i = 0; i < formDataInputArray.length(); i++) {
                JSONObject tempObject2 = formDataInputArray.optJSONObject(i);
                String tempObjIDLocal2 = tempObject2.optString("ObjID");

                if (tempObjIDLocal2.equalsIgnoreCase(isProcessingButtonObjID) == true) {
                    deleteObjectArray.put(tempObject2);
                    deleteObjectIndex = i;
                }
            }

            // Only the last earlier entry for this button is removed before the new one is
            // appended.
            if (deleteObjectIndex != null) {
                formDataInputArray.remove(deleteObjectIndex.intValue());
            }

            formDataInputArray.put(tempObject);


            formTableView.setVisibility(View.GONE); //hides table data

            loadingSpinner.setProgress(0);
            loadingLabel.setText("Saving...Please Wait");
            loadingLayout.setVisibility(View.VISIBLE);

            warningClosingForm = false;



            // AsyncTask.execute runs tasks one at a time on a serial executor, so the save queued
            // inside this task runs before the submit queued in its onPostExecute.
            AsyncTask<Void, Void, Void> DoAService1 = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {

                    saveButtonPressed(null);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    formTableView.setVisibility(View.GONE); //hides table data

                    loadingSpinner.setProgress(0);
                    loadingLabel.setText("Submitting...Please Wait");
                    loadingLayout.setVisibility(View.VISIBLE);


                    AsyncTask<Void, Void, Void> otherThread = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {

                            // Sends the loaded packet and replaces it with the reply; an empty
                            // object means failure.
                            wfPacketMutableDictionary = submitWFPacket();


                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);

                            loadingLayout.setVisibility(View.GONE);
                            loadingSpinner.setProgress(100);

                            formTableView.setVisibility(View.GONE); //hides table data
                            saveProgressBarButton.setEnabled(false);


                            // An empty reply, or one without ProcessResponse, shows "Error
                            // Submitting"; either way the acknowledgement panel replaces the list.
                            if (wfPacketMutableDictionary.length() > 0){

                                warningClosingForm = false;


                                String isOptionalReceipt = null;

                                isOptionalReceipt = wfPacketMutableDictionary.optString("ProcessResponse",null);


                                if (isOptionalReceipt != null) {


                                            createFreshRecordButton.setVisibility(View.GONE);



                                    JSONObject confirmationPage = new JSONObject();

                                    try {
                                        confirmationPage = new JSONObject(wfPacketMutableDictionary.optString("ProcessResponse", ""));
                                    } catch (JSONException exception) {
                                    }


                                    String x = confirmationPage.optString("AckImage",null);
                                    if (x != null) {



                                    // In print mode the image is fetched on the main thread;
                                    // otherwise the task below fetches it and sets it when done.
                                    if (isPrintImagesMode == true){

                                        File checkAgainstCachePath = fsgImageLoader.helpMeGetImageWithID(confirmationPage.optString("AckImage"));
                                        String pathToImage = checkAgainstCachePath.getPath();
                                        acknowledgementImageView.setImageURI(Uri.parse(pathToImage));


                                    }
                                    else {

                                        WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(acknowledgementImageView);


                                        final String tempAckImageGuid = confirmationPage.optString("AckImage","");

                                        AsyncTask<Void, Void, File> myTask = new AsyncTask<Void, Void, File>() {

                                            @Override
                                            protected File doInBackground(Void... v) {
                                                File checkAgainstCachePath = fsgImageLoader.helpMeGetImageWithID(tempAckImageGuid);

                                                return checkAgainstCachePath;
                                            }

                                            @Override
                                            protected void onPostExecute(File downloadedImageFileURL) {
                                                super.onPostExecute(downloadedImageFileURL);

                                                if (downloadedImageFileURL != null) {
                                                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                                                    bitmapOptions.inJustDecodeBounds = true;
                                                    BitmapFactory.decodeFile(downloadedImageFileURL.getAbsolutePath());

                                                    int imageHeight = bitmapOptions.outHeight;
                                                    int imageWidth = bitmapOptions.outWidth;
                                                    String imageType = bitmapOptions.outMimeType;


                                                    //weak reference so this task does not keep the image view alive
                                                    if (imageViewReference != null) {
                                                        ImageView imageView = imageViewReference.get();
                                                        //accessing the object
                                                        imageView.setImageURI(Uri.parse(downloadedImageFileURL.getPath()));//setting the image
                                                    }

                                                }
                                                else {
                                                    if (imageViewReference != null) {
                                                        ImageView imageView = imageViewReference.get();
                                                        //accessing the object
                                                        imageView.setImageResource(R.drawable.placeholder);//setting the image
                                                    }

                                                }


                                            }
                                        }.execute();
                                    }


                                    }

                                    if (confirmationPage.optString("AckMessage",null) != null) {

                                        acknowledgementLabel.setText(confirmationPage.optString("AckMessage",""));

                                    }

                                    // From now on closing notifies the submitted-forms listeners.
                                    didGetConfirmationPage = true;


                                }
                                else {
                                    acknowledgementLabel.setText("Error Submitting");

                                    acknowledgementImageView.setImageResource(0);

                                }
                            }
                            else {
                                acknowledgementLabel.setText("Error Submitting");

                                acknowledgementImageView.setImageResource(0);

                            }

                            acknowledgementImageView.setVisibility(View.VISIBLE);

                            acknowledgementLabel.setVisibility(View.VISIBLE);

                            acknowledgementLayout.setVisibility(View.VISIBLE);

                            printButton.setEnabled(false);

                            // Cleared for every outcome, so the form can be submitted again.
                            isSaving = false;
                        }

                    };

                    otherThread.execute();
                }
            };

                    DoAService1.execute();
                }
                else {

                AlertDialog alertDialog = new AlertDialog.Builder(
                        this).create();

                // Setting Dialog Title
                alertDialog.setTitle("Required Fields");

                // Setting Dialog Message
                alertDialog
                        .setMessage("Please fill in all required fields.");

                // Showing Alert Message
                alertDialog.show();

                    isRequiredFieldsFilledOut = false;

                    formViewControllerAdapter.setIsRequiredFieldsFilledOut(isRequiredFieldsFilledOut);
                    formViewControllerAdapter.setFormDataInputArray(formDataInputArray);
                    formViewControllerAdapter.notifyDataSetChanged();

            }

        }
    }


    /**
     * Sends the workflow packet XML-escaped and parses the unescaped reply. Any exception, or a
     * reply with no keys, gives an empty object, which callers treat as failure. It blocks, and
     * each caller runs it on a worker thread.
     */
    public JSONObject submitWFPacket(){

        ServiceData fsgService = new ServiceData();
        fsgService.eventHandler = this;

        try {
            String temp = fsgService.ProcessWFPacket(tokenID,stringByEscapingXML(wfPacketMutableDictionary.toString()));
            JSONObject tempObject = new JSONObject();
            tempObject = new JSONObject(stringByUnescapingXML(temp));
            if (tempObject.length() > 0){
                return tempObject;
            }
            else {
                return new JSONObject();
            }
        } catch (Exception e) {

        }

        return new JSONObject();
    }

    /**
     * Same as areAllRequiredFieldsCompleted, but the key equal to signatureObjGuid, ignoring case,
     * is skipped, so signing can start before the signature exists. The argument must not be null.
     */
    public Boolean areAllRequiredFieldsBesidesSignatureCompletedWithGuid(String signatureObjGuid){

        isRequiredFieldsFilledOut = true;


        JSONArray tempArray = new JSONArray();
        tempArray = requiredFieldMutableDictionary.names();

        if (tempArray != null) {

        for (int i = 0; i < tempArray.length();i++) {

            String tempString = tempArray.optString(i);
            if (signatureObjGuid.equalsIgnoreCase(tempString) == false) {
                JSONArray matchIfExistArray = new JSONArray();

                for (int j = 0; j < formDataInputArray.length();j++){
                    JSONObject tempObject = formDataInputArray.optJSONObject(j);

                    if (tempString.equalsIgnoreCase(tempObject.optString("ObjID"))){
                        matchIfExistArray.put(tempObject);

                    }

                }

                if (matchIfExistArray.length() > 0){
                    JSONObject tempObject =  matchIfExistArray.optJSONObject(0);
                    if (tempObject.optString("ObjData").length() <= 0){
                        isRequiredFieldsFilledOut = false;

                        break;

                    }

                }
                else {
                    isRequiredFieldsFilledOut = false;

                    break;

                }

            }

        }

        }



        formViewControllerAdapter.setIsRequiredFieldsFilledOut(isRequiredFieldsFilledOut);


        return isRequiredFieldsFilledOut;

    }

    public void addFormButtonsToTopWithProcessButtonMutableArray(JSONArray tempArray){

        Integer tag = 1;
        // Labels the process buttons from PanelData. With entries, the form starts marked as
        // unsaved, so closing warns once even without edits; with none, the save button is
        // disabled and blanked.
        if (tempArray != null && tempArray.length() > 0) {
            warningClosingForm = true;

        }
        else {

            saveProgressBarButton.setEnabled(false);
            String s = "";
            saveProgressBarButton.setText(s);
        }

        // When cart rows exist, up to four buttons get tags but stay blank and disabled, so
        // submitting runs through the total row.
        if (shoppingCartMutableArray.length() > 0){ //if has items
            tag = 1;

            for (int i = 0; i < tempArray.length();i++){
                JSONObject tempObject = tempArray.optJSONObject(i);

                switch (tag){

                    case 1: {

                        formBarButton1.setText("");
                        formBarButton1.setEnabled(false);

                        formBarButton1.setTag(tag);

                        tag++;
                        break;
                    }
                    case 2: {

                        formBarButton2.setText("");
                        formBarButton2.setEnabled(false);

                        formBarButton2.setTag(tag);

                        tag++;
                        break;
                    }
                    case 3: {

                        formBarButton3.setText("");
                        formBarButton3.setEnabled(false);

                        formBarButton3.setTag(tag);

                        tag++;
                        break;
                    }
                    case 4: {

                        formBarButton4.setText("");
                        formBarButton4.setEnabled(false);

                        formBarButton4.setTag(tag);

                        tag++;
                        break;
                    }
                }
            }



            tag++;
        }
        else {
            tag = 1;

            // Entries after the fourth get no button, since the switch has no case for a tag above
            // 4.
            for (int i = 0; i < tempArray.length();i++){
                JSONObject tempObject = tempArray.optJSONObject(i);

                switch (tag){

                    case 1: {

                        formBarButton1.setText(tempObject.optString("ObjDescription"));
                        formBarButton1.setEnabled(true);
                        formBarButton1.setVisibility(View.VISIBLE);


                        formBarButton1.setTag(tag);

                        tag++;
                        break;
                    }
                    case 2: {

                        formBarButton2.setText(tempObject.optString("ObjDescription"));
                        formBarButton2.setEnabled(true);
                        formBarButton2.setVisibility(View.VISIBLE);


                        formBarButton2.setTag(tag);

                        tag++;
                        break;
                    }
                    case 3: {

                        formBarButton3.setText(tempObject.optString("ObjDescription"));
                        formBarButton3.setVisibility(View.VISIBLE);
                        formBarButton3.setEnabled(true);

                        formBarButton3.setTag(tag);

                        tag++;
                        break;
                    }
                    case 4: {

                        formBarButton4.setText(tempObject.optString("ObjDescription"));
                        formBarButton4.setEnabled(true);
                        formBarButton4.setVisibility(View.VISIBLE);

                        formBarButton4.setTag(tag);

                        tag++;
                        break;
                    }
                }
            }



            tag++;
        }



    }



    /**
     * Fetches a cart by number and returns its JSON text, or "{}" when the number is null or not
     * an integer, the call throws, or the reply has no keys. It blocks, so callers use a worker
     * thread.
     */
    public String getShoppingCartWithToken(String tokenID, String shoppingCartNumber){


        String shoppingCartString = "";
        if (shoppingCartNumber != null){

            ServiceData fsgService = new ServiceData();
            fsgService.eventHandler = this;
            JSONObject cartData = new JSONObject();
            try {
                String temp = fsgService.GetShoppingCart(tokenID,Integer.parseInt(shoppingCartNumber),true);
                temp = stringByUnescapingXML(temp);

                try {

                    cartData = new JSONObject(temp);
                } catch (JSONException exception) {
                }

                if (cartData.length() > 0){

                    shoppingCartString = cartData.toString();

                }
                else {

                    shoppingCartString = new JSONObject().toString();

                }



            } catch (Exception e) {

                shoppingCartString = new JSONObject().toString();

            }






        }
        else {

            shoppingCartString = new JSONObject().toString();

        }

        return shoppingCartString;
    }

    /**
     * Saves on a worker thread when there are answers, then on the main thread broadcasts
     * Delegate_IsSavingUpdate with false, hides the overlay and clears the unsaved flag. A
     * non-null view shows a "Save Complete" dialog; the calls inside this class pass null.
     */
    public void saveButtonPressed(final View tempView) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                // With no answers nothing is sent, but the overlay is still hidden afterwards.
                if (formDataInputArray.length() > 0) {
                    updateDataWithToken(tokenID, formRecordID, formID, formDataInputArray.toString(), 0, formExtraDictionary.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);


                Intent delegateIsSavingIntent = new Intent("Delegate_IsSavingUpdate");
                delegateIsSavingIntent.putExtra("IsSaving", false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(delegateIsSavingIntent);

                loadingLayout.setVisibility(View.GONE);
                loadingSpinner.setProgress(100);
                formTableView.setVisibility(View.VISIBLE);

                warningClosingForm = false;

                if (tempView != null) {
                    //Show a popup to let them know they were successful submitting data
                    AlertDialog alertDialog = new AlertDialog.Builder(FormViewController.this).create();
                    alertDialog.setTitle("Save Complete");
                    alertDialog.setMessage("Form data has been saved successfully.");
                    alertDialog.show();
                }
            }
        }.execute();
    }

    /**
     * Blocking form of the save for worker threads; it sends the same payloads as
     * saveButtonPressed.
     */
    public void saveUserFormData() {
        if (formDataInputArray.length() > 0) {
            updateDataWithToken(tokenID, formRecordID, formID, packageFormDataIntoJSON(formDataInputArray) , 0, packageDataIntoJSON(formExtraDictionary));
        }
    }

    //Update Data
    public void updateDataWithToken(String token, String recordID, Integer formID, String dataInput, Integer formID2, String dataInput2) {
        // Both payloads are XML-escaped, and the second form ID is 0 in every call here.
        // Exceptions are dropped; on success the finished callback clears the unsaved flag.
        ServiceData serviceData = new ServiceData();
        serviceData.eventHandler = this;

        try {
            serviceData.UpdateFormDataRecordAsync(token, recordID, formID, true, formID2, true, stringByEscapingXML(dataInput), stringByEscapingXML(dataInput2));
        } catch (Exception e) {
        }
    }

    /**
     * Both serializers return plain toString output, the same text saveButtonPressed sends.
     */
    public String packageDataIntoJSON(JSONObject dataInput) {
        return dataInput.toString();
    }

    public String packageFormDataIntoJSON(JSONArray dataInput) {
        return dataInput.toString();
    }

    /**
     * Returns 1 on phone layouts when the image's width-to-height ratio is within 30% of the
     * view's, else 0. E.g. a 300×400 view (0.75) and a 600×900 image (0.667): |0.75 − 0.667| /
     * 0.75 ≈ 0.11, under 0.30, so 1 on a phone.
     */
    public int imageRatioTestingWithImageView(Integer imageViewWidth, Integer imageViewHeight, BitmapFactory.Options options) {
        Integer isPotentiallyUnscaleable = 0;
        Integer isLikelyUnscaleable = 0;
        Integer imageHeight = options.outHeight;
        Integer imageWidth = options.outWidth;
        Float imageViewRatio = 1f;
        Float imageRatio = 1f;

        try {
            imageViewRatio = imageViewWidth.floatValue() / imageViewHeight.floatValue();
        } catch (ArithmeticException e) {}
        try {
            imageRatio = imageWidth.floatValue() / imageHeight.floatValue();
        } catch (ArithmeticException e) {}

        Float percentagePadding = Math.abs((imageViewRatio.floatValue() - imageRatio.floatValue()) / imageViewRatio.floatValue());

        //Detect tablet or phone
        if (getResources().getBoolean(R.bool.phone_view)) {
            //Phone
            if (percentagePadding < 0.30f) {
                isPotentiallyUnscaleable = 1;
            }
        }

        return isPotentiallyUnscaleable;
    }

    /**
     * Fetches the read-only preview packet. Blocking; returns an empty object while isSaving, on
     * any exception, or when the reply has no keys. The record number comes from the
     * processRecNumEnc field, not from _recordID.
     */
    public JSONObject getPreviewWFPacket(String token, String _workFlowID, String _recordID, String _processID) {

        JSONObject previewPacketDict = new JSONObject();
        if (!isSaving) {
            String laIDToUse = "";
            if ((_processID != null) && (_processID.length() > 0)) {
                laIDToUse = _processID;
            }
            ServiceData serviceData = new ServiceData();
            serviceData.eventHandler = this;

            try {
                previewPacketDict = new JSONObject(serviceData.PreviewWFPacket(token, laIDToUse, processRecNumEnc));
                if (previewPacketDict.length() > 0) {
                    return previewPacketDict;
                } else {
                    return new JSONObject();
                }
            } catch (Exception e) {
                return new JSONObject();
            }
        } else {
            return new JSONObject();
        }
    }

    /**
     * Fetches the editable workflow packet for _recordID and, when it is non-empty, _processID.
     * Blocking; returns an empty object while isSaving, on any exception, or when the reply has no
     * keys, so callers test length() rather than null.
     */
    public JSONObject getWFPacket(String token, String _workFlowID, String _recordID, String _processID) {
        JSONObject autogeneratedDict = new JSONObject();
        if (!isSaving) {
            ServiceData serviceData = new ServiceData();
            serviceData.eventHandler = this;

            if (_processID != null && _processID.length() > 0) {
                try {
                    autogeneratedDict = new JSONObject(stringByUnescapingXML(serviceData.GetWFPacket(token, _processID, _recordID)));
                    if (autogeneratedDict.length() > 0) {
                        return autogeneratedDict;
                    } else {
                        return new JSONObject();
                    }
                } catch (Exception e) {
                    return new JSONObject();
                }
            } else {
                try {
                    autogeneratedDict = new JSONObject(stringByUnescapingXML(serviceData.GetWFPacket(token, "", _recordID)));
                    if (autogeneratedDict.length() > 0) {
                        return autogeneratedDict;
                    } else {
                        return new JSONObject();
                    }
                } catch (Exception e) {
                    return new JSONObject();
                }
            }
        } else {
            return new JSONObject();
        }
    }

    /**
     * Fetches the form definition as an array of row objects; empty on failure or an empty reply.
     */
    public JSONArray getFormToFillOut(String token, Integer formID) {
        ServiceData serviceData = new ServiceData();
        serviceData.eventHandler = this;

        try {
            JSONArray autogeneratedDict = new JSONArray(stringByUnescapingXML(serviceData.GetForm(token, formID, true)));
            if (autogeneratedDict.length() > 0) {
                return autogeneratedDict;
            } else {
                return new JSONArray();
            }
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    //Check the form for fullfillment objects and return a list of the objects detected
    public JSONArray checkFormForFullfillmentObjects() {
        // Collects type 28 rows; the array holds the same objects, which lets the splice find them
        // by reference.
        JSONArray filteredArray = new JSONArray();

        for (int i = 0; i < jsonFormObjectArray.length(); i++) {
            JSONObject tempDict = jsonFormObjectArray.optJSONObject(i);
            if (tempDict.optInt("ObjType") == 28) {
                filteredArray.put(tempDict);
            }
        }

        return filteredArray;
    }

    /**
     * Clears every collection, then loads the packet and everything keyed by it again. Blocking;
     * both callers run it on a worker thread and afterwards hand all fields to the adapter.
     */
    public void reloadFullfillmentForm() {
        wfPacketMutableDictionary = new JSONObject();
        formDataInputArray = new JSONArray();
        jsonFormObjectArray = new JSONArray();
        formExtraDictionary = new JSONObject();
        processButtonMutableArray = new JSONArray();
        requiredFieldMutableDictionary = new JSONObject();
        lockArray = new JSONArray();
        fullfillmentObjectMutableArray = new JSONArray();
        fullfillmentCommitmentsMutableArray = new JSONArray();
        fulfillmentDateColorBackgroundColorMutableArray = new JSONArray();

        if (isReadOnlyNumber != null) {
            wfPacketMutableDictionary = getPreviewWFPacket(tokenID, "", processRecNumEnc, processIDEnc);

            flagReloadFullfillmentFormTriggered();
        } else {
            wfPacketMutableDictionary = getWFPacket(tokenID, "", processRecNumEnc, processIDEnc);

            flagReloadFullfillmentFormTriggered();
        }

    }

    /**
     * Reload counterpart of ViewDidLoadAsync.doInBackground: reads FormID, FormRecordID and
     * PanelData from the packet, then fetches the user ID, extras, definition and saved answers in
     * that order, adds checkbox defaults, expands fulfillment buckets and recomputes locks and
     * required fields. PanelData replaces the buttons only when it is non-empty.
     */
    public void flagReloadFullfillmentFormTriggered() {
        if (wfPacketMutableDictionary != null) {

            formID = wfPacketMutableDictionary.optInt("FormID");
            formRecordID = wfPacketMutableDictionary.optString("FormRecordID");
            JSONArray tempArray = new JSONArray();
            try {
                tempArray = new JSONArray(wfPacketMutableDictionary.optString("PanelData"));
            } catch (JSONException e) {
            }
            if (tempArray.length() > 0) {
                processButtonMutableArray = tempArray;
            }


            String tempUserIDEnc = getUserIDEncForToken();
            userIDEnc = tempUserIDEnc;

            JSONObject tempFormExtra = getFormDataExtraWithToken(tokenID, formID, formRecordID);
            formExtraDictionary = tempFormExtra;


            JSONArray tempFormToFillOut = getFormToFillOut(tokenID, formID);
            jsonFormObjectArray = tempFormToFillOut;


            // The saved answers must be read before updateCheckboxValuesData, which adds defaults
            // only where no answer exists.
            JSONArray tempOpenForm = openExistingRecordWithToken(tokenID, formID, formRecordID);
            formDataInputArray = tempOpenForm;

            //Retreive and update fullfillment objects
            JSONArray fullfillmentObjectArray = checkFormForFullfillmentObjects();
            fullfillmentObjectMutableArray = fullfillmentObjectArray;

            //Check for shopping cart objects
            JSONArray shoppingCartObjectArray = checkFormForShoppingCartObjects();
            shoppingCartMutableArray = shoppingCartObjectArray;

            //Update checkbox values data
            updateCheckboxValuesData(jsonFormObjectArray);

            if (fullfillmentObjectMutableArray.length() > 0) {
                Integer uniqueTagNumber = 1;
                //Update Commitments Data For Each Bucket Within The Fullfillment Object
                for (int i = 0; i < fullfillmentObjectMutableArray.length(); i++) {
                    JSONObject tempFullfillmentDict = fullfillmentObjectMutableArray.optJSONObject(i);
                    JSONArray tempAttributeArray = tempFullfillmentDict.optJSONArray("ObjAttributes");

                    // AttribType 28 gives the bucket style, which picks the ObjType of the bucket
                    // rows: 1 gives 38, 2 or 5 gives 39, 3 gives 40, 4 or 6 to 11 gives 41; other
                    // values leave the bucket's own ObjType.
                    Integer bucketType = null;
                    for (int a = 0; a < tempAttributeArray.length(); a++) {
                        JSONObject tempAttributeDict = tempAttributeArray.optJSONObject(a);
                        Integer numberEight = tempAttributeDict.optInt("AttribType");
                        if (numberEight.intValue() == 28) {
                            bucketType = tempAttributeDict.optInt("AttribValue");
                        }
                    }

                    JSONArray tempBucketData = getBucketDataWithCommitmentsWithToken(tokenID, tempFullfillmentDict.optString("ObjGuid"));

                    for (int x = 0; x < tempBucketData.length(); x++) {
                        JSONObject tempBucketDict = tempBucketData.optJSONObject(x);

                        try {
                            // Each bucket is tagged with its parent's GUID.
                            tempBucketDict.put("FullfillmentObjGuid", tempFullfillmentDict.optString("ObjGuid"));
                        } catch (JSONException e) {
                        }

                        //ObjType Logic
                        switch (bucketType) {
                            case 1:
                                try {
                                    tempBucketDict.put("ObjType", 38);
                                } catch (JSONException e) {
                                }
                                break;
                            case 2:
                                try {
                                    tempBucketDict.put("ObjType", 39);
                                } catch (JSONException e) {
                                }
                                break;
                            case 5:
                                try {
                                    tempBucketDict.put("ObjType", 39);
                                } catch (JSONException e) {
                                }
                                break;
                            case 3:
                                try {
                                    tempBucketDict.put("ObjType", 40);
                                } catch (JSONException e) {
                                }
                                break;
                            case 4:
                                try {
                                    tempBucketDict.put("ObjType", 41);
                                } catch (JSONException e) {
                                }
                                break;
                            case 6: case 7: case 8: case 9: case 10: case 11:
                                try {
                                    tempBucketDict.put("ObjType", 41);
                                } catch (JSONException e) {
                                }
                                break;
                            default:
                                break;
                        }

                        JSONArray commitmentDataArray = tempBucketDict.optJSONArray("CommitmentList");

                        // Row height grows with the commitments: on a phone 117 plus 92 per
                        // commitment, on a tablet 100 plus 51, e.g. two commitments give 301 on a
                        // phone and 202 on a tablet. A bucket with none gets 117.
                        if (commitmentDataArray.length() > 0) {
                            Integer topCellHeight = 0;
                            if (getApplicationContext().getResources().getBoolean(R.bool.phone_view)) {
                                topCellHeight = 117;
                                Integer commitmentCellHeight = 92;
                                topCellHeight = topCellHeight + (commitmentDataArray.length() * commitmentCellHeight);
                            } else {
                                topCellHeight = 100;
                                Integer commitmentCellHeight = 51;
                                topCellHeight = topCellHeight + (commitmentDataArray.length() * commitmentCellHeight);
                            }
                            try {
                                tempBucketDict.put("ObjHeight", topCellHeight);
                            } catch (JSONException e) {
                            }

                            //Add a unique number to each commitment
                            for (int y = 0; y < commitmentDataArray.length(); y++) {
                                JSONObject commitmentDict = commitmentDataArray.optJSONObject(y);
                                try {
                                    commitmentDict.put("CommitmentUniqueTag", uniqueTagNumber);
                                } catch (JSONException e) {
                                }
                                // uniqueTagNumber runs across all buckets of all fulfillment rows,
                                // e.g. two commitments in one bucket and one in the next get 1, 2
                                // and 3.
                                fullfillmentCommitmentsMutableArray.put(commitmentDict);
                                uniqueTagNumber = uniqueTagNumber + 1;
                            }
                        } else {
                            try {
                                tempBucketDict.put("ObjHeight", 117);
                            } catch (JSONException e) {
                            }
                        }
                        try {
                            tempFullfillmentDict.put("BucketsArray", tempBucketData);
                        } catch (JSONException e) {
                        }
                    }
                }

                // Rebuilds the row list with each fulfillment row replaced by its buckets.
                // JSONObject does not override equals, so the match is by reference, and trueIndex
                // counts rows already placed so none is copied twice. For rows A, F, B with F
                // holding buckets b1 and b2: A is copied, F adds b1 and b2, B is copied, giving A,
                // b1, b2, B.
                JSONArray newFormArray = new JSONArray();
                Integer trueIndex = 0;

                for (int i = 0; i < fullfillmentObjectMutableArray.length(); i++) {
                    JSONObject tempBucketDictForFullfillment = fullfillmentObjectMutableArray.optJSONObject(i);
                    for (int b = 0; b < jsonFormObjectArray.length(); b++) {
                        JSONObject tempFormObject = jsonFormObjectArray.optJSONObject(b);
                        if (tempFormObject.equals(tempBucketDictForFullfillment)) {
                            //Grab Buckets From FullfillmentObject's Bucket Array
                            JSONArray tempBucketArray = tempBucketDictForFullfillment.optJSONArray("BucketsArray");
                            trueIndex = trueIndex + 1;
                            if (tempBucketArray != null) {
                                for (int t = 0; t < tempBucketArray.length(); t++) {
                                    JSONObject tempInnerBucket = tempBucketArray.optJSONObject(t);
                                    newFormArray.put(tempInnerBucket);
                                }
                            }

                            // Before the last fulfillment row the scan stops at its match, and the
                            // next pass copies the rows between the matches.
                            if (i + 1 < fullfillmentObjectMutableArray.length()) {
                                break;
                            }
                        } else {
                            if (b >= trueIndex) {
                                //Fill in the rest of the objects that are not supposed to be in the bucket objects
                                newFormArray.put(tempFormObject);
                                trueIndex = trueIndex + 1;
                            }
                        }
                    }
                }
                // An empty result keeps the original list.
                if (newFormArray.length() > 0) {
                    jsonFormObjectArray = newFormArray;
                }

                // Date banding: the first row is true, and the flag flips whenever a row and the
                // one before it both have DateStart on different days; rows without DateStart keep
                // the flag. For days 1, 1, 2, none, 3 the values are true, true, false, false,
                // false.
                Boolean shouldHighlight = true;
                for (int i = 0; i < jsonFormObjectArray.length(); i++) {
                    JSONObject tempObject = jsonFormObjectArray.optJSONObject(i);
                    JSONObject previousObject = null;
                    if ((i - 1) >= 0) {
                        previousObject = jsonFormObjectArray.optJSONObject(i - 1);
                    }

                    if (previousObject != null) {
                        if (tempObject.optString("DateStart").length() > 0 && previousObject.optString("DateStart").length() > 0) {
                            if (isSameDayWithDate1(deserializeJsonDateString13(tempObject.optString("DateStart")), deserializeJsonDateString13(previousObject.optString("DateStart"))) == false) {
                                //Different Day
                                if (deserializeJsonDateString13(previousObject.optString("DateStart")) == null) {
                                    shouldHighlight = true;
                                } else {
                                    if (shouldHighlight == true) {
                                        shouldHighlight = false;
                                    } else {
                                        shouldHighlight = true;
                                    }
                                }
                            }
                        }
                    } else {
                        shouldHighlight = true;
                    }

                    if (shouldHighlight) {
                        fulfillmentDateColorBackgroundColorMutableArray.put(true);
                    } else {
                        fulfillmentDateColorBackgroundColorMutableArray.put(false);
                    }
                }
            }

            //Read Only Form Preview
            if (isReadOnlyNumber != null) {
                // Read-only: every row is locked and the submit toolbar is swapped for the
                // read-only one.
                readOnlyLockEverything();
                readOnlyToolbar.setVisibility(View.VISIBLE);
                buttonToolbar.setVisibility(View.GONE);
                if (submittedDate != null) {
                    // The pattern gives month/day/year and a 12-hour time.
                    String dateToDisplay = new SimpleDateFormat("MM/dd/yyyy h:mm a").format(submittedDate);
                    readOnlyLabel.setText("Submitted on " + dateToDisplay);
                }
            } else {
                // Editable forms get locks from the signatures already stored; required fields are
                // computed only for them.
                whatIsLocked(jsonFormObjectArray, null);
            }
            if (isReadOnlyNumber == null) {
                whatAreRequiredFields(jsonFormObjectArray, null);
            }
        } else {
            loadingLabel.setText("Error Retrieving Workflow");
            loadingSpinner.setProgress(100);
            saveProgressBarButton.setEnabled(false);
        }
    }

    /**
     * Fetches the saved answers as an array of ObjID/ObjData objects; empty on failure or an empty
     * reply.
     */
    public JSONArray openExistingRecordWithToken(String token, Integer formID, String recordID) {
        ServiceData serviceData = new ServiceData();
        serviceData.eventHandler = this;

        try {
            JSONArray autogeneratedDict = new JSONArray(stringByUnescapingXML(serviceData.GetFormDataRecord(token, formID, true, recordID)));
            if (autogeneratedDict.length() > 0) {
                return autogeneratedDict;
            } else {
                return new JSONArray();
            }
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Starts the cart call; the cart ID arrives later through the finished callback.
     */
    public void processShoppingCartWithToken(String token, String shoppingCartArray) {
        ServiceData serviceData = new ServiceData();
        serviceData.eventHandler = this;
        try {
            serviceData.ProcessShoppingCartAsync(token, shoppingCartArray);
        } catch (Exception e) {
        }
    }

    /**
     * Opens the text popup for a text-style row. The row type picks the sub-object the answer is
     * stored under: 18 gives 5; 2, 14, 21 and 29 give 3; any other gives -1, which matches no
     * sub-object.
     */
    public void textfieldPressed(Integer indexPath, Integer cellStyle) {
        selectedCellIndexPath = indexPath;
        switch (cellStyle) {
            case 29:
                selectedCellPressedObjectNumber = 3;
                break;
            case 18:
                selectedCellPressedObjectNumber = 5;
                break;
            case 14:
                selectedCellPressedObjectNumber = 3;
                break;
            case 2:
                selectedCellPressedObjectNumber = 3;
                break;
            case 21:
                selectedCellPressedObjectNumber = 3;
                break;
            default:
                selectedCellPressedObjectNumber = -1;
                break;
        }

        // The list keeps views only for visible rows, so the position is shifted by the first
        // visible one; a just-pressed row is visible.
        ViewGroup cell = (ViewGroup) formTableView.getChildAt(indexPath - formTableView.getFirstVisiblePosition());
        EditText tempEditText = null;
        for (int c = 0; c < cell.getChildCount(); c++) {
            if (cell.getChildAt(c) instanceof EditText) {
                tempEditText = (EditText) cell.getChildAt(c);
                break;
            }
        }

        // The popup opens only when the row's first EditText child exists and is enabled.
        if (tempEditText != null && tempEditText.isEnabled()) {

            Intent popIntent = new Intent(FormViewController.this, TextfieldPopoverViewController.class);
            popIntent.putExtra("IndexPathRemember", selectedCellIndexPath);
            popIntent.putExtra("ColorTheme", colorTheme);
            // The field's hint becomes the popup header and its current text the starting value.
            popIntent.putExtra("TextFieldHeaderText", tempEditText.getHint().toString());
            popIntent.putExtra("SelectedDropDownPrevious", tempEditText.getText().toString());
            popIntent.putExtra("SelectedCellPressedObjectNumber", selectedCellPressedObjectNumber);

            startActivity(popIntent);


        }
    }

    /**
     * Fetches the saved extra-data object; empty on failure or an empty reply.
     */
    public JSONObject getFormDataExtraWithToken(String token, Integer formID, String recordID) {
        ServiceData serviceData = new ServiceData();
        serviceData.eventHandler = this;

        try {
            JSONObject autogeneratedDict = new JSONObject(stringByUnescapingXML(serviceData.GetFormDataExtra(token, formID, true, recordID)));
            if (autogeneratedDict.length() > 0) {
                return autogeneratedDict;
            } else {
                return new JSONObject();
            }
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Fetches a fulfillment object's buckets with their CommitmentList arrays; empty on failure,
     * in which case the fulfillment row is dropped from the list and no buckets take its place.
     */
    public JSONArray getBucketDataWithCommitmentsWithToken(String token, String objGUID) {
        ServiceData serviceData = new ServiceData();
        serviceData.eventHandler = this;

        try {
            JSONArray autogeneratedDict = new JSONArray(stringByUnescapingXML(serviceData.GetBucketDataWithCommitments(token, objGUID)));
            if (autogeneratedDict.length() > 0) {
                return autogeneratedDict;
            } else {
                return new JSONArray();
            }
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Starts the bucket call; any reply arrives through the callbacks.
     */
    public void getBucketWithToken(String token, String objGUID) {
        ServiceData serviceData = new ServiceData();
        serviceData.eventHandler = this;

        try {
            serviceData.GetBucketAsync(token, objGUID);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the encoded user ID, or null when the service answers "-1" or throws.
     */
    public String getUserIDEncForToken() {
        String userIDEnc = null;

        Service1 serviceData = new Service1();
        serviceData.eventHandler = this;

        try {
            String autogeneratedDict = serviceData.GetUserIDEnc(tokenID);
            if (autogeneratedDict.equalsIgnoreCase("-1") == false) {
                return autogeneratedDict;
            }
        } catch (Exception e) {
        }

        return userIDEnc;
    }

    /**
     * True only when the call returns true; false when it returns false or throws.
     */
    public Boolean addCommitmentWithToken(String token, String objGUID, String emailLink, Integer formID) {
        Boolean returnBool = false;

        ServiceData serviceData = new ServiceData();
        serviceData.eventHandler = this;

        try {
            Boolean attempting = serviceData.AddCommitment(token, objGUID, emailLink, formID, true);
            if (attempting) {
                returnBool = attempting;
            }
        } catch (Exception e) {
        }

        return returnBool;
    }

    /**
     * Locks every row and clears both signature positions, so no row can be edited or signed.
     */
    public void readOnlyLockEverything() {
        lockArray = new JSONArray();
        lockSignatureLocation = null;
        signableObjectLocation = null;

        for (int i = 0; i < jsonFormObjectArray.length(); i++) {
            lockArray.put(true);
        }

        formViewControllerAdapter.setLockArray(lockArray);
        formViewControllerAdapter.setLockSignatureLocation(lockSignatureLocation);
    }

    /**
     * The result of the call arrives later through the FensaLio callbacks on this activity.
     * Exceptions thrown while starting the call are ignored.
     */
    public void deletedCommitmentWithToken (String token, String commitmentGuid){
        ServiceData proxy = new ServiceData();
        proxy.eventHandler = this;
        try {
            proxy.DeleteCommitment(token, commitmentGuid);
        } catch (Exception ex) {

        }
    }

    //--------------------------
    //FensaLio Web Service Methods methods and callbacks
    @Override
    public void FensaLioFinished(String methodName, Object Data) {
        // The cart ID comes as an Integer, or -1 when Data is null, and is broadcast as text in
        // Delegate_ReturnWithInvoiceCartID.
        if (methodName.equalsIgnoreCase("ProcessShoppingCart")) {
            Integer cartID = -1;
            String passData = "";

            if (Data != null)
                cartID = (Integer) Data;
            String temp = String.valueOf(cartID);
            passData  = temp;

            if (passData != null) {
                final Intent intent = new Intent("Delegate_ReturnWithInvoiceCartID");
                intent.putExtra("InvoiceCartID", passData);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            } else {
                final Intent intent = new Intent("Delegate_ReturnWithInvoiceCartID");
                intent.putExtra("InvoiceCartID", "");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        } else if (methodName.equalsIgnoreCase("GetFreshUnroutedByUserIdAndProcess")) {
            // A fresh record: its number replaces processRecNumEnc and the whole form loads again.
            if (Data != null) {
                processRecNumEnc = (String) Data;
                new ViewDidLoadAsync().execute();
                loadingSpinner.setProgress(0);
                loadingLabel.setText("Opening Form...Please Wait");
                loadingLayout.setVisibility(View.VISIBLE);
                formTableView.setVisibility(View.GONE);
            }
        } else if (methodName.equalsIgnoreCase("UpdateFormDataRecord")) {
            // A finished save clears the unsaved flag.
            warningClosingForm = false;
        }
        // Every finished call ends by hiding the overlay.
        loadingSpinner.setProgress(100);
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void FensaLioEndedRequest() {

    }

    @Override
    public void FensaLioStartedRequest() {

    }

    @Override
    public void FensaLioFinishedWithException(Exception ex) {
        // A failed call also hides the overlay; the error itself is not shown.
        loadingSpinner.setProgress(100);
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Replaces "&" before adding the other entities, so the "&" they introduce is not escaped
     * again. The argument must not be null. Example: "a<b" becomes "a&lt;b".
     */
    public String stringByEscapingXML (String string){
        String returnString = string;

        if(returnString.contains("&"))
            returnString = returnString.replace("&", "&amp");

        if(returnString.contains("'"))
            returnString = returnString.replace("'", "&apos;");

        if(returnString.contains("<"))
            returnString = returnString.replace("<", "&lt;");

        if(returnString.contains(">"))
            returnString = returnString.replace(">", "&gt;");

        return returnString;
    }

    /**
     * Reverses the entities produced by stringByEscapingXML and also turns "&quot;" back into a
     * double quote. The argument must not be null. Example: "a &lt; b" becomes "a < b".
     */
    public  String stringByUnescapingXML(String string) {
        String returnString = string;

        if(returnString.contains("&quot;"))
            returnString = returnString.replace("&quot;", "\"");

        if(returnString.contains("&apos;"))
            returnString = returnString.replace("&apos;", "'");

        if(returnString.contains("&lt;"))
            returnString = returnString.replace("&lt;", "<");

        if(returnString.contains("&gt;"))
            returnString = returnString.replace("&gt;", ">");

        // "&amp" is handled last, so "&amp;lt;" becomes "&lt;" rather than "<".
        if(returnString.contains("&amp"))
            returnString = returnString.replaceAll("&amp;?", "&");

        return returnString;
    }

    /**
     * Loads the form off the main thread and fills the adapter in onPostExecute. The blocking
     * calls run in this order: packet, user ID, extras, definition, saved answers, then bucket
     * data for each fulfillment row.
     */
    private class ViewDidLoadAsync extends AsyncTask<Void, Integer, Void>{
        @Override
        protected Void doInBackground(Void... voids) {
            // Read-only forms load the preview packet instead.
            if(isReadOnlyNumber != null){
                wfPacketMutableDictionary = getPreviewWFPacket(tokenID, "", processRecNumEnc, processIDEnc);

            }else {
                wfPacketMutableDictionary = getWFPacket(tokenID, "", processRecNumEnc, processIDEnc);
            }

            if (wfPacketMutableDictionary != null) {
                formID = wfPacketMutableDictionary.optInt("FormID");
                formRecordID = wfPacketMutableDictionary.optString("FormRecordID");
                JSONArray panelData = new JSONArray();
                try {
                    panelData = new JSONArray(wfPacketMutableDictionary.optString("PanelData"));
                } catch (JSONException e) {}
                // Empty PanelData keeps the existing button list.
                if (panelData.length() > 0)
                    processButtonMutableArray = panelData;
                userIDEnc = getUserIDEncForToken();
                formExtraDictionary = getFormDataExtraWithToken(tokenID, formID, formRecordID);
                jsonFormObjectArray = getFormToFillOut(tokenID, formID);
                formDataInputArray = openExistingRecordWithToken(tokenID, formID, formRecordID);
                fullfillmentObjectMutableArray = checkFormForFullfillmentObjects();
                shoppingCartMutableArray = checkFormForShoppingCartObjects();
                // Default checkbox answers are added after the saved record is read, so saved
                // answers win.
                updateCheckboxValuesData(jsonFormObjectArray);

                Integer runningCount;
                if (fullfillmentObjectMutableArray.length() > 0) {
                    runningCount = 1;
                    for (int i = 0; i < fullfillmentObjectMutableArray.length(); i++) {
                        JSONObject fullfillmentObject = fullfillmentObjectMutableArray.optJSONObject(i);

                        JSONArray objectAttributes = fullfillmentObject.optJSONArray("ObjAttributes");
                        Integer fullfillmentIndex = null;
                        JSONObject fullfillmentAttribute;
                        for (int x = 0; x < objectAttributes.length(); x++) {
                            fullfillmentAttribute = objectAttributes.optJSONObject(x);
                            if (fullfillmentAttribute.optInt("AttribType") == 28)
                                fullfillmentIndex = fullfillmentAttribute.optInt("AttribValue");

                        }

                        JSONArray bucketData;
                        bucketData = getBucketDataWithCommitmentsWithToken(tokenID, fullfillmentObject.optString("ObjGuid"));
                        for (int b = 0; b < bucketData.length(); b++) {
                            JSONObject bucket;
                            bucket = bucketData.optJSONObject(b);
                            try {
                                bucket.put("FullfillmentObjGuid", fullfillmentObject.optString("ObjGuid"));
                            } catch (JSONException e) {}
                            // Same ObjType mapping from the bucket style as in
                            // flagReloadFullfillmentFormTriggered.
                            switch (fullfillmentIndex) {
                                case 1:
                                    try {
                                        bucket.put("ObjType", 38);
                                    } catch (JSONException e) {}
                                    break;
                                case 2:
                                case 5:
                                    try {
                                        bucket.put("ObjType", 39);
                                    } catch (JSONException e) {}
                                    break;
                                case 3:
                                    try {
                                        bucket.put("ObjType", 40);
                                    } catch (JSONException e) {}
                                    break;
                                case 4:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                    try {
                                        bucket.put("ObjType", 41);
                                    } catch (JSONException e) {}
                                    break;
                            }
                            JSONArray commitmentArray;
                            commitmentArray = bucket.optJSONArray("CommitmentList");
                            // Same row heights as the reload path: phone 117 plus 92 per
                            // commitment, tablet 100 plus 51, 117 with none.
                            if (commitmentArray.length() > 0) {
                                Integer objHeight = 0;
                                if (getApplicationContext().getResources().getBoolean(R.bool.phone_view)) {
                                    objHeight = 117 + (commitmentArray.length() * 92);
                                } else {
                                    objHeight = 100 + (commitmentArray.length() * 51);
                                }
                                try {
                                    bucket.put("ObjHeight", objHeight);
                                } catch (JSONException e) {}
                                JSONObject commitmentObject;

                                // Tag every commitment with a running number across all buckets
                                for (int fCIndex = 0; fCIndex < commitmentArray.length(); fCIndex++) {
                                    commitmentObject = commitmentArray.optJSONObject(fCIndex);
                                    try {
                                        commitmentObject.put("CommitmentUniqueTag", runningCount);
                                    } catch (JSONException e) {}
                                    fullfillmentCommitmentsMutableArray.put(commitmentObject);
                                    runningCount++;
                                }
                            } else {
                                try {
                                    bucket.put("ObjHeight", 117);
                                } catch (JSONException e) {}
                            }
                            try {
                                fullfillmentObject.put("BucketsArray", bucketData);
                            } catch (JSONException e) {}
                        }
                    }

                    // Same splice as the reload: each fulfillment row is replaced by its buckets,
                    // matched by reference, and alreadyFullfillmentCount keeps rows already placed
                    // from being copied again.
                    JSONArray bucketedMutableArray = new JSONArray();
                    Integer alreadyFullfillmentCount = 0;
                    for (int fIndex = 0; fIndex < fullfillmentObjectMutableArray.length(); fIndex++) {
                        JSONObject fullfillmentObject = fullfillmentObjectMutableArray.optJSONObject(fIndex);
                        for (int fOIndex = 0; fOIndex < jsonFormObjectArray.length(); fOIndex++) {
                            JSONObject object = jsonFormObjectArray.optJSONObject(fOIndex);
                            if (object.equals(fullfillmentObject)){
                                alreadyFullfillmentCount++;
                                JSONObject bucketObject;
                                JSONArray bucketsArray = fullfillmentObject.optJSONArray("BucketsArray");
                                if (bucketsArray != null) {
                                    for (int bAIndex = 0; bAIndex < bucketsArray.length(); bAIndex++) {
                                        bucketObject = bucketsArray.optJSONObject(bAIndex);
                                        bucketedMutableArray.put(bucketObject);
                                    }
                                }
                                if (fIndex + 1 < fullfillmentObjectMutableArray.length()) {
                                    break;
                                }
                            }else if(fOIndex >= alreadyFullfillmentCount){
                                alreadyFullfillmentCount++;
                                bucketedMutableArray.put(object);
                            }
                        }
                    }

                    if(bucketedMutableArray.length() > 0)
                        jsonFormObjectArray = bucketedMutableArray;

                    // Same date banding as the reload; count always equals the loop index.
                    Boolean isEvenDay = true;
                    Integer count = 0;
                    for(int jFFOIndex = 0; jFFOIndex < jsonFormObjectArray.length(); jFFOIndex++){
                        JSONObject object = jsonFormObjectArray.optJSONObject(jFFOIndex);
                        JSONObject previousObject = null;
                        if ((count-1) >= 0)
                            previousObject = jsonFormObjectArray.optJSONObject(count-1);

                        if (previousObject != null) {
                            if (object.optString("DateStart").length() > 0 && previousObject.optString
                                    ("DateStart").length() > 0){
                                if (!isSameDayWithDate1(deserializeJsonDateString13(object.optString
                                        ("DateStart")),deserializeJsonDateString13(previousObject.optString("DateStart")))) {

                                    if (deserializeJsonDateString13(previousObject.optString("DateStart")) == null) {
                                        isEvenDay = true;
                                    }
                                    else {
                                        if(isEvenDay){
                                            isEvenDay = false;
                                        }else{
                                            isEvenDay = true;
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            isEvenDay = true;
                        }

                        if(isEvenDay){
                            fulfillmentDateColorBackgroundColorMutableArray.put(true);
                        }else {
                            fulfillmentDateColorBackgroundColorMutableArray.put(false);
                        }
                        count++;
                    }


                }
                // Locks and required fields depend on the final row list, so they are computed
                // after the splice.
                if(isReadOnlyNumber != null){
                    readOnlyLockEverything();
                }else{
                    whatIsLocked(jsonFormObjectArray, null);
                }

                if(isReadOnlyNumber == null)
                    whatAreRequiredFields(jsonFormObjectArray, null);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            //Empty for now
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (isReadOnlyNumber != null){
                readOnlyLockEverything();

                readOnlyToolbar.setVisibility(View.VISIBLE);
                buttonToolbar.setVisibility(View.GONE);
                if (submittedDate != null){
                    readOnlyLabel.setText("Submitted on " + new SimpleDateFormat("MM/dd/yyyy h:mm a")
                            .format(submittedDate));
                }
            }
            // Runs after loading, so the cart check sees the loaded cart rows.
            addFormButtonsToTopWithProcessButtonMutableArray(processButtonMutableArray);

            if(canCreateFreshRecord)
                createFreshRecordButton.setVisibility(View.VISIBLE);
            else
                createFreshRecordButton.setVisibility(View.GONE);

            loadingSpinner.setProgress(100);
            loadingLayout.setVisibility(View.GONE);
            formTableView.setVisibility(View.VISIBLE);

            formViewControllerAdapter.setJsonFormObjectArray(jsonFormObjectArray);
            formViewControllerAdapter.setFormDataInputArray(formDataInputArray);
            formViewControllerAdapter.setLockArray(lockArray);
            formViewControllerAdapter.setRequiredFieldMutableDictionary(requiredFieldMutableDictionary);
            formViewControllerAdapter.setIsRequiredFieldsFilledOut(isRequiredFieldsFilledOut);
            formViewControllerAdapter.setIsPrintImagesMode(isPrintImagesMode);
            formViewControllerAdapter.setFsgImageLoader(fsgImageLoader);
            formViewControllerAdapter.setLockSignatureLocation(lockSignatureLocation);
            formViewControllerAdapter.setFormExtraDictionary(formExtraDictionary);
            formViewControllerAdapter.setUserIDEnc(userIDEnc);
            formViewControllerAdapter.setIsReadOnlyNumber(isReadOnlyNumber);
            formViewControllerAdapter.setFulfillmentDateColorBackgroundColorMutableArray(fulfillmentDateColorBackgroundColorMutableArray);
            formViewControllerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds requiredFieldMutableDictionary. For the listed row types, a sub-object with order 3,
     * 4 or 5 is required when its AttribType 19 value is "1"; a type 14 row is itself required the
     * same way. The stored value counts only the listed types, e.g. rows of type 2, type 3
     * (required) and type 14 (required) store 0 and 1. The parameters hide the fields of the same
     * names.
     */
    public void whatAreRequiredFields(JSONArray jsonFormObjectArray, JSONArray shoppingCartMutableArray) {
        requiredFieldMutableDictionary = new JSONObject();
        Integer index = 0;
        for (int i = 0; i < jsonFormObjectArray.length(); i++) {
            JSONObject formObject = jsonFormObjectArray.optJSONObject(i);
            int objectType = formObject.optInt("ObjType");
            switch (objectType) {
                case 21:
                case 42:
                case 18:
                case 11:
                case 12:
                case 10:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 28:
                case 29:
                case 16:
                case 3:
                case 5: {
                    JSONArray formObjects = formObject.optJSONArray("Objects");
                    for (int y = 0; y < formObjects.length(); y++) {
                        JSONObject singleObject = formObjects.optJSONObject(y);
                        int attributeType = singleObject.optInt("ObjOrderID");
                        switch (attributeType) {
                            case 3:
                            case 4:
                            case 5:
                                JSONArray attributes = singleObject.optJSONArray(
                                        "ObjAttributes");
                                for (int j = 0; j < attributes.length(); j++) {
                                    JSONObject singleAttribute = attributes.optJSONObject(j);
                                    // Only the first AttribType 19 attribute of a sub-object is
                                    // looked at.
                                    if (singleAttribute.optInt("AttribType") == 19) {
                                        if (singleAttribute.optString("AttribValue").equalsIgnoreCase("1")) {
                                            String guid = singleObject.optString("ObjGuid");
                                            try {
                                                requiredFieldMutableDictionary.put(guid, index);
                                            } catch (JSONException e) {}
                                        }
                                        break;
                                    }
                                }
                                break;
                        }
                    }
                    // Only these object types advance the index
                    index++;
                    break;
                }
                case 14:
                    JSONArray attributes = formObject.optJSONArray("ObjAttributes");
                    for (int j = 0; j < attributes.length(); j++) {
                        JSONObject singleAttribute = attributes.optJSONObject(j);
                        if (singleAttribute.optInt("AttribType") == 19) {
                            if (singleAttribute.optString("AttribValue").equalsIgnoreCase("1")) {
                                String guid = formObject.optString("ObjGuid");
                                try {
                                    requiredFieldMutableDictionary.put(guid, index);
                                } catch (JSONException e) {}
                            }
                            break;
                        }
                    }
                    break;
                    default:
                    break;
            }
        }
    }

    /**
     * Builds lockArray with one false per row. The first type 10 row met while no signed row has
     * cleared the mark becomes signableObjectLocation, and a non-empty signature answer
     * (sub-object 4) locks the rows above. E.g. five rows with a signed type 10 at 3 and an
     * unsigned one at 4 give true, true, true, false, false, lockSignatureLocation 3 and
     * signableObjectLocation 4.
     */
    public void whatIsLocked(JSONArray jsonFormObjectArray, JSONArray shoppingCartMutableArray){
        lockArray = new JSONArray();
        Integer runningCount = 0;
        lockSignatureLocation = null;
        signableObjectLocation = null;

        for (int i = 0; i < jsonFormObjectArray.length(); i++){
            JSONObject object = jsonFormObjectArray.optJSONObject(i);
            lockArray.put(false);

            if((Integer)object.optInt("ObjType") == 10){
                JSONArray objects = object.optJSONArray("Objects");

                if (signableObjectLocation == null)
                    signableObjectLocation = runningCount;

                for (int y = 0; y < objects.length(); y++){
                    JSONObject singleObject = objects.optJSONObject(y);
                    if(((Integer)singleObject.optInt("ObjOrderID")) == 4){
                        String signatureString = singleObject.optString("ObjGuid");
                        if (signatureString != null && !signatureString.equalsIgnoreCase("")){
                            for (int j = 0; j < formDataInputArray.length(); j++) {
                                JSONObject formInput = formDataInputArray.optJSONObject(j);

                                if (formInput.optString("ObjID").equalsIgnoreCase(signatureString)) {
                                    String signature = formInput.optString("ObjData", "");

                                    if (signature.length() > 0){
                                        lockSignatureLocation = runningCount;
                                        signableObjectLocation = null;

                                        // A signed signature locks every row above it
                                        for (int lockIndex = 0; lockIndex < runningCount; lockIndex++){
                                            try {
                                                // put at an index overwrites the false already
                                                // appended for that row.
                                                lockArray.put(lockIndex, true);
                                            } catch (JSONException e) { }
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            runningCount++;
        }

        // lockArray is a new object, so the adapter has to receive it again.
        formViewControllerAdapter.setLockArray(lockArray);
        formViewControllerAdapter.setLockSignatureLocation(lockSignatureLocation);
    }


    public void printButtonPressed(View view) {

    }

    public void savePDFLocally(String filePath){

    }
}
