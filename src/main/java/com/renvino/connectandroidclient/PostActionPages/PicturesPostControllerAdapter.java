/*
 * Feeds a ViewPager from one of two JSON arrays, which pictures() picks again on every call, so
 * getCount and instantiateItem agree as long as arrayOfImages does not change between them.
 * instantiateItem inflates a page, starts a background fetch through FSGImageLoader, adds the page
 * to the container and returns the view itself as the page key, and destroyItem removes it.
 * Results are applied in onPostExecute on the main thread, to views captured when the page was
 * built.
 */
package com.renvino.connectandroidclient.PostActionPages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.viewpager.widget.PagerAdapter;

import com.renvino.connectandroidclient.FSG.FSGImageLoader;
import com.renvino.connectandroidclient.R;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pages through a post's pictures: arrayOfImages when it has entries, else arrayOfImageGuids.
 * When videoGuid is set, page 0 holds that GUID and shows the video; every other entry is an
 * image object with an ImageID. Each page view is tagged "myview" plus its position, and the
 * files are fetched off the main thread.
 */
public class PicturesPostControllerAdapter extends PagerAdapter {

    private Context context;
    private JSONArray arrayOfImages;
    private JSONArray arrayOfImageGuids;
    private FSGImageLoader fsgImageLoader;
    private String videoGuid;

    public PicturesPostControllerAdapter(Context context, JSONArray arrayOfImages, JSONArray arrayOfImageGuids, FSGImageLoader fsgImageLoader, String videoGuid) {
        this.context = context;
        this.arrayOfImages = arrayOfImages;
        this.arrayOfImageGuids = arrayOfImageGuids;
        this.fsgImageLoader = fsgImageLoader;
        this.videoGuid = videoGuid;
    }

    private JSONArray pictures() {
        // arrayOfImages must be non-null; an empty array switches to the GUID list.
        if (arrayOfImages.length() > 0) {
            return arrayOfImages;
        } else {
            return arrayOfImageGuids;
        }
    }

    @Override
    public int getCount() {
        return pictures().length();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object for each page is its root view, so an identity comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.pictures_post_controller_page, container, false);
        // Page 2, for example, is tagged "myview2" and can be found with findViewWithTag.
        view.setTag("myview" + position);

        final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        final VideoView aVideoView = (VideoView) view.findViewById(R.id.aVideoView);
        LinearLayout videoHolder = (LinearLayout) view.findViewById(R.id.videoHolder);

        // With videoGuid set, the video takes the place of position 0's image; with no videoGuid,
        // position 0 is an ordinary image.
        if ((videoGuid != null) && (position == 0)) {
            imageView.setVisibility(View.GONE);

            new AsyncTask<Void, Void, File>() {
                @Override
                protected File doInBackground(Void... voids) {
                    return fsgImageLoader.helpMeGetVideoWithID(videoGuid);
                }

                @Override
                protected void onPostExecute(File file) {
                    super.onPostExecute(file);
                    // A null file leaves the video page empty.
                    if (file != null) {
                        aVideoView.setVideoURI(Uri.parse(file.getPath()));
                        aVideoView.start();
                    }
                }
            }.execute();
        } else {
            videoHolder.setVisibility(View.GONE);

            // Read on the main thread before the task starts, so the background step uses a fixed
            // object.
            final JSONObject imageObject = pictures().optJSONObject(position);

            new AsyncTask<Void, Void, File>() {
                @Override
                protected File doInBackground(Void... voids) {
                    return fsgImageLoader.helpMeGetImageWithID(imageObject.optString("ImageID"));
                }

                @Override
                protected void onPostExecute(File file) {
                    super.onPostExecute(file);
                    if (file != null) {
                        // Only the fetch runs in the background; the file is decoded here on the
                        // main thread.
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
                    }
                }
            }.execute();
        }

        // The page is added before its fetch finishes, and the result arrives later through the
        // captured views.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object here is the view that instantiateItem returned.
        container.removeView((View) object);
    }
}
