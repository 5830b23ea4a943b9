package com.renvino.connectandroidclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.FensaLio.WebServices.Service1.Service1;
import com.FensaLio.WebServices.ServiceData.IFensaLioEvents;
import com.FensaLio.WebServices.ServiceData.ServiceData;
import com.renvino.connectandroidclient.FormElements.DataCollectionHelpers.TextfieldPopoverViewController;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the workflow packet, form definition and saved record, expands fulfillment objects into
 * bucket rows, and saves entered data. It implements both event interfaces so it can serve as the
 * handler for ServiceData and Service1.
 */
public class FormViewController extends Activity implements IFensaLioEvents, com.FensaLio.WebServices.Service1.IFensaLioEvents {
    /* Loading View */
    LinearLayout loadingLayout;
    TextView loadingLabel;
    ProgressBar loadingSpinner;
    Button saveProgressBarButton;

    /* Toolbars */
    Toolbar buttonToolbar;
    Toolbar readOnlyToolbar;
    TextView readOnlyLabel;

    /* Form List */
    ListView formTableView;
    FormViewControllerAdapter formViewControllerAdapter;

    /* All Variables Used Within Class */
    JSONObject requiredFieldMutableDictionary;
    JSONArray lockArray;
    Integer lockSignatureLocation;
    Integer signableObjectLocation;
    JSONObject wfPacketMutableDictionary;
    JSONArray formDataInputArray;
    JSONArray jsonFormObjectArray;
    JSONObject formExtraDictionary;
    JSONArray processButtonMutableArray;
    Integer formID;
    String formRecordID;
    Boolean isSaving = false;
    int colorTheme;
    JSONArray fulfillmentDateColorBackgroundColorMutableArray;
    JSONArray fullfillmentCommitmentsMutableArray;
    JSONArray fullfillmentObjectMutableArray;
    JSONArray shoppingCartMutableArray;
    Integer isReadOnlyNumber;
    String processIDEnc;
    String processRecNumEnc;
    Integer selectedCellIndexPath;
    Integer selectedCellPressedObjectNumber;
    Date submittedDate;
    String tokenID;
    String userIDEnc;
    Boolean warningClosingForm;

    /**
     * The upload runs on a background thread. onPostExecute runs on the UI thread, so all view
     * changes stay there. Pass null for tempView to skip the success dialog.
     */
    public void saveButtonPressed(final View tempView) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                // Nothing is sent when no form data has been entered.
                if (formDataInputArray.length() > 0) {
                    updateDataWithToken(tokenID, formRecordID, formID, formDataInputArray.toString(), 0, formExtraDictionary.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);


                // Sent whether or not any data was uploaded, so listeners always leave the saving
                // state.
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

    public void saveUserFormData() {
        if (formDataInputArray.length() > 0) {
            // The package methods return toString, so this sends the same payload as the
            // background save.
            updateDataWithToken(tokenID, formRecordID, formID, packageFormDataIntoJSON(formDataInputArray) , 0, packageDataIntoJSON(formExtraDictionary));
        }
    }

    //Update Data
    public void updateDataWithToken(String token, String recordID, Integer formID, String dataInput, Integer formID2, String dataInput2) {
        ServiceData serviceData = new ServiceData();
        serviceData.eventHandler = this;

        try {
            serviceData.UpdateFormDataRecordAsync(token, recordID, formID, true, formID2, true, stringByEscapingXML(dataInput), stringByEscapingXML(dataInput2));
        } catch (Exception e) {
        }
    }

    public String packageDataIntoJSON(JSONObject dataInput) {
        return dataInput.toString();
    }

    public String packageFormDataIntoJSON(JSONArray dataInput) {
        return dataInput.toString();
    }

    /**
     * Returns 1 only on phone layouts when the image and view aspect ratios differ by less than
     * 30% of the view ratio. Tablets always get 0. A 300x200 view (1.5) with a 400x300 image
     * (1.333) gives 0.167 / 1.5 = 0.111, so the result is 1.
     */
    public int imageRatioTestingWithImageView(Integer imageViewWidth, Integer imageViewHeight, BitmapFactory.Options options) {
        Integer isPotentiallyUnscaleable = 0;
        Integer isLikelyUnscaleable = 0;
        Integer imageHeight = options.outHeight;
        Integer imageWidth = options.outWidth;
        Float imageViewRatio = 1f;
        Float imageRatio = 1f;

        // Float division by zero gives Infinity or NaN rather than throwing. A zero height
        // therefore yields a padding of Infinity or NaN, both compare false below, and the result
        // is 0.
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
     * Never returns null: returns an empty object while saving, on any failure, or on an empty
     * reply. The record number comes from the processRecNumEnc field rather than _recordID. Unlike
     * GetWFPacket, this reply is parsed without XML unescaping.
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
     * Never returns null: returns an empty object while saving, on any failure, or on an empty
     * reply. A missing or empty process ID is sent as an empty string.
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
        JSONArray filteredArray = new JSONArray();

        for (int i = 0; i < jsonFormObjectArray.length(); i++) {
            JSONObject tempDict = jsonFormObjectArray.optJSONObject(i);
            // ObjType 28 marks a fulfillment object. The same instances are collected, not copies.
            if (tempDict.optInt("ObjType") == 28) {
                filteredArray.put(tempDict);
            }
        }

        return filteredArray;
    }

    /**
     * Every collection is reset before the reload so data from the previous record cannot mix in.
     * A non-null isReadOnlyNumber selects the preview packet.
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

        if (isReadOnlyNumber != null) {
            wfPacketMutableDictionary = getPreviewWFPacket(tokenID, "", processRecNumEnc, processIDEnc);

            flagReloadFullfillmentFormTriggered();
        } else {
            wfPacketMutableDictionary = getWFPacket(tokenID, "", processRecNumEnc, processIDEnc);

            flagReloadFullfillmentFormTriggered();
        }

    }

    /**
     * Order matters: the packet supplies FormID and FormRecordID, which the following calls need,
     * and jsonFormObjectArray must be loaded before the fulfillment and shopping cart scans read
     * it. A missing key gives FormID 0 and an empty record ID.
     */
    public void flagReloadFullfillmentFormTriggered() {
        // Both packet getters return an empty object instead of null, so after
        // reloadFullfillmentForm an empty packet still goes down this branch.
        if (wfPacketMutableDictionary != null) {

            formID = wfPacketMutableDictionary.optInt("FormID");
            formRecordID = wfPacketMutableDictionary.optString("FormRecordID");
            JSONArray tempArray = new JSONArray();
            try {
                // PanelData is a JSON string nested in the packet. If it fails to parse or is
                // empty, processButtonMutableArray keeps its current value.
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
                // Tags start at 1 and keep counting across every fulfillment object and bucket, so
                // they are unique within one reload. Buckets with 2 and 3 commitments get tags 1-2
                // and 3-5.
                Integer uniqueTagNumber = 1;
                //Update Commitments Data For Each Bucket Within The Fullfillment Object
                for (int i = 0; i < fullfillmentObjectMutableArray.length(); i++) {
                    JSONObject tempFullfillmentDict = fullfillmentObjectMutableArray.optJSONObject(i);
                    JSONArray tempAttributeArray = tempFullfillmentDict.optJSONArray("ObjAttributes");

                    // If several attributes have AttribType 28, the last one wins.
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

                        // Row height is a header plus a fixed height per commitment. On a phone, 3
                        // commitments give 117 + 3 * 92 = 393; on a tablet they give 100 + 3 * 51
                        // = 253. An empty list gets 117 on both layouts.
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
                            // This is re-put on every bucket iteration and ends up holding the
                            // whole bucket list. When there are no buckets it is never set, which
                            // is why the rebuild checks BucketsArray for null.
                            tempFullfillmentDict.put("BucketsArray", tempBucketData);
                        } catch (JSONException e) {
                        }
                    }
                }

                // Rebuild the form list so each fulfillment object is replaced in place by its
                // buckets and every other object keeps its position. trueIndex counts objects
                // already emitted, so a later pass skips rows an earlier pass copied. For [A, F1,
                // B, F2, C], pass one emits A and F1's buckets and breaks, and pass two emits B,
                // F2's buckets and C.
                JSONArray newFormArray = new JSONArray();
                Integer trueIndex = 0;

                for (int i = 0; i < fullfillmentObjectMutableArray.length(); i++) {
                    JSONObject tempBucketDictForFullfillment = fullfillmentObjectMutableArray.optJSONObject(i);
                    for (int b = 0; b < jsonFormObjectArray.length(); b++) {
                        JSONObject tempFormObject = jsonFormObjectArray.optJSONObject(b);
                        // Match by reference: org.json's JSONObject does not override equals, and
                        // checkFormForFullfillmentObjects put these same instances into
                        // fullfillmentObjectMutableArray, so a copy or re-parsed object would
                        // never match here.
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

                            // Only the last fulfillment object scans to the end of the form, which
                            // is what copies the trailing non-fulfillment rows.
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
                if (newFormArray.length() > 0) {
                    jsonFormObjectArray = newFormArray;
                }

                // Row shading alternates per day. The first row is highlighted and the value flips
                // each time DateStart falls on a different day from the previous row. Rows where
                // either DateStart is empty keep the previous value. One entry is appended per
                // row, index-aligned with jsonFormObjectArray. That array must already be
                // non-null, and it is not reset here.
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
                readOnlyLockEverything();
                readOnlyToolbar.setVisibility(View.VISIBLE);
                buttonToolbar.setVisibility(View.GONE);
                if (submittedDate != null) {
                    // Month/day/four-digit year with 12-hour time and an AM/PM marker, in the
                    // default locale and time zone.
                    String dateToDisplay = new SimpleDateFormat("MM/dd/yyyy h:mm a").format(submittedDate);
                    readOnlyLabel.setText("Submitted on " + dateToDisplay);
                }
            } else {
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

    public void processShoppingCartWithToken(String token, String shoppingCartArray) {
        ServiceData serviceData = new ServiceData();
        serviceData.eventHandler = this;
        try {
            serviceData.ProcessShoppingCartAsync(token, shoppingCartArray);
        } catch (Exception e) {
        }
    }

    public void textfieldPressed(Integer indexPath, Integer cellStyle) {
        selectedCellIndexPath = indexPath;
        // Cell styles 29, 14, 2 and 21 map to 3, style 18 maps to 5, and anything else maps to -1.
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

        // ListView children cover only the visible rows, so indexPath must be on screen. Only
        // direct children of the row are searched, and the first EditText found is used.
        ViewGroup cell = (ViewGroup) formTableView.getChildAt(indexPath - formTableView.getFirstVisiblePosition());
        EditText tempEditText = null;
        for (int c = 0; c < cell.getChildCount(); c++) {
            if (cell.getChildAt(c) instanceof EditText) {
                tempEditText = (EditText) cell.getChildAt(c);
                break;
            }
        }

        // The popover opens only for an editable field.
        if (tempEditText != null && tempEditText.isEnabled()) {

            Intent popIntent = new Intent(FormViewController.this, TextfieldPopoverViewController.class);
            popIntent.putExtra("IndexPathRemember", selectedCellIndexPath);
            popIntent.putExtra("ColorTheme", colorTheme);
            popIntent.putExtra("TextFieldHeaderText", tempEditText.getHint().toString());
            popIntent.putExtra("SelectedDropDownPrevious", tempEditText.getText().toString());
            popIntent.putExtra("SelectedCellPressedObjectNumber", selectedCellPressedObjectNumber);

            startActivity(popIntent);


        }
    }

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

    public void getBucketWithToken(String token, String objGUID) {
        ServiceData serviceData = new ServiceData();
        serviceData.eventHandler = this;

        try {
            serviceData.GetBucketAsync(token, objGUID);
        } catch (Exception e) {
        }
    }

    /**
     * Returns null when the service answers "-1" or the call fails. The token comes from the
     * tokenID field.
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
     * Returns true only when the service reports true. Any exception gives false.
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
     * Marks every row as locked and clears the signature location before handing both to the
     * adapter.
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
}
