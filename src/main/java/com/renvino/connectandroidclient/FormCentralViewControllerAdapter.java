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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvino.connectandroidclient.FSG.FSGImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the form lists. Segment 0 (forms from me) and segment 2 (submitted) each use their
 * own row layout and holder.
 */
public class FormCentralViewControllerAdapter extends BaseAdapter {

	// Variables for grabbing form and image caching
	private Context context;
	private JSONArray formsCentralMutableArray;
	private FSGImageLoader fsgImageLoader;
	public int segmentedControlSelected;
	public boolean editMode;
	private FormCentralViewController.BtnClickListenerArchive mClickListenerArchive;
	private FormCentralViewController.BtnClickListenerFormInfo mClickListenerFormInfo;

	public void setFormsCentralMutableArray(JSONArray formsCentralMutableArray) {
		this.formsCentralMutableArray = formsCentralMutableArray;
	}

	public void setFsgImageLoader(FSGImageLoader fsgImageLoader) {
		this.fsgImageLoader = fsgImageLoader;
	}

	public void setSegmentedControlSelected(int segmentedControlSelected) {
		this.segmentedControlSelected = segmentedControlSelected;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public FormCentralViewControllerAdapter(Context context,
			JSONArray formsCentralMutableArray, FSGImageLoader fsgImageLoader,
			int segmentedControlSelected, boolean editMode,
			FormCentralViewController.BtnClickListenerArchive mClickListenerArchive,
			FormCentralViewController.BtnClickListenerFormInfo mClickListenerFormInfo) {

		this.context = context;
		this.formsCentralMutableArray = formsCentralMutableArray;
		this.fsgImageLoader = fsgImageLoader;
		this.segmentedControlSelected = segmentedControlSelected;
		this.editMode = editMode;
		this.mClickListenerArchive = mClickListenerArchive;
		this.mClickListenerFormInfo = mClickListenerFormInfo;
	}

	@Override
	public int getCount() {
		return formsCentralMutableArray.length();
	}

	@Override
	public Object getItem(int position) {
		return formsCentralMutableArray.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Segments 0 and 1 share view type 0 and segment 2 uses type 1. This keeps the list from
		// handing a submitted-layout row to the segment 0 branch. Returned types must stay below
		// getViewTypeCount.
		switch (segmentedControlSelected) {
		case 0:
		case 1:
			return 0;

		case 2:
			return 1;
		}
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Because each view item may be different, you need to create different
		// holders for specific
		// view item layouts, because they won't all reference the same ones
		// one holder for the layout inside view type 1
		// one holder for the layout inside view type 2
		// using "nil" in Objective - C or "null" in Android with view holders
		// is what allows for extended view items

		switch (segmentedControlSelected) {
		// Forms From Me
		case 0: {

			// The {@link FormCentralStyle1} holder is used for Type 1
			FormCentralStyle1 holder;

			JSONObject formDict = (JSONObject) formsCentralMutableArray
					.opt(position);

			String formTitle = formDict.optString("ProcessTitle", "");
			String formData = formDict.optString("FormData");
			JSONObject formDataDict = new JSONObject();

			// FormData holds a nested JSON string. If it does not parse, formDataDict stays empty,
			// so the thumbnail id and the description both fall back to "".
			try {
				formDataDict = new JSONObject(formData);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String formImageID = formDataDict.optString("FormThumbnailGuid",
					"");
			String formDescriptionString = formDataDict.optString(
					"FormDescription", "");

			if (convertView == null) {
				convertView = ((Activity) context).getLayoutInflater().inflate(
						R.layout.form_central_table_view_cell, parent, false);

				holder = new FormCentralStyle1();

				holder.aView = (LinearLayout) convertView
						.findViewById(R.id.aView);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.imageView);
				holder.textLabel = (TextView) convertView
						.findViewById(R.id.textLabel);
				holder.detailTextLabel = (TextView) convertView
						.findViewById(R.id.detailTextLabel);
				holder.aFormInfoButton = (Button) convertView
						.findViewById(R.id.formInfoButton);

				convertView.setTag(holder);

			} else {
				holder = (FormCentralStyle1) convertView.getTag();
			}

			// Even though this correctly checks for nil the dictionary should
			// never actually return nil
			// because the dictionary truly does have contents upon accessing it
			if (formDict != null) {

				holder.textLabel.setText(formTitle);

				// Captures deadline date to be parsed
				String endDate = formDict.optString("ProcessEnd", "");

				// Am instantiation of the date for scope optimization
				Date date = null;
				// The result is formatted with the device's default time zone and locale.
				if (endDate.length() > 0) {
					// Ex. 1362060000000-0500 (3/1/2013)
					// Parses deadline back into an Date which that is very long
					// in digits
					date = deserializeJsonDateString13(endDate);

					// Reformats our Date (the very long digits one) "date" into
					// a String
					// Ex. 3/1/2013
					SimpleDateFormat df = new SimpleDateFormat("M/dd/yyyy");
					endDate = df.format(date);
				}

				if (date != null) {
					// Setting up comparator for comparing dates. The date
					// comparison is based on the milliseconds.
					Calendar dateCal = Calendar.getInstance();
					dateCal.setTime(date);
					Calendar currentCal = Calendar.getInstance();

					// Comparison between the two dates
					if ((dateCal.getTimeInMillis()) - (currentCal.getTimeInMillis()) > 0) {
						holder.detailTextLabel.setText("Deadline: " + endDate);
					} else {
						holder.detailTextLabel.setText("Deadline: No Deadline");
					}
				} else {
					holder.detailTextLabel.setText("Deadline: No Deadline");
				}

				// The info button appears only when the form has a description.
				if (formDescriptionString.length() > 0) {
					holder.aFormInfoButton.setVisibility(View.VISIBLE);
				} else {
					holder.aFormInfoButton.setVisibility(View.GONE);
				}

				/*
				 * Important: setting the TAG on the button(s) that appear in
				 * the Accessory View (or Content View) is setting the Tag on
				 * the button itself holding the tag allows for identifying the
				 * button at runtime during the onClick method set up in the
				 * activity
				 */
				holder.aFormInfoButton.setTag(Integer.valueOf(position));
				holder.aFormInfoButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View refreshView) {

						// This listener captures a click and runs the method
						// in the implementing activity
						// The view passed in is the Accessory view that was
						// clicked
						// Knowing which accessory view was clicked (based on
						// the tag) you can identify the
						// table cell row number of the cell that contains that
						// clicked accessory view

						if (mClickListenerFormInfo != null)
							mClickListenerFormInfo.formInfo(refreshView);

					}

				});

				if (formImageID.length() > 0) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.placeholder, options);
					int placeholderHeight = options.outHeight;
					int placeholderWidth = options.outWidth;
					String placeholderMimeType = options.outMimeType;

					holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					holder.imageView.setImageResource(R.drawable.placeholder);
					holder.imageView.setTag(formImageID);

					// A weak reference keeps a pending load from holding the ImageView alive after
					// the row goes away.
					final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(
							holder.imageView);

					// The image is fetched off the main thread. onPostExecute runs on the UI
					// thread, which makes it the place to change the view. A null file from the
					// loader shows the placeholder again, with a fade-in.
					new AsyncTask<Void, Void, File>() {

						@Override
						protected File doInBackground(Void... params) {
							if (formImageID.length() > 0) {
								return fsgImageLoader
										.helpMeGetImageWithID(formImageID);
							}
							return null;
						}

						@Override
						protected void onPostExecute(File imageFile) {
							super.onPostExecute(imageFile);
							if (imageFile != null) {
								BitmapFactory.Options options1 = new BitmapFactory.Options();
								options1.inJustDecodeBounds = true;
								BitmapFactory
										.decodeFile(imageFile.getAbsolutePath());
								int imageHeight = options1.outHeight;
								int imageWidth = options1.outWidth;
								String imageMime = options1.outMimeType;
								if (imageViewReference.get() != null
										&& formImageID.equals(imageViewReference.get().getTag())) {
									ImageView imageView = imageViewReference
											.get();
									imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
									Animation animation = AnimationUtils
											.loadAnimation(context,
													R.anim.fadein);
									imageView.startAnimation(animation);
									imageView.setImageURI(Uri.parse(imageFile
											.getPath()));
								}
							} else {
								if (imageViewReference.get() != null
										&& formImageID.equals(imageViewReference.get().getTag())) {
									final ImageView imageView = imageViewReference
											.get();

									Animation animation = AnimationUtils
											.loadAnimation(context,
													R.anim.fadein);
									imageView.startAnimation(animation);
									imageView
											.setImageResource(R.drawable.placeholder);
								}
							}
						}

					}.execute();

				} else { // no form image ID

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.placeholder, options);
					int placeholderHeight = options.outHeight;
					int placeholderWidth = options.outWidth;
					String placeholderMimeType = options.outMimeType;

					holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					holder.imageView.setImageResource(R.drawable.placeholder);
					holder.imageView.setTag(null);

				}

			}

			return convertView;

		}
			// My Open Tasks
		case 1:
		default:
			return convertView;

			// My Submitted
		case 2: { // View type 2
			FormCentralStyle2 holder;

			JSONObject formDict = (JSONObject) formsCentralMutableArray
					.opt(position);

			String formTitle = formDict.optString("ProcessName", "");

			if (convertView == null) {
				convertView = ((Activity) context)
						.getLayoutInflater()
						.inflate(R.layout.form_central_my_submitted_table_view_cell,
								parent, false);

				holder = new FormCentralStyle2();

				holder.aView = (LinearLayout) convertView
						.findViewById(R.id.aView);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.imageView);
				holder.textLabel = (TextView) convertView
						.findViewById(R.id.textLabel);
				holder.detailTextLabel = (TextView) convertView
						.findViewById(R.id.detailTextLabel);
				holder.archiveButton = (ImageButton) convertView
						.findViewById(R.id.archiveButton);

				convertView.setTag(holder);

			} else {
				// Get the view holder containing all references to the view
				// widgets
				holder = (FormCentralStyle2) convertView.getTag();
			}

			// Checking that formDict is not null.
			if (formDict != null) {

				if (editMode) {
					holder.archiveButton.setVisibility(View.VISIBLE);
				} else {
					holder.archiveButton.setVisibility(View.GONE);
				}

				holder.archiveButton.setTag(Integer.valueOf(position));
				holder.archiveButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View refreshView) {

						// This listener captures a click and runs the method
						// in the implementing activity
						// The view passed in is the Accessory view that was
						// clicked
						// Knowing which accessory view was clicked (based on
						// the tag) you can identify the
						// table cell row number of the cell that contains that
						// clicked accessory view

						if (mClickListenerArchive != null)
							mClickListenerArchive.archiveForm(refreshView);

					}

				});

				holder.textLabel.setText(formTitle);

				// Start date of Form Process
				// Ex. 1363894749000-0600 (3/21/2013)
				Date startDate = null;
				// isNull is true when RouteDate is missing or null. In that case the label is cleared
				// rather than left with a recycled row's date.
				if (!formDict.isNull("RouteDate")
						&& deserializeJsonDateString13(formDict
								.optString("RouteDate")) != null) {
					startDate = deserializeJsonDateString13(formDict
							.optString("RouteDate"));
				}
				if (startDate != null) {
					SimpleDateFormat df = new SimpleDateFormat(
							"MM/dd/yy, h:mm a");
					String source = df.format(startDate);
					holder.detailTextLabel.setText(source);
				} else {
					holder.detailTextLabel.setText("");
				}

				holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// Submitted rows always show the same tracking icon.
				holder.imageView.setImageResource(R.drawable.tracking260);

			}

			return convertView;
		}

		}

	}

	/**
	 * Returns 1 when the image's aspect ratio is within 30% of the view's, and only on phone
	 * layouts; tablets always get 0. Example: a 300x200 view (1.5) and a 400x300 image (1.333)
	 * give |1.5 - 1.333| / 1.5 ≈ 0.11, so the result is 1. A zero view or image height makes a
	 * float ratio of Infinity or NaN, and the result is 0.
	 */
	public int imageRatioTestingWithImageView(Integer viewWidth, Integer viewHeight,
			BitmapFactory.Options options) {

		Integer viewRatio = 0;
		Integer imageRatio = 0;

		Integer imageHeight = options.outHeight;
		Integer imageWidth = options.outWidth;

		// Calculations for comparison between dimension ratios
		Float imageWidthViewRatio = (viewWidth.floatValue() / viewHeight
				.floatValue());
		Float imageHeightViewRatio = (imageWidth.floatValue() / imageHeight
				.floatValue());

		// Ratio Test
		Float ratioCheck = Math.abs((imageWidthViewRatio - imageHeightViewRatio) / imageWidthViewRatio);

		// R.bool.phone_view picks the check per layout resource; when false the result stays 0.
		if (context.getResources().getBoolean(R.bool.phone_view)) {
			// Phone
			// If the difference is less than .3, the ratio is acceptable
			if (ratioCheck < 0.3F) {
				// Acceptable
				imageRatio = 1;
			} else {
				// Not Acceptable
				imageRatio = 0;
			}

		} else {
			// Tablet
			// No Image Ratio Testing for Tablets
		}

		return imageRatio;
	}

	/**
	 * Never returns null. On unparseable input it returns an empty JSONObject and prints the stack
	 * trace.
	 */
	public JSONObject jsonStringToDictionary(String jsonString) {
		JSONObject outputDictionary = new JSONObject();

		try {
			JSONObject json = new JSONObject(jsonString);
			outputDictionary = json;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return outputDictionary;

	}

	/**
	 * Reads the milliseconds between "(" and the first "-" (else the first "+", else ")").
	 * "/Date(1362060000000-0500)/" gives 1362060000000 ms; the offset is dropped, not applied.
	 * With no "(" reading starts at index 0, so a bare "1362060000000-0500" also works. A negative
	 * value such as "/Date(-5)/" yields an empty number and throws NumberFormatException.
	 */
	public Date deserializeJsonDateString13(String jsonDateString) {

		// Base timezone environment is GMT

		// JSON date string can be in one of these forms:
		// case 1: "foo bar /Date(12345)/ bar foo"
		// or (fall through)
		// "foo bar /Date(12345-0400)/ bar foo"
		// (2) the part after the minus or plus sign is ignored

		int paren = jsonDateString.indexOf("("); // opening paren
		int endparen = jsonDateString.indexOf(")"); // closing paren
		int minus = jsonDateString.indexOf("-"); // minus sign
		if (minus == -1) minus = jsonDateString.indexOf("+"); // or plus sign

		if (minus != -1) {

			long dateTime = Long.valueOf(jsonDateString.substring(paren + 1,
					minus));
			Date netDate = (new Date(dateTime));
			return netDate;

		} else {

			long dateTime = Long.valueOf(jsonDateString.substring(paren + 1,
					endparen));
			Date netDate = (new Date(dateTime));
			return netDate;

		}

	}

	/**
	 * Same padding as the other adapter: "12345" reads as 12345 s. Only the first 10 characters
	 * are used, and values outside int range throw NumberFormatException.
	 */
	public Date deserializeJsonDateString10(String jsonDateString) {
		String date = jsonDateString;
		long seconds = 0;

		if (date.length() < 10) {
			while (date.length() < 10) {
				if (date.startsWith("-")) {
					date = "0" + date.substring(1);
					date = "-" + date;
				} else {
					date = "0" + date;
				}
			}
		}

		seconds = Integer.parseInt(date.substring(0, date.length()
				- (date.length() - 10)));
		return new Date(seconds * 1000L);
	}


	/**
	 * The {@link FormCentralStyle1} holder will be used for Type 1 row views
	 */
	static class FormCentralStyle1 {
		LinearLayout aView;
		ImageView imageView;
		TextView textLabel;
		TextView detailTextLabel;
		Button aFormInfoButton;
	}

	/**
	 * The {@link FormCentralStyle2} holder will be used for Type 2 row view
	 */
	static class FormCentralStyle2 {
		LinearLayout aView;
		ImageView imageView;
		TextView textLabel;
		TextView detailTextLabel;
		ImageButton archiveButton;
	}

}
