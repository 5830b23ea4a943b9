/*
 * Shows one post in a full-window activity: its title, summary text, a paged gallery of pictures
 * with an optional video as the first page, and an optional PDF attachment. The intent extras are
 * read in onCreate, the views and one adapter shared by two pagers are built in onStart, and a
 * chained pair of background web-service calls then decides whether pictures may be saved. A
 * single tap on the regular pager, or the close button, swaps it with a fullscreen pager; the
 * video, the current page and the visible buttons move across with each swap. The restart, pause,
 * download and attachment buttons act on whichever pager is visible, finding page views by the tag
 * "myview" plus the page index.
 */
package com.renvino.connectandroidclient;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GestureDetectorCompat;
import androidx.viewpager.widget.ViewPager;

import com.FensaLio.WebServices.Service1.IFensaLioEvents;
import com.FensaLio.WebServices.Service1.Service1;
import com.renvino.connectandroidclient.FSG.FSGImageLoader;
import com.renvino.connectandroidclient.PostActionPages.PicturesPostControllerAdapter;
import com.renvino.connectandroidclient.ThirdParty.SaveImage;

import java.io.File;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also implements the FensaLio service callbacks so it can be set as a Service1 eventHandler;
 * those callbacks do nothing here.
 */
public class AnyPostViewController extends Activity implements IFensaLioEvents {
    int colorTheme;
    String anyPostTitleString;
    String summaryString;
    String linkURLString;

    Toolbar anyPostToolbar;
    TextView anyPostToolbarLabel;
    TextView pictureCountLabel;
    TextView summaryTextView;
    ViewPager pictureScrollView;
    ViewPager zoomedPictureScrollView;

    Toolbar zoomedButtonArea;
    Button closeFullscreenButton;
    Button downloadImageButton;
    Button restartVideoButton;
    Button pauseVideoButton;
    Button restartVideoBarButton;
    Button pauseVideoBarButton;

    ScrollView entireScrollView;
    ImageButton attachmentButton;
    LinearLayout attachmentDividerLine;


    PicturesPostControllerAdapter picturesPostControllerAdapter;

    int orgID;
    URL urlLink;

    String tokenID;
    /**
     * Picture GUIDs from the "ArrayOfImageGUIDS" extra; when arrayOfImages is empty and a video
     * exists, the video GUID is put in front, so the video becomes page 0.
     */
    JSONArray arrayOfImageGuids;
    /**
     * Picture entries from the "ArrayOfImages" extra; when this is not empty, the video GUID is
     * put in front of it instead of arrayOfImageGuids.
     */
    JSONArray arrayOfImages;

    /**
     * True while the fullscreen pager and its button bar are shown, and false while the regular
     * pager and toolbar are shown.
     */
    boolean isZoomed;

    String attachmentGuid;
    JSONObject coverDictionary;
    FSGImageLoader fsgImageLoader;

    /**
     * Starts false and becomes true only when the org config has AllowPictureDownloads equal to 1,
     * so downloads stay off until both web calls have finished.
     */
    boolean allowDownloadPicture;
    int stopPosition;
    boolean pageControlBeingUsed;

    /**
     * Null when the post has no video; onCreate turns an empty string into null so the later null
     * checks cover both cases.
     */
    String videoGuid;
    GestureDetectorCompat tapGestureDetector;

    /**
     * True on API 29 (Q) and later, where saveImage skips the write-storage permission request.
     */
    Boolean minSDK;
    SaveImage saveImageHelper;

    /**
     * Must match the authority of a FileProvider declared for the app, or
     * FileProvider.getUriForFile will not resolve the attachment file.
     */
    public static final String AUTHORITY= "com.FSG.Android.SacredHeartOfJesusSchool.provider";

    /**
     * Called from onStart, after onCreate has read tokenID, so the image loader built here gets
     * the session token; it runs on every start and replaces the detector, loader and helper each
     * time.
     */
    private void initViews() {

        anyPostToolbar = findViewById(R.id.anyPostToolbar);
        anyPostToolbarLabel = findViewById(R.id.anyPostToolbarLabel);
        pictureCountLabel = findViewById(R.id.pictureCountLabel);
        summaryTextView = findViewById(R.id.summaryTextView);
        entireScrollView = findViewById(R.id.entireScrollView);
        zoomedButtonArea = findViewById(R.id.zoomedButtonArea);
        closeFullscreenButton = findViewById(R.id.closeFullscreenButton);
        downloadImageButton = findViewById(R.id.downloadImageButton);
        attachmentButton = findViewById(R.id.attachmentButton);

        restartVideoButton = findViewById(R.id.restartVideoButton);
        pauseVideoButton = findViewById(R.id.pauseVideoButton);

        restartVideoBarButton = findViewById(R.id.restartVideoBarButton);
        pauseVideoBarButton = findViewById(R.id.pauseVideoBarButton);

        stopPosition = 0;
        saveImageHelper = new SaveImage();

        tapGestureDetector = new GestureDetectorCompat(this, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            // A single tap toggles fullscreen through the same method as the close button; v is
            // null because nothing in that method reads it.
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                closeFullscreenButtonPressed(null);
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

        });

        fsgImageLoader = new FSGImageLoader();
        fsgImageLoader.context = getApplicationContext();
        fsgImageLoader.tokenID = tokenID;

    }

    /**
     * On devices where R.bool.portrait_only is set, each listed case asks for sensor-driven
     * orientation, except on API 26 (Android O), where the request is skipped. While zoomed, only
     * the landscape and portrait configurations reach that call. On other devices both branches
     * are empty, so nothing is done.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (getResources().getBoolean(R.bool.portrait_only)) {

            if (isZoomed == true) {

                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
                    if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
                    if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                }

            }
            else {

                if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }

        } else {

            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){

            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){

            }

        }

    }

    /**
     * Reads every post value from the launching intent, and defaults any JSON extra that is
     * missing or fails to parse to an empty array. Views are not touched here, because initViews
     * runs in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.any_post_view_controller);

        // Touches outside the window do not close the activity.
        setFinishOnTouchOutside(false);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // A dim amount of zero leaves whatever is behind the window undimmed.
        lp.dimAmount = 0.0f;
        getWindow().setAttributes(lp);

        // On devices with R.bool.portrait_only the window is stretched to fill the screen.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        Intent myIntent = getIntent();
        this.colorTheme = myIntent.getIntExtra("ColorTheme",0);
        this.anyPostTitleString = myIntent.getStringExtra("PostTitle");
        this.summaryString = myIntent.getStringExtra("SummaryString");
        this.tokenID = myIntent.getStringExtra("TokenID");
        this.attachmentGuid = myIntent.getStringExtra("AttachmentGUID");
        this.videoGuid = myIntent.getStringExtra("PostVideoGUID");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            minSDK = true;
        } else {
            minSDK = false;
        }

        if (this.videoGuid != null) {
            if (this.videoGuid.length() == 0) {
                this.videoGuid = null;
            }
        }

        arrayOfImageGuids = new JSONArray();
        arrayOfImages = new JSONArray();

        if (myIntent.getStringExtra("ArrayOfImages") != null) {
            try {
                arrayOfImages = new JSONArray(myIntent.getStringExtra("ArrayOfImages"));
            } catch (JSONException e) {
            }
        }

        if (myIntent.getStringExtra("ArrayOfImageGUIDS") != null) {
            try {
                arrayOfImageGuids = new JSONArray(myIntent.getStringExtra("ArrayOfImageGUIDS"));

            } catch (JSONException e) {
            }
        }


        // The video is prepended to the same list that the picture count labels use later, images
        // when not empty and GUIDs otherwise, so the count includes the video. Example: two images
        // plus a video give three entries and the label "Picture 1 of 3".
        if (videoGuid != null) {
            if ((arrayOfImages != null) && (arrayOfImages.length()>0)) {

                addToPos(0, videoGuid, arrayOfImages);
            } else {
                addToPos(0, videoGuid, arrayOfImageGuids);
            }
        }


    }

    /**
     * Inserts value at index by moving each later element one slot right, starting from the end.
     * Example: ["a","b"], index 0, value "v": slot 2 gets "b", slot 1 gets "a", then slot 0 gets
     * "v", giving ["v","a","b"]. Putting at i equal to length grows the array by one. If a
     * JSONException is thrown, the method returns with the elements already moved left in place.
     */
    public void addToPos(int index, String value, JSONArray array)
    {
        try {

            for( int i=array.length(); i > index; i--){
                array.put(i, array.get(i - 1));
            }
            array.put(index, value);
        } catch (JSONException e) {
            return;
        }
    }

    /**
     * Builds the views, then wires both pagers to one adapter and starts the org-config lookup.
     * The video buttons start visible only when a video exists, since page 0 is current at that
     * point.
     */
    @Override
    public void onStart() {
        super.onStart();
        initViews();

        // The bar versions of the restart and pause buttons start hidden; the page listeners show
        // them once the pager scrolls while page 0 is in view.
        if (videoGuid != null) {
            restartVideoButton.setVisibility(View.VISIBLE);
            pauseVideoButton.setVisibility(View.VISIBLE);

            restartVideoBarButton.setVisibility(View.GONE);
            pauseVideoBarButton.setVisibility(View.GONE);

        } else {
            restartVideoButton.setVisibility(View.GONE);
            pauseVideoButton.setVisibility(View.GONE);

            restartVideoBarButton.setVisibility(View.GONE);
            pauseVideoBarButton.setVisibility(View.GONE);
        }

        anyPostToolbarLabel.setText(anyPostTitleString);
        summaryTextView.setText(summaryString);
        if ((linkURLString != null) && (linkURLString.length() > 0)) {
            summaryTextView.setText(summaryTextView + " " + linkURLString);
        }

        anyPostToolbar.setBackgroundColor(colorTheme);
        zoomedButtonArea.setBackgroundColor(colorTheme);

        // One adapter backs both pagers, so the page at a given index shows the same picture or
        // video in either view.
        picturesPostControllerAdapter = new PicturesPostControllerAdapter(this, arrayOfImages, arrayOfImageGuids, fsgImageLoader, videoGuid);
        pictureScrollView = findViewById(R.id.pictureScrollView);

        if (videoGuid != null) {  // fewer offscreen pages keeps fewer video views alive at once
            pictureScrollView.setOffscreenPageLimit(1);
        } else {
            pictureScrollView.setOffscreenPageLimit(2);
        }
        pictureScrollView.setAdapter(picturesPostControllerAdapter);
        // onPageScrolled fires repeatedly during a swipe with the left-most page in view, so the
        // video buttons show whenever page 0 is partly on screen. The count label reads the
        // current item, which is zero-based, hence the +1.
        pictureScrollView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                if ((videoGuid != null) && (position == 0)) {
                    restartVideoButton.setVisibility(View.VISIBLE);
                    pauseVideoButton.setVisibility(View.VISIBLE);

                    restartVideoBarButton.setVisibility(View.VISIBLE);
                    pauseVideoBarButton.setVisibility(View.VISIBLE);
                } else {
                    restartVideoButton.setVisibility(View.GONE);
                    pauseVideoButton.setVisibility(View.GONE);

                    restartVideoBarButton.setVisibility(View.GONE);
                    pauseVideoBarButton.setVisibility(View.GONE);
                }

                if (arrayOfImages.length() > 0) {
                    pictureCountLabel.setText("Picture " + (pictureScrollView.getCurrentItem()+1) + " of " + arrayOfImages.length());

                } else {
                    pictureCountLabel.setText("Picture " + (pictureScrollView.getCurrentItem()+1) + " of " + arrayOfImageGuids.length());
                }

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        pictureScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tapGestureDetector.onTouchEvent(event);
                return false; //return false allows the scrollview to scroll and not get "eaten" by our touch handling
            }
        });

        zoomedPictureScrollView = findViewById(R.id.zoomedPictureScrollView);
        zoomedPictureScrollView.setOffscreenPageLimit(2);
        zoomedPictureScrollView.setAdapter(picturesPostControllerAdapter);

        // Does the same as the regular listener, and also sets the download button: hidden on the
        // video page, shown on any other page when downloads are allowed, and left as it is when
        // they are not.
        zoomedPictureScrollView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if ((videoGuid != null) && (position == 0)) {
                    restartVideoButton.setVisibility(View.VISIBLE);
                    pauseVideoButton.setVisibility(View.VISIBLE);

                    restartVideoBarButton.setVisibility(View.VISIBLE);
                    pauseVideoBarButton.setVisibility(View.VISIBLE);
                } else {
                    restartVideoButton.setVisibility(View.GONE);
                    pauseVideoButton.setVisibility(View.GONE);

                    restartVideoBarButton.setVisibility(View.GONE);
                    pauseVideoBarButton.setVisibility(View.GONE);
                }

                if ((allowDownloadPicture == true) && (videoGuid != null) && (position == 0)) {
                    downloadImageButton.setVisibility(View.GONE);
                } else if ((allowDownloadPicture == true) && (videoGuid != null) && (position != 0)) {
                    downloadImageButton.setVisibility(View.VISIBLE);
                } else if ((allowDownloadPicture == true) && (videoGuid == null)) {
                    downloadImageButton.setVisibility(View.VISIBLE);
                }

                if (arrayOfImages.length() > 0) {
                    pictureCountLabel.setText("Picture " + (zoomedPictureScrollView.getCurrentItem()+1) + " of " + arrayOfImages.length());

                } else {
                    pictureCountLabel.setText("Picture " + (zoomedPictureScrollView.getCurrentItem()+1) + " of " + arrayOfImageGuids.length());
                }

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Sets the initial count before any scroll event arrives; with no entries at all this
        // reads "Picture 1 of 0".
        if (arrayOfImages.length() > 0) {
            pictureCountLabel.setText("Picture " + (pictureScrollView.getCurrentItem()+1) + " of " + arrayOfImages.length());


        } else {
            pictureCountLabel.setText("Picture " + (pictureScrollView.getCurrentItem()+1) + " of " + arrayOfImageGuids.length());
        }

        if (attachmentGuid == null) {
            attachmentButton.setVisibility(View.GONE);
        } else {
            attachmentButton.setVisibility(View.VISIBLE);
        }

        // Two web calls run in order: the first finds the user's org from tokenID off the main
        // thread, and only after it returns does the second fetch that org's config, so orgID is
        // set before it is read.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Service1 service = new Service1 ();

                orgID = service.GetUserOrg(tokenID);
                return orgID;
            }
            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);


                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {

                        Service1 service = new Service1();
                        String result = service.GetOrgConfig(orgID, true);

                        return result;

                    }
                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);

                        // Starts as an empty object so that a config which fails to parse falls
                        // through to optInt's default of 0, which leaves downloads off.
                        JSONObject orgConfigJSONObject = new JSONObject();

                        try {
                            orgConfigJSONObject = new JSONObject(result);
                        } catch (JSONException e) {

                        }

                        if (orgConfigJSONObject.optString("AllowPicturesDownloads") != null) {

                            if (orgConfigJSONObject.optInt("AllowPictureDownloads",0) != 1) {
                                allowDownloadPicture = false;
                            } else {
                                allowDownloadPicture = true;
                            }

                        } else {
                            allowDownloadPicture = false;
                        }

                    }
                }.execute();
            }
        }.execute();


    }

    /**
     * Toggles between the regular and fullscreen pagers. The index of the pager being left is
     * copied to the other one first, so both look up the same "myview" tag. The video on the
     * outgoing page is stopped and its holder hidden; the holder on the incoming page is shown and
     * its video started. The outgoing pager and bar are then hidden and the incoming ones shown.
     */
    public void closeFullscreenButtonPressed(View v) {
        if (isZoomed == true) {  // full screen -> regular mode
            isZoomed = false;

            // After this both pagers share one index, so the lookup below on the regular pager can
            // use the zoomed pager's index.
            pictureScrollView.setCurrentItem(zoomedPictureScrollView.getCurrentItem());

            // stop the video on the zoomed picturescrollview
            View view = zoomedPictureScrollView.findViewWithTag("myview"+ zoomedPictureScrollView.getCurrentItem());
            if (view != null) {
                VideoView aVideoView = (VideoView) view.findViewById(R.id.aVideoView);
                LinearLayout videoHolder = (LinearLayout) view.findViewById(R.id.videoHolder);

                if (aVideoView != null) {
                    // stopPlayback releases the playback, so leaving a page and coming back needs
                    // start again rather than a resume.
                    aVideoView.stopPlayback();
                    aVideoView.setVisibility(View.GONE);
                    aVideoView.setVisibility(View.VISIBLE);
                }
                if (videoHolder != null) {
                    videoHolder.setVisibility(View.GONE);
                }
            }

            // show and start the video in the regular view
            view = pictureScrollView.findViewWithTag("myview"+ zoomedPictureScrollView.getCurrentItem());
            if (view != null) {
                VideoView aVideoView = (VideoView) view.findViewById(R.id.aVideoView);
                LinearLayout videoHolder = (LinearLayout) view.findViewById(R.id.videoHolder);

                if (videoHolder != null) {
                    videoHolder.setVisibility(View.VISIBLE);
                }
                if (aVideoView != null) {
                    aVideoView.start();
                }

            }



            zoomedPictureScrollView.setVisibility(View.GONE);
            zoomedButtonArea.setVisibility(View.GONE);
            pictureScrollView.setVisibility(View.VISIBLE);
            anyPostToolbar.setVisibility(View.VISIBLE);

        } else { //regular to fullscreen
            isZoomed = true;

            // As in the other branch, the index is synced before the lookups so that the outgoing
            // and incoming pages match.
            zoomedPictureScrollView.setCurrentItem(pictureScrollView.getCurrentItem());
            // stop the video on the regular view
            View view = pictureScrollView.findViewWithTag("myview"+ pictureScrollView.getCurrentItem());
            if (view != null) {
                VideoView aVideoView = (VideoView) view.findViewById(R.id.aVideoView);
                LinearLayout videoHolder = (LinearLayout) view.findViewById(R.id.videoHolder);

                if (aVideoView != null) {
                    aVideoView.stopPlayback();
                    aVideoView.setVisibility(View.GONE);
                    aVideoView.setVisibility(View.VISIBLE);
                }
                if (videoHolder != null) {
                    videoHolder.setVisibility(View.GONE);
                }
            }

            // show and start the video in the full screen view
            view = zoomedPictureScrollView.findViewWithTag("myview"+ pictureScrollView.getCurrentItem());
            if (view != null) {
                VideoView aVideoView = (VideoView) view.findViewById(R.id.aVideoView);
                LinearLayout videoHolder = (LinearLayout) view.findViewById(R.id.videoHolder);

                if (videoHolder != null) {
                    videoHolder.setVisibility(View.VISIBLE);
                }
                if (aVideoView != null) {
                    aVideoView.start();
                }

            }



            zoomedPictureScrollView.setVisibility(View.VISIBLE);
            zoomedButtonArea.setVisibility(View.VISIBLE);
            pictureScrollView.setVisibility(View.GONE);
            anyPostToolbar.setVisibility(View.GONE);

        }
    }

    /**
     * Results arrive through the FensaLio callbacks on this activity, which ignore them.
     */
    public void getOrgConfigWithOrgID(int orgID) {
        Service1 service = new Service1();
        service.eventHandler = this;

        try {
            service.GetOrgConfigAsync(orgID,true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the async user-org lookup with this activity as the event handler, so the result
     * arrives in the empty FensaLio callbacks; the request is sent with the tokenID field.
     */
    public void getUserOrgWithTokenID( String tokenID ) {
        Service1 service = new Service1();
        service.eventHandler = this;

        try {
            service.GetUserOrgAsync(this.tokenID);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Restarts the video from the beginning on the current page of whichever pager is visible. The
     * current page must exist and contain aVideoView, because neither lookup is null-checked; the
     * buttons are shown only while page 0 with a video is in view. Both pause labels go back to
     * "Pause" because the video plays afterwards.
     */
    public void restartVideoButtonPressed(View v) {
        //find the visible view
        if (pictureScrollView.getVisibility() == View.VISIBLE) {
            View view = pictureScrollView.findViewWithTag("myview"+ pictureScrollView.getCurrentItem());

            VideoView aVideoView = (VideoView) view.findViewById(R.id.aVideoView);
            pauseVideoButton.setText("Pause");
            pauseVideoBarButton.setText("Pause");
            aVideoView.pause();
            aVideoView.seekTo(0);
            aVideoView.start();
        } else if (zoomedPictureScrollView.getVisibility() == View.VISIBLE) {
            View view = zoomedPictureScrollView.findViewWithTag("myview"+ zoomedPictureScrollView.getCurrentItem());

            VideoView aVideoView = (VideoView) view.findViewById(R.id.aVideoView);
            pauseVideoButton.setText("Pause");
            pauseVideoBarButton.setText("Pause");
            aVideoView.pause();
            aVideoView.seekTo(0);
            aVideoView.start();
        }

    }
    /**
     * Toggles play and pause on the visible pager's current video. Both labels name what the next
     * press will do: "Play" after pausing and "Pause" after starting. It has the same precondition
     * as restartVideoButtonPressed, that the current page holds aVideoView.
     */
    public void pauseVideoButtonPressed(View v) {
        //find the visible view
        if (pictureScrollView.getVisibility() == View.VISIBLE) {
            View view = pictureScrollView.findViewWithTag("myview"+ pictureScrollView.getCurrentItem());
            VideoView aVideoView = (VideoView) view.findViewById(R.id.aVideoView);
            if (aVideoView.isPlaying()) {
                aVideoView.pause();
                pauseVideoButton.setText("Play");
                pauseVideoBarButton.setText("Play");

            } else {
                aVideoView.start();
                pauseVideoButton.setText("Pause");
                pauseVideoBarButton.setText("Pause");

            }
        } else if (zoomedPictureScrollView.getVisibility() == View.VISIBLE) {
            View view = zoomedPictureScrollView.findViewWithTag("myview"+ zoomedPictureScrollView.getCurrentItem());
            VideoView aVideoView = (VideoView) view.findViewById(R.id.aVideoView);
            if (aVideoView.isPlaying()) {
                aVideoView.pause();
                pauseVideoButton.setText("Play");
                pauseVideoBarButton.setText("Play");

            } else {
                aVideoView.start();
                pauseVideoButton.setText("Pause");
                pauseVideoBarButton.setText("Pause");

            }
        }

    }

    /**
     * Downloads the attachment on a background thread, then on the main thread opens it as a PDF
     * through a FileProvider content URI with read permission granted to the viewer. A null file,
     * a missing viewer app and a missing attachment GUID each end in their own error dialog.
     */
    public void openAttachmentButtonPressed(View v) {

        if (attachmentGuid != null) {
            new AsyncTask<Void, Void, File>(){
                @Override
                protected File doInBackground(Void... params) {

                    File attachmentFile = fsgImageLoader.helpMeGetAttachmentWithID(attachmentGuid);
                    return attachmentFile;
                }
                @Override
                protected void onPostExecute(File result) {
                    super.onPostExecute(result);

                    if (result != null) { //file data was downloaded correctly
                        Uri path = FileProvider.getUriForFile(getApplicationContext(), AUTHORITY, result);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(path, "application/pdf");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        try {
                            // When no installed app handles application/pdf, startActivity throws,
                            // which lands in the catch below.
                            startActivity(intent);
                        }
                        catch (Exception ex){
                            AlertDialog alertDialog = new AlertDialog.Builder(AnyPostViewController.this).create();
                            alertDialog.setTitle("Attachment Error");   // alert dialog has title and message properties
                            alertDialog.setMessage("No application found to read attachment.  Please install app that handles PDF files.");
                            alertDialog.show();   // <-- show it
                        }
                    } else { //data was nil
                        AlertDialog alertDialog = new AlertDialog.Builder(AnyPostViewController.this).create();
                        alertDialog.setTitle("Attachment Error");   // alert dialog has title and message properties
                        alertDialog.setMessage("Attachment data not found");
                        alertDialog.show();   // <-- show it
                    }
                }
            }.execute();
        } else {  //attachmentGUID is nil
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Attachment Error");   // alert dialog has title and message properties
            alertDialog.setMessage("Attachment ID not found");
            alertDialog.show();   // <-- show it
        }
    }

    /**
     * Saves the picture on the fullscreen pager's current page to the gallery. It acts only when
     * downloads are allowed and that page is not the video page 0; otherwise it does nothing. The
     * page's drawable must be a BitmapDrawable for the cast to succeed.
     */
    public void saveImage(View v) {

        if ((allowDownloadPicture == true) && ((videoGuid == null) || (zoomedPictureScrollView.getCurrentItem() != 0))) {
            View view = zoomedPictureScrollView.findViewWithTag("myview"+ zoomedPictureScrollView.getCurrentItem());
            if (view != null) {
                ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                if (imageView != null) {

                    // Below API 29 write-storage permission is needed first. If the system says a
                    // rationale should be shown, nothing happens and no request is made. Otherwise
                    // a request is sent with code 99, and the save is redone in
                    // onRequestPermissionsResult when permission is granted.
                    if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) && (minSDK != true)) {

                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        } else {

                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},99);


                        }
                    } else {

                        // On API 29 and later, or once permission is held, the bitmap is inserted
                        // at once with the title "Photo" and an empty description.
                        SaveImage.insertImage(getContentResolver(),((BitmapDrawable)imageView.getDrawable()).getBitmap(), "Photo", "");



                        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                        alertDialog.setTitle("Photo Saved");   // alert dialog has title and message properties
                        alertDialog.setMessage("Photos are saved in your Gallery app.");

                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Close",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {


                                        dialog.dismiss();
                                    }
                                });

                        alertDialog.show();   // <-- show it




                    }
                }
            }



        }

    }

    /**
     * Handles the storage request sent by saveImage with code 99. When permission is granted, it
     * saves the picture on whichever zoomed page is current at that moment, and does not repeat
     * saveImage's download-allowed and video-page checks. Other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 99: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    View view = zoomedPictureScrollView.findViewWithTag("myview"+ zoomedPictureScrollView.getCurrentItem());
                    if (view != null) {
                        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                        if (imageView != null) {
                            SaveImage.insertImage(getContentResolver(),((BitmapDrawable)imageView.getDrawable()).getBitmap(), "Photo", "");



                            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                            alertDialog.setTitle("Photo Saved");   // alert dialog has title and message properties
                            alertDialog.setMessage("Photos are saved in your Gallery app.");

                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Close",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {


                                            dialog.dismiss();
                                        }
                                    });

                            alertDialog.show();   // <-- show it




                        }
                    }

                }
                return;
            }


        }
    }

    public void closeArticle(View v) {
        finish();
    }

    /**
     * Double quotes are not escaped here, although stringByUnescapingXML turns &quot; back into a
     * quote. Example: "it's" becomes "it&apos;s".
     */
    public String stringByEscapingXML(String myString) {
        // The ampersand is replaced first so the ampersands added by the later entities are not
        // escaped again. Example: "a<b" becomes "a&lt;b", not "a&amplt;b". The ampersand entity is
        // written as "&amp" here, and stringByUnescapingXML matches that same form.
        myString = myString.replace("&", "&amp");
        myString = myString.replace("'", "&apos;");
        myString = myString.replace("<", "&lt;");
        myString = myString.replace(">", "&gt;");
        return myString;
    }

    /**
     * The ampersand is restored last, so text that only looks like an entity after unescaping is
     * not decoded a second time. Example: escaping "&lt;" gives "&amplt;", and unescaping that
     * gives back "&lt;" and not "<".
     */
    public String stringByUnescapingXML(String myString) {
        myString = myString.replace("&quot;", "\"");
        myString = myString.replace("&apos;", "'");
        myString = myString.replace("&lt;", "<");
        myString = myString.replace("&gt;", ">");
        // The optional semicolon in the pattern accepts both "&amp" from stringByEscapingXML and
        // the standard "&amp;".
        myString = myString.replaceAll("&amp;?", "&");
        return myString;
    }

    /**
     * Nothing is released here; any background tasks still running finish on their own and call
     * back into this activity.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * Every FensaLio callback below is empty, so the results, progress events and errors of the
     * async service calls made with this activity as handler are discarded.
     */
    @Override
    public void FensaLioFinishedWithException(Exception ex) {

    }

    @Override
    public void FensaLioStartedRequest() {

    }

    @Override
    public void FensaLioEndedRequest() {

    }

    @Override
    public void FensaLioFinished(String methodName, Object Data) {

    }
}
