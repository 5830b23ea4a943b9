package com.renvino.connectandroidclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.FensaLio.WebServices.ServiceData.IFensaLioEvents;
import com.renvino.connectandroidclient.FSG.FSGImageLoader;
import com.renvino.connectandroidclient.FormElements.DataCollectionHelpers.AttachmentViewController;
import com.renvino.connectandroidclient.FormElements.DataCollectionHelpers.DateInputViewController;
import com.renvino.connectandroidclient.FormElements.DataCollectionHelpers.SignatureViewController;
import com.renvino.connectandroidclient.FormElements.FullfillmentObjects.FullfillmentSignUpViewController;
import com.renvino.connectandroidclient.PostActionPages.LinkPostViewController;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a form as a list, with one row per entry of jsonFormObjectArray. User answers are kept in
 * formDataInputArray as objects holding an ObjID (the form object's GUID) and its ObjData.
 */
public class FormViewController extends Activity implements IFensaLioEvents, com.FensaLio.WebServices.Service1.IFensaLioEvents {

    int colorTheme;
    String tokenID;
    JSONObject wfPacketMutableDictionary;
    JSONArray formDataInputArray;
    JSONArray jsonFormObjectArray;
    JSONArray lockArray;
    /**
     * These Boolean and Integer fields stay null until initVariables runs. Unboxing one earlier
     * throws a NullPointerException.
     */
    Boolean isSaving;
    Boolean isRequiredFieldsFilledOut;
    Boolean isContactStaff;
    Integer signableObjectLocation;
    Boolean warningClosingForm;
    Boolean isPrintImagesMode;
    Boolean shouldSubmitZeroPaymentWarning;
    Boolean shouldAutosubmitAtNextChance;
    Boolean didGetConfirmationPage;
    Integer lockSignatureLocation;
    JSONObject formExtraDictionary;
    Integer selectedCellIndexPath;
    Integer selectedCellPressedObjectNumber;
    JSONArray processButtonMutableArray;
    JSONObject requiredFieldMutableDictionary;
    JSONArray fullfillmentObjectMutableArray;
    JSONArray fullfillmentCommitmentsMutableArray;
    JSONArray shoppingCartMutableArray;
    JSONArray fulfillmentDateColorBackgroundColorMutableArray; // Used to detect if a row should change color

    String userIDEnc;
    Integer isReadOnlyNumber;

    ListView formTableView;
    FormViewControllerAdapter formViewControllerAdapter;
    FSGImageLoader fsgImageLoader;

    LinearLayout loadingLayout;
    TextView loadingLabel;
    ProgressBar loadingSpinner;

    /**
     * Callbacks the adapter invokes with the tapped view. The handlers below read a row number or
     * an ID from that view's tag.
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
     * Builds fresh state and the list adapter. Calling it again replaces every container, and the
     * adapter built here is set on the list.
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

        // The adapter receives these JSON containers by reference, so later in-place edits to them
        // reach it directly. The Boolean and Integer fields are passed as their current values, so
        // reassigning them later reaches the adapter only through its setters, as the handlers
        // below do. tokenID, userIDEnc, isReadOnlyNumber, lockSignatureLocation and formTableView
        // must be set before this runs.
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
                    public void switchPressed (View sender) {
                        Switch fsgSwitch = (Switch) sender;
                        int row;

                        // Button tags carry a 1-based row number, so tag "3" selects index 2 of
                        // jsonFormObjectArray. A tag that is not numeric makes parseInt throw.
                        row = Integer.parseInt(sender.getTag().toString()) - 1; // Remember 1 is initially zero, so -1
                        // Within a switch row, the sub-object with ObjOrderID 7 is the switch. The
                        // loop has no break, so if several sub-objects share that order ID, the
                        // last one wins. A switch row must contain one, or ObjCurrent stays null.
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
                            // Starts as an empty object, so when no type-8 attribute exists,
                            // AttribValue reads as "" and "YES" is stored.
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

                            String attribValue = objAttribS.optString("AttribValue");
                            // Stays an empty object when no input entry has this GUID. Below, the
                            // missing ObjID marks a new entry, which is appended to the array. An
                            // existing entry is edited in place, and the array sees that change
                            // because it holds the same object.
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
                            // On stores the type-8 attribute value, or "YES" when that value is
                            // empty. Off always stores "NO". Either way the GUID ends up with
                            // exactly one entry.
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
                        // Hands the updated answers to the adapter. Entries edited in place are
                        // already shared, but entries that were appended are passed along too.
                        formViewControllerAdapter.setFormDataInputArray(formDataInputArray);
                    }
                },
                new formButtonPressed() {
                    public void formButtonPressed(View sender) {
                    }
                },
                new unlockSignatureButtonPressed() {
                    public void unlockSignatureButtonPressed(View sender) {
                        Button buttonPressed = (Button) sender;
                        int row = Integer.parseInt(buttonPressed.getTag().toString()) - 1; // Remember 1 is initially zero, so -1

                        JSONObject cellObject = jsonFormObjectArray.optJSONObject(row);
                        Integer objType = cellObject.optInt("ObjType");
                        String cellObjectGUID = cellObject.optString("ObjGuid");

                        JSONObject getObject624 = null;
                        JSONObject getObject616 = null;
                        JSONObject getObject602 = null;
                        // Rows other than type 8 hold three sub-objects, found by ObjOrderID 6, 2
                        // and 4. A type-8 row acts as the ObjOrderID-6 object itself.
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
                        String cellObject602GUID = getObject602.optString("ObjGuid");
                        String cellObject624GUID = getObject624.optString("ObjGuid");

                        // All three GUIDs must be non-empty. Only then is the cell's extra data
                        // cleared and its three input entries removed, which unlocks the
                        // signature.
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
                            // The else-if chain lets each input entry fill at most one of the
                            // three slots. A slot with no match keeps its empty placeholder.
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

                            // An input entry exists only if the scan above found one, because the
                            // placeholder objects have no ObjID. Each removal scans the array
                            // again instead of reusing an index from the first scan, since
                            // removing an entry shifts every later entry down by one.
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
                        // whatIsLocked runs before the setters, so the adapter receives whatever
                        // lock state it leaves behind. notifyDataSetChanged comes last so the list
                        // redraws with all of it.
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
                        Integer row = Integer.parseInt(((Button) sender).getTag().toString()); // Remember 1 is initially zero, so -1
                        // Same 1-based tag as the other row buttons, hence row - 1.
                        JSONObject rowCurrent = jsonFormObjectArray.optJSONObject(row - 1);

                        Intent intent = new Intent(getApplicationContext(), FullfillmentSignUpViewController.class);
                        intent.putExtra("ColorTheme", colorTheme);
                        String dictString = rowCurrent.toString();
                        // A JSONObject cannot be put into an Intent directly, so the row is sent
                        // as its JSON text for the receiver to parse.
                        intent.putExtra("BucketDictionary", dictString);
                        startActivity(intent);
                    }
                },
                new fullfillmentDeregisterButtonPressed() {
                    public void fullfillmentDeregisterButtonPressed(View sender) {
                        // The list is hidden and the loading view shown before the background work
                        // starts, so the form cannot be edited mid-save.
                        formTableView.setVisibility(View.GONE);
                        loadingSpinner.setProgress(0);
                        loadingLabel.setText("Saving...Please Wait");
                        loadingLayout.setVisibility(View.VISIBLE);

                        warningClosingForm = false;
                        // For this button, the tag is the commitment's unique ID, not a row
                        // number.
                        final Integer commitmentUniqueID = Integer.parseInt(((Button) sender).getTag().toString());

                        // The save, the delete call and the reload run in order on a background
                        // thread. The list stays hidden behind the loading view until
                        // onPostExecute brings it back.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                saveUserFormData();
                                JSONObject currentCommitment = null;

                                Integer cellPos = 0;
                                String currentCommitmentUniqueString;
                                while (cellPos < fullfillmentCommitmentsMutableArray.length()) {
                                    JSONObject loopCommitment = fullfillmentCommitmentsMutableArray.optJSONObject(cellPos);
                                    currentCommitmentUniqueString = loopCommitment.optString("CommitmentUniqueTag");
                                    if (currentCommitmentUniqueString != null) {
                                        // optInt also converts numeric strings, so a stored tag of
                                        // "17" matches a button tag of 17. A missing tag reads as
                                        // 0. If several commitments match, the last one wins.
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

                                // The form is reloaded after the delete so the rows reflect the
                                // removed commitment.
                                reloadFullfillmentForm();// update that json!
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void nothing) {
                                super.onPostExecute(nothing);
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
        this.formTableView.setAdapter(formViewControllerAdapter);
        this.formTableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int row, long l) {
                // The list position is already 0-based, so unlike the button tags, no -1 is
                // applied.
                JSONObject cellObject = jsonFormObjectArray.optJSONObject(row);
                Integer cellType = cellObject.optInt("ObjType");

                // Dispatches on the row's ObjType. For text, dropdown, date and cart-dropdown
                // rows, taps on locked rows are ignored. optBoolean returns false past the end of
                // lockArray, so rows beyond it behave as unlocked.
                switch (cellType) {
                    case 2:
                    case 14:
                    case 18:
                    case 21:
                    case 29:
                        if (!lockArray.optBoolean(row)) {
                            textfieldPressed(row, cellType);
                        }
                        break;
                    case 10:
                        // Only the row recorded in signableObjectLocation opens the signature
                        // screen. Taps on other type-10 rows do nothing.
                        if (signableObjectLocation != null && signableObjectLocation.intValue() == row) {
                            // Let's launch the signature view controller
                            // Let's bring in the data that we already have from the form
                            selectedCellIndexPath = row;
                            String ObjectGUID = null;
                            // Object 4 is the confirmation text of the signable row. Its GUID is
                            // used for the required-field check and to find existing signature
                            // data.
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
                            // Signing is allowed only after every other required field is filled.
                            // Otherwise the user is alerted, and the adapter is told the form has
                            // missing fields so it can redraw.
                            if (areAllRequiredFieldsBesidesSignatureCompletedWithGuid(ObjectGUID)) {
                                Intent intent = new Intent(getApplicationContext(), SignatureViewController.class);

                                // Tell the sig view controller where the data is coming from
                                intent.putExtra("IndexPathRemember", selectedCellIndexPath);
                                intent.putExtra("ColorTheme", colorTheme);
                                intent.putExtra("TokenID", tokenID);


                                // Any signature already stored for the object with ObjOrderID 4 is
                                // passed as SigData. Without one, the screen opens empty.
                                JSONObject formDataInputObject = new JSONObject();
                                for (cellPos = 0; cellPos < formDataInputArray.length(); cellPos++) {
                                    currentObject = formDataInputArray.optJSONObject(cellPos);
                                    if (currentObject.optString("ObjID").equalsIgnoreCase(ObjectGUID)) {
                                        formDataInputObject = currentObject;
                                        break;
                                    }
                                }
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
                            // type-9 attribute replaces this with a String under the same key, so
                            // the receiving screen sees either an int or a String.
                            intent.putExtra("DateOrTime", 1);
                            while (cellPos < getObject.length()) {
                                currentObject = getObject.optJSONObject(cellPos);
                                object15cellType = Integer.valueOf(currentObject.optInt("AttribType"));
                                if (object15cellType == 9) {
                                    intent.putExtra("DateOrTime", currentObject.optString(currentObject.optString("AttribValue")));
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
                                // The sub-object with ObjOrderID 3 holds the date value. Its
                                // stored ObjData is converted and sent as DatePrevious so the
                                // picker starts from it.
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

                            if (formDataInputObject.optString("ObjID", null) != null) {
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
                                    intent.putExtra("DateOrTime", currentObject.optString(currentObject.optString("AttribValue")));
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

                            if (formDataInputObject.optString("ObjID", null) != null) {
                                String compiledDateData = formDataInputObject.optString("ObjData");
                                intent.putExtra("DatePrevious", deserializeJsonDateString10(compiledDateData));
                            }
                            startActivity(intent);
                        }
                        break;
                    case 37:
                        shoppingCartTotalPressed(row);
                        break;
                    case 24: {
                        selectedCellIndexPath = row;
                        selectedCellPressedObjectNumber = 6;

                        Intent attachmentActivity = new Intent(getApplicationContext(), AttachmentViewController.class);
                        JSONArray getCellObjects = cellObject.optJSONArray("Objects");
                        JSONObject currentObject;
                        Integer object15cellType;
                        JSONArray getObjects = null;
                        // The sub-object with ObjOrderID 6 carries the attributes. With no break,
                        // the last match wins. The row must have one, or getObjects stays null.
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
                            // Attribute type 21 holds the attachment GUID. The attachment screen
                            // opens only when that value is non-empty.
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
                            // Attribute type 23 holds the link text. The link screen opens only
                            // when that text is non-empty.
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
                            // If the URL still fails to parse, the UrlLink extra is left out, but
                            // LinkURLString still carries the raw text.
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
                        selectedCellIndexPath = row;
                        selectedCellPressedObjectNumber = 9;

                        Intent attachmentActivity = new Intent(getApplicationContext(), AttachmentViewController.class);
                        JSONArray getCellObjects = cellObject.optJSONArray("Objects");
                        JSONObject currentObject;
                        Integer object15cellType;
                        JSONArray getObjects = null;
                        // Same lookup as type 24, but the attachment attributes sit on the
                        // sub-object with ObjOrderID 9.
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
                            // Same lookup as type 25, but the link attributes sit on the
                            // sub-object with ObjOrderID 9.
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
                    // Shopping-cart dropdown rows also respect the lock.
                    case 33:
                        if (!lockArray.optBoolean(row)) {
                            dropdownShoppingCartPressed(row);
                        }
                        break;

                    // Every other row type ignores taps.
                    default:
                        break;
                }
            }
        });

    }
}
