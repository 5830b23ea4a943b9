/*
 * Shows an article in its own window: a title, body text, a toolbar in the theme colour and, when
 * an image id is passed, an image fetched in the background. onCreate fixes orientation and window
 * size and reads the intent extras. onStart then binds the views, creates the image loader and
 * starts the download, so its view lookups depend on onCreate having set the content view first.
 * When the download ends, the image's bounds choose between fit and crop scaling through
 * imageRatioTestingWithImageView; a null file shows a placeholder instead.
 */
package com.renvino.connectandroidclient.PostActionPages;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.renvino.connectandroidclient.FSG.FSGImageLoader;
import com.renvino.connectandroidclient.R;

import java.io.File;
import java.lang.ref.WeakReference;

public class ArticlePostViewController extends Activity {

    Toolbar articleToolbar;
    ScrollView articleScrollView;
    ImageView articleImageView;
    TextView articleLabel;
    TextView articleTextView;
    int colorTheme;
    String articleImageGuid;
    String articleTextString;
    String articleTitle;
    FSGImageLoader fsgImageLoader;
    String tokenID;

    /**
     * Called on every onStart, so views are looked up again and a fresh FSGImageLoader is made
     * each time; the loader gets the application context and the current tokenID.
     */
    private void initViews() {
        articleToolbar = findViewById(R.id.articleToolbar);
        articleLabel = findViewById(R.id.articleLabel);
        articleImageView = findViewById(R.id.articleImageView);
        articleTextView = findViewById(R.id.articleTextView);
        articleScrollView = findViewById(R.id.articleScrollView);
        fsgImageLoader = new FSGImageLoader();
        fsgImageLoader.context = getApplicationContext();
        fsgImageLoader.tokenID = tokenID;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged((newConfig));
        // On portrait_only devices the activity is pinned to portrait, except at API level O,
        // where no orientation is requested. Otherwise neither landscape nor portrait changes
        // trigger any action.
        if (getResources().getBoolean(R.bool.portrait_only) == true) {
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.portrait_only) == true) {
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
        }
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.article_post_view_controller);
        // Touches outside the window do not finish the activity.
        setFinishOnTouchOutside(false);
        // Portrait-only devices get a full-screen window; other devices keep full height but size
        // the width to the content.
        if (getResources().getBoolean(R.bool.portrait_only) == true) {
            getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        } else {
            getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }
        Intent i = getIntent();
        // A missing colour falls back to 0, which is fully transparent.
        colorTheme = i.getIntExtra("ColorTheme", 0);
        // Null when no image id was passed, which later hides the image view.
        articleImageGuid = (String)i.getSerializableExtra("ArticleImageGuid");
        articleTextString = i.getStringExtra("ArticleTextString");
        articleTitle = i.getStringExtra("ArticleTitle");

    }

    @Override
    public void onStart() {
        super.onStart();

        // Views are bound here rather than in onCreate, so anything that touches them must run
        // after onStart.
        initViews();


        if (articleImageGuid != null) {
            final WeakReference<ImageView> cellImageViewWeakReference = new WeakReference<ImageView>(articleImageView);
            AsyncTask<Void, Void, File> downloadImageTask = new AsyncTask<Void, Void, File>() {
                @Override
                protected File doInBackground(Void... params) {
                    // Runs off the main thread and returns the downloaded file, or null when there
                    // is none.
                    return fsgImageLoader.helpMeGetImageWithID(articleImageGuid);
                }

                @Override
                protected void onPostExecute(File thePostImage) {
                    super.onPostExecute(thePostImage);
                    if (thePostImage != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Reads only width, height and MIME type, without allocating the bitmap's
                        // pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(thePostImage.getAbsolutePath(), options);
                        int imageHeight = options.outHeight;
                        int imageWidth = options.outWidth;
                        String mimeType = options.outMimeType;
                        if (cellImageViewWeakReference != null) {
                            ImageView cellImageView = cellImageViewWeakReference.get();
                            // Compares the image with the fixed style-3 image view dimensions from
                            // resources, not with the view's measured size.
                            int imageViewContentMode = imageRatioTestingWithImageView((int)getResources().getDimension(R.dimen.teacher_blog_style3_imageview_width), (int)getResources().getDimension(R.dimen.teacher_blog_style3_imageview_height), options);
                            // Mode 0 shows the whole image with FIT_CENTER; mode 1, for ratios
                            // close to the view's, fills the view with CENTER_CROP.
                            switch (imageViewContentMode) {
                                case 0: {
                                    if (cellImageView!= null) {
                                        cellImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    };
                                    break;
                                }
                                case 1: {
                                    if (cellImageView!= null) {
                                        cellImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    };
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            if (cellImageView!= null) {
                                // The image is loaded from the file path; the bounds decode above
                                // only chose the scale type.
                                cellImageView.setImageURI(Uri.parse(thePostImage.getPath()));
                            }
                        }
                    } else {
                        if (cellImageViewWeakReference != null) {
                            ImageView cellImageView = cellImageViewWeakReference.get();
                            cellImageView.setImageResource(R.drawable.placeholder);
                        }
                    }
                }
            };
            downloadImageTask.execute();
        } else {
           // With no image id, the image view is removed from the layout rather than left empty.
           articleImageView.setVisibility(View.GONE);
        }

        // Text, title and toolbar colour are set at once, without waiting for the image task.
        articleTextView.setText(articleTextString);
        articleLabel.setText(articleTitle);
        articleToolbar.setBackgroundColor(colorTheme);
    }

    /**
     * Same test as the list adapter's helper, but a zero height maps to a ratio of 1, and layouts
     * other than phones get a wider tolerance. Example: a view ratio of 1.5 and an image ratio of
     * 1.0 give a gap of about 0.33, so phones get 0 (fit) and other layouts get 1 (crop).
     */
    public int imageRatioTestingWithImageView(Integer viewWidth, Integer viewHeight, BitmapFactory.Options options) {
        Integer showImage = 0;
        Float viewRatio = 0.0f;
        Float imageRatio = 0.0f;
        Float ratioDifference = 0.0f;
        Integer postHeight1 = options.outHeight;
        Integer postWidth1 = options.outWidth;
        try {
            viewRatio = viewHeight != 0 ? (float)viewWidth / (float)viewHeight : 1.0f;
        } catch (ArithmeticException e) {
            viewRatio = 1.0f;
        }
        try {
            imageRatio = postHeight1 != 0 ? (float)postWidth1 / (float)postHeight1 : 1.0f;
        } catch (ArithmeticException e) {
            imageRatio = 1.0f;
        }
        ratioDifference = Math.abs((viewRatio - imageRatio) / viewRatio);
        if (getResources().getBoolean(R.bool.phone_view) == true) {
            if (ratioDifference < 0.3f) {
                showImage = 1;
            }
        } else {
           if (ratioDifference < 0.4f) {
               showImage = 1;
          }
        }
        return showImage;
    }


    /**
     * The View parameter gives the signature Android requires for a layout onClick handler.
     */
    public void closeArticle(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
