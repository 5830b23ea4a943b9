/*
 * Builds the rows of a profile form list, one row per element of profileFormMutableArray, choosing
 * by the element's ObjType between an editable text row, a drop-down row, a clickable text row, or
 * an empty view. Each element's "Objects" entries are routed by ObjOrderID: 1 styles the row label
 * and 3 styles the field and then fills it from profileDataMutableArray, matched by ObjGuid
 * against ObjID. While isRequiredFieldsFilledOut is false, required fields left empty are painted
 * red. Editable rows report each edit through the textFieldDidChange callback, and clickable rows
 * forward taps on their field to the list's item click. The class also holds standalone helpers
 * for comparing view and image aspect ratios and for turning JSON date strings into Date values.
 */
package com.renvino.connectandroidclient;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvino.connectandroidclient.FSG.FSGImageLoader;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Item adapter for the profile form list view.  Each row is built from a form element
 * and filled in with the user's profile data for that element.
 */
public class ProfileTableViewAdapter extends BaseAdapter {

    /**
     * getView casts this to Activity to get a layout inflater, so it must be an Activity.
     */
    private Context context;
    /**
     * Form definition; its length is the row count, and each entry carries ObjType and an
     * "Objects" array.
     */
    private JSONArray profileFormMutableArray;
    /**
     * Saved profile values, searched linearly for an entry whose ObjID equals a field object's
     * ObjGuid.
     */
    private JSONArray profileDataMutableArray;
    /**
     * Keyed by ObjGuid; a field counts as required when its ObjGuid is present as a key here.
     */
    private JSONObject requiredFieldMutableDictionary;
    /**
     * When false, the fill methods paint empty required fields red; when true, no field is
     * highlighted.
     */
    private Boolean isRequiredFieldsFilledOut;
    private JSONObject validationFieldMutableDictionary;
    private Boolean isValidationFieldsFilledOut;
    private String tokenID;
    private FSGImageLoader fsgImageLoader;
    /**
     * Handed to every MyTextWatcher this adapter creates, so each edit in a text row is reported
     * here.
     */
    private ProfileViewController.textFieldDidChange mTextFieldDidChange;
    /**
     * Used by the clickable text rows to fire an item click on the list when their field is
     * tapped.
     */
    private ListView profileTableView;

    /**
     * Replaces the data source only; the list redraws the rows after notifyDataSetChanged is
     * called.
     */
    public void setProfileDataMutableArray(JSONArray profileDataMutableArray) {
        this.profileDataMutableArray = profileDataMutableArray;
    }

    /**
     * Changing the form also changes getCount and the view types, so the list must be notified
     * afterwards.
     */
    public void setProfileFormMutableArray(JSONArray profileFormMutableArray) {
        this.profileFormMutableArray = profileFormMutableArray;
    }

    public void setRequiredFieldMutableDictionary(JSONObject requiredFieldMutableDictionary) {
        this.requiredFieldMutableDictionary = requiredFieldMutableDictionary;
    }

    public void setIsRequiredFieldsFilledOut(Boolean isRequiredFieldsFilledOut) {
        this.isRequiredFieldsFilledOut = isRequiredFieldsFilledOut;
    }

    public void setValidationFieldMutableDictionary(JSONObject validationFieldMutableDictionary) {
        this.validationFieldMutableDictionary = validationFieldMutableDictionary;
    }

    public void setIsValidationFieldsFilledOut(Boolean isValidationFieldsFilledOut) {
        this.isValidationFieldsFilledOut = isValidationFieldsFilledOut;
    }

    public void setProfileTableView(ListView profileTableView) {
        this.profileTableView = profileTableView;
    }

    /**
     * A TextWatcher that calls back with its EditText field any time
     * the text of that field has changed.
     */
	public static class MyTextWatcher implements TextWatcher {
	  /**
	   * The field passed back to the callback, so the receiver can tell which row changed, for
	   * example from its position tag.
	   */
	  private EditText mEditText;
	  private ProfileViewController.textFieldDidChange mTextFieldDidChange;

	  public MyTextWatcher(EditText editText,
              ProfileViewController.textFieldDidChange doTextFieldDidChange) {
	    mEditText = editText;
	    mTextFieldDidChange = doTextFieldDidChange;
	  }

	  @Override
	  public void onTextChanged(CharSequence s, int start, int before, int count) {
	  }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
  
        }

        @Override
        public void afterTextChanged(Editable s) {
            // With a null callback, edits are ignored.
            if (mTextFieldDidChange != null) {
                mTextFieldDidChange.textFieldDidChange(mEditText);
            }
        }
	}

    /**
     * Class constructor
     *
     * @param context Interface to information about the application environment.
     */
    public ProfileTableViewAdapter(Context context,
                                   JSONArray profileDataMutableArray,
                                   JSONArray profileFormMutableArray,
                                   JSONObject requiredFieldMutableDictionary,
                                   Boolean isRequiredFieldsFilledOut,
                                   JSONObject validationFieldMutableDictionary,
                                   Boolean isValidationFieldsFilledOut,
                                   FSGImageLoader fsgImageLoader,
                                   String tokenID,
                                   ProfileViewController.textFieldDidChange doChangeTextField,
                                   ListView profileTableView) {
        // The arrays and dictionaries are kept by reference, so later changes to them show up on
        // the next getView.
        this.context = context;
        this.profileDataMutableArray = profileDataMutableArray;
        this.profileFormMutableArray = profileFormMutableArray;
        this.requiredFieldMutableDictionary = requiredFieldMutableDictionary;
        this.isRequiredFieldsFilledOut = isRequiredFieldsFilledOut;
        this.validationFieldMutableDictionary = validationFieldMutableDictionary;
        this.isValidationFieldsFilledOut = isValidationFieldsFilledOut;
        this.tokenID = tokenID;
        this.fsgImageLoader = fsgImageLoader;
        this.mTextFieldDidChange = doChangeTextField;
        this.profileTableView = profileTableView;
    }
    
    /** 
     * How many items are in the table view.
     *
     * @return int count of row elements
     */
    @Override
    public int getCount() {
        // Every form element yields a row, including elements whose ObjType getView does not
        // handle; those show an empty view.
        return this.profileFormMutableArray.length();
    }

    @Override
    public Object getItem(int arg0) {
        // Returns null for a position outside the array.
        return this.profileFormMutableArray.opt(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // Every row reports id 0, so the item click fired by clickable rows also carries id 0.
        return 0;
    }

    /** 
     * How many view items are needed by the table view type.
     *
     * @return int number of view types.
     */
    @Override
    public int getViewTypeCount() {
        // Type 0 covers ObjType 2, 21 and any unhandled type; type 1 is reserved for drop-down
        // rows.
        return 2;
    }

    /**
     * Determine the view type required for the desired row content.
     * Drop-down elements (ObjType 3) use view type 1, all other rows view type 0.
     *
     * @param position the row number of the desired content.
     * @return A value for proper view type.
     */
    @Override
    public int getItemViewType(int position) {
        // The position must be in range, since a null element fails when optInt is called on it.
        JSONObject profileElement = (JSONObject) this.profileFormMutableArray.opt(position);
        // A missing ObjType reads as 0 and falls to view type 0.
        int objType = profileElement.optInt("ObjType");
        switch (objType) {
            case 3:
                return 1;
            default:
                break;
        }
        return 0;
    }

    /**
     * Create a new View and populate it with content when needed.
     *
     * @param position The position of the item within the adapter's data set of the item whose view we want.
     * @param convertView The old View to reuse, if possible. Note: You should check that this view is non-null
     * and of an appropriate type before using.
     * If it is not possible to convert this view to display the correct data, this method can create a new view.
     * Heterogeneous lists can specify their number of view types, so that this View is always of the right type
     * (see getViewTypeCount() and getItemViewType(int)).
     * @param parent The parent that this view will eventually be attached to
     * @return view to be inserted in the table view.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // Stays as the recycled view unless a branch inflates a new layout.
        View rowView = convertView;
        JSONObject profileElement = this.profileFormMutableArray.optJSONObject(position);

        // A missing or unknown ObjType goes to the default case and yields an empty view.
        int objType = profileElement.optInt("ObjType");
        String objDesc = profileElement.optString("ObjDesc");

        switch (objType) {
        	// ObjType 2 is a plain editable text row.
        	case 2:
                SimpleTextInputElement simpleTextInputElement;
                // Text rows share view type 0 with ObjType 21 rows and with the untagged empty
                // views of the default case, so a recycled view is reused only when its tag is a
                // text holder.
                if (convertView == null || !(convertView.getTag() instanceof SimpleTextInputElement)) {
                    // Throws ClassCastException if the context is not an Activity.
                    LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
                    rowView = inflater.inflate(R.layout.simple_text_input_element, parent, false);

                    simpleTextInputElement = new SimpleTextInputElement();
                    simpleTextInputElement.simpleTextLabel = ((TextView) rowView
                            .findViewById(R.id.simpleTextLabel));
                    simpleTextInputElement.simpleTextField = ((EditText) rowView
                            .findViewById(R.id.simpleTextField));
                    simpleTextInputElement.simpleTextView = ((LinearLayout) rowView
                            .findViewById(R.id.simpleTextView));

                    // The holder travels with the view, so a recycled row skips the findViewById
                    // lookups.
                    rowView.setTag(simpleTextInputElement);
                } else {
                    simpleTextInputElement = (SimpleTextInputElement) convertView
                            .getTag();
                }
                if (profileElement != null) {
                	profileElement = this.profileFormMutableArray.optJSONObject(position);
                    
                    // Tags hold position + 1, and the click handler of ObjType 21 rows subtracts 1
                    // again; row 0 gets tag 1.
                    simpleTextInputElement.simpleTextField.setTag(new Integer( position + 1 ));
                    simpleTextInputElement.simpleTextLabel.setTag(new Integer( position + 1 ));
                    // A recycled field may have been disabled by attribute type 12 of an earlier
                    // row, so it is re-enabled before styling.
                    simpleTextInputElement.simpleTextField.setEnabled(true);
                    // Drops any click forwarding left behind when this view last served an ObjType
                    // 21 row.
                    simpleTextInputElement.simpleTextField.setOnClickListener(null);
                    // The old watcher is removed before the field is refilled, so the setText
                    // during filling does not fire the callback and watchers do not pile up on a
                    // reused field.
                    if (simpleTextInputElement.textWatcher != null) {
                        simpleTextInputElement.simpleTextField.removeTextChangedListener(simpleTextInputElement.textWatcher);
                    }

                	// Each element must carry an "Objects" array; the loop calls length() on it
                	// directly.
                	JSONArray objectAttributes = profileElement.optJSONArray("Objects");
                	for (int i = 0; i < objectAttributes.length(); i++) {
                		JSONObject elementObject = objectAttributes.optJSONObject(i);
                		// ObjOrderID 1 is the label and 3 is the input field; any other ID is
                		// skipped.
                		int objectOrderID = elementObject.optInt("ObjOrderID");
                		switch (objectOrderID) {
                            case 1:
                                simpleTextInputElement.simpleTextLabel = labelDesignerDriveThrough(
                                		elementObject,
                                		simpleTextInputElement.simpleTextLabel);
                                break;
                            case 3:
                                // Styling runs before filling: this sets the hint and enabled
                                // state, then the fill method clears the background and sets the
                                // text and any red highlight.
                                simpleTextInputElement.simpleTextField = textfieldDesignerDriveThrough(
                                		elementObject, 
                                		simpleTextInputElement.simpleTextField);
                                // The static type EditText selects the EditText overload of the
                                // fill method.
                                simpleTextInputElement.simpleTextField = textfieldUserTextInput(
                                		elementObject, 
                                		simpleTextInputElement.simpleTextField);
                                break;
                            default:
                            	break;
                		}
                	}
                	// Set a listener to invoke the callback method any time the
                    // text changes.
                    simpleTextInputElement.textWatcher = new MyTextWatcher(simpleTextInputElement.simpleTextField, this.mTextFieldDidChange);
                    // Attached only after the text is filled, so the watcher reports user edits
                    // from here on.
                    simpleTextInputElement.simpleTextField.addTextChangedListener(
                    		simpleTextInputElement.textWatcher);
                }
            	break;
            // ObjType 3 is a drop-down row, shown as read-only text with no text watcher.
            case 3:
                SimpleDropDownElement simpleDropDownElement;
                // No tag check is needed because view type 1 is returned only for ObjType 3, so a
                // recycled view here always holds a drop-down holder.
                if (convertView == null) {
                    LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
                    rowView = inflater.inflate(R.layout.simple_drop_down_element, parent, false);

                    simpleDropDownElement = new SimpleDropDownElement();
                    simpleDropDownElement.dropDownLabel = ((TextView) rowView
                    		.findViewById(R.id.dropDownLabel));
                    simpleDropDownElement.dropDownTextField = ((TextView) rowView
                    		.findViewById(R.id.dropDownTextField));
                    simpleDropDownElement.dropDownView = ((LinearLayout) rowView
                    		.findViewById(R.id.dropDownView));

                    rowView.setTag(simpleDropDownElement);
                } else {
                	simpleDropDownElement = (SimpleDropDownElement) convertView
                            .getTag();
                }
                if (profileElement != null) {
                	profileElement = this.profileFormMutableArray.optJSONObject(position);
                    
                    simpleDropDownElement.dropDownLabel.setTag(new Integer( position + 1 ));
                    simpleDropDownElement.dropDownTextField.setTag(new Integer( position + 1 ));
                    // Re-enabled for the same reason as text rows, since attribute type 12 can
                    // disable a field on an earlier binding.
                    simpleDropDownElement.dropDownTextField.setEnabled(true);
                    
                	JSONArray objectAttributes = profileElement.optJSONArray("Objects");
                	for (int i = 0; i < objectAttributes.length(); i++) {
                		JSONObject elementObject = objectAttributes.optJSONObject(i);
                		int objectOrderID = elementObject.optInt("ObjOrderID");
                		switch (objectOrderID) {
                            case 1:
                                simpleDropDownElement.dropDownLabel = labelDesignerDriveThrough(
                                		elementObject,
                                		simpleDropDownElement.dropDownLabel);
                                break;
                            // dropDownTextField is a TextView, so the TextView overloads of both
                            // methods below are chosen.
                            case 3:
                                simpleDropDownElement.dropDownTextField = textfieldDesignerDriveThrough(
                                		elementObject, 
                                		simpleDropDownElement.dropDownTextField);
                                simpleDropDownElement.dropDownTextField = textfieldUserTextInput(
                                		elementObject, 
                                		simpleDropDownElement.dropDownTextField);
                                break;
                            default:
                            	break;
                		}
                	}
                }
            	break;
            // ObjType 21 uses the text row layout and holder, and adds click forwarding to the
            // list.
            case 21:
                SimpleTextInputElement clickableTextInputElement;
                if (convertView == null || !(convertView.getTag() instanceof SimpleTextInputElement)) {
                    LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
                    rowView = inflater.inflate(R.layout.simple_text_input_element, parent, false);

                    clickableTextInputElement = new SimpleTextInputElement();
                    clickableTextInputElement.simpleTextLabel = ((TextView) rowView
                            .findViewById(R.id.simpleTextLabel));
                    clickableTextInputElement.simpleTextView = ((LinearLayout) rowView
                            .findViewById(R.id.simpleTextView));
                    clickableTextInputElement.simpleTextField = ((EditText) rowView
                            .findViewById(R.id.simpleTextField));

                    rowView.setTag(clickableTextInputElement);
                } else {
                    clickableTextInputElement = (SimpleTextInputElement) convertView
                            .getTag();
                }
                if (profileElement != null) {
                	profileElement = this.profileFormMutableArray.optJSONObject(position);
                    
                    clickableTextInputElement.simpleTextField.setTag(new Integer( position + 1 ));
                    clickableTextInputElement.simpleTextLabel.setTag(new Integer( position + 1 ));
                    clickableTextInputElement.simpleTextField.setEnabled(true);
                    // As in ObjType 2 rows, the previous watcher is removed so filling does not
                    // trigger the callback.
                    if (clickableTextInputElement.textWatcher != null) {
                        clickableTextInputElement.simpleTextField.removeTextChangedListener(clickableTextInputElement.textWatcher);
                    }

                	JSONArray objectAttributes = profileElement.optJSONArray("Objects");
                	for (int i = 0; i < objectAttributes.length(); i++) {
                		JSONObject elementObject = objectAttributes.optJSONObject(i);
                		int objectOrderID = elementObject.optInt("ObjOrderID");
                		switch (objectOrderID) {
                            case 1:
                                clickableTextInputElement.simpleTextLabel = labelDesignerDriveThrough(
                                		elementObject,
                                		clickableTextInputElement.simpleTextLabel);
                                break;
                            case 3:
                                clickableTextInputElement.simpleTextField = textfieldDesignerDriveThrough(
                                		elementObject, 
                                		clickableTextInputElement.simpleTextField);
                                clickableTextInputElement.simpleTextField = textfieldUserTextInput(
                                		elementObject, 
                                		clickableTextInputElement.simpleTextField);
                                break;
                            default:
                            	break;
                		}
                	}
                	// Set a listener to invoke the callback method any time the
                    // text changes.
                    clickableTextInputElement.textWatcher = new MyTextWatcher(clickableTextInputElement.simpleTextField, this.mTextFieldDidChange);
                    clickableTextInputElement.simpleTextField.addTextChangedListener(
                    		clickableTextInputElement.textWatcher);
                    
                    /*
                     * Link the click event on the editable text field to the click event on the list view at this position
                     */
                    clickableTextInputElement.simpleTextField.setOnClickListener(new View.OnClickListener() {
						
						// The position is read from the field's tag at click time, so a recycled
						// field reports the row it currently shows.
						@Override
						public void onClick(View v) {
							// Tag minus 1 gives the position, for example tag 5 becomes position
							// 4; a freshly built view for that position is passed to
							// performItemClick, which calls the list's item click listener with
							// that position and id 0.
							profileTableView.performItemClick(profileTableView.getAdapter().getView(Integer.parseInt(v.getTag().toString()) - 1, null, null),
									Integer.parseInt(v.getTag().toString()) - 1, 
									profileTableView.getAdapter().getItemId(Integer.parseInt(v.getTag().toString()) - 1));
							
						}
					});
                }
            	break;
            default:
            	// Unhandled types get a bare View with no tag, which the text branches refuse to
            	// reuse because of their instanceof check.
            	rowView = new View(this.context);
                // Return an empty view if a view type cannot be determined.
                return rowView;
        }

        return rowView;
    } 

    /**
     * Fills a read-only field from the profile data and flags empty required fields; it mirrors
     * the EditText overload below.
     */
    public TextView textfieldUserTextInput(JSONObject objectForField, TextView textViewField){
        
        // Clears any red highlight from an earlier binding of a recycled view before the field is
        // re-evaluated.
        textViewField.setBackground(null);
        // ObjGuid is the key both into the data array (as ObjID) and into the required-field
        // dictionary.
        String profileForElementObjectID =  objectForField.optString("ObjGuid");
        // Stays an empty object when no data entry matches.
        JSONObject profileElementDataObject = new JSONObject();
        for(int i = 0; i < this.profileDataMutableArray.length(); i++){
        	JSONObject tempObject = this.profileDataMutableArray.optJSONObject(i);
        	// The comparison ignores case, and the first match wins.
        	if(tempObject.optString("ObjID").equalsIgnoreCase(profileForElementObjectID)) {
        		profileElementDataObject = tempObject;
        		break;
        	}
        }

        // Example: with the flag false and the ObjGuid required, ObjData "Smith" shows "Smith" on
        // a cleared background, while ObjData "" shows nothing on red.
        if(!this.isRequiredFieldsFilledOut) { // Highlight empty required fields
            // The field is treated as required when optString with a null fallback returns
            // non-null.
            if(this.requiredFieldMutableDictionary.optString(profileForElementObjectID, null) != null) {
            	if((profileElementDataObject.optString("ObjID") != null)) {
            		textViewField.setText(profileElementDataObject.optString("ObjData"));
            		if((profileElementDataObject.optString("ObjData").length() <= 0)) {
            			textViewField.setBackgroundColor(Color.RED);
            		}
            	} else {
            		textViewField.setText("");
            		textViewField.setBackgroundColor(Color.RED);
            	}
            } else {
            	// With a null fallback, an unmatched field gets its text cleared rather than
            	// keeping text from a recycled row.
            	if((profileElementDataObject.optString("ObjID", null) != null)) {
            		textViewField.setText(profileElementDataObject.optString("ObjData"));
                } else {
                	textViewField.setText("");
                }
            }
        } else {
        	// With the flag true, no field is highlighted, and the background stays cleared from
        	// the top of the method.
        	if((profileElementDataObject.optString("ObjID", null) != null)) {
        		textViewField.setText(profileElementDataObject.optString("ObjData"));
            } else {
            	textViewField.setText("");
            }
        }
        return textViewField;
    }
    
    /**
     * Same lookup and highlight rules as the TextView overload; Java picks this one at compile
     * time when the argument's static type is EditText.
     */
    public EditText textfieldUserTextInput(JSONObject objectForField, EditText editableTextField) {
        
         // Removes a red background left from an earlier binding before re-evaluating the field.
         editableTextField.setBackground(null);
        String profileForElementObjectID =  objectForField.optString("ObjGuid");
        JSONObject profileElementDataObject = new JSONObject();
        for(int i = 0; i < this.profileDataMutableArray.length(); i++){
        	JSONObject tempObject = this.profileDataMutableArray.optJSONObject(i);
        	if(tempObject.optString("ObjID").equalsIgnoreCase(profileForElementObjectID)) {
        		profileElementDataObject = tempObject;
        		break;
        	}
        }

        // Highlighting applies only while required fields are flagged as not filled out.
        if(!this.isRequiredFieldsFilledOut) { // Highlight empty required fields
            if(this.requiredFieldMutableDictionary.optString(profileForElementObjectID, null) != null) {
            	if((profileElementDataObject.optString("ObjID") != null)) {
                	editableTextField.setText(profileElementDataObject.optString("ObjData"));
                	if((profileElementDataObject.optString("ObjData").length() <= 0)) {
                        editableTextField.setBackgroundColor(Color.RED);
                    }
                } else {
                	editableTextField.setText("");
                	editableTextField.setBackgroundColor(Color.RED);
                }
            } else {
            	if((profileElementDataObject.optString("ObjID", null) != null)) {
            		editableTextField.setText(profileElementDataObject.optString("ObjData"));
                } else {
                	editableTextField.setText("");
                }
            }
        } else {
        	if((profileElementDataObject.optString("ObjID", null) != null)) {
        		editableTextField.setText(profileElementDataObject.optString("ObjData"));
            } else {
            	editableTextField.setText("");
            }
        }
     return editableTextField;
    }
    
    /*
     * Applies the designer attributes of the object (weight, alignment, color, size)
     * to the label, then sets the label text from the object's description.
     */
    public TextView labelDesignerDriveThrough(JSONObject objectForField, TextView textViewLabel) {
    	
    	// Every label object must carry an "ObjAttributes" array; attribute types 1, 2, 3 and 16
    	// set weight, alignment, color and size, and other types are ignored.
    	JSONArray objectAttributes = objectForField.optJSONArray("ObjAttributes");
    	String fromDBLabel = objectForField.optString("ObjDesc");

		// A value that no branch recognises leaves the label's current setting, which on a
		// recycled view may come from an earlier row.
		for(int i = 0; i < objectAttributes.length(); i++) {
			JSONObject temp = objectAttributes.optJSONObject(i);
			int attribType = temp.optInt("AttribType");
			switch(attribType){
				case 1:
					String fontWeight = temp.optString("AttribValue");
	                if (fontWeight.equalsIgnoreCase("bold")) {
	                	textViewLabel.setTypeface(Typeface.DEFAULT_BOLD);
	                } else if (fontWeight.equalsIgnoreCase("normal")) {
	                	textViewLabel.setTypeface(Typeface.DEFAULT);
	                }
					break;
				case 2:
					String justification = temp.optString("AttribValue");
	                if (justification.equalsIgnoreCase("left")) {
	                	textViewLabel.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
	                } else if (justification.equalsIgnoreCase("center")) {
	                	textViewLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
	                } else if (justification.equalsIgnoreCase("right")) {
	                	textViewLabel.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
	                }
					break;
				case 3:
					String tempColorHex = temp.optString("AttribValue");
	                if (tempColorHex.length() > 0) {
	                    // A missing "#" is added, so "FF0000" becomes "#FF0000"; Color.parseColor
	                    // throws IllegalArgumentException on a malformed value.
	                    if (!tempColorHex.contains("#")) {
	                        tempColorHex = "#" + tempColorHex;
	                    }
	                    textViewLabel.setTextColor(Color.parseColor(tempColorHex));;
	                }
					break;
				case 16:
					// A missing or non-numeric value makes parseFloat throw NumberFormatException.
					Float size = Float.parseFloat(temp.optString("AttribValue"));

	        		// When phone_view is false, sizes are capped at 12, so 16 becomes 12 and 10
	        		// stays 10; when it is true, the size is used as given, in scaled pixels.
	        		if(!this.context.getResources().getBoolean(R.bool.phone_view)){
	        			if(size > 12.0f) {
	        				textViewLabel.setTextSize(12.0f);
	        			} else {
	        				textViewLabel.setTextSize(size);
	        			}
	    			} else {
	    				textViewLabel.setTextSize(size);
	    			}
					break;
			}
		}
		// The label text comes from the object's ObjDesc, set after all attributes.
		textViewLabel.setText(fromDBLabel);
        return textViewLabel;
    }

    /*
     * Applies the designer attributes of the object (weight, alignment, placeholder,
     * read-only) to the text field and sets its hint.
     */
      
    public TextView textfieldDesignerDriveThrough(JSONObject objectForField, TextView textField) {
    	
    	// Attribute type 4 replaces the default hint, and the last one wins when several are
    	// present.
    	JSONArray objectAttributes = objectForField.optJSONArray("ObjAttributes");
    	String placeholder = "Type here";

		for(int i = 0; i < objectAttributes.length(); i++) {
			JSONObject temp = objectAttributes.optJSONObject(i);
			int attribType = temp.optInt("AttribType");
			switch(attribType){
				case 1:
					String fontWeight = temp.optString("AttribValue");
	                if (fontWeight.equalsIgnoreCase("bold")) {
	                	textField.setTypeface(Typeface.DEFAULT_BOLD);
	                } else if (fontWeight.equalsIgnoreCase("normal")) {
	                	textField.setTypeface(Typeface.DEFAULT);
	                }
					break;
				case 2:
					String justification = temp.optString("AttribValue");
	                if (justification.equalsIgnoreCase("left")) {
	                	textField.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
	                } else if (justification.equalsIgnoreCase("center")) {
	                	textField.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
	                } else if (justification.equalsIgnoreCase("right")) {
	                	textField.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
	                }
					break;
				case 4:
					placeholder = temp.optString("AttribValue");
					break;
				case 12:
					// Stays disabled on a recycled view until getView re-enables the field before
					// the next styling.
					textField.setEnabled(false);
					break;
			}
		}
		// The hint is always set, so a recycled field never keeps the previous row's hint.
		textField.setHint(placeholder);
        return textField;
    }
    
    /**
     * Same attribute handling as the TextView overload, chosen when the argument's static type is
     * EditText.
     */
    public EditText textfieldDesignerDriveThrough(JSONObject objectForField, EditText editableTextField) {
    	
    	JSONArray objectAttributes = objectForField.optJSONArray("ObjAttributes");
    	String placeholder = "Type here";

		for(int i = 0; i < objectAttributes.length(); i++) {
			JSONObject temp = objectAttributes.optJSONObject(i);
			int attribType = temp.optInt("AttribType");
			switch(attribType){
				case 1:
					String fontWeight = temp.optString("AttribValue");
	                if (fontWeight.equalsIgnoreCase("bold")) {
	                	editableTextField.setTypeface(Typeface.DEFAULT_BOLD);
	                } else if (fontWeight.equalsIgnoreCase("normal")) {
	                	editableTextField.setTypeface(Typeface.DEFAULT);
	                }
					break;
				case 2:
					String justification = temp.optString("AttribValue");
	                if (justification.equalsIgnoreCase("left")) {
	                	editableTextField.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
	                } else if (justification.equalsIgnoreCase("center")) {
	                	editableTextField.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
	                } else if (justification.equalsIgnoreCase("right")) {
	                	editableTextField.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
	                }
					break;
				case 4:
					placeholder = temp.optString("AttribValue");
					break;
				case 12:
					editableTextField.setEnabled(false);
					break;
			}
		}
		editableTextField.setHint(placeholder);
        return editableTextField;
    }

    /**
     * Compare the width / height ratio of the view with the ratio of a given image.
     *
     * @param viewWidth Width of the view when not regarding images.
     * @param viewHeight Height of the view without image content.
     * @param bitmapFactoryOptions Decoded bounds of the image.
     * @return 1 on phones when the ratios differ by less than 30 percent, otherwise zero.
     */
    public int imageRatioTestingWithImageView(Integer viewWidth, Integer viewHeight, BitmapFactory.Options bitmapFactoryOptions) {
        // Example: view 300x200 gives 1.5 and image 400x400 gives 1.0, so the difference is |0.5 /
        // 1.5| ≈ 0.33, which is not below 0.3 and returns 0; an image of 600x400 gives 1.5, a
        // difference of 0, and returns 1 on phones.
        Float viewRatio;
        Float imageRatio;
        Float percentageDifference;
        Integer finalWidthAdjust;

        finalWidthAdjust = 0;
        imageRatio = new Float(1);
        viewRatio = new Float(1);
        percentageDifference = new Float(0);

        // Taken from decoded bounds, so the image need not be fully decoded; a null viewWidth or
        // viewHeight fails when unboxed.
        Integer imageHeight = bitmapFactoryOptions.outHeight;
        Integer imageWidth = bitmapFactoryOptions.outWidth;

        try {
            // A zero height yields ratio 1 instead of dividing.
            viewRatio = viewHeight != 0 ? (float)(viewWidth) / (float)(viewHeight) : 1.0f;
        } catch (ArithmeticException e) {
            viewRatio = new Float(1);
        }
        try {
            imageRatio = imageHeight != 0 ? (float)(imageWidth) / (float)(imageHeight) : 1.0f;
        } catch (ArithmeticException e) {
            imageRatio = new Float(1);
        }
        // Measured relative to the view's ratio; a view width of 0 gives ratio 0 and an infinite
        // difference, which never passes the 0.3 test.
        percentageDifference = (viewRatio - imageRatio) / viewRatio;
        percentageDifference = Math.abs(percentageDifference);

        // Only layouts with phone_view set can return 1; every other layout returns 0.
        if (this.context.getResources().getBoolean(R.bool.phone_view)) {
            if (percentageDifference < 0.3f) {
                finalWidthAdjust = 1;
            }
        }

        return finalWidthAdjust;
    }

    /**
     * Parse the date from a JSON time string.
     * i.e. "/Date(1234566789000)/"
     */
    public Date deserializeJsonDateString13(String jsonDateString) {

        String dateString = jsonDateString;
        // For "/Date(1234566789000)/", the '(' is at index 5, so reading starts at 6 and takes
        // "1234566789000".
        Integer startIndex = dateString.indexOf("(") + 1;

        // Thirteen digits are read after the '('. If no '(' exists, reading starts at index 0.
        // A string too short for thirteen digits throws StringIndexOutOfBoundsException.
        dateString = dateString.substring(startIndex, startIndex + 13);

        // Long.parseLong throws NumberFormatException on a non-numeric range. The parsed number
        // is passed to Date as milliseconds.
        long offset = Long.parseLong(dateString);

        // Date takes the value as milliseconds since the epoch.
        Date finalDate = new Date(offset);
        return finalDate;
    }

    /**
     * Parse out the seconds from a JSON time string.
     * i.e. "1234566789"
     */
    public Date deserializeJsonDateString10(String jsonDateString){

        String dateString = jsonDateString;
        String dateStringCompressed = dateString;
        // Pads on the left to 10 characters, keeping a leading minus sign first; "12345" becomes
        // "0000012345", and "-5" becomes "-000000005".
        while (dateStringCompressed.length() < 10) {
            if(dateStringCompressed.startsWith("-")){
            	String tempCollapse = "0" + dateStringCompressed.substring(1);
            	dateStringCompressed = "-" + tempCollapse;
            } else {
            	dateStringCompressed = "0" + dateStringCompressed;
            }
        }

        // Longer input is cut to its first 10 characters, so "1234567890123" yields "1234567890".
        dateString = dateStringCompressed.substring(0, 10);
        // Values above 2147483647, such as "9999999999", make Integer.parseInt throw; multiplying
        // by 1000L in long arithmetic avoids int overflow, so 1234566789 seconds becomes
        // 1234566789000 ms.
        long offset = Integer.parseInt(dateString) * 1000L;

        Date finalDate = new Date(offset);
        return finalDate;
    }

    /**
     * Row holder for drop-down rows, stored as the row view's tag.
     */
    static class SimpleDropDownElement {
        TextView dropDownLabel;
        TextView dropDownTextField;
        LinearLayout dropDownView;
    }
    
    /**
     * Row holder shared by ObjType 2 and ObjType 21 rows; textWatcher is kept so getView can
     * detach it before rebinding the field.
     */
    static class SimpleTextInputElement {
        MyTextWatcher textWatcher;
        TextView simpleTextLabel;
        EditText simpleTextField;
        LinearLayout simpleTextView;
    }
}
