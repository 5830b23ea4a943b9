/*
 * Binds a JSON form description to a ListView, one row per element of jsonFormObjectArray.
 * getItemViewType maps each ObjType to one of 26 recycle slots. getView inflates or reuses a row
 * and keeps its child views in a holder stored as the view's tag. It styles the row through a
 * designer helper and, for inputs, fills in the saved answer found by ObjGuid in
 * formDataInputArray. lockArray disables rows, and requiredFieldMutableDictionary together with
 * isRequiredFieldsFilledOut paints empty required fields red. User actions leave only through the
 * FormViewController callbacks given to the constructor. Images load on AsyncTasks, and
 * imageLoadTokens drops loads that a recycled ImageView no longer wants.
 */
package com.renvino.connectandroidclient;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

import com.renvino.connectandroidclient.FSG.FSGImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As a BaseAdapter it is driven by the ListView. The list calls getCount, getViewTypeCount and
 * getItemViewType to plan recycling, then getView for each visible position, handing back an
 * earlier view of the same type when one scrolls off screen. getView reads the fields below on
 * each call, so a value changed through a setter affects only rows bound after the change.
 */
public class FormViewControllerAdapter extends BaseAdapter {

    /**
     * Callback targets supplied by the owning controller. Every listener and watcher that uses one
     * checks it for null first, so any of them may be null; a null callback only means that kind
     * of user action is not reported.
     */
    private FormViewController.formButtonPressed mFormButtonPressed;
    private FormViewController.switchPressed mSwitchPressed;
    private FormViewController.textFieldDidChange mTextFieldDidChange;
    private FormViewController.textViewDidChange mTextViewDidChange;
    private FormViewController.unlockSignatureButtonPressed mUnlockSignatureButtonPressed;
    private FormViewController.fullfillmentDeregisterButtonPressed mFullfillmentDeregisterButtonPressed;
    private FormViewController.fullfillmentSignUpButtonPressed mFullfillmentSignUpButtonPressed;
    private FormViewController.bigTextViewDidChange mBigTextFieldDidChange;
    /**
     * One JSON object per list row, in display order. getCount, getItemViewType and getView all
     * index it by position. Fulfillment templates 2 to 4 also read position-1 and position+1 to
     * compare start dates, so reordering the array changes how neighbouring rows are shown.
     */
    private JSONArray jsonFormObjectArray;
    /**
     * The list that hosts these rows. The click listeners on text rows call its performItemClick,
     * so a tap on an input field is passed on through the list's own item-click handling.
     */
    private ListView formTableView;
    /**
     * Must be an Activity, because every inflation casts it to Activity to get a LayoutInflater.
     * It also supplies the resources for the phone_view flag and is the parent context of the
     * commitment views built at runtime.
     */
    private Context context;

    /**
     * Replacing the array does not refresh the list by itself. The caller still has to notify the
     * adapter of the data change before rows are rebuilt from the new array.
     */
    public void setJsonFormObjectArray(JSONArray jsonFormObjectArray) {
        this.jsonFormObjectArray = jsonFormObjectArray;
    }

    /**
     * The click listeners read this field when they fire, not when they are created. Swapping the
     * ListView here therefore also redirects taps on rows that are already on screen.
     */
    public void setFormTableView(ListView formTableView) {
        this.formTableView = formTableView;
    }

    /**
     * Saved user answers: objects with an ObjID and an ObjData value. Each user-input helper
     * searches it linearly, ignoring case, for the element's ObjGuid and keeps the first match, so
     * when two entries share an ObjID only the earlier one is ever shown.
     */
    private JSONArray formDataInputArray;
    /**
     * Parallel to the rows: optBoolean(position) being true disables that row. A missing index
     * reads as false, so rows past the end of this array stay enabled. The array itself must be
     * non-null whenever a row is bound.
     */
    private JSONArray lockArray;
    private JSONObject validationFieldMutableDictionary;
    /**
     * Keyed by ObjGuid. Any key that is present marks that element as required. It only has an
     * effect while isRequiredFieldsFilledOut is false, when required inputs without saved data get
     * a red background.
     */
    private JSONObject requiredFieldMutableDictionary;
    /**
     * Unboxed by every user-input helper, so it must be non-null before any input or signature row
     * is bound; a null value throws NullPointerException inside getView.
     */
    private Boolean isRequiredFieldsFilledOut;
    private Boolean isValidationFieldsFilledOut;
    /**
     * When true, signature images are fetched with helpMeGetAttachmentWithID on the calling thread
     * instead of on a background task. It is unboxed, so it must be non-null whenever a signature
     * with saved data is bound.
     */
    private Boolean isPrintImagesMode;
    /**
     * Supplies image files. The code here calls helpMeGetImageWithID from background tasks and
     * helpMeGetAttachmentWithID on the UI thread, and treats a null File from the background call
     * as no image.
     */
    private FSGImageLoader fsgImageLoader;
    /**
     * The latest image request for each ImageView; a finished load is shown only while it is still the latest.
     */
    private final WeakHashMap<ImageView, Object> imageLoadTokens = new WeakHashMap<ImageView, Object>();
    /**
     * Row position whose signature may be unlocked. The unlock button is visible only on this row,
     * and only when the signature's entry in formExtraDictionary equals userIDEnc. A null value
     * hides the unlock button on every row.
     */
    private Integer lockSignatureLocation;
    /**
     * Maps a signature row's ObjGuid to the value compared with userIDEnc. It is read only for the
     * row at lockSignatureLocation, because the check before it short-circuits, so it may be null
     * while no row matches that position.
     */
    private JSONObject formExtraDictionary;
    private String userIDEnc;
    /**
     * Only whether it is null matters. Any non-null value puts the subtotal row into read-only
     * mode, which hides the pay button and shows the stored message, if one exists.
     */
    private Integer isReadOnlyNumber;
    /**
     * Per-row colour flags for fulfillment templates 2 to 4. An explicit false paints the row and
     * its commitment list light blue. True or a missing index leaves them white. The flag is
     * applied only to rows that have a start date.
     */
    private JSONArray fulfillmentDateColorBackgroundColorMutableArray;


    /**
     * Stores each argument by reference without copying. The JSON arrays and objects stay shared
     * with the caller, so changes the caller makes to them later appear the next time a row is
     * bound.
     */
    public FormViewControllerAdapter(Context context, JSONArray jsonFormObjectArray, JSONArray formDataInputArray, JSONArray lockArray, JSONObject requiredFieldMutableDictionary,
                                     Boolean isRequiredFieldsFilledOut, Boolean isPrintImagesMode , FSGImageLoader fsgImageLoader, Integer lockSignatureLocation,
                                     JSONObject formExtraDictionary, String userIDEnc, Integer isReadOnlyNumber, ListView formTableView, JSONArray fulfillmentDateColorBackgroundColorMutableArray,
                                     FormViewController.switchPressed mSwitchPressed,
                                     FormViewController.formButtonPressed mFormButtonPressed,
                                     FormViewController.unlockSignatureButtonPressed mUnlockSignatureButtonPressed,
                                     FormViewController.textFieldDidChange mTextFieldDidChange,
                                     FormViewController.bigTextViewDidChange mBigTextFieldDidChange,
                                     FormViewController.textViewDidChange mTextViewDidChange,
                                     FormViewController.fullfillmentSignUpButtonPressed mFullfillmentSignUpButtonPressed,
                                     FormViewController.fullfillmentDeregisterButtonPressed mFullfillmentDeregisterButtonPressed) {

        // The context is kept for the adapter's whole lifetime and cast to Activity on every
        // inflation. Passing a non-Activity context therefore fails with ClassCastException on the
        // first getView that has to inflate.
        this.context = context;
        this.jsonFormObjectArray = jsonFormObjectArray;
        this.formDataInputArray = formDataInputArray;
        this.lockArray = lockArray;
        this.validationFieldMutableDictionary = validationFieldMutableDictionary;
        this.requiredFieldMutableDictionary = requiredFieldMutableDictionary;
        this.isRequiredFieldsFilledOut = isRequiredFieldsFilledOut;
        this.isValidationFieldsFilledOut = isValidationFieldsFilledOut;
        // The print-mode flag is stored boxed and unboxed when signatures are bound, so callers
        // must pass Boolean.TRUE or Boolean.FALSE, never null, when signatures with data exist.
        this.isPrintImagesMode = isPrintImagesMode;
        // The same loader instance is shared by every image and signature task started by this
        // adapter.
        this.fsgImageLoader = fsgImageLoader;
        this.lockSignatureLocation = lockSignatureLocation;
        this.formExtraDictionary = formExtraDictionary;
        this.userIDEnc = userIDEnc;
        this.isReadOnlyNumber = isReadOnlyNumber;
        // The ListView given here is the one the text-row click listeners dispatch to, unless
        // setFormTableView replaces it later.
        this.formTableView = formTableView;
        // Indexed by the same positions as jsonFormObjectArray; fulfillment rows read it with a
        // default of true.
        this.fulfillmentDateColorBackgroundColorMutableArray = fulfillmentDateColorBackgroundColorMutableArray;


        // The callbacks have no setters, so the ones captured here stay fixed for the adapter's
        // lifetime and are read each time a listener fires.
        this.mSwitchPressed = mSwitchPressed;
        this.mFormButtonPressed = mFormButtonPressed;
        this.mUnlockSignatureButtonPressed = mUnlockSignatureButtonPressed;
        this.mTextFieldDidChange = mTextFieldDidChange;
        this.mTextViewDidChange = mTextViewDidChange;
        this.mFullfillmentSignUpButtonPressed = mFullfillmentSignUpButtonPressed;
        this.mFullfillmentDeregisterButtonPressed = mFullfillmentDeregisterButtonPressed;

        // Feeds MyEditBigTextWatcher, so edits in big text rows are never reported through
        // mTextFieldDidChange.
        this.mBigTextFieldDidChange = mBigTextFieldDidChange;

    }


    /**
     * Positions in the new array line up with jsonFormObjectArray. Rows bound later read it with a
     * default of true, so a shorter array leaves the trailing fulfillment rows white.
     */
    public void setFulfillmentDateColorBackgroundColorMutableArray(JSONArray fulfillmentDateColorBackgroundColorMutableArray) {
        this.fulfillmentDateColorBackgroundColorMutableArray = fulfillmentDateColorBackgroundColorMutableArray;
    }

    /**
     * Null restores the interactive subtotal row with a visible pay button. Any other value
     * switches that row to read-only display at its next bind.
     */
    public void setIsReadOnlyNumber(Integer isReadOnlyNumber) {
        this.isReadOnlyNumber = isReadOnlyNumber;
    }

    /**
     * Compared, ignoring case, with formExtraDictionary values when deciding whether the signature
     * unlock button is shown.
     */
    public void setUserIDEnc(String userIDEnc) {
        this.userIDEnc = userIDEnc;
    }


    /**
     * Must contain the ObjGuid of the signature row at lockSignatureLocation for that row's unlock
     * button to be able to appear.
     */
    public void setFormExtraDictionary(JSONObject formExtraDictionary) {
        this.formExtraDictionary = formExtraDictionary;
    }

    /**
     * Pass null to hide every unlock button at the next rebind, or a row position to offer
     * unlocking on that row only.
     */
    public void setLockSignatureLocation(Integer lockSignatureLocation) {
        this.lockSignatureLocation = lockSignatureLocation;
    }


    /**
     * The background tasks read this field when doInBackground runs, not when they are created, so
     * a replacement also reaches tasks that have not started yet.
     */
    public void setFsgImageLoader(FSGImageLoader fsgImageLoader) {
        this.fsgImageLoader = fsgImageLoader;
    }

    /**
     * Must be non-null. It decides between a synchronous attachment read and a background image
     * load for each signature bound afterwards.
     */
    public void setIsPrintImagesMode(Boolean isPrintImagesMode) {
        this.isPrintImagesMode = isPrintImagesMode;
    }

    /**
     * Positions in the new array line up with jsonFormObjectArray, and rows beyond its length
     * count as unlocked.
     */
    public void setLockArray(JSONArray lockArray) {
        this.lockArray = lockArray;
    }


    /**
     * Only whether a key is present matters; the values stored under the keys are never read here.
     */
    public void setRequiredFieldMutableDictionary(JSONObject requiredFieldMutableDictionary) {
        this.requiredFieldMutableDictionary = requiredFieldMutableDictionary;
    }

    /**
     * Every user-input helper searches the replacement array, so rows bound afterwards show its
     * values.
     */
    public void setFormDataInputArray(JSONArray formDataInputArray) {
        this.formDataInputArray = formDataInputArray;
    }

    /**
     * Setting true stops all red required-field highlighting on rows bound afterwards. It must
     * never be set to null.
     */
    public void setIsRequiredFieldsFilledOut(Boolean isRequiredFieldsFilledOut) {
        this.isRequiredFieldsFilledOut = isRequiredFieldsFilledOut;
    }

    public void setIsValidationFieldsFilledOut(Boolean isValidationFieldsFilledOut) {
        this.isValidationFieldsFilledOut = isValidationFieldsFilledOut;
    }

    public void setValidationFieldMutableDictionary(JSONObject validationFieldMutableDictionary) {
        this.validationFieldMutableDictionary = validationFieldMutableDictionary;
    }

    /**
     * The row count is the raw array length, so the array must be non-null whenever the list asks
     * for its size.
     */
    @Override
    public int getCount() {
        return jsonFormObjectArray.length();
    }

    @Override
    public Object getItem(int i) {
        // Uses opt, so an index out of range gives null instead of throwing.
        return jsonFormObjectArray.opt(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart. The text-row click listeners pass
        // this 0 on to performItemClick unchanged.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType can return, which is 0 through
        // 25. ListView keeps a separate recycle pool per value, and a returned type at or above
        // this count breaks recycling.
        return  26;
    }

    @Override
    public int getItemViewType(int pos) {
        // Assumes every element is a JSONObject. optJSONObject returns null for anything else, and
        // the next line would then throw NullPointerException.
        JSONObject object = jsonFormObjectArray.optJSONObject(pos);
        int objID = object.optInt("ObjType");

        // Each slot is served by a single holder class. Unknown ObjTypes fall into slot 0 together
        // with ObjType 1, because getView's default branch also builds a BoldTitleElement. As a
        // result the cast of a recycled view's tag in getView always matches.
        switch(objID)
        {
            case 1:
                return 0; //Bold Title Element
            case 2:
                return 1; //Simple Text Input Element
            case 3:
                return 2; //Simple Drop Down Element
            case 42:
                return 3; //Profile Drop Down Element
            case 4:
            case 5:
                return 4; //Simple Check Box Element
            case 6:
                return 5; //Simple Button Element
            case 8:
                return 6; //Image Element
            case 10:
                return 7; //Signature Element
            case 11:
                return 8; //Date Input Element
            case 12:
                return 9; //Phone Number Element
            case 14:
                return 10; //Only Text Input Element
            case 16:
                return 11; //Time Input Element
            case 18:
                return 12; //Big Text Element
            case 19:
                return 13; //Title Header Element
            case 21:
                return 14; //Text Input Element
            case 23:
                return 15; //Spacer Element
            case 24:
                return 16; //Attachment Element
            case 25:
                return 17; //Link Element
            case 27:
                return 18; //Line Element
            case 29:
                return 19; //Profile Text Input Element
            case 33:
                return 20; //Shopping Cart Element
            case 37:
                return 21; //Shopping Cart Subtotal Element
            case 38:
                return 22; //Fullfillment Template #1
            case 39:
                return 23; //Fullfillment Template #2
            case 40:
                return 24; //Fullfillment Template #3
            case 41:
                return 25; //Fullfillment Template #4
            default:
                return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        // convertView comes from the recycle pool of this position's view type. When it is
        // non-null, its tag is already the holder class this branch casts to.
        View v = convertView;

        // The row object is fetched once here for the null checks. Each branch fetches the same
        // object again under the name formItem.
        JSONObject item = jsonFormObjectArray.optJSONObject(position);
        int listItemType = item.optInt("ObjType");
        // Used directly only by the checkbox and button branches. The other branches take their
        // text from nested Objects parts through labelDesignerDriveThrough, which writes each
        // part's own ObjDesc.
        String listItemTitle = item.optString("ObjDesc");

        //accumulated height of the commitment rows
        Integer commitmentRowHeightSum = 0;

        // The branch is chosen by raw ObjType, while getItemViewType chose the recycle slot. Both
        // switches must list the same ObjTypes. Otherwise a view inflated for one type could come
        // back into a branch that casts its tag to a different holder class.
        switch(listItemType)
        {
            case 1:

                //Bold Title Element

                BoldTitleElement boldTitleElement;

                // A new row view is inflated only here. findViewById runs just once per view, and
                // the holder saved as the tag lets later rebinds reach the children without
                // looking them up again.
                if(v == null) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    // Inflating with attachToRoot false lets the ListView add the row itself while
                    // still applying the parent's layout parameters.
                    v = inflater.inflate(R.layout.bold_title_element, viewGroup, false);

                    boldTitleElement = new BoldTitleElement();

                    boldTitleElement.titleLabel = (TextView) v.findViewById(R.id.titleLabel);
                    boldTitleElement.titleView = (LinearLayout) v.findViewById(R.id.titleView);

                    // The grey background is set only when the view is inflated. Recycled
                    // bold-title views keep it because this branch never writes a background
                    // during binding.
                    boldTitleElement.titleView.setBackgroundColor(Color.parseColor("#F5F5F5"));
                    boldTitleElement.titleLabel.setBackgroundColor(Color.parseColor("#F5F5F5"));

                    //Save populated object to View
                    v.setTag(boldTitleElement);

                }else{
                    // Get existing object from View
                    boldTitleElement = (BoldTitleElement) v.getTag();
                }

                if(item != null){

                    JSONObject formItem = jsonFormObjectArray.optJSONObject(position);

                    // Tags hold position + 1 rather than position. Click handlers subtract 1 to
                    // get the row index back, so row 0 carries tag 1 and row 7 carries tag 8.
                    boldTitleElement.titleLabel.setTag(position + 1);

                    /************************

                     ObjAttributes area..

                     *****************/

                    boldTitleElement.titleLabel = labelDesignerDriveThrough(formItem, boldTitleElement.titleLabel);

                    // optBoolean returns false when lockArray is shorter than the list, so rows
                    // past its end are treated as unlocked.
                    Boolean enabledStatus = lockArray.optBoolean(position);

                    // Disabling a container does not disable its children in Android. That is why
                    // the input branches below also disable the field itself when the row is
                    // locked.
                    if(enabledStatus){
                        boldTitleElement.titleView.setEnabled(false);
                    }else{
                        boldTitleElement.titleView.setEnabled(true);
                    }

                }

                // Each branch returns the view it bound, and ListView may offer it back later as
                // convertView for this view type.
                return v;

            // Plain labelled text input: part 1 is the label and part 3 the editable field, whose
            // edits are reported through textFieldDidChange.
            case 2:

                //Simple Text Input Element

                SimpleTextInputElement simpleTextInputElement;

                // Holders built here start with a null simpleTextWatcher, which is why the watcher
                // removal below checks for null.
                if(v == null) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    v = inflater.inflate(R.layout.simple_text_input_element, viewGroup, false);

                    simpleTextInputElement = new SimpleTextInputElement();

                    simpleTextInputElement.simpleTextLabel = (TextView) v.findViewById(R.id.simpleTextLabel);
                    simpleTextInputElement.simpleTextField = (EditText) v.findViewById(R.id.simpleTextField);

                    simpleTextInputElement.simpleTextView = (LinearLayout) v.findViewById(R.id.simpleTextView);

                    //Save populated object to View
                    v.setTag(simpleTextInputElement);

                }else{
                    // Get existing object from View
                    simpleTextInputElement = (SimpleTextInputElement) v.getTag();
                }


                if(item != null){

                    JSONObject formItem = jsonFormObjectArray.optJSONObject(position);

                    // The tag is set before the watcher is attached, so the controller callback
                    // can read the row from the field's tag.
                    simpleTextInputElement.simpleTextField.setTag(position + 1);
                    // The watcher from the row this view showed last must come off before the
                    // saved text is written. Otherwise that setText would fire the old watcher and
                    // report this row's value as an edit by the user.
                    if(simpleTextInputElement.simpleTextWatcher != null){
                        simpleTextInputElement.simpleTextField.removeTextChangedListener(simpleTextInputElement.simpleTextWatcher);
                    }
                    simpleTextInputElement.simpleTextLabel.setTag(position + 1);
                    // Re-enabled first, because a recycled field may have been disabled by a
                    // locked row or by AttribType 12, and neither of those ever enables it again.
                    simpleTextInputElement.simpleTextField.setEnabled(true);

                    /************************

                     ObjAttributes

                     *****************/

                    JSONArray textFieldObjectArray = formItem.optJSONArray("Objects");

                    // Objects lists the element's parts, told apart by ObjOrderID; ids this branch
                    // does not handle are skipped. A missing Objects array makes optJSONArray
                    // return null, and the loop then throws NullPointerException.
                    for(int i = 0; i < textFieldObjectArray.length(); i++){

                        JSONObject textFieldObjectArrayItem = textFieldObjectArray.optJSONObject(i);

                        int textFieldObjectArrayItemType = textFieldObjectArrayItem.optInt("ObjOrderID");

                        switch(textFieldObjectArrayItemType)
                        {
                            case 1:
                                //Label
                                simpleTextInputElement.simpleTextLabel = labelDesignerDriveThrough(textFieldObjectArrayItem, simpleTextInputElement.simpleTextLabel);

                                break;
                            case 3:
                                //Field
                                simpleTextInputElement.simpleTextField = textfieldDesignerDriveThrough(textFieldObjectArrayItem, simpleTextInputElement.simpleTextField);

                                // Styling runs before the saved value is loaded, and the watcher
                                // is attached only afterwards, so filling the field here never
                                // reaches the change callback.
                                simpleTextInputElement.simpleTextField = textfieldUserTextInput(textFieldObjectArrayItem, simpleTextInputElement.simpleTextField);

                                break;
                        }
                    }

                    // A locked row disables both the container and the field. An unlocked row
                    // leaves the field as set above, which AttribType 12 may already have
                    // disabled.
                    Boolean enabledStatus = lockArray.optBoolean(position);

                    if(enabledStatus){
                        simpleTextInputElement.simpleTextView.setEnabled(false);
                        simpleTextInputElement.simpleTextField.setEnabled(false);
                    }else{
                        simpleTextInputElement.simpleTextView.setEnabled(true);
                    }

                    // A new watcher is built on every bind and remembered in the holder, so the
                    // next rebind removes exactly this instance.
                    simpleTextInputElement.simpleTextWatcher = new MyTextWatcher(simpleTextInputElement.simpleTextField, mTextFieldDidChange);
                    simpleTextInputElement.simpleTextField.addTextChangedListener(simpleTextInputElement.simpleTextWatcher);

                    // The tag is read when the click happens rather than captured now, so the
                    // listener stays correct after the view is recycled for another row.
                    simpleTextInputElement.simpleTextField.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Re-dispatches the tap as a list item click. For example, tag 5 gives
                            // row 4; getView(4, null, null) then builds a new row view to pass
                            // along with id 0. The tag must be numeric or Integer.parseInt throws.
                            formTableView.performItemClick(formTableView.getAdapter().getView(Integer.parseInt(v.getTag().toString())-1, null, null), Integer.parseInt(v.getTag().toString())-1, formTableView.getAdapter().getItemId(Integer.parseInt(v.getTag().toString())-1));
                        }
                    });
                }

                // No click listener is removed on the inflate path; the one set above simply
                // replaces any earlier listener on this field.
                return v;

            // Drop-down rows show their value in a plain TextView. This branch attaches no watcher
            // and no click listener.
            case 3:

                SimpleDropDownElement simpleDropDownElement;

                if(v == null) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    v = inflater.inflate(R.layout.simple_drop_down_element, viewGroup, false);

                    simpleDropDownElement = new SimpleDropDownElement();

                    simpleDropDownElement.dropDownLabel = (TextView) v.findViewById(R.id.dropDownLabel);
                    // Declared as TextView, so the TextView overloads of
                    // textfieldDesignerDriveThrough and textfieldUserTextInput are chosen for this
                    // field.
                    simpleDropDownElement.dropDownTextField = (TextView) v.findViewById(R.id.dropDownTextField);

                    simpleDropDownElement.dropDownView = (LinearLayout) v.findViewById(R.id.dropDownView);

                    //Save populated object to View
                    v.setTag(simpleDropDownElement);

                }else{
                    // Get existing object from View
                    simpleDropDownElement = (SimpleDropDownElement) v.getTag();
                }

                if(item != null){

                    JSONObject formItem = jsonFormObjectArray.optJSONObject(position);

                    // Both the label and the value view carry position + 1, so whichever one
                    // receives a tap identifies the row.
                    simpleDropDownElement.dropDownLabel.setTag(position + 1);
                    simpleDropDownElement.dropDownTextField.setTag(position + 1);

                    /************************

                     ObjAttributes

                     *****************/


                    JSONArray dropDownObjectArray = formItem.optJSONArray("Objects");

                    // Only the label (1) and the value (3) parts are read; the value is shown with
                    // the field's hint when no saved data exists.
                    for(int i = 0; i < dropDownObjectArray.length(); i++){

                        JSONObject dropDownObjectArrayItem = dropDownObjectArray.optJSONObject(i);

                        int dropDownObjectArrayItemType = dropDownObjectArrayItem.optInt("ObjOrderID");

                        switch(dropDownObjectArrayItemType)
                        {
                            case 1:
                                //Label
                                simpleDropDownElement.dropDownLabel = labelDesignerDriveThrough(dropDownObjectArrayItem, simpleDropDownElement.dropDownLabel);

                                break;
                            case 3:
                                //Field
                                simpleDropDownElement.dropDownTextField = textfieldDesignerDriveThrough(dropDownObjectArrayItem, simpleDropDownElement.dropDownTextField);

                                simpleDropDownElement.dropDownTextField = textfieldUserTextInput(dropDownObjectArrayItem, simpleDropDownElement.dropDownTextField);

                                break;
                        }
                    }

                    // A locked drop-down disables only its container; the value view is left as
                    // the styling helpers set it.
                    Boolean enabledStatus = lockArray.optBoolean(position);

                    if(enabledStatus){
                        simpleDropDownElement.dropDownView.setEnabled(false);
                    }else{
                        simpleDropDownElement.dropDownView.setEnabled(true);
                    }
                }

                return v;


            // Profile drop-downs bind exactly like ObjType 3 but use their own layout, holder
            // class and recycle slot 3.
            case 42:

                ProfileDropDownElement profileDropDownElement;

                // Inflated from profile_drop_down_element, so its view ids mirror the simple
                // drop-down layout.
                if(v == null) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    v = inflater.inflate(R.layout.profile_drop_down_element, viewGroup, false);

                    profileDropDownElement = new ProfileDropDownElement();

                    profileDropDownElement.dropDownLabel = (TextView) v.findViewById(R.id.dropDownLabel);
                    profileDropDownElement.dropDownTextField = (TextView) v.findViewById(R.id.dropDownTextField);

                    profileDropDownElement.dropDownView = (LinearLayout) v.findViewById(R.id.dropDownView);

                    //Save populated object to View
                    v.setTag(profileDropDownElement);

                }else{
                    // Get existing object from View
                    profileDropDownElement = (ProfileDropDownElement) v.getTag();
                }

                if(item != null){

                    JSONObject formItem = jsonFormObjectArray.optJSONObject(position);

                    profileDropDownElement.dropDownLabel.setTag(position + 1);
                    profileDropDownElement.dropDownTextField.setTag(position + 1);

                    /************************

                     ObjAttributes

                     *****************/

                    JSONArray dropDownObjectArray = formItem.optJSONArray("Objects");

                    for(int i = 0; i < dropDownObjectArray.length(); i++){

                        JSONObject dropDownObjectArrayItem = dropDownObjectArray.optJSONObject(i);

                        int dropDownObjectArrayItemType = dropDownObjectArrayItem.optInt("ObjOrderID");

                        switch(dropDownObjectArrayItemType)
                        {
                            case 1:
                                //Label
                                profileDropDownElement.dropDownLabel = labelDesignerDriveThrough(dropDownObjectArrayItem, profileDropDownElement.dropDownLabel);

                                break;
                            case 3:
                                //Field
                                profileDropDownElement.dropDownTextField = textfieldDesignerDriveThrough(dropDownObjectArrayItem, profileDropDownElement.dropDownTextField);

                                profileDropDownElement.dropDownTextField = textfieldUserTextInput(dropDownObjectArrayItem, profileDropDownElement.dropDownTextField);

                                break;
                        }
                    }

                    Boolean enabledStatus = lockArray.optBoolean(position);

                    if(enabledStatus){
                        profileDropDownElement.dropDownView.setEnabled(false);
                    }else{
                        profileDropDownElement.dropDownView.setEnabled(true);
                    }
                }

                return v;

            // ObjTypes 5 and 4 share this branch and recycle slot 4, so a recycled switch row may
            // come from either type.
            case 5:

            case 4:

                //Handles all switch /checkbox data types now. (5 or 4)

                SimpleCheckBoxElement simpleCheckBoxElement;

                if(v == null) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    v = inflater.inflate(R.layout.simple_check_box_element, viewGroup, false);

                    simpleCheckBoxElement = new SimpleCheckBoxElement();

                    simpleCheckBoxElement.checkBoxLabel = (TextView) v.findViewById(R.id.checkBoxLabel);
                    // Stored as a Switch, and the tint code depends on that: getThumbDrawable and
                    // getTrackDrawable are Switch methods.
                    simpleCheckBoxElement.checkBoxSwitch = (Switch) v.findViewById(R.id.checkBoxSwitch);

                    simpleCheckBoxElement.checkBoxView = (LinearLayout) v.findViewById(R.id.checkBoxView);

                    //Save populated object to View
                    v.setTag(simpleCheckBoxElement);

                }else{
                    // Get existing object from View
                    simpleCheckBoxElement = (SimpleCheckBoxElement) v.getTag();
                }

                if(item != null){

                    JSONObject formItem = jsonFormObjectArray.optJSONObject(position);

                    // ObjDesc is written first as a fallback. A label part found in Objects later
                    // overwrites it through labelDesignerDriveThrough.
                    simpleCheckBoxElement.checkBoxLabel.setText(listItemTitle);

                    simpleCheckBoxElement.checkBoxLabel.setTag(position + 1);
                    // The switch's tag is position + 1, and the switchPressed callback receives
                    // this switch as its view.
                    simpleCheckBoxElement.checkBoxSwitch.setTag(position + 1);

                    simpleCheckBoxElement.checkBoxView.setEnabled(true);

                    /************************

                     ObjAttributes

                     *****************/

                    if(simpleCheckBoxElement.checkBoxSwitch.isChecked()){
                        // The tint multiplies the drawable colours: green shades when on, greys
                        // when off. This pass uses the state left over from the recycled view and
                        // is redone after the reset below.
                        simpleCheckBoxElement.checkBoxSwitch.getThumbDrawable().setColorFilter(Color.parseColor("#85d26a"), PorterDuff.Mode.MULTIPLY);
                        simpleCheckBoxElement.checkBoxSwitch.getTrackDrawable().setColorFilter(Color.parseColor("#669c82"), PorterDuff.Mode.MULTIPLY);
                    }else{
                        simpleCheckBoxElement.checkBoxSwitch.getThumbDrawable().setColorFilter(Color.parseColor("#e5e5e5"), PorterDuff.Mode.MULTIPLY);
                        simpleCheckBoxElement.checkBoxSwitch.getTrackDrawable().setColorFilter(Color.parseColor("#a6a6a6"), PorterDuff.Mode.MULTIPLY);
                    }

                    // The Switch toggles itself before the click listener runs, so isChecked
                    // already reports the new state here. The tint is refreshed first, then the
                    // controller is told.
                    simpleCheckBoxElement.checkBoxSwitch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // With no switchPressed callback the tap still toggles the switch, but
                            // its tint stays as it was.
                            if(mSwitchPressed != null) {

                                Switch switchTemp = (Switch) v;

                                if(switchTemp.isChecked()){
                                    switchTemp.getThumbDrawable().setColorFilter(Color.parseColor("#85d26a"), PorterDuff.Mode.MULTIPLY);
                                    switchTemp.getTrackDrawable().setColorFilter(Color.parseColor("#669c82"), PorterDuff.Mode.MULTIPLY);
                                }else{
                                    switchTemp.getThumbDrawable().setColorFilter(Color.parseColor("#e5e5e5"), PorterDuff.Mode.MULTIPLY);
                                    switchTemp.getTrackDrawable().setColorFilter(Color.parseColor("#a6a6a6"), PorterDuff.Mode.MULTIPLY);
                                }
                                // The controller receives the Switch itself and can read both its
                                // new checked state and its position + 1 tag.
                                mSwitchPressed.switchPressed(v);
                            }
                        }
                    });

                    // Reset to off before the saved data is read, so a recycled switch never keeps
                    // the previous row's state when this element has no saved entry. setChecked
                    // does not fire the click listener, so this reset is not reported.
                    simpleCheckBoxElement.checkBoxSwitch.setChecked(false);

                    if(simpleCheckBoxElement.checkBoxSwitch.isChecked()){
                        simpleCheckBoxElement.checkBoxSwitch.getThumbDrawable().setColorFilter(Color.parseColor("#85d26a"), PorterDuff.Mode.MULTIPLY);
                        simpleCheckBoxElement.checkBoxSwitch.getTrackDrawable().setColorFilter(Color.parseColor("#669c82"), PorterDuff.Mode.MULTIPLY);
                    }else{
                        simpleCheckBoxElement.checkBoxSwitch.getThumbDrawable().setColorFilter(Color.parseColor("#e5e5e5"), PorterDuff.Mode.MULTIPLY);
                        simpleCheckBoxElement.checkBoxSwitch.getTrackDrawable().setColorFilter(Color.parseColor("#a6a6a6"), PorterDuff.Mode.MULTIPLY);
                    }

                    // Part 1 is the label and part 7 the switch value. The designer default from
                    // AttribType 24 is applied first, and a saved entry then overrides it.
                    JSONArray checkBoxObjectArray = formItem.optJSONArray("Objects");

                    for(int i = 0; i < checkBoxObjectArray.length(); i++){

                        JSONObject checkBoxObjectArrayItem = checkBoxObjectArray.optJSONObject(i);

                        int checkBoxObjectArrayItemType = checkBoxObjectArrayItem.optInt("ObjOrderID");

                        switch(checkBoxObjectArrayItemType)
                        {
                            case 1:
                                //Label
                                simpleCheckBoxElement.checkBoxLabel = labelDesignerDriveThrough(checkBoxObjectArrayItem, simpleCheckBoxElement.checkBoxLabel);

                                break;
                            // The order matters: the saved ObjData must be applied after the
                            // designer default, or the default would hide the user's answer.
                            case 7:
                                //Value (the value -- the status -- of the switch)
                                simpleCheckBoxElement.checkBoxSwitch = checkboxDesignerDriveThrough(checkBoxObjectArrayItem, simpleCheckBoxElement.checkBoxSwitch);

                                // checkboxUserInput also re-tints the switch, so the colours
                                // always match the final checked state.
                                simpleCheckBoxElement.checkBoxSwitch = checkboxUserInput(checkBoxObjectArrayItem, simpleCheckBoxElement.checkBoxSwitch);

                                break;
                        }
                    }

                    // Both the container and the switch follow the lock here; an unlocked row
                    // re-enables the switch explicitly.
                    Boolean enabledStatus = lockArray.optBoolean(position);

                    if(enabledStatus){
                        simpleCheckBoxElement.checkBoxView.setEnabled(false);
                        simpleCheckBoxElement.checkBoxSwitch.setEnabled(false);
                    }else{
                        simpleCheckBoxElement.checkBoxView.setEnabled(true);
                        simpleCheckBoxElement.checkBoxSwitch.setEnabled(true);
                    }

                }

                return v;

            // A single button whose text comes from the row's ObjDesc and whose press goes to
            // formButtonPressed.
            case 6:

                //Simple Button Element

                SimpleButtonElement simpleButtonElement;

                if(v == null) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    v = inflater.inflate(R.layout.simple_button_element, viewGroup, false);

                    simpleButtonElement = new SimpleButtonElement();

                    simpleButtonElement.simpleButton = (Button) v.findViewById(R.id.simpleButton);

                    simpleButtonElement.simpleButtonView = (LinearLayout) v.findViewById(R.id.simpleButtonView);

                    //Save populated object to View
                    v.setTag(simpleButtonElement);

                }else{
                    // Get existing object from View
                    simpleButtonElement = (SimpleButtonElement) v.getTag();
                }

                if(item != null){

                    JSONObject formItem = jsonFormObjectArray.optJSONObject(position);

                    // The button's tag is the element's ObjID, not position + 1 as on other rows,
                    // so the form-button callback identifies the pressed button by ObjID.
                    int ogID = formItem.optInt("ObjID");

                    simpleButtonElement.simpleButton.setTag(ogID);
                    // A new listener replaces the previous one on every bind, so a recycled button
                    // never reports its old row.
                    simpleButtonElement.simpleButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mFormButtonPressed != null) {
                                mFormButtonPressed.formButtonPressed(v);
                            }
                        }
                    });

                    /************************

                     ObjAttributes

                     *****************/

                    simpleButtonElement.simpleButton = buttonDesignerDriveThrough(formItem, simpleButtonElement.simpleButton);

                    // The text is set after styling, because buttonDesignerDriveThrough changes
                    // only typeface and gravity and never the text.
                    simpleButtonElement.simpleButton.setText(listItemTitle);

                    // Only the surrounding container follows the lock; the button's own enabled
                    // state is not changed here.
                    Boolean enabledStatus = lockArray.optBoolean(position);

                    if(enabledStatus){
                        simpleButtonElement.simpleButtonView.setEnabled(false);
                    }else{
                        simpleButtonElement.simpleButtonView.setEnabled(true);
                    }

                }

                return v;

            // Image rows read their ObjAttributes directly from the row object rather than from an
            // Objects part.
            case 8:

                //Image Element

                ImageElement imageElement;

                if(v == null) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    v = inflater.inflate(R.layout.image_element, viewGroup, false);

                    imageElement = new ImageElement();

                    imageElement.imageElementImage = (ImageView) v.findViewById(R.id.imageElementImage);
                    imageElement.imageElementView = (LinearLayout) v.findViewById(R.id.imageElementView);

                    //Save populated object to View
                    v.setTag(imageElement);

                }else{
                    // Get existing object from View
                    imageElement = (ImageElement) v.getTag();
                }

                if(item != null){

                    JSONObject formItem = jsonFormObjectArray.optJSONObject(position);

                    // Tagged with position + 1 like the other rows, even though no click listener
                    // uses it in this branch.
                    imageElement.imageElementImage.setTag(position + 1);

                    /************************

                     ObjAttributes

                     *****************/

                    imageElement.imageElementImage = imageviewDesignerDriveThrough(formItem, imageElement.imageElementImage);

                    // The lock affects only the container; the image keeps loading whether or not
                    // the row is locked.
                    Boolean enabledStatus = lockArray.optBoolean(position);

                    if(enabledStatus){
                        imageElement.imageElementView.setEnabled(false);
                    }else{
                        imageElement.imageElementView.setEnabled(true);
                    }

                }

                return v;

            // A signature image with its label, the date it was signed and an unlock button that
            // appears only for the matching user.
            case 10:

                //Signature Element

                SignatureElement signatureElement;

                if(v == null) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    v = inflater.inflate(R.layout.signature_element, viewGroup, false);

                    signatureElement = new SignatureElement();

                    signatureElement.signatureLabel = (TextView) v.findViewById(R.id.signatureLabel);
                    signatureElement.signatureImageView = (ImageView) v.findViewById(R.id.signatureImageView);
                    signatureElement.signatureElementView = (LinearLayout) v.findViewById(R.id.signatureElementView);

                    // The unlock button and the signed-date label are found at inflation; their
                    // visibility is decided on every bind.
                    signatureElement.unlockButton = (Button) v.findViewById(R.id.unlockButton);
                    signatureElement.dateSignedLabel = (TextView) v.findViewById(R.id.dateSignedLabel);

                    //Save populated object to View
                    v.setTag(signatureElement);

                }else{
                    // Get existing object from View
                    signatureElement = (SignatureElement) v.getTag();
                }

                if(item != null){

                    JSONObject formItem = jsonFormObjectArray.optJSONObject(position);

                    signatureElement.signatureLabel.setTag(position + 1);

                    // The unlock callback receives the button, whose tag is position + 1.
                    signatureElement.unlockButton.setTag(position + 1);
                    signatureElement.unlockButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mUnlockSignatureButtonPressed != null) {
                                mUnlockSignatureButtonPressed.unlockSignatureButtonPressed(v);
                            }
                        }
                    });

                    // The row-level ObjGuid is used as the formExtraDictionary key. The parts' own
                    // ObjGuids are used to find saved data.
                    String objectGuid = formItem.optString("ObjGuid");

                    /************************

                     ObjAttributes

                     *****************/

                    JSONArray signatureObjectArray = formItem.optJSONArray("Objects");

                    // Parts: 1 is the label, 4 the signature image and 2 the signed date; other
                    // ObjOrderIDs are ignored.
                    for(int i = 0; i < signatureObjectArray.length(); i++){

                        JSONObject signatureObjectArrayItem = signatureObjectArray.optJSONObject(i);

                        int signatureObjectArrayItemType = signatureObjectArrayItem.optInt("ObjOrderID");

                        switch(signatureObjectArrayItemType)
                        {
                            case 1:
                                //Label
                                signatureElement.signatureLabel = labelDesignerDriveThrough(signatureObjectArrayItem, signatureElement.signatureLabel);

                                break;
                            // The designer image runs first and resets the view to the
                            // placeholder. The saved signature then replaces it, possibly after a
                            // background load.
                            case 4:
                                //Image
                                signatureElement.signatureImageView = imageviewDesignerDriveThrough(signatureObjectArrayItem, signatureElement.signatureImageView);

                                // imageViewUserSignatureInput also sets the white or red
                                // background that marks a missing required signature.
                                signatureElement.signatureImageView = imageViewUserSignatureInput(signatureObjectArrayItem, signatureElement.signatureImageView);

                                // Visible only on the row at lockSignatureLocation whose
                                // formExtraDictionary entry equals userIDEnc, ignoring case.
                                // INVISIBLE still reserves the button's space, so the layout does
                                // not shift between the two states.
                                if(lockSignatureLocation != null && lockSignatureLocation == position && formExtraDictionary.optString(objectGuid).equalsIgnoreCase(userIDEnc)){
                                    signatureElement.unlockButton.setVisibility(View.VISIBLE);
                                }else{
                                    signatureElement.unlockButton.setVisibility(View.INVISIBLE);
                                }

                                break;

                            // Part 2 shows when the signature was saved; labelUserDateInput hides
                            // the label when there is no saved data.
                            case 2:
                                //Label (Date)
                                signatureElement.dateSignedLabel = labelUserDateInput(signatureObjectArrayItem, signatureElement.dateSignedLabel);
                                break;
                        }
                    }

                    // Enabled first and then set from lockArray, so the final state always follows
                    // the lock.
                    signatureElement.signatureElementView.setEnabled(true);

                    Boolean enabledStatus = lockArray.optBoolean(position);

                    if(enabledStatus){
                        signatureElement.signatureElementView.setEnabled(false);
                    }else{
                        signatureElement.signatureElementView.setEnabled(true);
                    }

                }

                return v;

            // Date rows display the saved value as MM/dd/yyyy in a field the user cannot type
            // into.
            case 11:

                //Date Input Element

                DateInputElement dateInputElement;

                if(v == null) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    v = inflater.inflate(R.layout.date_input_element, viewGroup, false);

                    dateInputElement = new DateInputElement();

                    dateInputElement.dateLabel = (TextView) v.findViewById(R.id.dateLabel);
                    dateInputElement.dateElementView = (LinearLayout) v.findViewById(R.id.dateElementView);
                    dateInputElement.dateTextField = (TextView) v.findViewById(R.id.dateTextField);

                    //Save populated object to View
                    v.setTag(dateInputElement);

                }else{
                    // Get existing object from View
                    dateInputElement = (DateInputElement) v.getTag();
                }

                if(item != null){

                    JSONObject formItem = jsonFormObjectArray.optJSONObject(position);

                    dateInputElement.dateLabel.setTag(position + 1);
                    dateInputElement.dateTextField.setTag(position + 1);
                    // The date field is always disabled here, and nothing in this branch
                    // re-enables it. Only the container's enabled state follows lockArray.
                    dateInputElement.dateTextField.setEnabled(false);
                    dateInputElement.dateElementView.setEnabled(true);

                    /************************

                     ObjAttributes

                     *****************/

                    JSONArray dateInputObjectArray = formItem.optJSONArray("Objects");

                    for(int i = 0; i < dateInputObjectArray.length(); i++){

                        JSONObject dateInputObjectArrayItem = dateInputObjectArray.optJSONObject(i);

                        // An entry without ObjOrderID reads as -1, which matches no case, so that
                        // entry is skipped.
                        int dateInputObjectArrayItemType = Integer.valueOf(dateInputObjectArrayItem.optInt("ObjOrderID", -1));

                        switch(dateInputObjectArrayItemType)
                        {
                            case 1:
                                //Label
                                dateInputElement.dateLabel = labelDesignerDriveThrough(dateInputObjectArrayItem, dateInputElement.dateLabel);

                                break;
                            case 3:
                                //Field
                                dateInputElement.dateTextField = textfieldDesignerDriveThrough(dateInputObjectArrayItem, dateInputElement.dateTextField);

                                // dateTextField is a TextView, so the TextView overload formats
                                // the saved ObjData, read as Unix seconds, as MM/dd/yyyy.
                                dateInputElement.dateTextField = textfieldUserDateInput(dateInputObjectArrayItem, dateInputElement.dateTextField);

                                break;
                        }
                    }

                    // Only the container follows the lock, because the field itself stays disabled
                    // in every case.
                    Boolean enabledStatus = lockArray.optBoolean(position);

                    if(enabledStatus){
                        dateInputElement.dateElementView.setEnabled(false);
                    }else{
                        dateInputElement.dateElementView.setEnabled(true);
                    }

                }

                return v;

            // Phone numbers bind like plain text fields; no number format is enforced while
            // binding.
            case 12:

                //Phone Number Element

                PhoneNumberElement phoneNumberElement;

                if(v == null) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    v = inflater.inflate(R.layout.phone_number_element, viewGroup, false);

                    phoneNumberElement = new PhoneNumberElement();

                    phoneNumberElement.phoneNumberLabel = (TextView) v.findViewById(R.id.phoneNumberLabel);
                    // Declared as EditText, so the EditText overloads of the styling and input
                    // helpers are chosen.
                    phoneNumberElement.phoneNumberTextField = (EditText) v.findViewById(R.id.phoneNumberTextField);
                    phoneNumberElement.phoneNumberView = (LinearLayout) v.findViewById(R.id.phoneNumberView);

                    //Save populated object to View
                    v.setTag(phoneNumberElement);

                }else{
                    // Get existing object from View
                    phoneNumberElement = (PhoneNumberElement) v.getTag();
                }

                if(item != null){

                    JSONObject formItem = jsonFormObjectArray.optJSONObject(position);

                    phoneNumberElement.phoneNumberLabel.setTag(position + 1);
                    phoneNumberElement.phoneNumberTextField.setTag(position + 1);
                    // The old watcher must be removed before textfieldUserTextInput writes the
                    // saved value, or that write would be reported as a user edit.
                    if(phoneNumberElement.phoneNumberTextWatcher != null){
                        phoneNumberElement.phoneNumberTextField.removeTextChangedListener(phoneNumberElement.phoneNumberTextWatcher);
                    }
                    // Re-enabled before styling, since a previous lock or an AttribType 12
                    // attribute may have left the field disabled.
                    phoneNumberElement.phoneNumberTextField.setEnabled(true);

                    /************************

                     ObjAttributes

                     *****************/

                    JSONArray phoneNumberObjectArray = formItem.optJSONArray("Objects");

                    // Only the label (1) and the field (3) are read for phone numbers.
                    for(int i = 0; i < phoneNumberObjectArray.length(); i++){

                        JSONObject phoneNumberObjectArrayItem = phoneNumberObjectArray.optJSONObject(i);

                        int phoneNumberObjectArrayItemType = phoneNumberObjectArrayItem.optInt("ObjOrderID");

                        switch(phoneNumberObjectArrayItemType)
                        {
                            case 1:
                                //Label
                                phoneNumberElement.phoneNumberLabel = labelDesignerDriveThrough(phoneNumberObjectArrayItem, phoneNumberElement.phoneNumberLabel);

                                break;
                            case 3:
                                //Field
                                phoneNumberElement.phoneNumberTextField = textfieldDesignerDriveThrough(phoneNumberObjectArrayItem, phoneNumberElement.phoneNumberTextField);

                                // The saved answer is looked up by the part's ObjGuid, not the
                                // row's.
                                phoneNumberElement.phoneNumberTextField = textfieldUserTextInput(phoneNumberObjectArrayItem, phoneNumberElement.phoneNumberTextField);

                                break;
                        }
                    }

                    // Phone edits go to the same textFieldDidChange callback as plain text edits,
                    // with the EditText as argument.
                    phoneNumberElement.phoneNumberTextWatcher = new MyTextWatcher(phoneNumberElement.phoneNumberTextField, mTextFieldDidChange);
                    phoneNumberElement.phoneNumberTextField.addTextChangedListener(phoneNumberElement.phoneNumberTextWatcher);

                    // A locked row disables both the container and the field.
                    Boolean enabledStatus = lockArray.optBoolean(position);

                    if(enabledStatus){
                        phoneNumberElement.phoneNumberView.setEnabled(false);
                        phoneNumberElement.phoneNumberTextField.setEnabled(false);
                    }else{
                        phoneNumberElement.phoneNumberView.setEnabled(true);
                    }

                }

                return v;

            // The row object itself carries ObjAttributes and ObjGuid, so it is passed straight to
            // both helpers with no Objects loop.
            case 14:

                //Only Text Field Input Element

                OnlyTextInputElement onlyTextInputElement;

                if(v == null) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    v = inflater.inflate(R.layout.only_text_input_element, viewGroup, false);

                    onlyTextInputElement = new OnlyTextInputElement();

                    onlyTextInputElement.onlyTextElementTextField = (EditText) v.findViewById(R.id.onlyTextElementTextField);
                    onlyTextInputElement.onlyTextElementView = (LinearLayout) v.findViewById(R.id.onlyTextElementView);

                    //Save populated object to View
                    v.setTag(onlyTextInputElement);

                }else{
                    // Get existing object from View
                    onlyTextInputElement = (OnlyTextInputElement) v.getTag();
                }

                if(item != null){

                    JSONObject formItem = jsonFormObjectArray.optJSONObject(position);

                    // The tag is the row index plus one, and the click listener below depends on
                    // it.
                    onlyTextInputElement.onlyTextElementTextField.setTag(position + 1);
                    if(onlyTextInputElement.onlyTextWatcher != null){
                        onlyTextInputElement.onlyTextElementTextField.removeTextChangedListener(onlyTextInputElement.onlyTextWatcher);
                    }

                    onlyTextInputElement.onlyTextElementTextField.setEnabled(true);

                    /************************

                     ObjAttributes

                     *****************/

                    onlyTextInputElement.onlyTextElementTextField = textfieldDesignerDriveThrough(formItem, onlyTextInputElement.onlyTextElementTextField);

                    // The saved value is written while no watcher is attached; the new watcher is
                    // added only after this call.
                    onlyTextInputElement.onlyTextElementTextField = textfieldUserTextInput(formItem, onlyTextInputElement.onlyTextElementTextField);

                    onlyTextInputElement.onlyTextWatcher = new MyTextWatcher(onlyTextInputElement.onlyTextElementTextField, mTextFieldDidChange);
                    onlyTextInputElement.onlyTextElementTextField.addTextChangedListener(onlyTextInputElement.onlyTextWatcher);

                    // Taps are re-sent to the ListView so that its item-click handling sees this
                    // row.
                    onlyTextInputElement.onlyTextElementTextField.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            formTableView.performItemClick(formTableView.getAdapter().getView(Integer.parseInt(v.getTag().toString())-1, null, null), Integer.parseInt(v.getTag().toString())-1, formTableView.getAdapter().getItemId(Integer.parseInt(v.getTag().toString())-1));
                        }
                    });

                    // A locked row disables the container and the field; an unlocked row
                    // re-enables only the field.
                    Boolean enabledStatus = lockArray.optBoolean(position);

                    if(enabledStatus){
                        onlyTextInputElement.onlyTextElementView.setEnabled(false);
                        onlyTextInputElement.onlyTextElementTextField.setEnabled(false);
                    }else{
                        onlyTextInputElement.onlyTextElementTextField.setEnabled(true);
                    }
                }

                return v;

            // Reuses the date layout and the DateInputElement holder, but in its own recycle slot
            // 11; only the value formatting differs, as textfieldUserTimeInput renders h:mm a.
            case 16:

                //Time Input Element

                DateInputElement timeInputElement;

                if(v == null) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    // The same layout as dates, so the view ids below are the date ones.
                    v = inflater.inflate(R.layout.date_input_element, viewGroup, false);

                    timeInputElement = new DateInputElement();

                    timeInputElement.dateLabel = (TextView) v.findViewById(R.id.dateLabel);
                    timeInputElement.dateElementView = (LinearLayout) v.findViewById(R.id.dateElementView);
                    timeInputElement.dateTextField = (TextView) v.findViewById(R.id.dateTextField);

                    //Save populated object to View
                    v.setTag(timeInputElement);

                }else{
                    // Get existing object from View
                    timeInputElement = (DateInputElement) v.getTag();
                }

                if(item != null){

                    JSONObject formItem = jsonFormObjectArray.optJSONObject(position);

                    timeInputElement.dateLabel.setTag(position + 1);
                    timeInputElement.dateTextField.setTag(position + 1);
                    // The time field is disabled the same way as the date field and is never
                    // re-enabled in this branch.
                    timeInputElement.dateTextField.setEnabled(false);
                    timeInputElement.dateTextField.setTag(position + 1);

                    /************************

                     ObjAttributes

                     *****************/

                    JSONArray timeInputObjectArray = formItem.optJSONArray("Objects");

                    for(int i = 0; i < timeInputObjectArray.length(); i++){

                        JSONObject timeInputObjectArrayItem = timeInputObjectArray.optJSONObject(i);

                        int timeInputObjectArrayItemType = timeInputObjectArrayItem.optInt("ObjOrderID");

                        switch(timeInputObjectArrayItemType)
                        {
                            case 1:
                                //Label
                                timeInputElement.dateLabel = labelDesignerDriveThrough(timeInputObjectArrayItem, timeInputElement.dateLabel);

                                break;
                            case 3:
                                //Field
                                timeInputElement.dateTextField = textfieldDesignerDriveThrough(timeInputObjectArrayItem, timeInputElement.dateTextField);

                                // Selects the TextView time overload, which formats saved Unix
                                // seconds in the device's time zone.
                                timeInputElement.dateTextField = textfieldUserTimeInput(timeInputObjectArrayItem, timeInputElement.dateTextField);

                                break;
                        }
                    }

                    Boolean enabledStatus = lockArray.optBoolean(position);

                    if(enabledStatus){
                        timeInputElement.dateElementView.setEnabled(false);
                    }else{
                        timeInputElement.dateElementView.setEnabled(true);
                    }

                }

                return v;

            // Multi-line text. Only part 5 is read, and textviewDesignerDriveThrough applies no
            // font weight.
            case 18:

                //Big Text Field Element

                BigTextElement bigTextElement;

                if(v == null) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    v = inflater.inflate(R.layout.big_text_element, viewGroup, false);

                    bigTextElement = new BigTextElement();

                    // An EditText despite the TextView name, so textviewDesignerDriveThrough and
                    // textviewUserTextInput take it.
                    bigTextElement.bigTextElementTextView = (EditText) v.findViewById(R.id.bigTextElementTextView);
                    bigTextElement.bigTextElementView = (LinearLayout) v.findViewById(R.id.bigTextElementView);

                    //Save populated object to View
                    v.setTag(bigTextElement);

                }else{
                    // Get existing object from View
                    bigTextElement = (BigTextElement) v.getTag();
                }

                if(item != null){

                    JSONObject formItem = jsonFormObjectArray.optJSONObject(position);

                    bigTextElement.bigTextElementTextView.setTag(position + 1);
                    // Removed before textviewUserTextInput writes the saved text, for the same
                    // reason as on the simple text field.
                    if(bigTextElement.bigTextWatcher != null){
                        bigTextElement.bigTextElementTextView.removeTextChangedListener(bigTextElement.bigTextWatcher);
                    }

                    bigTextElement.bigTextElementView.setEnabled(true);
                    // Both views are re-enabled before styling, since AttribType 12 and a previous
                    // lock only ever disable.
                    bigTextElement.bigTextElementTextView.setEnabled(true);

                    /************************

                     ObjAttributes

                     *****************/

                    JSONArray bigTextObjectArray = formItem.optJSONArray("Objects");

                    for(int i = 0; i < bigTextObjectArray.length(); i++){

                        JSONObject bigTextObjectArrayItem = bigTextObjectArray.optJSONObject(i);

                        int bigTextObjectArrayItemType = bigTextObjectArrayItem.optInt("ObjOrderID");

                        // ObjOrderID 5 marks the text part; any other part is ignored.
                        switch(bigTextObjectArrayItemType)
                        {
                            case 5:
                                //Text

                                bigTextElement.bigTextElementTextView = textviewDesignerDriveThrough(bigTextObjectArrayItem, bigTextElement.bigTextElementTextView);

                                // Clears the field's background and may paint it red when the text
                                // is required and empty.
                                bigTextElement.bigTextElementTextView = textviewUserTextInput(bigTextObjectArrayItem, bigTextElement.bigTextElementTextView);

                                break;
                        }
                    }

                    // Big text edits go through their own bigTextViewDidChange callback, separate
                    // from textFieldDidChange.
                    bigTextElement.bigTextWatcher = new MyEditBigTextWatcher(bigTextElement.bigTextElementTextView, mBigTextFieldDidChange);
                    bigTextElement.bigTextElementTextView.addTextChangedListener(bigTextElement.bigTextWatcher);

                    // The same re-dispatch as on text fields: tag minus one gives the row passed
                    // to performItemClick.
                    bigTextElement.bigTextElementTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            formTableView.performItemClick(formTableView.getAdapter().getView(Integer.parseInt(v.getTag().toString())-1, null, null), Integer.parseInt(v.getTag().toString())-1, formTableView.getAdapter().getItemId(Integer.parseInt(v.getTag().toString())-1));
                        }
                    });


                    // A locked row disables both views; an unlocked row re-enables only the
                    // container, because the field was enabled above.
                    Boolean enabledStatus = lockArray.optBoolean(position);

                    if(enabledStatus){
                        bigTextElement.bigTextElementView.setEnabled(false);
                        bigTextElement.bigTextElementTextView.setEnabled(false);

                    }else{
                        bigTextElement.bigTextElementView.setEnabled(true);
                    }
                }

                return v;

            // A header made of an image, a title label and a detail label, all styled from Objects
            // parts.
            case 19:

                //Image (Title) Header Element

                TitleHeaderElement titleHeaderElement;

                if(v == null) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    v = inflater.inflate(R.layout.title_header_element, viewGroup, false);

                    titleHeaderElement = new TitleHeaderElement();

                    titleHeaderElement.titleHeaderElementTitleLabel = (TextView) v.findViewById(R.id.titleHeaderElementTitleLabel);
                    titleHeaderElement.titleHeaderElementDetailLabel = (TextView) v.findViewById(R.id.titleHeaderElementDetailLabel);
                    // The header image goes through imageviewDesignerDriveThrough, so it may load
                    // in the background.
                    titleHeaderElement.titleHeaderElementImageView = (ImageView) v.findViewById(R.id.titleHeaderElementImageView);

                    titleHeaderElement.titleHeaderElementView = (LinearLayout) v.findViewById(R.id.titleHeaderElementView);

                    //Save populated object to View
                    v.setTag(titleHeaderElement);

                }else{
                    // Get existing object from View
                    titleHeaderElement = (TitleHeaderElement) v.getTag();
                }

                if(item != null){

                    JSONObject formItem = jsonFormObjectArray.optJSONObject(position);

                    // The image and the title label share tag position + 1.
                    titleHeaderElement.titleHeaderElementImageView.setTag(position + 1);

                    titleHeaderElement.titleHeaderElementTitleLabel.setTag(position + 1);

                    // The detail label gets position + 2, one more than the title label, so it can
                    // be told apart from the title.
                    titleHeaderElement.titleHeaderElementDetailLabel.setTag(position + 2);

                    /************************

                     ObjAttributes

                     *****************/

                    JSONArray titleHeaderObjectArray = formItem.optJSONArray("Objects");

                    for(int i = 0; i < titleHeaderObjectArray.length(); i++){

                        JSONObject titleHeaderObjectArrayItem = titleHeaderObjectArray.optJSONObject(i);

                        int titleHeaderObjectArrayItemType = titleHeaderObjectArrayItem.optInt("ObjOrderID");

                        switch(titleHeaderObjectArrayItemType)
                        {
                            // Part 1 is the title, 2 the detail and 4 the image.
                            case 1:
                                //Title Label
                                titleHeaderElement.titleHeaderElementTitleLabel = labelDesignerDriveThrough(titleHeaderObjectArrayItem, titleHeaderElement.titleHeaderElementTitleLabel);

                                break;
                            case 2:
                                //Detail Label
                                titleHeaderElement.titleHeaderElementDetailLabel = labelDesignerDriveThrough(titleHeaderObjectArrayItem, titleHeaderElement.titleHeaderElementDetailLabel);

                                break;
                            // The header image is styled and may load in the background, but no
                            // saved user data is read for it.
                            case 4:
                                //Image

                                titleHeaderElement.titleHeaderElementImageView = imageviewDesignerDriveThrough(titleHeaderObjectArrayItem, titleHeaderElement.titleHeaderElementImageView);

                                break;
                        }
                    }

                    // Only the container follows the lock.
                    Boolean enabledStatus = lockArray.optBoolean(position);

                    if(enabledStatus){
                        titleHeaderElement.titleHeaderElementView.setEnabled(false);
                    }else{
                        titleHeaderElement.titleHeaderElementView.setEnabled(true);
                    }
                }

                return v;

            // ObjType 21 reuses the simple text layout and holder in recycle slot 14 and binds
            // exactly as ObjType 2 does.
            case 21:

                //TextView Input Element


                SimpleTextInputElement textViewAddressInputElement;

                if(v == null) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    // The same layout as the simple text input, so the ids and the watcher slot in
                    // the holder are shared.
                    v = inflater.inflate(R.layout.simple_text_input_element, viewGroup, false);

                    textViewAddressInputElement = new SimpleTextInputElement();

                    textViewAddressInputElement.simpleTextLabel = (TextView) v.findViewById(R.id.simpleTextLabel);

                    textViewAddressInputElement.simpleTextView = (LinearLayout) v.findViewById(R.id.simpleTextView);
                    textViewAddressInputElement.simpleTextField = (EditText) v.findViewById(R.id.simpleTextField);

                    //Save populated object to View
                    v.setTag(textViewAddressInputElement);

                }else{
                    // Get existing object from View
                    textViewAddressInputElement = (SimpleTextInputElement) v.getTag();
                }


                if(item != null){

                    JSONObject formItem = jsonFormObjectArray.optJSONObject(position);

                    textViewAddressInputElement.simpleTextField.setTag(position + 1);
                    // The watcher from the view's previous row is detached before the new saved
                    // text is written.
                    if(textViewAddressInputElement.simpleTextWatcher != null){
                        textViewAddressInputElement.simpleTextField.removeTextChangedListener(textViewAddressInputElement.simpleTextWatcher);
                    }
                    textViewAddressInputElement.simpleTextLabel.setTag(position + 1);
                    textViewAddressInputElement.simpleTextField.setEnabled(true);

                    /************************

                     ObjAttributes

                     *****************/

                    JSONArray textFieldObjectArray = formItem.optJSONArray("Objects");

                    for(int i = 0; i < textFieldObjectArray.length(); i++){

                        JSONObject textFieldObjectArrayItem = textFieldObjectArray.optJSONObject(i);

                        int textFieldObjectArrayItemType = textFieldObjectArrayItem.optInt("ObjOrderID");

                        switch(textFieldObjectArrayItemType)
                        {
                            case 1:
                                //Label
                                textViewAddressInputElement.simpleTextLabel = labelDesignerDriveThrough(textFieldObjectArrayItem, textViewAddressInputElement.simpleTextLabel);

                                break;
                            case 3:
                                //Field
                                textViewAddressInputElement.simpleTextField = textfieldDesignerDriveThrough(textFieldObjectArrayItem, textViewAddressInputElement.simpleTextField);

                                textViewAddressInputElement.simpleTextField = textfieldUserTextInput(textFieldObjectArrayItem, textViewAddressInputElement.simpleTextField);

                                break;
                        }
                    }

                    // Attached only after the saved value is in place, so binding itself does not
                    // call textFieldDidChange.
                    textViewAddressInputElement.simpleTextWatcher = new MyTextWatcher(textViewAddressInputElement.simpleTextField, mTextFieldDidChange);
                    textViewAddressInputElement.simpleTextField.addTextChangedListener(textViewAddressInputElement.simpleTextWatcher);

                    // The tag is read when the click happens, so the listener stays correct after
                    // recycling.
                    textViewAddressInputElement.simpleTextField.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            formTableView.performItemClick(formTableView.getAdapter().getView(Integer.parseInt(v.getTag().toString())-1, null, null), Integer.parseInt(v.getTag().toString())-1, formTableView.getAdapter().getItemId(Integer.parseInt(v.getTag().toString())-1));
                        }
                    });

                    Boolean enabledStatus = lockArray.optBoolean(position);

                    if(enabledStatus){
                        textViewAddressInputElement.simpleTextView.setEnabled(false);
                        textViewAddressInputElement.simpleTextField.setEnabled(false);
                    }else{
                        textViewAddressInputElement.simpleTextView.setEnabled(true);
                    }

                }

                return v;

            // An empty row whose height comes from ObjAttributes, with a grey background.
            case 23:

                //Spacer Element

                SpacerElement spacerElement;

                if(v == null) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    v = inflater.inflate(R.layout.spacer_element, viewGroup, false);

                    spacerElement = new SpacerElement();

                    spacerElement.spacerView = (LinearLayout) v.findViewById(R.id.spacerView);

                    //Save populated object to View
                    v.setTag(spacerElement);

                }else{
                    // Get existing object from View
                    spacerElement = (SpacerElement) v.getTag();
                }

                if(item != null){

                    JSONObject formItem = jsonFormObjectArray.optJSONObject(position);

                    /************************

                     ObjAttributes

                     *****************/

                    JSONArray spacerObjectArray = formItem.optJSONArray("ObjAttributes");

                    // Null means no AttribType 26 was found. When several are present, the last
                    // one wins.
                    Integer spacerSuggestedHeight = null;

                    for(int i = 0; i < spacerObjectArray.length(); i++){

                        JSONObject spacerObjectArrayItem = spacerObjectArray.optJSONObject(i);

                        // The spacer reads AttribType directly from the row's own ObjAttributes.
                        int spacerObjectArrayItemType = Integer.valueOf(spacerObjectArrayItem.optInt("AttribType"));

                        switch(spacerObjectArrayItemType)
                        {
                            case 26:
                                //Height in Pixels
                                spacerSuggestedHeight = Integer.valueOf(spacerObjectArrayItem.optInt("AttribValue"));
                                break;
                        }
                    }

                    // setMinimumHeight takes pixels, so the same value looks shorter on denser
                    // screens. With no attribute the minimum is 44 px.
                    if(spacerSuggestedHeight != null){
                        spacerElement.spacerView.setMinimumHeight(spacerSuggestedHeight);
                    }else{
                        spacerElement.spacerView.setMinimumHeight(44);
                    }

                    spacerElement.spacerView.setTag(position + 1);
                    // The grey is reapplied on every bind, so it survives recycling even though
                    // inflation sets nothing.
                    spacerElement.spacerView.setBackgroundColor(Color.parseColor("#F5F5F5"));

                    Boolean enabledStatus = lockArray.optBoolean(position);

                    if(enabledStatus){
                        spacerElement.spacerView.setEnabled(false);
                    }else{
                        spacerElement.spacerView.setEnabled(true);
                    }
                }

                return v;


            // Attachment rows reset the label text and keep the button non-clickable; this branch
            // sets no click listener and applies no lock.
            case 24:

                //Attachment Element

                AttachmentElement attachmentElement;

                if(v == null) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    v = inflater.inflate(R.layout.attachment_element, viewGroup, false);

                    attachmentElement = new AttachmentElement();

                    attachmentElement.attachmentLabel = (TextView) v.findViewById(R.id.attachmentLabel);
                    attachmentElement.attachmentButton = (Button) v.findViewById(R.id.attachmentButton);

                    attachmentElement.attachmentView = (LinearLayout) v.findViewById(R.id.attachmentView);

                    //Save populated object to View
                    v.setTag(attachmentElement);

                }else{
                    // Get existing object from View
                    attachmentElement = (AttachmentElement) v.getTag();
                }

                if(item != null){

                    JSONObject formItem = jsonFormObjectArray.optJSONObject(position);

                    attachmentElement.attachmentLabel.setTag(position + 1);

                    // Cleared before styling, so a recycled label never shows the previous row's
                    // text when no label part is present.
                    attachmentElement.attachmentLabel.setText("");
                    attachmentElement.attachmentLabel.setEnabled(false);

                    attachmentElement.attachmentButton.setTag(position + 1);
                    // The button stays non-clickable here, because buttonDesignerDriveThrough
                    // changes only typeface and gravity.
                    attachmentElement.attachmentButton.setClickable(false);

                    /************************

                     ObjAttributes

                     *****************/

                    JSONArray attachmentObjectArray = formItem.optJSONArray("Objects");

                    // Part 1 is the label and part 6 the button; other parts are ignored.
                    for(int i = 0; i < attachmentObjectArray.length(); i++){

                        JSONObject attachmentObjectArrayItem = attachmentObjectArray.optJSONObject(i);

                        int attachmentObjectArrayItemType = attachmentObjectArrayItem.optInt("ObjOrderID");

                        switch(attachmentObjectArrayItemType)
                        {
                            case 1:
                                //Label
                                attachmentElement.attachmentLabel = labelDesignerDriveThrough(attachmentObjectArrayItem, attachmentElement.attachmentLabel);

                                break;
                            // The button is styled from its own ObjAttributes.
                            case 6:
                                //Button
                                attachmentElement.attachmentButton = buttonDesignerDriveThrough(attachmentObjectArrayItem, attachmentElement.attachmentButton);

                                break;
                        }
                    }
                }

                return v;
            // Link rows are bound exactly like attachment rows, with their own layout and holder
            // class.
            case 25:

                //Link Element

                LinkElement linkElement;

                if(v == null) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    v = inflater.inflate(R.layout.link_element, viewGroup, false);

                    linkElement = new LinkElement();

                    linkElement.linkLabel = (TextView) v.findViewById(R.id.linkLabel);
                    linkElement.linkButton = (Button) v.findViewById(R.id.linkButton);

                    linkElement.linkView = (LinearLayout) v.findViewById(R.id.linkView);

                    //Save populated object to View
                    v.setTag(linkElement);

                }else{
                    // Get existing object from View
                    linkElement = (LinkElement) v.getTag();
                }

                if(item != null){

                    JSONObject formItem = jsonFormObjectArray.optJSONObject(position);

                    linkElement.linkLabel.setTag(position + 1);

                    // Disabled and cleared before styling; labelDesignerDriveThrough then writes
                    // the part's ObjDesc.
                    linkElement.linkLabel.setEnabled(false);
                    linkElement.linkLabel.setText("");

                    linkElement.linkButton.setTag(position + 1);
                    // As with attachments, no click listener is set on this button here.
                    linkElement.linkButton.setClickable(false);

                    /************************

                     ObjAttributes

                     *****************/

                    JSONArray linkObjectArray = formItem.optJSONArray("Objects");

                    // Part 1 is the label and part 6 the button.
                    for(int i = 0; i < linkObjectArray.length(); i++){

                        JSONObject linkObjectArrayItem = linkObjectArray.optJSONObject(i);

                        int linkObjectArrayItemType = linkObjectArrayItem.optInt("ObjOrderID");

                        switch(linkObjectArrayItemType)
                        {
                            case 1:
                                //Label
                                linkElement.linkLabel = labelDesignerDriveThrough(linkObjectArrayItem, linkElement.linkLabel);

                                break;
                            case 6:
                                //Button
                                linkElement.linkButton = buttonDesignerDriveThrough(linkObjectArrayItem, linkElement.linkButton);

                                break;
                        }
                    }
                }

                return v;
            // A divider row. Only its tag and enabled state change when it is bound.
            case 27:

                //Line Element

                LineElement lineElement;

                if(v == null) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    v = inflater.inflate(R.layout.line_element, viewGroup, false);

                    lineElement = new LineElement();

                    lineElement.lineView = (LinearLayout) v.findViewById(R.id.lineView);

                    //Save populated object to View
                    v.setTag(lineElement);

                }else{
                    // Get existing object from View
                    lineElement = (LineElement) v.getTag();
                }

                if(item != null){

                    JSONObject formItem = jsonFormObjectArray.optJSONObject(position);

                    // position + 1, like the other rows.
                    lineElement.lineView.setTag(position + 1);

                    Boolean enabledStatus = lockArray.optBoolean(position);

                    if(enabledStatus){
                        lineElement.lineView.setEnabled(false);
                    }else{
                        lineElement.lineView.setEnabled(true);
                    }
                }

                return v;

            // Profile text input, bound like the simple text field but with its own layout and
            // holder class.
            case 29:

                //Profile TextField Input Element

                ProfileTextInputElement profileTextInputElement;

                if(v == null) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    v = inflater.inflate(R.layout.profile_text_input_element, viewGroup, false);

                    profileTextInputElement = new ProfileTextInputElement();

                    profileTextInputElement.simpleTextField = (EditText) v.findViewById(R.id.simpleTextField);
                    profileTextInputElement.simpleTextLabel = (TextView) v.findViewById(R.id.simpleTextLabel);

                    profileTextInputElement.simpleTextView = (LinearLayout) v.findViewById(R.id.simpleTextView);

                    //Save populated object to View
                    v.setTag(profileTextInputElement);

                }else{
                    // Get existing object from View
                    profileTextInputElement = (ProfileTextInputElement) v.getTag();
                }


                if(item != null){

                    JSONObject formItem = jsonFormObjectArray.optJSONObject(position);

                    profileTextInputElement.simpleTextLabel.setText(String.valueOf(position + 1));
                    profileTextInputElement.simpleTextLabel.setText("");
                    // The field is tagged position + 1, and the callback reads the row from it.
                    profileTextInputElement.simpleTextField.setTag(position + 1);
                    // Remove the watcher before the saved text is written, so binding does not
                    // report an edit.
                    if(profileTextInputElement.simpleTextWatcher != null){
                        profileTextInputElement.simpleTextField.removeTextChangedListener(profileTextInputElement.simpleTextWatcher);
                    }
                    profileTextInputElement.simpleTextField.setEnabled(true);

                    /************************

                     ObjAttributes

                     *****************/

                    JSONArray profileTextFieldObjectArray = formItem.optJSONArray("Objects");

                    // Part 1 is the label and part 3 the field.
                    for(int i = 0; i < profileTextFieldObjectArray.length(); i++){

                        JSONObject profileTextFieldObjectArrayItem = profileTextFieldObjectArray.optJSONObject(i);

                        int profileTextFieldObjectArrayItemType = profileTextFieldObjectArrayItem.optInt("ObjOrderID");

                        switch(profileTextFieldObjectArrayItemType)
                        {
                            case 1:
                                //Label
                                profileTextInputElement.simpleTextLabel = labelDesignerDriveThrough(profileTextFieldObjectArrayItem, profileTextInputElement.simpleTextLabel);

                                break;
                            case 3:
                                //Field
                                profileTextInputElement.simpleTextField = textfieldDesignerDriveThrough(profileTextFieldObjectArrayItem, profileTextInputElement.simpleTextField);

                                profileTextInputElement.simpleTextField = textfieldUserTextInput(profileTextFieldObjectArrayItem, profileTextInputElement.simpleTextField);

                                break;
                        }
                    }

                    // Unlike ObjType 2, no click listener is installed here, so taps reach the
                    // EditText alone.
                    profileTextInputElement.simpleTextWatcher = new MyTextWatcher(profileTextInputElement.simpleTextField, mTextFieldDidChange);
                    profileTextInputElement.simpleTextField.addTextChangedListener(profileTextInputElement.simpleTextWatcher);

                    // A locked row disables both the container and the field.
                    Boolean enabledStatus = lockArray.optBoolean(position);

                    if(enabledStatus){
                        profileTextInputElement.simpleTextView.setEnabled(false);
                        profileTextInputElement.simpleTextField.setEnabled(false);
                    }else{
                        profileTextInputElement.simpleTextView.setEnabled(true);
                    }
                }

                return v;

            // A cart line with a description label, an item value, quantity, cost and total.
            case 33:

                //Shopping Cart Element

                ShoppingCartElement shoppingCartElement;

                if(v == null) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    v = inflater.inflate(R.layout.shopping_cart_element, viewGroup, false);

                    shoppingCartElement = new ShoppingCartElement();

                    // Every value is held in a TextView, so the TextView overloads of the helpers
                    // are used.
                    shoppingCartElement.qtyTextfield = (TextView) v.findViewById(R.id.qtyTextfield);
                    shoppingCartElement.costTextfield = (TextView) v.findViewById(R.id.costTextfield);
                    shoppingCartElement.dropdownDescriptionLabel = (TextView) v.findViewById(R.id.dropdownDescriptionLabel);
                    shoppingCartElement.dropdownTextfield = (TextView) v.findViewById(R.id.dropdownTextfield);

                    shoppingCartElement.shoppingCartView = (LinearLayout) v.findViewById(R.id.shoppingCartView);

                    shoppingCartElement.totalTextfield = (TextView) v.findViewById(R.id.totalTextfield);

                    //Save populated object to View
                    v.setTag(shoppingCartElement);

                }else{
                    // Get existing object from View
                    shoppingCartElement = (ShoppingCartElement) v.getTag();
                }

                if(item != null){

                    JSONObject formItem = jsonFormObjectArray.optJSONObject(position);

                    // All five views carry position + 1.
                    shoppingCartElement.dropdownTextfield.setTag(position + 1);
                    shoppingCartElement.dropdownDescriptionLabel.setTag(position + 1);
                    shoppingCartElement.qtyTextfield.setTag(position + 1);
                    shoppingCartElement.costTextfield.setTag(position + 1);
                    shoppingCartElement.totalTextfield.setTag(position + 1);

                    /************************

                     ObjAttributes

                     *****************/

                    JSONArray shoppingCartObjectArray = formItem.optJSONArray("Objects");

                    // The ObjOrderID mapping is listed in the comment below; other ids are
                    // ignored.
                    for(int i = 0; i < shoppingCartObjectArray.length(); i++){

                        JSONObject shoppingCartObjectArrayItem = shoppingCartObjectArray.optJSONObject(i);

                        int shoppingCartObjectArrayItemType = shoppingCartObjectArrayItem.optInt("ObjOrderID");

/*
                            ObjOrderID:
                            1 = Label
                            3 = DropDown
                            10 = Quantity
                            11 = Cost
                            12 = Total
*/

                        switch(shoppingCartObjectArrayItemType)
                        {
                            case 1:
                                //Label
                                shoppingCartElement.dropdownDescriptionLabel = labelDesignerDriveThrough(shoppingCartObjectArrayItem, shoppingCartElement.dropdownDescriptionLabel);

                                break;
                            // The drop-down value is loaded like a text field: styled first, then
                            // given the saved ObjData.
                            case 3:
                                //DropDown
                                shoppingCartElement.dropdownTextfield = textfieldDesignerDriveThrough(shoppingCartObjectArrayItem, shoppingCartElement.dropdownTextfield);

                                shoppingCartElement.dropdownTextfield = textfieldUserTextInput(shoppingCartObjectArrayItem, shoppingCartElement.dropdownTextfield);

                                break;
                            // The quantity is shown as saved, without formatting.
                            case 10:
                                //Quantity
                                shoppingCartElement.qtyTextfield = textfieldDesignerDriveThrough(shoppingCartObjectArrayItem, shoppingCartElement.qtyTextfield);

                                shoppingCartElement.qtyTextfield = textfieldUserTextInput(shoppingCartObjectArrayItem, shoppingCartElement.qtyTextfield);

                                break;
                            case 11:
                                //Cost
                                shoppingCartElement.costTextfield = textfieldDesignerDriveThrough(shoppingCartObjectArrayItem, shoppingCartElement.costTextfield);

                                shoppingCartElement.costTextfield = textfieldUserTextInput(shoppingCartObjectArrayItem, shoppingCartElement.costTextfield);

                                // The prefix is added after the saved value is loaded, so '12.50'
                                // is shown as '$ 12.50'. An empty value becomes '$ '.
                                shoppingCartElement.costTextfield.setText(addDollarSignToString(shoppingCartElement.costTextfield.getText().toString()));
                                break;
                            case 12:
                                //Total
                                shoppingCartElement.totalTextfield = textfieldDesignerDriveThrough(shoppingCartObjectArrayItem, shoppingCartElement.totalTextfield);

                                shoppingCartElement.totalTextfield = textfieldUserTextInput(shoppingCartObjectArrayItem, shoppingCartElement.totalTextfield);

                                // The total gets the same '$ ' prefix as the cost.
                                shoppingCartElement.totalTextfield.setText(addDollarSignToString(shoppingCartElement.totalTextfield.getText().toString()));
                                break;
                        }
                    }

                    // Only the container follows the lock.
                    Boolean enabledStatus = lockArray.optBoolean(position);

                    if(enabledStatus){
                        shoppingCartElement.shoppingCartView.setEnabled(false);
                    }else{
                        shoppingCartElement.shoppingCartView.setEnabled(true);
                    }


                }

                return v;

            // The subtotal row: a total value, a pay button, and a message that appears only in
            // read-only mode.
            case 37:

                //Shopping Cart Sub Total Element

                ShoppingCartSubtotalElement shoppingCartSubtotalElement;

                if(v == null) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    v = inflater.inflate(R.layout.shopping_cart_subtotal_element, viewGroup, false);

                    shoppingCartSubtotalElement = new ShoppingCartSubtotalElement();

                    shoppingCartSubtotalElement.payInfoLabel = (TextView) v.findViewById(R.id.payInfoLabel);
                    shoppingCartSubtotalElement.totalTextfield = (TextView) v.findViewById(R.id.totalTextfield);
                    // The pay button is found here. This branch never sets a click listener on it.
                    shoppingCartSubtotalElement.payNowButton = (Button) v.findViewById(R.id.payNowButton);

                    shoppingCartSubtotalElement.shoppingCartSubtotalView = (LinearLayout) v.findViewById(R.id.shoppingCartSubtotalView);

                    //Save populated object to View
                    v.setTag(shoppingCartSubtotalElement);

                }else{
                    // Get existing object from View
                    shoppingCartSubtotalElement = (ShoppingCartSubtotalElement) v.getTag();
                }

                if(item != null){

                    JSONObject formItem = jsonFormObjectArray.optJSONObject(position);

                    shoppingCartSubtotalElement.totalTextfield.setTag(position + 1);
                    // Removing the old watcher before clearing the text stops setText("") from
                    // reaching textViewDidChange.
                    if(shoppingCartSubtotalElement.totalTextWatcher != null){
                        shoppingCartSubtotalElement.totalTextfield.removeTextChangedListener(shoppingCartSubtotalElement.totalTextWatcher);
                    }
                    shoppingCartSubtotalElement.payNowButton.setTag(position + 1);
                    // Kept non-clickable while the row is bound.
                    shoppingCartSubtotalElement.payNowButton.setClickable(false);

                    shoppingCartSubtotalElement.totalTextfield.setText("");
                    // The total is display-only: it is cleared and disabled, then refilled from
                    // the Total part.
                    shoppingCartSubtotalElement.totalTextfield.setEnabled(false);

                    //Read-only forms hide the pay button and show the stored payment message, if any.

                    if(isReadOnlyNumber != null){
                        // In read-only mode the pay button is hidden but keeps its space.
                        shoppingCartSubtotalElement.payNowButton.setVisibility(View.INVISIBLE);

                        // Starts as an empty object, so the ObjID check below is false when no
                        // entry matches.
                        JSONObject bluSnapCreditCardDenialObject = new JSONObject();
                        for(int i = 0; i < formDataInputArray.length(); i++){
                            JSONObject ogJSONObject =  formDataInputArray.optJSONObject(i);
                            // Looks for the saved entry whose ObjID equals this fixed constant,
                            // ignoring case. Its ObjData becomes the message shown under the
                            // subtotal.
                            if(ogJSONObject.optString("ObjID").equalsIgnoreCase("33000000-0000-0000-0000-000000000000")) {
                                bluSnapCreditCardDenialObject = ogJSONObject;
                                break;
                            }
                        }

                        // A match shows its ObjData in payInfoLabel. Otherwise the label is hidden
                        // and cleared.
                        if(bluSnapCreditCardDenialObject.opt("ObjID") != null){
                            String shoppingCartSubTotalErrorMessage = bluSnapCreditCardDenialObject.optString("ObjData");
                            shoppingCartSubtotalElement.payInfoLabel.setVisibility(View.VISIBLE);
                            shoppingCartSubtotalElement.payInfoLabel.setText(shoppingCartSubTotalErrorMessage);
                        }else{
                            shoppingCartSubtotalElement.payInfoLabel.setVisibility(View.INVISIBLE);
                            shoppingCartSubtotalElement.payInfoLabel.setText("");
                        }
                    }else{
                        // Outside read-only mode the button is shown again; payInfoLabel is not
                        // touched in this case.
                        shoppingCartSubtotalElement.payNowButton.setVisibility(View.VISIBLE);
                    }

                    /************************

                     ObjAttributes

                     *****************/

                    JSONArray shoppingCartSubtotalObjectArray = formItem.optJSONArray("Objects");

                    // Only part 3, the total, is read.
                    for(int i = 0; i < shoppingCartSubtotalObjectArray.length(); i++){

                        JSONObject shoppingCartSubtotalObjectArrayItem = shoppingCartSubtotalObjectArray.optJSONObject(i);

                        int shoppingCartSubtotalObjectArrayItemType = shoppingCartSubtotalObjectArrayItem.optInt("ObjOrderID");

/*
                            ObjOrderID:
                            3 = Total
*/

                        switch(shoppingCartSubtotalObjectArrayItemType)
                        {
                            case 3:
                                //Total
                                shoppingCartSubtotalElement.totalTextfield = textfieldDesignerDriveThrough(shoppingCartSubtotalObjectArrayItem, shoppingCartSubtotalElement.totalTextfield);

                                shoppingCartSubtotalElement.totalTextfield = textfieldUserTextInput(shoppingCartSubtotalObjectArrayItem, shoppingCartSubtotalElement.totalTextfield);

                                // The '$ ' prefix is applied after loading, just as on cart lines.
                                shoppingCartSubtotalElement.totalTextfield.setText(addDollarSignToString(shoppingCartSubtotalElement.totalTextfield.getText().toString()));

                                break;
                        }
                    }

                    // Attached after the total is filled, so the bind itself does not call
                    // textViewDidChange; later setText calls on this view will.
                    shoppingCartSubtotalElement.totalTextWatcher = new MyTextViewWatcher(shoppingCartSubtotalElement.totalTextfield, mTextViewDidChange);
                    shoppingCartSubtotalElement.totalTextfield.addTextChangedListener(shoppingCartSubtotalElement.totalTextWatcher);

                }

                return v;

            // Fulfillment template 1: description, still-needed count, a sign-up button and a list
            // of commitments built at runtime.
            case 38:

                //FullfillmentTemplate1

                FullfillmentTemplate1TableViewCell fullfillmentTemplate1TableViewCell;

                if(v == null) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    // Each template has its own layout and holder class, and its own recycle slot.
                    v = inflater.inflate(R.layout.fullfillment_template1_table_view_cell, viewGroup, false);

                    fullfillmentTemplate1TableViewCell = new FullfillmentTemplate1TableViewCell();

                    fullfillmentTemplate1TableViewCell.commitmentView = (LinearLayout) v.findViewById(R.id.commitmentView);
                    fullfillmentTemplate1TableViewCell.fullfillmentCommentsLabel = (TextView) v.findViewById(R.id.fullfillmentCommentsLabel);
                    fullfillmentTemplate1TableViewCell.fullfillmentDescriptionLabel = (TextView) v.findViewById(R.id.fullfillmentDescriptionLabel);

                    fullfillmentTemplate1TableViewCell.fullfillmentTemplateView = (LinearLayout) v.findViewById(R.id.fullfillmentTemplateView);
                    // The sign-up callback receives this button, whose tag is position + 1.
                    fullfillmentTemplate1TableViewCell.signUpButton = (Button) v.findViewById(R.id.signUpButton);

                    fullfillmentTemplate1TableViewCell.stillNeededLabel = (TextView) v.findViewById(R.id.stillNeededLabel);

                    //Save populated object to View
                    v.setTag(fullfillmentTemplate1TableViewCell);

                }else{
                    // Get existing object from View
                    fullfillmentTemplate1TableViewCell = (FullfillmentTemplate1TableViewCell) v.getTag();
                }


                if(item != null){

                    JSONObject formItem = jsonFormObjectArray.optJSONObject(position);

                    //Setup

                    int reqQTY = formItem.optInt("ReqQty");
                    // A missing ReqQty or CommitQty reads as 0.
                    int commitQTY = formItem.optInt("CommitQty");

                    // opt returns null only when the Comments key is absent.
                    if(formItem.opt("Comments") != null){
                        fullfillmentTemplate1TableViewCell.fullfillmentCommentsLabel.setText(formItem.optString("Comments"));
                    }else{
                        fullfillmentTemplate1TableViewCell.fullfillmentCommentsLabel.setText("");
                    }

                    // Never shows a negative count. For example, ReqQty 5 and CommitQty 7 give -2
                    // and the label reads Still Needed (0); ReqQty 5 and CommitQty 2 read Still
                    // Needed (3).
                    int stillNeededQTYRemainder = reqQTY - commitQTY;

                    if(stillNeededQTYRemainder > 0){
                        fullfillmentTemplate1TableViewCell.stillNeededLabel.setText("Still Needed (" + stillNeededQTYRemainder + ")");
                    }else{
                        fullfillmentTemplate1TableViewCell.stillNeededLabel.setText("Still Needed (" + 0 + ")");
                    }

                    // A present Description is shown as text; an absent one clears the label.
                    if(formItem.opt("Description") != null){
                        fullfillmentTemplate1TableViewCell.fullfillmentDescriptionLabel.setText(formItem.optString("Description"));
                    }else{
                        fullfillmentTemplate1TableViewCell.fullfillmentDescriptionLabel.setText("");
                    }

                    // The button is hidden only when the committed count exactly equals the
                    // required count. With more commitments than required it stays visible.
                    if(reqQTY == commitQTY){
                        fullfillmentTemplate1TableViewCell.signUpButton.setVisibility(View.INVISIBLE);
                        // The tag and listener are set in both branches, so even a hidden button
                        // carries the current row.
                        fullfillmentTemplate1TableViewCell.signUpButton.setTag(position + 1);
                        fullfillmentTemplate1TableViewCell.signUpButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(mFullfillmentSignUpButtonPressed != null) {
                                    mFullfillmentSignUpButtonPressed.fullfillmentSignUpButtonPressed(v);
                                }
                            }
                        });

                    }else{
                        fullfillmentTemplate1TableViewCell.signUpButton.setVisibility(View.VISIBLE);
                        fullfillmentTemplate1TableViewCell.signUpButton.setTag(position + 1);

                        fullfillmentTemplate1TableViewCell.signUpButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(mFullfillmentSignUpButtonPressed != null) {
                                    mFullfillmentSignUpButtonPressed.fullfillmentSignUpButtonPressed(v);
                                }
                            }
                        });
                    }

                    if(formItem.opt("Comments") != null){
                        fullfillmentTemplate1TableViewCell.fullfillmentCommentsLabel.setText(formItem.optString("Comments"));
                    }else{
                        fullfillmentTemplate1TableViewCell.fullfillmentCommentsLabel.setText("");
                    }

                    // The commitment list is rebuilt from scratch on every bind: the children
                    // added for the view's previous row are removed first.
                    fullfillmentTemplate1TableViewCell.commitmentView.removeAllViews();

                    // The list is walked only when the CommitmentList key exists.
                    if(formItem.opt("CommitmentList") != null){

                        JSONArray commitmentListJSONArray = formItem.optJSONArray("CommitmentList");

                        fullfillmentTemplate1TableViewCell.commitmentView.removeAllViews();

                        // One or more child views are appended for each commitment, in array
                        // order.
                        for(int i = 0; i < commitmentListJSONArray.length(); i++){
                            JSONObject commitmentListJSONArrayItem = commitmentListJSONArray.optJSONObject(i);

                            LinearLayout commitmentTempView = new LinearLayout(context);
                            commitmentTempView.setOrientation(LinearLayout.HORIZONTAL);
                            LinearLayout.LayoutParams flatLayoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            commitmentTempView.setLayoutParams(flatLayoutParameters);

                            // CommitmentStatus 2 adds a black Committed line and 1 a grey Pending
                            // line. Any other status adds no status line, but its Comments still
                            // appear.
                            int tempFullfillmentType = commitmentListJSONArrayItem.optInt("CommitmentStatus");

                            // The boolean resource phone_view selects the compact variant: an X
                            // delete button and 92 added to the height sum, against a Delete
                            // button and 51 otherwise.
                            if(context.getResources().getBoolean(R.bool.phone_view)){

                                switch(tempFullfillmentType)
                                {
                                    case 2:
                                        //commitment

                                        TextView commitmentTextView = new TextView(context);
                                        commitmentTextView.setTextColor(Color.BLACK);
                                        commitmentTextView.setBackgroundColor(Color.TRANSPARENT);
                                        commitmentTextView.setTextSize(13);
                                        // CommitmentQty 2 and CommitmentData X give 'Committed
                                        // (2), X ' followed by the date as MM/dd/yyyy; the date
                                        // part is empty when the date string is shorter than 13
                                        // characters.
                                        commitmentTextView.setText("Committed (" + commitmentListJSONArrayItem.optString("CommitmentQty") + "), " + commitmentListJSONArrayItem.optString("CommitmentData") + " " + getFullfillmentDateStringWithDate(deserializeJsonDateString13(commitmentListJSONArrayItem.optString("CommitmentDate"))));
                                        fullfillmentTemplate1TableViewCell.commitmentView.addView(commitmentTextView);

                                        break;
                                    case 1:
                                        //pending
                                        TextView pendingTextView = new TextView(context);
                                        pendingTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                                        pendingTextView.setTextColor(Color.LTGRAY);
                                        pendingTextView.setBackgroundColor(Color.TRANSPARENT);
                                        pendingTextView.setTextSize(13);
                                        pendingTextView.setText("Pending (" + commitmentListJSONArrayItem.optString("CommitmentQty") + "), " + commitmentListJSONArrayItem.optString("CommitmentData") + getFullfillmentDateStringWithDate(deserializeJsonDateString13(commitmentListJSONArrayItem.optString("CommitmentDate"))));

                                        fullfillmentTemplate1TableViewCell.commitmentView.addView(pendingTextView);

                                        // CommitmentOwner is read as text and parsed, so only
                                        // 'true' in any case shows the delete button; a missing
                                        // key gives false.
                                        if(Boolean.parseBoolean(commitmentListJSONArrayItem.optString("CommitmentOwner"))){
                                            Button commitmentButton = new Button(context);
                                            commitmentButton.setText("X");
                                            // The deregister callback identifies the commitment by
                                            // CommitmentUniqueTag, not by row position.
                                            commitmentButton.setTag(commitmentListJSONArrayItem.optInt("CommitmentUniqueTag"));
                                            commitmentButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if(mFullfillmentDeregisterButtonPressed != null) {
                                                        mFullfillmentDeregisterButtonPressed.fullfillmentDeregisterButtonPressed(v);
                                                    }
                                                }
                                            });
                                            commitmentButton.setTextColor(Color.RED);

                                            // A delete button is disabled when its row is locked.
                                            if(lockArray.optBoolean(position)){
                                                commitmentButton.setEnabled(false);
                                            }else{
                                                commitmentButton.setEnabled(true);
                                            }

                                            fullfillmentTemplate1TableViewCell.commitmentView.addView(commitmentButton);
                                        }

                                        break;
                                }
                                // When a commitment has Comments, one more black line is added
                                // under its status line.
                                if(commitmentListJSONArrayItem.opt("Comments") != null){
                                    TextView commentsTextView = new TextView(context);
                                    commentsTextView.setTextColor(Color.BLACK);
                                    commentsTextView.setBackgroundColor(Color.TRANSPARENT);
                                    commentsTextView.setTextSize(13);
                                    commentsTextView.setText(commitmentListJSONArrayItem.optString("Comments"));
                                    fullfillmentTemplate1TableViewCell.commitmentView.addView(commentsTextView);
                                }

                                // Adds 92 per commitment in phone view; three commitments give
                                // 276.
                                commitmentRowHeightSum = commitmentRowHeightSum + 92;

                            }else{

                                // The tablet variant differs only in the button text and the
                                // height step.
                                switch(tempFullfillmentType)
                                {
                                    case 2:
                                        //commitment

                                        TextView commitmentTextView = new TextView(context);
                                        commitmentTextView.setTextColor(Color.BLACK);
                                        commitmentTextView.setBackgroundColor(Color.TRANSPARENT);
                                        commitmentTextView.setTextSize(13);
                                        commitmentTextView.setText("Committed (" + commitmentListJSONArrayItem.optString("CommitmentQty") + "), " + commitmentListJSONArrayItem.optString("CommitmentData") + " " + getFullfillmentDateStringWithDate(deserializeJsonDateString13(commitmentListJSONArrayItem.optString("CommitmentDate"))));
                                        fullfillmentTemplate1TableViewCell.commitmentView.addView(commitmentTextView);

                                        break;
                                    case 1:
                                        //pending
                                        TextView pendingTextView = new TextView(context);
                                        pendingTextView.setTextColor(Color.LTGRAY);
                                        pendingTextView.setBackgroundColor(Color.TRANSPARENT);
                                        pendingTextView.setTextSize(13);
                                        pendingTextView.setText("Pending (" + commitmentListJSONArrayItem.optString("CommitmentQty") + "), " + commitmentListJSONArrayItem.optString("CommitmentData") + " " + getFullfillmentDateStringWithDate(deserializeJsonDateString13(commitmentListJSONArrayItem.optString("CommitmentDate"))));

                                        fullfillmentTemplate1TableViewCell.commitmentView.addView(pendingTextView);

                                        if(Boolean.parseBoolean(commitmentListJSONArrayItem.optString("CommitmentOwner"))){
                                            Button commitmentButton = new Button(context);
                                            // In the wider layout the delete button reads Delete
                                            // instead of X.
                                            commitmentButton.setText("Delete");
                                            commitmentButton.setTag(commitmentListJSONArrayItem.optInt("CommitmentUniqueTag"));

                                            commitmentButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if(mFullfillmentDeregisterButtonPressed != null) {
                                                        mFullfillmentDeregisterButtonPressed.fullfillmentDeregisterButtonPressed(v);
                                                    }
                                                }
                                            });

                                            commitmentButton.setTextColor(Color.RED);

                                            if(lockArray.optBoolean(position)){
                                                commitmentButton.setEnabled(false);
                                            }else{
                                                commitmentButton.setEnabled(true);
                                            }

                                            fullfillmentTemplate1TableViewCell.commitmentView.addView(commitmentButton);
                                        }

                                        break;
                                }
                                if(commitmentListJSONArrayItem.opt("Comments") != null){
                                    TextView commentsTextView = new TextView(context);
                                    commentsTextView.setTextColor(Color.BLACK);
                                    commentsTextView.setBackgroundColor(Color.TRANSPARENT);
                                    commentsTextView.setTextSize(13);
                                    commentsTextView.setText(commitmentListJSONArrayItem.optString("Comments"));
                                    fullfillmentTemplate1TableViewCell.commitmentView.addView(commentsTextView);
                                }

                                // Adds 51 per commitment outside phone view.
                                commitmentRowHeightSum = commitmentRowHeightSum + 51;

                            }



                        }
                    }

                    // The lock disables both the template container and the sign-up button.
                    Boolean enabledStatus = lockArray.optBoolean(position);

                    if(enabledStatus){
                        fullfillmentTemplate1TableViewCell.fullfillmentTemplateView.setEnabled(false);
                        // A locked row cannot sign up even while the button is visible.
                        fullfillmentTemplate1TableViewCell.signUpButton.setEnabled(false);
                    }else{
                        fullfillmentTemplate1TableViewCell.fullfillmentTemplateView.setEnabled(true);
                        fullfillmentTemplate1TableViewCell.signUpButton.setEnabled(true);
                    }

                }

                return v;

            // Template 2 adds a start-date label that is blanked when the previous row falls on
            // the same day.
            case 39:

                //FullfillmentTemplate2

                FullfillmentTemplate2TableViewCell fullfillmentTemplate2TableViewCell;

                if(v == null) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    v = inflater.inflate(R.layout.fullfillment_template2_table_view_cell, viewGroup, false);

                    fullfillmentTemplate2TableViewCell = new FullfillmentTemplate2TableViewCell();

                    fullfillmentTemplate2TableViewCell.commitmentView = (LinearLayout) v.findViewById(R.id.commitmentView);
                    fullfillmentTemplate2TableViewCell.fullfillmentCommentsLabel = (TextView) v.findViewById(R.id.fullfillmentCommentsLabel);
                    // The date label is found only in templates 2 to 4.
                    fullfillmentTemplate2TableViewCell.fullfillmentDateLabel = (TextView) v.findViewById(R.id.fullfillmentDateLabel);
                    fullfillmentTemplate2TableViewCell.fullfillmentDescriptionLabel = (TextView) v.findViewById(R.id.fullfillmentDescriptionLabel);

                    fullfillmentTemplate2TableViewCell.fullfillmentTemplateView = (LinearLayout) v.findViewById(R.id.fullfillmentTemplateView);
                    fullfillmentTemplate2TableViewCell.signUpButton = (Button) v.findViewById(R.id.signUpButton);
                    fullfillmentTemplate2TableViewCell.stillNeededLabel = (TextView) v.findViewById(R.id.stillNeededLabel);

                    //Save populated object to View
                    v.setTag(fullfillmentTemplate2TableViewCell);

                }else{
                    // Get existing object from View
                    fullfillmentTemplate2TableViewCell = (FullfillmentTemplate2TableViewCell) v.getTag();
                }


                if(item != null){

                    JSONObject formItem = jsonFormObjectArray.optJSONObject(position);

                    //Setup

                    int reqQTY = formItem.optInt("ReqQty");
                    int commitQTY = formItem.optInt("CommitQty");

                    if(formItem.opt("Comments") != null){
                        fullfillmentTemplate2TableViewCell.fullfillmentCommentsLabel.setText(formItem.optString("Comments"));
                    }else{
                        fullfillmentTemplate2TableViewCell.fullfillmentCommentsLabel.setText("");
                    }

                    // The date is skipped when DateStart is absent or is the zero value /Date(0)/;
                    // the comparison ignores case.
                    if((formItem.opt("DateStart") != null) && (!formItem.optString("DateStart").equalsIgnoreCase("/Date(0)/"))){ //check for both scenarios...

                        // deserializeJsonDateString13 reads milliseconds; a string shorter than 13
                        // characters yields null, which formats as an empty string.
                        String fullfillmentTemplate2TableViewCellDateStartString = getFullfillmentDateStringWithDate(deserializeJsonDateString13(formItem.optString("DateStart")));

                        fullfillmentTemplate2TableViewCell.fullfillmentDateLabel.setText(fullfillmentTemplate2TableViewCellDateStartString);

                        // Starts as an empty object so row 0 still has something to compare. Its
                        // DateStart reads as empty, deserializes to null and never counts as the
                        // same day.
                        JSONObject previousJSONObject = new JSONObject();

                        if(position-1 >= 0){
                            previousJSONObject = jsonFormObjectArray.optJSONObject(position-1);
                        }

                        JSONObject nextJSONObject = null;

                        // Stays null on the last row.
                        if(position+1 < jsonFormObjectArray.length()){
                            nextJSONObject = jsonFormObjectArray.optJSONObject(position+1);
                        }

                        Boolean sameDayBoolean = false;


                        if(nextJSONObject != null){
                            sameDayBoolean = isSameDayWithDate1(deserializeJsonDateString13(formItem.optString("DateStart")), deserializeJsonDateString13(nextJSONObject.optString("DateStart")));
                        }

                        // optBoolean(position, true) treats a missing entry as true, which gives
                        // white. Only an explicit false paints light blue (RGB 215, 234, 255).
                        Boolean boolWarning = fulfillmentDateColorBackgroundColorMutableArray.optBoolean(position, true);

                        if(boolWarning || boolWarning == null) {
                            fullfillmentTemplate2TableViewCell.fullfillmentTemplateView.setBackgroundColor(Color.WHITE);
                            fullfillmentTemplate2TableViewCell.commitmentView.setBackgroundColor(Color.WHITE);
                        }else{
                            fullfillmentTemplate2TableViewCell.fullfillmentTemplateView.setBackgroundColor(Color.argb(255, 215, 234, 255));
                            fullfillmentTemplate2TableViewCell.commitmentView.setBackgroundColor(Color.argb(255, 215, 234, 255));
                        }

                        // Consecutive rows on the same calendar day show the date only on the
                        // first; each later row's label is blanked. Days are compared in the
                        // device's time zone.
                        if(previousJSONObject != null){
                            if(isSameDayWithDate1(deserializeJsonDateString13(formItem.optString("DateStart")), deserializeJsonDateString13(previousJSONObject.optString("DateStart")))){
                                //same day as the previous row
                                fullfillmentTemplate2TableViewCell.fullfillmentDateLabel.setText("");
                            }
                        }

                    }else{
                        // Rows without a usable DateStart show no date.
                        fullfillmentTemplate2TableViewCell.fullfillmentDateLabel.setText("");
                    }

                    // Same clamping as template 1: any deficit at or below zero shows 0.
                    int stillNeededQTYRemainder = reqQTY - commitQTY;

                    if(stillNeededQTYRemainder > 0){
                        fullfillmentTemplate2TableViewCell.stillNeededLabel.setText("Still Needed (" + stillNeededQTYRemainder + ")");
                    }else{
                        fullfillmentTemplate2TableViewCell.stillNeededLabel.setText("Still Needed (" + 0 + ")");
                    }

                    if(formItem.opt("Description") != null){
                        fullfillmentTemplate2TableViewCell.fullfillmentDescriptionLabel.setText(formItem.optString("Description"));
                    }else{
                        fullfillmentTemplate2TableViewCell.fullfillmentDescriptionLabel.setText("");
                    }

                    // The visibility rule is the same as template 1: hidden only on an exact
                    // match.
                    if(reqQTY == commitQTY){
                        fullfillmentTemplate2TableViewCell.signUpButton.setVisibility(View.INVISIBLE);
                        fullfillmentTemplate2TableViewCell.signUpButton.setTag(position + 1);
                        fullfillmentTemplate2TableViewCell.signUpButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(mFullfillmentSignUpButtonPressed != null) {
                                    mFullfillmentSignUpButtonPressed.fullfillmentSignUpButtonPressed(v);
                                }
                            }
                        });

                    }else{
                        fullfillmentTemplate2TableViewCell.signUpButton.setVisibility(View.VISIBLE);
                        fullfillmentTemplate2TableViewCell.signUpButton.setTag(position + 1);

                        fullfillmentTemplate2TableViewCell.signUpButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(mFullfillmentSignUpButtonPressed != null) {
                                    mFullfillmentSignUpButtonPressed.fullfillmentSignUpButtonPressed(v);
                                }
                            }
                        });
                    }

                    if(formItem.opt("Comments") != null){
                        fullfillmentTemplate2TableViewCell.fullfillmentCommentsLabel.setText(formItem.optString("Comments"));
                    }else{
                        fullfillmentTemplate2TableViewCell.fullfillmentCommentsLabel.setText("");
                    }

                    // Dynamic commitment children from the previous bind are removed first.
                    fullfillmentTemplate2TableViewCell.commitmentView.removeAllViews();

                    if(formItem.opt("CommitmentList") != null){

                        JSONArray commitmentListJSONArray = formItem.optJSONArray("CommitmentList");

                        fullfillmentTemplate2TableViewCell.commitmentView.removeAllViews();

                        for(int i = 0; i < commitmentListJSONArray.length(); i++){
                            JSONObject commitmentListJSONArrayItem = commitmentListJSONArray.optJSONObject(i);

                            LinearLayout commitmentTempView = new LinearLayout(context);
                            commitmentTempView.setOrientation(LinearLayout.HORIZONTAL);
                            LinearLayout.LayoutParams flatLayoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            commitmentTempView.setLayoutParams(flatLayoutParameters);

                            int tempFullfillmentType = commitmentListJSONArrayItem.optInt("CommitmentStatus");

                            // The same phone and tablet split as template 1, with the same text
                            // formats.
                            if(context.getResources().getBoolean(R.bool.phone_view)){

                                switch(tempFullfillmentType)
                                {
                                    case 2:
                                        //commitment

                                        TextView commitmentTextView = new TextView(context);
                                        commitmentTextView.setTextColor(Color.BLACK);
                                        commitmentTextView.setBackgroundColor(Color.TRANSPARENT);
                                        commitmentTextView.setTextSize(13);
                                        commitmentTextView.setText("Committed (" + commitmentListJSONArrayItem.optString("CommitmentQty") + "), " + commitmentListJSONArrayItem.optString("CommitmentData") + " " + getFullfillmentDateStringWithDate(deserializeJsonDateString13(commitmentListJSONArrayItem.optString("CommitmentDate"))));
                                        fullfillmentTemplate2TableViewCell.commitmentView.addView(commitmentTextView);

                                        break;
                                    case 1:
                                        //pending
                                        TextView pendingTextView = new TextView(context);
                                        pendingTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                                        pendingTextView.setTextColor(Color.LTGRAY);
                                        pendingTextView.setBackgroundColor(Color.TRANSPARENT);
                                        pendingTextView.setTextSize(13);
                                        pendingTextView.setText("Pending (" + commitmentListJSONArrayItem.optString("CommitmentQty") + "), " + commitmentListJSONArrayItem.optString("CommitmentData") + getFullfillmentDateStringWithDate(deserializeJsonDateString13(commitmentListJSONArrayItem.optString("CommitmentDate"))));

                                        fullfillmentTemplate2TableViewCell.commitmentView.addView(pendingTextView);

                                        if(Boolean.parseBoolean(commitmentListJSONArrayItem.optString("CommitmentOwner"))){
                                            Button commitmentButton = new Button(context);
                                            commitmentButton.setText("X");
                                            commitmentButton.setTag(commitmentListJSONArrayItem.optInt("CommitmentUniqueTag"));
                                            commitmentButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if(mFullfillmentDeregisterButtonPressed != null) {
                                                        mFullfillmentDeregisterButtonPressed.fullfillmentDeregisterButtonPressed(v);
                                                    }
                                                }
                                            });
                                            commitmentButton.setTextColor(Color.RED);

                                            if(lockArray.optBoolean(position)){
                                                commitmentButton.setEnabled(false);
                                            }else{
                                                commitmentButton.setEnabled(true);
                                            }

                                            fullfillmentTemplate2TableViewCell.commitmentView.addView(commitmentButton);
                                        }

                                        break;
                                }
                                if(commitmentListJSONArrayItem.opt("Comments") != null){
                                    TextView commentsTextView = new TextView(context);
                                    commentsTextView.setTextColor(Color.BLACK);
                                    commentsTextView.setBackgroundColor(Color.TRANSPARENT);
                                    commentsTextView.setTextSize(13);
                                    commentsTextView.setText(commitmentListJSONArrayItem.optString("Comments"));
                                    fullfillmentTemplate2TableViewCell.commitmentView.addView(commentsTextView);
                                }

                                // The phone height step is the same 92 as template 1.
                                commitmentRowHeightSum = commitmentRowHeightSum + 92;

                            }else{

                                switch(tempFullfillmentType)
                                {
                                    case 2:
                                        //commitment

                                        TextView commitmentTextView = new TextView(context);
                                        commitmentTextView.setTextColor(Color.BLACK);
                                        commitmentTextView.setBackgroundColor(Color.TRANSPARENT);
                                        commitmentTextView.setTextSize(13);
                                        commitmentTextView.setText("Committed (" + commitmentListJSONArrayItem.optString("CommitmentQty") + "), " + commitmentListJSONArrayItem.optString("CommitmentData") + " " + getFullfillmentDateStringWithDate(deserializeJsonDateString13(commitmentListJSONArrayItem.optString("CommitmentDate"))));
                                        fullfillmentTemplate2TableViewCell.commitmentView.addView(commitmentTextView);

                                        break;
                                    case 1:
                                        //pending
                                        TextView pendingTextView = new TextView(context);
                                        pendingTextView.setTextColor(Color.LTGRAY);
                                        pendingTextView.setBackgroundColor(Color.TRANSPARENT);
                                        pendingTextView.setTextSize(13);
                                        pendingTextView.setText("Pending (" + commitmentListJSONArrayItem.optString("CommitmentQty") + "), " + commitmentListJSONArrayItem.optString("CommitmentData") + " " + getFullfillmentDateStringWithDate(deserializeJsonDateString13(commitmentListJSONArrayItem.optString("CommitmentDate"))));

                                        fullfillmentTemplate2TableViewCell.commitmentView.addView(pendingTextView);

                                        if(Boolean.parseBoolean(commitmentListJSONArrayItem.optString("CommitmentOwner"))){
                                            Button commitmentButton = new Button(context);
                                            commitmentButton.setText("Delete");
                                            commitmentButton.setTag(commitmentListJSONArrayItem.optInt("CommitmentUniqueTag"));

                                            commitmentButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if(mFullfillmentDeregisterButtonPressed != null) {
                                                        mFullfillmentDeregisterButtonPressed.fullfillmentDeregisterButtonPressed(v);
                                                    }
                                                }
                                            });

                                            commitmentButton.setTextColor(Color.RED);

                                            if(lockArray.optBoolean(position)){
                                                commitmentButton.setEnabled(false);
                                            }else{
                                                commitmentButton.setEnabled(true);
                                            }

                                            fullfillmentTemplate2TableViewCell.commitmentView.addView(commitmentButton);
                                        }

                                        break;
                                }
                                if(commitmentListJSONArrayItem.opt("Comments") != null){
                                    TextView commentsTextView = new TextView(context);
                                    commentsTextView.setTextColor(Color.BLACK);
                                    commentsTextView.setBackgroundColor(Color.TRANSPARENT);
                                    commentsTextView.setTextSize(13);
                                    commentsTextView.setText(commitmentListJSONArrayItem.optString("Comments"));
                                    fullfillmentTemplate2TableViewCell.commitmentView.addView(commentsTextView);
                                }

                                commitmentRowHeightSum = commitmentRowHeightSum + 51;

                            }



                        }
                    }

                    // The lock disables the container and the sign-up button.
                    Boolean enabledStatus = lockArray.optBoolean(position);

                    if(enabledStatus){
                        fullfillmentTemplate2TableViewCell.fullfillmentTemplateView.setEnabled(false);
                        fullfillmentTemplate2TableViewCell.signUpButton.setEnabled(false);
                    }else{
                        fullfillmentTemplate2TableViewCell.fullfillmentTemplateView.setEnabled(true);
                        fullfillmentTemplate2TableViewCell.signUpButton.setEnabled(true);
                    }

                }

                return v;

            // Template 3 adds a time range, from DateStart plus Duration minutes, beside the date.
            case 40:

                //FullfillmentTemplate3

                FullfillmentTemplate3TableViewCell fullfillmentTemplate3TableViewCell;

                if(v == null) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    v = inflater.inflate(R.layout.fullfillment_template3_table_view_cell, viewGroup, false);

                    fullfillmentTemplate3TableViewCell = new FullfillmentTemplate3TableViewCell();

                    fullfillmentTemplate3TableViewCell.commitmentView = (LinearLayout) v.findViewById(R.id.commitmentView);
                    fullfillmentTemplate3TableViewCell.fullfillmentCommentsLabel = (TextView) v.findViewById(R.id.fullfillmentCommentsLabel);
                    fullfillmentTemplate3TableViewCell.fullfillmentDateLabel = (TextView) v.findViewById(R.id.fullfillmentDateLabel);
                    fullfillmentTemplate3TableViewCell.fullfillmentDescriptionLabel = (TextView) v.findViewById(R.id.fullfillmentDescriptionLabel);

                    fullfillmentTemplate3TableViewCell.fullfillmentTemplateView = (LinearLayout) v.findViewById(R.id.fullfillmentTemplateView);
                    // The time label exists only in templates 3 and 4.
                    fullfillmentTemplate3TableViewCell.fullfillmentTimeLabel = (TextView) v.findViewById(R.id.fullfillmentTimeLabel);
                    fullfillmentTemplate3TableViewCell.signUpButton = (Button) v.findViewById(R.id.signUpButton);
                    fullfillmentTemplate3TableViewCell.stillNeededLabel = (TextView) v.findViewById(R.id.stillNeededLabel);

                    //Save populated object to View
                    v.setTag(fullfillmentTemplate3TableViewCell);

                }else{
                    // Get existing object from View
                    fullfillmentTemplate3TableViewCell = (FullfillmentTemplate3TableViewCell) v.getTag();
                }


                if(item != null){

                    JSONObject formItem = jsonFormObjectArray.optJSONObject(position);

                    //Setup

                    int reqQTY = formItem.optInt("ReqQty");
                    int commitQTY = formItem.optInt("CommitQty");

                    if(formItem.opt("Comments") != null){
                        fullfillmentTemplate3TableViewCell.fullfillmentCommentsLabel.setText(formItem.optString("Comments"));
                    }else{
                        fullfillmentTemplate3TableViewCell.fullfillmentCommentsLabel.setText("");
                    }

                    // Dates are guarded the same way as in template 2: a missing DateStart or
                    // /Date(0)/ leaves the label empty.
                    if((formItem.opt("DateStart") != null) && (!formItem.optString("DateStart").equalsIgnoreCase("/Date(0)/"))){

                        String fullfillmentTemplate3TableViewCellDateStartString = getFullfillmentDateStringWithDate(deserializeJsonDateString13(formItem.optString("DateStart")));

                        fullfillmentTemplate3TableViewCell.fullfillmentDateLabel.setText(fullfillmentTemplate3TableViewCellDateStartString);

                        // Starts null here, so row 0 skips the same-day comparison entirely.
                        JSONObject previousJSONObject = null;

                        if(position-1 >= 0){
                            previousJSONObject = jsonFormObjectArray.optJSONObject(position-1);
                        }

                        JSONObject nextJSONObject = null;

                        if(position+1 < jsonFormObjectArray.length()){
                            nextJSONObject = jsonFormObjectArray.optJSONObject(position+1);
                        }

                        Boolean sameDayBoolean = false;

                        if(nextJSONObject != null){

                            sameDayBoolean = isSameDayWithDate1(deserializeJsonDateString13(formItem.optString("DateStart")), deserializeJsonDateString13(nextJSONObject.optString("DateStart")));
                        }

                        // A missing entry reads as true, which keeps the row white.
                        Boolean boolWarning = fulfillmentDateColorBackgroundColorMutableArray.optBoolean(position, true);

                        if(boolWarning || boolWarning == null){
                            fullfillmentTemplate3TableViewCell.fullfillmentTemplateView.setBackgroundColor(Color.WHITE);
                            fullfillmentTemplate3TableViewCell.commitmentView.setBackgroundColor(Color.WHITE);
                        }else{
                            fullfillmentTemplate3TableViewCell.fullfillmentTemplateView.setBackgroundColor(Color.argb(255, 215, 234, 255));
                            fullfillmentTemplate3TableViewCell.commitmentView.setBackgroundColor(Color.argb(255, 215, 234, 255));
                        }

                        // A same-day previous row blanks this row's date label.
                        if(previousJSONObject != null){

                            if(isSameDayWithDate1(deserializeJsonDateString13(formItem.optString("DateStart")), deserializeJsonDateString13(previousJSONObject.optString("DateStart")))){
                                //same day as the previous row
                                fullfillmentTemplate3TableViewCell.fullfillmentDateLabel.setText("");
                            }
                        }
                    }else{
                        fullfillmentTemplate3TableViewCell.fullfillmentDateLabel.setText("");
                    }

                    // The time label needs both a real DateStart and a Duration key.
                    if((formItem.opt("DateStart") != null) && (!formItem.optString("DateStart").equalsIgnoreCase("/Date(0)/"))) {
                        if(formItem.opt("Duration") != null){

                            // Duration is read as minutes. For example, a start of 14:00 GMT with
                            // Duration 90 renders '2:00 PM - 3:30 PM'.
                            String fullfillmentTemplate3TableViewCellTimeString = getFullfillmentTimeDurationStringWith(deserializeJsonDateString13(formItem.optString("DateStart")), formItem.optInt("Duration"));

                            fullfillmentTemplate3TableViewCell.fullfillmentTimeLabel.setText(fullfillmentTemplate3TableViewCellTimeString);

                        }else{
                            fullfillmentTemplate3TableViewCell.fullfillmentTimeLabel.setText("");
                        }
                    }else{
                        fullfillmentTemplate3TableViewCell.fullfillmentTimeLabel.setText("");
                    }

                    // The count never goes below zero.
                    int stillNeededQTYRemainder = reqQTY - commitQTY;

                    if(stillNeededQTYRemainder > 0){
                        fullfillmentTemplate3TableViewCell.stillNeededLabel.setText("Still Needed (" + stillNeededQTYRemainder + ")");
                    }else{
                        fullfillmentTemplate3TableViewCell.stillNeededLabel.setText("Still Needed (" + 0 + ")");
                    }

                    if(formItem.opt("Description") != null){
                        fullfillmentTemplate3TableViewCell.fullfillmentDescriptionLabel.setText(formItem.optString("Description"));
                    }else{
                        fullfillmentTemplate3TableViewCell.fullfillmentDescriptionLabel.setText("");
                    }

                    // The button is hidden when the committed count equals the required count.
                    if(reqQTY == commitQTY){
                        fullfillmentTemplate3TableViewCell.signUpButton.setVisibility(View.INVISIBLE);
                        fullfillmentTemplate3TableViewCell.signUpButton.setTag(position + 1);
                        fullfillmentTemplate3TableViewCell.signUpButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(mFullfillmentSignUpButtonPressed != null) {
                                    mFullfillmentSignUpButtonPressed.fullfillmentSignUpButtonPressed(v);
                                }
                            }
                        });

                    }else{
                        fullfillmentTemplate3TableViewCell.signUpButton.setVisibility(View.VISIBLE);
                        fullfillmentTemplate3TableViewCell.signUpButton.setTag(position + 1);

                        fullfillmentTemplate3TableViewCell.signUpButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(mFullfillmentSignUpButtonPressed != null) {
                                    mFullfillmentSignUpButtonPressed.fullfillmentSignUpButtonPressed(v);
                                }
                            }
                        });
                    }

                    if(formItem.opt("Comments") != null){
                        fullfillmentTemplate3TableViewCell.fullfillmentCommentsLabel.setText(formItem.optString("Comments"));
                    }else{
                        fullfillmentTemplate3TableViewCell.fullfillmentCommentsLabel.setText("");
                    }

                    // Commitment children are rebuilt on every bind.
                    fullfillmentTemplate3TableViewCell.commitmentView.removeAllViews();

                    if(formItem.opt("CommitmentList") != null){

                        JSONArray commitmentListJSONArray = formItem.optJSONArray("CommitmentList");

                        fullfillmentTemplate3TableViewCell.commitmentView.removeAllViews();

                        for(int i = 0; i < commitmentListJSONArray.length(); i++){
                            JSONObject commitmentListJSONArrayItem = commitmentListJSONArray.optJSONObject(i);

                            LinearLayout commitmentTempView = new LinearLayout(context);
                            commitmentTempView.setOrientation(LinearLayout.HORIZONTAL);
                            LinearLayout.LayoutParams flatLayoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            commitmentTempView.setLayoutParams(flatLayoutParameters);

                            int tempFullfillmentType = commitmentListJSONArrayItem.optInt("CommitmentStatus");

                            // Compact phone layout or wide layout, as in the other templates.
                            if(context.getResources().getBoolean(R.bool.phone_view)){

                                switch(tempFullfillmentType)
                                {
                                    case 2:
                                        //commitment

                                        TextView commitmentTextView = new TextView(context);
                                        commitmentTextView.setTextColor(Color.BLACK);
                                        commitmentTextView.setBackgroundColor(Color.TRANSPARENT);
                                        commitmentTextView.setTextSize(13);
                                        commitmentTextView.setText("Committed (" + commitmentListJSONArrayItem.optString("CommitmentQty") + "), " + commitmentListJSONArrayItem.optString("CommitmentData") + " " + getFullfillmentDateStringWithDate(deserializeJsonDateString13(commitmentListJSONArrayItem.optString("CommitmentDate"))));
                                        fullfillmentTemplate3TableViewCell.commitmentView.addView(commitmentTextView);

                                        break;
                                    case 1:
                                        //pending
                                        TextView pendingTextView = new TextView(context);
                                        pendingTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                                        pendingTextView.setTextColor(Color.LTGRAY);
                                        pendingTextView.setBackgroundColor(Color.TRANSPARENT);
                                        pendingTextView.setTextSize(13);
                                        pendingTextView.setText("Pending (" + commitmentListJSONArrayItem.optString("CommitmentQty") + "), " + commitmentListJSONArrayItem.optString("CommitmentData") + getFullfillmentDateStringWithDate(deserializeJsonDateString13(commitmentListJSONArrayItem.optString("CommitmentDate"))));

                                        fullfillmentTemplate3TableViewCell.commitmentView.addView(pendingTextView);

                                        if(Boolean.parseBoolean(commitmentListJSONArrayItem.optString("CommitmentOwner"))){
                                            Button commitmentButton = new Button(context);
                                            commitmentButton.setText("X");
                                            commitmentButton.setTag(commitmentListJSONArrayItem.optInt("CommitmentUniqueTag"));
                                            commitmentButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if(mFullfillmentDeregisterButtonPressed != null) {
                                                        mFullfillmentDeregisterButtonPressed.fullfillmentDeregisterButtonPressed(v);
                                                    }
                                                }
                                            });
                                            commitmentButton.setTextColor(Color.RED);

                                            if(lockArray.optBoolean(position)){
                                                commitmentButton.setEnabled(false);
                                            }else{
                                                commitmentButton.setEnabled(true);
                                            }

                                            fullfillmentTemplate3TableViewCell.commitmentView.addView(commitmentButton);
                                        }

                                        break;
                                }
                                if(commitmentListJSONArrayItem.opt("Comments") != null){
                                    TextView commentsTextView = new TextView(context);
                                    commentsTextView.setTextColor(Color.BLACK);
                                    commentsTextView.setBackgroundColor(Color.TRANSPARENT);
                                    commentsTextView.setTextSize(13);
                                    commentsTextView.setText(commitmentListJSONArrayItem.optString("Comments"));
                                    fullfillmentTemplate3TableViewCell.commitmentView.addView(commentsTextView);
                                }

                                commitmentRowHeightSum = commitmentRowHeightSum + 92;

                            }else{

                                switch(tempFullfillmentType)
                                {
                                    case 2:
                                        //commitment

                                        TextView commitmentTextView = new TextView(context);
                                        commitmentTextView.setTextColor(Color.BLACK);
                                        commitmentTextView.setBackgroundColor(Color.TRANSPARENT);
                                        commitmentTextView.setTextSize(13);
                                        commitmentTextView.setText("Committed (" + commitmentListJSONArrayItem.optString("CommitmentQty") + "), " + commitmentListJSONArrayItem.optString("CommitmentData") + " " + getFullfillmentDateStringWithDate(deserializeJsonDateString13(commitmentListJSONArrayItem.optString("CommitmentDate"))));
                                        fullfillmentTemplate3TableViewCell.commitmentView.addView(commitmentTextView);

                                        break;
                                    case 1:
                                        //pending
                                        TextView pendingTextView = new TextView(context);
                                        pendingTextView.setTextColor(Color.LTGRAY);
                                        pendingTextView.setBackgroundColor(Color.TRANSPARENT);
                                        pendingTextView.setTextSize(13);
                                        pendingTextView.setText("Pending (" + commitmentListJSONArrayItem.optString("CommitmentQty") + "), " + commitmentListJSONArrayItem.optString("CommitmentData") + " " + getFullfillmentDateStringWithDate(deserializeJsonDateString13(commitmentListJSONArrayItem.optString("CommitmentDate"))));

                                        fullfillmentTemplate3TableViewCell.commitmentView.addView(pendingTextView);

                                        if(Boolean.parseBoolean(commitmentListJSONArrayItem.optString("CommitmentOwner"))){
                                            Button commitmentButton = new Button(context);
                                            commitmentButton.setText("Delete");
                                            commitmentButton.setTag(commitmentListJSONArrayItem.optInt("CommitmentUniqueTag"));

                                            commitmentButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if(mFullfillmentDeregisterButtonPressed != null) {
                                                        mFullfillmentDeregisterButtonPressed.fullfillmentDeregisterButtonPressed(v);
                                                    }
                                                }
                                            });

                                            commitmentButton.setTextColor(Color.RED);

                                            if(lockArray.optBoolean(position)){
                                                commitmentButton.setEnabled(false);
                                            }else{
                                                commitmentButton.setEnabled(true);
                                            }

                                            fullfillmentTemplate3TableViewCell.commitmentView.addView(commitmentButton);
                                        }

                                        break;
                                }
                                if(commitmentListJSONArrayItem.opt("Comments") != null){
                                    TextView commentsTextView = new TextView(context);
                                    commentsTextView.setTextColor(Color.BLACK);
                                    commentsTextView.setBackgroundColor(Color.TRANSPARENT);
                                    commentsTextView.setTextSize(13);
                                    commentsTextView.setText(commitmentListJSONArrayItem.optString("Comments"));
                                    fullfillmentTemplate3TableViewCell.commitmentView.addView(commentsTextView);
                                }

                                commitmentRowHeightSum = commitmentRowHeightSum + 51;

                            }



                        }
                    }

                    // The lock disables the container and the sign-up button.
                    Boolean enabledStatus = lockArray.optBoolean(position);

                    if(enabledStatus){
                        fullfillmentTemplate3TableViewCell.fullfillmentTemplateView.setEnabled(false);
                        fullfillmentTemplate3TableViewCell.signUpButton.setEnabled(false);
                    }else{
                        fullfillmentTemplate3TableViewCell.fullfillmentTemplateView.setEnabled(true);
                        fullfillmentTemplate3TableViewCell.signUpButton.setEnabled(true);
                    }

                }

                return v;

            // Template 4 shows Location instead of Description and folds Description into the
            // still-needed text.
            case 41:

                //FullfillmentTemplate4

                FullfillmentTemplate4TableViewCell fullfillmentTemplate4TableViewCell;

                if(v == null) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    v = inflater.inflate(R.layout.fullfillment_template4_table_view_cell, viewGroup, false);

                    fullfillmentTemplate4TableViewCell = new FullfillmentTemplate4TableViewCell();

                    fullfillmentTemplate4TableViewCell.commitmentView = (LinearLayout) v.findViewById(R.id.commitmentView);
                    fullfillmentTemplate4TableViewCell.fullfillmentCommentsLabel = (TextView) v.findViewById(R.id.fullfillmentCommentsLabel);
                    fullfillmentTemplate4TableViewCell.fullfillmentDateLabel = (TextView) v.findViewById(R.id.fullfillmentDateLabel);
                    fullfillmentTemplate4TableViewCell.fullfillmentDescriptionLabel = (TextView) v.findViewById(R.id.fullfillmentDescriptionLabel);

                    fullfillmentTemplate4TableViewCell.fullfillmentTemplateView = (LinearLayout) v.findViewById(R.id.fullfillmentTemplateView);
                    // Holds a time label and a date label like template 3.
                    fullfillmentTemplate4TableViewCell.fullfillmentTimeLabel = (TextView) v.findViewById(R.id.fullfillmentTimeLabel);
                    fullfillmentTemplate4TableViewCell.signUpButton = (Button) v.findViewById(R.id.signUpButton);
                    fullfillmentTemplate4TableViewCell.stillNeededLabel = (TextView) v.findViewById(R.id.stillNeededLabel);

                    //Save populated object to View
                    v.setTag(fullfillmentTemplate4TableViewCell);

                }else{
                    // Get existing object from View
                    fullfillmentTemplate4TableViewCell = (FullfillmentTemplate4TableViewCell) v.getTag();
                }


                if(item != null){

                    JSONObject formItem = jsonFormObjectArray.optJSONObject(position);

                    //Setup

                    int reqQTY = formItem.optInt("ReqQty");
                    int commitQTY = formItem.optInt("CommitQty");

                    // optString returns an empty string rather than null for a missing key. A
                    // missing DateStart then deserializes to null and the helper returns an empty
                    // string. A missing Duration reads as 0 minutes, so the label shows the same
                    // time twice, e.g. '9:30 AM - 9:30 AM'.
                    if(formItem.optString("DateStart") != null && (!formItem.optString("DateStart").equalsIgnoreCase("/Date(0)/")) && formItem.optString("Duration") != null){

                        // The time range is formatted in GMT by
                        // getFullfillmentTimeDurationStringWith.
                        String fullfillmentTemplate4TableViewCellTimeString = getFullfillmentTimeDurationStringWith(deserializeJsonDateString13(formItem.optString("DateStart")), formItem.optInt("Duration"));

                        fullfillmentTemplate4TableViewCell.fullfillmentTimeLabel.setText(fullfillmentTemplate4TableViewCellTimeString);

                    }else{
                        fullfillmentTemplate4TableViewCell.fullfillmentTimeLabel.setText("");
                    }

                    // Location fills the description label; it may be blanked further down for
                    // repeated slots.
                    if(formItem.opt("Location") != null){
                        fullfillmentTemplate4TableViewCell.fullfillmentDescriptionLabel.setText(formItem.optString("Location"));
                    }else{
                        fullfillmentTemplate4TableViewCell.fullfillmentDescriptionLabel.setText("");
                    }

                    // A missing Comments key clears the label.
                    if(formItem.opt("Comments") != null){
                        fullfillmentTemplate4TableViewCell.fullfillmentCommentsLabel.setText(formItem.optString("Comments"));
                    }else{
                        fullfillmentTemplate4TableViewCell.fullfillmentCommentsLabel.setText("");
                    }

                    // Only the presence of DateStart is checked here. /Date(0)/ is shorter than 13
                    // characters, so it deserializes to null and the date label gets an empty
                    // string.
                    if(formItem.opt("DateStart") != null){

                        String fullfillmentTemplate4TableViewCellDateStartString = getFullfillmentDateStringWithDate(deserializeJsonDateString13(formItem.optString("DateStart")));

                        fullfillmentTemplate4TableViewCell.fullfillmentDateLabel.setText(fullfillmentTemplate4TableViewCellDateStartString);

                        // Starts null, so row 0 skips the comparison with a previous row.
                        JSONObject previousJSONObject = null;

                        if(position-1 >= 0){
                            previousJSONObject = jsonFormObjectArray.optJSONObject(position-1);
                        }

                        JSONObject nextJSONObject = null;

                        if(position+1 < jsonFormObjectArray.length()){
                            nextJSONObject = jsonFormObjectArray.optJSONObject(position+1);
                        }

                        Boolean sameDayBoolean = false;

                        if(nextJSONObject != null){

                            sameDayBoolean = isSameDayWithDate1(deserializeJsonDateString13(formItem.optString("DateStart")), deserializeJsonDateString13(nextJSONObject.optString("DateStart")));

                            if(sameDayBoolean){
                                formItem.optString("Location").equalsIgnoreCase(nextJSONObject.optString("Location"));
                            }
                        }

                        // A missing entry reads as true, which gives white.
                        Boolean boolWarning = fulfillmentDateColorBackgroundColorMutableArray.optBoolean(position, true);

                        if(boolWarning || boolWarning == null){
                            fullfillmentTemplate4TableViewCell.fullfillmentTemplateView.setBackgroundColor(Color.WHITE);
                            fullfillmentTemplate4TableViewCell.commitmentView.setBackgroundColor(Color.WHITE);
                        }else{
                            fullfillmentTemplate4TableViewCell.fullfillmentTemplateView.setBackgroundColor(Color.argb(255, 215, 234, 255));
                            fullfillmentTemplate4TableViewCell.commitmentView.setBackgroundColor(Color.argb(255, 215, 234, 255));
                        }

                        // A same-day previous row blanks the date, and a matching Location,
                        // ignoring case, also blanks the location. A run of identical slots
                        // therefore shows them only once.
                        if(previousJSONObject != null){

                            if(isSameDayWithDate1(deserializeJsonDateString13(formItem.optString("DateStart")), deserializeJsonDateString13(previousJSONObject.optString("DateStart")))){
                                //same day as the previous row
                                fullfillmentTemplate4TableViewCell.fullfillmentDateLabel.setText("");
                                // Both optString calls return an empty string for a missing
                                // Location, so two rows without Location count as a match.
                                if(formItem.optString("Location").equalsIgnoreCase(previousJSONObject.optString("Location"))){
                                    fullfillmentTemplate4TableViewCell.fullfillmentDescriptionLabel.setText("");
                                }
                            }
                        }
                    }else{
                        fullfillmentTemplate4TableViewCell.fullfillmentDateLabel.setText("");
                    }

                    // Negative remainders are shown as 0.
                    int stillNeededQTYRemainder = reqQTY - commitQTY;

                    // For example, Description 'Drivers', ReqQty 4 and CommitQty 1 give 'Drivers
                    // Needed (3)'.
                    if(stillNeededQTYRemainder > 0){
                        if(formItem.opt("Description") != null){
                            fullfillmentTemplate4TableViewCell.stillNeededLabel.setText(formItem.optString("Description") + " Needed (" + stillNeededQTYRemainder + ")");
                        }else{
                            fullfillmentTemplate4TableViewCell.stillNeededLabel.setText("Still Needed (" + stillNeededQTYRemainder + ")");
                        }
                    }else{
                        fullfillmentTemplate4TableViewCell.stillNeededLabel.setText("Still Needed (" + 0 + ")");
                    }

                    // Hidden on an exact match, visible otherwise, with a fresh listener either
                    // way.
                    if(reqQTY == commitQTY){
                        fullfillmentTemplate4TableViewCell.signUpButton.setVisibility(View.INVISIBLE);
                        fullfillmentTemplate4TableViewCell.signUpButton.setTag(position + 1);
                        fullfillmentTemplate4TableViewCell.signUpButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(mFullfillmentSignUpButtonPressed != null) {
                                    mFullfillmentSignUpButtonPressed.fullfillmentSignUpButtonPressed(v);
                                }
                            }
                        });

                    }else{
                        fullfillmentTemplate4TableViewCell.signUpButton.setVisibility(View.VISIBLE);
                        fullfillmentTemplate4TableViewCell.signUpButton.setTag(position + 1);

                        fullfillmentTemplate4TableViewCell.signUpButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(mFullfillmentSignUpButtonPressed != null) {
                                    mFullfillmentSignUpButtonPressed.fullfillmentSignUpButtonPressed(v);
                                }
                            }
                        });
                    }

                    if(formItem.opt("Comments") != null){
                        fullfillmentTemplate4TableViewCell.fullfillmentCommentsLabel.setText(formItem.optString("Comments"));
                    }else{
                        fullfillmentTemplate4TableViewCell.fullfillmentCommentsLabel.setText("");
                    }

                    // Dynamic children from the last bind are dropped before the list is walked
                    // again.
                    fullfillmentTemplate4TableViewCell.commitmentView.removeAllViews();

                    if(formItem.opt("CommitmentList") != null){

                        JSONArray commitmentListJSONArray = formItem.optJSONArray("CommitmentList");

                        fullfillmentTemplate4TableViewCell.commitmentView.removeAllViews();

                        for(int i = 0; i < commitmentListJSONArray.length(); i++){
                            JSONObject commitmentListJSONArrayItem = commitmentListJSONArray.optJSONObject(i);

                            LinearLayout commitmentTempView = new LinearLayout(context);
                            commitmentTempView.setOrientation(LinearLayout.HORIZONTAL);
                            LinearLayout.LayoutParams flatLayoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            commitmentTempView.setLayoutParams(flatLayoutParameters);

                            int tempFullfillmentType = commitmentListJSONArrayItem.optInt("CommitmentStatus");

                            // The same phone and tablet split for commitment lines.
                            if(context.getResources().getBoolean(R.bool.phone_view)){

                                switch(tempFullfillmentType)
                                {
                                    case 2:
                                        //commitment

                                        TextView commitmentTextView = new TextView(context);
                                        commitmentTextView.setTextColor(Color.BLACK);
                                        commitmentTextView.setBackgroundColor(Color.TRANSPARENT);
                                        commitmentTextView.setTextSize(13);
                                        commitmentTextView.setText("Committed (" + commitmentListJSONArrayItem.optString("CommitmentQty") + "), " + commitmentListJSONArrayItem.optString("CommitmentData") + " " + getFullfillmentDateStringWithDate(deserializeJsonDateString13(commitmentListJSONArrayItem.optString("CommitmentDate"))));
                                        fullfillmentTemplate4TableViewCell.commitmentView.addView(commitmentTextView);

                                        break;
                                    case 1:
                                        //pending
                                        TextView pendingTextView = new TextView(context);
                                        pendingTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                                        pendingTextView.setTextColor(Color.LTGRAY);
                                        pendingTextView.setBackgroundColor(Color.TRANSPARENT);
                                        pendingTextView.setTextSize(13);
                                        pendingTextView.setText("Pending (" + commitmentListJSONArrayItem.optString("CommitmentQty") + "), " + commitmentListJSONArrayItem.optString("CommitmentData") + getFullfillmentDateStringWithDate(deserializeJsonDateString13(commitmentListJSONArrayItem.optString("CommitmentDate"))));

                                        fullfillmentTemplate4TableViewCell.commitmentView.addView(pendingTextView);

                                        if(Boolean.parseBoolean(commitmentListJSONArrayItem.optString("CommitmentOwner"))){
                                            Button commitmentButton = new Button(context);
                                            commitmentButton.setText("X");
                                            commitmentButton.setTag(commitmentListJSONArrayItem.optInt("CommitmentUniqueTag"));
                                            commitmentButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if(mFullfillmentDeregisterButtonPressed != null) {
                                                        mFullfillmentDeregisterButtonPressed.fullfillmentDeregisterButtonPressed(v);
                                                    }
                                                }
                                            });
                                            commitmentButton.setTextColor(Color.RED);

                                            if(lockArray.optBoolean(position)){
                                                commitmentButton.setEnabled(false);
                                            }else{
                                                commitmentButton.setEnabled(true);
                                            }

                                            fullfillmentTemplate4TableViewCell.commitmentView.addView(commitmentButton);
                                        }

                                        break;
                                }
                                if(commitmentListJSONArrayItem.opt("Comments") != null){
                                    TextView commentsTextView = new TextView(context);
                                    commentsTextView.setTextColor(Color.BLACK);
                                    commentsTextView.setBackgroundColor(Color.TRANSPARENT);
                                    commentsTextView.setTextSize(13);
                                    commentsTextView.setText(commitmentListJSONArrayItem.optString("Comments"));
                                    fullfillmentTemplate4TableViewCell.commitmentView.addView(commentsTextView);
                                }

                                commitmentRowHeightSum = commitmentRowHeightSum + 92;

                            }else{

                                switch(tempFullfillmentType)
                                {
                                    case 2:
                                        //commitment

                                        TextView commitmentTextView = new TextView(context);
                                        commitmentTextView.setTextColor(Color.BLACK);
                                        commitmentTextView.setBackgroundColor(Color.TRANSPARENT);
                                        commitmentTextView.setTextSize(13);
                                        commitmentTextView.setText("Committed (" + commitmentListJSONArrayItem.optString("CommitmentQty") + "), " + commitmentListJSONArrayItem.optString("CommitmentData") + " " + getFullfillmentDateStringWithDate(deserializeJsonDateString13(commitmentListJSONArrayItem.optString("CommitmentDate"))));
                                        fullfillmentTemplate4TableViewCell.commitmentView.addView(commitmentTextView);

                                        break;
                                    case 1:
                                        //pending
                                        TextView pendingTextView = new TextView(context);
                                        pendingTextView.setTextColor(Color.LTGRAY);
                                        pendingTextView.setBackgroundColor(Color.TRANSPARENT);
                                        pendingTextView.setTextSize(13);
                                        pendingTextView.setText("Pending (" + commitmentListJSONArrayItem.optString("CommitmentQty") + "), " + commitmentListJSONArrayItem.optString("CommitmentData") + " " + getFullfillmentDateStringWithDate(deserializeJsonDateString13(commitmentListJSONArrayItem.optString("CommitmentDate"))));

                                        fullfillmentTemplate4TableViewCell.commitmentView.addView(pendingTextView);

                                        if(Boolean.parseBoolean(commitmentListJSONArrayItem.optString("CommitmentOwner"))){
                                            Button commitmentButton = new Button(context);
                                            commitmentButton.setText("Delete");
                                            commitmentButton.setTag(commitmentListJSONArrayItem.optInt("CommitmentUniqueTag"));

                                            commitmentButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if(mFullfillmentDeregisterButtonPressed != null) {
                                                        mFullfillmentDeregisterButtonPressed.fullfillmentDeregisterButtonPressed(v);
                                                    }
                                                }
                                            });

                                            commitmentButton.setTextColor(Color.RED);

                                            if(lockArray.optBoolean(position)){
                                                commitmentButton.setEnabled(false);
                                            }else{
                                                commitmentButton.setEnabled(true);
                                            }

                                            fullfillmentTemplate4TableViewCell.commitmentView.addView(commitmentButton);
                                        }

                                        break;
                                }
                                if(commitmentListJSONArrayItem.opt("Comments") != null){
                                    TextView commentsTextView = new TextView(context);
                                    commentsTextView.setTextColor(Color.BLACK);
                                    commentsTextView.setBackgroundColor(Color.TRANSPARENT);
                                    commentsTextView.setTextSize(13);
                                    commentsTextView.setText(commitmentListJSONArrayItem.optString("Comments"));
                                    fullfillmentTemplate4TableViewCell.commitmentView.addView(commentsTextView);
                                }

                                commitmentRowHeightSum = commitmentRowHeightSum + 51;

                            }



                        }
                    }

                    // The lock disables the container and the sign-up button.
                    Boolean enabledStatus = lockArray.optBoolean(position);

                    if(enabledStatus){
                        fullfillmentTemplate4TableViewCell.fullfillmentTemplateView.setEnabled(false);
                        fullfillmentTemplate4TableViewCell.signUpButton.setEnabled(false);
                    }else{
                        fullfillmentTemplate4TableViewCell.fullfillmentTemplateView.setEnabled(true);
                        fullfillmentTemplate4TableViewCell.signUpButton.setEnabled(true);
                    }

                }

                return v;
            // Any ObjType not listed renders as a bold title, matching slot 0 from
            // getItemViewType.
            default:

                //Bold Title Element (but, just as a default in case.. may as well)

                BoldTitleElement boldTitleElementDefault;

                if(v == null) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    v = inflater.inflate(R.layout.bold_title_element, viewGroup, false);

                    boldTitleElementDefault = new BoldTitleElement();

                    boldTitleElementDefault.titleLabel = (TextView) v.findViewById(R.id.titleLabel);
                    boldTitleElementDefault.titleView = (LinearLayout) v.findViewById(R.id.titleView);

                    //Save populated object to View
                    v.setTag(boldTitleElementDefault);

                }else{
                    // Get existing object from View
                    boldTitleElementDefault = (BoldTitleElement) v.getTag();
                }

                if(item != null){

                    JSONObject formItem = jsonFormObjectArray.optJSONObject(position);

                    // Tagged position + 1 like the case 1 branch.
                    boldTitleElementDefault.titleLabel.setTag(position + 1);

                    /************************

                     ObjAttributes

                     *****************/

                    boldTitleElementDefault.titleLabel = labelDesignerDriveThrough(formItem, boldTitleElementDefault.titleLabel);

                    lockArray.optBoolean(position);

                }

                // The default row is returned after styling the title label.
                return v;
        }
    }

    /**
     * For example, '12.00' becomes '$ 12.00', while '$ 12.00' is returned unchanged because it
     * already contains '$ '. A dollar sign without a following space still gets the prefix, so
     * '$12' becomes '$ $12'. The input must be non-null.
     */
    public String addDollarSignToString(String stringIn){

        // An empty then-branch: text that already contains '$ ' falls through and is returned as
        // is.
        if(stringIn.contains("$ ")){

        }else{
            stringIn = "$ " + stringIn;
        }

        return stringIn;
    }

    /**
     * Forwards only afterTextChanged and passes the EditText rather than the text, so the callback
     * reads both the current value and the position + 1 tag from the view itself.
     */
    public static class MyTextWatcher implements TextWatcher {
        private EditText mEditText;
        private FormViewController.textFieldDidChange mTextFieldDidChange;

        /**
         * Static, so the watcher holds no reference to the adapter, only to the field and the
         * callback.
         */
        public MyTextWatcher(EditText editText, FormViewController.textFieldDidChange TextFieldDidChange) {
            mEditText = editText;
            mTextFieldDidChange = TextFieldDidChange;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        /**
         * Runs once per change after the Editable is updated, including changes made by setText
         * while the watcher is attached.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            if(mTextFieldDidChange != null){
                mTextFieldDidChange.textFieldDidChange(mEditText);
            }
        }
    }

    /**
     * The same shape as MyTextWatcher, but it reports through bigTextViewDidChange.
     */
    public static class MyEditBigTextWatcher implements TextWatcher{
        private EditText mEditText;
        private FormViewController.bigTextViewDidChange bigTextViewDidChange;

        public MyEditBigTextWatcher(EditText editText, FormViewController.bigTextViewDidChange bodyTextFieldDidChange) {
            mEditText = editText;
            bigTextViewDidChange = bodyTextFieldDidChange;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        /**
         * The callback receives the big EditText, whose tag is position + 1.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            if(bigTextViewDidChange != null){
                bigTextViewDidChange.bigTextViewDidChange(mEditText);
            }
        }
    }

    /**
     * A variant for a plain TextView, used by the subtotal's total value.
     */
    public static class MyTextViewWatcher implements TextWatcher {
        private TextView mTextView;
        private FormViewController.textViewDidChange mTextViewDidChange;

        public MyTextViewWatcher(TextView textView, FormViewController.textViewDidChange textViewDidChange) {
            mTextView = textView;
            mTextViewDidChange = textViewDidChange;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        /**
         * Fires on every setText of the total once the watcher is attached.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            if(mTextViewDidChange != null){
                mTextViewDidChange.textViewDidChange(mTextView);
            }
        }
    }

    /**
     * Holder for a row view, stored as its tag. It caches the findViewById results for one
     * inflated layout, and binding overwrites its fields with whatever the styling helpers return.
     */
    static class BoldTitleElement {
        LinearLayout titleView;
        TextView titleLabel;
    }

    /**
     * Shared by ObjTypes 2 and 21. simpleTextWatcher remembers the watcher added at the last bind
     * so it can be removed before the next one.
     */
    static class SimpleTextInputElement {
        LinearLayout simpleTextView;
        TextView simpleTextLabel;
        EditText simpleTextField;
        TextWatcher simpleTextWatcher;
    }

    /**
     * The value is a TextView, not an EditText, so it takes the TextView helper overloads.
     */
    static class SimpleDropDownElement {
        LinearLayout dropDownView;
        TextView dropDownLabel;
        TextView dropDownTextField;
    }

    /**
     * The same fields as SimpleDropDownElement, kept as a separate class.
     */
    static class ProfileDropDownElement {
        LinearLayout dropDownView;
        TextView dropDownLabel;
        TextView dropDownTextField;
    }

    /**
     * Used for ObjTypes 4 and 5; the Switch is tinted through its thumb and track drawables.
     */
    static class SimpleCheckBoxElement {
        LinearLayout checkBoxView;
        TextView checkBoxLabel;
        Switch checkBoxSwitch;
    }

    /**
     * The button's tag is the element's ObjID rather than position + 1.
     */
    static class SimpleButtonElement {
        LinearLayout simpleButtonView;
        Button simpleButton;
    }

    /**
     * The ImageView may be updated later by a background load.
     */
    static class ImageElement {
        LinearLayout imageElementView;
        ImageView imageElementImage;
    }

    /**
     * Holds the signature image, its label, the signed-date label and the unlock button.
     */
    static class SignatureElement {
        LinearLayout signatureElementView;
        TextView signatureLabel;
        ImageView signatureImageView;

        Button unlockButton;
        TextView dateSignedLabel;
    }

    /**
     * Shared by date (ObjType 11) and time (ObjType 16) rows.
     */
    static class DateInputElement {
        LinearLayout dateElementView;
        TextView dateLabel;
        TextView dateTextField;
    }

    /**
     * The watcher slot lets a recycled phone field drop its previous listener.
     */
    static class PhoneNumberElement {
        LinearLayout phoneNumberView;
        TextView phoneNumberLabel;
        EditText phoneNumberTextField;
        TextWatcher phoneNumberTextWatcher;
    }

    /**
     * A field with no label; the watcher slot serves the same purpose as in the other text
     * holders.
     */
    static class OnlyTextInputElement{
        LinearLayout onlyTextElementView;
        EditText onlyTextElementTextField;
        TextWatcher onlyTextWatcher;
    }

    /**
     * The EditText is named TextView in the field name, but it is an EditText.
     */
    static class BigTextElement{
        LinearLayout bigTextElementView;
        EditText bigTextElementTextView;
        TextWatcher bigTextWatcher;
    }

    /**
     * Two labels and an image, all styled from Objects parts.
     */
    static class TitleHeaderElement {
        LinearLayout titleHeaderElementView;
        TextView titleHeaderElementTitleLabel;
        TextView titleHeaderElementDetailLabel;
        ImageView titleHeaderElementImageView;
    }

    /**
     * Only a container whose minimum height is set when the row is bound.
     */
    static class SpacerElement {
        LinearLayout spacerView;
    }

    /**
     * A label and a non-clickable button.
     */
    static class AttachmentElement {
        LinearLayout attachmentView;
        TextView attachmentLabel;
        Button attachmentButton;
    }

    /**
     * The same fields as AttachmentElement.
     */
    static class LinkElement {
        LinearLayout linkView;
        TextView linkLabel;
        Button linkButton;
    }

    /**
     * Only a container.
     */
    static class LineElement {
        LinearLayout lineView;
    }

    /**
     * Mirrors SimpleTextInputElement, with its own watcher slot.
     */
    static class ProfileTextInputElement {
        LinearLayout simpleTextView;
        TextView simpleTextLabel;
        EditText simpleTextField;
        TextWatcher simpleTextWatcher;
    }

    /**
     * Five TextViews, all tagged position + 1 when the row is bound.
     */
    static class ShoppingCartElement {
        LinearLayout shoppingCartView;
        TextView qtyTextfield;
        TextView costTextfield;
        TextView dropdownDescriptionLabel;
        TextView dropdownTextfield;
        TextView totalTextfield;
    }

    /**
     * totalTextWatcher is removed before the total is cleared and added again after it is filled.
     */
    static class ShoppingCartSubtotalElement {
        LinearLayout shoppingCartSubtotalView;
        TextView totalTextfield;
        TextWatcher totalTextWatcher;
        TextView payInfoLabel;
        Button payNowButton;
    }

    /**
     * The children of commitmentView are rebuilt on every bind; the other views are found once at
     * inflation.
     */
    static class FullfillmentTemplate1TableViewCell {
        LinearLayout fullfillmentTemplateView; //base layout
        TextView fullfillmentDescriptionLabel;
        TextView fullfillmentCommentsLabel;
        LinearLayout commitmentView; //dynamic view container for commitments
        Button signUpButton;
        TextView stillNeededLabel;
    }

    /**
     * Template 1 plus a date label.
     */
    static class FullfillmentTemplate2TableViewCell {
        LinearLayout fullfillmentTemplateView; //base layout
        TextView fullfillmentDescriptionLabel;
        TextView fullfillmentDateLabel;
        TextView fullfillmentCommentsLabel;
        LinearLayout commitmentView; //dynamic view container for commitments
        Button signUpButton;
        TextView stillNeededLabel;
    }

    /**
     * Template 2 plus a time label.
     */
    static class FullfillmentTemplate3TableViewCell {
        LinearLayout fullfillmentTemplateView; //base layout
        TextView fullfillmentDescriptionLabel;
        TextView fullfillmentTimeLabel;
        TextView fullfillmentDateLabel;
        TextView fullfillmentCommentsLabel;
        LinearLayout commitmentView; //dynamic view container for commitments
        Button signUpButton;
        TextView stillNeededLabel;
    }

    /**
     * The same fields as template 3.
     */
    static class FullfillmentTemplate4TableViewCell {
        LinearLayout fullfillmentTemplateView; //base layout
        TextView fullfillmentDescriptionLabel;
        TextView fullfillmentDateLabel;
        TextView fullfillmentTimeLabel;
        TextView fullfillmentCommentsLabel;
        LinearLayout commitmentView; //dynamic view container for commitments
        Button signUpButton;
        TextView stillNeededLabel;
    }

    /*

        OTHER methods

     */

    public TextView labelDesignerDriveThrough(JSONObject objectToDriveThrough, TextView textViewToMutate){

        // Applies each ObjAttributes entry by AttribType: 1 is font weight, 2 alignment, 3 text
        // colour and 16 text size. Unknown types are ignored and later entries override earlier
        // ones.
        JSONArray labelDesignerJSONArray = objectToDriveThrough.optJSONArray("ObjAttributes");
        // The text comes from this object's own ObjDesc; a part without one gets an empty string.
        String titleLabelTempString = objectToDriveThrough.optString("ObjDesc");

        // ObjAttributes must be present. A missing array makes optJSONArray return null and this
        // loop throw NullPointerException.
        for(int i = 0; i < labelDesignerJSONArray.length(); i++){

            JSONObject labelDesignerArrayItem = labelDesignerJSONArray.optJSONObject(i);

            int labelDesignerArrayItemType = labelDesignerArrayItem.optInt("AttribType");

            switch(labelDesignerArrayItemType) {
                case 1:
                    //font-weight
                    String tempFontWeightString = labelDesignerArrayItem.optString("AttribValue");
                    // Values other than bold or normal leave the typeface unchanged, which on a
                    // recycled view may be the previous row's.
                    if(tempFontWeightString.equalsIgnoreCase("bold")){
                        textViewToMutate.setTypeface(Typeface.DEFAULT_BOLD);
                    }else if(tempFontWeightString.equalsIgnoreCase("normal")){
                        textViewToMutate.setTypeface(Typeface.DEFAULT);
                    }

                    break;
                case 3:
                    //text-color

                    String titleLabelTempStringColor = labelDesignerArrayItem.optString("AttribValue");
                    // The colour may omit '#', so 'FF0000' becomes '#FF0000' before parsing. An
                    // empty value is skipped.
                    if(titleLabelTempStringColor.length() > 0){
                        if(!(titleLabelTempStringColor.contains("#"))){
                            titleLabelTempStringColor = "#" + titleLabelTempStringColor;
                        }
                        // Color.parseColor throws IllegalArgumentException on text it cannot
                        // parse.
                        textViewToMutate.setTextColor(Color.parseColor(titleLabelTempStringColor));
                    }

                    break;
                case 16:
                    //font-size
                    float tempFontSize = Float.parseFloat(labelDesignerArrayItem.optString("AttribValue"));
                    // The value is parsed by Float.parseFloat, which throws on non-numeric text.
                    // In phone view 18 becomes 12 while 10 stays 10; setTextSize treats the number
                    // as scaled pixels.
                    if(context.getResources().getBoolean(R.bool.phone_view)){ //font size is capped at 12 in phone view
                        if(tempFontSize > 12){
                            textViewToMutate.setTextSize(12);
                        }else{
                            textViewToMutate.setTextSize(tempFontSize);
                        }
                    }else{
                        textViewToMutate.setTextSize(tempFontSize);
                    }

                    break;
                case 2:
                    //text-align
                    String tempAlignString = labelDesignerArrayItem.optString("AttribValue");

                    // left and right also centre vertically, and center centres both ways; any
                    // other value leaves the gravity unchanged.
                    if(tempAlignString.equalsIgnoreCase("left")){
                        textViewToMutate.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                    }else if(tempAlignString.equalsIgnoreCase("center")){
                        textViewToMutate.setGravity(Gravity.CENTER);
                    }else if(tempAlignString.equalsIgnoreCase("right")){
                        textViewToMutate.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
                    }

                    break;
            }
        }

        // The text is set after styling and in every case.
        textViewToMutate.setText(titleLabelTempString);

        return textViewToMutate;
    }

    /**
     * TextView overload: AttribType 1 sets weight, 2 alignment, 4 the placeholder and 12 disables
     * the field. The hint is 'Type here' unless a placeholder attribute is present.
     */
    public TextView textfieldDesignerDriveThrough(JSONObject objectToDriveThrough, TextView textViewToMutate){

        JSONArray textfieldDesignerJSONArray = objectToDriveThrough.optJSONArray("ObjAttributes");
        // The default hint, used when no AttribType 4 exists.
        String tempTitleString = "Type here";

        for(int i = 0; i < textfieldDesignerJSONArray.length(); i++){

            JSONObject textfieldDesignerArrayItem = textfieldDesignerJSONArray.optJSONObject(i);

            int textfieldDesignerArrayItemType = textfieldDesignerArrayItem.optInt("AttribType");

            switch(textfieldDesignerArrayItemType) {
                case 1:
                    //font-weight
                    String tempFontWeightString = textfieldDesignerArrayItem.optString("AttribValue");
                    if(tempFontWeightString.equalsIgnoreCase("bold")){
                        textViewToMutate.setTypeface(Typeface.DEFAULT_BOLD);
                    }else if(tempFontWeightString.equalsIgnoreCase("normal")){
                        textViewToMutate.setTypeface(Typeface.DEFAULT);
                    }

                    break;
                // The last placeholder attribute wins.
                case 4:
                    //place-holder
                    tempTitleString = textfieldDesignerArrayItem.optString("AttribValue");
                    break;
                case 2:
                    //text-align
                    String tempAlignString = textfieldDesignerArrayItem.optString("AttribValue");

                    if(tempAlignString.equalsIgnoreCase("left")){
                        textViewToMutate.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                    }else if(tempAlignString.equalsIgnoreCase("center")){
                        textViewToMutate.setGravity(Gravity.CENTER);
                    }else if(tempAlignString.equalsIgnoreCase("right")){
                        textViewToMutate.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
                    }

                    break;
                // The presence of AttribType 12 disables the field whatever its AttribValue.
                // Nothing here enables it again, so callers re-enable the field before styling.
                case 12:
                    //enabled

                    textViewToMutate.setEnabled(false);

                    break;
            }
        }

        // The hint is applied once after all attributes are read.
        textViewToMutate.setHint(tempTitleString);

        return textViewToMutate;
    }

    /**
     * Same rules as the TextView overload. Java picks this one whenever the argument's declared
     * type is EditText.
     */
    public EditText textfieldDesignerDriveThrough(JSONObject objectToDriveThrough, EditText textViewToMutate){

        JSONArray textfieldDesignerJSONArray = objectToDriveThrough.optJSONArray("ObjAttributes");
        String tempTitleString = "Type here";

        for(int i = 0; i < textfieldDesignerJSONArray.length(); i++){

            JSONObject textfieldDesignerArrayItem = textfieldDesignerJSONArray.optJSONObject(i);

            int textfieldDesignerArrayItemType = textfieldDesignerArrayItem.optInt("AttribType");

            switch(textfieldDesignerArrayItemType) {
                case 1:
                    //font-weight
                    String tempFontWeightString = textfieldDesignerArrayItem.optString("AttribValue");
                    if(tempFontWeightString.equalsIgnoreCase("bold")){
                        textViewToMutate.setTypeface(Typeface.DEFAULT_BOLD);
                    }else if(tempFontWeightString.equalsIgnoreCase("normal")){
                        textViewToMutate.setTypeface(Typeface.DEFAULT);
                    }

                    break;
                case 4:
                    //place-holder
                    tempTitleString = textfieldDesignerArrayItem.optString("AttribValue");
                    break;
                case 2:
                    //text-align
                    String tempAlignString = textfieldDesignerArrayItem.optString("AttribValue");

                    if(tempAlignString.equalsIgnoreCase("left")){
                        textViewToMutate.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                    }else if(tempAlignString.equalsIgnoreCase("center")){
                        textViewToMutate.setGravity(Gravity.CENTER);
                    }else if(tempAlignString.equalsIgnoreCase("right")){
                        textViewToMutate.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
                    }

                    break;
                case 12:
                    //enabled

                    textViewToMutate.setEnabled(false);

                    break;
            }
        }

        // The hint shows only while the EditText is empty.
        textViewToMutate.setHint(tempTitleString);

        return textViewToMutate;
    }

    /**
     * First resets the view to the placeholder and forgets any pending load. AttribType 17 then
     * starts a background load by image id, while 18 sets a Bitmap stored directly in AttribValue.
     */
    public ImageView imageviewDesignerDriveThrough(JSONObject objectToDriveThrough, ImageView textViewToMutate){

        JSONArray imageviewDesignerJSONArray = objectToDriveThrough.optJSONArray("ObjAttributes");

        // The placeholder is set first, so a recycled view never shows the previous row's picture.
        textViewToMutate.setImageResource(R.drawable.placeholder);
        // Removing the token makes any task still running for this view fail its token check and
        // discard its result.
        imageLoadTokens.remove(textViewToMutate);

        for(int i = 0; i < imageviewDesignerJSONArray.length(); i++){

            JSONObject imageviewDesignerArrayItem = imageviewDesignerJSONArray.optJSONObject(i);

            int imageviewDesignerArrayItemType = imageviewDesignerArrayItem.optInt("AttribType");

            switch(imageviewDesignerArrayItemType) {
                case 17:
                    //image guid
                    String tempStringImageGuid = imageviewDesignerArrayItem.optString("AttribValue");

                    // The id '0' means no image and keeps the placeholder.
                    if(!tempStringImageGuid.equalsIgnoreCase("0") && tempStringImageGuid != null) {

                        // Clears the placeholder while the load runs.
                        textViewToMutate.setImageURI(null);

                        // The weak reference lets the row view be collected while the task runs;
                        // the result is then dropped.
                        final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(textViewToMutate);
                        final String imageGuid = tempStringImageGuid;
                        // A new identity object per request. onPostExecute compares tokens by
                        // reference, so only the newest request for this view can update it.
                        final Object imageLoadToken = new Object();
                        // WeakHashMap holds its ImageView keys weakly, so a collected view drops
                        // out of the map.
                        imageLoadTokens.put(textViewToMutate, imageLoadToken);

                        AsyncTask<Void, Void, File> task = new AsyncTask<Void, Void, File>(){

                            @Override
                            protected File doInBackground(Void... voids) {
                                // Runs off the UI thread. A null result counts as no image and
                                // leaves the view blank.
                                return fsgImageLoader.helpMeGetImageWithID(imageGuid);
                            }

                            @Override
                            protected void onPostExecute(File imageFile) {
                                super.onPostExecute(imageFile);

                                // Skips the result when nothing was loaded, when the view was
                                // collected, or when a newer request replaced this token, for
                                // example after the row scrolled off and was reused for another
                                // image.
                                if (imageFile == null || imageViewReference.get() == null || imageLoadTokens.get(imageViewReference.get()) != imageLoadToken) {
                                    return;
                                }

                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                                final int imageHeight = options.outHeight;
                                final int imageWidth = options.outWidth;
                                final String imageType = options.outMimeType;

                                if (imageViewReference.get() != null) {
                                    final ImageView imageView = imageViewReference.get();

                                    // FIT_CENTER scales the image to fit the view while keeping
                                    // its aspect ratio.
                                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    Uri imageUri = Uri.parse(imageFile.getPath());
                                    imageView.setImageURI(imageUri);
                                }
                            }
                        };

                        // AsyncTask.execute uses the serial executor by default, so loads for many
                        // rows run one after another.
                        task.execute();

                    }else{
                        textViewToMutate.setImageResource(R.drawable.placeholder);
                    }

                    break;
                case 18:
                    //image itself.

                    Bitmap bitmapImageWidthImageElementSizePotential = (Bitmap) imageviewDesignerArrayItem.opt("AttribValue");

                    // AttribValue must hold a Bitmap object, not JSON text. A string makes the
                    // cast throw ClassCastException, and a missing key passes null, which clears
                    // the image.
                    textViewToMutate.setImageBitmap(bitmapImageWidthImageElementSizePotential);

                    break;
            }
        }

        return textViewToMutate;
    }

    /**
     * AttribType 24 sets the designer default: 1 means checked, and any other number or a missing
     * value means unchecked. The tint then follows the new state.
     */
    public Switch checkboxDesignerDriveThrough(JSONObject objectToDriveThrough, Switch textViewToMutate){

        JSONArray checkboxDesignerJSONArray = objectToDriveThrough.optJSONArray("ObjAttributes");

        for(int i = 0; i < checkboxDesignerJSONArray.length(); i++){

            JSONObject checkboxDesignerArrayItem = checkboxDesignerJSONArray.optJSONObject(i);

            int checkboxDesignerArrayItemType = checkboxDesignerArrayItem.optInt("AttribType");

            switch(checkboxDesignerArrayItemType) {
                case 24:
                    //check-box

                    int isChecked = checkboxDesignerArrayItem.optInt("AttribValue");

                    // optInt returns 0 for a missing value, so the switch stays off.
                    textViewToMutate.setChecked(isChecked == 1);

                    // The tint colours are the same green and grey pairs used in getView.
                    if(textViewToMutate.isChecked()){
                        textViewToMutate.getThumbDrawable().setColorFilter(Color.parseColor("#85d26a"), PorterDuff.Mode.MULTIPLY);
                        textViewToMutate.getTrackDrawable().setColorFilter(Color.parseColor("#669c82"), PorterDuff.Mode.MULTIPLY);
                    }else{
                        textViewToMutate.getThumbDrawable().setColorFilter(Color.parseColor("#e5e5e5"), PorterDuff.Mode.MULTIPLY);
                        textViewToMutate.getTrackDrawable().setColorFilter(Color.parseColor("#a6a6a6"), PorterDuff.Mode.MULTIPLY);
                    }

                    break;
            }
        }

        return textViewToMutate;
    }

    /*

            User text "entry" settings

     */

    public TextView labelUserDateInput(JSONObject objectToDriveThrough, TextView textViewToMutate){

        // Finds the saved entry for this part's ObjGuid and shows its ObjData, read as Unix
        // seconds, as MM/dd/yyyy h:mm a in the device's time zone. With no entry or no data the
        // label becomes INVISIBLE but keeps its space.
        JSONObject formJSONObject = new JSONObject();
        String objGuid = objectToDriveThrough.optString("ObjGuid");

        // A linear, case-insensitive search that stops at the first match.
        for(int i = 0; i < formDataInputArray.length(); i++){
            JSONObject ogJSONObject =  formDataInputArray.optJSONObject(i);
            if(ogJSONObject.optString("ObjID").equalsIgnoreCase(objGuid)) {
                formJSONObject = ogJSONObject;
                break;
            }
        }

        // opt("ObjID") is still null when the search found nothing, because formJSONObject is then
        // the empty object created above.
        if(formJSONObject.opt("ObjID") != null){

            // Only non-empty data is parsed, so deserializeJsonDateString10 always gets digits to
            // pad or cut.
            if(formJSONObject.optString("ObjData").length() > 0){
                Date signatureFormattedDate = deserializeJsonDateString10(formJSONObject.optString("ObjData"));

                // The formatter uses the default locale and time zone.
                SimpleDateFormat signatureSimpleDateFormatter = new SimpleDateFormat("MM/dd/yyyy h:mm a");
                String signatureFormattedStringDate = signatureSimpleDateFormatter.format(signatureFormattedDate);

                textViewToMutate.setVisibility(View.VISIBLE);
                textViewToMutate.setText(signatureFormattedStringDate);
            }else{
                // INVISIBLE rather than GONE keeps the row's height steady.
                textViewToMutate.setVisibility(View.INVISIBLE);
            }

        }else{
            textViewToMutate.setVisibility(View.INVISIBLE);
        }

        return textViewToMutate;
    }

    /**
     * Only AttribTypes 1 and 2 are handled. Alignment accepts left and center only, so 'right'
     * leaves the gravity unchanged.
     */
    public Button buttonDesignerDriveThrough(JSONObject objectToDriveThrough, Button textViewToMutate){

        JSONArray buttonDesignerJSONArray = objectToDriveThrough.optJSONArray("ObjAttributes");

        for(int i = 0; i < buttonDesignerJSONArray.length(); i++){

            JSONObject buttonDesignerArrayItem = buttonDesignerJSONArray.optJSONObject(i);

            int buttonDesignerArrayItemType = buttonDesignerArrayItem.optInt("AttribType");

            switch(buttonDesignerArrayItemType) {
                case 1:
                    //font-weight
                    String tempFontWeightString = buttonDesignerArrayItem.optString("AttribValue");
                    if(tempFontWeightString.equalsIgnoreCase("bold")){
                        textViewToMutate.setTypeface(Typeface.DEFAULT_BOLD);
                    }else if(tempFontWeightString.equalsIgnoreCase("normal")){
                        textViewToMutate.setTypeface(Typeface.DEFAULT);
                    }

                    break;
                case 2:
                    //text-align
                    String tempAlignString = buttonDesignerArrayItem.optString("AttribValue");

                    // left also centres vertically.
                    if(tempAlignString.equalsIgnoreCase("left")){
                        textViewToMutate.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                    }else if(tempAlignString.equalsIgnoreCase("center")){
                        textViewToMutate.setGravity(Gravity.CENTER);
                    }

                    break;
            }
        }

        return textViewToMutate;
    }

    /**
     * Resets the background to white. Text and highlight then depend on three things: whether all
     * required fields are filled, whether this ObjGuid is required, and whether a saved entry with
     * data exists.
     */
    public TextView textfieldUserDateInput(JSONObject objectToDriveThrough, TextView textViewToMutate){

        // White first, so a recycled field loses an earlier red highlight before the checks below
        // decide again.
        textViewToMutate.setBackgroundColor(Color.WHITE);

        String objGuid = objectToDriveThrough.optString("ObjGuid");
        JSONObject formJSONObject = new JSONObject();

        // A case-insensitive match on ObjID against the part's ObjGuid, stopping at the first
        // match.
        for(int i = 0; i < formDataInputArray.length(); i++){
            JSONObject ogJSONObject =  formDataInputArray.optJSONObject(i);
            if(ogJSONObject.optString("ObjID").equalsIgnoreCase(objGuid)) {
                formJSONObject = ogJSONObject;
                break;
            }
        }

        // An entry with an empty ObjData is shown like a missing entry.
        if(formJSONObject.optString("ObjData").length() == 0){
            formJSONObject = new JSONObject();
        }

        // Red is possible only while isRequiredFieldsFilledOut is false and the ObjGuid is a key
        // in requiredFieldMutableDictionary. A required field with no data shows empty text on
        // red; one with data shows the date on white.
        if(!isRequiredFieldsFilledOut){
            if(requiredFieldMutableDictionary.opt(objGuid) != null){
                if(formJSONObject.opt("ObjID") != null){

                    // ObjData holds Unix seconds as text, and deserializeJsonDateString10 uses its
                    // first 10 characters.
                    Date signatureFormattedDate = deserializeJsonDateString10(formJSONObject.optString("ObjData"));

                    // MM/dd/yyyy in the device's time zone.
                    SimpleDateFormat signatureSimpleDateFormatter = new SimpleDateFormat("MM/dd/yyyy");
                    String signatureFormattedStringDate = signatureSimpleDateFormatter.format(signatureFormattedDate);

                    textViewToMutate.setText(signatureFormattedStringDate);

                    if(formJSONObject.optString("ObjData").length() > 0){

                    }else{
                        textViewToMutate.setBackgroundColor(Color.RED);
                    }

                }else{

                    textViewToMutate.setText("");

                    textViewToMutate.setBackgroundColor(Color.RED);
                }
            }else{
                if(formJSONObject.opt("ObjID") != null){

                    Date signatureFormattedDate = deserializeJsonDateString10(formJSONObject.optString("ObjData"));

                    SimpleDateFormat signatureSimpleDateFormatter = new SimpleDateFormat("MM/dd/yyyy");
                    String signatureFormattedStringDate = signatureSimpleDateFormatter.format(signatureFormattedDate);

                    textViewToMutate.setText(signatureFormattedStringDate);
                }else{
                    textViewToMutate.setText("");
                }
            }
        }else{
            // Once all required fields are filled no red is applied: saved data shows a date and
            // anything else an empty string.
            if(formJSONObject.opt("ObjID") != null){

                if(formJSONObject.optString("ObjData").length() > 0){
                    Date signatureFormattedDate = deserializeJsonDateString10(formJSONObject.optString("ObjData"));

                    SimpleDateFormat signatureSimpleDateFormatter = new SimpleDateFormat("MM/dd/yyyy");
                    String signatureFormattedStringDate = signatureSimpleDateFormatter.format(signatureFormattedDate);

                    textViewToMutate.setText(signatureFormattedStringDate);
                }else{
                    textViewToMutate.setText("");
                }

            }else{
                textViewToMutate.setText("");
            }
        }

        return textViewToMutate;
    }

    /**
     * The EditText twin of the TextView version above, with identical rules; Java selects it by
     * the argument's declared type.
     */
    public EditText textfieldUserDateInput(JSONObject objectToDriveThrough, EditText textViewToMutate){

        textViewToMutate.setBackgroundColor(Color.WHITE);

        String objGuid = objectToDriveThrough.optString("ObjGuid");
        JSONObject formJSONObject = new JSONObject();

        for(int i = 0; i < formDataInputArray.length(); i++){
            JSONObject ogJSONObject =  formDataInputArray.optJSONObject(i);
            if(ogJSONObject.optString("ObjID").equalsIgnoreCase(objGuid)) {
                formJSONObject = ogJSONObject;
                break;
            }
        }

        // An entry with an empty ObjData is shown like a missing entry.
        if(formJSONObject.optString("ObjData").length() == 0){
            formJSONObject = new JSONObject();
        }

        if(!isRequiredFieldsFilledOut){
            if(requiredFieldMutableDictionary.opt(objGuid) != null){
                if(formJSONObject.opt("ObjID") != null){

                    Date signatureFormattedDate = deserializeJsonDateString10(formJSONObject.optString("ObjData"));

                    SimpleDateFormat signatureSimpleDateFormatter = new SimpleDateFormat("MM/dd/yyyy");
                    String signatureFormattedStringDate = signatureSimpleDateFormatter.format(signatureFormattedDate);

                    textViewToMutate.setText(signatureFormattedStringDate);

                    if(formJSONObject.optString("ObjData").length() > 0){

                    }else{
                        textViewToMutate.setBackgroundColor(Color.RED);
                    }

                }else{

                    textViewToMutate.setText("");

                    textViewToMutate.setBackgroundColor(Color.RED);
                }
            }else{
                if(formJSONObject.opt("ObjID") != null){

                    Date signatureFormattedDate = deserializeJsonDateString10(formJSONObject.optString("ObjData"));

                    SimpleDateFormat signatureSimpleDateFormatter = new SimpleDateFormat("MM/dd/yyyy");
                    String signatureFormattedStringDate = signatureSimpleDateFormatter.format(signatureFormattedDate);

                    textViewToMutate.setText(signatureFormattedStringDate);
                }else{
                    textViewToMutate.setText("");
                }
            }
        }else{
            if(formJSONObject.opt("ObjID") != null){

                if(formJSONObject.optString("ObjData").length() > 0){
                    Date signatureFormattedDate = deserializeJsonDateString10(formJSONObject.optString("ObjData"));

                    SimpleDateFormat signatureSimpleDateFormatter = new SimpleDateFormat("MM/dd/yyyy");
                    String signatureFormattedStringDate = signatureSimpleDateFormatter.format(signatureFormattedDate);

                    textViewToMutate.setText(signatureFormattedStringDate);
                }else{
                    textViewToMutate.setText("");
                }

            }else{
                textViewToMutate.setText("");
            }
        }

        return textViewToMutate;
    }

    /**
     * The same decision tree as the date helpers but formatted as h:mm a, so 13:05 local time
     * shows as 1:05 PM.
     */
    public TextView textfieldUserTimeInput(JSONObject objectToDriveThrough, TextView textViewToMutate){

        textViewToMutate.setBackgroundColor(Color.WHITE);

        String objGuid = objectToDriveThrough.optString("ObjGuid");
        JSONObject formJSONObject = new JSONObject();

        for(int i = 0; i < formDataInputArray.length(); i++){
            JSONObject ogJSONObject =  formDataInputArray.optJSONObject(i);
            if(ogJSONObject.optString("ObjID").equalsIgnoreCase(objGuid)) {
                formJSONObject = ogJSONObject;
                break;
            }
        }

        // An entry with an empty ObjData is shown like a missing entry.
        if(formJSONObject.optString("ObjData").length() == 0){
            formJSONObject = new JSONObject();
        }

        if(!isRequiredFieldsFilledOut){
            if(requiredFieldMutableDictionary.opt(objGuid) != null){
                if(formJSONObject.opt("ObjID") != null){

                    Date signatureFormattedDate = deserializeJsonDateString10(formJSONObject.optString("ObjData"));

                    // Only the time of day is shown; the date part of the saved value is dropped.
                    SimpleDateFormat signatureSimpleDateFormatter = new SimpleDateFormat("h:mm a");
                    String signatureFormattedStringDate = signatureSimpleDateFormatter.format(signatureFormattedDate);

                    textViewToMutate.setText(signatureFormattedStringDate);

                    if(formJSONObject.optString("ObjData").length() > 0){

                    }else{
                        textViewToMutate.setBackgroundColor(Color.RED);
                    }

                }else{

                    textViewToMutate.setText("");

                    textViewToMutate.setBackgroundColor(Color.RED);
                }
            }else{
                if(formJSONObject.opt("ObjID") != null){

                    Date signatureFormattedDate = deserializeJsonDateString10(formJSONObject.optString("ObjData"));

                    SimpleDateFormat signatureSimpleDateFormatter = new SimpleDateFormat("h:mm a");
                    String signatureFormattedStringDate = signatureSimpleDateFormatter.format(signatureFormattedDate);

                    textViewToMutate.setText(signatureFormattedStringDate);
                }else{
                    textViewToMutate.setText("");
                }
            }
        }else{
            if(formJSONObject.opt("ObjID") != null){
                if(formJSONObject.optString("ObjData").length() > 0){
                    Date signatureFormattedDate = deserializeJsonDateString10(formJSONObject.optString("ObjData"));

                    SimpleDateFormat signatureSimpleDateFormatter = new SimpleDateFormat("h:mm a");
                    String signatureFormattedStringDate = signatureSimpleDateFormatter.format(signatureFormattedDate);

                    textViewToMutate.setText(signatureFormattedStringDate);
                }else{
                    textViewToMutate.setText("");
                }


            }else{
                textViewToMutate.setText("");
            }
        }

        return textViewToMutate;
    }

    /**
     * The EditText twin of the TextView time helper, with the same rules.
     */
    public EditText textfieldUserTimeInput(JSONObject objectToDriveThrough, EditText textViewToMutate){

        textViewToMutate.setBackgroundColor(Color.WHITE);

        String objGuid = objectToDriveThrough.optString("ObjGuid");
        JSONObject formJSONObject = new JSONObject();

        for(int i = 0; i < formDataInputArray.length(); i++){
            JSONObject ogJSONObject =  formDataInputArray.optJSONObject(i);
            if(ogJSONObject.optString("ObjID").equalsIgnoreCase(objGuid)) {
                formJSONObject = ogJSONObject;
                break;
            }
        }

        // An entry with an empty ObjData is shown like a missing entry.
        if(formJSONObject.optString("ObjData").length() == 0){
            formJSONObject = new JSONObject();
        }

        if(!isRequiredFieldsFilledOut){
            if(requiredFieldMutableDictionary.opt(objGuid) != null){
                if(formJSONObject.opt("ObjID") != null){

                    Date signatureFormattedDate = deserializeJsonDateString10(formJSONObject.optString("ObjData"));

                    SimpleDateFormat signatureSimpleDateFormatter = new SimpleDateFormat("h:mm a");
                    String signatureFormattedStringDate = signatureSimpleDateFormatter.format(signatureFormattedDate);

                    textViewToMutate.setText(signatureFormattedStringDate);

                    if(formJSONObject.optString("ObjData").length() > 0){

                    }else{
                        textViewToMutate.setBackgroundColor(Color.RED);
                    }

                }else{

                    textViewToMutate.setText("");

                    textViewToMutate.setBackgroundColor(Color.RED);
                }
            }else{
                if(formJSONObject.opt("ObjID") != null){

                    Date signatureFormattedDate = deserializeJsonDateString10(formJSONObject.optString("ObjData"));

                    SimpleDateFormat signatureSimpleDateFormatter = new SimpleDateFormat("h:mm a");
                    String signatureFormattedStringDate = signatureSimpleDateFormatter.format(signatureFormattedDate);

                    textViewToMutate.setText(signatureFormattedStringDate);
                }else{
                    textViewToMutate.setText("");
                }
            }
        }else{
            if(formJSONObject.opt("ObjID") != null){
                if(formJSONObject.optString("ObjData").length() > 0){
                    Date signatureFormattedDate = deserializeJsonDateString10(formJSONObject.optString("ObjData"));

                    SimpleDateFormat signatureSimpleDateFormatter = new SimpleDateFormat("h:mm a");
                    String signatureFormattedStringDate = signatureSimpleDateFormatter.format(signatureFormattedDate);

                    textViewToMutate.setText(signatureFormattedStringDate);
                }else{
                    textViewToMutate.setText("");
                }


            }else{
                textViewToMutate.setText("");
            }
        }

        return textViewToMutate;
    }

    /**
     * Clears the background drawable, then sets the text from saved ObjData. Unlike the date
     * helpers, an entry with empty ObjData is kept, so a required field with an empty entry still
     * turns red.
     */
    public EditText textviewUserTextInput(JSONObject objectToDriveThrough, EditText textViewToMutate){

        // Removing the background drops any red from an earlier bind as well as the default field
        // drawable.
        textViewToMutate.setBackground(null);

        String objGuid = objectToDriveThrough.optString("ObjGuid");
        JSONObject formJSONObject = new JSONObject();

        for(int i = 0; i < formDataInputArray.length(); i++){
            JSONObject ogJSONObject =  formDataInputArray.optJSONObject(i);
            if(ogJSONObject.optString("ObjID").equalsIgnoreCase(objGuid)) {
                formJSONObject = ogJSONObject;
                break;
            }
        }

        if(!isRequiredFieldsFilledOut){
            // optString(key, null) returns null only for an absent key, so any present value marks
            // the field as required.
            if(requiredFieldMutableDictionary.optString(objGuid, null) != null){
                if(formJSONObject.opt("ObjID") != null){
                    // The empty fallback keeps a missing ObjData from showing as text.
                    textViewToMutate.setText(formJSONObject.optString("ObjData", ""));

                    if(formJSONObject.optString("ObjData").length() > 0){

                    }else{
                        textViewToMutate.setBackgroundColor(Color.RED);
                    }

                }else{

                    textViewToMutate.setText("");

                    textViewToMutate.setBackgroundColor(Color.RED);
                }
            }else{
                if(formJSONObject.opt("ObjID") != null){
                    textViewToMutate.setText(formJSONObject.optString("ObjData", ""));
                }else{
                    textViewToMutate.setText("");
                }
            }
        }else{
            // With all required fields filled, the saved text is shown and nothing is highlighted.
            if(formJSONObject.opt("ObjID") != null){
                textViewToMutate.setText(formJSONObject.optString("ObjData", ""));
            }else{
                textViewToMutate.setText("");
            }
        }

        return textViewToMutate;
    }

    /**
     * TextView version used by labels, drop-downs and cart values. setBackground(null) removes the
     * default drawable, so values show as plain text unless they are painted red.
     */
    public TextView textfieldUserTextInput(JSONObject objectToDriveThrough, TextView textViewToMutate){

        textViewToMutate.setBackground(null);

        String objGuid = objectToDriveThrough.optString("ObjGuid");
        JSONObject formJSONObject = new JSONObject();

        for(int i = 0; i < formDataInputArray.length(); i++){
            JSONObject ogJSONObject =  formDataInputArray.optJSONObject(i);
            if(ogJSONObject.optString("ObjID").equalsIgnoreCase(objGuid)) {
                formJSONObject = ogJSONObject;
                break;
            }
        }

        if(!isRequiredFieldsFilledOut){
            // Only the key's presence matters, not its value.
            if(requiredFieldMutableDictionary.optString(objGuid, null) != null){
                if(formJSONObject.opt("ObjID") != null){
                    textViewToMutate.setText(formJSONObject.optString("ObjData", ""));

                    if(formJSONObject.optString("ObjData").length() > 0){

                    }else{
                        textViewToMutate.setBackgroundColor(Color.RED);
                    }

                }else{

                    textViewToMutate.setText("");

                    textViewToMutate.setBackgroundColor(Color.RED);
                }
            }else{
                if(formJSONObject.opt("ObjID") != null){
                    textViewToMutate.setText(formJSONObject.optString("ObjData", ""));
                }else{
                    textViewToMutate.setText("");
                }
            }
        }else{
            // Saved text or an empty string; no highlight is applied.
            if(formJSONObject.opt("ObjID") != null){
                textViewToMutate.setText(formJSONObject.optString("ObjData", ""));
            }else{
                textViewToMutate.setText("");
            }
        }

        return textViewToMutate;
    }

    /**
     * Styling for big text: placeholder (4), alignment (2) and disable (12). Font weight is not
     * applied to this field type.
     */
    public EditText textviewDesignerDriveThrough(JSONObject objectToDriveThrough, EditText textViewToMutate){

        JSONArray textfieldDesignerJSONArray = objectToDriveThrough.optJSONArray("ObjAttributes");
        // The default hint, replaced by the last AttribType 4 value.
        String tempTitleString = "Type here";

        for(int i = 0; i < textfieldDesignerJSONArray.length(); i++){

            JSONObject textfieldDesignerArrayItem = textfieldDesignerJSONArray.optJSONObject(i);

            int textfieldDesignerArrayItemType = textfieldDesignerArrayItem.optInt("AttribType");

            switch(textfieldDesignerArrayItemType) {
                case 4:
                    //place-holder
                    tempTitleString = textfieldDesignerArrayItem.optString("AttribValue");
                    break;
                case 2:
                    //text-align
                    String tempAlignString = textfieldDesignerArrayItem.optString("AttribValue");

                    if(tempAlignString.equalsIgnoreCase("left")){
                        textViewToMutate.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                    }else if(tempAlignString.equalsIgnoreCase("center")){
                        textViewToMutate.setGravity(Gravity.CENTER);
                    }else if(tempAlignString.equalsIgnoreCase("right")){
                        textViewToMutate.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
                    }

                    break;
                case 12:
                    //enabled

                    textViewToMutate.setEnabled(false);

                    break;
            }
        }

        textViewToMutate.setHint(tempTitleString);

        return textViewToMutate;
    }

    /**
     * The EditText version used by text, phone and profile fields, with the same required-field
     * rules as the TextView version.
     */
    public EditText textfieldUserTextInput(JSONObject objectToDriveThrough, EditText textViewToMutate){

        textViewToMutate.setBackground(null);

        String objGuid = objectToDriveThrough.optString("ObjGuid");
        JSONObject formJSONObject = new JSONObject();

        for(int i = 0; i < formDataInputArray.length(); i++){
            JSONObject ogJSONObject =  formDataInputArray.optJSONObject(i);
            if(ogJSONObject.optString("ObjID").equalsIgnoreCase(objGuid)) {
                formJSONObject = ogJSONObject;
                break;
            }
        }

        if(!isRequiredFieldsFilledOut){
            if(requiredFieldMutableDictionary.optString(objGuid, null) != null){
                if(formJSONObject.opt("ObjID") != null){
                    textViewToMutate.setText(formJSONObject.optString("ObjData", ""));

                    if(formJSONObject.optString("ObjData").length() > 0){

                    }else{
                        textViewToMutate.setBackgroundColor(Color.RED);
                    }

                }else{

                    textViewToMutate.setText("");

                    textViewToMutate.setBackgroundColor(Color.RED);
                }
            }else{
                if(formJSONObject.opt("ObjID") != null){
                    textViewToMutate.setText(formJSONObject.optString("ObjData", ""));
                }else{
                    textViewToMutate.setText("");
                }
            }
        }else{
            if(formJSONObject.opt("ObjID") != null){
                textViewToMutate.setText(formJSONObject.optString("ObjData", ""));
            }else{
                textViewToMutate.setText("");
            }
        }

        return textViewToMutate;
    }

    /**
     * A saved ObjData of 'NO' in any case, or an empty value, unchecks the switch; any other
     * non-empty text, such as 'YES' or '1', checks it. With no saved entry the switch keeps the
     * designer default.
     */
    public Switch checkboxUserInput(JSONObject objectToDriveThrough, Switch textViewToMutate){

        JSONObject formJSONObject = new JSONObject();
        String objGuid = objectToDriveThrough.optString("ObjGuid");

        for(int i = 0; i < formDataInputArray.length(); i++){
            JSONObject ogJSONObject =  formDataInputArray.optJSONObject(i);
            if(ogJSONObject.optString("ObjID").equalsIgnoreCase(objGuid)) {
                formJSONObject = ogJSONObject;
                break;
            }
        }

        // No entry leaves the checked state untouched, so the state from
        // checkboxDesignerDriveThrough stands.
        if(formJSONObject.opt("ObjID") != null){

            String formJSONObjectData = formJSONObject.optString("ObjData");
            // Case-insensitive, so 'no' and 'No' also uncheck.
            if(formJSONObjectData.equalsIgnoreCase("NO")){
                textViewToMutate.setChecked(false);
            }else if(formJSONObjectData.length() > 0){
                textViewToMutate.setChecked(true);
            }else{
                textViewToMutate.setChecked(false);
            }
        }


        // The tint is refreshed after any change so the colours match the final state.
        if(textViewToMutate.isChecked()){
            textViewToMutate.getThumbDrawable().setColorFilter(Color.parseColor("#85d26a"), PorterDuff.Mode.MULTIPLY);
            textViewToMutate.getTrackDrawable().setColorFilter(Color.parseColor("#669c82"), PorterDuff.Mode.MULTIPLY);
        }else{
            textViewToMutate.getThumbDrawable().setColorFilter(Color.parseColor("#e5e5e5"), PorterDuff.Mode.MULTIPLY);
            textViewToMutate.getTrackDrawable().setColorFilter(Color.parseColor("#a6a6a6"), PorterDuff.Mode.MULTIPLY);
        }

        return textViewToMutate;
    }

    /**
     * Shows a saved signature image or the tap-to-sign drawable. ObjData '0' or a missing entry
     * means unsigned.
     */
    public ImageView imageViewUserSignatureInput(JSONObject objectToDriveThrough, ImageView textViewToMutate){

        // White first, so a recycled view loses any earlier red before the cases below decide.
        textViewToMutate.setBackgroundColor(Color.WHITE);

        String objGuid = objectToDriveThrough.optString("ObjGuid");
        JSONObject formJSONObject = new JSONObject();

        for(int i = 0; i < formDataInputArray.length(); i++){
            JSONObject ogJSONObject =  formDataInputArray.optJSONObject(i);
            if(ogJSONObject.optString("ObjID").equalsIgnoreCase(objGuid)) {
                formJSONObject = ogJSONObject;
                break;
            }
        }

        // While required fields are incomplete, only a required signature with saved data shows
        // its image; every other case shows tap-to-sign on red.
        if(!isRequiredFieldsFilledOut){
            if(requiredFieldMutableDictionary.opt(objGuid) != null){
                if(formJSONObject.opt("ObjID") != null){
                    // The '0' default makes a missing ObjData look unsigned.
                    String jsonDataString = formJSONObject.optString("ObjData", "0");

                    if(jsonDataString.equalsIgnoreCase("0")){
                        textViewToMutate.setImageResource(R.drawable.taptosign);

                        textViewToMutate.setBackgroundColor(Color.RED);

                    }else{

                        // Print mode fetches through helpMeGetAttachmentWithID on the calling
                        // thread, so the image is in place before the row is returned.
                        if(isPrintImagesMode){
                            final String imageGuid = formJSONObject.optString("ObjData");
                            File imageFile = fsgImageLoader.helpMeGetAttachmentWithID(imageGuid);
                            Uri imageUri = Uri.parse(imageFile.getPath());
                            textViewToMutate.setImageURI(imageUri);
                         }else{

                            // The weak reference lets the row view be collected while the task
                            // runs.
                            final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(textViewToMutate);
                            final Object imageLoadToken = new Object();
                            // Registers the token before the task starts, so a later bind of this
                            // view, or a reset in imageviewDesignerDriveThrough, makes this load
                            // stale.
                            imageLoadTokens.put(textViewToMutate, imageLoadToken);

                            // A final copy lets the anonymous task read ObjData on its background
                            // thread.
                            final JSONObject finalFormData = formJSONObject;
                            AsyncTask<Void, Void, File> task = new AsyncTask<Void, Void, File>(){
                                @Override
                                protected File doInBackground(Void... voids) {
                                    // The saved ObjData is used as the image id.
                                    return fsgImageLoader.helpMeGetImageWithID(finalFormData.optString("ObjData"));
                                }

                                @Override
                                protected void onPostExecute(File imageFile) {
                                    super.onPostExecute(imageFile);
                                    // Stale loads are dropped first. Unlike the designer loader, a
                                    // null file still passes this check and falls through to the
                                    // placeholder below.
                                    if (imageViewReference.get() == null || imageLoadTokens.get(imageViewReference.get()) != imageLoadToken) {
                                        return;
                                    }
                                    // A non-null file replaces the image, scaled to fit.
                                    if (imageFile != null) {

                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inJustDecodeBounds = true;
                                        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                                        final int imageHeight = options.outHeight;
                                        final int imageWidth = options.outWidth;
                                        final String imageType = options.outMimeType;

                                        if (imageViewReference.get() != null) {
                                            final ImageView imageView = imageViewReference.get();

                                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                            Uri imageUri = Uri.parse(imageFile.getPath());
                                            imageView.setImageURI(imageUri);
                                        }
                                    } else {

                                        // A failed load shows the placeholder instead of leaving
                                        // the view blank.
                                        if (imageViewReference.get() != null) {
                                            ImageView imageView = imageViewReference.get();

                                            imageView.setImageResource(R.drawable.placeholder);

                                        }
                                    }
                                }
                            };
                            task.execute();
                        }
                    }

                }else{

                    // A required signature with no saved entry shows tap-to-sign on red.
                    textViewToMutate.setImageResource(R.drawable.taptosign);

                    textViewToMutate.setBackgroundColor(Color.RED);
                }
            }else{
                textViewToMutate.setImageResource(R.drawable.taptosign);

                textViewToMutate.setBackgroundColor(Color.RED);
            }
        }else{
            // With all required fields filled, a signature with data shows its image, and an
            // unsigned one shows tap-to-sign on the white background set above.
            if(formJSONObject.opt("ObjID") != null){
                String jsonDataString = formJSONObject.optString("ObjData");

                if(jsonDataString == null || jsonDataString.equalsIgnoreCase("0") || jsonDataString.length() == 0){
                    textViewToMutate.setImageResource(R.drawable.taptosign);
                }else{
                    // The same choice between synchronous print mode and a background load as in
                    // the required branch.
                    if(isPrintImagesMode){
                        final String imageGuid = formJSONObject.optString("ObjData");
                        File imageFile = fsgImageLoader.helpMeGetAttachmentWithID(imageGuid);
                        Uri imageUri = Uri.parse(imageFile.getPath());
                        textViewToMutate.setImageURI(imageUri);
                    }else{

                        final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(textViewToMutate);
                        final Object imageLoadToken = new Object();
                        imageLoadTokens.put(textViewToMutate, imageLoadToken);

                        final JSONObject finalFormData = formJSONObject;
                        AsyncTask<Void, Void, File> task = new AsyncTask<Void, Void, File>(){
                            @Override
                            protected File doInBackground(Void... voids) {
                                return fsgImageLoader.helpMeGetImageWithID(finalFormData.optString("ObjData"));
                            }

                            @Override
                            protected void onPostExecute(File imageFile) {
                                super.onPostExecute(imageFile);
                                if (imageViewReference.get() == null || imageLoadTokens.get(imageViewReference.get()) != imageLoadToken) {
                                    return;
                                }
                                if (imageFile != null) {

                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inJustDecodeBounds = true;
                                    Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                                    final int imageHeight = options.outHeight;
                                    final int imageWidth = options.outWidth;
                                    final String imageType = options.outMimeType;

                                    if (imageViewReference.get() != null) {
                                        final ImageView imageView = imageViewReference.get();

                                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        Uri imageUri = Uri.parse(imageFile.getPath());
                                        imageView.setImageURI(imageUri);
                                    }
                                } else {

                                    if (imageViewReference.get() != null) {
                                        ImageView imageView = imageViewReference.get();

                                        imageView.setImageResource(R.drawable.placeholder);

                                    }
                                }
                            }
                        };
                        task.execute();
                    }

                }

            }else{
                // No saved entry: tap-to-sign without a red highlight.
                textViewToMutate.setImageResource(R.drawable.taptosign);
            }
        }

        return textViewToMutate;
    }

    /*

        Calculates |x - y| / x for the view and image aspect ratios, and determines if the value is satisfactory or not.

     */

    public int imageRatioTestingWithImageView(Integer imageViewWidth, Integer imageViewHeight, BitmapFactory.Options imageBitMapFactoryOptions){

        // Returns 1 only in phone view when the relative difference is below 0.3. For example, a
        // 300x200 view (ratio 1.5) and a 400x300 image (1.33) give about 0.11, so the result is 1.
        // Outside phone view the result is always 0.
        Integer finalInteger = 0;

        Integer acceptabilityPercentage = 0;

        // outHeight and outWidth come from a BitmapFactory.Options that has already been filled in
        // by a decode.
        Integer origOutHeight = imageBitMapFactoryOptions.outHeight;
        Integer origOutWidth = imageBitMapFactoryOptions.outWidth;

        Float Xratio = 1f;
        Float Yratio = 1f;

        try{
            // Float division by zero gives Infinity or NaN instead of throwing, and either one
            // makes the test below false, so the result is 0. Null Integer arguments throw
            // NullPointerException on unboxing.
            Xratio = imageViewWidth.floatValue() / imageViewHeight.floatValue();
        }catch (ArithmeticException e){

        }

        try{
            Yratio = origOutWidth.floatValue() / origOutHeight.floatValue();
        }catch (ArithmeticException e){

        }

        // Measured relative to the view's ratio, so a difference of 0.3 means 30 percent of the
        // view's ratio.
        Float acceptabilityTestFloat = Math.abs((Xratio - Yratio) / Xratio);

        // The threshold applies only when phone_view is true.
        if(context.getResources().getBoolean(R.bool.phone_view)){
            if(acceptabilityTestFloat < .3f){
                finalInteger = 1;
            }
        }

        return finalInteger;
    }


    /**
     * Reads a /Date(ms)/ string by taking the 13 characters after '(' as milliseconds since the
     * epoch, so '/Date(1234567890123)/' gives new Date(1234567890123). Strings shorter than 13
     * characters return null, and the input must be non-null.
     */
    public Date deserializeJsonDateString13 ( String jsonDateStringToBeDeserialized) {
        // Without a '(' indexOf returns -1, so the start becomes 0 and the digits are taken from
        // the beginning of the string.
        int startIndex = jsonDateStringToBeDeserialized.indexOf("(") + 1; //first character after the open bracket
        Date date=null;

        // Long.valueOf throws NumberFormatException if any of the 13 characters is not a digit.
        if (jsonDateStringToBeDeserialized.length() >= 13) {
            String getDateStringFromMicrosoft = jsonDateStringToBeDeserialized.substring(startIndex, startIndex+13); //i.e. /Date(etc.etc.+0000)/
            Long getIntFromDate = Long.valueOf(getDateStringFromMicrosoft);
            date = new Date(getIntFromDate);
        }

        return date;
    }

    /**
     * Parses Unix seconds. Short strings are left-padded with zeros to 10 characters, keeping a
     * leading '-'. The first 10 characters are then parsed and multiplied by 1000. For example,
     * '86400' becomes '0000086400', which is 86400000 ms, and '1234567890123' is cut to 1234567890
     * seconds.
     */
    public Date deserializeJsonDateString10 ( String jsonDateStringToBeDeserialized) {

        Date date=null;

        // Strings of 10 characters or more skip the padding and are cut instead.
        if (jsonDateStringToBeDeserialized.length() < 10){

            //left-pad with zeros to 10 characters, keeping a leading minus sign
            while(jsonDateStringToBeDeserialized.length() < 10){
                // The minus sign counts toward the 10 characters, so '-5' grows to '-000000005'.
                if(jsonDateStringToBeDeserialized.startsWith("-")){
                    String tempStringForPaddingMicrotime =  jsonDateStringToBeDeserialized.substring(1);
                    String tempPaddedString = "0" + tempStringForPaddingMicrotime;
                    String tempWholeString = "-" + tempPaddedString;
                    jsonDateStringToBeDeserialized = tempWholeString;
                }else{
                    String paddedNumberString = "0" + jsonDateStringToBeDeserialized;
                    jsonDateStringToBeDeserialized = paddedNumberString;
                }
            }
        }

        int endIndex = 10;

        // Characters beyond the tenth are dropped without being parsed.
        String getDateStringFromMicrosoft = jsonDateStringToBeDeserialized.substring(0, endIndex);
        // Parsed as an int, so the ten characters must fit in an int; '9999999999' throws
        // NumberFormatException.
        int getIntFromDateInt = Integer.parseInt(getDateStringFromMicrosoft);
        Long getIntFromDateLong = Long.valueOf(getIntFromDateInt);
        //seconds to milliseconds
        getIntFromDateLong = (long) getIntFromDateLong * 1000;
        // The multiplication is done in long, so it cannot overflow for any int input.
        date = new Date(getIntFromDateLong);

        return date;
    }

    /**
     * Compares YEAR and DAY_OF_YEAR in the device's default time zone; a null on either side
     * counts as different days.
     */
    public Boolean isSameDayWithDate1(Date date1, Date date2) {

        // Compare year and day of year.

        if(date1 != null && date2 != null){
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            cal1.setTime(date1);
            cal2.setTime(date2);

            // Two instants a few minutes apart around local midnight count as different days.
            return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                    cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
        }else{
            return false;
        }
    }

    /**
     * Null-safe: a null date from a short or missing /Date(...)/ string renders as an empty
     * string.
     */
    public String getFullfillmentDateStringWithDate(Date date){
        String dateString = "";

        if(date != null){
            // MM/dd/yyyy in the device's time zone, unlike the duration helper, which formats in
            // GMT.
            SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("MM/dd/yyyy");
            dateString = simpleDateFormatter.format(date);
        }

        return dateString;
    }

    /**
     * Formats the start and the end in GMT, so both show the UTC clock rather than local time. A
     * start of 9:30 GMT with durationInt 45 gives '9:30 AM - 10:15 AM'. A null date or duration
     * gives an empty string.
     */
    public String getFullfillmentTimeDurationStringWith(Date date, Integer durationInt){
        String timeString = "";

        if(date != null && durationInt != null){

            // durationInt is in minutes. The product is computed in int and overflows above about
            // 35791 minutes.
            Date dateWithDurationIntAdded = new Date(date.getTime() + (durationInt * 60 * 1000));

            SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("h:mm a");
            // GMT applies to both ends of the range.
            simpleDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

            timeString = simpleDateFormatter.format(date);
            String timeStringDurationPart = simpleDateFormatter.format(dateWithDurationIntAdded);

            // Joined with ' - ' between the start and end times.
            timeString = timeString + " - " + timeStringDurationPart;
        }

        return timeString;
    }

    /*

                Field Filters / particular field validations

     */

    public boolean validateEmail(String emailInputString){
        Pattern VALID_EMAIL_ADDRESS_REGEX =
                Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}", Pattern.CASE_INSENSITIVE);

        // matches() requires the entire input to fit the pattern, not just a part of it.
        return VALID_EMAIL_ADDRESS_REGEX.matcher(emailInputString).matches();
    }

    public boolean validatePhoneNumber(String phoneInputString){
        //only local numbers are accepted, i.e. (555) 555-5555 or 555-555-5555

        Pattern VALID_PHONE_SYTNAX_REGEX =
                Pattern.compile("^(\\([0-9]{3}\\) |[0-9]{3}-)[0-9]{3}-[0-9]{4}$",Pattern.CASE_INSENSITIVE);

        // '(555) 555-5555' and '555-555-5555' pass; '5555555555' and '(555)555-5555' fail because
        // only these two separator forms are accepted.
        return VALID_PHONE_SYTNAX_REGEX.matcher(phoneInputString).matches();
    }

    /**
     * Exactly five digits whose last two are not both zero, plus the single extra value 20500. So
     * '12345' and '12310' pass and '12300' fails.
     */
    public boolean validateZip(String zipInputString){

        Pattern VALID_ZIP_REGEX =
                Pattern.compile("([0-9]{4}[1-9])|([0-9]{3}[1-9][0-9])|(20500)", Pattern.CASE_INSENSITIVE);

        // The whole input must match, so ZIP+4 forms such as '12345-6789' fail.
        return VALID_ZIP_REGEX.matcher(zipInputString).matches();
    }
}
