/*
 * Starts and hosts the post editing screens. onCreate builds a JSON post dictionary from the
 * launch Intent, rewrites any image list into a PostPictureArray, and shows the first fragment in
 * containerView. Later navigation goes through leftButtonOption, which points backButton at one of
 * the back methods; each of those methods serializes the dictionary it is given into a new
 * fragment's arguments. postEditorDictionary is filled in onCreate and read in onStart, and the
 * activity lifecycle runs onCreate first. The remaining methods are string and image-ratio
 * helpers.
 */
package com.renvino.connectandroidclient.PostDesigners;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvino.connectandroidclient.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the post editor flow: one fragment at a time in containerView. It starts on
 * EditOrDeletePostViewController, or on AnyPostDesignerViewController when started without a
 * "PostDictionary" extra (a new post), and the back handlers below swap fragments. Each fragment gets
 * the post as a JSON string under the "PostDictionary" argument.
 */
public class PostEditorStartViewController extends FragmentActivity {

    FrameLayout containerView;

    Toolbar postDesignerStartToolbar;
    TextView headerBarButtonItem;
    Button backButton;

    /**
     * Shared post state: filled once in onCreate from the Intent and read again in onStart for the
     * toolbar color.
     */
    JSONObject postEditorDictionary;

    /**
     * Must run after setContentView, since every findViewById here looks up a view in that layout.
     */
    private  void initViews(){
        containerView = findViewById(R.id.containerView);
        postDesignerStartToolbar = findViewById(R.id.postDesignerStartToolbar);
        headerBarButtonItem = findViewById(R.id.headerBarButtonItem);
        backButton = findViewById(R.id.backButton);
        postEditorDictionary = new JSONObject();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The platform calls this only for configuration changes the activity handles itself; the
        // portrait lock is requested again here the same way as in onCreate.
        boolean portraitOnly = getResources().getBoolean(R.bool.portrait_only);

        if (portraitOnly == true) {

            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){

        }
        else {

        }

    }

    /**
     * Replaces whatever fragment is in containerView with a new AnyPostDesignerViewController that
     * gets dict as a JSON string. commitAllowingStateLoss lets the swap run even after the
     * activity state is saved, at the cost that the swap can be lost on restore.
     */
    public void backToSocialConnectPostDesignerViewController(final JSONObject dict){

        AnyPostDesignerViewController anyPostDesignerVC = new AnyPostDesignerViewController();

        Bundle args = new Bundle();
        args.putString("PostDictionary", dict.toString());

        anyPostDesignerVC.setArguments(args);

        FragmentManager fragManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragManager.beginTransaction();
        transaction.replace(R.id.containerView, anyPostDesignerVC).commitAllowingStateLoss();

    }

    /**
     * Same steps as backToSocialConnectPostDesignerViewController; both build the same fragment
     * type.
     */
    public void backToPrayerChainPostDesignerViewController(final JSONObject dict){
        AnyPostDesignerViewController anyPostDesignerVC = new AnyPostDesignerViewController();

        Bundle args = new Bundle();
        args.putString("PostDictionary", dict.toString());

        anyPostDesignerVC.setArguments(args);

        FragmentManager fragManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragManager.beginTransaction();
        transaction.replace(R.id.containerView, anyPostDesignerVC).commitAllowingStateLoss();
    }

    /**
     * Shows a new EditOrDeletePostViewController with dict as its argument; no back-stack entry is
     * added, so the fragment back stack does not undo this swap.
     */
    public void backToEditOrDeletePostViewController(final JSONObject dict){
        EditOrDeletePostViewController editOrDeletePostVC = new EditOrDeletePostViewController();

        Bundle args = new Bundle();
        args.putString("PostDictionary", dict.toString());

        editOrDeletePostVC.setArguments(args);

        FragmentManager fragManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragManager.beginTransaction();
        transaction.replace(R.id.containerView, editOrDeletePostVC).commitAllowingStateLoss();

    }

    /**
     * Sets backButton's label, visibility and target for the given option; the listener captures
     * postDictionary as it is at call time. Options 2 and 3 lead to the edit screen, and 4 and 5
     * to the designer.
     */
    public void leftButtonOption(final int option, final JSONObject postDictionary){

        switch (option)
        {
            // Option 1 hides the button and gives it a listener that does nothing.
            case 1:

                backButton.setText("Close");
                backButton.setVisibility(View.INVISIBLE);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                break;
            case 2:
                backButton.setText("Back");
                backButton.setVisibility(View.VISIBLE);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backToEditOrDeletePostViewController(postDictionary);
                    }
                });
                break;
            case 3:
                backButton.setText("Back");
                backButton.setVisibility(View.VISIBLE);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backToEditOrDeletePostViewController(postDictionary);
                    }
                });
                break;
            case 4:

                backButton.setText("Back");
                backButton.setVisibility(View.VISIBLE);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backToSocialConnectPostDesignerViewController(postDictionary);
                    }
                });
                break;
            case 5:
                backButton.setText("Back");
                backButton.setVisibility(View.VISIBLE);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backToPrayerChainPostDesignerViewController(postDictionary);
                    }
                });
                break;
            // Any other option leaves the button exactly as it was.
            default:
                break;

        }

    }

    public void rightButtonOption(final int option){

    }

    /**
     * Takes a View so it can serve as a click handler; it ends the whole activity along with its
     * fragment.
     */
    public void closeButtonPressed(View sender){

        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        boolean portraitOnly = getResources().getBoolean(R.bool.portrait_only);

        if (portraitOnly == true) {

            // The portrait lock is skipped only when the device runs API level 26 exactly.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.post__editor_start_view_controller);


        // Taps outside the window do not finish the activity.
        this.setFinishOnTouchOutside(false);

        if (portraitOnly == true){
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        else
        {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // initViews resets postEditorDictionary to an empty object, so it has to run before the
        // Intent is read.
        initViews();

        Intent launchIntent = getIntent();

        // On a parse failure the empty object from initViews is kept. Without the extra (a blog's
        // create button) the designer extras make up the dictionary.
        boolean isDesigner = launchIntent.getStringExtra("PostDictionary") == null;
        try{
            if (isDesigner) {
                postEditorDictionary.put("TokenID", launchIntent.getStringExtra("TokenID"));
                // Missing extras default to 0; BlogID is stored as a double.
                postEditorDictionary.put("BlogID", launchIntent.getDoubleExtra("BlogID", 0));
                postEditorDictionary.put("ColorTheme", launchIntent.getIntExtra("ColorTheme", 0));
                postEditorDictionary.put("BlogTitle", launchIntent.getStringExtra("BlogTitle"));
                postEditorDictionary.put("BlogType", launchIntent.getIntExtra("BlogType", 0));
            } else {
                postEditorDictionary = new JSONObject(launchIntent.getStringExtra("PostDictionary"));
            }
        } catch (JSONException e) {

        }

        JSONArray ar = new JSONArray();

        // "Images" holds a JSON array as a string. Each element becomes an object with ImageGuid
        // (from ImageID), PostImageID, and ImageStatus 2. For example,
        // '[{"ImageID":"a","PostImageID":"b"}]' gives
        // '[{"ImageGuid":"a","PostImageID":"b","ImageStatus":2}]'.
        if ((postEditorDictionary.optString("Images", "")).length() > 0){
            JSONArray imagesArray = new JSONArray();

            try{
                imagesArray = new JSONArray(postEditorDictionary.optString("Images", ""));
            }catch (final JSONException e){

            }

            // If the string does not parse, imagesArray stays empty and the loop does not run.
            for (int i = 0; imagesArray.length() > i; i++){
                JSONObject res = new JSONObject();
                JSONObject dict = imagesArray.optJSONObject(i);
                JSONObject postPicDict = new JSONObject();

                // Keys with empty or missing values are left out of the picture object.
                if ((dict.optString("ImageID", "")).length() > 0){
                    try{
                        postPicDict.put("ImageGuid", dict.optString("ImageID", ""));
                    } catch (JSONException e){

                    }
                }

                if ((dict.optString("PostImageID", "")).length() > 0){
                    try{
                        postPicDict.put("PostImageID", dict.optString("PostImageID", ""));
                    } catch (JSONException e) {

                    }
                }

                try{
                    postPicDict.putOpt("ImageStatus", 2);
                } catch (JSONException e){

                }

                ar.put(postPicDict);
            }
        }

        try{
            // PostPictureArray is stored as a string, not as a nested array, and is "[]" when
            // there are no images.
            postEditorDictionary.put("PostPictureArray", ar.toString());
        } catch (JSONException e){

        }

        //initial view controller loaded

        if (isDesigner) {
            // The return keeps the edit fragment below from also being added.
            backToSocialConnectPostDesignerViewController(postEditorDictionary);
            headerBarButtonItem.setText("Post Designer");
            return;
        }

        // Sets up the same fragment the same way as backToEditOrDeletePostViewController, then
        // sets the editor header.
        EditOrDeletePostViewController editOrDeletePostVC = new EditOrDeletePostViewController();

        Bundle args = new Bundle();
        args.putString("PostDictionary", postEditorDictionary.toString());

        editOrDeletePostVC.setArguments(args);

        FragmentManager fragManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragManager.beginTransaction();
        transaction.replace(R.id.containerView, editOrDeletePostVC).commitAllowingStateLoss();

        headerBarButtonItem.setText("Post Editor");
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Runs after onCreate has filled the dictionary; a missing ColorTheme gives 0, which as an
        // ARGB color is fully transparent.
        postDesignerStartToolbar.setBackgroundColor(postEditorDictionary.optInt("ColorTheme", 0));
    }

    public String stringWithoutParentheses(final String inputString){

        String retVal = inputString;

        Pattern p = Pattern.compile("\\s+\\([^()]*\\)", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(retVal);

        // matches() needs the whole input to fit the pattern, which is whitespace followed by one
        // group in parentheses. So " (abc)" becomes " abc", while "Name (abc)" comes back
        // unchanged.
        if (m.matches()){
            retVal = retVal.replace("(", "");
            retVal = retVal.replace(")", "");
        }

        return retVal;
    }

    /**
     * Returns 1 only on phone layouts when the image's width/height ratio is within 30% of the
     * view's ratio, measured relative to the view's ratio; otherwise it returns 0.
     */
    public int imageRatioTestingWithImageView(final Integer imageViewWidth, final Integer imageViewHeight, final BitmapFactory.Options imageOptions){

        int retVal = 0;
        Integer check = 0;

        Integer imageH = (Integer)imageOptions.outHeight;
        Integer imageW = (Integer)imageOptions.outWidth;

        Float imageViewRatio = 1.0f;
        Float imageRatio = 1.0f;

        try {
            imageViewRatio =  ((float)imageViewWidth / (float)imageViewHeight);
        }
        catch (final ArithmeticException e){

        }

        try {
            imageRatio =  ((float)imageW/ (float)imageH);
        }
        catch (final ArithmeticException e){

        }

        // Example: a 300x200 view gives 1.5 and a 1600x1200 image gives 1.333, so the mismatch is
        // 0.167/1.5 ≈ 0.11, below 0.30, and the result is 1.
        Float ratioMisMatch = Math.abs((imageViewRatio - imageRatio) / imageViewRatio);

        boolean phoneView = getResources().getBoolean(R.bool.phone_view);

        if (phoneView == true) {
            if (ratioMisMatch < (float)0.30) {
                check = 1;
            }
        }
        else
        {
            // On non-phone layouts check stays 0, so the result is always 0.
            if (ratioMisMatch >= 0)
            {

            }
        }

        retVal = check;

        return retVal;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

    public String stringByEscapingXML(final String inputString){
        String retVal = inputString;

        // Ampersands are replaced first so the ampersands added by the later replacements are not
        // escaped again. This writes "&amp" with no semicolon, which the "&amp;?" pattern in
        // stringByUnescapingXML also reads back.
        retVal = retVal.replace("&", "&amp");
        retVal = retVal.replace("'", "&apos;");
        retVal = retVal.replace("<", "&lt;");
        retVal = retVal.replace(">", "&gt;");

        return retVal;
    }

    public String stringByUnescapingXML(final String inputString){
        String retVal = inputString;

        retVal = retVal.replace("&quot;", "\"");
        retVal = retVal.replace("&apos;", "'");
        retVal = retVal.replace("&lt;", "<");
        retVal = retVal.replace("&gt;", ">");
        // Ampersands are restored last, so "&amp;lt;" becomes "&lt;" rather than "<"; the optional
        // semicolon also accepts "&amp".
        retVal = retVal.replaceAll("&amp;?", "&");

        return retVal;
    }
}
