/*
 * Turns each process JSON object into a grid cell showing the title, a description and a
 * thumbnail. The description and thumbnail ID come from a JSON string nested in the object's
 * FormData field. The fragment swaps the backing array with setBlogObjectsMutableArray and then
 * calls notifyDataSetChanged. Thumbnails are fetched off the main thread through FSGImageLoader,
 * and each result is applied only if the image view still carries the matching ID tag. Taps on a
 * cell's transparent button reach the fragment's listener with a 1-based position in the tag.
 */
package com.renvino.connectandroidclient;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcessFolderViewControllerAdapter extends BaseAdapter {

    private Context context;
    /**
     * Shared by reference with the fragment's arrays, so processes the fragment appends show up
     * after notifyDataSetChanged.
     */
    private JSONArray blogObjectsMutableArray;
    private FSGImageLoader fsgImageLoader;
    private ProcessFolderViewController.BtnClickListenerProcessTapped mClickListenerProcessTapped;

    public void setBlogObjectsMutableArray(JSONArray blogObjectsMutableArray) {
        this.blogObjectsMutableArray = blogObjectsMutableArray;
    }

    public void setFsgImageLoader(FSGImageLoader fsgImageLoader) {
        this.fsgImageLoader = fsgImageLoader;
    }


    /**
     * The context is cast to Activity in getView to get a layout inflater, so an Activity must be
     * passed here.
     */
    public ProcessFolderViewControllerAdapter(Context context, JSONArray processesMutableArray, FSGImageLoader fsgImageLoader, ProcessFolderViewController.BtnClickListenerProcessTapped processClickListener) {
        super();
        this.context = context;
        this.blogObjectsMutableArray = processesMutableArray;
        this.fsgImageLoader = fsgImageLoader;
        this.mClickListenerProcessTapped = processClickListener;

    }

    @Override
    public int getCount() {
        return blogObjectsMutableArray.length();
    }

    @Override
    public Object getItem(int position) {

        // opt returns null rather than throwing for an index outside the array.
        return blogObjectsMutableArray.opt(position);
    }

    @Override
    public long getItemId(int position) {

        // Every row reports id 0.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Holds a cell's child views so that a recycled cell skips the findViewById lookups.
     */
    static class ProcessStyle1 {
        LinearLayout aView;
        Button invisibleThumbnailButton;
        ImageView aFormThumbnailImageView;
        TextView aFormTitleLabel;
        TextView aDescriptionLabel;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProcessStyle1 holder;

        JSONObject tempDict = (JSONObject) blogObjectsMutableArray.opt(position);
        String title = tempDict.optString("ProcessTitle", "");
        String dataFromWs = tempDict.optString("FormData");
        JSONObject dict = new JSONObject();
        dict = jsonStringToDictionary(dataFromWs);
        String description = dict.optString("FormDescription", "");
        String aFormThumbnailGuid = dict.optString("FormThumbnailGuid", "");
        JSONArray imageURLsMutableArray = (JSONArray) tempDict.opt("Images");

        // A new cell is inflated only when no recycled view is offered; otherwise its stored
        // holder is reused.
        if (convertView == null) {

            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.process_catalog_style, parent, false);

            holder = new ProcessStyle1();

            holder.aView = (LinearLayout) convertView.findViewById(R.id.aView);
            holder.invisibleThumbnailButton = (Button) convertView.findViewById(R.id.invisibleThumbnailButton);
            holder.aFormThumbnailImageView = (ImageView) convertView.findViewById(R.id.aFormThumbnailImageView);
            holder.aFormTitleLabel = (TextView) convertView.findViewById(R.id.aFormTitleLabel);
            holder.aDescriptionLabel = (TextView) convertView.findViewById(R.id.aDescriptionLabel);

            convertView.setTag(holder);

        } else {
            holder = (ProcessStyle1) convertView.getTag();
        }

        if (tempDict != null) {

            holder.aFormTitleLabel.setText(title);

            holder.aDescriptionLabel.setText(description);

            // The tag is 1-based; the fragment subtracts 1 to get the row index.
            holder.invisibleThumbnailButton.setTag(position + 1);
            // Each bind sets a fresh listener, replacing the one left from the row this view
            // showed before.
            holder.invisibleThumbnailButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    if (mClickListenerProcessTapped != null)
                        mClickListenerProcessTapped.processTapped(view);
                }
            });

            if (aFormThumbnailGuid.length() > 0) {

                // Get the dimensions of the bitmap
                BitmapFactory.Options bmpOptionsStart = new BitmapFactory.Options();
                bmpOptionsStart.inJustDecodeBounds = true;
                Bitmap bmp = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.placeholder, bmpOptionsStart);
                int imageStartHeight = bmpOptionsStart.outHeight;
                int imageStartWidth = bmpOptionsStart.outWidth;
                String imageStartType = bmpOptionsStart.outMimeType;

                holder.aFormThumbnailImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The placeholder is shown at once so a recycled cell does not keep the previous
                // row's image while the new one loads.
                holder.aFormThumbnailImageView.setImageResource(R.drawable.placeholder);

                // The ID tag lets onPostExecute tell whether this view still belongs to the same
                // row once the file is ready.
                holder.aFormThumbnailImageView.setTag(aFormThumbnailGuid);
                WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(holder.aFormThumbnailImageView);
                // doInBackground fetches the file on a worker thread, and onPostExecute runs on
                // the main thread, where views may be touched.
                AsyncTask<Void, Void, File> task = new AsyncTask<Void, Void, File>() {

                    @Override
                    protected File doInBackground(Void... params) {

                        File imgFile = null;
                        if (aFormThumbnailGuid.length() > 0) {
                            imgFile = fsgImageLoader.helpMeGetImageWithID(aFormThumbnailGuid);
                            return imgFile;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(File imgFile) {
                        super.onPostExecute(imgFile);

                        // A null file means no image was found, and the else branch shows the
                        // placeholder instead.
                        if (imgFile != null) {

                            BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
                            bmpOptions.inJustDecodeBounds = true;
                            Bitmap bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                            int imageHeight = bmpOptions.outHeight;
                            int imageWidth = bmpOptions.outWidth;
                            String imageType = bmpOptions.outMimeType;

                            if( imageViewReference != null ) {
                                ImageView imageView = imageViewReference.get();
                                // the view may have been collected or rebound while loading
                                if (imageView != null && aFormThumbnailGuid.equals(imageView.getTag())) {
                                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.fadein);
                                    imageView.startAnimation(animation);
                                    imageView.setImageURI(Uri.parse(imgFile.getPath()));
                                }
                            }
                        } else {

                            if( imageViewReference != null ) {
                                ImageView imageView = imageViewReference.get();

                                // Here the placeholder fades in only if the view still carries
                                // this row's ID tag.
                                if (imageView != null && aFormThumbnailGuid.equals(imageView.getTag())) {
                                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.fadein);
                                    imageView.startAnimation(animation);
                                    imageView.setImageResource(R.drawable.placeholder);
                                }
                            }

                        }

                    }

                };

                // Tasks started with execute() run one after another on a shared background
                // thread.
                task.execute();

            } else {
                // Get the dimensions of the bitmap
                BitmapFactory.Options bmpOptionsStart = new BitmapFactory.Options();
                bmpOptionsStart.inJustDecodeBounds = true;
                Bitmap bmp = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.placeholder, bmpOptionsStart);
                int imageStartHeight = bmpOptionsStart.outHeight;
                int imageStartWidth = bmpOptionsStart.outWidth;
                String imageStartType = bmpOptionsStart.outMimeType;

                holder.aFormThumbnailImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.aFormThumbnailImageView.setImageResource(R.drawable.placeholder);
                // Clearing the tag makes any load still pending for this view's previous row fail
                // the tag check and leave the placeholder in place.
                holder.aFormThumbnailImageView.setTag(null);
            }

        }

        return convertView;
    }

    /**
     * Same as the fragment's method: invalid JSON yields an empty object instead of an exception.
     */
    public JSONObject jsonStringToDictionary(String jsonKeyValueString) {
        JSONObject jsonKeyValueDict = new JSONObject();

        try {
            jsonKeyValueDict = new JSONObject(jsonKeyValueString);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonKeyValueDict;
    }

    /**
     * Returns 1 only when the phone_view resource is true and the two ratios differ by less than
     * 30 percent of the view ratio; otherwise it returns 0. The view ratio is height over width
     * and the image ratio is width over height. Either becomes 1 when its divisor is zero.
     */
    public int imageRatioTestingWithImageView(Integer aViewHeight, Integer aViewWidth, BitmapFactory.Options bitmapOptions) {

        Integer returnValue;
        returnValue = 0;
        Integer imageHeight = Integer.valueOf(0);

        Float thumbnailMaxAspectRatioDifference;
        Float aView_aspect_ratio;
        Float imageAspectRatio;
        Float ratioDifference;

        imageHeight = bitmapOptions.outHeight;
        Integer imageWidth = bitmapOptions.outWidth;

        aView_aspect_ratio = Float.valueOf(1f);
        imageAspectRatio = Float.valueOf(1f);

        try {
            aView_aspect_ratio = aViewWidth.intValue() != 0 ? aViewHeight.floatValue() / aViewWidth.floatValue() : 1f;
        } catch (ArithmeticException e) {
            aView_aspect_ratio = Float.valueOf(1f);
        }


        try {
            imageAspectRatio = imageHeight.intValue() != 0 ? imageWidth.floatValue() / imageHeight.floatValue() : 1f;
        } catch (ArithmeticException e) {
            imageAspectRatio = Float.valueOf(1f);
        }

        // For example, a view 200 high and 100 wide gives 2.0. An image 400 wide and 200 high also
        // gives 2.0, so the difference is 0 and the result is 1. An image 100 wide and 200 high
        // gives 0.5, so the difference is (2 - 0.5) / 2 = 0.75 and the result is 0.
        ratioDifference = Float.valueOf((aView_aspect_ratio.floatValue() - imageAspectRatio.floatValue()) / aView_aspect_ratio.floatValue());
        ratioDifference = Math.abs(ratioDifference);

        // When phone_view is false, returnValue stays 0 whatever the ratios are.
        if (context.getResources().getBoolean(R.bool.phone_view)) {
            thumbnailMaxAspectRatioDifference = 0.3f;

            if (ratioDifference < thumbnailMaxAspectRatioDifference) {
                returnValue = 1;
            }

        } else {
            thumbnailMaxAspectRatioDifference = ratioDifference;
        }

        return returnValue;
    }
}
