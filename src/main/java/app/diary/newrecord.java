/*
 * Activity screen for writing a new diary entry or editing a stored one, chosen by whether the
 * launching intent carries a RecordId extra. onCreate builds the form and, in edit mode, loads
 * title, body, category, mood, tags, location, weather and photos. SaveEntry writes the form
 * through dbinterface, either as a new row or as an update that rewrites the entry's extra rows.
 * The photo picker, camera, drawing screen, map and image preview all report back through
 * onActivityResult, keyed by request code. The photo path list and the thumbnail list must stay
 * index-aligned, and onPause saves unsaved edits unless a close path already handled them.
 */
package app.diary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.diary.Weather.RemoteFetch;
import app.diary.db.add_record_collection;
import app.diary.db.category;
import app.diary.db.dbinterface;
import app.diary.db.record_;
import app.diary.filter.DiaryDatePickerDialog;
import app.diary.filter.DiaryTimePickerDialog;
import app.diary.filter.SelectCategoryDialog;
import app.diary.filter.SelectTagsDialog;
import app.diary.filter.add_category_dialog;
import app.diary.filter.add_tag_dialog;
import app.diary.filter.emotion_list;
import app.diary.filter.manage_photo_dialog;
import app.diary.filter.warning_dialog;
import app.diary.filter.yes_no_dialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class newrecord extends Activity {
	/**
	 * Folder under the external storage root that IMAGE_DIR nests Media inside; ClickAddedPhoto
	 * tests image paths for this name to tell copied files from outside images.
	 */
	private static String PrivateDiary_DIR = "PrivateDiary";
	private static String IMAGE_DIR = PrivateDiary_DIR+File.separator+"Media";

	public static final String EXT_RecordId = "RecordId";
	/**
	 * Resolved once at class load from the external storage root; camera shots land here as
	 * tmpPhoto.jpg before being copied into DiaryMediaDir.
	 */
	protected static final String TempMediaDir = Environment.getExternalStorageDirectory()+File.separator+IMAGE_DIR+File.separator+"TEMP";
	/**
	 * Static and set in each onCreate; every copied, previewed or drawn image is written here
	 * under a millisecond timestamp name.
	 */
	private static File DiaryMediaDir;
	private File DiaryMediaTMPDir;
	private SharedPreferences settings;
	private SharedPreferences MenuSettings;

	private SharedPreferences.Editor PrefEditor;
	private EditText spinnerCategory;
	private ImageView EmotionButton;
	private TextView textEditSetTag;
	private dbinterface dba=null;
	private Cursor dba_cursor;
	private int SelectedCategoryIndex = 0;
	private ArrayList<category> arr_category;
	private EditText textNoteTilte;
	private EditText textNoteText;
	private LinearLayout GalleryLayout;
	private TextView textViewPhotoInfo;
	private LinearLayout LLShowTags;
	private LinearLayout LLShowLocation;
	
	/**
	 * Snapshot of the form as last loaded or saved; EntryIsChanged compares the live fields
	 * against these four values.
	 */
	private String  TitleNote="";
	private String  BodyNote="";
	private String  TagsNote="";
	private String  CategoryNote="";
	
	/**
	 * Database id of the entry; 0 means not stored yet, and the first SaveEntry sets it from the
	 * insert so later saves update that same row.
	 */
	private int row_id = 0;
	/**
	 * Set when a close path has already saved or declined to save, so onPause doesn't save the
	 * form a second time.
	 */
	private Boolean isSaveAndExit = false;
	/**
	 * Category and date as loaded in edit mode; SaveEntry compares against them to pick the result
	 * code sent back to the caller.
	 */
	private String currentCategory = "";
	private long curentDateTime = 0; 
	
	private record_ Record;
	/**
	 * Set by the first insert; afterwards SaveEntry keeps reporting RESULT_EDIT_OK for this
	 * screen.
	 */
	private Boolean isNewRecord = false;
	/**
	 * Coordinates from the map screen; SaveEntry stores them only together with a non-empty
	 * Location.
	 */
	private double longitude=0; 
	private double latitude=0;
	private String Location="";
	/**
	 * Pipe-joined weather string as built by renderWeather, empty when no weather is attached to
	 * the entry.
	 */
	private String Weather="";
	
	/**
	 * Path of the most recently added image; handler_ opens it in the preview when a copy has
	 * finished.
	 */
	private String ImageFilePath = null;
	/**
	 * Target path the preview screen writes its result to; on resultCode 0 it replaces the list
	 * entry at UpdateGalleryPosition.
	 */
	private String NewImageFilePath = null;
	/**
	 * Request code for the image preview screen; the other results use 0 for the gallery pick, 1
	 * for the camera, 2 for the map and 3 for the drawing screen.
	 */
	private static int UPDATE_GALLERY = 99;
	private int UpdateGalleryPosition = 0;
	private Gallery g_;
	private ImageAdapter mImageAdapter;
	/**
	 * Image paths or URIs of the entry, kept index-aligned with myImageBitmapArrayList; SaveEntry
	 * stores one photo row per element.
	 */
	public ArrayList<String> myImageIdsArrayList ;
	public ArrayList<String> mTagsArrayList;
	private AddImageTask addImageTask;
	/**
	 * Outcome of the last image copy, shared between the copy thread, updateImages and handler_:
	 * the text OK opens the preview, anything else is shown as a toast.
	 */
	private String CopyFileMessage;
	
    private TextView TopTextViewShowRecordDate;
    private TextView TopTextViewShowRecordMonth;
    private TextView TopTextViewShowRecordYear;
    private TextView TopTextViewShowDayOfWeek;
    
    private Date date_;
    private Button ButtonWeather;
    private Button ButtonLocation;
    private String[] month;
    private static String[] dayOfWeek;
    private java.text.DateFormat timeFormat;
    private LinearLayout buttonNewDate;
    private  TextView buttonNewTime;
    
    //Counts
    private int CountTitleSymbols=0;
    /**
     * Counts are kept per field so each watcher can redraw the title-plus-body totals without
     * recounting the other field.
     */
    private int CountTitleWords=0;
    private int CountNoteSymbols=0;
    private int CountNoteWords=0;
    private String SymbolsString="";
    private String WordsString="";
    private TextView textViewCountSymbols;
    private TextView textViewCountWords;
    
    /**
     * Thumbnail size computed in onCreate: a quarter of the shorter display side, with the height
     * at 80 percent of that width.
     */
    private static int ImgPreviewWidth;
    private static int ImgPreviewHeight;

	private ImageButton buttonDeleteLocation;
	private ImageButton buttonDeleteWeather;
	
	/**
	 * Set while the gallery picker or camera is open, so onPause only flags the pass code timer as
	 * working instead of starting it; any activity result clears it.
	 */
	private Boolean doNotStartTimerLocal = false;;
	
	private Handler weatherHandler = new Handler();
	/**
	 * One thumbnail per image, null while not yet decoded; the adapter takes its item count from
	 * this list.
	 */
	public ArrayList<Bitmap> myImageBitmapArrayList ;
	
    /**
     * Runs on the main thread after a copy thread finishes: with OK and a known path it opens the
     * newest image in the preview, and any other message is shown as a long toast.
     */
    private Handler handler_ = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (CopyFileMessage.equals("OK")){
            	if (ImageFilePath!=null && ImageFilePath.length()>0){
            		StartPreviewImage(ImageFilePath, UpdateGalleryPosition);
            	}
            } else {
            	Toast.makeText(getBaseContext(), CopyFileMessage, Toast.LENGTH_LONG).show();
            }
        }
    };

	/**
	 * Copies either a local file (NewFile) or, when NewFile is null, the content behind
	 * TemporaryUri into File2 in 8 KB chunks. Returns false on any open, read or write failure and
	 * then leaves the ErrorCopied text plus the exception message in CopyFileMessage; on success
	 * CopyFileMessage is left for the caller to set.
	 */
	private Boolean CopyImage(File NewFile, Uri TemporaryUri ,File File2){
		Boolean isSuccess = true;
		String ErrorException ="";
		try {
		    InputStream in;
		    if (NewFile!=null){
		    	in = new FileInputStream(NewFile);
		    } else {
		    	in = getContentResolver().openInputStream(TemporaryUri);
		    }
		    
		    //CopyFile; both streams close even when a read or write fails
			try (in; OutputStream out = new FileOutputStream(File2)) {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			}
		} catch (FileNotFoundException e) {
			ErrorException = e.getMessage();
			e.printStackTrace();
			isSuccess = false;
		} catch (IOException e) {
			ErrorException = e.getMessage();
			e.printStackTrace();
			isSuccess = false;
		} 
		
		if (!isSuccess){
			CopyFileMessage = getResources().getString(R.string.ErrorCopied)+" ("+ErrorException+")";	
		}
		return isSuccess;
	}

	/**
	 * True only when at least one of title, body, tags or category differs from the snapshot and
	 * the title or body is non-empty. Example: a blank entry whose category was switched counts as
	 * unchanged, so onPause and CloseAct store nothing.
	 */
	private boolean EntryIsChanged(){
		Boolean EntryIsChanged = false;
		
		if (!textNoteTilte.getText().toString().equals(TitleNote) || 
		   !textNoteText.getText().toString().equals(BodyNote)  ||
		   !textEditSetTag.getText().toString().equals(TagsNote) ||
		   !spinnerCategory.getText().toString().equals(CategoryNote)
		) {
			
			if (textNoteTilte.getText().toString().length()>0 ||
					textNoteText.getText().toString().length()>0){
				EntryIsChanged=true;
			}
		}
		
		return EntryIsChanged;
	}

	/**
	 * Maps a weather condition id to a drawable name by its hundreds digit: 502 gives 5, so
	 * weather_rainy, and 804 gives weather_cloudy. Exactly 800 is split by time, sunny when now
	 * lies in [sunrise, sunset) in epoch milliseconds and clear night otherwise. Ids in any other
	 * group return an empty string.
	 */
	private String GetWeatherIconId(int weatherId, long sunrise, long sunset) {
		String iconId;
		
		int id = weatherId / 100;
		iconId="";
	    
		if(weatherId == 800) {
	    	long currentTime = new Date().getTime();
	        if(currentTime>=sunrise && currentTime<sunset) {
	        	iconId = "weather_sunny";
	        } else {
	        	iconId = "weather_clear_night";
	        }
	    } else {
	        switch(id) {
	            case 2 : iconId = "weather_thunder";
	                     break;
	            case 3 : iconId = "weather_drizzle";
	                     break;
	            case 7 : iconId = "weather_foggy";
	                     break;
	            case 8 : iconId = "weather_cloudy";
	                     break;
	            case 6 : iconId = "weather_snowy";
	                     break;
	            case 5 : iconId = "weather_rainy";
	                     break;
	        }
	    }
	    
		return iconId;
	}
	

	/**
	 * Writes the form to the database and sets the activity result. An existing row is updated and
	 * its extra rows are deleted and written again from the screen; with row_id 0 a new row is
	 * inserted with a random UUID and row_id takes its id, so a second call from the same screen
	 * goes the update way.
	 */
	private Boolean SaveEntry(){
		
		// The snapshot is refreshed first, so after saving EntryIsChanged reports false until the
		// user edits again.
		TitleNote=textNoteTilte.getText().toString();
		BodyNote=textNoteText.getText().toString();
		TagsNote=textEditSetTag.getText().toString();
		CategoryNote=spinnerCategory.getText().toString();
		
		Boolean isSaveOk = true;
		
    	dba = new dbinterface(this);
		
    	//WRITE SELECTED CATEGORY
    	PrefEditor.putString("PrevSelectedCatForRecord", spinnerCategory.getText().toString());
		PrefEditor.commit();
		
		// The entry date comes from date_, which the date and time pickers edit; the save
		// timestamp is taken separately from the clock.
		long EntryDate = date_.getTime();
 		long SaveTimeStamp = System.currentTimeMillis();
		int ResultValue = (Funcs.RESULT_EDIT_OK);
		
		TitleNote = textNoteTilte.getText().toString();
		BodyNote = textNoteText.getText().toString();
		
		if (row_id!=0){

			isSaveOk = dba.Records_update(row_id, EntryDate, TitleNote.trim(),
								BodyNote.trim(), spinnerCategory.getText().toString(),
								SaveTimeStamp);
			// Extra rows for this record are deleted by record id here, then photos, mood,
			// location, weather and tags are inserted again from the current fields.
			dba.RecordsADD_deleteByRecord(row_id);
			
			if (myImageIdsArrayList.size()>0){
				for (int i=0; i<myImageIdsArrayList.size();i++){
					dba.RecordsADD_insert(0, row_id, "photo", myImageIdsArrayList.get(i));
				}
			}
			
	 		// The smile_1 tag is skipped, so the default mood gets no row; a mood picked in
	 		// ShowEmotion is stored by its tag string.
	 		if (EmotionButton.getTag()!=null && !EmotionButton.getTag().toString().equals("drawable/smile_1")){
	 			String smileSrc = EmotionButton.getTag().toString(); 
	 			dba.RecordsADD_insert(0, row_id, "smile",smileSrc);
	 		}
	 		
	 		// Coordinates are written only together with a non-empty Location, so after
	 		// DeleteLocation none of the three rows is written at the next save.
	 		if (Location.length()>0){
	 			dba.RecordsADD_insert(0, row_id, "Location", Location);	
	 			dba.RecordsADD_insert(0, row_id, "longitude", String.valueOf(longitude));
	 			dba.RecordsADD_insert(0, row_id, "latitude", String.valueOf(latitude));
	 		}
			
	 		if (Weather.length()>0){
	 			dba.RecordsADD_insert(0, row_id, "Weather", Weather);	
	 		} 
	 		
	 		String SelectedTags = textEditSetTag.getText().toString();
	 		if (SelectedTags.length()>0){
		 		String[] SelTagsArray; 
		 		// Tags are split on Funcs.separate_tags and trimmed; empty pieces, such as one
		 		// after a trailing separator, are not stored.
		 		SelTagsArray = SelectedTags.split(Funcs.separate_tags);
			 
				for (int i=0; i<SelTagsArray.length; i++){
					SelTagsArray[i] = SelTagsArray[i].trim();
					if (SelTagsArray[i].length()>0){
						dba.RecordsADD_insert(0, row_id, "Tag",SelTagsArray[i]);
					}
				}
	 		}
			// For an entry opened for editing, a changed category or date makes the result
			// RESULT_OK_MAKE_UPDATE instead of RESULT_EDIT_OK.
			if (!isNewRecord &&
					(!currentCategory.equals(spinnerCategory.getText().toString()) || 
							curentDateTime!=EntryDate || 
							TagsNote.length()!=SelectedTags.length()
					)
			){
				ResultValue = (Funcs.RESULT_OK_MAKE_UPDATE);
			}
		} else {
			// Marks the screen as holding a new entry so later saves from it keep RESULT_EDIT_OK.
			isNewRecord=true;
	 		
			//CALENDAR
			//WRITE DATE 	
		    if (Funcs.IsCalendarView){
				// The period start (only in calendar view) and the period end are set to the
				// entry's day; Date.getYear counts from 1900, so 1900 is added to get the calendar
				// year, while the month stays zero-based.
				PrefEditor.putInt("PERIOD_START_YEAR", date_.getYear()+1900);
				PrefEditor.putInt("PERIOD_START_MONTH", date_.getMonth());
				PrefEditor.putInt("PERIOD_START_DAY", date_.getDate());
		    }
			
			PrefEditor.putInt("PERIOD_END_YEAR", date_.getYear()+1900);
			PrefEditor.putInt("PERIOD_END_MONTH", date_.getMonth());
			PrefEditor.putInt("PERIOD_END_DAY", date_.getDate());
			
			PrefEditor.commit();
			
			// The insert returns a long id cast to int; it becomes row_id and every extra row
			// below is attached to it.
			row_id =  (int)dba.Records_insert(0, EntryDate, TitleNote.trim(), BodyNote.trim(), spinnerCategory.getText().toString(),SaveTimeStamp, UUID.randomUUID().toString());
			
			if (myImageIdsArrayList.size()>0){
				for (int i=0; i<myImageIdsArrayList.size();i++){
					dba.RecordsADD_insert(0, row_id, "photo", myImageIdsArrayList.get(i));
				}
			}
			
	 		if (EmotionButton.getTag()!=null && !EmotionButton.getTag().toString().equals("drawable/smile_1")){
	 			String smileSrc = EmotionButton.getTag().toString(); 
	 			dba.RecordsADD_insert(0, row_id, "smile",smileSrc);
	 		}
	 		
	 		if (Location.length()>0){
	 			dba.RecordsADD_insert(0, row_id, "Location", Location);	
	 			dba.RecordsADD_insert(0, row_id, "longitude", String.valueOf(longitude));
	 			dba.RecordsADD_insert(0, row_id, "latitude", String.valueOf(latitude));
	 		}
	 		
	 		if (Weather.length()>0){
	 			dba.RecordsADD_insert(0, row_id, "Weather", Weather);	
	 		}
	 		
	 		String SelectedTags = textEditSetTag.getText().toString();
	 		if (SelectedTags.length()>0){
		 		String[] SelTagsArray; 
		 		SelTagsArray = SelectedTags.split(Funcs.separate_tags);
			 
				for (int i=0; i<SelTagsArray.length; i++){
					SelTagsArray[i] = SelTagsArray[i].trim();
					if (SelTagsArray[i].length()>0){
						dba.RecordsADD_insert(0, row_id, "Tag",SelTagsArray[i]);
					}
				}
	 		}
			
	        if (row_id>0) {
	        	isSaveOk = true;
	        }	
		}
		// Each save opens its own dbinterface and closes it here; the result set below is
		// delivered when the activity finishes.
		dba.close();
		setResult(ResultValue, new Intent());
		
		return isSaveOk;
	}
	
	/**
	 * Reloads arr_category from the database: each category id from column 0 of the cursor becomes
	 * a category object while the connection is still open, then cursor and connection are closed.
	 * Callers index arr_category with SelectedCategoryIndex right after this.
	 */
	private void ShowCategory(){
		
		arr_category =  new ArrayList<category>();
		
    	dba = new dbinterface(this);
		dba_cursor = dba.Categories_select(false);

		dba_cursor.moveToFirst();
	    while(dba_cursor.getPosition() < dba_cursor.getCount()) {
	    	arr_category.add(new category(dba,dba_cursor.getInt(0)));
	    	dba_cursor.moveToNext();  
      } 
	    
	    dba_cursor.close();
	    
	    dba.close();
	    
	}

	private void ShowToast(String message){
        Toast.makeText(this, getResources().getString(R.string.SavedSuccess), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Opens the preview screen for FileName under UPDATE_GALLERY and picks a target path with
	 * FileName's extension, named by the current millis inside DiaryMediaDir. Example: photo.jpg
	 * gives .jpg and a new file DiaryMediaDir/<millis>.jpg. The position is kept so the result can
	 * replace the right list entry.
	 */
	private void StartPreviewImage(String FileName, int Gallery_Position){
		UpdateGalleryPosition=Gallery_Position;
		
		String ImgFileNameExt = FileName.substring(FileName.lastIndexOf("."),FileName.length());
        if (ImgFileNameExt==null || ImgFileNameExt.length()==0)
        {ImgFileNameExt=".DIARY";}
        
		Date d = new Date();
		NewImageFilePath = DiaryMediaDir+File.separator+d.getTime()+ImgFileNameExt;
		
		Intent intent = new Intent();
		intent.setClass(newrecord.this, imagepreview.class);
		intent.putExtra("ImagePath", FileName);
		intent.putExtra("ImagePathNew", NewImageFilePath);
		startActivityForResult(intent, UPDATE_GALLERY);
	}

	/**
	 * Same handling as the UPDATE_GALLERY branch of onActivityResult: on resultCode 0 the edited
	 * file replaces the path at UpdateGalleryPosition and the entry is saved, and the thumbnail at
	 * that position is decoded again either way.
	 */
	private void UpdateGallery(int resultCode){

        if (GalleryLayout.getVisibility()==View.GONE) {
        	GalleryLayout.setVisibility(View.VISIBLE);
        }
		if (resultCode==0)
		{
			myImageIdsArrayList.set(UpdateGalleryPosition, NewImageFilePath);
			SaveEntry();
		}
		
		mImageAdapter.SetItemBitmap(UpdateGalleryPosition);
		mImageAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Gallery adapter over myImageBitmapArrayList; SetItemBitmap fills a slot from the path at the
	 * same index in myImageIdsArrayList, so both lists need the same length and order.
	 */
	public class ImageAdapter extends BaseAdapter {
	    public ImageAdapter(Context c) {
	        mContext = c;
	    }

	    public int getCount() {
	    	return myImageBitmapArrayList.size();
	    }

	    public Object getItem(int position) {
	        return null;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    public void clearItem(int position){
	    	myImageBitmapArrayList.set(position, null);
	    }
	    
	    public void clearItems(){
	    	
	    }

	    public void SetItemBitmap(int position) { 
	    	Bitmap myitem;
	    	try {
	    		if (myImageIdsArrayList.get(position).startsWith("content://")){
	    			myitem = Funcs.showImageFunc(getRealPathFromURI(Uri.parse(myImageIdsArrayList.get(position))), ImgPreviewWidth, ImgPreviewHeight);
	    		} else {
	    			myitem = Funcs.showImageFunc(myImageIdsArrayList.get(position).replace("file://", "").replace("%20", " "), ImgPreviewWidth, ImgPreviewHeight);
	    		}				
			} catch (Exception e) {
				myitem = BitmapFactory.decodeResource(getResources(), R.drawable.photo_not_found);
			}
	    	myImageBitmapArrayList.set(position, myitem);
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ImageView i;
	        
	        // Only a newly created view is filled from the bitmap list; a recycled convertView is
	        // returned as it is.
	        if (convertView == null) {
	            i = new ImageView(mContext);
	            i.setImageResource(R.drawable.loading);
		        i.setBackgroundColor(Color.WHITE);
		        i.setAdjustViewBounds(true);
		        i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		        i.setLayoutParams(new Gallery.LayoutParams(ImgPreviewWidth, ImgPreviewHeight));

		        // A null slot means the thumbnail is still being decoded, so the loading image
		        // stays shown.
		        Bitmap myitem = myImageBitmapArrayList.get(position);
		        if (myitem!=null){
		        	i.setScaleType(ImageView.ScaleType.CENTER_CROP);
			        i.setImageBitmap(myitem);
		        } else {
		        	i.setImageResource(R.drawable.loading);
		        }
	            
	        } else {
	            i = (ImageView)convertView;
	        }

	        return i;
	    }
	    
	    
	    private Context mContext;
	}

	/**
	 * When the add-category dialog closes with a name, the list is reloaded and the entry with
	 * that name is selected; if no name matches, the previous index is kept.
	 */
	public void AddCategory(View v){
		final add_category_dialog dialog = new add_category_dialog(this);
		dialog.setOwnerActivity(this);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

	        public void onDismiss(DialogInterface dialogInterface) {
	        	getWindow().setSoftInputMode(
	        			WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	        	if (dialog.NewCategoryName.length()>0){
	        		ShowCategory();
		    		for (int i=0;i<arr_category.size();i++){
		    			if (arr_category.get(i).getName().equals(dialog.NewCategoryName)){
		    				SelectedCategoryIndex = i;
		    				break;
		    			}		    			
		    		}
		    		
		    		spinnerCategory.setText(arr_category.get(SelectedCategoryIndex).toString());
	        	}
	        }
	    });
		
		
		dialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
		dialog.show();	
	}

	/**
	 * At most 12 images per entry. Opens the system image picker with request code 0;
	 * onActivityResult copies the chosen image into DiaryMediaDir on a worker thread.
	 */
	public void AddPhoto(View v){
		if (myImageIdsArrayList.size()<12) {
			
			//ATTENTION: SAVE and EXIT APP needs password
			doNotStartTimerLocal = true;
			
	        Intent intent = new Intent(Intent.ACTION_PICK);
	        intent.setType("image/*");

	        startActivityForResult(intent, 0);
		} else {
			showAlert(getResources().getString(R.string.maximumImagesNumber));
		}
	}

	/**
	 * A new tag is appended to the tag field after the separator, or becomes the whole field when
	 * it was empty; the tag list is then reloaded so SelectTag offers it too.
	 */
	public void AddTag(View v){
		final add_tag_dialog dialog = new add_tag_dialog(this);
		dialog.setOwnerActivity(this);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

	        public void onDismiss(DialogInterface dialogInterface) {
	        	getWindow().setSoftInputMode(
	        			WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	        	if (dialog.NewTagName.length()>0){
	        		SelectedTags = textEditSetTag.getText().toString();
		 			
		 			if (SelectedTags.length()>0){
		 				SelectedTags += Funcs.separate_tags + dialog.NewTagName;
		 			} else {
		 				SelectedTags = dialog.NewTagName;
		 			}		 			
		 			textEditSetTag.setText(SelectedTags);
		 			dba = new dbinterface(newrecord.this);
		 			loadTags();
		 			dba.close();
	        	}
	        }
	    });
		dialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
		dialog.show();	
	}
	
	/**
	 * Opens the photo menu only once the last thumbnail slot holds a bitmap. Rotation is offered
	 * only for files inside the diary folder; deletion asks first, removes the file only if it
	 * lies in that folder, drops the position from both lists and saves.
	 */
	public void ClickAddedPhoto(final int position){
		
		if (myImageBitmapArrayList.get(myImageBitmapArrayList.size()-1)!=null){
			final manage_photo_dialog dialog = new manage_photo_dialog(this);
			dialog.setOwnerActivity(this);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialogInterface) {
					
					if (dialog.Action=="ChangeOrientation"){
						//CHECK IS FILE (EXTERNAL MEMORY OR ANOTHER)
	                    
						if (myImageIdsArrayList.get(position).contains(PrivateDiary_DIR)){
	                        StartPreviewImage(myImageIdsArrayList.get(position),position);
	                    } else {
	                    	AlertDialog alertDialog = new AlertDialog.Builder(newrecord.this).create();
	                        // Setting Dialog Title
	                    	alertDialog.setTitle(getResources().getString(R.string.Warning));

	                        // Setting Dialog Popup Btn
	                    	alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.CancelString), new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {
	                            }
	                        });
	                        // Setting Dialog Message
	                    	alertDialog.setMessage(getResources().getString(R.string.CantRotateImage));

	                        // Showing Alert Dialog
	                        alertDialog.show();
	                    }
					} else if (dialog.Action=="DeletePhoto"){
						final yes_no_dialog dialog_ = new yes_no_dialog(newrecord.this, getResources().getString(R.string.Warning),
								getResources().getString(R.string.IsDeletePhoto),R.drawable.alert);
						 dialog_.setOwnerActivity(newrecord.this);
						 
						 dialog_.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								if (dialog_.isApply){
									
									if (myImageIdsArrayList.get(position).contains(PrivateDiary_DIR)){
										try {
											String FileName = myImageIdsArrayList.get(position);
				                            File f = new  File(FileName);
				                            f.delete();
				                        } catch (Exception ex) {
				                        	ex.printStackTrace();
				                        }
				                    }
									
									// Both lists lose the same index so they stay aligned before
									// the adapter is notified.
									myImageIdsArrayList.remove(position);
									myImageBitmapArrayList.remove(position);
									mImageAdapter.notifyDataSetChanged();
									
									// Saved at once, so the removed photo row is gone even if the
									// user then leaves without saving.
									SaveEntry();
									
									if (myImageIdsArrayList.size()==0){
										GalleryLayout.setVisibility(View.GONE);
									} else if (myImageIdsArrayList.size()>0) {
										textViewPhotoInfo.setText(getResources().getString(R.string.HelpDeletePhoto));
									}
								}
							}
						});
						 dialog_.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
						 dialog_.show();
					}
				}
			});
			dialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
			dialog.show();				
		}
	}
	
	/**
	 * Asks about saving only when EntryIsChanged holds. Either answer finishes the screen with
	 * isSaveAndExit set, so a declined save is not undone by the autosave in onPause. With nothing
	 * changed it finishes directly and onPause finds nothing to store.
	 */
	public void CloseAct(){
		if (EntryIsChanged()){
			final yes_no_dialog dialog = new yes_no_dialog(newrecord.this, getResources().getString(R.string.Save),
					getResources().getString(R.string.SaveChanges),R.drawable.save_title);
			 dialog.setOwnerActivity(newrecord.this);
			 dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialogInterface) {
					if (dialog.isApply){
						SaveEntry();
					}
					isSaveAndExit=true;
					finish();
					overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out); 
				}
			});
			 dialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
			 dialog.show();
		} else {
	    	finish();
		}
	}
	
	public void CloseActivity(View v)  {
		
		CloseAct();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

	/**
	 * Saves, and only on success marks the exit as handled and closes; on failure the screen stays
	 * open with a warning.
	 */
	public void CloseSaveActivity(View v){
		
		if (!SaveEntry()){
			showAlert("Error! Check free space on your device!");
		} else {
			ShowToast(getResources().getString(R.string.SavedSuccess));
			
	    	isSaveAndExit=true;
			
			finish();
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);	
		}
	}
	
	/**
	 * Clears location and coordinates in memory only; the stored rows go at the next save, which
	 * writes location rows only for a non-empty Location.
	 */
	public void DeleteLocation(View v){
		Location = "";
		longitude = 0;
		latitude = 0;
		buttonDeleteLocation.setVisibility(View.GONE);
		ButtonLocation.setText(getResources().getString(R.string.GetLocation));
	}

	/**
	 * Clears the weather in memory only; the next save writes no weather row because Weather is
	 * empty.
	 */
	public void DeleteWeather(View v){
		Weather = "";
		buttonDeleteWeather.setVisibility(View.GONE);
		ButtonWeather.setText(getResources().getString(R.string.GetWeather));
	}
	
	/**
	 * The 12-image limit applies here as well; pending edits are saved first, then the drawing
	 * screen opens with request code 3.
	 */
	public void DrawImage(View v){
		if (myImageIdsArrayList.size()<12) {
			if (EntryIsChanged()){
				SaveEntry();	
			}
			startActivityForResult(new Intent(this, DrawActivity.class), 3);
		} else {
			showAlert(getResources().getString(R.string.maximumImagesNumber));
		}
	}
	
	/**
	 * Pending edits are saved first, then the map opens with the current text and coordinates; its
	 * result comes back as request code 2.
	 */
	public void GetLocation(View v){
		if (EntryIsChanged()){
			SaveEntry();	
		}
		
		Intent intent = new Intent(this, MapsActivity.class);
		intent.putExtra("LocationText", Location);
		intent.putExtra("Latitude",latitude);
		intent.putExtra("Longitud",longitude);
		startActivityForResult(intent,2);
	}
	
	/**
	 * Weather is looked up for the stored coordinates, so a location has to be set first.
	 */
	public void GetWeather(View v){
		if (Location!=null && Location.length()>0){
			new GetWeatherTask().execute();
		} else {
			Toast.makeText(this, getResources().getString(R.string.GetLocationFirst), Toast.LENGTH_SHORT).show();	
		}

	}

	public void onClickButtonSave(View v){
		if(!SaveEntry()){
			showAlert("Error! Check free space on your device!");
		}else {
		ShowToast(getResources().getString(R.string.SavedSuccess));
		// The screen stays open, so onPause still saves later edits.
		isSaveAndExit=false;
		}
	}

	/**
	 * Asks the camera app to write its shot to TEMP/tmpPhoto.jpg under request code 1;
	 * onActivityResult then passes it through the media store into DiaryMediaDir.
	 */
	public void MakePhoto(View v){
		if (myImageIdsArrayList.size()<12) {
			
			//ATTENTION: SAVE and EXIT APP needs password
			doNotStartTimerLocal = true;
			
			Intent IPhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			IPhoto.putExtra(MediaStore.EXTRA_OUTPUT,
						    Uri.fromFile(
						    		new File(TempMediaDir,"tmpPhoto.jpg")
						    	)
			);
			startActivityForResult(IPhoto, 1);
		} else {
			showAlert(getResources().getString(R.string.maximumImagesNumber));
		}
	}	

	/**
	 * Whatever index the dialog holds at dismissal becomes the selection, and the category field
	 * shows that category's text.
	 */
	public void SelectCategory(View v){
		final SelectCategoryDialog selectCategoryDialog = new SelectCategoryDialog(this, arr_category, SelectedCategoryIndex);
		selectCategoryDialog.setOwnerActivity(this);
		selectCategoryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

	        public void onDismiss(DialogInterface dialog) {
	        	SelectedCategoryIndex = selectCategoryDialog.selected_category;
	        	spinnerCategory.setText(arr_category.get(SelectedCategoryIndex).toString());
	        }
	    });
		selectCategoryDialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
		selectCategoryDialog.show();	
	}
	
	/**
	 * Tag names loaded by loadTags, with a selection array of the same length.
	 */
	private ArrayList<String> _options;
	private boolean[] _selections; 
	/**
	 * Tag text as joined by the tag dialogs or loaded in edit mode.
	 */
	private String SelectedTags="";
	
	/**
	 * On the positive button, joins the checked names from _options with a comma and space into
	 * the tag field, or clears it when none is checked. Example: with the first and third of four
	 * names checked, the field reads "a, c".
	 */
	public class DialogButtonClickHandler implements DialogInterface.OnClickListener {
		public void onClick( DialogInterface dialog, int which ) {
			switch( which ) {
				case DialogInterface.BUTTON_POSITIVE:
					String ShowSelectedChecks = "";
			          for(int i=0; i<_options.size(); i++) {
			              if(_selections[i] == true) {
			            	  ShowSelectedChecks += _options.get(i) + ", ";
			            }
			          }
			          if (ShowSelectedChecks.length()>0){
			        	  ShowSelectedChecks = ShowSelectedChecks.substring(0,ShowSelectedChecks.lastIndexOf(", "));
				          textEditSetTag.setText(ShowSelectedChecks);
			          } else {
			        	  textEditSetTag.setText("");
			          }
				break;
			}
		}
	}
	
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
		public void onClick( DialogInterface dialog, int clicked, boolean selected ) {
			
		}
	}

	/**
	 * Passes all known tags and the current selection to SelectTagsDialog; its result is cut at
	 * the last separator, dropping the trailing one, before being shown.
	 */
	public void SelectTag(View v){
		int i;
		String[] tmpStringArr = new String[_options.size()];
		for (i=0;i<tmpStringArr.length;i++){
			tmpStringArr[i] = _options.get(i);
		}
		
		final SelectTagsDialog selectTagsDialog = new SelectTagsDialog(this, tmpStringArr,SelectedTags);
		selectTagsDialog.setOwnerActivity(this);
		selectTagsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

	        public void onDismiss(DialogInterface dialog) {
	        	SelectedTags = selectTagsDialog.selected_tags;
	        	 if (SelectedTags.length()>0){
	        		 SelectedTags = SelectedTags.substring(0,SelectedTags.lastIndexOf(Funcs.separate_tags));
		        }
	        	textEditSetTag.setText(SelectedTags);
	        }
	    });
		
		selectTagsDialog.getWindow().setBackgroundDrawableResource(R.drawable.border);
		selectTagsDialog.show();
	}

	/**
	 * Only a picked emotion with a non-zero resource changes the icon; its tag string is what
	 * SaveEntry stores.
	 */
	public void ShowEmotion(View v){
		final emotion_list dialog = new emotion_list(this);
		dialog.setOwnerActivity(this);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

	        public void onDismiss(DialogInterface dialogInterface) {
	        if ((int)dialog.ResId!=0){
	        		EmotionButton.setImageResource((int)dialog.ResId);
	        		EmotionButton.setTag(dialog.smilesrc);
	        	}
	        }
	    });
		dialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
		dialog.show();
	}
	
	/**
	 * Fills _options from column 1 of each tag row and sizes _selections to match. Needs dba to be
	 * open, so callers open and close it around the call.
	 */
	void loadTags(){
		_options = new ArrayList<String>();
		dba_cursor = dba.Tags_select(false);
		if (dba_cursor!=null && dba_cursor.getCount()>0){
			dba_cursor.moveToFirst();
			 while(dba_cursor.getPosition() < dba_cursor.getCount()) {
				_options.add(dba_cursor.getString(1));
				dba_cursor.moveToNext();
		      }
		}
		
		_selections = new boolean[_options.size()];
		dba_cursor.close();
	}

	/**
	 * Resolves a media-store content URI to a file path through its DATA column, read from the
	 * first row.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	
	/**
	 * Dispatches on request code. Codes 0 and 1 copy the image on a worker thread under a progress
	 * dialog, 2 applies the map result, 3 adds a drawing and UPDATE_GALLERY applies a preview
	 * edit. Any exception inside ends as a toast with its message, and the gallery takes focus
	 * afterwards.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Returning from any other screen lets onPause start the pass code timer normally again.
		doNotStartTimerLocal = false;
		try  {
			if (requestCode == 0) {
				if (resultCode==RESULT_OK) {
						
					textViewPhotoInfo.setText(getResources().getString(R.string.HelpDeletePhoto));
					final ProgressDialog dialog = ProgressDialog.show(newrecord.this, "", "Loading...", true, false);
		            new Thread() {
		                public void run() {
		                	// Starts as Error, so a copy that fails before updateImages runs
		                	// reaches handler_ as a toast.
		                	CopyFileMessage = "Error";
		                	Uri uri = intent.getData();
							// Google Photos content URIs are copied through a stream
		                	if (uri.toString().startsWith("content://com.google.android.apps.photos.content")){
		                		Date d = new Date();
		                		// The copy is named by the current millis with a .DIARY extension
		                		// inside DiaryMediaDir.
		                		File f2 = new File(DiaryMediaDir,d.getTime()+".DIARY");
			        			if (CopyImage(null, uri, f2)){
		                			// List and adapter changes run on the UI thread, queued ahead
		                			// of the handler message sent below.
		                			runOnUiThread(new Runnable() { public void run() { updateImages(f2); } });
			        			}
		                	} else {
			                	String RealPath = "";
			                	// Schemes other than file are resolved through the media store; a
			                	// file URI gives its path directly.
			                	if (!uri.getScheme().equals("file")){
			                		RealPath = getRealPathFromURI(uri);	
			                	} else {
			                		RealPath = uri.getPath();
			                	}
			                	
			                	if (RealPath!=null){
				        			File f1 = new File(RealPath);
				        			Date d = new Date();
				        			File f2 = new File(DiaryMediaDir,d.getTime()+".DIARY");
				        			if (CopyImage(f1, null, f2)){
				        				runOnUiThread(new Runnable() { public void run() { updateImages(f2); } });
				        			}
			        			} else {
			        				CopyFileMessage = "Error in getRealPathFromURI";
			        			}
		                	}
		                	
		                    handler_.sendEmptyMessage(0);
		                    dialog.dismiss();
		                }}.start();
				}
			} else if (requestCode == 1) {
				
				if (resultCode==RESULT_OK) {

					textViewPhotoInfo.setText(getResources().getString(R.string.HelpDeletePhoto));
					final ProgressDialog dialog = ProgressDialog.show(newrecord.this, "", "Loading...", true, false);
		            new Thread() {
		                public void run() {
		                	CopyFileMessage = "Error";
		                	File tmpFile = new File(TempMediaDir,"tmpPhoto.jpg");

		                	try {
		                		// The camera file is registered in the media store, resolved back
		                		// to a path, copied into DiaryMediaDir, and then the temporary
		                		// file is deleted.
		                		Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), tmpFile.getAbsolutePath(), null, null));
		                		String RealPath = getRealPathFromURI(uri);
			        			if (RealPath!=null){
				        			File f1 = new File(RealPath);
				        			Date d = new Date();
				        			File f2 = new File(DiaryMediaDir,d.getTime()+".DIARY");
				        			if (CopyImage(f1, null, f2)){
				        				runOnUiThread(new Runnable() { public void run() { updateImages(f2); } });
				        			}
			        			} else {
			        				CopyFileMessage = "Error in getRealPathFromURI";
			        			}
	                			tmpFile.delete();
		                	} catch (FileNotFoundException e) {
		                		CopyFileMessage = e.getMessage().toString();
		                	} catch (RuntimeException e) {
		                		// e.g. the media store gave no uri; CopyFileMessage stays "Error"
		                		e.printStackTrace();
		                	}
		                	
		                    handler_.sendEmptyMessage(0);
		                    dialog.dismiss();
		                }}.start();
				}	
			} else if (requestCode == UPDATE_GALLERY){
		        // A preview result shows the gallery if hidden; resultCode 0 means the edited file
		        // at NewImageFilePath replaces the old path and the entry is saved, and the slot's
		        // thumbnail is decoded again either way.
		        if (GalleryLayout.getVisibility()==View.GONE) {
		        	GalleryLayout.setVisibility(View.VISIBLE);
		        }
				if (resultCode==0)
				{
					myImageIdsArrayList.set(UpdateGalleryPosition, NewImageFilePath);
					SaveEntry();
				}
				
				mImageAdapter.SetItemBitmap(UpdateGalleryPosition);
				mImageAdapter.notifyDataSetChanged();
				
			} else if (requestCode == 2){
	    		String FullAdress="";
	    		
				if (resultCode==RESULT_OK) {
					if (intent==null) return;
					
					FullAdress = intent.getStringExtra("LocationString");
					longitude = intent.getDoubleExtra("LocationLongitud", 0);
					latitude = intent.getDoubleExtra("LocationLatitude", 0);
					// Both coordinates must be non-zero to accept the place, otherwise the
					// location is cleared. Example: a result of (0, 30) clears it.
					if (longitude!=0 && latitude!=0)
					{
						ButtonLocation.setText(FullAdress);
						Location = FullAdress;
						buttonDeleteLocation.setVisibility(View.VISIBLE);
					} else {
						Location = "";
						ButtonLocation.setText(getResources().getString(R.string.GetLocation));
						buttonDeleteLocation.setVisibility(View.GONE);
					}
				}
			} else if (requestCode == 3){
				if (resultCode==RESULT_OK) {
					if (intent==null) return;
					textViewPhotoInfo.setText(getResources().getString(R.string.HelpDeletePhoto));
					// The drawing screen returns a file name inside DiaryMediaDir; it is added,
					// then UpdateGallery(0) sets the same path at the new last position and saves
					// again.
					String drawFileName = intent.getStringExtra("DrawBitmap");
					File f2 = new File(DiaryMediaDir,drawFileName);
		            if (f2!=null){
			        	NewImageFilePath = f2.getAbsolutePath();
		            	updateImages(f2);
		            	UpdateGallery(0);
		        	}
				}
			}
		} catch (Exception ex){
		    Toast.makeText(getBaseContext(), ex.getMessage().toString(), Toast.LENGTH_SHORT).show();	
		}
		
		g_.setFocusableInTouchMode(true);
		g_.requestFocus();
		
    }

	/**
	 * Fetches weather for the current coordinates off the UI thread; the button is disabled while
	 * loading and enabled again once the result, or its absence, is shown.
	 */
	private class GetWeatherTask extends AsyncTask<Void, Void, String> {
		
		protected String fetchWeather(Void... params) {
			JSONObject json = RemoteFetch.getJSON(newrecord.this,String.valueOf(latitude),String.valueOf(longitude));  
			return ((json == null) ? null : renderWeather(json));	
		}

		/**
		 * A null result clears Weather and reports that none was found. Otherwise the pipe-joined
		 * string is split into its five fields; the id is looked up in weather_codes and the same
		 * index in weather_values gives the text, left empty when there is no match.
		 */
		protected void showWeather(String result){
			if (result==null){
				Weather = "";
				ButtonWeather.setText(getString(R.string.GetWeather));
				Toast.makeText(newrecord.this, getResources().getString(R.string.weather_not_found), Toast.LENGTH_SHORT).show();
			} else {
				Weather = result;	 
				
				String[] WeatherArray = Weather.split("\\|");
				
			    String iconId = WeatherArray[0];
			    String Sysntemp = WeatherArray[1];
			    String humidity = WeatherArray[2];
			    String pressure = WeatherArray[3];
			    String WeatherId = WeatherArray[4];
			    
				int Celsius=0;
				try {
					Celsius = Integer.parseInt(Sysntemp);
				} catch (NumberFormatException nfe) {
					Celsius = 0;
				}  
				
				String StringValue = "";
				String[] responses = getResources().getStringArray(R.array.weather_codes);
				List<String> aList = new ArrayList<String>();
				for (int i=0; i<responses.length;i++)
				{	aList.add(responses[i]);	}
				
				String[] responses_values = getResources().getStringArray(R.array.weather_values);
				
				int index = aList.indexOf(WeatherId);
				StringValue = index >= 0 ? responses_values[index] : "";
				
				// Fahrenheit uses integer maths that truncates toward zero: 21 gives 189/5 = 37,
				// plus 32 = 69; -5 gives -9 plus 32 = 23.
				if (Funcs.isFahrenheits) {
					int fahrenheit = Celsius * 9 / 5 + 32;
					ButtonWeather.setText(String.format("%s °F", String.valueOf(fahrenheit))+", "+StringValue);		
				} else {
					ButtonWeather.setText(String.format("%s ℃", String.valueOf(Celsius))+", "+StringValue);
				}
	
				buttonDeleteWeather.setVisibility(View.VISIBLE);
			}
			ButtonWeather.setEnabled(true);
		}

		@Override
		protected String doInBackground(Void... arg0) {
			return fetchWeather();
		}

		 @Override
		protected void onPostExecute(String result) {
		    showWeather(result);
		}

		@Override
		protected void onPreExecute() {
		 	ButtonWeather.setText("Loading...");
			ButtonWeather.setEnabled(false);
		}
	 
	}
	
	/**
	 * Builds the stored string icon|temp|humidity|pressure|id from the JSON reply, or null if a
	 * field is missing. Temperature is rounded to an int; pressure is multiplied by 0.75 and
	 * rounded, so 1013 gives 760. Sunrise and sunset arrive in seconds and are multiplied by 1000
	 * to compare with clock milliseconds. Example: temp 21.6, humidity 65, id 500 gives
	 * weather_rainy|22|65|760|500.
	 */
	private String renderWeather(JSONObject json) {
		String result=null;
	    try {

	    	JSONObject details = json.getJSONArray("weather").getJSONObject(0);
	        JSONObject main = json.getJSONObject("main");

	    	String SysTemp = String.valueOf((int) Math.round(main.getDouble("temp")));
	        String humidity = main.getString("humidity");  
	 	    String pressure = String.valueOf((int) Math.round(main.getInt("pressure")*0.75));
	 	    
	        String iconId = GetWeatherIconId(details.getInt("id"),
	                json.getJSONObject("sys").getLong("sunrise") * 1000,
	                json.getJSONObject("sys").getLong("sunset") * 1000);
		    	
	        result = String.format("%s|%s|%s|%s|%s",iconId,SysTemp,humidity,pressure,String.valueOf(details.getInt("id")));
	    } catch (Exception e) {
	    	result=null;
	        Log.e("SimpleWeather", "One or more fields not found in the JSON data");
	    } 
	    return result;
	}
	
	/**
	 * Runs on the UI thread, which reads the lists it changes. The copy threads post it ahead of
	 * their handler_ message, so handler_ sees the CopyFileMessage it sets.
	 */
	private void updateImages(File ImageFile){
		ImageFilePath = ImageFile.getAbsolutePath();
		myImageIdsArrayList.add(ImageFilePath);
		myImageBitmapArrayList.add(null);
		mImageAdapter.SetItemBitmap(myImageIdsArrayList.size()-1);
		
		SaveEntry();
		CopyFileMessage="OK";
		UpdateGalleryPosition=myImageIdsArrayList.size()-1;
	}	
	
	/**
	 * Order matters here: the layout is set before view lookups, categories load before the
	 * remembered one is preselected, and the gallery adapter exists before an edit-mode load
	 * rebuilds it.
	 */
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();                                         
	    // The thumbnail width is a quarter of the shorter side, so it is the same in both
	    // orientations; a 1080 by 1920 screen gives 270 wide and 216 high.
	    if (display.getHeight()>display.getWidth())
	    {
	    	ImgPreviewWidth = display.getWidth()/4;
        } else {
        	ImgPreviewWidth = display.getHeight()/4;
        }
	    ImgPreviewHeight= (int) (((float)ImgPreviewWidth/100)*80);
	    
	    
		// Folders are created parent first because mkdir makes a single level: PrivateDiary, then
		// Media, then TEMP.
		File f = new File(Environment.getExternalStorageDirectory()+"/"+PrivateDiary_DIR);
		if (!f.exists()){
			f.mkdir();
		}
		
		DiaryMediaDir = new File(Environment.getExternalStorageDirectory()+"/"+IMAGE_DIR);
	    if (!DiaryMediaDir.exists()) {
	    	DiaryMediaDir.mkdir();
	    }
	    DiaryMediaTMPDir = new File(TempMediaDir);
	    if (!DiaryMediaTMPDir.exists()) {
	    	DiaryMediaTMPDir.mkdir();
	    }
	    	
		MenuSettings = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		// settings holds this screen's own keys, such as the last category and the list period;
		// MenuSettings holds the user options.
		settings = getSharedPreferences("PRIVATEDIARYCONST", MODE_PRIVATE);
		
		PrefEditor = settings.edit();
		
		if (Funcs.isNeededPassCode){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_SECURE,
						WindowManager.LayoutParams.FLAG_SECURE);// Prohibit user to take screenshots from app.
		    }
		}
		
		
	    setContentView(R.layout.newrecord);
	    
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out); 
		TableLayout tableLayout = (TableLayout) findViewById(R.id.MainNewLayout);
		tableLayout.setBackgroundColor(Color.parseColor(Funcs.MainBackGroundColor));

		// The transparent-button option wins; otherwise theme 0 and any other theme value pick
		// different button backgrounds.
		int iThemeID = Integer.valueOf(MenuSettings.getString("ChangeTheme", "0"));
		
		if (MenuSettings.getBoolean("CheckBoxTransporantButton", false)){
			((ImageButton) findViewById(R.id.IBMake_photo)).setBackgroundResource(R.drawable.main_button_states_tr);
			((ImageButton) findViewById(R.id.IBSelect_photo)).setBackgroundResource(R.drawable.main_button_states_tr);
			((ImageButton) findViewById(R.id.IBdraw_img)).setBackgroundResource(R.drawable.main_button_states_tr);
			((ImageButton) findViewById(R.id.IBCloseAndSave)).setBackgroundResource(R.drawable.main_button_states_tr);
			((ImageButton) findViewById(R.id.IBSave)).setBackgroundResource(R.drawable.main_button_states_tr);
		} else if (iThemeID == 0){
			((ImageButton) findViewById(R.id.IBMake_photo)).setBackgroundResource(R.drawable.main_button_states);
			((ImageButton) findViewById(R.id.IBSelect_photo)).setBackgroundResource(R.drawable.main_button_states);
			((ImageButton) findViewById(R.id.IBdraw_img)).setBackgroundResource(R.drawable.main_button_states);
			((ImageButton) findViewById(R.id.IBCloseAndSave)).setBackgroundResource(R.drawable.main_button_states);
			((ImageButton) findViewById(R.id.IBSave)).setBackgroundResource(R.drawable.main_button_states);
		} else {
			((ImageButton) findViewById(R.id.IBMake_photo)).setBackgroundResource(R.drawable.main_button_states_nd);
			((ImageButton) findViewById(R.id.IBSelect_photo)).setBackgroundResource(R.drawable.main_button_states_nd);
			((ImageButton) findViewById(R.id.IBdraw_img)).setBackgroundResource(R.drawable.main_button_states_nd);
			((ImageButton) findViewById(R.id.IBCloseAndSave)).setBackgroundResource(R.drawable.main_button_states_nd);
			((ImageButton) findViewById(R.id.IBSave)).setBackgroundResource(R.drawable.main_button_states_nd);
		}
		
		EmotionButton = (ImageView) findViewById(R.id.imageButtonEmotion);

		//Initalization date
		
		Calendar date = Calendar.getInstance();
		// New entries start at the current time; edit mode overwrites date_ with the stored date
		// further down.
		date_=new Date();
		date_.setTime(date.getTimeInMillis());
		timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());

		month = getResources().getStringArray(R.array.Month);
		dayOfWeek = getResources().getStringArray(R.array.DayOfWeekArray);
		  
		spinnerCategory = (EditText) findViewById(R.id.spinnerCategory);
		
		//REFRESH SPINNER
		ShowCategory();
		// Preselects the category remembered by the last save; if none matches, index 0 is used.
		for (int i=0;i<arr_category.size();i++){
			if (settings.getString("PrevSelectedCatForRecord","").equals(arr_category.get(i).getName())){
				SelectedCategoryIndex = i;
				break;
			}		    			
		}
				
		CategoryNote=arr_category.get(SelectedCategoryIndex).toString();
		spinnerCategory.setText(CategoryNote);
		
		
		textViewCountSymbols = (TextView) findViewById(R.id.textViewCountSymbols);
		textViewCountWords = (TextView) findViewById(R.id.textViewCountWords);
		SymbolsString = getResources().getString(R.string.Symbols);
		WordsString = getResources().getString(R.string.Words);
		
		textViewCountSymbols.setText(SymbolsString+" 0");
		textViewCountWords.setText(WordsString+" 0");
	
		textNoteTilte = (EditText) findViewById(R.id.editTextNoteTitle);
		// Words are counted by splitting on single spaces, so "one two" gives 2 while two spaces
		// between the words add an empty piece and give 3; the shown totals are title plus body.
		TextWatcher TWatchTilte = new TextWatcher(){
		     @Override
		     public void afterTextChanged(Editable s) {
		    		CountTitleSymbols = s.length();
		         	textViewCountSymbols.setText(SymbolsString+" "+String.valueOf(CountTitleSymbols+CountNoteSymbols));
		     		
		         	if (CountTitleSymbols>0){
		         		String[] s_array = s.toString().split(" ");
		         		CountTitleWords = s_array.length;
		         	} else {
		         		CountTitleWords = 0;
		         	}
		     			textViewCountWords.setText(WordsString+" "+String.valueOf(CountTitleWords+CountNoteWords));
		     }
		     @Override
		     public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		     }
		     public void onTextChanged(CharSequence s, int start, int before, int count) {
		     }
		};
		textNoteTilte.addTextChangedListener(TWatchTilte);
		
		textNoteText = (EditText) findViewById(R.id.editTextNote);
		TextWatcher TWatchNote = new TextWatcher(){
		     @Override
		     public void afterTextChanged(Editable s) {
		    		CountNoteSymbols = s.length();
		    		textViewCountSymbols.setText(SymbolsString+" "+String.valueOf(CountTitleSymbols+CountNoteSymbols));
		     		
		         	if (CountNoteSymbols>0){
		         		String[] s_array = s.toString().split(" ");
		         		CountNoteWords = s_array.length;
		         	} else {
		         		CountNoteWords = 0;
		         	}
		     		textViewCountWords.setText(WordsString+" "+String.valueOf(CountTitleWords+CountNoteWords));
		     }
		     @Override
		     public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		     }
		     public void onTextChanged(CharSequence s, int start, int before, int count) {
		     }
		};
		textNoteText.addTextChangedListener(TWatchNote);
		
		TopTextViewShowRecordDate = (TextView)findViewById(R.id.TopTextViewShowRecordDate);
		TopTextViewShowRecordMonth = (TextView)findViewById(R.id.TopTextViewShowRecordMonth);
		TopTextViewShowRecordYear = (TextView)findViewById(R.id.TopTextViewShowRecordYEAR);
		TopTextViewShowDayOfWeek = (TextView)findViewById(R.id.TopTextViewShowDayOfWeek);

		// Date.getMonth and getDay are zero-based and index the month and weekday name arrays;
		// getYear needs 1900 added.
		TopTextViewShowRecordDate.setText(String.valueOf(date_.getDate()));
		TopTextViewShowRecordMonth.setText(month[date_.getMonth()].toUpperCase());
		TopTextViewShowRecordYear.setText(String.valueOf(date_.getYear()+1900));
		TopTextViewShowDayOfWeek.setText(String.valueOf(dayOfWeek[date_.getDay()]).toUpperCase());
		  
		buttonNewDate = (LinearLayout) findViewById(R.id.buttonNewDate);
		buttonNewDate.setOnClickListener(datePickerButtonNewDateOnClickListener);

        buttonNewTime = (TextView) findViewById(R.id.buttonNewTime);
        buttonNewTime.setText(timeFormat.format(date_));
        buttonNewTime.setOnClickListener(timePickerButtonNewTimeOnClickListener);		
		
	    textEditSetTag = (TextView) findViewById(R.id.editTextSetTag);

	    GalleryLayout = (LinearLayout) findViewById(R.id.GalleryLayout);
	    // The gallery stays hidden until an image is added or an edit-mode entry has extra rows.
	    GalleryLayout.setVisibility(View.GONE);
	    	
	    textViewPhotoInfo = (TextView) findViewById(R.id.textViewPhotoInfo);
	    textViewPhotoInfo.setText("");

	    mTagsArrayList= new ArrayList<String>();
	    
	    myImageIdsArrayList = new ArrayList<String>();
	    myImageBitmapArrayList = new ArrayList<Bitmap>();
	    g_ = (Gallery) findViewById(R.id.galleryImages);
	    g_.setSpacing(2); 
        g_.setFadingEdgeLength(0);
       
        mImageAdapter = new ImageAdapter(this);
        g_.setAdapter(mImageAdapter);

        g_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	ClickAddedPhoto(position);
            }
        });	
        
        ButtonLocation = (Button) findViewById(R.id.buttonGetLocation);
        buttonDeleteLocation = (ImageButton) findViewById(R.id.buttonDeleteLocation);
        buttonDeleteLocation.setVisibility(View.GONE);
        ButtonWeather = (Button) findViewById(R.id.buttonGetWeather);
        buttonDeleteWeather = (ImageButton) findViewById(R.id.buttonDeleteWeather);
        buttonDeleteWeather.setVisibility(View.GONE);

        LLShowTags = (LinearLayout) findViewById(R.id.LLShowTags);
        LLShowLocation = (LinearLayout) findViewById(R.id.LLShowLocation);
        
		if (MenuSettings.getBoolean("CheckBoxDisableTags", false)){
			LLShowTags.setVisibility(View.GONE);
		}
		if (MenuSettings.getBoolean("CheckBoxDisableLocation", false)){
			LLShowLocation.setVisibility(View.GONE);
		}
		
        
        Bundle extras = getIntent().getExtras();
    	
        // Extras present means edit mode; a missing RecordId reads as 0, which SaveEntry treats as
        // a new entry.
        if (extras != null) {
        	row_id = extras.getInt(newrecord.EXT_RecordId);
        	((TextView)findViewById(R.id.TopTextViewEditEntry)).setText(getResources().getString(R.string.EditEntry).toUpperCase());
        } else {
    		row_id=0;
    		((TextView)findViewById(R.id.TopTextViewEditEntry)).setText(getResources().getString(R.string.AddEntry).toUpperCase());
        }
        
        dba = new dbinterface(this);
        
        // Edit mode fills every field from the stored record and sets the snapshot fields along
        // the way, so the loaded state counts as unchanged.
        if (row_id!=0){
        	Record = new record_(dba,row_id, false);
      
        	currentCategory = Record.getCategory();
        	curentDateTime = Record.getDate(); 
            
        	String location = Record.getLocation();
        	if (location!=null){
        		ButtonLocation.setText(location);
        		Location = location;
        		buttonDeleteLocation.setVisibility(View.VISIBLE);
        	}
        	
        	//Weather
        	String weather = Record.getWeather();
        	
    		if (weather!=null){
    		    
    			//IconId|Temperature_in_Celsius|Humidity|Pressure|WeatherId
    			String[] WeatherArray = weather.split("\\|");
    			// The stored string is shown the same way showWeather renders a fresh fetch.
    			String Sysntemp = WeatherArray[1];
    			String WeatherId = WeatherArray[4];
    			
    			String[] responses = getResources().getStringArray(R.array.weather_codes);
				List<String> aList = new ArrayList<String>();
				for (int i=0; i<responses.length;i++)
				{	aList.add(responses[i]);	}
				
				String[] responses_values = getResources().getStringArray(R.array.weather_values);
				
				int index = aList.indexOf(WeatherId);
				String StringValue = index >= 0 ? responses_values[index] : "";
				
				int Celsius=0;
				try {
					Celsius = Integer.parseInt(Sysntemp);
				} catch (NumberFormatException nfe) {
					Celsius = 0;
				}    			
				
				if (Funcs.isFahrenheits) {
					int fahrenheit = Celsius * 9 / 5 + 32;
					ButtonWeather.setText(String.format("%s °F", String.valueOf(fahrenheit))+", "+StringValue);		
				} else {
					ButtonWeather.setText(String.format("%s ℃", String.valueOf(Celsius))+", "+StringValue);
				}
				Weather = weather;
				buttonDeleteWeather.setVisibility(View.VISIBLE);
			}
        	
        	longitude = Record.getLongitude();
        	latitude = Record.getLatitude();
        	
        	TitleNote=Record.getTitle();
        	textNoteTilte.setText(TitleNote);
        	BodyNote=Record.getNote();
        	textNoteText.setText(BodyNote);
	
	        if (Record.getSmileSrcID()!=null){
	        	EmotionButton.setImageResource(getResources().getIdentifier(Record.getSmileSrcID(), null, getPackageName()));
	        	EmotionButton.setTag(Record.getSmileSrcID());
	        }
        	date_.setTime(Record.getDate());
        	TopTextViewShowRecordDate.setText(String.valueOf(date_.getDate()));
        	TopTextViewShowRecordMonth.setText(month[date_.getMonth()].toUpperCase());
        	TopTextViewShowRecordYear.setText(String.valueOf(date_.getYear()+1900));
        	TopTextViewShowDayOfWeek.setText(String.valueOf(dayOfWeek[date_.getDay()]).toUpperCase());
            buttonNewTime.setText(timeFormat.format(date_));
        	
        	for (int i=0;i<arr_category.size();i++){
        		if (arr_category.get(i).getName().equals(Record.getCategory())){
        			SelectedCategoryIndex = i;
        			break;
        		}
        	}
        	
        	spinnerCategory.setText(Record.getCategory());
        	CategoryNote=Record.getCategory();
			
			// One null slot per item counted by the collection is added and the bitmaps are
			// decoded in AddImageTask; the adapter is rebuilt so the Gallery sees the filled
			// lists.
			if (Record.getRecordAdCount()!=0){
		        GalleryLayout.setVisibility(View.VISIBLE);
				add_record_collection AddRecCollection = new add_record_collection(dba);
				myImageIdsArrayList.addAll(AddRecCollection.GetAddRecordsValueArray(Record.getRecordId(), "photo"));
				for (int i=0; i<AddRecCollection.getCount();i++){
					myImageBitmapArrayList.add(null);
				}

				mImageAdapter = new ImageAdapter(this);
		        g_.setAdapter(mImageAdapter);
			        
				addImageTask = new AddImageTask();
				addImageTask.execute(Record.getRecordAdCount());

	            textViewPhotoInfo.setText(getResources().getString(R.string.LoadingPhotosString)+"(0/"+Record.getRecordAdCount()+")");
			}
	
			// Tags are joined with the separator plus a space between names; SaveEntry trims each
			// piece again when splitting.
			mTagsArrayList = Record.getTags();
			if (mTagsArrayList!=null && mTagsArrayList.size()>0){	
				SelectedTags = "";
				String separate_tags = Funcs.separate_tags+" ";
				for (int j=0; j<mTagsArrayList.size();j++){
					SelectedTags += mTagsArrayList.get(j);
					if (j<mTagsArrayList.size()-1) SelectedTags += separate_tags;
				}
				TagsNote=SelectedTags;
				textEditSetTag.setText(SelectedTags);
			}
        }
		
		// The tag list is loaded while dba is still open, then the connection opened for onCreate
		// is closed.
		loadTags();
		dba.close();
	}

	/**
	 * Id 1 builds a platform time picker at date_'s hour and minute, in 24-hour form when the
	 * device uses it; other ids give no dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {

		case 1:
			return new TimePickerDialog(this, myTimeSetListener, date_.getHours(), date_.getMinutes(), android.text.format.DateFormat.is24HourFormat(this));
		}
		return null;
	}

	/**
	 * Changes only hour and minute of date_, so the chosen day stays as it was.
	 */
	private TimePickerDialog.OnTimeSetListener myTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        	date_.setHours(hourOfDay);
        	date_.setMinutes(minute);
        	buttonNewTime.setText(timeFormat.format(date_));
		}
	};

	
	@SuppressWarnings("deprecation")
	private View.OnClickListener timePickerButtonNewTimeOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			
			final DiaryTimePickerDialog timePickerDialog = new DiaryTimePickerDialog(newrecord.this, date_.getHours(), date_.getMinutes(), DateFormat.is24HourFormat(newrecord.this), getResources().getString(R.string.SelectTime));
			timePickerDialog.setOwnerActivity(newrecord.this);
			timePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
		        public void onDismiss(DialogInterface dialog) {
					date_.setHours(timePickerDialog.return_hours);
					date_.setMinutes(timePickerDialog.return_minutes);
					buttonNewTime.setText(timeFormat.format(date_));
		        }
		    });
			timePickerDialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
			timePickerDialog.show();
		}
	};
	
	@SuppressWarnings("deprecation")
	private View.OnClickListener datePickerButtonNewDateOnClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View arg0) {	
				
			// The dialog takes a full year, so 1900 is added here and subtracted again when
			// writing back; the header labels are then refreshed from the new date.
			final DiaryDatePickerDialog datePickerDialog = new DiaryDatePickerDialog(newrecord.this, date_.getYear()+1900, date_.getMonth(), date_.getDate());
			datePickerDialog.setOwnerActivity(newrecord.this);
			datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		        public void onDismiss(DialogInterface dialog) {
		        	date_.setYear(datePickerDialog.return_year-1900);
		        	date_.setMonth(datePickerDialog.return_monthOfYear);
		        	date_.setDate(datePickerDialog.return_dayOfMonth);
		        	
		        	TopTextViewShowRecordDate.setText(String.valueOf(date_.getDate()));
		        	TopTextViewShowRecordMonth.setText(month[date_.getMonth()].toUpperCase());
		        	TopTextViewShowRecordYear.setText(String.valueOf(date_.getYear()+1900));
		        	TopTextViewShowDayOfWeek.setText(String.valueOf(dayOfWeek[date_.getDay()]).toUpperCase());
		        }
		    });
			
			datePickerDialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
			datePickerDialog.show();
		}
	};
	

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
         
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        	CloseAct();
        	overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        	// Consumed: passed on, the key's release would finish the activity under the SaveChanges question.
        	return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
	@Override
	public void onBackPressed() {
		   super.onBackPressed();
		   overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}    

	@Override
	protected void onResume() {
		super.onResume();
		Funcs.PassLockerOnResume(newrecord.this);	
	}  
	
	/**
	 * Autosaves a changed entry unless a close path already handled saving. With a pass code
	 * enabled, one shared timer is created once; it starts on each pause except while the picker
	 * or camera is open, when it is only flagged as working.
	 */
	@Override 
	protected void onPause() {
		super.onPause();
		
		if (!isSaveAndExit){
			if (EntryIsChanged()){
				SaveEntry();
			}
		}
		
		if (Funcs.isNeededPassCode){
			if (Funcs.mTimer == null){
				Funcs.mTimer = new PassCodeTimer(2000, 100);
			}
			if (!doNotStartTimerLocal) {
				Funcs.mTimer.start();
			} else {
				Funcs.mTimer.isWorking=true;
			}				
		}
	}
	
	
	public void showAlert(String messageString)
	{
		warning_dialog dialog = new warning_dialog(this, getResources().getString(R.string.Warning),
						messageString,R.drawable.alert);

		dialog.setOwnerActivity(this);
		dialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
		dialog.show();
	}	
	
	/**
	 * Stops thumbnail loading, then adds any drawing whose name was left in
	 * Funcs.NewDrawImageFileName through updateImages, which also saves it, and clears the name so
	 * it is added only once.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		if (addImageTask!=null){
			addImageTask.cancel(true);	
		}
		
        if (Funcs.NewDrawImageFileName!=null && Funcs.NewDrawImageFileName.length()>0){
        	File f2 = new File(DiaryMediaDir,Funcs.NewDrawImageFileName);
            if (f2!=null){
	        	NewImageFilePath = f2.getAbsolutePath();
            	updateImages(f2);
        	}
        }
        Funcs.NewDrawImageFileName="";
	}
	
	/**
	 * Decodes thumbnails from index 0 to count-1 off the UI thread and reports each finished
	 * index; the cancel in onDestroy stops it between images.
	 */
	class AddImageTask extends AsyncTask<Integer, Integer, Void> {
		
		@Override
		protected Void doInBackground(Integer... counts){
			int count = counts[0];
			int lastIndex = count-1;
			int i=0;
			while (i<=lastIndex && !isCancelled()) {
				mImageAdapter.SetItemBitmap(i);
				publishProgress(i+1);
				i++;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress){
			// Shows loaded images against the record's extra-row count and redraws the gallery
			// with the new thumbnails.
			textViewPhotoInfo.setText(getResources().getString(R.string.LoadingPhotosString)+"("+progress[0]+"/"+Record.getRecordAdCount()+")");
			mImageAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void result) {
			textViewPhotoInfo.setVisibility(View.VISIBLE);
			textViewPhotoInfo.setText(getResources().getString(R.string.HelpDeletePhoto));
		}
		
	}
}
