/*
 * Binds a JSON array of feed posts to list rows, one row per post, and reuses inflated rows
 * through a holder kept in the row tag. For each row, getView reads the post, looks up its blog in
 * blogLookupMutableDictionary and its notification state in sortedNotificationsMutableDictionary.
 * It then fills the icon, date, title, summary, image or video preview, "new" badge and
 * like/comment bar. Media and user details not yet cached are fetched by background tasks, and
 * finished media fetches call notifyDataSetChanged so the rows bind again. Button taps go to
 * listeners supplied by the caller, with the post or blog ID in the view's tag. The remaining
 * helpers convert colors, JSON text, server date strings and image aspect ratios.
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
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedViewControllerAdapter extends BaseAdapter{
	
	/**
	 * Feed posts, each a JSONObject that getView reads for PostID, PostDate, BlogID, PostContent,
	 * Images, Comments, PostTitle and UserIDEncrypted; its length is the row count.
	 */
	private JSONArray blogObjectsMutableArray;
	/**
	 * Cast to Activity in getView for the layout inflater and the MyApplication user cache, so it
	 * must be an Activity.
	 */
	private Context context;
	/**
	 * Supplies cached icons, images and videos as well as user lookups, and is also called from
	 * background threads.
	 */
	private FSGImageLoader fsgImageLoader;
	/**
	 * Like, comment and shared-by callbacks; each is checked for null at tap time, so any of them
	 * may be null.
	 */
	private FeedViewController.BtnClickListenerLike mClickListenerLike;
	private FeedViewController.BtnClickListenerComment mClickListenerComment;
	private FeedViewController.BtnClickListenerSharedBy mClickListenerSharedBy;
	/**
	 * Passed with a poster's encrypted ID to getAndCacheUser when that user is not yet in the
	 * application cache.
	 */
	private String tokenID;
	/**
	 * Compared case-insensitively with a post's UserIDEncrypted to highlight the current user's
	 * posts; null turns the highlight off.
	 */
	private String userIDEnc;
	/**
	 * Row background for posts written by the current user in social and prayer groups.
	 */
	private int currentShadowColor;
	/**
	 * Base color; each row's top shading shows it lightened by lighterColorForColor.
	 */
	private int colorTheme;
	/**
	 * Keyed by the post ID as a string; each value's NotificationStatus decides whether the "new"
	 * badge shows.
	 */
	private JSONObject sortedNotificationsMutableDictionary;
	/**
	 * Keyed by String.valueOf of the blog ID held as a double, so blog 5 is looked up under "5.0";
	 * each value supplies BlogType, BlogDesc and GroupFeatureData.
	 */
	private JSONObject blogLookupMutableDictionary;
	/**
	 * Both listeners are attached to each VideoView once, when its row is first inflated.
	 */
	private MediaPlayer.OnPreparedListener onPreparedListener;
	private MediaPlayer.OnCompletionListener onCompletionListener;
	
	/**
	 * Like the setters below, replaces a value that getView reads on its next call; rows already
	 * on screen keep their content until they are bound again.
	 */
	public void setUserIDEnc(String mUserIDEnc){
		userIDEnc = mUserIDEnc;
	}
	
	public void setSortedNotificationsMutableDictionary(JSONObject mSortedNotificationsMutableDictionary){
		sortedNotificationsMutableDictionary = mSortedNotificationsMutableDictionary;
	} 
	
	public void setCurrentShadowColor(int mCurrentShadowColor){
		currentShadowColor = mCurrentShadowColor;
	}
	
	public void setBlogObjectsMutableArray(JSONArray mBlogObjectsMutableArray){
		blogObjectsMutableArray = mBlogObjectsMutableArray;
	}
	
	public void setFsgImageLoader(FSGImageLoader mFSGImageLoader){
		fsgImageLoader = mFSGImageLoader;
	}
	
	/**
	 * Stores every collaborator and lookup table. getView dereferences blogObjectsMutableArray,
	 * blogLookupMutableDictionary, sortedNotificationsMutableDictionary and fsgImageLoader
	 * directly, so they must be non-null before the list draws.
	 */
	public FeedViewControllerAdapter(Context mContext,JSONArray blogObjectsMutableArray,FSGImageLoader mFsgImageLoader,FeedViewController.BtnClickListenerLike mClickListenerLike,FeedViewController.BtnClickListenerComment mClickListenerComment
			,FeedViewController.BtnClickListenerSharedBy mClickListenerSharedBy,String tokenID,String userIDEnc,int currentShadowColor,int colorTheme, JSONObject sortedNotificationsMutableDictionary,JSONObject blogLookupMutableDictionary
			,MediaPlayer.OnPreparedListener onPreparedListener,MediaPlayer.OnCompletionListener onCompletionListener){
	
		context = mContext;
		this.blogObjectsMutableArray = blogObjectsMutableArray;
		fsgImageLoader = mFsgImageLoader;
		this.mClickListenerLike = mClickListenerLike;
		this.mClickListenerComment = mClickListenerComment;
		this.mClickListenerSharedBy = mClickListenerSharedBy;
		this.tokenID = tokenID;
		this.userIDEnc = userIDEnc;
		this.currentShadowColor = currentShadowColor;
		this.colorTheme = colorTheme;
		this.sortedNotificationsMutableDictionary = sortedNotificationsMutableDictionary;
		this.blogLookupMutableDictionary = blogLookupMutableDictionary;
		this.onPreparedListener = onPreparedListener;
		this.onCompletionListener = onCompletionListener;
	}

	/**
	 * Reads the current array on each call, so swapping it with setBlogObjectsMutableArray changes
	 * the count on the next layout pass.
	 */
	@Override
	public int getCount() {
		return blogObjectsMutableArray.length();
	}

	/**
	 * opt returns null for an index past the end instead of throwing.
	 */
	@Override
	public Object getItem(int position) {
		return blogObjectsMutableArray.opt(position);
	}

	/**
	 * Every row reports ID 0.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Because getViewTypeCount returns 1, every recycled convertView is a feed_style_1 row, so
	 * casting its tag to FeedStyle1 holds.
	 */
	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	/**
	 * Parses the post first, then gets a row by inflating one or reusing convertView, resets media
	 * left from a previous post, and binds each section in turn. Several sections start
	 * asynchronous loads that finish after this method returns.
	 */
	@Override
	public View getView(int position,View convertView, ViewGroup parent) {
		
		// prepare data
		FeedStyle1 holder;
		View row = convertView;
		// Each element must be a JSONObject, and the blog entry found for it must exist, since
		// both are dereferenced below.
		JSONObject blogPost = (JSONObject) blogObjectsMutableArray.opt(position);
		
		// Serves as the key for the notification lookup and as the tag on the like and comment
		// buttons.
		int postID = blogPost.optInt("PostID");
		
		// Must be a JSONArray; it is read only when the post has no PostVideoGUID.
		JSONArray imageConnected = (JSONArray) blogPost.opt("Images");
		
		String postDateStr = blogPost.optString("PostDate");
		// Held as a double, so String.valueOf produces keys such as "5.0" and the icon's tag is a
		// Double.
		double blogID = blogPost.optInt("BlogID");
		
		String postContentStr = blogPost.optString("PostContent");
		
		// PostContent arrives as JSON text; if it fails to parse, the empty object makes every
		// later read of it return its default.
		JSONObject postContent = new JSONObject();
		try {
			postContent = new JSONObject(postContentStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Date postDate = null;
		String dateLabelStr = "";
		
		// Only non-empty dates are parsed; otherwise the date label is cleared further down. The
		// formatter takes month names and AM/PM from the device's default locale.
		if (postDateStr.length() > 0) {
			postDate = deserializeJsonDateString13(postDateStr);
			
			SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM dd, yyyy, h:mm a");
			dateLabelStr = dateFormatter.format(postDate);
		}
		
		
		JSONObject groupFeatureData = new JSONObject();
		JSONObject blogLookup = blogLookupMutableDictionary.optJSONObject(String.valueOf(blogID));
		// optString yields an empty string for a missing key; that fails to parse, so
		// groupFeatureData stays empty and SocialType and IconGuid read as empty strings.
		if (blogLookup.optString("GroupFeatureData") != null) {
			try {
				groupFeatureData = new JSONObject(blogLookup.optString("GroupFeatureData"));
			} catch (JSONException e) {
			}
		}
		
		// getString throws when the key is absent, which leaves the GUID null; which of the two
		// video GUIDs is null chooses the media branch below.
		String postVideoGUID = null;
		try {
			postVideoGUID = postContent.getString("PostVideoGUID");
		} catch (JSONException e) {
		}
		
		String postPreviewVideoGUID = null;
		try {
			postPreviewVideoGUID = postContent.getString("PostPreviewVideoGUID");
		} catch (JSONException e) {
		}
		
		try {
			postContent.getString("PostAttachmentGUID");
		} catch (JSONException e) {
		}
		
		// Counts replies by PostType: type 2 is a comment and type 3 a prayer or like. For types
		// 2, 3, 3 the buttons read "Comments - 1" and "Pray - 2" (or "Like - 2"); other types
		// count toward neither.
		JSONArray comments = blogPost.optJSONArray("Comments");
		int commentCommentNumber = 0;
		int prayerCommentNumber = 0;
		
		if (comments.length() > 0) {
			for (int i = 0; i < comments.length(); i++) {
				JSONObject tempCommentDic = comments.optJSONObject(i);
				int typePost = tempCommentDic.optInt("PostType");
				
				if (typePost == 2)
					commentCommentNumber++;
				else if (typePost == 3)
					prayerCommentNumber++;
			}
		}
		
		// A new row is inflated and its child views are looked up once; the holder is then kept in
		// the row tag for reuse.
		if(row == null)
		{
		    // Assign the holder class to the returned view
			row = ((Activity)context).getLayoutInflater().inflate(R.layout.feed_style_1, parent, false);
		    holder = new FeedStyle1();
		    
		    holder.aView = (LinearLayout) row.findViewById(R.id.aView);
		    holder.aIconImageView = (Button) row.findViewById(R.id.aIconImageView);
		    holder.aSharedByLabel = (TextView) row.findViewById(R.id.aSharedByLabel);
		    holder.aDateLabel = (TextView) row.findViewById(R.id.aDateLabel);
		    holder.aTopShadingView = (LinearLayout) row.findViewById(R.id.aTopShadingView);
		    holder.aImageView = (ImageView) row.findViewById(R.id.aImageView);
		    holder.aPostSummaryLabel = (TextView) row.findViewById(R.id.aPostSummaryLabel);
		    holder.aTitleLabel = (TextView) row.findViewById(R.id.aTitleLabel);
		    holder.aBottomCommentButton = (Button) row.findViewById(R.id.aBottomCommentButton);	
		    holder.aNewImageView = (ImageView) row.findViewById(R.id.aNewImageView);
		    holder.aBottomLikeButton = (Button) row.findViewById(R.id.aBottomLikeButton);
		    holder.aSocialShadingView = (LinearLayout) row.findViewById(R.id.aSocialShadingView);
		    holder.aVideoView = (VideoView) row.findViewById(R.id.aVideoView);
		    holder.aVideoView.setOnPreparedListener(onPreparedListener);
		    holder.aVideoView.setOnCompletionListener(onCompletionListener);
		    holder.aFeedBlogLoadingSpinner = (ProgressBar) row.findViewById(R.id.aFeedLoadingSpinner);
		    
		    // Placeholders and a stopped, cleared VideoView mean a row never starts out showing
		    // media from another post.
		    holder.aIconImageView.setBackgroundResource(R.drawable.placeholder);
		    holder.aImageView.setImageResource(R.drawable.placeholder);
		    holder.aVideoView.stopPlayback();
			holder.aVideoView.setVisibility(View.GONE);
	        holder.aVideoView.setVisibility(View.VISIBLE);
			holder.aVideoView.setVideoURI(null);
			holder.aVideoView.setFocusable(false);
		    
		    row.setTag(holder);
		}
		else
		{
		    // A recycled row still shows its previous post's icon, image and video, so the same
		    // reset runs here, plus a white video background.
		    holder = (FeedStyle1) row.getTag();
		    
		    holder.aIconImageView.setBackgroundResource(R.drawable.placeholder);
		    holder.aImageView.setImageResource(R.drawable.placeholder);
		    holder.aVideoView.setBackgroundColor(Color.WHITE);
		    holder.aVideoView.stopPlayback();
			holder.aVideoView.setVisibility(View.GONE);
	        holder.aVideoView.setVisibility(View.VISIBLE);
			holder.aVideoView.setVideoURI(null);
			holder.aVideoView.setFocusable(false);
		}
		
		if (blogPost != null) {
			holder.aFeedBlogLoadingSpinner.setProgress(100);
			holder.aFeedBlogLoadingSpinner.setVisibility(View.GONE);
			
			if (postDate != null)
				holder.aDateLabel.setText(dateLabelStr);
			else
				holder.aDateLabel.setText("");
			
			// Example: a theme of 0xFF102030 becomes 0xFF435363 after 51 is added to each color
			// channel.
			holder.aTopShadingView.setBackgroundColor(lighterColorForColor(colorTheme));
			
			int blogType = blogLookup.optInt("BlogType");
			// Blog types below 24 use built-in icons, and types with no case, such as 10 to 14,
			// keep the placeholder set above. Types 24 and higher use a custom icon named by
			// IconGuid.
			if (blogType < 24) {
				switch (blogType) {
				case 1:
					holder.aIconImageView.setBackgroundResource(R.drawable.latestinfo260);
					break;
				case 2:
					holder.aIconImageView.setBackgroundResource(R.drawable.principalthoughtoftheweek260);
					break;
				case 3:
					holder.aIconImageView.setBackgroundResource(R.drawable.connectsocial260);
					break;
				case 4:
					holder.aIconImageView.setBackgroundResource(R.drawable.oursupporters260);
					break;
				case 5:
					holder.aIconImageView.setBackgroundResource(R.drawable.prayerchaincoloroption260);
					break;
				case 6:
					holder.aIconImageView.setBackgroundResource(R.drawable.blog260);
					break;
				case 7:
					holder.aIconImageView.setBackgroundResource(R.drawable.churchvideolibrary260);
					break;
				case 8:
					holder.aIconImageView.setBackgroundResource(R.drawable.videolibrary260);
					break;
				case 9:
					holder.aIconImageView.setBackgroundResource(R.drawable.prayersanddevotions260);
					break;
				case 15:
					holder.aIconImageView.setBackgroundResource(R.drawable.calendar260);
					break;
				case 16:
					holder.aIconImageView.setBackgroundResource(R.drawable.pastorthoughtoftheweek260);
					break;
				case 17:
					holder.aIconImageView.setBackgroundResource(R.drawable.pastorthoughtoftheweek260);
					break;
				case 21:
					holder.aIconImageView.setBackgroundResource(R.drawable.contactstaff260);
					break;
				case 22:
					holder.aIconImageView.setBackgroundResource(R.drawable.ourschool260);
					break;
				case 23:
					holder.aIconImageView.setBackgroundResource(R.drawable.ourchurch260);
					break;
				default:
					break;
				}
			} else {
				// custom group icon, loaded from the image cache
				final String tempIconGuid = groupFeatureData.optString("IconGuid"); 
				
				if (tempIconGuid!= null) {
					// When the PNG is already cached, it is decoded from its file on the UI thread
					// and set as the button background.
					if(fsgImageLoader.isPNGImageCachedWithID(tempIconGuid))
					{
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = 4;
						options.inJustDecodeBounds = true;
						Bitmap myBitmap = BitmapFactory.decodeFile(fsgImageLoader.helpMeGetPNGImageWithID(tempIconGuid).getAbsolutePath());
						BitmapDrawable bdrawable = new BitmapDrawable(context.getResources(),myBitmap);
						holder.aIconImageView.setBackground(bdrawable); 
					}else
					{
						// Otherwise the file is fetched off the UI thread. A non-null result
						// triggers notifyDataSetChanged, so getView runs again and repeats the
						// cache check above.
						new AsyncTask<Void, Void, File>() {
				            @Override
				            protected File doInBackground(Void... params) {
				            	File icon = fsgImageLoader.helpMeGetPNGImageWithID(tempIconGuid);
				            	
				                return icon;
				            }
				            @Override
				            protected void onPostExecute(File icon) {
				                super.onPostExecute(icon);
				                if(icon!= null)
				                notifyDataSetChanged();
				            }
				        }.execute();
					}
				}
			}
				
			// Shows the blog's description; tapping the icon passes the icon view, tagged with the
			// blog ID, to the shared-by listener.
			holder.aSharedByLabel.setText("Shared from " + blogLookup.optString("BlogDesc"));
			
			holder.aIconImageView.setTag(blogID);
			holder.aIconImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mClickListenerSharedBy!= null)
					{
						mClickListenerSharedBy.sharedByPressed(v);
					}
				}
			});
			holder.aPostSummaryLabel.setText(postContent.optString("PostSummary"));
			holder.aTitleLabel.setText(blogPost.optString("PostTitle"));
			
			// Without a PostVideoGUID, the first image shows, or both media views hide when Images
			// is empty. With both GUIDs, the cached preview video plays. A PostVideoGUID without a
			// preview shows a static preview-video picture.
			if (postVideoGUID == null) {
				if (imageConnected.length() > 0) {
					holder.aImageView.setVisibility(View.VISIBLE);
					holder.aVideoView.setVisibility(View.GONE);
					
					JSONObject tempImageDic = (JSONObject) imageConnected.opt(0);
					
					// Only the first entry of Images is shown, keyed by its ImageID.
					if(fsgImageLoader.isImageCachedWithID((String) tempImageDic.opt("ImageID")))
					{
						holder.aImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = 4;
						options.inJustDecodeBounds = true;
						Bitmap myBitmap = BitmapFactory.decodeFile(fsgImageLoader.helpMeGetImageWithID((String) tempImageDic.opt("ImageID")).getAbsolutePath());
						BitmapDrawable bdrawable = new BitmapDrawable(context.getResources(),myBitmap);
						holder.aImageView.setImageDrawable(bdrawable);
					}else
					{
						// Uses the same deferred load as the icon: a background fetch, then a list
						// rebind if a file came back.
						new AsyncTask<Void, Void, File>() {
				            @Override
				            protected File doInBackground(Void... params) {
				            	JSONObject tempImageDic = (JSONObject) imageConnected.opt(0);
				            	File icon = fsgImageLoader.helpMeGetImageWithID((String) tempImageDic.opt("ImageID"));
				            	if(icon != null)
				            	return icon;
				            	else
				            	return null;
				            }
				            @Override
				            protected void onPostExecute(File icon) {
				                super.onPostExecute(icon);
				                if(icon!=null)
				                notifyDataSetChanged();
				            }
				        }.execute();
					}
				}
				else
				{
					holder.aImageView.setVisibility(View.GONE);
					holder.aVideoView.setVisibility(View.GONE);
				}
			}
				
			else if (postPreviewVideoGUID != null) {
				holder.aImageView.setVisibility(View.GONE);
				holder.aVideoView.setBackgroundColor(Color.WHITE);
				// The tag carries the full video GUID while the view itself plays the preview.
				holder.aVideoView.setTag(postVideoGUID);
				
				// The spinner shows and the video stays hidden until the preview is in the cache.
				holder.aFeedBlogLoadingSpinner.setProgress(0);
				holder.aFeedBlogLoadingSpinner.setVisibility(View.VISIBLE);
				holder.aVideoView.setVisibility(View.GONE);
				
				if (fsgImageLoader.isVideoCachedWithID(postPreviewVideoGUID)) {
					
					holder.aFeedBlogLoadingSpinner.setProgress(100);
					holder.aFeedBlogLoadingSpinner.setVisibility(View.GONE);
					holder.aVideoView.stopPlayback();

					// The preview is loaded from its cached file's path; onPreparedListener is
					// notified once the video is ready.
					holder.aVideoView.setVideoURI(Uri.parse(fsgImageLoader.helpMeGetVideoWithID(postPreviewVideoGUID).getPath()));
					holder.aVideoView.setVisibility(View.VISIBLE);
					holder.aVideoView.setBackgroundColor(Color.TRANSPARENT);
				}else
				{
					final String finalPostVideoGUID = postPreviewVideoGUID;
					
					// Downloads the preview in the background and rebinds the list when a file is
					// returned.
					new AsyncTask<Void, Void, File>() {
			            @Override
			            protected File doInBackground(Void... params) {
			            	
			            	File vid = fsgImageLoader.helpMeGetVideoWithID(finalPostVideoGUID);
			            	
			                return vid;
			            }
			            @Override
			            protected void onPostExecute(File vid) {
			                super.onPostExecute(vid);
			                if(vid!= null)
			                notifyDataSetChanged();
			            }
			        }.execute();
				}
			}else {
				holder.aImageView.setVisibility(View.VISIBLE);
				holder.aVideoView.setVisibility(View.GONE);
				holder.aImageView.setImageResource(R.drawable.previewvideo);
			}
			
			// The like and comment bar shows only when SocialType equals "Prayer" or "Social",
			// ignoring case; any other value, including empty, hides it and clears the row
			// background.
			if (!groupFeatureData.optString("SocialType").equalsIgnoreCase("Prayer") && !groupFeatureData.optString("SocialType").equalsIgnoreCase("Social")) {
				
				holder.aBottomLikeButton.setVisibility(View.GONE);
				holder.aBottomCommentButton.setVisibility(View.GONE);
				holder.aSocialShadingView.setVisibility(View.GONE);
				holder.aView.setBackgroundColor(Color.TRANSPARENT);
				
			}else {
				
				holder.aBottomLikeButton.setVisibility(View.VISIBLE);
				holder.aBottomCommentButton.setVisibility(View.VISIBLE);
				holder.aSocialShadingView.setVisibility(View.VISIBLE);
					
				// Prayer groups get a heart icon and social groups a thumb; both use the same
				// comment icon.
				if (groupFeatureData.optString("SocialType").equalsIgnoreCase("Prayer")) {
					holder.aBottomCommentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comment, 0, 0, 0);
					holder.aBottomLikeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.heart, 0, 0, 0);
				}
				else {
					holder.aBottomCommentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comment, 0, 0, 0);
					holder.aBottomLikeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.thumb, 0, 0, 0);
				}
			}
			
			// Status 1 or 2 shows the "new" badge; status 3, any other value, or no entry for this
			// post hides it.
			if (sortedNotificationsMutableDictionary.optJSONObject(String.valueOf(postID)) != null) {
				switch (sortedNotificationsMutableDictionary.optJSONObject(String.valueOf(postID)).optInt("NotificationStatus")) {
				case 1:
					holder.aNewImageView.setVisibility(View.VISIBLE);
					
					break;
				case 2:
					holder.aNewImageView.setVisibility(View.VISIBLE);
					
					break;
				case 3:
					holder.aNewImageView.setVisibility(View.GONE);
					
					break;
				default:
					holder.aNewImageView.setVisibility(View.GONE);
					break;
				}
			}else {
				holder.aNewImageView.setVisibility(View.GONE);
			}
			
			if (groupFeatureData.optString("SocialType").equalsIgnoreCase("Prayer") || groupFeatureData.optString("SocialType").equalsIgnoreCase("Social")) {
				if (groupFeatureData.optString("SocialType").equalsIgnoreCase("Prayer")) {
					
					// The poster's encrypted ID is both the user-cache key and the value compared
					// with userIDEnc.
					final String cacheKey = blogPost.optString("UserIDEncrypted");
					JSONObject aUserInfo = ((MyApplication)((Activity) context).getApplication()).getUserCache().optJSONObject(cacheKey);
							
							
					// On a cache miss the user is fetched in the background, and a non-empty
					// parsed result is stored in the application cache. This row is not rebound,
					// but later bindings of this user's posts skip the fetch.
					if (aUserInfo == null) { // user not cached yet, fetch and cache it
								
						// Only a weak reference to the title label is captured, so the task does
						// not keep a recycled row's view alive.
						final WeakReference<TextView> titleLabelReference = new WeakReference<TextView>(holder.aTitleLabel);
						new AsyncTask<Void, Void, String>() {
				            @Override
				            protected String doInBackground(Void... params) {
				            	String aUser = fsgImageLoader.getAndCacheUser(tokenID,cacheKey);
				            	
				                return aUser;
				            }
				            @Override
				            protected void onPostExecute(String aUser) {
				                super.onPostExecute(aUser);
				                if(titleLabelReference != null)
								{
				                	TextView titleLabel = titleLabelReference.get();
				                	JSONObject aUserInfo = new JSONObject();
				                	// A reply that is not valid JSON leaves an empty object, and
				                	// empty objects are not cached.
				                	try {
										aUserInfo = new JSONObject(aUser);
									} catch (JSONException e) {
									}
				                	if (aUserInfo.length() > 0)
				                		try {
											((MyApplication)((Activity) context).getApplication()).getUserCache().put(cacheKey, aUserInfo);
										} catch (JSONException e) {
										}
								}
				            }
				        }.execute();
					    }
					
					// Own posts get currentShadowColor. The background is set on every path
					// because a recycled row may still carry another post's color.
					if (userIDEnc != null) {
						
						// highlight the current user's own posts
						if (userIDEnc.equalsIgnoreCase(cacheKey)) {
							
							holder.aView.setBackgroundColor(currentShadowColor);
						}
						else {
							holder.aView.setBackgroundColor(Color.TRANSPARENT);
						}
					}
					else {
						holder.aView.setBackgroundColor(Color.TRANSPARENT);
					}
					// The post ID in each button's tag tells the caller's listeners which post was
					// tapped.
					holder.aBottomCommentButton.setTag(postID);
					holder.aBottomCommentButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if (mClickListenerComment != null)
								mClickListenerComment.addComment(v);
						}
					});

					holder.aBottomLikeButton.setTag(postID);
					holder.aBottomLikeButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if (mClickListenerLike != null)
								mClickListenerLike.addLike(v);
						}
					});
												
					if (commentCommentNumber > 0)
						holder.aBottomCommentButton.setText("Comments - " + commentCommentNumber);
					else
						holder.aBottomCommentButton.setText("Comments");
					
					// Prayer groups label the type 3 count "Pray".
					if (prayerCommentNumber > 0)
						holder.aBottomLikeButton.setText("Pray - " + prayerCommentNumber);
					else
						holder.aBottomLikeButton.setText("Pray");
				}
				else { // social
					
					// Follows the same flow as the prayer branch and differs only in the "Like"
					// label below.
					final String cacheKey = blogPost.optString("UserIDEncrypted");
					JSONObject aUserInfo = ((MyApplication)((Activity) context).getApplication()).getUserCache().optJSONObject(cacheKey);
							
							
					if (aUserInfo == null) { // user not cached yet, fetch and cache it
								final WeakReference<TextView> titleLabelReference = new WeakReference<TextView>(holder.aTitleLabel);
								new AsyncTask<Void, Void, String>() {
						            @Override
						            protected String doInBackground(Void... params) {
						            	String aUser = fsgImageLoader.getAndCacheUser(tokenID,cacheKey);
						            	
						                return aUser;
						            }
						            @Override
						            protected void onPostExecute(String aUser) {
						                super.onPostExecute(aUser);
						                if(titleLabelReference != null)
										{
						                	TextView titleLabel = titleLabelReference.get();
						                	JSONObject aUserInfo = new JSONObject();
						                	try {
												aUserInfo = new JSONObject(aUser);
											} catch (JSONException e) {
											}
						                	if (aUserInfo.length() > 0)
						                		try {
													((MyApplication)((Activity) context).getApplication()).getUserCache().put(cacheKey, aUserInfo);
												} catch (JSONException e) {
												}
										}
						            }
						        }.execute();
					    }
					
					if (userIDEnc != null) {
						
						// highlight the current user's own posts
						if (userIDEnc.equalsIgnoreCase(cacheKey)) {
							
							holder.aView.setBackgroundColor(currentShadowColor);
						}
						else {
							holder.aView.setBackgroundColor(Color.TRANSPARENT);
						}
					}
					else {
						holder.aView.setBackgroundColor(Color.TRANSPARENT);
					}
					
					holder.aBottomCommentButton.setTag(postID);
					holder.aBottomCommentButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if (mClickListenerComment != null)
								mClickListenerComment.addComment(v);
						}
					});

					holder.aBottomLikeButton.setTag(postID);
					holder.aBottomLikeButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if (mClickListenerLike != null)
								mClickListenerLike.addLike(v);
						}
					});
												
					if (commentCommentNumber > 0)
						holder.aBottomCommentButton.setText("Comments - " + commentCommentNumber);
					else
						holder.aBottomCommentButton.setText("Comments");
					
					// Social groups label the type 3 count "Like".
					if (prayerCommentNumber > 0)
						holder.aBottomLikeButton.setText("Like - " + prayerCommentNumber);
					else
						holder.aBottomLikeButton.setText("Like");
				}
			}
		}
		
		return row;
	}
	
	/**
	 * Holds a row's child views so a recycled row skips findViewById; it is stored as the row's
	 * tag.
	 */
	static class FeedStyle1
	{
		Button aIconImageView;
		TextView aSharedByLabel;
		TextView aDateLabel;
		LinearLayout aTopShadingView;
		ImageView aImageView;
		TextView aPostSummaryLabel;
		TextView aTitleLabel;
		Button aBottomCommentButton;
		ImageView aNewImageView;
		Button aBottomLikeButton;
		LinearLayout aSocialShadingView;
		VideoView aVideoView;
		ProgressBar aFeedBlogLoadingSpinner;
		LinearLayout aView;
	}
	
	/**
	 * One layout serves every row.
	 */
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	
	/**
	 * Returns 1 when the image's width-to-height ratio is within 30% of the view's ratio and the
	 * phone_view resource is true, otherwise 0. Example: a 400x300 view (1.333) with a 600x600
	 * image (1.0) gives 0.333/1.333 = 0.25, so 1; a 300x600 image (0.5) gives 0.625, so 0.
	 */
	public int imageRatioTestingWithImageView(Integer mPhotoW, Integer mPhotoH, BitmapFactory.Options bmOptions){
		
		
		Integer imageTest = 0;// 1 when the image ratio is close to the view ratio
		
	    // The image size comes from a bounds decode already stored in bmOptions.
	    Integer outHeight = bmOptions.outHeight;
	    Integer outWidth = bmOptions.outWidth;
	    
	    Float imageViewRatio = (Float) 1.0f;
	    Float imageRatio;// a ratio of 1 is 1 to 1
	    
	    try{
	        imageViewRatio = mPhotoW/(float)mPhotoH;

	    } catch (ArithmeticException e){
	        imageViewRatio = (float) 1.0;
	    }
	    
	    try{
	        imageRatio = outWidth/(float)outHeight;

	    } catch (ArithmeticException e){
	        imageRatio = (float) 1.0;
	    }
	    
	    // The gap is measured relative to the view ratio, so the same absolute gap counts for more
	    // when the view is narrow.
	    Float ratioDifference = Math.abs((imageViewRatio - imageRatio)/imageViewRatio);
	    
	    
	    // On non-phone layouts the result is always 0.
	    if( context.getResources().getBoolean(R.bool.phone_view)){
	        if( ratioDifference < .3f ){
	            imageTest = 1;
	        }

	    }
	    
	    return imageTest;
	}
	
	/**
	 * Parses JSON text into an object; on a parse error it prints the trace and returns an empty
	 * object rather than null.
	 */
	public JSONObject jsonStringToDictionary(String text) {
		 
		JSONObject aUser = new JSONObject();
		try {
			aUser = new JSONObject(text);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return aUser;
	}
	
	/**
	 * Reads exactly 13 characters after the first "(" as milliseconds since the epoch. Without a
	 * "(", indexOf gives -1, so reading starts at index 0; fewer than 13 characters from the start
	 * throws.
	 */
	public Date deserializeJsonDateString13(String jsonDateString) {
		
		int aIndexStart = jsonDateString.indexOf("(")+1;		  
		  Long  aTime = Long.valueOf(jsonDateString.substring(aIndexStart,aIndexStart+13));
		  Date aDate = new Date(aTime);
		  return aDate;
	}
	
	/**
	 * Treats the string as seconds since the epoch, left-padding it with zeros to 10 characters
	 * and keeping any leading minus sign in front. Example: "42" becomes "0000000042", which is 42
	 * seconds or 42000 ms; "-123" becomes "-000000123", which is -123000 ms.
	 */
	public Date deserializeJsonDateString10(String jsonDateString) {
		
		if (jsonDateString.length() < 10) {
			while (jsonDateString.length() < 10) {
				if (jsonDateString.startsWith("-")) {
					String tempString = "0"+jsonDateString.substring(1);
					jsonDateString = "-"+tempString;
				}
				else
					jsonDateString = "0" + jsonDateString;
					
			}
		}
		
		int aIndexStart = 0;		  
		  int  aTimeInt = Integer.parseInt(jsonDateString.substring(aIndexStart,aIndexStart+10));

		  // Widening to long before multiplying keeps large second counts from overflowing int
		  // arithmetic.
		  Long aTimeL = Long.valueOf((long)aTimeInt)*1000;
		  Date aDate = new Date(aTimeL);
		  return aDate;
	}
		
	/**
	 * Adds 51 to red, green and blue, capping each at 255, and keeps alpha; a channel of 250
	 * becomes 255.
	 */
	private int lighterColorForColor(int color) {
			
			int red = Color.red(color);
		    int green = Color.green(color);
		    int blue = Color.blue(color);
		    //alpha between 0 and 255.
		    int alpha = Color.alpha(color);
		    
			// get value of each color channel
			// add 51 and ensure value does not exceed 255
			int r = (int) Math.min(red+51,255.0);
			int g = (int) Math.min(green+51,255.0);
			int b = (int) Math.min(blue+51,255.0);
			int a = (int) Math.min(alpha,255.0);
			return Color.argb(a, r, g, b);
		}
	/**
	 * Subtracts 51 from red, green and blue, flooring each at 0, and keeps alpha; a channel of 40
	 * becomes 0 and one of 100 becomes 49.
	 */
	private int darkerColorForColor(int c) {
			
			int red = Color.red(c);
		    int green = Color.green(c);
		    int blue = Color.blue(c);
		    //alpha between 0 and 255.
		    int alpha = Color.alpha(c);
		    
			// get value of each color channel
			// subtract 51 and ensure value does not go below 0
			int r = (int) Math.max(red-51,0.0);
			int g = (int) Math.max(green-51,0.0);
			int b = (int) Math.max(blue-51,0.0);
			int a = (int) Math.max(alpha,0.0);
			return Color.argb(a, r, g, b);			
			
	}
}
