/*
 * Feeds rows of a list view from JSON arrays, with inceptionNumber choosing both the data source
 * and the cell layout for every row. When it is 0, rows come from
 * positionMenuDefinitionMutableArray as section headers or menu rows keyed by FeatureID. Values 1,
 * 2 and 20 use a two-line cell with an archive button, 5 and 10–13 produce no view, and any other
 * value uses a one-line cell whose icon comes from the BlogType in blogLookupMutableDictionary.
 * Row views are reused through holder objects kept in each view's tag. Icons named by an IconGuid
 * are fetched on an AsyncTask through FSGImageLoader, and the result is applied only while the
 * ImageView still holds the token that started that load. The helper methods at the end turn
 * parenthesised millisecond strings and padded second strings into Date values and unescape five
 * XML entities.
 */
package com.renvino.connectandroidclient;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvino.connectandroidclient.FSG.FSGImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstTableViewControllerAdapter extends BaseAdapter {
    private Context context;
    private JSONArray menuItems;
    /**
     * Selects the row source and the layout: 0 reads positionMenuDefinitionMutableArray, and any
     * other value reads menuItems. getItemViewType and getView branch on it and must agree with
     * each other.
     */
    private int inceptionNumber;
    private FirstTableViewController.BtnClickListenerArchive mClickListenerArchive;
    /**
     * Read by row index in the one-line item cells, so entry N is the header shown above row N of
     * menuItems. An empty or missing entry shows no header.
     */
    private JSONArray menuHeadersArray;
    /**
     * The value 1 hides icons, and every other value shows them. In the two-line cells, values 0,
     * 2 and any other value all show the same drawable.
     */
    private int showMenuIcons;
    private FSGImageLoader fsgImageLoader;
    /**
     * Boxed Boolean that getView unboxes in the two-line branches, so it must not be null when
     * those branches run.
     */
    private Boolean editMode;
    /**
     * Keyed by String.valueOf of a double BlogID, so an id of 42 is looked up under "42.0".
     * getView reads it only in the one-line item branch and never checks it for null.
     */
    private JSONObject blogLookupMutableDictionary;
    private JSONArray positionMenuDefinitionMutableArray;
    private JSONArray calculatedHeaders;
    /**
     * ARGB colour from which the header backgrounds are derived through darkerColorForColor and
     * lighterColorForColor.
     */
    private int colorTheme;
    private String headerText;

    /**
     * Swaps the array reference only. Nothing here calls notifyDataSetChanged, so the list shows
     * the new data only once the caller does.
     */
    public void setMenuItems(JSONArray menuItems) {
        this.menuItems = menuItems;
    }

    public void setPositionMenuDefinitionMutableArray(JSONArray array) {
        this.positionMenuDefinitionMutableArray = array;
    }

    public void setBlogLookupMutableDictionary(JSONObject object) {
        this.blogLookupMutableDictionary = object;
    }

    /**
     * Changing this on a live adapter also changes getItemViewType and getCount, so the caller
     * must refresh the list after setting it.
     */
    public void setInceptionNumber(int inceptionNumber) {
        this.inceptionNumber = inceptionNumber;
    }

    public void setEditMode(Boolean aBool) {
        this.editMode = aBool;
    }

    public JSONArray getMenuHeadersArray() {
        return menuHeadersArray;
    }

    public void setMenuHeadersArray(JSONArray menuHeadersArray) {
        this.menuHeadersArray = menuHeadersArray;
    }

    /**
     * Stores every argument as given, with no copying and no null checks. The arrays and the
     * lookup object are read again on each getCount and getView call.
     */
    public FirstTableViewControllerAdapter(
            Context context,
            JSONArray menuHeadersArray,
            JSONArray menuItems,
            int inceptionNumber,
            int showMenuIcons,
            int colorTheme,
            String headerText,
            Boolean editMode,
            FSGImageLoader fsgImageLoader,
            JSONObject blogLookupMutableDictionary,
            JSONArray positionMenuDefinitionMutableArray,
            FirstTableViewController.BtnClickListenerArchive mClickListenerArchive
    ) {
        this.context = context;
        this.menuItems = menuItems;
        this.inceptionNumber = inceptionNumber;
        this.mClickListenerArchive = mClickListenerArchive;
        this.menuHeadersArray = menuHeadersArray;
        this.showMenuIcons = showMenuIcons;
        this.colorTheme = colorTheme;
        this.editMode = editMode;
        this.headerText = headerText;
        this.fsgImageLoader = fsgImageLoader;
        this.blogLookupMutableDictionary = blogLookupMutableDictionary;
        this.positionMenuDefinitionMutableArray = positionMenuDefinitionMutableArray;
    }

    @Override
    public int getCount() {
        // The count comes from the same array that getView reads, so the two stay consistent. A
        // null array here throws NullPointerException.
        if(inceptionNumber != 0) {
            return menuItems.length();
        } else {
            return positionMenuDefinitionMutableArray.length();
        }
    }

    @Override
    public Object getItem(int position) {
        if(inceptionNumber != 0){
            // opt returns null for a position outside the array instead of throwing.
            return menuItems.opt(position);
        } else {
            return positionMenuDefinitionMutableArray.opt(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers cannot tell rows apart by id.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, so the list recycles a view only into a row of the same type. The holder
        // casts in getView depend on this to get the class stored in the tag.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only these three values inflate the two-line layout with FirstTableViewCellDoubleStyle.
        // Every other value, including 0, maps to type 0 and the one-line
        // FirstTableViewCellSingleStyle.
        if (inceptionNumber == 1 || inceptionNumber == 2 || inceptionNumber == 20) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Adds 51 to each colour channel, clamped at 255, and keeps alpha. For example, (alpha 255,
     * 128, 128, 128) becomes (255, 179, 179, 179), and a channel of 230 stops at 255.
     */
    private int lighterColorForColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int alpha = Color.alpha(color);
        red = Math.min(red + 51, 255);
        green = Math.min(green + 51, 255);
        blue = Math.min(blue + 51, 255);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Subtracts 51 from each channel, clamped at 0, and keeps alpha. For example, (255, 40, 100,
     * 200) becomes (255, 0, 49, 149).
     */
    private int darkerColorForColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int alpha = Color.alpha(color);
        red = Math.max(red - 51, 0);
        green = Math.max(green - 51, 0);
        blue = Math.max(blue - 51, 0);
        return Color.argb(alpha, red, green, blue);
    }

    @Override
    public View getView(int row, View view, ViewGroup parent) {
        FirstTableViewCellDoubleStyle doubleViewHolder = null;
        FirstTableViewCellSingleStyle singleViewHolder = null;
        // Starts empty and is replaced only in the "Row" branch, where it becomes the Details
        // object of that row.
        JSONObject menuItemDefinitionJSONDictionary = new JSONObject();
        JSONObject itemRecord;
        // An element that is not a JSONObject makes this cast throw ClassCastException. An index
        // past the end gives null.
        if(inceptionNumber != 0) {
             itemRecord = (JSONObject)menuItems.opt(row);
        } else {
            itemRecord = (JSONObject)positionMenuDefinitionMutableArray.opt(row);
        }

        if (inceptionNumber != 0) {
            if (inceptionNumber == 1) {
                if (view == null) {
                    // The context must be an Activity, because the inflater is taken from it
                    // through this cast.
                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    view = inflater.inflate(R.layout.first_table_view_controller_double_line_cell, parent, false);

                    doubleViewHolder = new FirstTableViewCellDoubleStyle();
                    doubleViewHolder.textLabel = (TextView) view.findViewById(R.id.textLabel);
                    doubleViewHolder.imageView = (ImageView) view.findViewById(R.id.imageView);
                    doubleViewHolder.headerLabel = (TextView) view.findViewById(R.id.headerLabel);
                    doubleViewHolder.detailTextLabel = (TextView) view.findViewById(R.id.detailTextLabel);
                    doubleViewHolder.archiveButton = (ImageButton) view.findViewById(R.id.archiveButton);

                    // The holder stored in the tag spares later binds the findViewById lookups on
                    // a recycled view.
                    view.setTag(doubleViewHolder);
                } else {
                    doubleViewHolder = (FirstTableViewCellDoubleStyle) view.getTag();
                }

                if (itemRecord != null) {

                    // Every bind sets visibility in both directions, so a recycled cell never
                    // keeps the state it had for an earlier row.
                    if (editMode) {
                        doubleViewHolder.archiveButton.setVisibility(View.VISIBLE);
                    } else {
                        doubleViewHolder.archiveButton.setVisibility(View.GONE);
                    }

                    // Stores the row position on the button, which is the view passed to
                    // archiveForm. A recycled button gets the position of its current row on each
                    // bind.
                    doubleViewHolder.archiveButton.setTag(Integer.valueOf(row));

                    // A new listener is attached on every bind. It checks mClickListenerArchive at
                    // click time, so a missing listener makes the click do nothing.
                    doubleViewHolder.archiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mClickListenerArchive != null) {
                                mClickListenerArchive.archiveForm(view);
                            }
                        }
                    });

                    // opt returns null only when the key is absent, and in that case the fixed
                    // fallback title is used.
                    if (itemRecord.opt("ProcessName") != null) {
                        doubleViewHolder.textLabel.setText(itemRecord.optString("ProcessName"));
                    } else {
                        doubleViewHolder.textLabel.setText("Unnamed Inbox Forms");
                    }

                    Date formDueDate = null;

                    // The due date is parsed from the "/(digits)" form by
                    // deserializeJsonDateString13. A value that cannot be parsed leaves
                    // formDueDate null, and the cell then shows the sender line instead.
                    if (itemRecord.optString("DueDate") != null) {
                        if (deserializeJsonDateString13(itemRecord.optString("DueDate")) != null) {
                            formDueDate = deserializeJsonDateString13(itemRecord.optString("DueDate"));
                        }
                    }

                    if(formDueDate != null) {
                        Calendar dueDateCal = Calendar.getInstance();
                        dueDateCal.setTime(formDueDate);
                        Calendar todayCal = Calendar.getInstance();

                        // Whole days left, truncated toward zero by long division by 86,400,000
                        // ms. A due time 36 hours away gives 1 and shows "1 Days Left!". One 20
                        // hours away gives 0, and a past one gives a negative value, so both fall
                        // through to the sender line.
                        long difference = (dueDateCal.getTimeInMillis() - todayCal.getTimeInMillis())/(1000*60*60*24);
                        if (difference > 0) {
                            doubleViewHolder.detailTextLabel.setText(difference + " Days Left!");
                        } else {
                            if (itemRecord.opt("NameSentTo") != null) {
                                doubleViewHolder.detailTextLabel.setText("From: " + itemRecord.optString("NameSentTo"));
                            } else {
                                doubleViewHolder.detailTextLabel.setText("");
                            }
                        }
                    } else {
                        if (itemRecord.opt("NameSentTo") != null) {
                            doubleViewHolder.detailTextLabel.setText("From: " + itemRecord.optString("NameSentTo"));
                        } else {
                            doubleViewHolder.detailTextLabel.setText("");
                        }
                    }

                    // The value 1 clears the icon with resource 0. Any other value shows the same
                    // drawable, which keeps a recycled cell from showing the icon of another row.
                    switch (showMenuIcons) {
                        case 0: {
                            doubleViewHolder.imageView.setImageResource(R.drawable.todo260);
                            break;
                        }
                        case 1:{
                            doubleViewHolder.imageView.setImageResource(0);
                            break;
                        }
                        case 2: {
                            doubleViewHolder.imageView.setImageResource(R.drawable.todo260);
                            break;
                        }
                        default:{
                            doubleViewHolder.imageView.setImageResource(R.drawable.todo260);
                            break;
                        }
                    }
                }
                return view;
            } else if (inceptionNumber == 2) {
                if (view == null) {
                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    view = inflater.inflate(R.layout.first_table_view_controller_double_line_cell, parent, false);

                    doubleViewHolder = new FirstTableViewCellDoubleStyle();
                    doubleViewHolder.textLabel = (TextView) view.findViewById(R.id.textLabel);
                    doubleViewHolder.imageView = (ImageView) view.findViewById(R.id.imageView);
                    doubleViewHolder.headerLabel = (TextView) view.findViewById(R.id.headerLabel);
                    doubleViewHolder.detailTextLabel = (TextView) view.findViewById(R.id.detailTextLabel);
                    doubleViewHolder.archiveButton = (ImageButton) view.findViewById(R.id.archiveButton);

                    view.setTag(doubleViewHolder);
                } else {
                    doubleViewHolder = (FirstTableViewCellDoubleStyle) view.getTag();
                }

                if (itemRecord != null) {

                    if (editMode) {
                        doubleViewHolder.archiveButton.setVisibility(View.VISIBLE);
                    } else {
                        doubleViewHolder.archiveButton.setVisibility(View.GONE);
                    }

                    doubleViewHolder.archiveButton.setTag(Integer.valueOf(row));

                    doubleViewHolder.archiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mClickListenerArchive != null) {
                                mClickListenerArchive.archiveForm(v);
                            }
                        }
                    });

                    if (itemRecord.opt("ProcessName") != null) {
                        doubleViewHolder.textLabel.setText(itemRecord.optString("ProcessName"));
                    } else {
                        doubleViewHolder.textLabel.setText("Unnamed Service Opportunities Form");
                    }

                    switch (showMenuIcons) {
                        case 0: {
                            doubleViewHolder.imageView.setImageResource(R.drawable.cando260);
                            break;
                        }
                        case 1:{
                            doubleViewHolder.imageView.setImageResource(0);
                            break;
                        }
                        case 2: {
                            doubleViewHolder.imageView.setImageResource(R.drawable.cando260);
                            break;
                        }
                        default:{
                            doubleViewHolder.imageView.setImageResource(R.drawable.cando260);
                            break;
                        }
                    }
                }
                return view;
            } else if (inceptionNumber == 20) {
                if (view == null) {
                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    view = inflater.inflate(R.layout.first_table_view_controller_double_line_cell, parent, false);

                    doubleViewHolder = new FirstTableViewCellDoubleStyle();
                    doubleViewHolder.textLabel = (TextView) view.findViewById(R.id.textLabel);
                    doubleViewHolder.imageView = (ImageView) view.findViewById(R.id.imageView);
                    doubleViewHolder.headerLabel = (TextView) view.findViewById(R.id.headerLabel);
                    doubleViewHolder.detailTextLabel = (TextView) view.findViewById(R.id.detailTextLabel);
                    doubleViewHolder.archiveButton = (ImageButton) view.findViewById(R.id.archiveButton);

                    view.setTag(doubleViewHolder);
                } else {
                    doubleViewHolder = (FirstTableViewCellDoubleStyle) view.getTag();
                }

                if(itemRecord != null) {

                    if (editMode) {
                        doubleViewHolder.archiveButton.setVisibility(View.VISIBLE);
                    } else {
                        doubleViewHolder.archiveButton.setVisibility(View.GONE);
                    }

                    doubleViewHolder.archiveButton.setTag(Integer.valueOf(row));

                    doubleViewHolder.archiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mClickListenerArchive != null) {
                                mClickListenerArchive.archiveForm(view);
                            }
                        }
                    });

                    if (itemRecord.opt("ProcessName") != null) {
                        doubleViewHolder.textLabel.setText(itemRecord.optString("ProcessName"));
                    } else {
                        doubleViewHolder.textLabel.setText("Unnamed Tracking");
                    }

                    Date formDueDate = null;

                    // RouteDate is parsed the same way as DueDate in the inbox branch. A missing
                    // or unparsable value leaves the detail line empty.
                    if (itemRecord.opt("RouteDate") != null) {
                        if (deserializeJsonDateString13(itemRecord.optString("RouteDate")) != null) {
                            formDueDate = deserializeJsonDateString13(itemRecord.optString("RouteDate"));
                        }
                    }

                    if (formDueDate != null) {
                        // Formats in the default locale and time zone. A route time of 15:05
                        // renders its time part as "3:05 PM".
                        String newDateString = new SimpleDateFormat("MM/dd/yy, h:mm a").format(formDueDate);
                        doubleViewHolder.detailTextLabel.setText(newDateString);
                    } else {
                        doubleViewHolder.detailTextLabel.setText("");
                    }

                    switch (showMenuIcons) {
                        case 0: {
                            doubleViewHolder.imageView.setImageResource(R.drawable.tracking260);
                            break;
                        }
                        case 1:{
                            doubleViewHolder.imageView.setImageResource(0);
                            break;
                        }
                        case 2: {
                            doubleViewHolder.imageView.setImageResource(R.drawable.tracking260);
                            break;
                        }
                        default:{
                            doubleViewHolder.imageView.setImageResource(R.drawable.tracking260);
                            break;
                        }
                    }
                }

                return view;

            } else if (inceptionNumber == 5) {
                // These values return null for every row, so no row view is built here for them.
                return null;
            } else if (inceptionNumber == 10 || inceptionNumber == 11 || inceptionNumber == 12 || inceptionNumber == 13) {
                return null;
            } else {
                if (view == null) {
                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    view = inflater.inflate(R.layout.first_table_view_controller_single_line_cell, parent, false);

                    singleViewHolder = new FirstTableViewCellSingleStyle();
                    singleViewHolder.textLabel = (TextView) view.findViewById(R.id.textLabel);
                    singleViewHolder.imageView = (ImageView) view.findViewById(R.id.imageView);
                    singleViewHolder.headerLabel = (TextView) view.findViewById(R.id.headerLabel);
                    // The text size of the inflated layout, in pixels, saved once so later binds
                    // can undo the 13sp override applied for FeatureID 4.
                    singleViewHolder.defaultTextSize = singleViewHolder.textLabel.getTextSize();

                    view.setTag(singleViewHolder);
                } else {
                    singleViewHolder = (FirstTableViewCellSingleStyle) view.getTag();
                }

                // When the record is null, control leaves this block and getView ends by returning
                // null.
                if (itemRecord != null) {
                    // Visibility is reset because a recycled view may come from a row that showed
                    // different parts.
                    singleViewHolder.textLabel.setVisibility(View.VISIBLE);
                    singleViewHolder.imageView.setVisibility(View.VISIBLE);
                    singleViewHolder.headerLabel.setVisibility(View.GONE);

                    // The header text comes from menuHeadersArray at the same row index. An empty
                    // string hides the header.
                    String headerString = menuHeadersArray.optString(row, "");
                    if (headerString.length() > 0) {
                        singleViewHolder.headerLabel.setText(headerString);
                        singleViewHolder.headerLabel.setVisibility(View.VISIBLE);
                        singleViewHolder.headerLabel.setBackgroundColor(darkerColorForColor(colorTheme));
                    } else {
                        singleViewHolder.headerLabel.setVisibility(View.GONE);
                    }

                    if (itemRecord.opt("BlogDesc") != null) {
                        singleViewHolder.textLabel.setText(itemRecord.optString("BlogDesc"));
                    } else {
                        singleViewHolder.textLabel.setText("");
                    }

                    // optDouble gives NaN when BlogID is missing, so the lookup key becomes "NaN"
                    // and usually finds no record. An id of 7 becomes the key "7.0".
                    double blogID = itemRecord.optDouble("BlogID");
                    JSONObject groupFeatureDataDictionary = new JSONObject();
                    JSONObject blogRecord = blogLookupMutableDictionary.optJSONObject(String.valueOf(blogID));
                    if (blogRecord != null && blogRecord.optString("GroupFeatureData") != null) {
                        try {
                            // GroupFeatureData is stored XML-escaped, so it is unescaped before
                            // JSON parsing. For example, {&quot;IconGuid&quot;:...} becomes
                            // {"IconGuid":...}. A parse failure leaves the empty object, so no
                            // IconGuid is found and the icon falls back to the BlogType path.
                            groupFeatureDataDictionary = new JSONObject(stringByUnescapingXML(blogRecord.optString("GroupFeatureData")));
                        } catch (JSONException e) {}
                    }

                    // Clears the old icon and the old load token first. Without this, an
                    // unfinished load started for the earlier row of this recycled view could
                    // still set its image.
                    singleViewHolder.imageView.setImageResource(0);
                    singleViewHolder.imageView.setTag(null);

                    boolean showMenuIconsBool = showMenuIcons != 1;
                    if (showMenuIconsBool) {
                        if (groupFeatureDataDictionary.optString("IconGuid", "").length() > 0) {
                            // The weak reference lets the ImageView be collected while the
                            // background load is still running.
                            final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(singleViewHolder.imageView);
                            // A fresh object per bind serves as the load token. A later bind
                            // replaces the tag, so this load's result is dropped once the view has
                            // moved to another row.
                            final Object iconLoadToken = new Object();
                            singleViewHolder.imageView.setTag(iconLoadToken);
                            // The inner AsyncTask may only capture effectively final locals, so
                            // the object is copied into a final variable.
                            final JSONObject tempGroupFeatureDataDictionary = groupFeatureDataDictionary;
                            new AsyncTask<Void, Void, File>() {
                                @Override
                                protected File doInBackground(Void... params) {
                                    String iconGuidString = tempGroupFeatureDataDictionary.optString("IconGuid");
                                    // Runs off the main thread. A null File means no image was
                                    // obtained, and onPostExecute then shows the placeholder.
                                    return fsgImageLoader.helpMeGetPNGImageWithID(iconGuidString);
                                }

                                @Override
                                protected void onPostExecute(File result) {
                                    super.onPostExecute(result);
                                    if(result != null) {
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inJustDecodeBounds = true;
                                        BitmapFactory.decodeFile(result.getAbsolutePath());
                                        int pictureHeight = options.outHeight;
                                        int pictureWidth = options.outWidth;
                                        String imageType = options.outMimeType;
                                        if(imageViewReference != null) {
                                            ImageView imageView = imageViewReference.get();
                                            // The result is applied only if the view is still
                                            // alive and still holds the token set by this bind.
                                            if(imageView != null && imageView.getTag() == iconLoadToken) {
                                                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                imageView.setImageURI(Uri.parse(result.getPath()));
                                            }
                                        }
                                    } else {
                                        // On a failed load the placeholder replaces the empty
                                        // icon, under the same token check.
                                        if(imageViewReference.get() != null && imageViewReference.get().getTag() == iconLoadToken) {
                                            imageViewReference.get().setImageResource(R.drawable.placeholder);
                                        }
                                    }
                                }
                            }.execute();
                        } else {
                            // Without a blog record the type is 0, which falls to the default case
                            // of the switch and leaves no icon.
                            int blogType = blogRecord != null ? blogRecord.optInt("BlogType") : 0;
                            // Types below 24, and 30 through 36, take a bundled drawable from the
                            // switch below. Other types of 24 and above go through the IconGuid
                            // branch instead.
                            if (blogType >= 24 && blogType != 30 && blogType != 31 && blogType != 32 && blogType != 33
                                    && blogType != 34 && blogType != 35 && blogType != 36) {
                                if (groupFeatureDataDictionary.optString("IconGuid").length() > 0) {
                                    final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(singleViewHolder.imageView);
                                    final JSONObject tempGroupFeatureDataDictionary = groupFeatureDataDictionary;
                                    new AsyncTask<Void, Void, File>() {
                                        @Override
                                        protected File doInBackground(Void... params) {
                                            String iconGuidString = tempGroupFeatureDataDictionary.optString("IconGuid");
                                            return fsgImageLoader.helpMeGetPNGImageWithID(iconGuidString);
                                        }

                                        @Override
                                        protected void onPostExecute(File result) {
                                            super.onPostExecute(result);
                                            if(result != null) {
                                                BitmapFactory.Options options = new BitmapFactory.Options();
                                                options.inJustDecodeBounds = true;
                                                BitmapFactory.decodeFile(result.getAbsolutePath());
                                                int pictureHeight = options.outHeight;
                                                int pictureWidth = options.outWidth;
                                                String imageType = options.outMimeType;
                                                if(imageViewReference.get() != null) {
                                                    ImageView imageView = imageViewReference.get();
                                                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                    if(imageView != null) {
                                                        imageView.setImageURI(Uri.parse(result.getPath()));
                                                    }
                                                }
                                            } else {
                                                if(imageViewReference.get() != null) {
                                                    imageViewReference.get().setImageResource(R.drawable.placeholder);
                                                }
                                            }
                                        }
                                    }.execute();
                                } else {
                                    // Leaves the ImageView empty, matching the cleared state set
                                    // before the branch.
                                    singleViewHolder.imageView.setImageResource(0);
                                }
                            } else {
                                // Numbers without a case (10–14, 18–20, and 0 or below) reach the
                                // default case and clear the icon.
                                switch (blogType) {
                                    case 1:{
                                        singleViewHolder.imageView.setImageResource(R.drawable.latestinfo260);
                                        break;
                                    }
                                    case 2:{
                                        singleViewHolder.imageView.setImageResource(R.drawable.principalthoughtoftheweek260);
                                        break;
                                    }
                                    case 3:{
                                        singleViewHolder.imageView.setImageResource(R.drawable.connectsocial260);
                                        break;
                                    }
                                    case 4:{
                                        singleViewHolder.imageView.setImageResource(R.drawable.oursupporters260);
                                        break;
                                    }
                                    case 5:{
                                        singleViewHolder.imageView.setImageResource(R.drawable.prayerchaincoloroption260);
                                        break;
                                    }
                                    case 6:{
                                        singleViewHolder.imageView.setImageResource(R.drawable.blog260);
                                        break;
                                    }
                                    case 7:{
                                        singleViewHolder.imageView.setImageResource(R.drawable.churchvideolibrary260);
                                        break;
                                    }
                                    case 8:{
                                        singleViewHolder.imageView.setImageResource(R.drawable.videolibrary260);
                                        break;
                                    }
                                    case 9:{
                                        singleViewHolder.imageView.setImageResource(R.drawable.prayersanddevotions260);
                                        break;
                                    }
                                    case 15:{
                                        singleViewHolder.imageView.setImageResource(R.drawable.calendar260);
                                        break;
                                    }
                                    case 16:{
                                        singleViewHolder.imageView.setImageResource(R.drawable.pastorthoughtoftheweek260);
                                        break;
                                    }
                                    case 17:{
                                        singleViewHolder.imageView.setImageResource(R.drawable.pastorthoughtoftheweek260);
                                        break;
                                    }
                                    case 21:{
                                        singleViewHolder.imageView.setImageResource(R.drawable.contactstaff260);
                                        break;
                                    }
                                    case 22:{
                                        singleViewHolder.imageView.setImageResource(R.drawable.ourschool260);
                                        break;
                                    }
                                    case 23:{
                                        singleViewHolder.imageView.setImageResource(R.drawable.ourchurch260);
                                        break;
                                    }
                                    case 30:{
                                        singleViewHolder.imageView.setImageResource(R.drawable.facebook);
                                        break;
                                    }
                                    case 31:{
                                        singleViewHolder.imageView.setImageResource(R.drawable.twitter);
                                        break;
                                    }
                                    case 32:{
                                        singleViewHolder.imageView.setImageResource(R.drawable.pinterest);
                                        break;
                                    }
                                    case 33:{
                                        singleViewHolder.imageView.setImageResource(R.drawable.instagram);
                                        break;
                                    }
                                    case 34:{
                                        singleViewHolder.imageView.setImageResource(R.drawable.youtube);
                                        break;
                                    }
                                    case 35:{
                                        singleViewHolder.imageView.setImageResource(R.drawable.volunteerneeds);
                                        break;
                                    }
                                    case 36:{
                                        singleViewHolder.imageView.setImageResource(R.drawable.upcomingfunerals);
                                        break;
                                    }
                                    default:{
                                        singleViewHolder.imageView.setImageResource(0);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    return view;
                }
            }

        } else {
            // The menu-definition mode always uses the one-line layout, in line with view type 0
            // from getItemViewType.
            if (view == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                view = inflater.inflate(R.layout.first_table_view_controller_single_line_cell, parent, false);

                singleViewHolder = new FirstTableViewCellSingleStyle();
                singleViewHolder.textLabel = (TextView) view.findViewById(R.id.textLabel);
                singleViewHolder.imageView = (ImageView) view.findViewById(R.id.imageView);
                singleViewHolder.headerLabel = (TextView) view.findViewById(R.id.headerLabel);
                singleViewHolder.defaultTextSize = singleViewHolder.textLabel.getTextSize();

                view.setTag(singleViewHolder);
            } else {
                singleViewHolder = (FirstTableViewCellSingleStyle) view.getTag();
            }

            if (itemRecord != null) {
                // optString gives "" when ObjectType is missing, so such a record matches neither
                // "Section" nor "Row".
                String obj = itemRecord.optString("ObjectType");

                // A section entry shows only the header label, tinted with the darker theme
                // colour, and hides the text and the icon.
                if (obj.equals("Section")) {
                    singleViewHolder.textLabel.setVisibility(View.GONE);
                    singleViewHolder.imageView.setVisibility(View.GONE);
                    singleViewHolder.headerLabel.setVisibility(View.VISIBLE);
                    singleViewHolder.headerLabel.setBackgroundColor(darkerColorForColor(colorTheme));
                    singleViewHolder.headerLabel.setText(itemRecord.optString("SectionName"));
                } else if (obj.equals("Row")) {
                    singleViewHolder.textLabel.setVisibility(View.VISIBLE);
                    singleViewHolder.imageView.setVisibility(View.VISIBLE);
                    singleViewHolder.headerLabel.setVisibility(View.GONE);
                    // Each "Row" entry must carry a Details object. Without one, optJSONObject
                    // returns null and the next calls on it throw.
                    menuItemDefinitionJSONDictionary = itemRecord.optJSONObject("Details");
                    singleViewHolder.headerLabel.setBackgroundColor(lighterColorForColor(colorTheme));
                    singleViewHolder.textLabel.setText(menuItemDefinitionJSONDictionary.optString("Description"));
                    // Restores the saved pixel size on every bind. setTextSize(13f) for FeatureID
                    // 4 uses sp units, and a recycled view would otherwise keep 13sp on other
                    // rows.
                    singleViewHolder.textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, singleViewHolder.defaultTextSize);
                    // Resets the icon and the token before choosing a new icon, for the same
                    // reason as in the blog branch.
                    singleViewHolder.imageView.setImageResource(0);
                    singleViewHolder.imageView.setTag(null);
                    JSONObject tempGroupFeatureDataDictionary = new JSONObject();
                    // Unlike the blog branch, this GroupFeatureData is parsed as is, with no XML
                    // unescaping. A parse failure leaves the empty object.
                    if (menuItemDefinitionJSONDictionary.optString("GroupFeatureData") != null) {
                        try {
                            tempGroupFeatureDataDictionary = new JSONObject(menuItemDefinitionJSONDictionary.optString("GroupFeatureData"));
                        } catch (JSONException e) {}
                    }

                    boolean showMenuIconsBool = showMenuIcons != 1;
                    if (showMenuIconsBool) {
                        if (tempGroupFeatureDataDictionary.optString("IconGuid") != null
                                && tempGroupFeatureDataDictionary.optString("IconGuid").length() > 0) {
                            // The placeholder shows while the download runs and stays if the load
                            // fails or yields no file.
                            singleViewHolder.imageView.setImageResource(R.drawable.placeholder);
                            final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(singleViewHolder.imageView);
                            final Object iconLoadToken = new Object();
                            singleViewHolder.imageView.setTag(iconLoadToken);
                            final JSONObject tempGroupFeatureDataMutableDictionary = tempGroupFeatureDataDictionary;
                            new AsyncTask<Void, Void, File>() {
                                @Override
                                protected File doInBackground(Void... params) {
                                    String iconGuidString = tempGroupFeatureDataMutableDictionary.optString("IconGuid");
                                    return fsgImageLoader.helpMeGetPNGImageWithID(iconGuidString);
                                }

                                @Override
                                protected void onPostExecute(File result) {
                                    super.onPostExecute(result);
                                    if(result != null) {
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inJustDecodeBounds = true;
                                        BitmapFactory.decodeFile(result.getAbsolutePath());
                                        int pictureHeight = options.outHeight;
                                        int pictureWidth = options.outWidth;
                                        String imageType = options.outMimeType;
                                        // The token check drops the result when this recycled view
                                        // has since been bound to another row.
                                        if(imageViewReference.get() != null && imageViewReference.get().getTag() == iconLoadToken) {
                                            ImageView imageView = imageViewReference.get();
                                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                            if(imageView != null) {
                                                imageView.setImageURI(Uri.parse(result.getPath()));
                                            }
                                        }

                                    } else {
                                        if(imageViewReference.get() != null && imageViewReference.get().getTag() == iconLoadToken) {
                                            imageViewReference.get().setImageResource(R.drawable.placeholder);
                                        }
                                    }
                                }
                            }.execute();

                        } else {
                            // With no IconGuid, FeatureID selects a bundled drawable. A missing
                            // FeatureID gives 0 and reaches the default case, which leaves the
                            // icon cleared.
                            int featureID = menuItemDefinitionJSONDictionary.optInt("FeatureID");
                            switch (featureID) {
                                case 1:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.todo260);
                                    // FeatureID 1 also replaces the Description text with a fixed
                                    // label.
                                    singleViewHolder.textLabel.setText("Forms Inbox");
                                    break;
                                }
                                case 2:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.cando260);
                                    break;
                                }
                                case 22:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.ourschool260);
                                    break;
                                }
                                case 23:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.ourchurch260);
                                    break;
                                }
                                case 3:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.latestinfo260);
                                    break;
                                }
                                case 4:{
                                    singleViewHolder.textLabel.setTextSize(13f);
                                    singleViewHolder.imageView.setImageResource(R.drawable.principalthoughtoftheweek260);
                                    break;
                                }
                                case 5:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.processcatalog260);
                                    break;
                                }
                                case 6:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.calendar260);
                                    break;
                                }
                                case 7:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.connectsocial260);
                                    break;
                                }
                                case 8:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.oursupporters260);
                                    break;
                                }
                                case 9:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.contactstaff260);
                                    break;
                                }
                                case 10:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.internalprocesses260);
                                    break;
                                }
                                case 11:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.profile260);
                                    break;
                                }
                                case 12:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.accountsettings260);
                                    break;
                                }
                                case 13:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.logout260);
                                    break;
                                }
                                case 14:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.blog260);
                                    break;
                                }
                                case 15:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.prayerchaincoloroption260);
                                    break;
                                }
                                case 16:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.prayersanddevotions260);
                                    break;
                                }
                                case 17:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.churchvideolibrary260);
                                    break;
                                }
                                case 18:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.videolibrary260);
                                    break;
                                }
                                case 19:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.pastorthoughtoftheweek260);
                                    break;
                                }
                                case 20:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.tracking260);
                                    break;
                                }
                                case 30:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.facebook);
                                    break;
                                }
                                case 31:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.twitter);
                                    break;
                                }
                                case 32:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.pinterest);
                                    break;
                                }
                                case 33:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.instagram);
                                    break;
                                }
                                case 34:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.youtube);
                                    break;
                                }
                                case 35:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.volunteerneeds);
                                    break;
                                }
                                case 36:{
                                    singleViewHolder.imageView.setImageResource(R.drawable.upcomingfunerals);
                                    break;
                                }
                                default:{
                                    //do nothing;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // An ObjectType other than "Section" or "Row" returns the view untouched, so a
                    // recycled view keeps whatever content and visibility it had.
                    return view;
                }
                return view;
            } else {
                // A null record, for example an index past the end of the array, returns null
                // instead of a view.
                return null;
            }
        }
        // Reached by the one-line item branch when its record is null.
        return null;
    }

    /**
     * Holder for the two-line cell, built once at inflate time and kept in the row view's tag.
     */
    static class FirstTableViewCellDoubleStyle {
        TextView textLabel;
        ImageView imageView;
        TextView headerLabel;
        TextView detailTextLabel;
        ImageButton archiveButton;
    }

    /**
     * Holder for the one-line cell, used both by the menu-definition mode and by the item branch
     * for values other than those listed.
     */
    static class FirstTableViewCellSingleStyle {
        TextView textLabel;
        ImageView imageView;
        TextView headerLabel;
        float defaultTextSize;
    }
    

    /**
     * Reads exactly the 13 characters after the first "(" as milliseconds since the epoch, and
     * ignores anything after them. For example, "(1234567890123)" gives Date(1234567890123). A
     * string with no "(" or fewer than 13 characters after it returns null. The 13 characters must
     * all be digits, because Long.valueOf throws NumberFormatException otherwise.
     */
    public  Date deserializeJsonDateString13(String jsonDateString){
        int openParen = jsonDateString.indexOf("(")+1;
        // no parenthesised millisecond value to read
        if (openParen == 0 || jsonDateString.length() < openParen + 13) {
            return null;
        }
        long totalMilliseconds = Long.valueOf(jsonDateString.substring(openParen,openParen+13));
        Date newDate = new Date(totalMilliseconds);

        return newDate;
    }

    public  Date deserializeJsonDateString10(String jsonDateString) {
        // Left-pads to 10 characters and keeps a leading minus first. "12345" becomes
        // "0000012345", and "-5" grows one zero at a time to "-000000005".
        while(jsonDateString.length() < 10) {
            if (jsonDateString.startsWith("-")) {
                String minusSign = "-";
                String afterMinusSign = jsonDateString.substring(1);
                jsonDateString = minusSign + '0' + afterMinusSign;
            } else {
                jsonDateString = "0" + jsonDateString;
            }
        }

        // Only the first 10 characters count as seconds, so "1234567890123" is read as 1234567890
        // seconds. Integer.parseInt throws for values above 2147483647 and for any non-digit
        // characters.
        long totalSeconds = Integer.parseInt(jsonDateString.substring(0, 10));

        // totalSeconds is a long, so the multiplication by 1000 is done in long arithmetic. 12345
        // seconds becomes Date(12345000).
        Date newDate = new Date(totalSeconds*1000);

        return newDate;
    }

    /**
     * Replaces only the five named entities. Numeric references such as "&#39;" pass through
     * unchanged, and a string with none of them is returned with the same content.
     */
    public String stringByUnescapingXML(String XMLstring) {
        // &amp; is replaced last, so an escaped entity is unescaped once: "&amp;lt;" becomes
        // "&lt;". Changing the order changes that result.
        String unescaped = XMLstring.replace("&quot;", "\"");
        unescaped = unescaped.replace("&apos;", "'");
        unescaped = unescaped.replace("&lt;", "<");
        unescaped = unescaped.replace("&gt;", ">");
        unescaped = unescaped.replace("&amp;","&");

        return unescaped;
    }
}
