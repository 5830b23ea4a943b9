/*
 * Shows the comment thread of one post in a grid, loads it ten comments at a time and lets the
 * user send a new comment. onStart builds the views and asks Service1 for the encoded user ID. Its
 * answer in FensaLioFinished creates the adapter and starts the first page request through
 * ServiceData. Every service answer comes back through FensaLioFinished keyed by method name,
 * which appends pages to messagingMutableArray, reloads after a send and toggles the loading
 * overlay. The flags isLoading, isSaving and areThereMoreBlogObjects are shared by the scroll,
 * refresh and send paths.
 */
package com.renvino.connectandroidclient;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.FensaLio.WebServices.Service1.Service1;
import com.FensaLio.WebServices.ServiceData.IFensaLioEvents;
import com.FensaLio.WebServices.ServiceData.ServiceData;
import com.renvino.connectandroidclient.FSG.FSGImageLoader;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Screen listing the comments of one post, with paging and a send box. It implements both
 * IFensaLioEvents interfaces so that ServiceData and Service1 requests both report back here.
 */
public class GroupMessagingViewController extends Activity
				implements IFensaLioEvents, SwipeRefreshLayout.OnRefreshListener, com.FensaLio.WebServices.Service1.IFensaLioEvents {
	Toolbar topToolbar;
	TextView messagingLabel;
	GridView messagingTableView;
	TextView messagingTextView;
	Button messagingSendButton;
	LinearLayout loadingLayout;
	ProgressBar loadingSpinner;
	LinearLayout bottomView;
	ProgressBar bottomLoadingSpinner;
	String tokenID;
	String groupMessageName;
	String topicString;
	String userIDEnc;
	/**
	 * Post whose comments are shown; -1 when the intent carries no WhichPostID extra.
	 */
	int whichPostID;
	SwipeRefreshLayout swipeLayout;
	/**
	 * Color int from the intent, painted on the toolbar and bottom bar in onStart; 0 if absent.
	 */
	int colorTheme;
	/**
	 * All comments loaded so far, in the order received; pages are appended, and the field is
	 * replaced by a new empty array on refresh or after a send.
	 */
	JSONArray messagingMutableArray;
	/**
	 * True while a comment page request is running; it blocks further paging from scroll and keeps
	 * the swipe indicator spinning.
	 */
	boolean isLoading;
	/**
	 * Adapter index of the last visible cell, updated on every scroll callback.
	 */
	int currentLastPosition;
	int currentScrollState;
	/**
	 * Set while a comment is being sent, so repeated taps on send are ignored until a result or
	 * exception arrives.
	 */
	boolean isSaving;
	/**
	 * Cleared when a page comes back empty, which stops scroll paging until the next refresh or
	 * send.
	 */
	boolean areThereMoreBlogObjects;
	/**
	 * Count of loaded comments, used as the starting index of the next page.
	 */
	int numberOfBlogObjects;
	TextView messagingNameLabel;
	GroupMessagingViewControllerAdapter messagingViewControllerAdapter;
	FSGImageLoader fsgImageLoader;
	private Handler handler;

	/**
	 * Binds views from the layout set in onCreate. It runs in onStart, so the view fields are null
	 * until the first onStart. Also creates the Handler used by the swipe-refresh poll.
	 */
	private void initViews() {
		messagingTableView = (GridView) findViewById(R.id.messagingTableView);
		messagingNameLabel = (TextView) findViewById(R.id.messagingNameLabel);
		messagingSendButton = (Button) findViewById(R.id.messagingSendButton);
		messagingLabel = (TextView) findViewById(R.id.messagingLabel);
		messagingTextView = (TextView) findViewById(R.id.messagingTextView);
		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		loadingSpinner = (ProgressBar) findViewById(R.id.loadingSpinner);
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(android.R.color.black);
		handler = new Handler();
		topToolbar = (Toolbar) findViewById(R.id.topToolbar);
		bottomView = (LinearLayout) findViewById(R.id.bottomView);
		bottomLoadingSpinner = (ProgressBar) findViewById(R.id.bottomLoadingSpinner);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // On portrait-only configurations the orientation is locked, except on API 26, where the
        // lock is skipped.
        if (getResources().getBoolean(R.bool.portrait_only))
        {
        	if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	}
        }
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_messaging_view_controller);

		setFinishOnTouchOutside(false);

		if (getResources().getBoolean(R.bool.portrait_only)) {
			getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT);
		} else {
			getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT);

		}

		// String extras are null when absent. topicString is read with length() in onStart, so the
		// caller must supply TopicString.
		Intent thisIntent = getIntent();
		colorTheme = thisIntent.getIntExtra("ColorTheme", 0);
		tokenID = thisIntent.getStringExtra("TokenID");
		groupMessageName = thisIntent.getStringExtra("GroupMessageName");
		topicString = thisIntent.getStringExtra("TopicString");
		whichPostID = thisIntent.getIntExtra("WhichPostID", -1);

		isSaving = false;

		messagingMutableArray = new JSONArray();

		if (messagingMutableArray.length() > 0) {
			messagingViewControllerAdapter.setBlogObjectsMutableArray(messagingMutableArray);
			messagingViewControllerAdapter.notifyDataSetChanged();
			messagingTableView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Requests the next page once the list is idle with its final row visible. Example: with 10
	 * comments loaded, last visible position 9 gives 10 == 9 + 1, so it asks for 10 more starting
	 * at numberOfBlogObjects = 10. An empty list, a running load or a previous empty page each
	 * block the request.
	 */
	public void isScrollCompleted() {
        if ((areThereMoreBlogObjects) &&
            (messagingMutableArray.length() > 0) &&
            (currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) &&
			(messagingMutableArray.length() == currentLastPosition + 1) &&
			(!isLoading))
        {
            isLoading = true;
            bottomLoadingSpinner.setProgress(0);
            bottomLoadingSpinner.setVisibility(View.VISIBLE);
			getPostParentCommentsStreamWithToken(tokenID, whichPostID, numberOfBlogObjects,10);
        }
    }
	
	/**
	 * Shows the full-screen loading overlay and reloads from the first page; called once the
	 * encoded user ID is known.
	 */
	public void startLoading() {
		isLoading = true;
		loadingSpinner.setProgress(0);
		loadingLayout.setVisibility(View.VISIBLE);
		refresh();
	}

	/**
	 * Reverses startLoading and scrolls the grid back to the top.
	 */
	public void stopLoading() {
		isLoading = false;
		loadingSpinner.setProgress(100);
		loadingLayout.setVisibility(View.GONE);
		messagingTableView.setScrollY(0);
	}

	/**
	 * Swipe-to-refresh entry: reloads from the start and posts the refreshing runnable, which
	 * polls isLoading to decide when to stop the indicator.
	 */
	public void onRefresh() {
		isLoading = true;
		refresh();
		handler.post(refreshing);
	}

	public void refresh() {		
	    refreshScrollView();
	}

	/**
	 * Drops loaded comments by swapping in a new array and re-enables paging before fetching the
	 * first 10. The adapter keeps the old array until the next GetPostParentComments result hands
	 * it the new one.
	 */
	public void refreshScrollView() {
		messagingMutableArray = new JSONArray();
        areThereMoreBlogObjects = true;
        getPostParentCommentsStreamWithToken(tokenID, whichPostID, 0,10);		
	}

	/**
	 * Shows the bottom spinner and, only while areThereMoreBlogObjects is true, asks ServiceData
	 * for a group message stream with this activity as the event handler.
	 */
	public void getMessageStreamWithToken(String tokenID, String groupID, int startingIndex, int numberToReturn) {
		isLoading = true;
        bottomLoadingSpinner.setProgress(0);
        bottomLoadingSpinner.setVisibility(View.VISIBLE);

        String localToken = tokenID;
        String localGroupID = groupID;
        int localStartingIndex = startingIndex;
        int localNumberToReturn = numberToReturn;
        if (this.areThereMoreBlogObjects) {
            ServiceData mService = new ServiceData();
            mService.eventHandler = this;
            try {
              mService.GetMessageStreamAsync(localToken, localGroupID, localStartingIndex, true, localNumberToReturn, true);
            }
            catch (Exception e) {
              e.printStackTrace();
            }
        }

        return;	
	}
	
	/**
	 * Requests numberToReturn top-level comments of postID beginning at startingIndex; the answer
	 * is handled by the GetPostParentComments branch of FensaLioFinished. Exceptions thrown while
	 * starting the call are only printed.
	 */
	public void getPostParentCommentsStreamWithToken(String tokenID, int postID, int startingIndex, int numberToReturn) {
		ServiceData mService = new ServiceData();
		mService.eventHandler = this;
		try {
			mService.GetPostParentCommentsAsync(tokenID, postID, true, startingIndex, true, numberToReturn, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * First request of the screen, made from onStart; its GetUserIDEnc answer is what starts
	 * comment loading.
	 */
	public void getUserIDEncWithToken(String tokenID) {
		Service1 mService = new Service1();
		mService.eventHandler = this;
		try {
			mService.GetUserIDEncAsync(tokenID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Requests one user record through Service1 with this activity as the event handler.
	 */
	public void getAndCacheUser(String tokenID, String aUserIDEnc) {
		Service1 mService = new Service1();
		mService.eventHandler = this;
		try {
			mService.GetUserAsync(tokenID, aUserIDEnc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Re-applies the portrait lock on each configuration change, with the same API 26 exception as
     * onCreate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
          super.onConfigurationChanged(newConfig);
          if (getResources().getBoolean(R.bool.portrait_only))
          {
              if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
				  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			  }
          }
          else {
        	  if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE)
        	  {
        	  }
          }
    }

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Runs on every start, so views are rebound, a new image loader is made and the paging
	 * counters are reset before the user-ID request is sent again.
	 */
	public void onStart() {
		super.onStart();
		this.initViews();
        fsgImageLoader = new FSGImageLoader();
        fsgImageLoader.context = this.getApplicationContext();
        fsgImageLoader.tokenID = tokenID;

        numberOfBlogObjects = 0;
        areThereMoreBlogObjects = true;

        // Title shows "name: topic" when a topic is given, else only the group name.
        if (this.topicString.length() > 0) {
			messagingNameLabel.setText(this.groupMessageName + ": " + this.topicString);
		} else {
			messagingNameLabel.setText(this.groupMessageName);
		}
    	
        topToolbar.setBackgroundColor(colorTheme);
    	bottomView.setBackgroundColor(colorTheme);

        messagingTableView.setVisibility(View.VISIBLE);
        loadingSpinner.setProgress(0);
        loadingSpinner.setVisibility(View.VISIBLE);
        messagingLabel.setText("Loading Messages..please wait");
        loadingLayout.setVisibility(View.VISIBLE);

		// Records the last visible row on each scroll and, on each scroll state change, checks
		// whether to load the next page.
		messagingTableView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				currentLastPosition = messagingTableView.getLastVisiblePosition();
		    }

		    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				currentScrollState = scrollState;
		        isScrollCompleted();
		    }
		});

        this.getUserIDEncWithToken(tokenID);
	}

	// Keeps the swipe indicator spinning until the current load has finished
	private final Runnable refreshing = new Runnable() {
		// Polls once per second. An exception is printed and ends the polling, because the
		// runnable is not re-posted.
		public void run() {
			try {
				if (isLoading) {
					handler.postDelayed(this, 1000);
				} else {
					swipeLayout.setRefreshing(false);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Removes the brackets only when the entire input is whitespace followed by one parenthesized
	 * group, because matches() must cover the whole string. Example: " (admin)" becomes " admin",
	 * while "Ann (admin)" is returned unchanged.
	 */
	public String stringWithoutParentheses(String outString) {
		String inString = outString;
		String pattern =  "\\s+\\([^()]*\\)" ;
		
		Pattern regex = Pattern.compile(pattern, (Pattern.CASE_INSENSITIVE));

		Matcher matcher = regex.matcher(inString);

		boolean found = false;
		
		found = matcher.matches();
		
		if (found) {
		    inString = inString.replace("(", "");
		    inString = inString.replace(")", "");
		}
		
		return inString;
	}
	
	/**
	 * Compares the preferred width/height ratio with the decoded image's outWidth/outHeight ratio
	 * as a relative difference. Example: preferred 300x200 gives 1.5 and an image of 400x300 gives
	 * 1.333, so (1.5 - 1.333) / 1.5 ≈ 0.11. That is under 0.3, so a phone layout returns 1;
	 * otherwise, or on other layouts, it returns 0.
	 */
	public int imageRatioTestingWithImageView(Integer preferredWidth, Integer preferredHeight, BitmapFactory.Options options) {
        int returnValue = 0;
		Integer actualHeight = options.outHeight;
		Integer actualWidth = options.outWidth;
        Float requestedRatio = 1f;
        Float imageRatio = 1f;

        try {
            float fPreferredWidth = (float)preferredWidth;
            float fPreferredHeight = (float)preferredHeight;
            requestedRatio = fPreferredWidth/fPreferredHeight;

        } catch (ArithmeticException re) {
        	requestedRatio = imageRatio;
        }

        try {
            float fActualWidth = (float)actualWidth;
            float fActualHeight = (float)actualHeight;
            imageRatio = fActualWidth/fActualHeight;

        } catch (ArithmeticException re) {
        	imageRatio = 1f;
        }

        float difference = (requestedRatio - imageRatio) / requestedRatio;
        Float fDifference = difference;
        Float fDifferenceAbs = Math.abs(fDifference);

        if (getResources().getBoolean(R.bool.phone_view)) {
            if (fDifferenceAbs < .3f){
                returnValue = 1;
            }
        } else 	{
            if (fDifferenceAbs < .3f){
                returnValue = 0;
            }
        }

        return returnValue;
	}

	public void closeButtonPressed(View target) {
		finish();
	}

	/**
	 * Sends the typed comment for whichPostID together with the current label text; the answer is
	 * handled by the AddPostComments branch of FensaLioFinished.
	 */
	public void postButtonPressed(View target) {
		ServiceData mService = new ServiceData();
		mService.eventHandler = this;
		try {
			mService.AddPostCommentsAsync(tokenID, whichPostID, true, 48, true, 2, true, messagingLabel.getText().toString(), messagingTextView.getText().toString(), "");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Ignores empty text and taps made while a send is pending; otherwise sets isSaving, shows the
	 * overlay and sends. isSaving is cleared in FensaLioFinished or FensaLioFinishedWithException.
	 */
	public void sendButtonPressed(View target) {

		if ((messagingTextView.getText().length() > 0) && (!isSaving)) {
			isSaving = true;

            loadingSpinner.setProgress(0);
            loadingSpinner.setVisibility(View.VISIBLE);
            messagingLabel.setText("Sending Message..please wait");
            loadingLayout.setVisibility(View.VISIBLE);

            postButtonPressed(target);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A failed request lands here. An "Illegal character" message triggers an emoji warning dialog
	 * below API 23. In every case the overlay is hidden and both isSaving and isLoading are
	 * cleared on the UI thread.
	 */
	@Override
	public void FensaLioFinishedWithException(Exception ex) {

        if (ex.getMessage() != null && ex.getMessage().startsWith("Illegal character")) {
            runOnUiThread(new Runnable() {
                @Override public void run() {

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        AlertDialog alertDialog = new AlertDialog.Builder(GroupMessagingViewController.this).create();
                        alertDialog.setTitle("Message not sent");
                        alertDialog.setMessage("This Android version might not be able use newer emojis. Try removing emojis and sending again.");
                        alertDialog.show();
                    }
                }});
        }


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingSpinner.setProgress(100);
                loadingLayout.setVisibility(View.GONE);
                isSaving = false;
                isLoading = false;
            }
        });
	}


	/**
	 * Dispatches service answers by method name, ignoring case. A send answer clears the text box
	 * when its result is non-negative and then reloads from the first page. A page answer is
	 * appended, and a usable user ID creates the adapter. Paths that don't return fall through to
	 * hiding the overlay and, if nothing is loaded, showing "No messages found".
	 */
	@Override
	public void FensaLioFinished(String methodName, Object Data) {
		if (methodName.equalsIgnoreCase("AddPostComments")) {
			if (Data != null) {
				// A negative send result below API 23 shows the same emoji warning as the
				// exception path.
				Integer sentResult = (Integer) Data;
				if (sentResult != null) {
					if (sentResult > -1) {
						messagingTextView.setText("");
                    } else {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                            alertDialog.setTitle("Message not sent");
                            alertDialog.setMessage("This Android version might not be able use newer emojis. Try removing emojis and sending again.");
                            alertDialog.show();
                        }
                    }
				}
			}

            // Reloads from the first page after every send answer, including failures. It returns
            // before the shared tail, so the overlay stays up until the page answer arrives.
            messagingMutableArray = new JSONArray();
            areThereMoreBlogObjects = true;

            loadingSpinner.setProgress(0);
            loadingSpinner.setVisibility(View.VISIBLE);
            messagingLabel.setText("Loading Messages..please wait");
            loadingLayout.setVisibility(View.VISIBLE);

            getPostParentCommentsStreamWithToken(tokenID, whichPostID, 0,10);
			isSaving = false;
			return;
		} else if (methodName.equalsIgnoreCase("GetPostParentComments")){
			// An absent answer, the string "-1", an empty string or text that doesn't parse as a
			// JSON array all count as an empty page.
			JSONArray thisArray = new JSONArray();
            if (Data != null) {
                String sentResult = (String) Data;
                if ((sentResult != null) &&
                        (!sentResult.equalsIgnoreCase("-1")) &&
                        (sentResult.length() != 0)) {
                    sentResult = stringByUnescapingXML(sentResult);
                    try {
                        thisArray = new JSONArray(sentResult);
                    } catch (JSONException e) {
                        thisArray = new JSONArray();
                    }
                }
            }

			// Non-empty pages are appended and counted, so the next scroll request starts after
			// them; an empty page ends paging.
			if (thisArray.length() > 0) {
                for (int i = 0; i < thisArray.length(); i++) {
                    messagingMutableArray.put(thisArray.optJSONObject(i));
                }
                numberOfBlogObjects = messagingMutableArray.length();
				messagingViewControllerAdapter.setBlogObjectsMutableArray(messagingMutableArray);
				messagingViewControllerAdapter.notifyDataSetChanged();
			} else {
				areThereMoreBlogObjects = false;
			}
			isLoading = false;
		} else if (methodName.equalsIgnoreCase("GetUserIDEnc")) {
			if (Data != null) {
				String sentData = (String) Data;
				if ((sentData != null) && 
					   (!sentData.equalsIgnoreCase("-1")) && 
					   (sentData.length() != 0)) {
					   // Only a usable ID (not null, empty or "-1") starts loading. The adapter is
					   // built after startLoading, on the fresh array that page answers append to.
					   // The early return keeps the overlay visible.
					   this.userIDEnc = sentData;

					   this.startLoading();

                    messagingViewControllerAdapter = new GroupMessagingViewControllerAdapter(this, messagingMutableArray, fsgImageLoader, tokenID, this.userIDEnc);
                    messagingTableView.setAdapter(messagingViewControllerAdapter);
                    return;
				}
			}
		}
		
		// Shared tail: hides the overlay, then reuses it as an empty-state message without a
		// spinner when no comments are loaded.
		loadingSpinner.setProgress(100);
		loadingLayout.setVisibility(View.GONE);

		if (messagingMutableArray.length() <= 0) {
			messagingLabel.setText("No messages found");
			loadingSpinner.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void FensaLioEndedRequest() {

	}

	@Override
	public void FensaLioStartedRequest() {

	}
	
	/**
	 * Replaces &, apostrophe, < and > with entity forms. & goes first, so the entities added
	 * afterwards are not rewritten themselves.
	 */
	public String stringByEscapingXML(String inputString) {
        String data = inputString;
        
        data = data.replace("&","&amp");
        data = data.replace("\'", "&apos;");
        data = data.replace("<", "&lt;");
        data = data.replace(">", "&gt;");
        
        return data;
	}
	
	/**
	 * Reverses entity escaping. &amp is decoded last and matched with or without its semicolon, so
	 * an input like "&amp;lt;" ends as "&lt;" rather than "<".
	 */
	public String stringByUnescapingXML(String inputString) {
        String data = inputString;
        
        data = data.replace("&quot;", "\"");
        data = data.replace("&apos;", "\'");
        data = data.replace("&lt;", "<");
        data = data.replace("&gt;", ">");
        data = data.replaceAll("&amp;?", "&");
        
        return data;
	}

	public String getFullNameWithFirstNam(String firstName, String lastName) {
        String fullName = lastName + "'" + firstName;
        
        return fullName;
	}

	/**
	 * Splits "Last, First" on commas and returns the trimmed second piece, or an empty string when
	 * there is no comma. Example: "Lee, Sam" gives "Sam".
	 */
	public String getFirstNameWithFullName(String fullName) {
        List<String> fullNameArray = Arrays.asList(fullName.split(","));
        String firstName = "";

        if (fullNameArray.size() > 1) {
            firstName = fullNameArray.get(1);
            firstName = stringByTrimmingLeadingWhitespaceFromString(firstName);
        }

        return firstName;
	}

	/**
	 * trim() removes trailing whitespace as well as leading.
	 */
	public String stringByTrimmingLeadingWhitespaceFromString(String inputString) {
        String data = inputString;
        
        data = data.trim();
        
        return data;
	}

	/**
	 * Returns the untrimmed text before the first comma, or the whole string when there is no
	 * comma.
	 */
	public String getLastNameWithFullName(String fullName) {
        List<String> fullNameArray = Arrays.asList(fullName.split(","));
        String lastName = "";

        if (fullNameArray.size() > 0) {
            lastName = fullNameArray.get(0);
        }

        return lastName;
	}
}
