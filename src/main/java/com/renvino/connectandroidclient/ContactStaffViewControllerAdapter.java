/*
 * Binds a JSONArray of post objects to staff-contact rows in a list: each row shows a summary
 * title, article text, a name rebuilt from the post title, a contact button carrying the post ID,
 * and a photo fetched in the background. getView parses each row's PostContent string as a nested
 * JSON object. It reuses rows through a holder kept in the view tag, and starts an AsyncTask for
 * each row that has images. A fresh token object placed on the ImageView lets a late result for a
 * recycled row be dropped. The remaining public helpers parse date strings and split "Last, First"
 * names.
 */
package com.renvino.connectandroidclient;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvino.connectandroidclient.FSG.FSGImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactStaffViewControllerAdapter extends BaseAdapter {
    private Context context;
    /**
     * Each element is read as a JSONObject with PostID, PostType, Images, PostDate, PostContent
     * and PostTitle keys; getCount calls length() on it directly, so it must be set before the
     * list asks for rows.
     */
    private JSONArray blogObjectsMutableArray;

    /**
     * Only swaps the reference; rows already on screen keep their old content until the list asks
     * for views again.
     */
    public void setBlogObjectsMutableArray(JSONArray blogObjectsMutableArray){
        this.blogObjectsMutableArray = blogObjectsMutableArray;
    }

    public void setFsgImageLoader(FSGImageLoader fsgImageLoader){
        this.fsgImageLoader = fsgImageLoader;
    }

    private FSGImageLoader fsgImageLoader;
    /**
     * May be null; the click handler checks it before forwarding each press.
     */
    private ContactStaffViewController.BtnClickListener mClickListener;



    /**
     * The context must be an Activity, because getView casts it to Activity to reach its layout
     * inflater.
     */
    public ContactStaffViewControllerAdapter(Context context, JSONArray blogObjectsMutableArray, FSGImageLoader fsgImageLoader, ContactStaffViewController.BtnClickListener listener){

        this.context = context;
        this.blogObjectsMutableArray = blogObjectsMutableArray;
        this.fsgImageLoader = fsgImageLoader;
        mClickListener = listener;
    }


    @Override
    public int getCount() {
        return blogObjectsMutableArray.length();
    }

    @Override
    public Object getItem(int position) {
        // opt returns null for an index outside the array instead of throwing.
        return blogObjectsMutableArray.opt(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // With one view type, any recycled row view can be rebound to any position.
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int layoutIdentifier;
        ContactStaffStyle1 contactStaffStyle1;
        JSONObject rowView = null;

        // The element must be a JSONObject, or this cast throws ClassCastException.
        rowView = (JSONObject)blogObjectsMutableArray.opt(position);
        // A missing PostID becomes 0, and that value is what the contact button carries as its
        // tag.
        int aID = rowView.optInt("PostID", 0);
        int postType = rowView.optInt("PostType");
        // Images must be a JSONArray or absent; absence gives null, which selects the
        // placeholder-only branch below.
        JSONArray imageConnected = (JSONArray)rowView.opt("Images");
        String dateString = rowView.optString("PostDate","");
        String postContent = rowView.optString("PostContent","");
        JSONObject postContentJSON = new JSONObject();
        try {
            // PostContent is itself a JSON object stored as a string; if it fails to parse (for
            // example the "" default), the empty object from above stays, so the title is cleared
            // and the article text becomes "".
            postContentJSON = new JSONObject(postContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both branches pick the same layout, matching the single view type.
        if(convertView == null) {
            layoutIdentifier = R.layout.contact_staff_style1;
        } else{
            layoutIdentifier = R.layout.contact_staff_style1;
        }

        if(convertView == null) {
            // attachToRoot is false, so the list attaches the row itself, while the parent still
            // supplies layout params; the holder caches the child lookups so rebinding skips
            // findViewById.
            convertView = ((Activity)context).getLayoutInflater().inflate(layoutIdentifier, parent, false);
            contactStaffStyle1 = new ContactStaffStyle1();
            contactStaffStyle1.aView = (LinearLayout)convertView.findViewById(R.id.aView);
            contactStaffStyle1.aNameLabel = (TextView)convertView.findViewById(R.id.aNameLabel);
            contactStaffStyle1.aImageView = (ImageView)convertView.findViewById(R.id.aImageView);
            contactStaffStyle1.aTitleLabel = (TextView)convertView.findViewById(R.id.aTitleLabel);
            contactStaffStyle1.aDescriptionTextView = (TextView)convertView.findViewById(R.id.aDescriptionLabel);
            contactStaffStyle1.aContactButton = (Button)convertView.findViewById(R.id.aContactButton);

            convertView.setTag(contactStaffStyle1);

        } else {
            // A recycled view carries the holder created when it was first inflated.
            contactStaffStyle1 = (ContactStaffStyle1)convertView.getTag();
        }
        //Layout
        if (rowView != null) {


            //Setup
            try {
                    // A missing PostSummary throws, and the label is then cleared.
                    contactStaffStyle1.aTitleLabel.setText(postContentJSON.getString("PostSummary"));

            } catch (JSONException e) {
                contactStaffStyle1.aTitleLabel.setText("");
            }

            // The Integer post ID rides on the button, so the listener can read it from the View
            // it receives.
            contactStaffStyle1.aContactButton.setTag(Integer.valueOf(aID));
            // A new listener is set on every bind and replaces the one from the row's previous
            // position.
            contactStaffStyle1.aContactButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    if(mClickListener !=null) {
                        mClickListener.selectStaffMemberButtonPressed(v);
                    }
                }
            });


            //Protect the content area and any fillers with myJSON.optString

            contactStaffStyle1.aDescriptionTextView.setText(postContentJSON.optString("PostArticle",""));

            //Names are set as PostTitle as:  LastName, MiddleName FirstName
            contactStaffStyle1.aNameLabel.setText(getFirstNameWithFullName(rowView.optString("PostTitle","")+" "+getLastNameWithFullName(rowView.optString("PostTitle",""))));

            if (imageConnected != null && imageConnected.length() > 0) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, decodeResource only fills outHeight, outWidth and
                // outMimeType and allocates no pixels.
                options.inJustDecodeBounds=true;
                BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder, options);
                int imageHeight = options.outHeight;
                int imageWidth = options.outWidth;
                String imageType = options.outMimeType;
                contactStaffStyle1.aImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The placeholder replaces any photo left over from the recycled row while the
                // fetch runs.
                contactStaffStyle1.aImageView.setImageResource(R.drawable.placeholder);

                // The weak reference keeps the pending task from holding the ImageView alive after
                // its row is gone.
                final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(contactStaffStyle1.aImageView);
                final Object fetchToken = new Object();
                // Each bind stores a new token, so a task started for an earlier position sees a
                // different tag and discards its result.
                contactStaffStyle1.aImageView.setTag(fetchToken);

                // doInBackground runs off the main thread; onPostExecute runs on the UI thread,
                // where touching the views is allowed.
                new AsyncTask<Void, Void, File>(){
                    @Override
                    protected File doInBackground(Void... params) {
                        String imageID = "";
                        // Only the first entry of Images is used, and its ImageID must be a
                        // String.
                        JSONObject imageObject = (JSONObject)imageConnected.opt(0);
                        imageID = (String)imageObject.opt("ImageID");

                        // A null File is treated in onPostExecute as "no image" and shows the
                        // silhouette.
                        return fsgImageLoader.helpMeGetImageWithID(imageID);

                    }

                    @Override
                    protected void onPostExecute(File result) {
                        super.onPostExecute(result);
                        ImageView currentView = imageViewReference.get();
                        // Reference identity is compared, so only the token from this exact bind
                        // passes.
                        if (currentView == null || currentView.getTag() != fetchToken) {
                            return;
                        }
                        if (result != null) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds=true;
                            BitmapFactory.decodeFile(result.getAbsolutePath());

                            int imageHeight = options.outHeight;
                            int imageWidth = options.outWidth;
                            String imageType = options.outMimeType;
                            if (imageViewReference != null) {
                                ImageView imageView = imageViewReference.get();

                                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fadein);
                                imageView.startAnimation(fadeIn);
                                // The file path is parsed as a Uri and the ImageView loads it,
                                // after the fade-in animation has started.
                                imageView.setImageURI(Uri.parse(result.getPath()));

                            }

                        } else {
                            ImageView imageView = imageViewReference.get(); //your image view
                            //Change image to placeholder here if there is no image
                            Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fadein);
                            imageView.startAnimation(fadeIn);
                            // The silhouette marks a row whose image lookup returned nothing, as
                            // distinct from the placeholder shown while loading.
                            imageView.setImageResource(R.drawable.silhouette);
                        }

                    }
                }.execute();


            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds=true;
                BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder, options);
                int imageHeight = options.outHeight;
                int imageWidth = options.outWidth;
                String imageType = options.outMimeType;
                contactStaffStyle1.aImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                contactStaffStyle1.aImageView.setImageResource(R.drawable.placeholder);
                // Clearing the tag makes any task still pending for this recycled view fail the
                // token check and leave the placeholder alone.
                contactStaffStyle1.aImageView.setTag(null);


            }

        }


        return convertView;
    }

    /**
     * Returns 1 only on a phone layout when the image aspect ratio is within 30% of the display
     * ratio; the tablet branch always returns 0. Example: display 1080x1920 gives 0.5625, image
     * 600x1000 gives 0.6, |(0.5625-0.6)/0.5625| ≈ 0.067 < 0.3, so 1.
     */
    public int imageRatioTestingWithImageView(Integer displayWidth, Integer displayHeight, BitmapFactory.Options options){
        int result = 0;

        Float differenceRatio;
        Float expectedRatio;
        Float actualRatio = 1.0F;
        Integer imageHeight = (Integer)options.outHeight;
        Integer imageWidth = (Integer)options.outWidth;

        try{
            // Float division by a zero height gives Infinity or NaN instead of throwing; the
            // resulting ratio then fails the < 0.3 test, so the method returns 0.
            expectedRatio = displayWidth.floatValue()/displayHeight.floatValue();
        } catch (ArithmeticException e) {
            expectedRatio = actualRatio;
        }
        try{
            actualRatio = imageWidth.floatValue()/imageHeight.floatValue();
        } catch (ArithmeticException e) {

        }
        differenceRatio = (expectedRatio-actualRatio)/expectedRatio;

        //This returns the absolute differenceRatio
        differenceRatio = Math.abs(differenceRatio);


        // R.bool.phone_view comes from resources, so the branch taken depends on the device
        // configuration.
        if(context.getResources().getBoolean(R.bool.phone_view)){
            //Phone View
            if(differenceRatio < 0.3){
                result = 1;
            }
        } else {
            //Tablet View
        }

        return result;
    }

    public JSONObject jsonStringToDictionary(String jsonString){
        // On a parse failure the empty object is returned in place of null.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    //Date Time Formatter
    public Date deserializeJsonDateString13(String aString) {
        // Takes the 13 characters after the first "(" as epoch milliseconds, so "x(1234567890123)"
        // reads 1234567890123. Without a "(" the start is 0; fewer than 13 characters after the
        // start throws StringIndexOutOfBoundsException.
        int startingPosition = aString.indexOf("(")+1;
        int endingPosition = startingPosition+13;

        long dateLong = Long.parseLong(aString.substring(startingPosition,endingPosition));
        java.util.Date t = new Date(dateLong);
        return t;
    }
    public Date deserializeJsonDateString10(String aString) {
        // Left-pads to 10 characters and keeps a leading minus in front: "12345" becomes
        // "0000012345" and "-5" becomes "-000000005". Only the first 10 characters count as
        // seconds, so "1234567890123" reads 1234567890.
        int minLength = 10;
        String dateStringTen = aString;
        if (aString.length() < 10) {
            while (dateStringTen.length() < minLength) {
                if (dateStringTen.startsWith("-")) {
                    dateStringTen = "-"+"0"+dateStringTen.substring(1);
                } else {
                    dateStringTen = "0"+dateStringTen;
                }
            }
        }
        String dateMilli = dateStringTen.substring(0,10);
        // Integer.parseInt limits the seconds to int range; the multiply happens in long, so ×1000
        // does not overflow.
        long dateLong = (Integer.parseInt(dateMilli));
        java.util.Date t = new Date(dateLong*1000);
        return t;
    }

    //FullNames

    public String getFullNameWithFirstNam(String contactLastName, String contactFirstName){
        // Produces "First Last" with a space, unlike the comma form that the split helpers read.
        String fullName = contactFirstName+" "+contactLastName;
        return fullName;
    }

    /**
     * Returns the trimmed text after the first comma, or "" when there is no comma. getView passes
     * PostTitle plus " " plus the last name, so "Last, First" becomes "Last, First Last" and
     * yields "First Last"; any further comma-separated part is dropped.
     */
    public String getFirstNameWithFullName(String aFullName){
        String firstName = "";
        List<String> myList = Arrays.asList(aFullName.split(","));

        if(myList.size() > 1){
            firstName = stringByTrimmingLeadingWhitespaceFromString(myList.get(1));
        }
        return firstName;
    }

    public String stringByTrimmingLeadingWhitespaceFromString(String aString){
        // trim removes whitespace at both ends, not only the leading side.
        String newString = aString.trim();
        return newString;
    }
    /**
     * Returns the text before the first comma, untrimmed. "" splits to one empty part, while ","
     * splits to none, so the size check is what returns "" in that case.
     */
    public String getLastNameWithFullName(String aFullName){
        String firstName = "";
        List<String> myList = Arrays.asList(aFullName.split(","));
        if(myList.size() > 0){
            firstName = myList.get(0);
        }
        return firstName;
    }

    /**
     * Holder for the six child views looked up once per inflated row and stored in the row's tag.
     */
    static class ContactStaffStyle1 {
        LinearLayout aView;
        ImageView aImageView;
        TextView aNameLabel;
        TextView aTitleLabel;
        TextView aDescriptionTextView;
        Button aContactButton;

    }
}
