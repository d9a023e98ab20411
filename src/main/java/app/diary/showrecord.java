/*
 * Shows one diary record inside a pager. newInstance stores the record id in the arguments.
 * onCreate caches the screen size, a 2dp pixel unit, the month and weekday names and the default
 * preferences. onCreateView binds the layout's views and touch handlers, and onActivityCreated
 * loads the record from the database and fills those views, so this lifecycle order matters.
 * Photos go through ImageAdapter into a gallery whose touch listener hands edge swipes to the
 * enclosing pager, and tapping a photo opens a full-screen image pager; that launch and onStop
 * share two flags that decide whether the next onActivityCreated refills the views.
 */
package app.diary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.diary.db.add_record_collection;
import app.diary.db.dbinterface;
import app.diary.db.record_;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class showrecord extends Fragment {
	public static final String EXT_RecordId = "RecordId";
	
	public ArrayList<String> myImageIdsArrayList;
	private ImageAdapter mImageAdapter;
	private Gallery gallery_;

	/**
	 * Static, so every showrecord instance shares it; each onActivityCreated overwrites it with
	 * its own argument.
	 */
	private static int row_id;
	
	/**
	 * Item count reported by ImageAdapter and used by the touch listener's edge test; set from the
	 * record's attachment count.
	 */
	private int NumberOfImages = 0;
	/**
	 * Last position reported by the gallery's selection listener; the touch listener snapshots it
	 * on ACTION_DOWN.
	 */
	private int SelectedImageposition = 0;
	
	private TextView weather_icon;
	private TextView weather_descr;
	private TextView weather_temp;
	private TextView weather_details;
	private LinearLayout linearLayoutWeather;
	private LinearLayout linearLayoutLocation;
	private LinearLayout vertDotedSeparator;
	private LinearLayout weatherLocationLL;

	private double latitude;
	private double longitude;
	
	/**
	 * Static name arrays loaded in onCreate, indexed by Date's 0-based month and weekday values.
	 */
	private static String[] month;
	private static String[] dayOfWeek;
	
	public ArrayList<String> mTagsArrayList;
	
	private static int ScreenHeight;
	private static int ScreenWidth;
	private TextView textViewLocation;
	private LinearLayout LLShowRecordSmile;
	private ImageView ShowRecordSmile;
	private TextView viewRecord;
	private TextView viewTitleRecord;
	private TextView TextViewShowRecordCategory;
	private TextView TextViewShowTags;
	private TextView TopTextViewShowRecordTime;
	private TextView TopTextViewShowRecordDate;
	private TextView TopTextViewShowRecordMonth;
	private TextView TopTextViewShowRecordYear;
	private TextView TopTextViewShowDayOfWeek;
	private add_record_collection add_recColl;

	private SharedPreferences MenuSettings;
	private ImageLoader mImageLoader=null;
	/**
	 * When false, onActivityCreated skips reading the record; onStop sets it false only right
	 * after the photo viewer was started, and true on any other stop.
	 */
	private Boolean isUpdateGallery = true;
	/**
	 * Set by ShowBigGalleryIntent and cleared again in onStop.
	 */
	private Boolean startShowImage = false;
	/**
	 * Pixel size of 2dp, computed in onCreate and used as the spacing unit for gallery items.
	 */
	private float dpSize;
	/**
	 * Container passed to onCreateView, used to let it or stop it from intercepting gallery
	 * touches.
	 */
	private ViewGroup mVpager;
	private String Location;
	
	/**
	 * Static, so the last fragment whose onActivityCreated ran holds the shared record.
	 */
	private static record_ record_;
	private dbinterface dba = null;
	
	Typeface weatherTypeface;
	
	/**
	 * Scales dp by densityDpi over DENSITY_DEFAULT (160); for example 2dp at 320 dpi gives 2 * 2 =
	 * 4 px.
	 */
	public static float convertDpToPixel(float dp,Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	    return px;
	}	

	
	/**
	 * Adapter over myImageIdsArrayList with NumberOfImages items; getItem returns null, so only
	 * positions and views are used.
	 */
	public class ImageAdapter extends BaseAdapter {

    	public ImageAdapter( Context s ){
	    	myContext = s;
    	}

	    public int getCount() {return NumberOfImages;  }
    	public Object getItem(int position) {return null;}
	    public long getItemId(int position) { return position; }
	    public View getView(int position, View convertView, ViewGroup parent) {
    		
    		ImageView imageView;
		    // A recycled view is returned as it is; only a new view is sized and filled.
		    if(convertView == null) {
    		            		
    		    	imageView = new ImageView(myContext);
		    		imageView.setBackgroundColor(Color.WHITE);
		    		imageView.setAdjustViewBounds(true);
		    		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		    		// Each item is the screen width less 18 dpSize units (36dp) wide and half the
		    		// screen tall; for example width 1080 with dpSize 6 gives 1080 - 108 = 972 px.
		    		imageView.setLayoutParams(new Gallery.LayoutParams( (int) (ScreenWidth - (dpSize * 18)), ScreenHeight/2));
		    		    			
		 	    	Bitmap myBitmap;
		    		
		    		// Tries the host activity's bitmap memory cache first, keyed by the image id
		    		// string; the cast requires the host to be a records_pager.
		    		if ( (myBitmap = ((records_pager)getActivity()).getBitmapFromMemCache(myImageIdsArrayList.get(position))) == null ) {
 		    			// On a cache miss a new ImageLoader is made for this item with a target of
 		    			// the screen size divided by 1.4 and the same cache, and it is given
 		    			// imageView to fill.
 		    			mImageLoader = new ImageLoader(getActivity(), Math.round(ScreenWidth/1.4f), Math.round(ScreenHeight/1.4f), ScreenWidth, ScreenHeight, dpSize, ((records_pager)getActivity()).mMemoryCache);
		    			mImageLoader.loadBitmap(myImageIdsArrayList.get(position),imageView);
	    		    }else{
		    		    // A cached bitmap is shown with CENTER_CROP instead of the CENTER_INSIDE
		    		    // set above.
		    		    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		    		    imageView.setLayoutParams(new Gallery.LayoutParams( (int) (ScreenWidth - (dpSize * 18)), ScreenHeight/2));
		    		    imageView.setImageBitmap(myBitmap);    	
		    		}
    		
    		}else{
		    	imageView = (ImageView)convertView;
    		}
    		return imageView;    		   		
	    }
			
		private Context myContext;
		}	

	/**
	 * The id goes into the fragment arguments under "IdRecord", so it is kept when the fragment is
	 * re-created; onActivityCreated reads it back.
	 */
	static public showrecord newInstance(int p) {
        showrecord f = new showrecord();
        
        Bundle args = new Bundle();
        args.putInt("IdRecord", p);
        f.setArguments(args);
        
        return f;
	}	

	
	/**
	 * Sends the location text and coordinates saved at the end of onActivityCreated; before that
	 * they are null and 0.
	 */
	public void ShowMapActivity(){
		Intent intentMap = new Intent(getActivity().getBaseContext(), MapsEntryActivity.class);
		intentMap.putExtra("LocationText", Location);
		intentMap.putExtra("Latitude", latitude);
		intentMap.putExtra("Longitud",longitude);
		startActivity(intentMap);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Arguments must hold "IdRecord", as set by newInstance.
		row_id = getArguments().getInt("IdRecord");
		
		try{
	  		dba = new dbinterface(getActivity());

	      	// Loads the record through the open dbinterface; the connection is closed afterwards
	      	// on both the normal and the exception path.
	      	record_ = new record_(dba, row_id, false);

	      	// A record id of 0 leaves every view as inflated, and so does a false isUpdateGallery
	      	// after returning from the photo viewer.
	      	if (isUpdateGallery && record_.getRecordId() != 0) {
	    		Date newDate = new Date();
	
	    		DateFormat fmt = android.text.format.DateFormat.getTimeFormat(getActivity().getApplicationContext());
	    			    		
	    		newDate.setTime(record_.getDate());
	    					
	    		if (record_.getSmileSrcID() != null) {
	    			LLShowRecordSmile.setVisibility(View.VISIBLE);
	    			// The smile id is a full resource name, resolved at run time to a drawable id
	    			// in this package.
	    			ShowRecordSmile.setImageResource(getResources().getIdentifier(record_.getSmileSrcID(), null, getActivity().getPackageName()));
	    			ShowRecordSmile.setTag(record_.getSmileSrcID());
				}else{
					LLShowRecordSmile.setVisibility(View.GONE);
				}

	    		record_.getRecordAddValue();

	    		// Local copy used for display only; the field of the same name is set separately
	    		// below.
	    		String Location = record_.getLocation();

	    		if (MenuSettings.getBoolean("CheckBoxDisableLocation", false)) {
	    			Location = null;
				}

	    		// The "null," and "null" pieces are removed before showing; for example "null,
	    		// Paris" becomes " Paris".
	    		if (Location != null) {
	    			Location = Location.replace("null,", "");
	    			Location = Location.replace("null", "");
	    			linearLayoutLocation.setVisibility(View.VISIBLE);
	    			textViewLocation.setText(Location.toUpperCase());
				}else{
					linearLayoutLocation.setVisibility(View.GONE);
					// vertDotedSeparator and weatherLocationLL are looked up only for landscape or
					// xlarge layouts, so they may be null here.
					if (vertDotedSeparator != null) {
						vertDotedSeparator.setVisibility(View.GONE);
					}
				}

				// With tags disabled mTagsArrayList stays the empty list from onCreate, so the
				// tags view is hidden.
				if (!MenuSettings.getBoolean("CheckBoxDisableTags", false)) {
					mTagsArrayList = record_.getTags();			
				}
						
	    		if (mTagsArrayList == null || mTagsArrayList.size() <= 0) {
	    			TextViewShowTags.setVisibility(View.GONE);
				}else{
					String Tags = "";
							
					// Puts ", " only between items; for example [home, work] becomes "HOME, WORK".
					for (int i = 0; i < mTagsArrayList.size(); i++) {
						Tags += mTagsArrayList.get(i);
						if (i != mTagsArrayList.size()-1) {
							Tags += ", ";
						}
					}
					TextViewShowTags.setText(Tags.toUpperCase());
				}
				
				String weather = record_.getWeather();
				
				if (weather != null && weather.length() != 0) {
					linearLayoutWeather.setVisibility(View.VISIBLE);
					// The weather string holds five "|"-separated fields: icon resource name,
					// temperature, humidity, pressure and weather code.
					String[] weatherArray = weather.split("\\|");
					String sIconID = weatherArray[0];
					String sTemp = weatherArray[1];
					String sHumidity = weatherArray[2];
					String sPressure = weatherArray[3];
					String sCode = weatherArray[4];
					
					String[] weatherCodesValue = getResources().getStringArray(R.array.weather_codes);
					ArrayList<String> weatherCodes = new ArrayList<String>(); 
					for (int q = 0; q < weatherCodesValue.length; q++) {
						weatherCodes.add(weatherCodesValue[q]);
					}

					// The code's index in weather_codes selects the description at the same index
					// in weather_values, so the two arrays must stay aligned.
					int wCodePosition = weatherCodes.indexOf(sCode);
					String[] weatherValues = getResources().getStringArray(R.array.weather_values);
					// A code missing from the list has no description.
					String weatherValue = wCodePosition >= 0 ? weatherValues[wCodePosition] : "";
					
					// The icon field names a string resource, shown in the weather font that
					// onCreateView sets on weather_icon.
					int weatherIdRes = getResources().getIdentifier(sIconID, "string", getActivity().getPackageName());
					String forecast = getResources().getString(weatherIdRes);
					
					weather_icon.setText(forecast);
					weather_descr.setText(weatherValue.toUpperCase());

					// A temperature that does not parse as an integer shows as 0.
					int temperature = 0;
					try{
						temperature = Integer.parseInt(sTemp);
					} catch (NumberFormatException e){}
					
					if (Funcs.isFahrenheits) {
						// Integer arithmetic truncates; for example 21 gives 189 / 5 = 37, plus 32
						// = 69°F.
						temperature = temperature * 9 / 5 + 32;
						weather_temp.setText(String.format("%s\u00b0F", String.valueOf(temperature)));
					}else{
						weather_temp.setText(String.format("%s\u2103", String.valueOf(temperature)));
					}
					
					
					weather_details.setText(getResources().getString(R.string.Humidity)+": "+sHumidity+"%\n"+getResources().getString(R.string.Pressure)+": "+sPressure+" "+getResources().getString(R.string.mmHg));
				}else{
					if (vertDotedSeparator != null) {
						vertDotedSeparator.setVisibility(View.GONE);
					}
					linearLayoutWeather.setVisibility(View.GONE);
				}
				
				// The combined block is hidden only when both weather and location are hidden.
				if (weatherLocationLL != null) {
					if (linearLayoutWeather.getVisibility() == View.GONE && linearLayoutLocation.getVisibility() == View.GONE) {
						weatherLocationLL.setVisibility(View.GONE);
					}
				}
				
    			if ( record_.getTitle().length() > 0) {	    					
	    			viewTitleRecord.setText(record_.getTitle());
	    			viewTitleRecord.setVisibility(View.VISIBLE);
				}else{
	    			viewTitleRecord.setVisibility(View.GONE);
				}

    			// Date's getDate is the day of month, getMonth is a 0-based index into month,
    			// getYear counts from 1900 and getDay indexes dayOfWeek with Sunday as 0.
    			TopTextViewShowRecordDate.setText(String.valueOf(newDate.getDate()));
	    		TopTextViewShowRecordMonth.setText(month[newDate.getMonth()].toUpperCase());

	    		TopTextViewShowRecordYear.setText(String.valueOf(newDate.getYear()+1900));

	    		TopTextViewShowRecordTime.setText(fmt.format(newDate));

	    		// A saved title colour, when present, applies to the header and label views;
	    		// without it the layout colours stay.
	    		if (MenuSettings.contains("textColorTitle")) {
	    			TopTextViewShowRecordTime.setTextColor(Color.parseColor(MenuSettings.getString("textColorTitle", "#000000")));
	    			TopTextViewShowRecordMonth.setTextColor(Color.parseColor(MenuSettings.getString("textColorTitle", "#000000")));
	    			TopTextViewShowDayOfWeek.setTextColor(Color.parseColor(MenuSettings.getString("textColorTitle", "#000000")));
	    			TextViewShowRecordCategory.setTextColor(Color.parseColor(MenuSettings.getString("textColorTitle", "#000000")));
	    			TextViewShowTags.setTextColor(Color.parseColor(MenuSettings.getString("textColorTitle", "#000000")));
	    			textViewLocation.setTextColor(Color.parseColor(MenuSettings.getString("textColorTitle", "#000000")));
				}

	    		TopTextViewShowDayOfWeek.setText(String.valueOf(dayOfWeek[newDate.getDay()]).toUpperCase());	    			

    			if (MenuSettings.contains("textColorTitle")) {
    				viewTitleRecord.setTextColor(Color.parseColor(MenuSettings.getString("textColorTitle", "#000000")));
				}
    			
    			if (MenuSettings.contains("textColor")) {
    				viewRecord.setTextColor(Color.parseColor(MenuSettings.getString("textColor", "#333333")));
				}
    			
    			if (record_.getNote().length() > 0) {	    					
	    			viewRecord.setText(record_.getNote());
	    			viewRecord.setVisibility(View.VISIBLE);
				}else{
	    			viewRecord.setVisibility(View.GONE);
				}

	    		TextViewShowRecordCategory.setText(record_.getCategory().toUpperCase());

	    		// The attachment count sets the gallery size, while the image ids come from the
	    		// record's "photo" entries in the add-record collection.
	    		if (record_.getRecordAdCount() != 0) {
	    			gallery_.setVisibility(View.VISIBLE);
				
 					myImageIdsArrayList = new ArrayList<String>();
 					add_recColl = new add_record_collection(dba);
 					myImageIdsArrayList.addAll(add_recColl.GetAddRecordsValueArray(record_.getRecordId(), "photo"));
	    			NumberOfImages = record_.getRecordAdCount();

	    			mImageAdapter = new ImageAdapter(getActivity());
	    			gallery_.setAdapter(mImageAdapter);		
				}else{
					gallery_.setVisibility(View.GONE);
				}
	    		
	    		// Kept for ShowMapActivity; read again from the record, so it holds the text
	    		// before the "null" removal above.
	    		this.Location = record_.getLocation();
	    		latitude = record_.getLatitude();
	    		longitude = record_.getLongitude();
	      	}
	    	
      	dba.close();
	    	
		}
		catch (Exception e) {
			dba.close();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// dpSize, screen size, name arrays and MenuSettings must be ready here, before
		// onCreateView and onActivityCreated use them.
		dpSize = convertDpToPixel(2.0f, getActivity().getBaseContext());		

		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
		        .getDefaultDisplay();

	  	ScreenHeight = display.getHeight();
	  	ScreenWidth = display.getWidth();
		  	
		month = getResources().getStringArray(R.array.Month);
		dayOfWeek = getResources().getStringArray(R.array.DayOfWeekArray);
	  	
		mTagsArrayList = new ArrayList<String>();
		
    	MenuSettings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Kept so the gallery's touch listener can toggle interception by this parent.
		mVpager = container;
		
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.showrecord, container, false);
		  	
		viewRecord = (TextView) root.findViewById(R.id.textViewShowRecord);

		viewTitleRecord = (TextView) root.findViewById(R.id.textViewShowTitleRecord);

		TopTextViewShowRecordDate = (TextView) root.findViewById(R.id.TopTextViewShowRecordDate);

		TopTextViewShowRecordMonth = (TextView) root.findViewById(R.id.TopTextViewShowRecordMonth);

		TopTextViewShowRecordYear = (TextView) root.findViewById(R.id.TopTextViewShowRecordYEAR);

		TopTextViewShowRecordTime = (TextView) root.findViewById(R.id.TopTextViewShowRecordTime);

		TextViewShowRecordCategory = (TextView) root.findViewById(R.id.TextViewShowRecordCategory);

		TopTextViewShowDayOfWeek = (TextView) root.findViewById(R.id.TopTextViewShowDayOfWeek);

		textViewLocation = (TextView) root.findViewById(R.id.textViewLocation);

		linearLayoutLocation = (LinearLayout) root.findViewById(R.id.linearLayoutLocation);

		
		// The separator and the combined weather/location block are looked up only in landscape or
		// on xlarge screens; elsewhere the fields stay null.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ||
		       (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			vertDotedSeparator = (LinearLayout) root.findViewById(R.id.vertDotedSeparator);
			weatherLocationLL = (LinearLayout) root.findViewById(R.id.weatherLocationLL);
		}
		
		
		TextViewShowTags = (TextView) root.findViewById(R.id.TextViewShowTags);

		ShowRecordSmile = (ImageView) root.findViewById(R.id.ShowRecordSmile);
		LLShowRecordSmile = (LinearLayout) root.findViewById(R.id.LLShowRecordSmile);
			
		//check for custom font settings
        if (MenuSettings.contains("recordFontSize") && !MenuSettings.getString("recordFontSize", "").equals("0")){
        	// A stored size of "0" keeps the layout's text size; any other value is parsed as sp
        	// for both title and note.
        	viewTitleRecord.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(MenuSettings.getString("recordFontSize", "14")));
        	viewRecord.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(MenuSettings.getString("recordFontSize", "14")));
		}

		linearLayoutWeather = (LinearLayout) root.findViewById(R.id.linearLayoutWeather);
		weather_icon = (TextView)root.findViewById(R.id.weather_icon);
		weather_descr = (TextView)root.findViewById(R.id.weather_descr);
		weather_temp = (TextView)root.findViewById(R.id.weather_temp);
		weather_details = (TextView)root.findViewById(R.id.weather_details);
		weatherTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/weather.ttf");
		weather_icon.setTypeface(weatherTypeface);
				
		// The layout's gallery is a DiaryGallery, held through the Gallery type.
		gallery_ = (DiaryGallery) root.findViewById(R.id.galleryPreviewImages); 
		// Spacing is 1.5 dpSize units, that is 3dp.
		gallery_.setSpacing((int) (1.5 * dpSize));
		gallery_.setFadingEdgeLength(0);
		gallery_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
	    	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
      				
	    		ShowBigGalleryIntent(position);
		
	    	}
	      });					

		linearLayoutLocation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			      ShowMapActivity();
			}
		});
		
		gallery_.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Recorded for the touch listener, which needs the current item to tell whether a
				// swipe reaches an edge.
				SelectedImageposition = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// lets the pager take over horizontal swipes at the gallery's ends
		gallery_.setOnTouchListener(new View.OnTouchListener() {
			
			private float deltaX;
			private float xDistance, yDistance, lastX, lastY, selectedPosition;

		    @Override
			public boolean onTouch(View v, MotionEvent event) {
		    	switch(event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        	// Each touch starts with the pager blocked from taking it, so the gallery gets
		        	// the swipe by default.
		        	mVpager.requestDisallowInterceptTouchEvent(true);
		        	selectedPosition = SelectedImageposition;
		        	xDistance = yDistance = 0f;
		        	lastX = event.getX();
		        	lastY = event.getY();
		        	break;
		        case MotionEvent.ACTION_MOVE:

		        	final float curX = event.getX();
		        	final float curY = event.getY();
		        	xDistance += Math.abs(curX - lastX);
		        	yDistance += Math.abs(lastY - curY);
		        	// Positive deltaX means the finger moved left, toward the next item; negative
		        	// means it moved right.
		        	deltaX = lastX - curX;

        			lastX = curX;
		        	lastY = curY;

		        	// On a mostly horizontal path the pager is let back in when there is one
		        	// image, when the first image is swiped right, or when the last image is
		        	// swiped left; otherwise the gallery keeps the swipe.
		        	if (xDistance > yDistance) {
		        		if (NumberOfImages == 1) {
				        	mVpager.requestDisallowInterceptTouchEvent(false);
						}else{
							if (selectedPosition == 0 && deltaX < 0) {
								mVpager.requestDisallowInterceptTouchEvent(false);
							}else{
								if (selectedPosition == NumberOfImages-1 && deltaX > 0) {
				        			mVpager.requestDisallowInterceptTouchEvent(false);
								}
							}
						}
			        }else{
			        	// A mostly vertical move releases the direct parent so it can scroll.
			        	v.getParent().requestDisallowInterceptTouchEvent(false);
			        }

		        break;
		        }
				// Returning false lets the gallery still handle every event itself.
				return false;
			}    
		});
		                  	
	  	return root;          
      }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
				
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		// Sets the flag onActivityCreated checks: false just after the photo viewer was opened, so
		// the record is not refilled on return, and true on any other stop.
		super.onStop();
		if (startShowImage) {
			isUpdateGallery = false;
			startShowImage = false;
		}else{
			isUpdateGallery = true;
		}
	}
	
	/**
	 * Copies the image ids into an array for images_pager and opens it at the tapped position;
	 * setting the flag first makes the following onStop suppress refilling.
	 */
	private void ShowBigGalleryIntent(int pos){
 		startShowImage = true;
  		
  		String[] imgs = new String[myImageIdsArrayList.size()];
  		for (int i = 0; i < myImageIdsArrayList.size(); i++) {
  			imgs[i] = myImageIdsArrayList.get(i);
  		}
  		Intent intent = new Intent();
  		intent.setClass(getActivity(), images_pager.class);
  		intent.putExtra("images_uri", imgs);
  		intent.putExtra("image_position", pos);
  		startActivityForResult(intent, Funcs.SHOW_ENTRY);
	}
	
	
}
