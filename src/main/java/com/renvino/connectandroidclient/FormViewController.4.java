package com.renvino.connectandroidclient;

import android.app.Activity;
import android.app.AlertDialog;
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

import com.FensaLio.WebServices.ServiceData.IFensaLioEvents;
import com.FensaLio.WebServices.ServiceData.ServiceData;
import com.renvino.connectandroidclient.FSG.FSGImageLoader;
import com.renvino.connectandroidclient.FormElements.ShoppingCart.ShoppingCartTotalViewController;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that shows one form, saves and submits it, and drives its shopping-cart payment step.
 * It implements both service event interfaces because the ServiceData instances it creates report
 * back to it through eventHandler.
 */
public class FormViewController extends Activity implements IFensaLioEvents, com.FensaLio.WebServices.Service1.IFensaLioEvents {
    ListView formTableView;
    LinearLayout loadingLayout;
    Boolean isSaving;
    ProgressBar loadingSpinner;
    TextView loadingLabel;
    Button formBarButton1;
    Button formBarButton2;
    Button formBarButton3;
    Button formBarButton4;
    Button saveProgressBarButton;
    Integer selectedCellIndexPath;
    JSONArray processButtonMutableArray;
    Integer isReadOnlyNumber;
    Integer selectedCellPressedObjectNumber;
    JSONArray jsonFormObjectArray;
    int colorTheme;
    JSONArray formDataInputArray;
    JSONObject requiredFieldMutableDictionary;
    JSONArray shoppingCartMutableArray;
    Button printButton;
    ImageView acknowledgementImageView;
    LinearLayout acknowledgementLayout;
    TextView acknowledgementLabel;
    Boolean isRequiredFieldsFilledOut;
    Boolean didGetConfirmationPage;
    Button createFreshRecordButton;
    JSONObject wfPacketMutableDictionary;
    Boolean isPrintImagesMode;
    String tokenID;
    Boolean warningClosingForm;
    Boolean shouldSubmitZeroPaymentWarning;
    Boolean shouldAutosubmitAtNextChance;
    FormViewControllerAdapter formViewControllerAdapter;
    FSGImageLoader fsgImageLoader;

    /**
     * Handles a press on the shopping-cart total row whose index is whatToDo. It does nothing in
     * read-only mode or while a save is in progress. It marks the first process button as pressed,
     * saves, and then opens the payment screen or applies the zero-total rule.
     */
    public void shoppingCartTotalPressed(Integer whatToDo){

        if (isReadOnlyNumber == null){
            if (isSaving == false){
                if (areAllRequiredFieldsCompleted() == true){
                    String isProcessingButtonObjID = "";

                    // Bar button tags are 1-based, as set in
                    // addFormButtonsToTopWithProcessButtonMutableArray, so subtracting 1 gives the
                    // index into processButtonMutableArray. formBarButton1 has a tag only if that
                    // method ran with at least one process button.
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
                        // The indexes were collected in ascending order, so the j-th removal
                        // subtracts j. For example, matches at 2 and 5 remove index 2 and then
                        // index 4.
                        int deleteIndex = deleteIndexArray.optInt(j);
                        if (deleteIndex - j < 0) continue;
                        formDataInputArray.remove(deleteIndex - j);
                    }

                    // All earlier entries for the processing button were removed above, so the
                    // list ends up with exactly one entry for it, set to "true" and placed last.
                    formDataInputArray.put(tempObject);

                    formViewControllerAdapter.setFormDataInputArray(formDataInputArray);

                    formTableView.setVisibility(View.GONE); //hides table data

                    loadingSpinner.setProgress(0);
                    loadingLabel.setText("Saving...Please Wait");
                    loadingLayout.setVisibility(View.VISIBLE);

                    warningClosingForm = false;



                    // The save runs after the processing-button entry is added, so the saved data
                    // already includes it.
                    saveButtonPressed(null);

                    selectedCellIndexPath = whatToDo;
                    selectedCellPressedObjectNumber = 37;

                    // whatToDo is used as an index into jsonFormObjectArray. optJSONObject returns
                    // null when the index is out of range.
                    JSONObject tempPObject2 = jsonFormObjectArray.optJSONObject(selectedCellIndexPath);
                    Integer ObjOrderID = 0;
                    Integer ObjTypeID = Integer.valueOf(tempPObject2.optInt("ObjType"));


                    JSONArray tempPArray = tempPObject2.optJSONArray("Objects");

                    JSONObject tempPObject2For3 = null;

                    for (int i = 0; i < tempPArray.length(); i++){
                        JSONObject tempObject22 = tempPArray.optJSONObject(i);
                        Integer AttribTypeID = Integer.valueOf(tempObject22.optInt("ObjOrderID"));
                        // If several Objects entries have ObjOrderID 3, the last one wins. The
                        // amount and description lookups below read from it.
                        if (AttribTypeID == 3){
                            tempPObject2For3 = tempObject22;

                        }
                        ObjOrderID++;
                    }


                    tempPArray = tempPObject2.optJSONArray("ObjAttributes");

                    JSONObject tempPObject2For29 = null;
                    JSONObject tempPObject2For30 = null;
                    JSONObject tempPObject2For31 = null;

                    for (int i = 0; i < tempPArray.length(); i++){
                        JSONObject tempObject22 = tempPArray.optJSONObject(i);
                        Integer AttribType = Integer.valueOf(tempObject22.optInt("AttribType"));


                        // As read below, types 29, 30 and 31 hold the pay type, the business email
                        // and the item description. A later attribute of the same type replaces an
                        // earlier one.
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

                        // The payment screen opens only when a pay type is configured and not
                        // empty. Otherwise the form is saved and nothing else happens.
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

                        // This finds the input for the total's own GUID (the chosen payment
                        // option) and the input for the order-3 child (the amount). If either
                        // matches more than once, the later entry wins.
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

                        // The fallback objects start empty, so a missing ObjID means no matching
                        // input was found and the extra is left out.
                        if (tempPObject3.optString("ObjID",null) != null){
                            intent.putExtra("OriginalPaymentOption",tempPObject3.optString("ObjData"));
                        }
                        if (tempPObject4.optString("ObjID",null) != null){
                            intent.putExtra("OriginalPaymentOptionDescription",tempPObject4.optString("ObjData"));
                        }


                        // An empty amount, or one that parses to zero, counts as a $0 total. Any
                        // other non-numeric text makes Double.parseDouble throw
                        // NumberFormatException, which nothing here catches.
                        if ((tempPObject4.optString("ObjData","").length() == 0) || (Double.parseDouble(tempPObject4.optString("ObjData"))) == 0){

                            // Zero-total handling takes two presses. The first press shows the
                            // warning and clears shouldSubmitZeroPaymentWarning. A later press
                            // sets shouldAutosubmitAtNextChance, and the check at the end of this
                            // method then submits the form through formButtonAtTopPressed instead
                            // of opening the payment screen. Unboxing these Boolean fields throws
                            // NullPointerException if they were never set.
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
                    // Pushes the failed state and current inputs to the adapter and redraws, so
                    // the list reflects which fields are missing.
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

        // This check runs outside the read-only, saving and required-field checks, but the flag
        // can only be true here if it was set earlier in this same call. It is cleared after
        // formButtonAtTopPressed returns, which happens once that method has started its
        // background task, not when submission finishes.
        if (shouldAutosubmitAtNextChance == true){
            formButtonAtTopPressed(formBarButton1);
            shouldAutosubmitAtNextChance = false;
        }
    }

    /**
     * Returns true only when every key of requiredFieldMutableDictionary has a matching input with
     * non-empty ObjData. It stops at the first failure. It also stores the result in
     * isRequiredFieldsFilledOut and on the adapter, but does not redraw.
     */
    public Boolean areAllRequiredFieldsCompleted(){


        isRequiredFieldsFilledOut = true;


        JSONArray tempArray = new JSONArray();
        // names() returns null for an empty object, so with no required fields the result stays
        // true.
        tempArray = requiredFieldMutableDictionary.names();

        if (tempArray != null) {

            for (int i = 0; i < tempArray.length();i++) {

                String tempString = tempArray.optString(i);


                JSONArray matchIfExistArray = new JSONArray();


                for (int j = 0; j < formDataInputArray.length();j++){
                    JSONObject tempObject = formDataInputArray.optJSONObject(j);

                    // A key matches when its lowercased text contains the input's ObjID. Only the
                    // first match is checked below.
                    if (tempString.toLowerCase().contains(tempObject.optString("ObjID"))){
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


        formViewControllerAdapter.setIsRequiredFieldsFilledOut(isRequiredFieldsFilledOut);


        return isRequiredFieldsFilledOut;
    }

    /**
     * Saves and then submits the form, on two chained background tasks. isSaving blocks re-entry
     * until the final onPostExecute clears it. All bar buttons and the save button stay disabled
     * throughout.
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

                // The tag is parsed from its text, so it can be an Integer or a numeric String. It
                // is 1-based like the other bar buttons.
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

            // Unlike the cart path, this removes only the last matching entry before appending the
            // new one.
            if (deleteObjectIndex != null) {
                formDataInputArray.remove(deleteObjectIndex.intValue());
            }

            formDataInputArray.put(tempObject);


            formTableView.setVisibility(View.GONE); //hides table data

            loadingSpinner.setProgress(0);
            loadingLabel.setText("Saving...Please Wait");
            loadingLayout.setVisibility(View.VISIBLE);

            warningClosingForm = false;



            // Each task's onPostExecute runs on the UI thread, which is why view changes happen
            // there. The submit task starts only after the save task finishes, so the submission
            // follows the save.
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

                            // The request packet held in this field is replaced by the server's
                            // reply. AsyncTask makes this assignment visible to onPostExecute.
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


                            // An empty reply means submitWFPacket failed or got nothing back.
                            if (wfPacketMutableDictionary.length() > 0){

                                warningClosingForm = false;


                                String isOptionalReceipt = null;

                                isOptionalReceipt = wfPacketMutableDictionary.optString("ProcessResponse",null);


                                if (isOptionalReceipt != null) {


                                            createFreshRecordButton.setVisibility(View.GONE);



                                    JSONObject confirmationPage = new JSONObject();

                                    try {
                                        // ProcessResponse holds JSON as a string. If it fails to
                                        // parse, confirmationPage stays empty, so no image or
                                        // message is shown, yet didGetConfirmationPage is still
                                        // set.
                                        confirmationPage = new JSONObject(wfPacketMutableDictionary.optString("ProcessResponse", ""));
                                    } catch (JSONException exception) {
                                    }


                                    String x = confirmationPage.optString("AckImage",null);
                                    if (x != null) {



                                    // In print-images mode the image is fetched on the current
                                    // thread. Otherwise it is fetched in a background task and
                                    // shown when that task finishes.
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

                                                // A null file means the image could not be obtained,
                                                // so the placeholder is shown instead.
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

                                    didGetConfirmationPage = true;


                                }
                                else {
                                    acknowledgementLabel.setText("Error Submitting");

                                    // Resource 0 clears any image left from before.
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

                            // This is the only place isSaving goes back to false, so it happens
                            // after every submit, whether it succeeded or failed.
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
     * Sends wfPacketMutableDictionary with tokenID and returns the parsed reply. It returns an
     * empty object when the reply is empty, not JSON, or the call throws, so callers test length()
     * > 0.
     */
    public JSONObject submitWFPacket(){

        ServiceData fsgService = new ServiceData();
        fsgService.eventHandler = this;

        try {
            // The packet is XML-escaped before sending and the reply is unescaped before parsing.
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
     * Same check as areAllRequiredFieldsCompleted, but it skips the required key equal to
     * signatureObjGuid, ignoring case. A null signatureObjGuid throws as soon as there is at least
     * one key.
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

                    if (tempString.toLowerCase().contains(tempObject.optString("ObjID"))){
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

    /**
     * Assigns up to four process buttons, in array order, to the bar buttons with tags 1 to 4.
     * Entries after the fourth match no case and are ignored. Bar buttons with no entry keep their
     * previous state.
     */
    public void addFormButtonsToTopWithProcessButtonMutableArray(JSONArray tempArray){

        Integer tag = 1;
        // With no process buttons, the save button is disabled and its text is blanked.
        if (tempArray != null && tempArray.length() > 0) {
            warningClosingForm = true;

        }
        else {

            saveProgressBarButton.setEnabled(false);
            String s = "";
            saveProgressBarButton.setText(s);
        }

        // When the cart has items, the bar buttons are blank and disabled but still tagged,
        // because shoppingCartTotalPressed reads formBarButton1's tag to find the processing
        // button.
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
     * Returns the cart as JSON text. It returns "{}" when shoppingCartNumber is null or not an
     * integer, when the call throws, or when the reply is empty or not JSON. The tokenID parameter
     * hides the field of the same name.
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



}
