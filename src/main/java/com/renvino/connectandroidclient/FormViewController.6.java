package com.renvino.connectandroidclient;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.FensaLio.WebServices.ServiceData.IFensaLioEvents;
import com.FensaLio.WebServices.ServiceData.ServiceData;
import com.renvino.connectandroidclient.FSG.FSGImageLoader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormViewController extends Activity implements IFensaLioEvents, com.FensaLio.WebServices.Service1.IFensaLioEvents{
    JSONArray                           jsonFormObjectArray,
            fullfillmentObjectMutableArray,
            fullfillmentCommitmentsMutableArray,
            formDataInputArray,
            processButtonMutableArray,
            shoppingCartMutableArray,
            lockArray;
    JSONObject                          wfPacketMutableDictionary,
            requiredFieldMutableDictionary,
            formExtraDictionary;
    /**
     * isReadOnlyNumber is checked only for null: non-null means the form opens read-only.
     */
    Integer                             isReadOnlyNumber,
            formID;
    String                              processRecNumEnc, processIDEnc, tokenID , formRecordID, userIDEnc;
    Boolean                             isRequiredFieldsFilledOut, isPrintImagesMode, canCreateFreshRecord;
    /**
     * Holds one shading flag per row of jsonFormObjectArray, in the same order.
     */
    JSONArray                           fulfillmentDateColorBackgroundColorMutableArray;
    Integer lockSignatureLocation, signableObjectLocation;
    Boolean warningClosingForm;

    Toolbar readOnlyToolbar, buttonToolbar;
    TextView readOnlyLabel;
    Date submittedDate;
    FSGImageLoader fsgImageLoader;
    Button createFreshRecordButton;

    ListView formTableView;
    ProgressBar loadingSpinner;
    TextView loadingLabel;
    LinearLayout loadingLayout;
    FormViewControllerAdapter formViewControllerAdapter;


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
        // Broadcasts the returned cart id as text. It is "-1" when the service returned no data.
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
            // Stores the record number that was returned and reloads the whole form with it.
            if (Data != null) {
                processRecNumEnc = (String) Data;
                new ViewDidLoadAsync().execute();
                loadingSpinner.setProgress(0);
                loadingLabel.setText("Opening Form...Please Wait");
                loadingLayout.setVisibility(View.VISIBLE);
                formTableView.setVisibility(View.GONE);
            }
        } else if (methodName.equalsIgnoreCase("UpdateFormDataRecord")) {
            // After a successful save, closing the form no longer needs a warning.
            warningClosingForm = false;
        }
        // This runs for every finished call, whichever branch was taken.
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

        if(returnString.contains("&amp"))
            returnString = returnString.replace("&amp", "&");

        if(returnString.contains("&quot;"))
            returnString = returnString.replace("&quot;", "\"");

        if(returnString.contains("&apos;"))
            returnString = returnString.replace("&apos;", "'");

        if(returnString.contains("&lt;"))
            returnString = returnString.replace("&lt;", "<");

        if(returnString.contains("&gt;"))
            returnString = returnString.replace("&gt;", ">");

        return returnString;
    }

    private class ViewDidLoadAsync extends AsyncTask<Void, Integer, Void>{
        @Override
        protected Void doInBackground(Void... voids) {
            // Any non-null isReadOnlyNumber selects the preview packet. Its value is never read.
            if(isReadOnlyNumber != null){
                wfPacketMutableDictionary = getPreviewWFPacket(tokenID, "", processRecNumEnc, processIDEnc);

            }else {
                wfPacketMutableDictionary = getWFPacket(tokenID, "", processRecNumEnc, processIDEnc);
            }

            if (wfPacketMutableDictionary != null) {
                // FormID and FormRecordID must be read first, because every later fetch takes
                // them.
                formID = wfPacketMutableDictionary.optInt("FormID");
                formRecordID = wfPacketMutableDictionary.optString("FormRecordID");
                JSONArray panelData = new JSONArray();
                try {
                    panelData = new JSONArray(wfPacketMutableDictionary.optString("PanelData"));
                } catch (JSONException e) {}
                // An empty or unparsable PanelData leaves the existing process buttons in place.
                if (panelData.length() > 0)
                    processButtonMutableArray = panelData;
                userIDEnc = getUserIDEncForToken();
                formExtraDictionary = getFormDataExtraWithToken(tokenID, formID, formRecordID);
                jsonFormObjectArray = getFormToFillOut(tokenID, formID);
                formDataInputArray = openExistingRecordWithToken(tokenID, formID, formRecordID);
                fullfillmentObjectMutableArray = checkFormForFullfillmentObjects();
                shoppingCartMutableArray = checkFormForShoppingCartObjects();
                updateCheckboxValuesData(jsonFormObjectArray);

                Integer runningCount;
                // The whole bucket and date-shading pass runs only when the form has fulfillment
                // objects. Otherwise the date shading array is not filled.
                if (fullfillmentObjectMutableArray.length() > 0) {
                    // Tags start at 1 and keep counting across every bucket of every fulfillment
                    // object.
                    runningCount = 1;
                    for (int i = 0; i < fullfillmentObjectMutableArray.length(); i++) {
                        JSONObject fullfillmentObject = fullfillmentObjectMutableArray.optJSONObject(i);

                        JSONArray objectAttributes = fullfillmentObject.optJSONArray("ObjAttributes");
                        Integer fullfillmentIndex = null;
                        JSONObject fullfillmentAttribute;
                        // If several attributes have AttribType 28, the last one wins.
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
                            // The switch unboxes fullfillmentIndex, so every fulfillment object
                            // must carry an AttribType 28 attribute. Values outside 1 to 11 leave
                            // ObjType unchanged.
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
                            if (commitmentArray.length() > 0) {
                                // Row height grows with the number of commitments. Example: 3
                                // commitments give 117 + 3*92 = 393 on a phone and 100 + 3*51 =
                                // 253 otherwise.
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
                                    // A bucket with no commitments gets the fixed height 117.
                                    bucket.put("ObjHeight", 117);
                                } catch (JSONException e) {}
                            }
                            try {
                                // Only set when bucketData has at least one bucket, which is why
                                // the merge below checks for null.
                                fullfillmentObject.put("BucketsArray", bucketData);
                            } catch (JSONException e) {}
                        }
                    }

                    // Rebuilds the form rows with each fulfillment object replaced by its buckets,
                    // in form order. Example: rows [A, F1, B, F2, C] become [A, buckets of F1, B,
                    // buckets of F2, C].
                    JSONArray bucketedMutableArray = new JSONArray();
                    Integer alreadyFullfillmentCount = 0;
                    for (int fIndex = 0; fIndex < fullfillmentObjectMutableArray.length(); fIndex++) {
                        JSONObject fullfillmentObject = fullfillmentObjectMutableArray.optJSONObject(fIndex);
                        for (int fOIndex = 0; fOIndex < jsonFormObjectArray.length(); fOIndex++) {
                            JSONObject object = (JSONObject) jsonFormObjectArray.optJSONObject(fOIndex);
                            // JSONObject does not override equals, so this matches only when both
                            // arrays hold the same instance.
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
                                // Stops at the match unless this is the last fulfillment object,
                                // so only the last pass copies the rows after it.
                                if (fIndex + 1 < fullfillmentObjectMutableArray.length()) {
                                    break;
                                }
                            }else if(fOIndex >= alreadyFullfillmentCount){
                                alreadyFullfillmentCount++;
                                bucketedMutableArray.put(object);
                            }
                        }
                    }

                    // When the merge yields nothing, the original rows are kept.
                    if(bucketedMutableArray.length() > 0)
                        jsonFormObjectArray = bucketedMutableArray;

                    // Background shading switches each time DateStart moves to another day, which
                    // gives alternating day bands. Example: Mon, Mon, Tue, Wed give true, true,
                    // false, true. Rows without a DateStart keep the previous value.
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

                                    // A previous row whose date cannot be read restarts the bands
                                    // at true.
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
                            // Appends one entry per row without clearing first, so the array must
                            // already exist when the task runs.
                            fulfillmentDateColorBackgroundColorMutableArray.put(true);
                        }else {
                            fulfillmentDateColorBackgroundColorMutableArray.put(false);
                        }
                        count++;
                    }


                }
                // Read-only forms lock every row and skip both the signature lock pass and the
                // required field pass.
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
            // Runs on the UI thread after doInBackground. The read-only lock is applied again here
            // and the toolbars are swapped.
            if (isReadOnlyNumber != null){
                readOnlyLockEverything();

                readOnlyToolbar.setVisibility(View.VISIBLE);
                buttonToolbar.setVisibility(View.GONE);
                if (submittedDate != null){
                    readOnlyLabel.setText("Submitted on " + new SimpleDateFormat("MM/dd/yyyy h:mm a")
                            .format(submittedDate));
                }
            }
            addFormButtonsToTopWithProcessButtonMutableArray(processButtonMutableArray);

            // canCreateFreshRecord is unboxed, so it must be set before this task runs.
            if(canCreateFreshRecord)
                createFreshRecordButton.setVisibility(View.VISIBLE);
            else
                createFreshRecordButton.setVisibility(View.GONE);

            loadingSpinner.setProgress(100);
            loadingLayout.setVisibility(View.GONE);
            formTableView.setVisibility(View.VISIBLE);

            // Every adapter input is set before notifyDataSetChanged, so the list redraws with the
            // newly loaded data.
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
     * Maps the ObjGuid of each required field to the row index shown in the form. Child objects
     * with ObjOrderID 3, 4 or 5 are checked inside container rows, and type 14 rows are checked
     * directly.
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
                                    // Only the first AttribType 19 attribute counts. A value of
                                    // "1" marks the field as required.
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
                // Type 14 rows take the current index without advancing it, so they share the
                // number of the next container row.
                case 14:
                    JSONArray attributes = formObject.optJSONArray("ObjAttributes");
                    for (int j = 0; j < attributes.length(); j++) {
                        JSONObject singleAttribute = (JSONObject) attributes.optJSONObject(j);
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
     * Builds one lock flag per row. A type 10 row whose signature child (ObjOrderID 4) has saved
     * data locks every row before it. Needs formDataInputArray to be loaded first.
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

                // Points at the first type 10 row that can still be signed. A signed signature
                // clears it, and a later type 10 row can set it again.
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
                                        // A later signed signature overwrites this, so the last
                                        // signed row wins.
                                        lockSignatureLocation = runningCount;
                                        signableObjectLocation = null;

                                        // A signed signature locks every row above it
                                        for (int lockIndex = 0; lockIndex < runningCount; lockIndex++){
                                            try {
                                                // lockIndex is below the current length, so this
                                                // replaces a flag instead of growing the array.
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

        // Pushes the new lock state to the adapter as soon as it is computed.
        formViewControllerAdapter.setLockArray(lockArray);
        formViewControllerAdapter.setLockSignatureLocation(lockSignatureLocation);
    }


    public void printButtonPressed(View view) {

    }

    public void savePDFLocally(String filePath){

    }

    public interface unlockSignatureButtonPressed{
        public void unlockSignatureButtonPressed(View view);
    }

    public interface fullfillmentDeregisterButtonPressed{
        public void fullfillmentDeregisterButtonPressed(View view);
    }

    public interface fullfillmentSignUpButtonPressed{
        public void fullfillmentSignUpButtonPressed(View view);
    }

    public interface formButtonPressed{
        public void formButtonPressed(View view);
    }

    public interface bigTextViewDidChange{
        public void bigTextViewDidChange(View view);
    }

    public interface textViewDidChange{
        public void textViewDidChange(View view);
    }

    public interface textFieldDidChange{
        public void textFieldDidChange(View view);
    }

    public interface switchPressed{
        public void switchPressed(View view);
    }
}
