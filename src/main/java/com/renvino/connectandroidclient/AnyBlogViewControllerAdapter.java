/*
 * Turns a JSON array of posts into list rows, one reused row layout per post. getView reads each
 * post, parses its nested PostContent JSON string, formats the date and counts replies by
 * PostType, then binds a cached row holder. The group feature object decides which controls show
 * and what they say, through its ContactStaff, Timestamp and SocialType keys. Media and user
 * records come from the shared loader; on a cache miss a background task fetches the item, and for
 * media it then calls notifyDataSetChanged so the row is bound again. Button clicks reach listener
 * callbacks, with the post ID carried as the view tag.
 */
package com.renvino.connectandroidclient;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.renvino.connectandroidclient.FSG.FSGImageLoader;
import com.renvino.connectandroidclient.FSG.MyApplication;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnyBlogViewControllerAdapter extends BaseAdapter {

    private Context context;
    /**
     * Read on every getView call. Missing keys give 0 or "" through the opt methods, so the
     * contact button, date label and social buttons stay hidden.
     */
    private JSONObject groupFeatureDataMutableDictionary;
    private FSGImageLoader fsgImageLoader;
    /**
     * Each element is cast to JSONObject in getView. getCount reads the length on each call, so a
     * new array from the setter shows once the list is told to refresh.
     */
    private JSONArray blogObjectsMutableArray;
    /**
     * The three listeners may be null; each click handler checks for null before forwarding the
     * clicked view.
     */
    private AnyBlogViewController.BtnClickListenerContact mClickListenerContact;
    private AnyBlogViewController.BtnClickListenerComment mClickListenerComment;
    private AnyBlogViewController.BtnClickListenerLike mClickListenerLike;
    private String tokenID;
    private String userIDEnc;
    /**
     * Background for rows whose UserIDEncrypted matches userIDEnc, compared ignoring case; all
     * other rows get a transparent background.
     */
    private int currentShadowColor;
    /**
     * The two media listeners are attached to a row's VideoView only when that row is first
     * inflated.
     */
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;

    public void setUserIDEnc(String userIDEnc) {
        this.userIDEnc = userIDEnc;
    }

    public void setCurrentShadowColor(int currentShadowColor) {
        this.currentShadowColor = currentShadowColor;
    }

    /**
     * Only replaces the reference; the caller must call notifyDataSetChanged for the list to pick
     * up the new posts.
     */
    public void setBlogObjectsMutableArray(JSONArray blogObjectsMutableArray) {
        this.blogObjectsMutableArray = blogObjectsMutableArray;
    }

    public void setFsgImageLoader(FSGImageLoader fsgImageLoader) {
        this.fsgImageLoader = fsgImageLoader;
    }

    /**
     * The context must be an Activity whose application is a MyApplication, because getView casts
     * it to inflate rows and to reach the user cache.
     */
    public AnyBlogViewControllerAdapter(Context context, JSONArray blogObjectsMutableArray, JSONObject groupFeatureDataMutableDictionary, FSGImageLoader fsgImageLoader, AnyBlogViewController.BtnClickListenerLike mClickListenerLike, AnyBlogViewController.BtnClickListenerComment mClickListenerComment, AnyBlogViewController.BtnClickListenerContact mClickListenerContact, String tokenID, String userIDEnc, int currentShadowColor, MediaPlayer.OnPreparedListener onPreparedListener, MediaPlayer.OnCompletionListener onCompletionListener) {
        this.context = context;
        this.blogObjectsMutableArray = blogObjectsMutableArray;
        this.fsgImageLoader = fsgImageLoader;
        this.mClickListenerLike = mClickListenerLike;
        this.mClickListenerComment = mClickListenerComment;
        this.mClickListenerContact = mClickListenerContact;
        this.tokenID = tokenID;
        this.userIDEnc = userIDEnc;
        this.currentShadowColor = currentShadowColor;
        this.groupFeatureDataMutableDictionary = groupFeatureDataMutableDictionary;
        this.onPreparedListener = onPreparedListener;
        this.onCompletionListener = onCompletionListener;
    }

    @Override
    public int getCount() {
        return blogObjectsMutableArray.length();
    }

    @Override
    public Object getItem(int i) {
        return blogObjectsMutableArray.opt(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports ID 0, so row IDs don't tell posts apart.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // One view type, so any convertView handed back is an any_blog_style_1_up row carrying an
        // AnyBlogStyle1Up tag.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // opt returns null for a position outside the array.
        JSONObject blogObject = (JSONObject) this.blogObjectsMutableArray.opt(position);
        int postID = blogObject.optInt("PostID");
        // Only element 0 of Images is ever shown.
        final JSONArray imageConnected = (JSONArray) blogObject.opt("Images");
        String postDate = blogObject.optString("PostDate");
        String stringPostContent = blogObject.optString("PostContent");
        // Starts empty, so if PostContent is missing or not valid JSON the opt calls below give ""
        // and the getString calls throw.
        JSONObject postContent = new JSONObject();
        try {
            postContent = new JSONObject(stringPostContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String postDescription = postContent.optString("PostSummary");
        String postTitle = blogObject.optString("PostTitle");
        String postVideoGUID = null;
        // getString throws when the key is absent, and the catch turns that into null, which the
        // media branch below reads as "no video".
        try {
            postVideoGUID = postContent.getString("PostVideoGUID");
        } catch (JSONException e) {
            postVideoGUID = null;
        }
        String postPreviewVideoGUID = null;
        try {
            postPreviewVideoGUID = postContent.getString("PostPreviewVideoGUID");
        } catch (JSONException e) {
            postPreviewVideoGUID = null;
        }
        String postAttachmentGUID = null;
        try {
            postAttachmentGUID = postContent.getString("PostAttachmentGUID");
        } catch (JSONException e) {
            postAttachmentGUID = null;
        }

        Date aDate = null;
        // The date is formatted only when PostDate is non-empty and readable. Otherwise aDate is
        // null and the label is cleared when timestamps are on.
        if (postDate.length() > 0) {
            aDate = deserializeJsonDateString13(postDate);
            // Formats in the device's default locale and time zone, with month name, day, year and
            // 12-hour time.
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy, h:mm a");
            if (aDate != null)
                postDate = sdf.format(aDate);
        }

        JSONArray comments = blogObject.optJSONArray("Comments");

        // Only PostType 2 counts as a comment and 3 as a prayer or like; other types are ignored.
        // For types [2, 3, 2, 5] this gives commentCount 2 and prayCount 1.
        int commentCount = 0;
        int prayCount = 0;
        if (comments.length() > 0) {
            for (int i1 = 0; i1 < comments.length(); i1++) {
                JSONObject comment = comments.optJSONObject(i1);
                int postType = comment.optInt("PostType");
                if (postType == 2) {
                    commentCount++;
                } else if (postType == 3) {
                    prayCount++;
                }
            }
        } else {
            prayCount = 0;
            commentCount = 0;
        }
        final AnyBlogStyle1Up holder;
        // A new row is inflated and its child views looked up once into a holder kept as the
        // view's tag. A recycled row reuses that holder and skips the lookups.
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.any_blog_style_1_up, parent, false);
            holder = new AnyBlogStyle1Up();
            holder.aView = (LinearLayout) convertView.findViewById(R.id.aView);
            holder.aDateLabel = (TextView)  convertView.findViewById(R.id.aDateLabel);
            holder.aImageView = (ImageView) convertView.findViewById(R.id.aImageView);
            holder.aTitleLabel = (TextView)  convertView.findViewById(R.id.aTitleLabel);
            holder.aLargeTextView = (TextView)  convertView.findViewById(R.id.aLargeTextView);

            holder.aBottomLikeButton = (Button) convertView.findViewById(R.id.aBottomLikeButton);
            holder.aBottomCommentButton = (Button) convertView.findViewById(R.id.aBottomCommentButton);

            holder.aContactButton = (Button) convertView.findViewById(R.id.aContactButton);

            holder.aSocialShadingView = (LinearLayout) convertView.findViewById(R.id.aSocialShadingView);
            holder.aVideoView = (VideoView) convertView.findViewById(R.id.aVideoView);
            holder.aVideoView.setOnPreparedListener(onPreparedListener);
            holder.aVideoView.setOnCompletionListener(onCompletionListener);
            holder.aAnyBlogLoadingSpinner = (ProgressBar) convertView.findViewById(R.id.aAnyBlogLoadingSpinner);

            // Both branches reset the image to the placeholder and empty the video view before
            // binding. A recycled row still holds the previous post's media until this runs.
            holder.aImageView.setImageResource(R.drawable.placeholder);

            holder.aVideoView.stopPlayback();
            holder.aVideoView.setVisibility(View.GONE);
            holder.aVideoView.setVisibility(View.VISIBLE);
            holder.aVideoView.setVideoURI(null);
            // Keeps the video view from taking focus away from the list row.
            holder.aVideoView.setFocusable(false);
            convertView.setTag(holder);
        } else {
            holder = (AnyBlogStyle1Up) convertView.getTag();
            holder.aImageView.setImageResource(R.drawable.placeholder);
            // Only recycled rows get this white video background here; new rows get it later, and
            // only in the preview-video branch.
            holder.aVideoView.setBackgroundColor(Color.WHITE);
            holder.aVideoView.stopPlayback();
            holder.aVideoView.setVisibility(View.GONE);
            holder.aVideoView.setVisibility(View.VISIBLE);
            holder.aVideoView.setVideoURI(null);
            holder.aVideoView.setFocusable(false);
        }
        if (blogObject != null) {
            holder.aAnyBlogLoadingSpinner.setProgress(100);
            holder.aAnyBlogLoadingSpinner.setVisibility(View.GONE);
            // ContactStaff 1 turns the row into a staff card. The description comes from
            // PostArticle, and the title is rebuilt from the "Last, First" PostTitle plus
            // PostSummary. For example, "Doe, Ann" with summary "Principal" gives "Ann Doe -
            // Principal".
            int contactStaff = groupFeatureDataMutableDictionary.optInt("ContactStaff", 0);
            if (contactStaff == 1) {
                holder.aContactButton.setVisibility(View.VISIBLE);
                // The tag carries the post ID so the contact listener can tell which post was
                // pressed.
                holder.aContactButton.setTag(postID);
                holder.aContactButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mClickListenerContact != null) {
                            mClickListenerContact.selectStaffMemberButtonPressed(view);
                        }
                    }
                });
                postDescription = postContent.optString("PostArticle");
                postTitle = getFirstNameWithFullName(blogObject.optString("PostTitle")) + " " +
                        getLastNameWithFullName(blogObject.optString("PostTitle")) + " - " +
                        postContent.optString("PostSummary");
            } else {
                holder.aContactButton.setVisibility(View.GONE);
            }
        }
        // Timestamp 1 shows the label, with text only when the date was parsed, so unparsed text
        // never appears. Any other value hides the label.
        int showTimeStamp = groupFeatureDataMutableDictionary.optInt("Timestamp");
        if (showTimeStamp == 1) {
            holder.aDateLabel.setVisibility(View.VISIBLE);
            if (aDate != null) {
                holder.aDateLabel.setText(postDate);
            } else {
                holder.aDateLabel.setText("");
            }
        } else {
            holder.aDateLabel.setVisibility(View.GONE);
        }
        holder.aLargeTextView.setText(postDescription);
        holder.aTitleLabel.setText(postTitle);
        // Picks one kind of media. With no PostVideoGUID, the first image shows, or no media at
        // all if there are no images. With both a video and a preview GUID, the preview video
        // plays. With a video GUID but no preview, a fixed preview drawable shows.
        if (postVideoGUID == null) {
            if (imageConnected.length() > 0) {
                holder.aImageView.setVisibility(View.VISIBLE);
                holder.aVideoView.setVisibility(View.GONE);
                final JSONObject object = (JSONObject) imageConnected.opt(0);
                // A cache hit decodes the stored file directly on the calling thread and shows it
                // fit-centered.
                if (fsgImageLoader.isImageCachedWithID((String) object.opt("ImageID"))) {
                    holder.aImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    options.inJustDecodeBounds = true;
                    Bitmap bitmap = BitmapFactory.decodeFile(fsgImageLoader.helpMeGetImageWithID((String) object.opt("ImageID")).getAbsolutePath());

                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                    holder.aImageView.setImageDrawable(drawable);
                } else {
                    // On a cache miss the placeholder stays. A background task fetches the file,
                    // and on a non-null result it refreshes the whole list, so getView runs again
                    // and takes the cached branch. Each bind of an uncached row starts another
                    // such task.
                    final AnyBlogViewControllerAdapter adapter = this;
                    AsyncTask<Void, Void, File> fileLoader = new AsyncTask<Void, Void, File>() {
                        @Override
                        protected File doInBackground(Void... voids) {
                            // Reads the image ID again inside the task from the final images array
                            // captured from this bind.
                            JSONObject object = (JSONObject) imageConnected.opt(0);
                            return fsgImageLoader.helpMeGetImageWithID((String) object.opt("ImageID"));

                        }

                        @Override
                        protected void onPostExecute(File file) {
                            super.onPostExecute(file);
                            if (file != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    };
                    fileLoader.execute();
                }
            } else {
                holder.aImageView.setVisibility(View.GONE);
                holder.aVideoView.setVisibility(View.GONE);
            }
        } else {
            // The spinner shows and the video stays hidden until the preview file is in the cache.
            if (postPreviewVideoGUID != null) {
                holder.aImageView.setVisibility(View.GONE);

                holder.aVideoView.setBackgroundColor(Color.WHITE);
                // The tag holds the full video GUID, not the preview GUID that is loaded into the
                // view.
                holder.aVideoView.setTag(postVideoGUID);
                holder.aAnyBlogLoadingSpinner.setProgress(0);
                holder.aAnyBlogLoadingSpinner.setVisibility(View.VISIBLE);
                holder.aVideoView.setVisibility(View.GONE);
                if (fsgImageLoader.isVideoCachedWithID(postPreviewVideoGUID)) {
                    holder.aAnyBlogLoadingSpinner.setProgress(100);
                    holder.aAnyBlogLoadingSpinner.setVisibility(View.GONE);
                    holder.aVideoView.stopPlayback();
                    // The URI is built from the cached file's path. Once a source is set, the
                    // spinner hides and the background turns transparent.
                    holder.aVideoView.setVideoURI(Uri.parse(fsgImageLoader.helpMeGetVideoWithID(postPreviewVideoGUID).getPath()));
                    holder.aVideoView.setVisibility(View.VISIBLE);
                    holder.aVideoView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    // Fetches the preview video in the background and refreshes the list on
                    // success, so the next bind finds it cached and loads it.
                    final String finalPostVideoGUID = postPreviewVideoGUID;
                    final AnyBlogViewControllerAdapter adapter = this;
                    AsyncTask<Void, Void, File> fileLoader = new AsyncTask<Void, Void, File>() {
                        @Override
                        protected File doInBackground(Void... voids) {

                            return fsgImageLoader.helpMeGetVideoWithID(finalPostVideoGUID);

                        }

                        @Override
                        protected void onPostExecute(File file) {
                            super.onPostExecute(file);
                            if (file != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    };
                    fileLoader.execute();
                }
            } else {
                holder.aImageView.setVisibility(View.VISIBLE);
                holder.aVideoView.setVisibility(View.GONE);
                holder.aImageView.setImageResource(R.drawable.previewvideo);
            }
        }
        // SocialType is compared ignoring case. "Prayer" uses the heart icon and "Social" the
        // thumb icon; any other value hides both buttons and the shading strip.
        if (groupFeatureDataMutableDictionary.optString("SocialType").equalsIgnoreCase("Prayer") || groupFeatureDataMutableDictionary.optString("SocialType").equalsIgnoreCase("Social")) {
            holder.aBottomLikeButton.setVisibility(View.VISIBLE);
            holder.aBottomCommentButton.setVisibility(View.VISIBLE);
            holder.aSocialShadingView.setVisibility(View.VISIBLE);
            if (groupFeatureDataMutableDictionary.optString("SocialType").equalsIgnoreCase("Prayer")) {
                holder.aBottomCommentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comment, 0, 0, 0);
                holder.aBottomLikeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.heart, 0, 0, 0);
            } else {
                holder.aBottomCommentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comment, 0, 0, 0);
                holder.aBottomLikeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.thumb, 0, 0, 0);
            }
        } else {
            holder.aBottomLikeButton.setVisibility(View.GONE);
            holder.aBottomCommentButton.setVisibility(View.GONE);
            holder.aSocialShadingView.setVisibility(View.GONE);
        }
        // The Prayer and Social branches do the same user-cache and button steps and differ only
        // in the like button's label.
        if (groupFeatureDataMutableDictionary.optString("SocialType").equalsIgnoreCase("Prayer") || groupFeatureDataMutableDictionary.optString("SocialType").equalsIgnoreCase("Social")) {
            if (groupFeatureDataMutableDictionary.optString("SocialType").equalsIgnoreCase("Prayer")) {
                // The poster's encrypted user ID is both the user-cache key and the value compared
                // against userIDEnc for highlighting; a missing field gives "".
                final String cacheKey = blogObject.optString("UserIDEncrypted");
                // The user cache is one JSONObject held by the application and shared by all rows,
                // so a poster is fetched only until their record is stored.
                JSONObject cachedUser = ((MyApplication) ((Activity) context).getApplication()).getUserCache().optJSONObject(cacheKey);
                if (cachedUser == null) {
                    WeakReference<TextView> viewWeakReference = new WeakReference<>(holder.aTitleLabel);
                    // Fetches the poster's record with the session token and stores it only when
                    // it parses to a non-empty object. Text that isn't valid JSON leaves temp
                    // empty, so nothing is stored. No refresh is triggered afterwards.
                    AsyncTask<Void, Void, String> LoadAvatar2 = new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... voids) {
                            String userData = fsgImageLoader.getAndCacheUser(tokenID, cacheKey);
                            return userData;
                        }

                        @Override
                        protected void onPostExecute(String string) {
                            super.onPostExecute(string);
                            if (viewWeakReference != null) {
                                TextView s = viewWeakReference.get();
                                JSONObject temp = new JSONObject();
                                try {
                                    temp = new JSONObject(string);
                                } catch (JSONException e) {
                                }
                                if (temp.length() > 0) {
                                    try {
                                        ((MyApplication) ((Activity) context).getApplication()).getUserCache().put(cacheKey, temp);
                                    } catch (JSONException e) {
                                    }
                                }
                            }
                        }
                    };
                    LoadAvatar2.execute();
                }
                // Highlights the current user's own posts with the shadow color; a null userIDEnc
                // leaves every row transparent.
                if (userIDEnc != null) {
                    if (userIDEnc.equalsIgnoreCase(cacheKey)) {
                        holder.aView.setBackgroundColor(currentShadowColor);
                    } else {
                        holder.aView.setBackgroundColor(Color.TRANSPARENT);
                    }
                } else {
                    holder.aView.setBackgroundColor(Color.TRANSPARENT);
                }

                // Tags and listeners are set again on every bind, so a recycled button always
                // points at the post it now shows.
                holder.aBottomCommentButton.setTag(postID);
                holder.aBottomCommentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mClickListenerComment != null) {
                            mClickListenerComment.addComment(view);
                        }
                    }
                });
                holder.aBottomLikeButton.setTag(postID);
                holder.aBottomLikeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mClickListenerLike != null) {
                            mClickListenerLike.addLike(view);
                        }
                    }
                });
                if (commentCount > 0) {
                    // For example, three PostType 2 replies give "Comments - 3".
                    holder.aBottomCommentButton.setText("Comments" + " - " + commentCount);
                } else {
                    holder.aBottomCommentButton.setText("Comments");
                }
                if (prayCount > 0) {
                    // For example, two PostType 3 replies give "Pray - 2".
                    holder.aBottomLikeButton.setText("Pray" + " - " + prayCount);
                } else {
                    holder.aBottomLikeButton.setText("Pray");
                }
            } else {
                final String cacheKey = blogObject.optString("UserIDEncrypted");
                JSONObject cachedUser = ((MyApplication) ((Activity) context).getApplication()).getUserCache().optJSONObject(cacheKey);
                if (cachedUser == null) {
                    WeakReference<TextView> viewWeakReference = new WeakReference<>(holder.aTitleLabel);
                    AsyncTask<Void, Void, String> LoadAvatar2 = new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... voids) {
                            String userData = fsgImageLoader.getAndCacheUser(tokenID, cacheKey);
                            return userData;
                        }

                        @Override
                        protected void onPostExecute(String string) {
                            super.onPostExecute(string);
                            if (viewWeakReference != null) {
                                TextView s = viewWeakReference.get();
                                JSONObject temp = new JSONObject();
                                try {
                                    temp = new JSONObject(string);
                                } catch (JSONException e) {
                                }
                                if (temp.length() > 0) {
                                    try {
                                        ((MyApplication) ((Activity) context).getApplication()).getUserCache().put(cacheKey, temp);
                                    } catch (JSONException e) {
                                    }
                                }
                            }
                        }
                    };
                    LoadAvatar2.execute();
                }
                if (userIDEnc != null) {
                    if (userIDEnc.equalsIgnoreCase(cacheKey)) {
                        holder.aView.setBackgroundColor(currentShadowColor);
                    } else {
                        holder.aView.setBackgroundColor(Color.TRANSPARENT);
                    }
                } else {
                    holder.aView.setBackgroundColor(Color.TRANSPARENT);
                }

                holder.aBottomCommentButton.setTag(postID);
                holder.aBottomCommentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mClickListenerComment != null) {
                            mClickListenerComment.addComment(view);
                        }
                    }
                });
                holder.aBottomLikeButton.setTag(postID);
                holder.aBottomLikeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mClickListenerLike != null) {
                            mClickListenerLike.addLike(view);
                        }
                    }
                });
                // The same reply counts as in the Prayer branch; the like label below also uses
                // the PostType 3 count.
                if (commentCount > 0) {
                    holder.aBottomCommentButton.setText("Comments" + " - " + commentCount);
                } else {
                    holder.aBottomCommentButton.setText("Comments");
                }
                if (prayCount > 0) {
                    holder.aBottomLikeButton.setText("Like" + " - " + prayCount);
                } else {
                    holder.aBottomLikeButton.setText("Like");
                }
            }
        }

        return convertView;
    }

    /**
     * Compares the view's width-to-height ratio with the image's, taken from options.outWidth and
     * outHeight. Returns 1 only when the phone_view resource is true and the relative difference
     * is under 0.3; otherwise it returns 0. For example, a 300x200 view (1.5) and a 400x300 image
     * (1.333) differ by about 0.11, which gives 1 on a phone layout.
     */
    public int imageRatioTestingWithImageView (Integer viewWidth, Integer viewHeight, BitmapFactory.Options options) {
        Integer anImageRatioTest = Integer.valueOf (0);
        Integer anImageHeight = Integer.valueOf (0);
        anImageHeight = Integer.valueOf (options.outHeight);
        Integer anImageWidth = Integer.valueOf (options.outWidth);
        Float anImageViewRatio = Float.valueOf (1.0f);
        Float anImageRatio = Float.valueOf (1.0f);
        try  {
            // Float division never throws ArithmeticException, so a zero height keeps the ratio
            // at 1.
            anImageViewRatio = Float.valueOf (viewHeight.intValue() == 0 ? 1.0f : (float)viewWidth / (float)viewHeight);
        } catch (ArithmeticException ae)
        {
        }
        // A zero image height gives a ratio of 1, so bounds that were never filled compare as a
        // square image.
        try  {
            anImageRatio = Float.valueOf (anImageHeight.intValue() == 0 ? 1.0f : (float)anImageWidth / (float)anImageHeight);
        } catch (ArithmeticException ae)
        {
        }
        // A zero view width makes the view ratio 0, so this division yields infinity or NaN.
        // Neither is below 0.3, so the result is 0.
        Float aDifferencePercent = Float.valueOf ((anImageViewRatio - anImageRatio) / anImageViewRatio);
        aDifferencePercent = Float.valueOf (Math.abs (aDifferencePercent.floatValue()));

        Boolean iPhoneMode = this.context.getResources().getBoolean(R. bool.phone_view);
        if (iPhoneMode)  {
            if (aDifferencePercent.floatValue() < 0.3f)   {
                anImageRatioTest = Integer.valueOf (1);
            }
        } else  {
            if (aDifferencePercent.floatValue() < 0.5f)
            {
            }
        }
        return anImageRatioTest.intValue();
    }

    /**
     * Holds the child views of one inflated row so that getView can rebind a recycled row without
     * looking them up again.
     */
    static class AnyBlogStyle1Up {

        TextView aDateLabel;
        ImageView aImageView;
        TextView aTitleLabel;
        TextView aLargeTextView;

        Button aBottomLikeButton;
        Button aBottomCommentButton;

        Button aContactButton;

        LinearLayout aSocialShadingView;

        VideoView aVideoView;
        ProgressBar aAnyBlogLoadingSpinner;
        LinearLayout aView;
    }

    /**
     * Returns an empty object, never null, when the text isn't valid JSON, after printing the
     * stack trace.
     */
    public JSONObject jsonStringToDictionary(String aJsonString) {
        JSONObject aJsonDictionary = new JSONObject();
        try {
            aJsonDictionary = new JSONObject(aJsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return aJsonDictionary;
    }

    public Date deserializeJsonDateString13(String jsonDateString) {
        int anIndex = jsonDateString.indexOf("(");
        anIndex++;
        // Takes exactly 13 characters after the first "(" as epoch milliseconds. For example,
        // "/Date(1234567890123+0000)/" gives substring(6, 19) = "1234567890123", and any suffix
        // after those digits is ignored. With no "(" the read starts at index 0. Fewer than 13
        // characters after it, or non-digits, give null.
        try {
            String aSubString = jsonDateString.substring(anIndex, anIndex+13);
            // A leading minus counts among the 13 characters, so "(-123456789012)" parses as a
            // time before the epoch.
            Long aMillisecondsPart = Long.valueOf(aSubString);
            Date anNSDate = new Date(aMillisecondsPart);
            return anNSDate;
        } catch (IndexOutOfBoundsException e) {
            return null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Reads whole seconds from the first 10 characters, left-padding shorter input with zeros. A
     * leading minus stays in front of the padding. For example, "12345" becomes "0000012345",
     * which is 12345000 ms, and "-5" becomes "-000000005". Longer input is cut to its first 10
     * characters, and non-digits throw NumberFormatException.
     */
    public Date deserializeJsonDateString10(String jsonDateString) {
        String aString = jsonDateString;
        if (aString.length() < 10) {
            for (; aString.length() < 10;) {
                if (aString.startsWith("-")) {
                    String newString = "0" + aString.substring(1);
                    aString = "-" + newString;
                } else {
                    aString = "0" + aString;
                }
            }
        }
        // jsonDateString [0..9]
        String aMillisecondsString = aString.substring(0,10);

        int aMillisecondsPart2 = Integer.parseInt(aMillisecondsString);
        Long aMillisecondsPart = Long.valueOf(aMillisecondsPart2);
        // Multiplying by 1000L works in long arithmetic; an int product of ten-digit seconds would
        // overflow.
        aMillisecondsPart = Long.valueOf(aMillisecondsPart2*1000L);
        Date anNSDate = new Date(aMillisecondsPart);
        return anNSDate;
    }

    /**
     * Expects "Last, First" and returns the text between the first and second comma, trimmed.
     * "Doe, Ann" gives "Ann"; with no comma, or with nothing after it, as in "Doe,", split yields
     * one element and the result is "".
     */
    public String getFirstNameWithFullName(String aFullName) {
        List<String> aParsedString = Arrays.asList(aFullName.split(","));
        if (aParsedString.size() > 1) {
            String returnString = aParsedString.get(1);
            return stringByTrimmingLeadingWhitespaceFromString(returnString);
        } else {
            return "";
        }
    }

    /**
     * String.trim removes whitespace from both ends, not only the start.
     */
    public String stringByTrimmingLeadingWhitespaceFromString(String aString) {
        return aString.trim();
    }

    /**
     * Returns the text before the first comma, untrimmed, or the whole string when there is no
     * comma. An input of only commas such as "," splits to an empty array, so "" is returned.
     */
    public String getLastNameWithFullName(String aFullName) {
        List<String> aParsedString = Arrays.asList(aFullName.split(","));
        if (aParsedString.size() > 0) {
            return aParsedString.get(0);
        } else {
            return "";
        }
    }
}
