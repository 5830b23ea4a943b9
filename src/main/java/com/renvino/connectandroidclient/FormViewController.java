package com.renvino.connectandroidclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.FensaLio.WebServices.ServiceData.IFensaLioEvents;
import com.FensaLio.WebServices.USAdditions;
import com.renvino.connectandroidclient.FSG.FSGImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that shows one form as a list and keeps its whole state in org.json objects. Row
 * editors report edits as broadcasts, which broadcastReceiver applies to formDataInputArray before
 * handing the result to the adapter.
 */
public class FormViewController extends Activity implements IFensaLioEvents, com.FensaLio.WebServices.Service1.IFensaLioEvents{

    JSONObject requiredFieldMutableDictionary;
    JSONObject wfPacketMutableDictionary;
    JSONArray shoppingCartMutableArray;
    JSONArray fullfillmentObjectMutableArray;
    JSONArray fullfillmentCommitmentsMutableArray;
    JSONArray jsonFormObjectArray;
    /**
     * Maps a row's ObjGuid to the userIDEnc of the user who signed that row.
     */
    JSONObject formExtraDictionary;
    /**
     * Answers are stored as objects of the form {ObjID, ObjData}. The handlers below look them up
     * by ObjID, ignoring case, and append a new entry only when no entry with that ObjID exists.
     */
    JSONArray formDataInputArray;
    JSONArray fulfillmentDateColorBackgroundColorMutableArray;
    JSONArray processButtonMutableArray;

    Integer signableObjectLocation;
    Integer lockSignatureLocation;
    JSONArray lockArray;

    Boolean shouldSubmitZeroPaymentWarning;
    Boolean isSaving;
    Boolean didGetConfirmationPage;
    Boolean shouldAutosubmitAtNextChance;

    String formRecordID;
    String formDataGuid;

    Button createFreshRecordButton;
    Button formBarButton1;
    Button formBarButton2;
    Button formBarButton3;
    Button formBarButton4;
    Button saveProgressBarButton;

    LinearLayout loadingLayout;
    LinearLayout acknowledgementLayout;

    TextView readOnlyLabel;
    TextView loadingLabel;
    TextView titleLabel;
    TextView acknowledgementLabel;

    String processRecNumEnc;
    String processIDEnc;

    ListView formTableView;

    ProgressBar loadingSpinner;

    ImageView acknowledgementImageView;

    String titleString;
    String userIDEnc;
    String tokenID;
    String nextOwnerIDEnc;
    String nextOwnerName;

    Button printButton;

    FormViewControllerAdapter formViewControllerAdapter;


    Date submittedDate;
    Boolean isRequiredFieldsFilledOut;
    Boolean isContactStaff;

    USAdditions usAdditions;

    FSGImageLoader fsgImageLoader;

    /**
     * True after an edit that has not been saved yet. The save, commit and submit paths below set
     * it back to false.
     */
    Boolean warningClosingForm;
    Integer isReadOnlyNumber;

    /**
     * Row index and sub-object ObjOrderID of the last pressed cell. The drop-down handler reads
     * these fields instead of intent extras.
     */
    Integer selectedCellIndexPath;
    Integer selectedCellPressedObjectNumber;


    Toolbar buttonToolbar;
    Toolbar closeToolbar;
    Toolbar readOnlyToolbar;

    int colorTheme;

    Boolean canCreateFreshRecord;
    Boolean isPrintImagesMode;

    Integer formID;
    /**
     * Dispatches on the action string, ignoring case. onReceive runs on the main thread, so every
     * server call is moved into an AsyncTask. The cancel actions change nothing.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if(action.equalsIgnoreCase("Delegate_SignClicked")){
                warningClosingForm = true;
                String uploadImageGuid = intent.getStringExtra("UploadImageGuid");

                int indexPathRemember = intent.getIntExtra("IndexPathRemember", -1);
                // IndexPathRemember must be a valid row index in jsonFormObjectArray. The -1
                // default gives no row.
                JSONObject tempJsonObject = jsonFormObjectArray.optJSONObject(indexPathRemember);

                Integer tempObjType = tempJsonObject.optInt("ObjType");
                String tempObjGuid = tempJsonObject.optString("ObjGuid");


                // a type 8 object is its own signature object
                JSONObject signatureJsonObject = tempJsonObject;
                JSONObject nameJsonObject = null;
                JSONArray objectsJsonArray;
                // For any type other than 8, the signature sits in Objects at ObjOrderID 4 and the
                // printed name at ObjOrderID 2.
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
                String nameString = nameJsonObject.optString("ObjGuid", null);

                // Both the signature and the name sub-object need a non-empty ObjGuid. Otherwise
                // the broadcast is ignored before formExtraDictionary or the data array changes.
                if(signatureString == null || signatureString.equalsIgnoreCase("") || nameString == null || nameString.equalsIgnoreCase("")){
                    return;
                }

                try {
                    // Records the signer's userIDEnc under the row's own ObjGuid. This happens
                    // even when the upload guid turns out empty below.
                    formExtraDictionary.put(tempObjGuid, userIDEnc);
                } catch (JSONException e) {
                }
// Add Signature to Data Input Array
                JSONObject lastSignatureDictionary = new JSONObject();
                JSONObject lastNameDictionary = new JSONObject();
                // The loop has no break, so with duplicate ObjIDs the last match wins. Because of
                // the else-if, one entry can fill only one of the two slots.
                for(int i = 0; i < formDataInputArray.length(); i++){
                    JSONObject tempDic = formDataInputArray.optJSONObject(i);
                    String objID = tempDic.optString("ObjID");
                    if(objID.equalsIgnoreCase(signatureString)){
                        lastSignatureDictionary = tempDic;
                    }else if(objID.equalsIgnoreCase(nameString)){
                        lastNameDictionary = tempDic;
                    }
                }
                // When no entry matched, lastSignatureDictionary is still the empty placeholder,
                // and the null fallback of optString detects that. Only then is a new entry
                // appended. A matched entry is the array's own element, so it is updated in place.
                String tempObjID = lastSignatureDictionary.optString("ObjID", null);
                if(tempObjID == null){
                    // An empty upload guid leaves both the signature and the name entry untouched.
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
                        // The name entry holds the signing time as whole seconds since the epoch,
                        // as a string. For example, 1234567 ms becomes "1234" after integer
                        // division. The signature entry holds the uploaded image guid instead.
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
                // whatIsLocked runs before the lock fields are handed to the adapter. The adapter
                // therefore gets lockArray and lockSignatureLocation as they stand after that
                // call.
                whatIsLocked(jsonFormObjectArray, null);
                formViewControllerAdapter.setFormDataInputArray(formDataInputArray);
                formViewControllerAdapter.setUserIDEnc(userIDEnc);
                formViewControllerAdapter.setLockArray(lockArray);
                formViewControllerAdapter.setLockSignatureLocation(lockSignatureLocation);
                formViewControllerAdapter.setFormExtraDictionary(formExtraDictionary);
                formViewControllerAdapter.notifyDataSetChanged();
            }else if(action.equalsIgnoreCase("Delegate_SignatureCancelClicked")){

            }else if(action.equalsIgnoreCase("Delegate_DatePickedClicked")){
                int indexPathRemember = intent.getIntExtra("IndexPathRemember", -1);
                Date datePickerDate = (Date) intent.getSerializableExtra("DatePickerDate");
                // This local, read from the intent, shadows the field
                // selectedCellPressedObjectNumber inside this branch.
                int selectedCellPressedObjectNumber = intent.getIntExtra("SelectedCellPressedObjectNumber", -1);
                JSONObject tempJsonObject = jsonFormObjectArray.optJSONObject(indexPathRemember);
                Integer tempObjType = tempJsonObject.optInt("ObjType");
                // a type 14 object holds its own data
                JSONObject currentObjectsDic = tempJsonObject;
                JSONArray objectsJsonArray;
                // Any other type keeps its answers in Objects. The sub-object whose ObjOrderID
                // equals the pressed object number is chosen; if several match, the last one is
                // used.
                if(tempObjType != 14){
                    objectsJsonArray = tempJsonObject.optJSONArray("Objects");
                    currentObjectsDic = null;

                    int i = 0;
                    for(i = 0; i < objectsJsonArray.length(); i++){
                        JSONObject quesDic = objectsJsonArray.optJSONObject(i);
                        // The Integer is compared with an int, so it unboxes and the values are
                        // compared.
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
                    int i = 0;
                    for(i = 0; i < formDataInputArray.length(); i++){
                        JSONObject tempDic = formDataInputArray.optJSONObject(i);

                        if(tempDic.optString("ObjID").equalsIgnoreCase(tempObjGuid)){
                            tempFormDataDictionary = tempDic;
                            break;
                        }
                    }

                    String objID = tempFormDataDictionary.optString("ObjID", null);
                    // If there is no stored entry and no date, the array stays unchanged.
                    if(objID == null){
                        if(datePickerDate != null){
                            // The date is stored as whole seconds since the epoch, in a string.
                            // For example, 1234567 ms is stored as "1234".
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
                            // A null date clears the answer by removing its entry. lastIndex
                            // cannot be null here because the entry was found above. With
                            // duplicates, only the last copy is removed.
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
                // Marks the form as having unsaved changes.
                warningClosingForm = true;
                String dropDownItemSelected = intent.getStringExtra("DropDownItemSelected");
                // A missing extra counts as an empty selection, which removes the stored answer
                // below.
                if(dropDownItemSelected == null){dropDownItemSelected = "";}

                int indexPathRemember = intent.getIntExtra("IndexPathRemember", -1);
                // This branch finds the row and the sub-object through the fields
                // selectedCellIndexPath and selectedCellPressedObjectNumber, not through the
                // IndexPathRemember extra read above. Those fields must be set before this
                // broadcast arrives.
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
                            // An empty selection removes the existing entry, the last copy if the
                            // ObjID repeats.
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

                // The list is hidden behind the loading overlay while the commitment is processed
                // in the background.
                formTableView.setVisibility(View.GONE);
                loadingSpinner.setProgress(0);
                loadingLabel.setText("Saving...Please Wait");
                loadingLayout.setVisibility(View.VISIBLE);

                // Cleared before the work starts because the form data is written to the server in
                // the task below.
                warningClosingForm = false;
                final String aBucketIDEnc = intent.getStringExtra("BucketIDEnc");
                final String aFullfillmentComment = intent.getStringExtra("FullfillmentComment");
                // FullfillmentQuantity arrives as a string and must be a decimal integer.
                // Integer.parseInt throws on null or on other text.
                final Integer aFullfillmentQuantity = Integer.parseInt(intent.getStringExtra("FullfillmentQuantity"));
                AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // Order matters. The current answers are saved before the commitment is
                        // added. The form is reloaded after the commitment attempt, whether it
                        // succeeded or not.
                        saveUserFormData();
                        Boolean wasSuccessful = false;
                        wasSuccessful = addCommitmentWithToken(tokenID, aBucketIDEnc, aFullfillmentComment, aFullfillmentQuantity);
                        reloadFullfillmentForm();
                        return wasSuccessful;
                    }

                    @Override
                    protected void onPostExecute(Boolean wasSuccessful) {
                        super.onPostExecute(wasSuccessful);



                        // Success only means the commitment was accepted. The reservation still
                        // depends on submitting the form, as the message tells the user.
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

                        // All form state is handed to the adapter again after the reload, because
                        // the adapter works from the references it was last given.
                        formViewControllerAdapter.setJsonFormObjectArray(jsonFormObjectArray);
                        formViewControllerAdapter.setLockArray(lockArray);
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

                int indexPathRemember = intent.getIntExtra("IndexPathRemember", -1);
                String paymentSelected = intent.getStringExtra("PaymentSelected");

                // The payment choice is stored under the row's own ObjGuid, not under a
                // sub-object.
                JSONObject tempJsonObject = jsonFormObjectArray.optJSONObject(indexPathRemember);
                String tempObjGuid = null;
                if(tempJsonObject.optString("ObjGuid", null) != null){
                    tempObjGuid = tempJsonObject.optString("ObjGuid", null);
                }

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
                                // A null PaymentSelected extra makes put remove ObjData, leaving
                                // an entry that holds only ObjID.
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

                formViewControllerAdapter.setFormDataInputArray(formDataInputArray);
                formViewControllerAdapter.notifyDataSetChanged();
                // Subtotals are recomputed from the updated answers before the save starts.
                updateShoppingCartSubtotals();

                // Choosing a payment saves the form at once. The list is hidden and the loading
                // overlay shown before saveButtonPressed runs.
                formTableView.setVisibility(View.GONE);
                loadingSpinner.setProgress(0);
                loadingLabel.setText("Saving...Please Wait");
                loadingLayout.setVisibility(View.VISIBLE);
                warningClosingForm = false;
                saveButtonPressed(null);

            }else if(action.equalsIgnoreCase("Delegate_ShoppingCartTotalPaypalInvoice")){
                // The whole workflow packet is sent as one JSON string.
                processShoppingCartWithToken(tokenID, wfPacketMutableDictionary.toString());
            }else if(action.equalsIgnoreCase("Delegate_ShoppingCartTotalPaypalTransactionSuccessWithCartID")){


                loadingSpinner.setProgress(100);
                loadingLayout.setVisibility(View.GONE);
                // The form and the save button are hidden, and the button disabled, before the
                // cart is fetched. This way the form cannot be saved again while the result is
                // pending.
                formTableView.setVisibility(View.GONE);
                saveProgressBarButton.setVisibility(View.GONE);
                saveProgressBarButton.setEnabled(false);

                final String aCartID = intent.getStringExtra("InvoiceCartID");

                AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... voids) {
                        return getShoppingCartWithToken(tokenID, aCartID);
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);
                        JSONObject resultDic = new JSONObject();
                        try {
                            // An unparseable result leaves resultDic empty. Without CartData,
                            // wfPacketMutableDictionary keeps its previous contents and is judged
                            // by the checks below.
                            resultDic = new JSONObject(result);
                        } catch (JSONException e) {
                        }
                        if(resultDic.optString("CartData", null) != null){
                            try {
                                wfPacketMutableDictionary = new JSONObject(resultDic.optString("CartData", ""));
                            } catch (JSONException e) {
                            }
                        }

                        // An empty packet is treated as a failed payment and shows the same error
                        // as a packet without ProcessResponse.
                        if(wfPacketMutableDictionary.length() > 0){
                            warningClosingForm = false;

                            // A ProcessResponse in the packet is what marks the payment as
                            // processed. Without it, the form comes back editable with an error.
                            if(wfPacketMutableDictionary.optString("ProcessResponse", null) != null){


                                createFreshRecordButton.setVisibility(View.GONE);

                                JSONObject processResponceDic = new JSONObject();
                                try {
                                    processResponceDic = new JSONObject(wfPacketMutableDictionary.optString("ProcessResponse", ""));
                                } catch (JSONException e) {
                                }

                                // Load Image
                                if(processResponceDic.optString("AckImage", null) != null){
                                    // isPrintImagesMode must be non-null here because it is
                                    // unboxed. In print-images mode the acknowledgement image is
                                    // fetched on the main thread; otherwise it is fetched in a
                                    // background task.
                                    if(isPrintImagesMode){

                                        acknowledgementImageView.setImageURI(Uri.parse(fsgImageLoader.helpMeGetImageWithID(processResponceDic.optString("AckImage")).getPath()));
                                    }else{

                                        // The task holds the image view only weakly, so a pending
                                        // fetch does not keep the view alive.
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

                                // Only a response with AckMessage shows the acknowledgement area
                                // and hides the loading overlay on this path.
                                if(processResponceDic.optString("AckMessage", null) != null){
                                    acknowledgementLabel.setText(processResponceDic.optString("AckMessage", ""));
                                    acknowledgementImageView.setVisibility(View.VISIBLE);
                                    acknowledgementLabel.setVisibility(View.VISIBLE);
                                    acknowledgementLayout.setVisibility(View.VISIBLE);
                                    printButton.setEnabled(false);
                                    loadingSpinner.setProgress(100);
                                    loadingLayout.setVisibility(View.GONE);
                                }
                                // Set once a ProcessResponse has arrived, even when AckMessage is
                                // missing.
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
                        // isSaving is cleared on every outcome, success or failure.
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

                // The list is hidden before submitting and stays hidden whatever the result.
                formTableView.setVisibility(View.GONE);
                loadingSpinner.setProgress(0);
                loadingLabel.setText("Submitting...Please Wait");
                loadingLayout.setVisibility(View.VISIBLE);

                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // The result of submitWFPacket replaces the packet field. It runs off the
                        // main thread, and the views are touched only in onPostExecute.
                        wfPacketMutableDictionary = submitWFPacket();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        loadingLayout.setVisibility(View.GONE);
                        loadingSpinner.setProgress(100);
                        formTableView.setVisibility(View.GONE);
                        saveProgressBarButton.setVisibility(View.GONE);
                        saveProgressBarButton.setEnabled(false);

                        // An empty packet or a packet without ProcessResponse both end with "Error
                        // Submitting" in the acknowledgement area.
                        if(wfPacketMutableDictionary.length() > 0){
                            warningClosingForm = false;

                            if(wfPacketMutableDictionary.optString("ProcessResponse", null) != null){

                                createFreshRecordButton.setVisibility(View.GONE);

                                JSONObject processResponceDic = new JSONObject();
                                try {
                                    processResponceDic = new JSONObject(wfPacketMutableDictionary.optString("ProcessResponse", ""));
                                } catch (JSONException e) {
                                }
                                // Load Image
                                if(processResponceDic.optString("AckImage", null) != null){
                                    // Same image handling as the PayPal success path: on the main
                                    // thread in print-images mode, otherwise in a background task
                                    // that holds the view weakly.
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

                                if(processResponceDic.optString("AckMessage", null) != null){
                                    acknowledgementLabel.setText(processResponceDic.optString("AckMessage", ""));
                                }
                                // Set once a ProcessResponse has arrived, even when AckMessage is
                                // missing.
                                didGetConfirmationPage = true;
                            }else{


                                acknowledgementLabel.setText("Error Submitting");
                                // Resource id 0 clears the image view.
                                acknowledgementImageView.setImageResource(0);
                            }
                        }else{

                            acknowledgementLabel.setText("Error Submitting");
                            acknowledgementImageView.setImageResource(0);
                        }

                        // The acknowledgement area is shown on every outcome, and printing is
                        // disabled on every outcome.
                        acknowledgementImageView.setVisibility(View.VISIBLE);
                        acknowledgementLabel.setVisibility(View.VISIBLE);
                        acknowledgementLayout.setVisibility(View.VISIBLE);
                        printButton.setEnabled(false);
                        isSaving = false;
                    }
                };
                task.execute();
            }else if(action.equalsIgnoreCase("Delegate_ShoppingCartUpdate")){

                String originalShoppingCartItemSelected = intent.getStringExtra("OriginalShoppingCartItemSelected");
                // A missing item extra counts as no selection, which clears all four cart answers
                // below.
                if(originalShoppingCartItemSelected == null){originalShoppingCartItemSelected = "";}

                String originalShoppingCartItemPrice = intent.getStringExtra("OriginalShoppingCartItemPrice");

                String quantity = intent.getStringExtra("Quantity");
                Integer indexPathRemember = intent.getIntExtra("IndexPathRemember", -1);
                JSONObject tempJsonObject = jsonFormObjectArray.optJSONObject(indexPathRemember);
                Integer tempObjType = tempJsonObject.optInt("ObjType");
                JSONArray objectsJsonArray = tempJsonObject.optJSONArray("Objects");
                int i = 0;


                JSONObject itemDic = null;
                JSONObject priceDic = null;
                JSONObject quantityDic = null;
                JSONObject totalDic = null;
                for(i = 0; i < objectsJsonArray.length(); i++){
                    JSONObject quesDic = objectsJsonArray.optJSONObject(i);
                    // Sub-object roles by ObjOrderID are: 3 the item, 11 the unit price, 10 the
                    // quantity, 12 the line total. If several share an order ID, the last one
                    // wins. All four must be present in Objects.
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
                String itemGuid = itemDic.optString("ObjGuid", null);
                String priceGuid = priceDic.optString("ObjGuid", null);
                String quantityGuid = quantityDic.optString("ObjGuid", null);
                String totalGuid = totalDic.optString("ObjGuid", null);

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
                        // All four cart entries (item, price, quantity, total) depend on the item
                        // selection, not on their own values. An empty item removes the existing
                        // item, price, quantity and total entries and adds none of them.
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
                            // The total is quantity times unit price, both parsed as doubles,
                            // rounded to two places. For example, "3" and "4.50" give "13.50".
                            // String.format uses the default locale, so some locales produce a
                            // comma, as in "13,50". A quantity or price that is null or not
                            // numeric throws here.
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
                            // Same total rule as in the new-entry branch. The existing entry is
                            // overwritten in place.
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
                // Subtotals are recomputed after all four cart entries are updated.
                updateShoppingCartSubtotals();

            }else if(action.equalsIgnoreCase("Delegate_TextFieldCancelClicked")){

            }else if(action.equalsIgnoreCase("Delegate_TextFieldSaveClicked")){
                int indexPathRemember = intent.getIntExtra("IndexPathRemember", -1);
                String itemSelected = intent.getStringExtra("ItemSelected");
                // Unlike the other editors, an empty text is stored as an empty ObjData rather
                // than removing the entry. A null extra is stored as "".
                if(itemSelected == null){itemSelected = "";}
                int selectedCellPressedObjectNumber = intent.getIntExtra("SelectedCellPressedObjectNumber", -1);
                JSONObject tempJsonObject = jsonFormObjectArray.optJSONObject(indexPathRemember);
                Integer tempObjType = tempJsonObject.optInt("ObjType");
                // a type 14 object holds its own data
                JSONObject currentObjectsDic = tempJsonObject;
                JSONArray objectsJsonArray;
                int i = 0;
                // Any other type keeps its answers in Objects. The sub-object whose ObjOrderID
                // equals the pressed object number is chosen; if several match, the last one is
                // used.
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
                    // With no stored entry, a new one is appended even when the text is empty.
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
                formViewControllerAdapter.setFormDataInputArray(formDataInputArray);
                formViewControllerAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Must run after the layout has been set; before that, findViewById finds none of these views.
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
        // The loader gets the application context, so it does not hold a reference to the
        // activity.
        fsgImageLoader.context = getApplicationContext();
        // The token is copied at this moment. tokenID must already be set, and a later
        // reassignment of the field does not reach the loader.
        fsgImageLoader.tokenID = tokenID;
    }
}
