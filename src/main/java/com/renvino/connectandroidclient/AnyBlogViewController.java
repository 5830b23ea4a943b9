/*
 * Shows one blog's posts in a grid with a header row, loads them page by page from web services,
 * and sends taps on posts to the post viewer, the post editor, or the like, comment and messaging
 * screens. onCreate reads the arguments, registers the local broadcast receiver and asks for the
 * user's encrypted ID. onStart binds the views, applies the blog design once, and starts the first
 * load through startLoading, refresh, refreshScrollView and getBlogWithBlogID. Every service reply
 * arrives in FensaLioFinished, which fills blogObjectsMutableArray and hands it to the adapter.
 * The fields isLoading, areThereMoreBlogObjects and numberOfBlogObjects are shared by the scroll
 * listener, the pull-to-refresh runnable and the reply handlers to decide when another page may be
 * requested.
 */
package com.renvino.connectandroidclient;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.FensaLio.WebServices.Service1.IFensaLioEvents;
import com.FensaLio.WebServices.Service1.Service1;
import com.FensaLio.WebServices.ServiceData.ServiceData;
import com.renvino.connectandroidclient.FSG.FSGImageLoader;
import com.renvino.connectandroidclient.FSG.FSGUtil;
import com.renvino.connectandroidclient.Popovers.AddCommentPopoverViewController;
import com.renvino.connectandroidclient.Popovers.LikePopoverViewController;
import com.renvino.connectandroidclient.PostDesigners.PostEditorStartViewController;
import com.renvino.connectandroidclient.ThirdParty.HeaderGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnyBlogViewController extends Fragment implements SwipeRefreshLayout.OnRefreshListener, IFensaLioEvents, com.FensaLio.WebServices.ServiceData.IFensaLioEvents {

	/**
	 * Callback handed to the adapter; the implementation built in onStart reads the post ID from
	 * the tapped view's tag and opens the like popover for that post.
	 */
	public interface BtnClickListenerLike {
		public void addLike(View view);
	}

	/**
	 * Callback handed to the adapter; the implementation in onStart opens the add-comment popover
	 * for the post whose ID is in the view's tag.
	 */
	public interface BtnClickListenerComment {
		public void addComment(View view);
	}

	/**
	 * Callback handed to the adapter; the implementation in onStart finds the post by the ID in
	 * the view's tag and opens messaging with the contacts stored in that post's content.
	 */
	public interface BtnClickListenerContact {
		public void selectStaffMemberButtonPressed(View view);
	}

    //local broadcasts
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the four actions registered in setupLocalBroadcasts reach this receiver, and
            // each one scrolls the grid to the top and reloads the blog from its first page, so a
            // created, edited, deleted, liked or commented post shows its new state.
            String action = intent.getAction();

            if (action.equalsIgnoreCase("Delegate_PostDesignerPostCreatedDelegateMethod")) {
                anyBlogCollectionView.setScrollY(0);
                startLoading();
            } else if (action.equalsIgnoreCase("Delegate_PostEditedOrDeletedDelegateMethod")) {
                anyBlogCollectionView.setScrollY(0);
                startLoading();
                anyBlogViewControllerAdapter.notifyDataSetChanged();
            } else if (action.equalsIgnoreCase("Delegate_AddCommentDelegateMethod")) {
                anyBlogCollectionView.setScrollY(0);
                startLoading();
                anyBlogViewControllerAdapter.notifyDataSetChanged();
            } else if (action.equalsIgnoreCase("Delegate_LikePopoverDelegateMethod")) {
                anyBlogCollectionView.setScrollY(0);
                startLoading();
                anyBlogViewControllerAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * The same receiver object is registered once per action, with one filter each, so a single
     * unregisterReceiver call in destroyLocalBroadcasts removes all four registrations together.
     */
    public void setupLocalBroadcasts(){
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("Delegate_PostDesignerPostCreatedDelegateMethod"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("Delegate_PostEditedOrDeletedDelegateMethod"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("Delegate_LikePopoverDelegateMethod"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("Delegate_AddCommentDelegateMethod"));
	}

	/**
	 * Undoes every registration made in setupLocalBroadcasts; called from onDestroy, so the
	 * receiver stops getting broadcasts once the fragment is gone.
	 */
	public void destroyLocalBroadcasts(){
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Registration happens in onCreate and removal here, so the receiver is registered for the
	 * whole life of the fragment and not only while it is visible.
	 */
	@Override
	public void onDestroy(){
		destroyLocalBroadcasts();
		super.onDestroy();
	}


    /**
     * Header grid of posts; the header view takes position 0, so the post at array index i is
     * shown at grid position i + 1.
     */
    HeaderGridView anyBlogCollectionView;
    Button editDeleteBarButtonItem, createBlogBarButtonItem;
    LinearLayout loadingLayout, topLevelLinearLayout;
    ProgressBar loadingSpinner, bottomLoadingSpinner;
    SwipeRefreshLayout swipeLayout;
    /**
     * Created in initViews and used to schedule the refreshing runnable that keeps the
     * pull-to-refresh indicator running.
     */
    private Handler handler;
    /**
     * A new loader is made both in onCreate and in initViews; the adapter built in onStart gets
     * the one from the latest initViews call.
     */
    FSGImageLoader fsgImageLoader;
    ImageView coverImageView;


    int colorTheme;
    /**
     * Parsed from the CoverDictionary argument; stays null if parsing throws a JSONException, a
     * case getAndDisplayCoverImage checks for.
     */
    JSONObject coverDictionary;
    /**
     * True after onCreate and cleared after the first reloadBlogDesign, so the design and the tab
     * buttons are built only once per fragment instance even if onStart runs again.
     */
    boolean firstLoad;
    String blogTitle;
    /**
     * A value of 0 means no blog was passed in, in which case the first blog of type 1 from
     * GetUserOrgBlogs is used; it is cut down to an int before each service call.
     */
    double blogID;
    /**
     * A tokenID of "-1" (the argument default) stops the blog list and post requests from being
     * sent; userIDEnc is filled later by the GetUserIDEnc reply.
     */
    String tokenID, userIDEnc;
    /**
     * Posts that are loaded, in the order they are shown; the adapter gets this array through
     * setBlogObjectsMutableArray after each reply.
     */
    JSONArray blogObjectsMutableArray;

    String blogData;
    /**
     * Number of posts loaded so far, used as the start offset for the next page requested in
     * isScrollCompleted.
     */
    int numberOfBlogObjects;
    /**
     * Cleared when a reply brings no posts or a sub-blog tab is chosen, which stops
     * getBlogWithBlogID and isScrollCompleted from asking for more pages.
     */
    boolean areThereMoreBlogObjects;
    JSONArray subBlogsMutableArray;
    JSONObject groupFeatureDataMutableDictionary;
    JSONObject featureDefinitionMutableDictionary;
    JSONObject blogInformationMutableDictionary;

    /**
     * Set in reloadBlogDesign from the BlogContactIDEnc value; when false, contactButtonPressed
     * shows an alert instead of broadcasting.
     */
    boolean canContact;
    String contactIDEnc;
    int blogColorTheme;
    /**
     * postMode 1 opens a tapped post in the viewer and postMode 2 opens the user's own posts in
     * the editor; currentShadowColor follows it (transparent for 1, red for 2) and is passed to
     * the adapter.
     */
    int postMode, currentShadowColor;
    AnyBlogViewControllerAdapter anyBlogViewControllerAdapter;
    /**
     * Both are -1 when the fragment was not opened from a notification; otherwise the matching
     * post is found and opened once the first page arrives, and they are reset to -1 afterwards.
     */
    int notificationPostID, notificationType;
    /**
     * Set before each request and cleared when a reply or an exception arrives; it stops
     * isScrollCompleted from sending a second page request and keeps the refresh runnable polling.
     */
    boolean isLoading;
    TextView noPostsFoundLabel;

    FSGUtil fsgUtil;
    LinearLayout subBlogsTabBar, gridHeaderView;
    Toolbar startToolbar;
    HorizontalScrollView horizontalScrollViewSubBlogsTabBar;

    /**
     * Binds every view from getView(), so it only works after onCreateView has run; onStart calls
     * it each time the fragment starts.
     */
    private void initViews() {
        anyBlogCollectionView = getView().findViewById(R.id.anyBlogCollectionView);
        editDeleteBarButtonItem = getView().findViewById(R.id.editDeleteBarButtonItem);
        createBlogBarButtonItem = getView().findViewById(R.id.createBlogBarButtonItem);
        loadingLayout = getView().findViewById(R.id.loadingLayout);
        loadingSpinner = getView().findViewById(R.id.loadingSpinner);

        swipeLayout = getView().findViewById(R.id.swipe_container);
        // Pull-to-refresh gestures call this fragment's onRefresh.
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.black);

        handler = new Handler();
        coverImageView = getView().findViewById(R.id.coverImageView);
        bottomLoadingSpinner = getView().findViewById(R.id.bottomLoadingSpinner);
        noPostsFoundLabel = getView().findViewById(R.id.noPostsFoundLabel);

        fsgImageLoader = new FSGImageLoader();
        if(getActivity() != null){
            fsgImageLoader.context = getActivity().getApplicationContext();
        }
        fsgImageLoader.tokenID = tokenID;

		subBlogsTabBar = getView().findViewById(R.id.subBlogsTabBar);
		startToolbar = getView().findViewById(R.id.startToolbar);
		horizontalScrollViewSubBlogsTabBar = getView().findViewById(R.id.horizontalScrollViewSubBlogsTabBar);

        gridHeaderView = getView().findViewById(R.id.gridHeaderView);
        topLevelLinearLayout = getView().findViewById(R.id.topLevelLinearLayout);
        // The header layout is moved out of the top-level layout and into the grid, and only added
        // when the grid has no header yet, so later onStart calls do not add a second copy.
        topLevelLinearLayout.removeView(gridHeaderView);
        if (anyBlogCollectionView.getHeaderViewCount() <= 0 && gridHeaderView != null) {
            anyBlogCollectionView.addHeaderView(gridHeaderView);
        }
    }

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Both are written by the scroll listener set in onStart and read by isScrollCompleted.
	 */
	int currentScrollState;
	int currentLastPosition;

	/**
	 * Requests the next five posts when scrolling has stopped and the last visible grid position
	 * equals the number of loaded posts, meaning the last post is on screen because the header
	 * shifts every post by one. For example, with 10 posts loaded and position 10 last visible, it
	 * asks for 5 posts starting at offset 10.
	 */
	public void isScrollCompleted() {
		if (areThereMoreBlogObjects && blogObjectsMutableArray.length() > 0) {
			if (this.currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && blogObjectsMutableArray.length() == currentLastPosition && !isLoading) {
				isLoading = true;
				bottomLoadingSpinner.setProgress(0);
				bottomLoadingSpinner.setVisibility(View.VISIBLE);
				// The GetBlog and GetBlogAlpha replies append to blogObjectsMutableArray, so this
				// page is added after the posts already shown.
				getBlogWithBlogID(blogID, numberOfBlogObjects, 5, null);
			}
		}
	}

	/**
	 * Sends an audit call recording that a post was opened; an ID of -1, the default used when
	 * PostID is missing, sends nothing. The reply goes to FensaLioFinished, which has no branch
	 * for it and only hides the loading layout.
	 */
	public void auditOpenBlogPostWithToken(String inToken, int inObjectEncrypted) {
		if (inObjectEncrypted != -1) {
			Service1 service1 = new Service1();
			service1.eventHandler = this;
			try {
				service1.AuditOpenBlogPostAsync(inToken, inObjectEncrypted, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds the design data from scratch: feature settings from
	 * StartViewController.blogLookupMutableDictionary, and sub-blogs, banner, contact and color
	 * from blogData. The lookup key is String.valueOf of the double, so a blogID of 12 looks up
	 * "12.0".
	 */
	public void reloadBlogDesign() {
		subBlogsMutableArray = new JSONArray();
		groupFeatureDataMutableDictionary = new JSONObject();
		featureDefinitionMutableDictionary = new JSONObject();

		if (StartViewController.blogLookupMutableDictionary.optJSONObject(String.valueOf(blogID)) != null) {
			featureDefinitionMutableDictionary = StartViewController.blogLookupMutableDictionary.optJSONObject(String.valueOf(blogID));

			// optString gives "" rather than null for a missing key, so a missing GroupFeatureData
			// reaches the parser, which throws and leaves the empty dictionary made above.
			if (featureDefinitionMutableDictionary.optString("GroupFeatureData") != null) {
				try {
					groupFeatureDataMutableDictionary = new JSONObject(featureDefinitionMutableDictionary.optString("GroupFeatureData"));
				} catch (JSONException e) {
					//nothing here
				}
			}
		} else {
			featureDefinitionMutableDictionary = new JSONObject();
		}

		// An empty or invalid blogData gives an empty object, so every optString below falls back
		// to its default.
		blogInformationMutableDictionary = jsonStringToDictionary(blogData);
		try {
			// SubBlogs is held as a JSON string inside the blog information; when it is absent the
			// "" default fails to parse and the empty array from above stays.
			subBlogsMutableArray = new JSONArray(blogInformationMutableDictionary.optString("SubBlogs", ""));
		} catch (JSONException e) {
			//nothing here
		}

		// A banner set on the blog itself wins; without one, the BannerImage from the cover
		// dictionary is used.
		if (blogInformationMutableDictionary.optString("BlogBannerGuid", "").length() > 0) {
			final String tempBannerGuid = blogInformationMutableDictionary.optString("BlogBannerGuid", "");
			if (tempBannerGuid.length() > 0) {

				// The image file is fetched on a background thread and set on the view in
				// onPostExecute, which runs on the main thread; a null file leaves the current
				// image.
				new AsyncTask<Void, Void, File>() {
					@Override
					protected File doInBackground(Void... params) {
						File image = fsgImageLoader.helpMeGetImageWithID(tempBannerGuid);
						return image;
					}

					@Override
					protected void onPostExecute(File image) {
						super.onPostExecute(image);
						if (image != null) {
							coverImageView.setImageURI(Uri.parse(image.getPath()));
						}
					}
				}.execute();
			} else {
				getAndDisplayCoverImage();
			}
		} else {
			getAndDisplayCoverImage();
		}

		if (blogInformationMutableDictionary.optString("BlogContactIDEnc", "").length() > 0) {
			contactIDEnc = blogInformationMutableDictionary.optString("BlogContactIDEnc", "");
			canContact = true;
		} else {
			canContact = false;
		}

		if (blogInformationMutableDictionary.optString("BlogColorTheme", "").length() > 0) {
			// BlogColorTheme holds hex digits without the hash, so "FF0000" becomes "#FF0000"
			// before Color.parseColor.
			blogColorTheme = Color.parseColor("#" + blogInformationMutableDictionary.optString("BlogColorTheme", ""));
			anyBlogCollectionView.setBackgroundColor(blogColorTheme);
		} else {
			anyBlogCollectionView.setBackgroundColor(getResources().getColor(R.color.CollectionViewBackgroundColor));
		}

		//hide post creation buttons
		if (groupFeatureDataMutableDictionary.optInt("ClientCanCreatePosts") != 1) {
			// optInt returns 0 for a missing flag, so post creation stays hidden unless
			// ClientCanCreatePosts is exactly 1.
			editDeleteBarButtonItem.setVisibility(View.GONE);
			createBlogBarButtonItem.setVisibility(View.GONE);
			startToolbar.setVisibility(View.GONE);
		}

		// Needs subBlogsMutableArray and groupFeatureDataMutableDictionary as set above, so it
		// must stay after them.
		loadSubBlogTabbars();
	}

	/**
	 * With a contact set, broadcasts a request to message that user with the blog title as
	 * description and shows the loading layout only around the send; otherwise shows an alert.
	 */
	public void contactButtonPressed(View inObject) {
		if (canContact) {
			anyBlogCollectionView.setVisibility(View.INVISIBLE);
			loadingSpinner.setProgress(0);
			loadingLayout.setVisibility(View.VISIBLE);
			Intent intent1 = new Intent("Delegate_AdminMessageUserDelegatePressedWithUserIDEnc");
			intent1.putExtra("UserIDEnc", contactIDEnc);
			intent1.putExtra("Description", blogTitle);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent1);
			loadingSpinner.setProgress(100);
			loadingLayout.setVisibility(View.GONE);
			anyBlogCollectionView.setVisibility(View.VISIBLE);
		} else {
			AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
			alert.setTitle("Cannot Contact");
			alert.setMessage("This blog's contact person has not been chosen.");
			alert.show();
			loadingSpinner.setProgress(100);
			loadingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * The tab button's Integer tag chooses the action: 0 reloads the whole blog with paging on,
	 * 999 is the contact button, 998 does nothing, and any other value n loads the post list of
	 * sub-blog n - 1 through GetBlogPosts with paging off. For example, tag 2 loads
	 * subBlogsMutableArray index 1.
	 */
	public void tabBarDidSelectItem(View item) {
		loadingSpinner.setProgress(0);
		loadingLayout.setVisibility(View.VISIBLE);

		switch ((int) item.getTag()) {
			case 0: //ALL
				numberOfBlogObjects = 0;
				areThereMoreBlogObjects = true;
				if (blogID == 0) {
					getFirstBlogFound();
				} else if (blogID != 0) {
					startLoading();
				}
				break;
			case 999: //contact
                contactButtonPressed(item);
				break;
			case 998:
				break;
			default: //0 IS ALL, ONLY WANT ZERO BASED TO WORK WITH ARRAY COUNT-1 INDEXING
				areThereMoreBlogObjects = false;
				getBlogWithToken(tokenID, subBlogsMutableArray.optJSONObject((int) item.getTag() - 1).optString("SubBlogPosts", ""));
				break;
		}
	}

	/**
	 * Requests the posts named in inBlogPosts; the reply is handled in the GetBlogPosts branch of
	 * FensaLioFinished, which replaces the shown posts instead of appending.
	 */
	public void getBlogWithToken(String inToken, String inBlogPosts) {
		isLoading = true;
		if (!inToken.equalsIgnoreCase("-1")) {
			ServiceData service = new ServiceData();
			service.eventHandler = this;
			try {
				service.GetBlogPostsAsync(inToken, inBlogPosts);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills the tab bar: a contact button tagged 999 when ClientMessageOwner is 1, and when
	 * SubBlogs is 1 an All button tagged 0 plus one button per sub-blog tagged 1 to n. With
	 * neither flag the bar and its scroll view are hidden. Every button sends its clicks to
	 * tabBarDidSelectItem.
	 */
	public void loadSubBlogTabbars() {
		if (groupFeatureDataMutableDictionary.optInt("ClientMessageOwner") == 1) {
			//contact pseudo button
			Button contactButton = new Button(getActivity());
			contactButton.setText("Contact Me");
			contactButton.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.messagingicon, 0, 0); //left,top,right,bottom
			contactButton.setTextColor(Color.WHITE);
			contactButton.setTag(999);
			contactButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tabBarDidSelectItem(v);
				}
			});

			subBlogsTabBar.addView(contactButton);
		}

		if (groupFeatureDataMutableDictionary.optInt("SubBlogs") == 1) {
			//all button
			Button allButton = new Button(getActivity());
			allButton.setText("All");
			allButton.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.subblog, 0, 0);//left,top,right,bottom
			allButton.setTextColor(Color.WHITE);
			allButton.setTag(0); //critical to set 0 for all

			allButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tabBarDidSelectItem(v);
				}
			});

			subBlogsTabBar.addView(allButton);

			if (subBlogsMutableArray.length() > 0) {
				// Starting at 1 makes each tag one more than the sub-blog's array index, which
				// tabBarDidSelectItem undoes with its minus one; two sub-blogs get tags 1 and 2.
				int count = 1;
				for (int i = 0; i < subBlogsMutableArray.length(); i++) {
					JSONObject object = subBlogsMutableArray.optJSONObject(i);
					Button button = new Button(getActivity());
					button.setTextColor(Color.WHITE);
					button.setText(object.optString("SubBlogName", ""));
					button.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.subblog, 0, 0);//left,top,right,bottom
					button.setTag(count++); //for proper indexing, critical, must be int not double
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							tabBarDidSelectItem(v);
						}
					});
					subBlogsTabBar.addView(button);
				}
			}
		}
		//hide items
		if (groupFeatureDataMutableDictionary.optInt("ClientMessageOwner") != 1 && groupFeatureDataMutableDictionary.optInt("SubBlogs") != 1) {
			subBlogsTabBar.setVisibility(View.GONE);
			horizontalScrollViewSubBlogsTabBar.setVisibility(View.GONE);
		}
	}

	//for contact staff, first name
	public String getFirstNameWithFullName(String inString) {
		// Expects a "last, first" string and returns the trimmed part after the first comma, so
		// "ab, cd" gives "cd"; with no comma it returns "".
		List<String> words = Arrays.asList(inString.split(","));
		if (words.size() > 1) {
			return stringByTrimmingLeadingWhitespaceFromString(words.get(1));
		} else {
			return "";
		}
	}

	/**
	 * trim removes whitespace from both ends, not only the leading end.
	 */
	public String stringByTrimmingLeadingWhitespaceFromString(String inString) {
		return inString.trim();
	}

	//for contact staff, last name
	public String getLastNameWithFullName(String inString) {
		// Returns the text before the first comma untrimmed, so "ab, cd" gives "ab" and a string
		// with no comma comes back whole; a lone "," splits into no elements and gives "".
		List<String> words = Arrays.asList(inString.split(","));
		if (words.size() > 0) {
			return words.get(0);
		} else {
			return "";
		}
	}

	/**
	 * Order matters: initViews must bind the views before reloadBlogDesign uses them, and
	 * reloadBlogDesign must fill groupFeatureDataMutableDictionary before the first load reads its
	 * SortBy value. Paging is reset on every start, and the scroll listener, click listener and
	 * adapter are rebuilt around the current blogObjectsMutableArray.
	 */
	@Override
	public void onStart() {
		super.onStart();
		initViews();

		if (firstLoad) {
			reloadBlogDesign();
			firstLoad = false;
		}

		numberOfBlogObjects = 0;
		areThereMoreBlogObjects = true;
		loadingSpinner.setProgress(0);
		loadingLayout.setVisibility(View.VISIBLE);

		// With no blog ID, the GetUserOrgBlogs reply chooses the blog and then starts the load.
		if (blogID == 0) {
			getFirstBlogFound();
		} else if (blogID != 0) {
			startLoading();
		}

		anyBlogCollectionView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// getLastVisiblePosition counts the header, so this value lines up with the post
				// count compared in isScrollCompleted.
				currentLastPosition = anyBlogCollectionView.getLastVisiblePosition();
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				currentScrollState = scrollState;
				isScrollCompleted();
			}
		});

		anyBlogCollectionView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // index is a grid position, so index - 1 is the array index because the header
                // sits at position 0.
                if (postMode == 1) { //mode normal

                    JSONObject postObject = (JSONObject) blogObjectsMutableArray.opt(index - 1);
                    int postObjectPostID = postObject.optInt("PostID", -1);
                    JSONArray recievedArrayOfImageGuids = postObject.optJSONArray("Images");
                    String post_post_URL = postObject.optString("PostURL");
                    double post_post_Type = postObject.optDouble("PostType");
                    String post_post_Title = postObject.optString("PostTitle");
                    String post_post_Content = postObject.optString("PostContent");

                    JSONObject contentObject = new JSONObject();
                    try {
                        contentObject = new JSONObject(post_post_Content);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // In normal blogs the summary is PostSummary when it is not empty; with
                    // ContactStaff on, the article is used instead and the title becomes "first
                    // last - summary", so a title "ab, cd" with summary "s" becomes "cd ab - s".
                    String passedSummaryString = null;
                    if (contentObject.optString("PostSummary").length() > 0) {
                        passedSummaryString = contentObject.optString("PostSummary");
                    }

                    if (groupFeatureDataMutableDictionary.optInt("ContactStaff") == 1) {
                        passedSummaryString = contentObject.optString("PostArticle");
                        post_post_Title = getFirstNameWithFullName(postObject.optString("PostTitle")) + " " + getLastNameWithFullName(postObject.optString("PostTitle")) + " - " + contentObject.optString("PostSummary");
                    }

                    String passedVideoAttachmentGUID = null;

                    // optString returns "" for a missing key, so the video GUID is "" rather than
                    // null when the post has none.
                    if (contentObject.optString("PostVideoGUID") != null) {
                        passedVideoAttachmentGUID = contentObject.optString("PostVideoGUID");
                    }

                    String passedAttachmentGUID = null;
                    // opt returns null for a missing key, so the attachment GUID stays null when
                    // absent.
                    if (contentObject.opt("PostAttachmentGUID") != null) {
                        passedAttachmentGUID = contentObject.optString("PostAttachmentGUID");
                    }

                    auditOpenBlogPostWithToken(tokenID, postObjectPostID);

                    int postType = new Double(post_post_Type).intValue();

                    Intent intent = new Intent(getActivity(), AnyPostViewController.class);
                    intent.putExtra("ColorTheme", colorTheme);
                    intent.putExtra("TokenID", tokenID);
                    intent.putExtra("AttachmentGUID", passedAttachmentGUID);
                    intent.putExtra("LinkURLString", post_post_URL);
                    intent.putExtra("PostTitle", post_post_Title);
                    intent.putExtra("PostVideoGUID", passedVideoAttachmentGUID);

                    // The summary extra falls back from the chosen summary to PostArticle with a
                    // default of "", so the viewer gets a string in every case.
                    if (passedSummaryString != null) {
                        intent.putExtra("SummaryString", passedSummaryString);
                    } else if (contentObject.optString("PostArticle") != null) {
                        intent.putExtra("SummaryString", contentObject.optString("PostArticle", ""));
                    } else {
                        intent.putExtra("SummaryString", "");
                    }

                    intent.putExtra("ArrayOfImageGUIDS", recievedArrayOfImageGuids.toString());

                    startActivity(intent);
                } else if (postMode == 2) { //mode delete or edit posts

                    // Only posts whose UserIDEncrypted matches the user's ID open the editor;
                    // userIDEnc comes from the GetUserIDEnc reply, so edit mode depends on that
                    // reply having arrived.
                    final JSONObject postJsonObject = blogObjectsMutableArray.optJSONObject(index - 1);
                    String enableUserIDEnc = postJsonObject.optString("UserIDEncrypted");

                    if (userIDEnc.equalsIgnoreCase(enableUserIDEnc)) {
                        int postID = postJsonObject.optInt("PostID");
                        int postHeight = postJsonObject.optInt("PostHeight");
                        final JSONArray arrayOfImageGuids = postJsonObject.optJSONArray("Images");
                        final String postURL = postJsonObject.optString("PostURL");
                        // The type is read as an int, kept as a double for the dictionary and cast
                        // back for the switch.
                        double postType = postJsonObject.optInt("PostType");
                        final String postTitle = postJsonObject.optString("PostTitle");
                        final String postContent = postJsonObject.optString("PostContent");
                        final JSONObject blogObjectDictionary = jsonStringToDictionary(postContent);

                        // The post type decides the PostAction sent to the editor: 2 for types -1,
                        // 3 and 4, 1 for types 1 and 2, and 3 for types 5 and 6; other types do
                        // nothing. The three dictionaries are built with the same keys apart from
                        // PostAction.
                        switch ((int) postType) {
                            case -1:
                            case 3:
                            case 4:
                                JSONObject cRPostDictionary1 = new JSONObject();
                                // Article and summary are copied only when non-empty, so the
                                // editor sees those keys missing rather than set to "".
                                if (blogObjectDictionary.optString("PostArticle").length() > 0) {
                                    try {
                                        cRPostDictionary1.put("PostArticle", blogObjectDictionary.optString("PostArticle"));
                                    } catch (JSONException e) {
                                        //nothing
                                    }
                                }
                                if (blogObjectDictionary.optString("PostSummary").length() > 0) {
                                    try {
                                        cRPostDictionary1.put("PostSummary", blogObjectDictionary.optString("PostSummary"));
                                    } catch (JSONException e) {
                                        //nothing
                                    }
                                }
                                try {
                                    cRPostDictionary1.put("ColorTheme", colorTheme);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    cRPostDictionary1.put("TokenID", tokenID);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    cRPostDictionary1.put("PostTitle", postTitle);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    cRPostDictionary1.put("PostType", postType);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    cRPostDictionary1.put("PostAction", 2);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    cRPostDictionary1.put("Images", arrayOfImageGuids);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    cRPostDictionary1.put("PostHeight", postHeight);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    cRPostDictionary1.put("PostID", postID);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    cRPostDictionary1.put("PostURL", postURL);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    cRPostDictionary1.put("PostMode", postMode);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    // The full post object is nested as well, next to the single
                                    // fields taken from it.
                                    cRPostDictionary1.put("PostObject", postJsonObject);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    cRPostDictionary1.put("BlogType", 1);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    cRPostDictionary1.put("BlogID", blogID);
                                } catch (JSONException e) {
                                    //nothing
                                }


                                // The dictionary travels as a JSON string in the PostDictionary
                                // extra; createNewPosts sends no such extra.
                                Intent intent1 = new Intent(getActivity(), PostEditorStartViewController.class);
                                intent1.putExtra("PostDictionary", cRPostDictionary1.toString());
                                startActivity(intent1);
                                break;
                            case 1:
                            case 2:
                                JSONObject uPostDictionary = new JSONObject();
                                if (blogObjectDictionary.optString("PostArticle").length() > 0) {
                                    try {
                                        uPostDictionary.put("PostArticle", blogObjectDictionary.optString("PostArticle"));
                                    } catch (JSONException e) {
                                        //nothing
                                    }
                                }
                                if (blogObjectDictionary.optString("PostSummary").length() > 0) {
                                    try {
                                        uPostDictionary.put("PostSummary", blogObjectDictionary.optString("PostSummary"));
                                    } catch (JSONException e) {
                                        //nothing
                                    }
                                }
                                try {
                                    uPostDictionary.put("ColorTheme", colorTheme);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    uPostDictionary.put("TokenID", tokenID);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    uPostDictionary.put("PostTitle", postTitle);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    uPostDictionary.put("PostType", postType);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    uPostDictionary.put("PostAction", 1);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    uPostDictionary.put("Images", arrayOfImageGuids);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    uPostDictionary.put("PostHeight", postHeight);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    uPostDictionary.put("PostID", postID);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    uPostDictionary.put("PostURL", postURL);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    uPostDictionary.put("PostMode", postMode);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    uPostDictionary.put("PostObject", postJsonObject);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    uPostDictionary.put("BlogType", 1);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    uPostDictionary.put("BlogID", blogID);
                                } catch (JSONException e) {
                                    //nothing
                                }

                                Intent intent3 = new Intent(getActivity(), PostEditorStartViewController.class);
                                intent3.putExtra("PostDictionary", uPostDictionary.toString());
                                startActivity(intent3);
                                break;
                            case 5:
                            case 6:
                                JSONObject cNPostDictionary = new JSONObject();
                                if (blogObjectDictionary.optString("PostArticle").length() > 0) {
                                    try {
                                        cNPostDictionary.put("PostArticle", blogObjectDictionary.optString("PostArticle"));
                                    } catch (JSONException e) {
                                        //nothing
                                    }
                                }
                                if (blogObjectDictionary.optString("PostSummary").length() > 0) {
                                    try {
                                        cNPostDictionary.put("PostSummary", blogObjectDictionary.optString("PostSummary"));
                                    } catch (JSONException e) {
                                        //nothing
                                    }
                                }
                                try {
                                    cNPostDictionary.put("ColorTheme", colorTheme);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    cNPostDictionary.put("TokenID", tokenID);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    cNPostDictionary.put("PostTitle", postTitle);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    cNPostDictionary.put("PostType", postType);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    cNPostDictionary.put("PostAction", 3);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    cNPostDictionary.put("Images", arrayOfImageGuids);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    cNPostDictionary.put("PostHeight", postHeight);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    cNPostDictionary.put("PostID", postID);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    cNPostDictionary.put("PostURL", postURL);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    cNPostDictionary.put("PostMode", postMode);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    cNPostDictionary.put("PostObject", postJsonObject);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    cNPostDictionary.put("BlogType", 1);
                                } catch (JSONException e) {
                                    //nothing
                                }
                                try {
                                    cNPostDictionary.put("BlogID", blogID);
                                } catch (JSONException e) {
                                    //nothing
                                }

                                Intent intent2 = new Intent(getActivity(), PostEditorStartViewController.class);
                                intent2.putExtra("PostDictionary", cNPostDictionary.toString());
                                startActivity(intent2);

                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        });

		// The adapter gets the shared post array, the feature settings, the image loader, the
		// three button callbacks, the user's token and ID, the current shadow color and two media
		// player listeners used for video playback.
		anyBlogViewControllerAdapter = new AnyBlogViewControllerAdapter(getActivity(), blogObjectsMutableArray, groupFeatureDataMutableDictionary, fsgImageLoader, new BtnClickListenerLike() {
			@Override
			public void addLike(View v) {
				// The button tag holds the post ID as an Integer, which the cast unboxes.
				int postID = (int) v.getTag();
				Intent intent = new Intent(getActivity(), LikePopoverViewController.class);
				intent.putExtra("ColorTheme", colorTheme);
				intent.putExtra("TokenID", tokenID);
				intent.putExtra("WhichPostID", postID);

                // The SocialType setting switches the like type: "Prayer" in any letter case sends
                // 2, anything else 1.
                if(groupFeatureDataMutableDictionary.optString("SocialType","").equalsIgnoreCase("Prayer")){
                    intent.putExtra("LikeType", 2);
                }else{
                    intent.putExtra("LikeType", 1);
                }

                startActivity(intent);
			}

		}, new BtnClickListenerComment() {
			@Override
			public void addComment(View v) {
				int postID = (int) v.getTag();
				Intent intent = new Intent(getActivity(), AddCommentPopoverViewController.class);
				intent.putExtra("ColorTheme", colorTheme);
				intent.putExtra("TokenID", tokenID);
				intent.putExtra("WhichPostID", postID);
				startActivity(intent);
			}
		}, new BtnClickListenerContact() {
			@Override
			public void selectStaffMemberButtonPressed(View v) {
				// Scans every loaded post for the tagged ID, and the last match wins; with no
				// match tempObject stays empty and the length check skips the rest.
				int postID = (int) v.getTag();

				JSONObject tempObject = new JSONObject();
				for (int i = 0; i < blogObjectsMutableArray.length(); i++) {
					JSONObject blogObject = blogObjectsMutableArray.optJSONObject(i);
					if (blogObject.optInt("PostID", -1) == postID) {
						tempObject = blogObject;
					}
				}

				if (tempObject != null && tempObject.length() > 0) {
					String postContent = tempObject.optString("PostContent", "");
					String postData = tempObject.optString("PostTitle", "");
					// The post content holds the names and encrypted IDs of the next owner and the
					// proxy next owner; any missing value becomes "".
					JSONObject temp = jsonStringToDictionary(postContent); //secretary and proxysecretary info

					String passedSecretaryName = temp.optString("NextOwnerName", "");
					String passedSecretaryIDEnc = temp.optString("NextOwnerIDEnc", "");

					String passedProxySecretaryName = temp.optString("ProxyNextOwnerName", "");
					String passedProxySecretaryIDEnc = temp.optString("ProxyNextOwnerIDEnc", "");

					// The loading layout is shown and hidden again around startActivity, and the
					// grid is made invisible and visible again the same way.
					loadingSpinner.setProgress(0);
					loadingLayout.setVisibility(View.VISIBLE);
					anyBlogCollectionView.setVisibility(View.INVISIBLE);

					Intent intent = new Intent(getActivity(), MessagingViewController.class);
					intent.putExtra("ColorTheme", colorTheme);
					intent.putExtra("TokenID", tokenID);
					intent.putExtra("MessageConversationUserIDEnc", passedSecretaryIDEnc);
					intent.putExtra("UserNamePartnerText", postData);
					intent.putExtra("SecretaryName", passedSecretaryName); //for name selection/secretary
					intent.putExtra("ProxyUserNamePartnerText", passedProxySecretaryName);
					intent.putExtra("ProxyMessageConversationUserIDEnc", passedProxySecretaryIDEnc);
					startActivity(intent);

					loadingSpinner.setProgress(100);
					loadingLayout.setVisibility(View.GONE);
					anyBlogCollectionView.setVisibility(View.VISIBLE);
				}
			}
		}, tokenID, userIDEnc, currentShadowColor, new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Video plays with volume set to 0, and the completion listener starts it again,
				// so it loops silently.
				mp.start();
				mp.setVolume(0f, 0f);
			}
		}, new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.start();
			}
		});

		anyBlogCollectionView.setAdapter(anyBlogViewControllerAdapter);
	}

	/**
	 * Unless the portrait_only resource is true, both landscape and portrait set the grid to one
	 * column.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (!getResources().getBoolean(R.bool.portrait_only)) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				anyBlogCollectionView.setNumColumns(1);
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				anyBlogCollectionView.setNumColumns(1);
			}
		}
	}

	/**
	 * Toggles between mode 1 and mode 2, changing the button text and color and the adapter's
	 * shadow color (red in edit mode), then redraws the grid; any other mode value leaves
	 * everything as it is.
	 */
	public void editDeletePostsButtonPressed(View inObject) {
		switch(postMode){
			case 1:
				if (editDeleteBarButtonItem != null) {
					editDeleteBarButtonItem.setTextColor(Color.RED);
					editDeleteBarButtonItem.setText("Tap Post to Edit");
				}
				postMode = 2;
				currentShadowColor = Color.RED;
				anyBlogViewControllerAdapter.setCurrentShadowColor(Color.RED);
				anyBlogViewControllerAdapter.notifyDataSetChanged();
				break;
			case 2:
				if (editDeleteBarButtonItem != null) {
					editDeleteBarButtonItem.setTextColor(Color.parseColor("#0D5FFF"));
					editDeleteBarButtonItem.setText("Edit/Delete Post");
				}
				postMode = 1;
				currentShadowColor = Color.TRANSPARENT;
				anyBlogViewControllerAdapter.setCurrentShadowColor(Color.TRANSPARENT);
				anyBlogViewControllerAdapter.notifyDataSetChanged();
				break;
		}
	}

	/**
	 * Never returns null: a null or unparseable string gives a new empty JSONObject, so callers
	 * can use optString on the result directly.
	 */
	public JSONObject jsonStringToDictionary(String inString) {
		JSONObject jObject = new JSONObject();
		if (inString != null) {
			try {
				jObject = new JSONObject(inString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jObject;
	}

    /**
     * Takes the 13 characters after the first "(" as milliseconds, so "/Date(1234567890123+0000)/"
     * reads "1234567890123"; with no "(" the index becomes 0 and the string's first 13 characters
     * are used.
     */
    public Date deserializeJsonDateString13(String jsonDateAsEmbeddedLongInFormat) {
        int start = jsonDateAsEmbeddedLongInFormat.indexOf("(") + 1;
        String subfinal = jsonDateAsEmbeddedLongInFormat.substring(start, start + 13);
        Long longDate = Long.valueOf(subfinal);
        return new Date(longDate);
    }

    /**
     * Pads with zeros on the left to 10 characters, keeping a leading minus sign in front, then
     * reads the first 10 characters as seconds. For example "12345" becomes "0000012345", 12345
     * seconds, 12345000 milliseconds; "-12" becomes "-000000012". The multiply is done as a long
     * so it cannot overflow an int.
     */
    public Date deserializeJsonDateString10(String jsonDateAsEmbeddedLongInFormat) {
        String tempDate = jsonDateAsEmbeddedLongInFormat;
        if (tempDate.length() < 10) {
            while (tempDate.length() < 10) {
                if (tempDate.startsWith("-")) {
                    String temp = "";
                    temp = "0" + tempDate.substring(1);
                    tempDate = "-" + temp;
                } else {
                    tempDate = "0" + tempDate;
                }
            }
        }
        int iDate = Integer.parseInt(tempDate.substring(0, 10));
        long longDate = iDate * (long) 1000;
        return new Date(longDate);
    }

    /**
     * getArguments must be set, as every value is read from it. The receiver is registered here,
     * before any view exists, and blogObjectsMutableArray is created empty so the adapter built in
     * onStart always gets a non-null array.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupLocalBroadcasts();
        colorTheme = getArguments().getInt("ColorTheme", 0);
        tokenID = getArguments().getString("TokenID", "-1");
        firstLoad = true;

        try {
            coverDictionary = new JSONObject(getArguments().getString("CoverDictionary"));
        } catch (JSONException e) {
            //nothing
        }

        blogID = getArguments().getDouble("BlogID", 0);
        blogTitle = getArguments().getString("BlogTitle", "");
        blogData = getArguments().getString("BlogData", "");
        notificationPostID = getArguments().getInt("NotificationPostID", -1);
        notificationType = getArguments().getInt("NotificationType", -1);

        postMode = 1;
        currentShadowColor = Color.TRANSPARENT;

        // Starts the request early; the reply is handled in the GetUserIDEnc branch of
        // FensaLioFinished.
        getUserIDEncWithToken(tokenID);

        fsgImageLoader = new FSGImageLoader();
        if(getActivity() != null) {
            fsgImageLoader.context = getActivity().getApplicationContext();
        }
        fsgImageLoader.tokenID = tokenID;

        blogObjectsMutableArray = new JSONArray();
    }

	/**
	 * The reply goes to the GetUserIDEnc branch of FensaLioFinished, which stores the ID and
	 * passes it to the adapter.
	 */
	public void getUserIDEncWithToken(String inToken) {
		Service1 service1 = new Service1();
		service1.eventHandler = this;
		try {
			service1.GetUserIDEncAsync(tokenID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the loading layout and reloads from the first page through refresh.
	 */
	public void startLoading() {
		isLoading = true;
		loadingSpinner.setProgress(0);
		loadingLayout.setVisibility(View.VISIBLE);
		refresh();
	}

	/**
	 * Clears the loading flag, hides the loading layout and scrolls the grid back to the top.
	 */
	public void stopLoading() {
		isLoading = false;
		loadingSpinner.setProgress(100);
		loadingLayout.setVisibility(View.GONE);
		anyBlogCollectionView.setScrollY(0);
	}

	/**
	 * Asks for the user's blogs; with a token of "-1" no request is sent.
	 */
	public void getFirstBlogFound() {
		isLoading = true;
		if (!tokenID.equalsIgnoreCase("-1")) {
			Service1 service1 = new Service1();
			service1.eventHandler = this;
			try {
				service1.GetUserOrgBlogsAsync(tokenID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses the cover dictionary's BannerImage; a missing key gives "", and then nothing is loaded.
	 */
	public void getAndDisplayCoverImage() {
		if (coverDictionary != null) {
			String coverImageGuid = coverDictionary.optString("BannerImage");
			if (coverImageGuid.length() > 0) {
				final String tempBannerGuid = coverImageGuid;

				new AsyncTask<Void, Void, File>() {
					@Override
					protected File doInBackground(Void... params) {
						File image = fsgImageLoader.helpMeGetImageWithID(tempBannerGuid);
						return image;
					}

					@Override
					protected void onPostExecute(File image) {
						super.onPostExecute(image);
						if (image != null) {
							coverImageView.setImageURI(Uri.parse(image.getPath()));
						}
					}
				}.execute();
			}
		}
	}

	/**
	 * Only inflates the layout; views are bound later in initViews, called from onStart.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.any_blog_view_controller, container, false);
		return view;
	}

	/**
	 * Starts a full reload, then posts the refreshing runnable, which keeps the indicator shown
	 * until isLoading is false.
	 */
	@Override
	public void onRefresh() {
		isLoading = true;
		refresh();
		handler.post(refreshing);
	}

	public void refresh() {
		refreshScrollView();
	}

	/**
	 * Clears the loaded posts and asks for the first page: 25 posts while a notification post is
	 * pending, since the search after loading only looks through the loaded posts, and 10
	 * otherwise.
	 */
	public void refreshScrollView() {
		blogObjectsMutableArray = new JSONArray();
		areThereMoreBlogObjects = true;
		if (notificationPostID != -1) {
			getBlogWithBlogID(blogID, 0, 25, -1);
		} else {
			getBlogWithBlogID(blogID, 0, 10, -1);
		}
	}

	/**
	 * Picks GetBlogAlpha when the SortBy setting is "AlphaTitle" in any case and GetBlog
	 * otherwise, asking for inAmountOfPostsAppend posts starting at inBeginAppendingFromPosition.
	 * The blog ID is cut to an int, and the reply lands in the matching branch of
	 * FensaLioFinished.
	 */
	public void getBlogWithBlogID(double inBlogID, int inBeginAppendingFromPosition, int inAmountOfPostsAppend, Object inExtraInfo) {
		isLoading = true;
		bottomLoadingSpinner.setProgress(0);
		bottomLoadingSpinner.setVisibility(View.VISIBLE);
		if (areThereMoreBlogObjects) {
			if (groupFeatureDataMutableDictionary.optString("SortBy").equalsIgnoreCase("AlphaTitle")) {
				ServiceData service = new ServiceData();
				service.eventHandler = this;
				try {
					service.GetBlogAlphaAsync(tokenID, new Double(inBlogID).intValue(), true, inBeginAppendingFromPosition, true, inAmountOfPostsAppend, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				ServiceData service = new ServiceData();
				service.eventHandler = this;
				try {
					service.GetBlogAsync(tokenID, new Double(inBlogID).intValue(), true, inBeginAppendingFromPosition, true, inAmountOfPostsAppend, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	//keeps the swipe refresh indicator until loading finishes
	private final Runnable refreshing = new Runnable() {
		public void run() {
			try {
				// The runnable reschedules itself every second while isLoading is set and stops
				// the indicator once it is cleared.
				if (isLoading) {	//continue the runnable
					handler.postDelayed(this, 1000);
				} else {	    	//stop the runnable and refreshing
					swipeLayout.setRefreshing(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Opens the editor for a new post with the blog's token, ID, color and title and a BlogType of
	 * 1, without the PostDictionary that the edit flow sends.
	 */
	public void createNewPosts(View view) {
		Intent intent = new Intent(getActivity(), PostEditorStartViewController.class);
		intent.putExtra("TokenID", tokenID);
		intent.putExtra("BlogID", blogID);
		intent.putExtra("ColorTheme", colorTheme);
		intent.putExtra("BlogTitle", blogTitle);
		intent.putExtra("BlogType", 1);
		startActivity(intent);
	}

	/**
	 * Dispatches each service reply by method name. Replies are strings of XML-escaped JSON, and
	 * "-1", an empty string or null are treated as no data. Every reply, including ones with no
	 * branch here, ends by hiding the loading layout.
	 */
	@Override
	public void FensaLioFinished(String methodName, Object data) { //WEBSERVICE CALLS
		if (methodName.equalsIgnoreCase("GetUserOrgBlogs")) { //GetUserOrgBlogs
			JSONArray tempArray = new JSONArray();
			if (data != null) {
				String tempStr = (String) data;
				if (!tempStr.equalsIgnoreCase("-1") && tempStr.length() != 0) {
					// The JSON comes XML-escaped, so it is unescaped before parsing; a parse
					// failure leaves the empty array.
					tempStr = stringByUnescapingXML(tempStr);
					try {
						tempArray = new JSONArray(tempStr);
					} catch (JSONException e) {
						//nothing
					}
				}
			}
			if (tempArray.length() > 0) {
				for (int i = 0; i < tempArray.length(); i++) {
					JSONObject objectX = new JSONObject();
					objectX = tempArray.optJSONObject(i);
					// The first blog with BlogType 1 becomes the current blog and is loaded; if
					// none matches, nothing is loaded.
					if (objectX.optDouble("BlogType", 0) == 1) {
						blogID = objectX.optDouble("BlogID");
						startLoading();
						break;
					}
				}
			}
			isLoading = false;
		} else if (methodName.equalsIgnoreCase("GetBlogPosts")) { //GetBlogPosts
			//get the data
			JSONArray tempArray = new JSONArray();
			if (data != null) {
				String tempStr = (String) data;
				if (!tempStr.equalsIgnoreCase("-1") && tempStr.length() != 0) {
					tempStr = stringByUnescapingXML(tempStr);
					try {
						tempArray = new JSONArray(tempStr);
					} catch (JSONException e) {
						//nothing
					}
				}
			}
			// Unlike the paged replies, this replaces the loaded posts and shows the list in
			// reversed order, so [a, b, c] is shown as [c, b, a].
			blogObjectsMutableArray = new JSONArray();
			List<JSONObject> objects = new ArrayList<JSONObject>();
			int objectsCount = tempArray.length();
			for (int i = 0; i < objectsCount; i++) {
				try {
					JSONObject obj = tempArray.getJSONObject(i);
					objects.add(obj);
				} catch (JSONException e) {
					//nothing
				}
			}
			Collections.reverse(objects);
			JSONArray sortedJsonArray = new JSONArray(objects);

			if (sortedJsonArray.length() > 0) {
				for (int i = 0; i < tempArray.length(); i++) {
					JSONObject object = new JSONObject();
					object = sortedJsonArray.optJSONObject(i);
					blogObjectsMutableArray.put(object);
				}
				// The count is set to this list's length; paging stays off because
				// tabBarDidSelectItem cleared areThereMoreBlogObjects.
				numberOfBlogObjects = blogObjectsMutableArray.length();
				anyBlogViewControllerAdapter.setBlogObjectsMutableArray(blogObjectsMutableArray);
				anyBlogViewControllerAdapter.notifyDataSetChanged();
			} else {
				areThereMoreBlogObjects = false;
				anyBlogViewControllerAdapter.setBlogObjectsMutableArray(blogObjectsMutableArray);
				anyBlogViewControllerAdapter.notifyDataSetChanged();
			}
			if (blogObjectsMutableArray.length() == 0) {
				noPostsFoundLabel.setVisibility(View.VISIBLE);
			} else {
				noPostsFoundLabel.setVisibility(View.GONE);
			}
			isLoading = false;
		} else if (methodName.equalsIgnoreCase("GetBlogAlpha")) { //Service call for Alphabetical version
			//get the data
			JSONArray tempArray = new JSONArray();
			if (data != null) {
				String tempStr = (String) data;
				if (!tempStr.equalsIgnoreCase("-1") && tempStr.length() != 0) {
					tempStr = stringByUnescapingXML(tempStr);
					try {
						tempArray = new JSONArray(tempStr);
					} catch (JSONException e) {
						//nothing
					}
				}
			}
			// Appends the page to the posts already loaded; an empty page means the blog is fully
			// loaded and stops further paging.
			if (tempArray.length() > 0) {
				for (int i = 0; i < tempArray.length(); i++) {
					JSONObject object = new JSONObject();
					object = tempArray.optJSONObject(i);
					blogObjectsMutableArray.put(object);
				}
				numberOfBlogObjects = blogObjectsMutableArray.length();
				anyBlogViewControllerAdapter.setBlogObjectsMutableArray(blogObjectsMutableArray);
				anyBlogViewControllerAdapter.notifyDataSetChanged();
			} else {
				areThereMoreBlogObjects = false;
				anyBlogViewControllerAdapter.setBlogObjectsMutableArray(blogObjectsMutableArray);
				anyBlogViewControllerAdapter.notifyDataSetChanged();
			}
			bottomLoadingSpinner.setVisibility(View.GONE);

			if (blogObjectsMutableArray.length() == 0) {
				noPostsFoundLabel.setVisibility(View.VISIBLE);
			} else {
				noPostsFoundLabel.setVisibility(View.GONE);
			}

			isLoading = false;

			// After a load, a pending notification post is found by PostID. The grid scrolls to it
			// unless it is one of the first two posts; a type of -10 opens the comment popover,
			// and any other type simulates a tap at grid position which + 1, which the click
			// listener maps back to array index which. For example which 4 taps position 5. Both
			// values are reset to -1 so later pages do not repeat this.
			int which = -1;
			if (notificationPostID != -1) {
				for (int i = 0; i < blogObjectsMutableArray.length(); i++) {
					JSONObject blogObject = blogObjectsMutableArray.optJSONObject(i);
					if (((Integer) blogObject.opt("PostID")).intValue() == notificationPostID) {
						which = i;
						break;
					}
				}
				if (which != -1) {
					if (which != 0 && which != 1) { //scroll to position if not the first two cells in the grid layout
						anyBlogCollectionView.smoothScrollToPosition(which + 1);
					}
					if (notificationType != -1) {
						if (notificationType == -10) {
							Intent intent = new Intent(getActivity(), AddCommentPopoverViewController.class);
							intent.putExtra("ColorTheme", colorTheme);
							intent.putExtra("TokenID", tokenID);
							intent.putExtra("WhichPostID", notificationPostID);
							startActivity(intent);
						} else {
							anyBlogCollectionView.performItemClick(anyBlogViewControllerAdapter.getView(which, null, null), which + 1, anyBlogViewControllerAdapter.getItemId(which + 1));
						}
					} else {
						anyBlogCollectionView.performItemClick(anyBlogViewControllerAdapter.getView(which, null, null), which + 1, anyBlogViewControllerAdapter.getItemId(which + 1));
					}
					notificationPostID = -1;
					notificationType = -1;
				} else {
					// When the post is not among the loaded posts, only the post ID is cleared, so
					// later pages no longer search for it.
					notificationPostID = -1;
				}
			}
		} else if (methodName.equalsIgnoreCase("GetBlog")) { //GetBlog
			//get the data
			JSONArray tempArray = new JSONArray();
			if (data != null) {
				String tempStr = (String) data;
				if (!tempStr.equalsIgnoreCase("-1") && tempStr.length() != 0) {
					tempStr = stringByUnescapingXML(tempStr);
					try {
						tempArray = new JSONArray(tempStr);
					} catch (JSONException e) {
						//nothing
					}
				}
			}

			// Same paging handling as the GetBlogAlpha branch, for the date-ordered request.
			if (tempArray.length() > 0) {
				for (int i = 0; i < tempArray.length(); i++) {
					JSONObject object = new JSONObject();
					object = tempArray.optJSONObject(i);
					blogObjectsMutableArray.put(object);
				}
				numberOfBlogObjects = blogObjectsMutableArray.length();
				anyBlogViewControllerAdapter.setBlogObjectsMutableArray(blogObjectsMutableArray);
				anyBlogViewControllerAdapter.notifyDataSetChanged();
			} else {
				areThereMoreBlogObjects = false;
				anyBlogViewControllerAdapter.setBlogObjectsMutableArray(blogObjectsMutableArray);
				anyBlogViewControllerAdapter.notifyDataSetChanged();
			}
			bottomLoadingSpinner.setVisibility(View.GONE);

			if (blogObjectsMutableArray.length() == 0) {
				noPostsFoundLabel.setVisibility(View.VISIBLE);
			} else {
				noPostsFoundLabel.setVisibility(View.GONE);
			}

			isLoading = false;

			int which = -1;
			if (notificationPostID != -1) {
				for (int i = 0; i < blogObjectsMutableArray.length(); i++) {
					JSONObject blogObject = blogObjectsMutableArray.optJSONObject(i);
					if (((Integer) blogObject.opt("PostID")).intValue() == notificationPostID) {
						which = i;
						break;
					}
				}
				if (which != -1) {
					if (which != 0 && which != 1) { //scroll to position if not the first two cells in the grid layout
						anyBlogCollectionView.smoothScrollToPosition(which + 1);
					}
					if (notificationType != -1) {
						if (notificationType == -10) {
							Intent intent = new Intent(getActivity(), AddCommentPopoverViewController.class);
							intent.putExtra("ColorTheme", colorTheme);
							intent.putExtra("TokenID", tokenID);
							intent.putExtra("WhichPostID", notificationPostID);
							startActivity(intent);
						} else {
							anyBlogCollectionView.performItemClick(anyBlogViewControllerAdapter.getView(which, null, null), which + 1, anyBlogViewControllerAdapter.getItemId(which + 1));
						}
					} else {
						anyBlogCollectionView.performItemClick(anyBlogViewControllerAdapter.getView(which, null, null), which + 1, anyBlogViewControllerAdapter.getItemId(which + 1));
					}
					notificationPostID = -1;
					notificationType = -1;
				} else {
					notificationPostID = -1;
				}
			}
		} else if (methodName.equalsIgnoreCase("GetUserIDEnc")) { //GetUserIDEnc
			// A null reply gives an empty ID, which matches no post's UserIDEncrypted in edit
			// mode.
			String tempStrinng = "";
			if (data != null) {
				tempStrinng = (String) data;
			}
			userIDEnc = tempStrinng;
			anyBlogViewControllerAdapter.setUserIDEnc(userIDEnc);
		}

		// Runs after every branch, including replies with no branch such as the audit call.
		loadingSpinner.setProgress(100);
		loadingLayout.setVisibility(View.GONE);
	}

	/**
	 * Clearing isLoading lets paging and pull-to-refresh finish after a failed call; the loading
	 * layout is hidden as in a normal reply.
	 */
	@Override
	public void FensaLioFinishedWithException(Exception ex) { //WEBSERVICE SERVICE CALL ERROR TO BE HANDLED
		isLoading = false;
		loadingSpinner.setProgress(100);
		loadingLayout.setVisibility(View.GONE);
	}

	@Override
	public void FensaLioStartedRequest(){}

	@Override
	public void FensaLioEndedRequest(){}

	/**
	 * The ampersand is replaced first, so the ampersands inside the entities added afterwards are
	 * not escaped again.
	 */
	public String stringByEscapingXML(String inString) {
		return inString.replace("&", "&amp").replace("'", "&apos;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Named entities are decoded before the ampersand, and "&amp" with or without a semicolon
	 * becomes "&" last, so "&amp;lt;" decodes one level to "&lt;" and not to "<".
	 */
	public String stringByUnescapingXML(String inString) {
		return inString.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replaceAll("&amp;?", "&");
	}
}
