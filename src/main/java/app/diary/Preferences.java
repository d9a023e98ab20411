/*
 * Runs the settings screen and binds each preference entry to an action. These actions delete user
 * categories and tags, pick reminder days and time, and back up or restore the database and media
 * files as one zip archive on external storage. They also move that archive to and from Dropbox,
 * export all entries as a zipped text file for mail, and change theme and display options.
 * onCreate opens the shared preferences and editor that the reminder dialogs and the restore
 * thread use. Static Funcs flags such as makeUpdateActivity, DoNotNeedLockScreenTemp and
 * BorderResId pass changes to other screens. Background threads store their outcome in
 * ErrorMessage and post to a handler that shows it on the UI thread.
 */
package app.diary;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import app.diary.crypto.StringEncrypter;
import app.diary.db.category;
import app.diary.db.dbinterface;
import app.diary.db.tag;
import app.diary.dropbox.DownloadTask;
import app.diary.dropbox.DropboxClient;
import app.diary.dropbox.UploadTask;
import app.diary.filter.DiaryTimePickerDialog;
import app.diary.filter.delete_category_dialog;
import app.diary.filter.delete_tags_dialog;
import app.diary.filter.select_day_of_week_dialog;
import app.diary.filter.warning_dialog;
import app.diary.zip.UnzipFiles;
import app.diary.zip.ZipFiles;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * All listeners are attached in onCreate, which also opens settings and PrefEditor, so the helper
 * methods that use those two fields work only after onCreate has run.
 */
public class Preferences extends PreferenceActivity
{
	/**
	 * Opened from the "PRIVATEDIARYCONST" file; it holds the reminder days and time and the
	 * maintenance flags that restore writes. This is a different file from the "app.diary" one
	 * that holds the Dropbox token.
	 */
	private SharedPreferences settings;
	/**
	 * One editor is shared by every listener; each batch of writes is followed by commit, so
	 * values are stored synchronously before the next step.
	 */
	private SharedPreferences.Editor PrefEditor;
	
	/**
	 * Shared by DeleteCategory, DeleteTag and the mail-export thread; each of them reassigns it,
	 * so a later caller overwrites the cursor of an earlier one.
	 */
	private Cursor dba_cursor;
	/**
	 * Reassigned by the delete methods, their dismiss listeners and the worker threads; each user
	 * opens a new instance and closes it when done.
	 */
	private dbinterface dba = null;
	
	/**
	 * Package id appended to the store details URI by the RateApplication entry.
	 */
	private final static String rateURL = "app.diary"; //unique id
	
	/**
	 * Package id appended to the store details URI by the BuyCoffee entry.
	 */
	private static final String donateCoffeeURL = "com.example.privatediarycoffe"; //unique id

	/**
	 * Recipient put in EXTRA_EMAIL by the WriteToDeveloper entry.
	 */
	private static final String DEVELOPERMAIL = "developer@diary.example";
	
	/**
	 * App key handed to Auth.startOAuth2Authentication when no Dropbox token is stored yet.
	 */
	private static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
	
	/**
	 * Name of the database copy that backup puts into the archive and that restore expects to find
	 * after unzipping.
	 */
	private static final String buckupfilename = "PrivateDiaryBackup.db";
	/**
	 * Subfolder, under the app folder on external storage, that restore unzips into before moving
	 * files to their final places.
	 */
	private static final String tempExtracArchiveDirName = "TMP";
	/**
	 * The archive sits at the root of external storage; backup, restore, Dropbox upload and
	 * Dropbox download all use this same name.
	 */
	private static final String archivefilename = "PrivateDiaryBackup.zip";
	
	/**
	 * Plain-text export file written by SendAllToMail; it is deleted once it has been zipped.
	 */
	private static final String ExportToMail_FILE = "allentries.txt";
	/**
	 * Zip of the export file that SendMailHandler_ attaches to the mail intent.
	 */
	private static final String ExportToMail_FILE_ZIP = "allentries.zip";
	
	/**
	 * Written by the backup and restore threads and read by handler_ on the UI thread. It carries
	 * success messages as well as errors.
	 */
	private String ErrorMessage = "Error";
	
	/**
	 * Passed to the StringEncrypter constructor in onCreate.
	 */
	private static String vector_ = "YOUR_ENCRYPTION_VECTOR";
	private StringEncrypter stringEncrypter_;
	
	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread,
	 * where a dialog may be shown. The worker threads send an empty message after setting
	 * ErrorMessage.
	 */
	private Handler handler_ = new Handler(){
    	
    	@Override
		public void handleMessage(Message msg){
        	// Shows whatever ErrorMessage holds when the message is handled, not when it was sent.
        	showAlert(ErrorMessage);
    	}    	
    };
    
	/**
	 * Starts the sign_in activity with an explicit intent.
	 */
	private void CreateSignInIntent()
	{
		Intent call = new Intent();
		call.setClass(this, sign_in.class);
		startActivity(call);
	}
    
	/**
	 * Starts the sign_up activity with an explicit intent.
	 */
	private void CreateSignUpIntent()
	{
		Intent call = new Intent();
		call.setClass(this, sign_up.class);
		startActivity(call);
	}
	
	/**
	 * Returns true as soon as any string is stored under "access-token" in the "app.diary" file,
	 * whatever its content.
	 */
	private boolean dropBoxTokenExists() {
		SharedPreferences prefs = getSharedPreferences("app.diary", Context.MODE_PRIVATE);
		String accessToken = prefs.getString("access-token", null);
		return accessToken != null;
	}
	
	/**
	 * Kept as a field so onResume can enable or disable the upload entry depending on the token.
	 */
	private Preference DropBoxCopyFilePref;
	/**
	 * Kept as a field so onResume can enable or disable the download entry together with the
	 * upload entry.
	 */
	private Preference DropBoxDownloadFiles;

	/**
	 * Reads the same key as dropBoxTokenExists, logs whether a token was found, and returns it or
	 * null.
	 */
	private String retrieveAccessToken() {
		SharedPreferences prefs = getSharedPreferences("app.diary", Context.MODE_PRIVATE);
		String accessToken = prefs.getString("access-token", null);
		if (accessToken == null) {
			Log.d("AccessToken Status", "No token found");
			return null;
		} else {
			Log.d("AccessToken Status", "Token exists");
			return accessToken;
		}
	}
	
	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
    
    //Delete category from user categories
    public void DeleteCategory()
	{
		// Reads every category row, shows a single-choice delete dialog, and performs the deletion
		// in the dismiss listener, because show() returns before the user chooses.
		dba = new dbinterface(this);
		
		final ArrayList<category> categories = new ArrayList<>();
		dba_cursor = dba.Categories_select(false);
		
		// The dialog appears only when more than one row comes back. With zero or one row the
		// empty-categories warning is shown instead.
		if (dba_cursor != null && dba_cursor.getCount() > 1)
		{			
			dba_cursor.moveToFirst();
			// Walks from the first row until the position equals the count; moveToNext past the
			// last row sets the position to count and ends the loop.
			while (dba_cursor.getPosition() < dba_cursor.getCount())
			{	
				// Column 0 is read as the category id, and each category object loads its
				// remaining data through dba.
				categories.add(new category(dba, dba_cursor.getInt(0)));	
				dba_cursor.moveToNext();
			};
			
			// The dialog's selected_category is an index into this same list, so the list must
			// keep the cursor's order.
			final delete_category_dialog dialog = new delete_category_dialog(this, categories);
			dialog.setOwnerActivity(this);
			
			// This runs after DeleteCategory has already closed its cursor and dbinterface, so the
			// listener opens a fresh connection.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

				@Override
				public void onDismiss(DialogInterface arg0) {
					// MakeDelete is false when the dialog is dismissed without confirming; in that
					// case the database is left untouched.
					if (dialog.MakeDelete)
					{
						category ItemForDeleting = categories.get(dialog.selected_category);
						
						dba = new dbinterface(Preferences.this);
						// A deleted-items row is written only when the category has a non-empty
						// guid; a category without one is just removed.
						if (ItemForDeleting.getGuid().length() > 0)
						dba.DeletedItems_insert(Funcs.DeletedCategoryType, ItemForDeleting.getGuid());
						// Deletes by numeric id after the guid has been recorded, while the
						// category object still holds it.
						dba.Category_delete(ItemForDeleting.getCategoryId()); 		
						dba.close();
					}	
				}
				
			});	
			// Uses the border drawable chosen by the ChangeTheme listener, so dialogs match the
			// current theme.
			dialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
			dialog.show();
			
		}else {
			
		warning_dialog warning = new warning_dialog(this, getResources().getString(R.string.Warning), getResources().getString(R.string.EmptyUserCategories), R.drawable.alert);
		warning.setOwnerActivity(this);
		warning.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
		warning.show();
		}
		
		// Closes the cursor and connection opened at the start; the dialog's callback works on its
		// own connection.
		dba_cursor.close();
		dba.close();
	}
    
    public void DeleteTag()
	{
		// Like DeleteCategory, but it allows several tags to be chosen by name and needs only one
		// row. With no tags, no dialog and no warning appear.
		dba = new dbinterface(this);
		
		final ArrayList<tag> tags= new ArrayList<>();
		dba_cursor = dba.Tags_select(false);
		
		if (dba_cursor != null && dba_cursor.getCount() > 0)
		{			
			dba_cursor.moveToFirst();
			while (dba_cursor.getPosition() < dba_cursor.getCount())
			{	
				tags.add(new tag(dba, dba_cursor.getInt(0)));	
				dba_cursor.moveToNext();
			};
			
			// The dialog receives plain names and returns the chosen ones joined into a single
			// string.
			String [] temparray = new String[tags.size()];
			for (int i = 0; i < temparray.length; ++i)
			temparray[i] = tags.get(i).getName();
			
			final delete_tags_dialog dialog = new delete_tags_dialog(this, temparray);
			dialog.setOwnerActivity(this);
			
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

				@Override
				public void onDismiss(DialogInterface arg0) {
					// An empty selected_tags string means nothing was chosen or the dialog was
					// cancelled.
					if (dialog.selected_tags.length() > 0)
					{
						String SelectedTagsForDelete = dialog.selected_tags;
						
						dba = new dbinterface(Preferences.this);
		    			
	        			// Splits the selection on Funcs.separate_tags_delete. For example, names
	        			// "work" and " home" separated by it give two tokens, which the trim below
	        			// turns into work and home.
	        			StringTokenizer st = new StringTokenizer(SelectedTagsForDelete,Funcs.separate_tags_delete);
        	    	    // The array is sized with countTokens before any token is consumed, so
        	    	    // count never runs past its length.
        	    	    String[] arraytags = new String[st.countTokens()];     
        	    		int count = 0;
        	    	 	while (st.hasMoreElements()) { 
        	    			arraytags[count] = st.nextToken();
        	    			count++;
        	    		}      		
		    			
	        			for (int i = 0 ; i < arraytags.length;++i)
	        			{
	        				// Spaces around a name are removed; a token that is blank after
	        				// trimming is skipped.
	        				arraytags[i] = arraytags[i].trim();
	        				
	        				if (arraytags[i].length() > 0)
		        			{
	        					// Linked rows are removed by tag name first. The tag row itself
	        					// still exists, so the lookup by name on the next line still finds
	        					// its guid and id.
	        					dba.RecordsADD_delete_By_Value("Tag", arraytags[i]);
	        					tag deletedtag = new tag(dba, arraytags[i]);
	        					// As with categories, only a tag with a guid gets a deleted-items
	        					// row before the tag row is removed.
	        					if (deletedtag.getGuid().length() > 0)
	        					dba.DeletedItems_insert(Funcs.DeletedTagType, deletedtag.getGuid());
	        					dba.Tag_delete(deletedtag.getTagId());
		        			}
		        		}
		    			dba.close();
					}	
				}
				
			});	
			dialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
			dialog.show();
			
		}
		
		dba_cursor.close();
		dba.close();
	}
    
    
    //Selecting the day of week, for alarm manager
    public void NotifyMeSetDayOfWeek()
    {
    	// Splits the stored day list with the same separator used for tags, so the dialog can
    	// preselect the saved days. An unset value gives an empty array and nothing preselected.
    	StringTokenizer st = new StringTokenizer(settings.getString("NotifyDaysOfWeek",""),Funcs.separate_tags_delete);
    	String[] selecteddays = new String[st.countTokens()];     
		int count = 0;
	 	while (st.hasMoreElements()) { 
	 		selecteddays[count] = st.nextToken();
			count++;
		} 	
				
		final select_day_of_week_dialog dialog = new select_day_of_week_dialog(this, selecteddays);
		dialog.setOwnerActivity(this);
		    			
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface arg0) {
		    	// Days are saved only when the dialog reports OK; cancelling keeps the previous
		    	// list.
		    	if (dialog.return_OK)
		    	{
		    		// Stores the dialog's string as-is, so its format must match what the
		    		// tokenizer above splits.
		    		PrefEditor.putString("NotifyDaysOfWeek", dialog.selected_days);
		    		PrefEditor.commit();
		    	}
			}
		    			
		});	
		dialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
	    dialog.show();
    }
    
  //Set time for notification
    public void NotifyMeSetTime()
	{
		// The dialog opens on the saved time, or on the current hour and minute when none has been
		// saved.
		Calendar calend = Calendar.getInstance();
  	    // Final so the dismiss listener can reuse it; its date part stays today's, and only the
  	    // clock fields are replaced later.
  	    final Date time = new Date();
		time.setTime(calend.getTimeInMillis());
		
  	    int return_hours = settings.getInt("NotifyTimeHours", time.getHours());
  	    int return_minutes = settings.getInt("NotifyTimeMinutes", time.getMinutes());
  	       	    
	    // Uses the system 12/24-hour setting for the picker.
	    final DiaryTimePickerDialog dialog = new DiaryTimePickerDialog(this, return_hours, return_minutes, DateFormat.is24HourFormat(this), getResources().getString(R.string.SelectTime));
	    dialog.setOwnerActivity(this);
	    
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface arg0) {
				// Nothing is scheduled or saved unless the picker returned OK.
				if (dialog.return_OK)
				{
					//Save to preferences selected time
					time.setHours(dialog.return_hours);
					time.setMinutes(dialog.return_minutes);
					time.setSeconds(0);
										
					//Check for errors, if selected time < current time, then select next day
					Calendar calend = Calendar.getInstance();
			  	    Date compare_Time = new Date();
						compare_Time.setTime(calend.getTimeInMillis());
						
					// A time not later than now is moved to the next day. At 18:30, choosing 08:00
					// schedules tomorrow at 08:00, while choosing 20:00 schedules today at 20:00;
					// an exact match also counts as past.
					if (time.getTime() <= compare_Time.getTime())
					Funcs.SetNotification(Preferences.this, getResources().getString(R.string.NotifyMessage), time.getTime() + DateUtils.DAY_IN_MILLIS);
					else
					Funcs.SetNotification(Preferences.this, getResources().getString(R.string.NotifyMessage), time.getTime());

					// The chosen hour and minute are stored so the next opening of the picker
					// starts from them.
					PrefEditor.putInt("NotifyTimeHours", dialog.return_hours);
					PrefEditor.putInt("NotifyTimeMinutes", dialog.return_minutes);
					PrefEditor.commit();
				}
			}
			    			
		});	
		dialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
	    dialog.show();
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Load default and save user settings
     	addPreferencesFromResource(R.xml.preferences);
        
     	//Get user settings from sharedPreferences
     	settings = getSharedPreferences("PRIVATEDIARYCONST", Context.MODE_PRIVATE);
     	// Editor shared by every listener below; values reach disk only when commit is called.
     	PrefEditor = settings.edit();
     	
     	stringEncrypter_ = new StringEncrypter(vector_);
         
     	findPreference("BuyCoffee").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    		    
    		    @Override
    		    public boolean onPreferenceClick(Preference preference) {
    		    	
    		    	// Set before handing control to an outside activity; Funcs reads this flag.
    		    	Funcs.DoNotNeedLockScreenTemp = true; //temporarily do not lock the screen
    		    	
    		      	// Opens the store details page for the donate listing.
    		      	Uri uri = Uri.parse("market://details?id="+donateCoffeeURL);
	    		  	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    		  	startActivity(intent);
    		    	   
    		    	return true;
    		    }
    		    
     	});
     	
     	findPreference("DropBox").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
	    		
		    	// OAuth starts only when no token is stored. The token it produces is collected
		    	// later in onResume through Auth.getOAuth2Token.
		    	if (dropBoxTokenExists() == false){
					Funcs.DoNotNeedLockScreenTemp = true;
	    		    Auth.startOAuth2Authentication(Preferences.this, DROPBOX_APP_KEY);
		    	}
	    		return true;
		    }
     	});
     	
     	DropBoxCopyFilePref = findPreference("DropBoxCopyFiles");
     	DropBoxCopyFilePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		    	// Uploads the archive from the root of external storage, the one DataBackUpTotal
		    	// writes; the file's presence is not checked here.
		    	String dataBaseName = Environment.getExternalStorageDirectory() + "/" + archivefilename;
	    		File dataBaseFile = new File(dataBaseName);

	    		// onResume enables this entry only after a token has been stored, so the lookup
	    		// here expects a value.
	    		String accessToken = retrieveAccessToken();
			    DbxClientV2 dropboxClient = DropboxClient.getClient(accessToken);
			    UploadTask uploadTask = new UploadTask(dropboxClient, dataBaseFile, Preferences.this);
			    uploadTask.execute();
				return true;
		    }
     	});

     	DropBoxDownloadFiles = findPreference("DropBoxDownloadFiles"); 
		DropBoxDownloadFiles.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				String accessToken = retrieveAccessToken();

				// The spinner cannot be cancelled by the user; each DownloadTask callback
				// dismisses it.
				final ProgressDialog dialog = new ProgressDialog(Preferences.this);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setCancelable(false);
				dialog.setMessage("Downloading...");
				dialog.show();

				DownloadTask downloadTask = new DownloadTask(Preferences.this, DropboxClient.getClient(accessToken), new DownloadTask.Callback() {
					@Override
					public void onDownloadComplete(File result) {
						dialog.dismiss();
						Toast.makeText(Preferences.this, "File downloaded successfully", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onError(Exception e) {
						dialog.dismiss();
						Log.e("DropBoxDownloadFiles", "Failed to download file.", e);
						Toast.makeText(Preferences.this, "Failed to download file.", Toast.LENGTH_SHORT).show();
					}
				});

				// The archive name is passed as the task parameter, so the download targets the
				// same name that backup and restore use.
				downloadTask.execute(archivefilename);
				return true;
			}
		});
     	
     	findPreference("NotifyMeDayOfWeek").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    		    @Override
    		    public boolean onPreferenceClick(Preference preference) {
    		    	
    		    	NotifyMeSetDayOfWeek();
    		    	
    		    	return true;
    		    }
 		});
     	
     	findPreference("NotifyMeSetTime").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		    	
		    	NotifyMeSetTime();
		    	
		    	return true;
		    }
		});
     	
     	findPreference("DeleteCategory").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		    	
		    	DeleteCategory();
		    	
		    	return true;
		    }
		});
     	
     	findPreference("DeleteTag").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		    	DeleteTag();
		    	// The refresh flag is set as soon as the dialog opens, before the user picks
		    	// anything, so other screens refresh even if nothing is deleted.
		    	Funcs.makeUpdateActivity = true;
		    	
		    	return true;
		    }
		});
     	
     	CheckBoxPreference disablePref = (CheckBoxPreference) findPreference("CheckBoxDisableLocation");
     	// Clicking the box, checked or unchecked, only marks other screens for a refresh; the
     	// checkbox stores its own value.
     	disablePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		    	Funcs.makeUpdateActivity = true;
		    	return true;
		    }
		});
     	
     	CheckBoxPreference disableTagsPref = (CheckBoxPreference) findPreference("CheckBoxDisableTags");
     	disableTagsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		    	// Clears the stored ShownTags on every click of this box, whichever way it is
		    	// toggled.
		    	PrefEditor.putString("ShownTags", "");
	    		PrefEditor.commit();
	    		
		    	Funcs.makeUpdateActivity = true;
		    	return true;
		    }
		});
     	
     	
     	CheckBoxPreference disableFingerPrintPref = (CheckBoxPreference) findPreference("CheckBoxDisableFingerPrint");
     	disableFingerPrintPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		    	Funcs.makeUpdateActivity = true;
		    	return true;
		    }
		});
     	
     	//Restore data from archive
     	findPreference("DataRestoreTotal").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		    	
		    			// Confirmation dialog; the restore runs only on Yes.
		    			AlertDialog.Builder dialog = new AlertDialog.Builder(Preferences.this);
		    			dialog.setTitle(getResources().getString(R.string.DataRestoreTotal));

		    			dialog.setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int which) {
	    						//Copy file			
	    						final ProgressDialog pd = ProgressDialog.show(Preferences.this, "", "Loading...", true,false);
	    						// File and database work runs off the UI thread; the result
	    						// reaches the user through ErrorMessage and handler_.
	    						Thread thread = new Thread()
	    						{
	    						    public void run()
	    						    {
	    						    	try {
	    					    		    //temporary directory for the extracted archive
	    						    		String sdcardlocation = Environment.getExternalStorageDirectory() + "/PrivateDiary/" + tempExtracArchiveDirName + "/";
	    						    		File sdcardlocation_dir = new File(sdcardlocation);
	    											if (!sdcardlocation_dir.exists())
	    											{
	    												sdcardlocation_dir.mkdir();
	    											}
	    									    																		
	    											String inputZIP = Environment.getExternalStorageDirectory() + "/" + archivefilename;
	    									    	File inputZIP_dir = new File(inputZIP);
	    											// When the archive is missing, only the error text
	    											// is set; the database maintenance after the try
	    											// block still runs.
	    											if (!inputZIP_dir.exists())
	    											{
	    												ErrorMessage =  inputZIP + " not exist!";
	    											}
	    											else
	    											{
	    									    		// Unpacks the database copy and the media files
	    									    		// together into the temporary folder.
	    									    		UnzipFiles unzipFile = new UnzipFiles(inputZIP, sdcardlocation);
	    									    		unzipFile.unzip();
	    												
	    											    // Path of the live database that the restored copy
	    											    // will overwrite.
	    											    File in  = getDatabasePath("private_diary.db");
	    										   	    File chosenFile = new File(sdcardlocation, buckupfilename); //select file from archive       				
	    									      
	    										   	    String path = in.getAbsolutePath();
	    										   	    
	    										   	    // The live file is overwritten only if it already
	    										   	    // exists. Either way the copy from the archive is
	    										   	    // deleted on the next step.
	    										   	    if (in.exists())
	    										   	    {
		    										   	    // The existing db is the output stream; both streams close even on an error.
		    										   	    try (InputStream myInput = new FileInputStream(chosenFile);
		    										   	         OutputStream myOutput = new FileOutputStream(path)) {
		    										   	    // Transfer bytes from the inputfile to the outputfile
		    								                byte[] buffer = new byte[2048];
		    								                int length;
		    								                // read returns -1 at end of stream, so the loop
		    								                // stops and the partial last buffer is written with
		    								                // its real length.
		    								                while ((length = myInput.read(buffer))>0){
		    								                	myOutput.write(buffer, 0, length);
		    								                }
		    										   	    myOutput.flush();
		    										   	    }
	    										   	    }
	    									    
	    										   	    Log.v("IMPORT FROM ARCHIVE", "Copy and delete file:" + chosenFile.getName());
	    										   	    // Removing the database copy first means the loop
	    										   	    // below moves only media files into the Media
	    										   	    // folder.
	    										   	    chosenFile.delete(); //delete database archive file
	    										   	    
	    										   	    // Copy all files to its primary location
	    									    	    File pictures = new File(Environment.getExternalStorageDirectory() + "/PrivateDiary/Media");
	    											   	if (!pictures.exists())
	    											   	{
	    											   		pictures.mkdir();
	    											   	}
	    											   	
	    											   	 // Every remaining file in the temporary folder is
	    											   	 // copied into Media under the same name, replacing a
	    											   	 // file of that name, and then deleted.
	    											   	 File[] selectedFiles = sdcardlocation_dir.listFiles();
	    	    											 for(int i = 0; i < selectedFiles.length;i++)
	    	    											 {
		    											   	  	//select file
		    											   	  	File fromFile = selectedFiles[i].getAbsoluteFile();
		    											   	  	File toFile = new File(pictures, fromFile.getName());
		    												   	 
		    										   	  	    try (FileChannel src = new FileInputStream(fromFile).getChannel();
		    											   	         FileChannel dst = new FileOutputStream(toFile).getChannel()) {
		    											   	    // Copies the whole source file, starting at offset
		    											   	    // 0, into the new file.
		    											   	    dst.transferFrom(src, 0, src.size());
		    											   	    }
		    											   	    											   	    
		    											   	    Log.v("IMPORT FROM ARCHIVE", "Copy and delete file:" + fromFile.getName());
	    												   	    fromFile.delete(); //delete image from archive
		    										 }
	    									   
	    											 // delete removes the folder only if it is empty, so
	    											 // it stays behind if any file above could not be
	    											 // deleted.
	    											 sdcardlocation_dir.delete(); //delete empty directory
	    										   	    
	    										   	 Funcs.makeUpdateActivity = true;
	    										   	 // Set only after every step has succeeded; any
	    										   	 // exception replaces it with the exception's
	    										   	 // message.
	    										   	 ErrorMessage =  getResources().getString(R.string.dataRestored);
	    											}
	    						    		
	    						    	} catch (IOException e) {       
    						            				ErrorMessage = e.getMessage();
	    						        } catch(Exception e)
	    						        {
	   						            		ErrorMessage = e.getMessage();
	    						    	}
	    						    			
	    								// These maintenance steps run after every restore attempt,
	    								// successful or not. Each result flag is stored in
	    								// preferences right after its step.
	    								dba = new dbinterface(Preferences.this);
	    								PrefEditor.putBoolean("isUpdateOldEntries", Funcs.makeUpdateOldEntries(dba));
	    								PrefEditor.commit();
	    								
	    								String[] deffaultcategories = getResources().getStringArray(R.array.Category);
	    								PrefEditor.putBoolean("isDefaultCategoriesInsert", Funcs.makeInsertCategories(dba, deffaultcategories));
	    								PrefEditor.commit();
	    								
	    								//if in database file have old encode with path smiles
	    								PrefEditor.putBoolean("isUpdateOldSmiles", Funcs.makeUpdateOldSmiles(dba));
	    								PrefEditor.commit();
	    								
	    								dba.close();
	    								
	    						    	// Posts before dismissing the spinner; the handler then
	    						    	// shows the message saved in ErrorMessage.
	    						    	handler_.sendEmptyMessage(0);
	    						    	pd.dismiss();
	    						    }
	    						};
	    						// Restore runs at maximum thread priority; the backup thread below
	    						// keeps the default priority.
	    						thread.setPriority(Thread.MAX_PRIORITY);
	    						thread.start();
		    				}
	    				});
		    			dialog.setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int which) {
		    				}
		    			});
		    			dialog.setMessage(getResources().getString(R.string.RestoreWarning));
		    			dialog.show();
		    	return true;
		    }
		});
     	
     	//Save data to archive
     	findPreference("DataBackUpTotal").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		    	
		    		// Confirmation dialog; the backup runs only on Yes.
		    		AlertDialog.Builder dialog = new AlertDialog.Builder(Preferences.this);
			    	dialog.setTitle(getResources().getString(R.string.BuckupTotal));

				    dialog.setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {
	    					//Copy file			
		    				final ProgressDialog pd = ProgressDialog.show(Preferences.this, "", "Loading...", true,false);
		    				Thread thread = new Thread()
		    				{
		    				    public void run()
		    				    {
		    				    	try {
		    				    		
		    				    		File sd = Environment.getExternalStorageDirectory();
		    				            File data = Environment.getDataDirectory();
		    	
		    				            // When external storage is not writable, the thread does
		    				            // nothing and the handler shows the previous ErrorMessage.
		    				            if (sd.canWrite()) {   
		    				            	
		    				            		String sdcardlocation = sd + "/PrivateDiary";
		    				            		File sdcardlocation_dir = new File(sdcardlocation);
												if (!sdcardlocation_dir.exists())
												{
													sdcardlocation_dir.mkdir();
												}
			    				            	
		    				            		// Temporary database copy in the app folder; it is
		    				            		// zipped and then deleted.
		    				            		File backupDB = new File(sdcardlocation, buckupfilename);
		    				            		
		    				            		 File currentDB = getDatabasePath("private_diary.db");
		    				            		 // Without a live database no copy is written, but
		    				            		 // the archive step below still lists the copy's
		    				            		 // path.
		    				            		 if (currentDB.exists()) //if database file really exists
		    				           			{
			    				            		// The backup db is the output stream; both streams close even on an error.
			    				            		try (InputStream myInput = new FileInputStream(currentDB);
			    				            		     OutputStream myOutput = new FileOutputStream(backupDB)) {
			    				            		// Transfer bytes from the inputfile to the outputfile
			    				            		byte[] buffer = new byte[2048];
			    				            		int length;
			    				            		while ((length = myInput.read(buffer))>0){
			    				            			myOutput.write(buffer, 0, length);
			    				            			}
			    				            		myOutput.flush();
			    				            		}
		    				           			}
		    				            		
		    				            		//get files from directory
		    					    		    File mediaDirectory = new File(sd + "/PrivateDiary/Media");
		    				            	    									
		    										FilenameFilter filter = new FilenameFilter() {
		    										 public boolean accept(File f, String name) {
		    											 
		    										    // Accepts any name containing ".DIARY" anywhere, not
		    										    // only as a suffix.
		    										    return name.contains(".DIARY");
		    										 }
		    										};
		    										
		    										// listFiles returns null when the Media folder does
		    										// not exist; that case becomes an empty array so
		    										// only the database is archived.
		    										File[] selectedFiles = mediaDirectory.listFiles(filter);
		    										//no media directory yet, back up the database only
		    										if (selectedFiles == null)
		    										{
		    											selectedFiles = new File[0];
		    										}
		    								 
		    										// Slot 0 holds the database copy and the media files
		    										// follow. With 3 media files the array has 4
		    										// entries.
		    										String[] files = new String[selectedFiles.length + 1];
		    										files[0] = sdcardlocation + "/" + buckupfilename;
		    										for(int i = 0; i < selectedFiles.length;i++)
			    									{
		    											files[i + 1] = selectedFiles[i].getAbsolutePath();
			    									}
		    											
		    										// The archive is written at the root of external
		    										// storage under archivefilename, replacing a
		    										// previous backup of that name.
		    										String zip = sd + "/" + archivefilename;
		    					    		    	ZipFiles createArchive = new ZipFiles(files,zip);
		    										createArchive.zip();
		    		  								    
		    		  								File buckupdb = new File(sdcardlocation + "/" + buckupfilename);
		    		  								// Once zipped, the loose database copy is removed so
		    		  								// only the archive remains.
		    		  								buckupdb.delete(); //delete backupdb file
		    		  								    
		                        		     		// The success message includes the full archive path
		                        		     		// so the user can find it.
		                        		     		ErrorMessage = getResources().getString(R.string.dataSaved) + ": " + sd + "/" + archivefilename; 
		    				            }
		    				        } catch (IOException e) {
        		                    ErrorMessage = e.getMessage();
		    				        } catch(Exception e)
		    				        {
        		                    ErrorMessage = e.getMessage(); 
		    				        }
		    					    	// Posted whether the backup succeeded, failed or was
		    					    	// skipped.
		    					    	handler_.sendEmptyMessage(0);
		    					    	pd.dismiss();
		    				    }
		    				};
		    				thread.start();
		    				
		    			}
		    		});
        		dialog.setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        			}
        		});
        		dialog.setMessage(getResources().getString(R.string.Sure));
        		dialog.show();
		   
		    	return true;
		    }
		});
     	
     	findPreference("SignUp").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
	    		
		    	CreateSignUpIntent();
	    		
		    	return true;
		    }
		});

     	findPreference("SignIn").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
	    		
		    	CreateSignInIntent();
	    		
		    	return true;
		    }
		});
     	
     	// Marks other screens for a refresh when the list is opened, before a value is chosen.
     	ListPreference recordfontsizePref = (ListPreference) findPreference("recordFontSize");
     	recordfontsizePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		    	Funcs.makeUpdateActivity = true;
		    	return true;
		    }
		});
     	
     	ListPreference previewtextsizePref = (ListPreference) findPreference("previewTextSize");
     	previewtextsizePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		    	Funcs.makeUpdateActivity = true;
		    	return true;
		    }
		});
     	
     	ListPreference textcolortitlePref = (ListPreference) findPreference("textColorTitle");
     	textcolortitlePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		    	Funcs.makeUpdateActivity = true;
		    	return true;
		    }
		});
     	
     	ListPreference textcolorPref = (ListPreference) findPreference("textColor");
     	textcolorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		    	Funcs.makeUpdateActivity = true;
		    	return true;
		    }
		});

     	
     	ListPreference sortingPref = (ListPreference) findPreference("SortingEntries");
     	sortingPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		    	Funcs.makeUpdateActivity = true;
		    	return true;
		    }
		});
     	
     	CheckBoxPreference checkBoxTransporantButton = (CheckBoxPreference) findPreference("CheckBoxTransporantButton");
     	checkBoxTransporantButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
	    		Funcs.makeUpdateActivity = true;
	    		
		    	return true;
		    }
		});
     	
     	CheckBoxPreference ShowDegreeInFahrenheits = (CheckBoxPreference) findPreference("ShowDegreeInFahrenheits");
     	ShowDegreeInFahrenheits.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
	    		Funcs.makeUpdateActivity = true;
	    		
		    	return true;
		    }
		});
     	
     	ListPreference LP = (ListPreference) findPreference("ChangeTheme");
     	LP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    		    @Override
    		    public boolean onPreferenceChange(Preference preference, Object newValue) {

    		    	// The stored value is the theme index as a string. For example, "3" selects
    		    	// main.themeColors[3] and the border3 drawable.
    		    	int select_theme = Integer.valueOf((String)newValue);
    		    	Funcs.MainBackGroundColor = main.themeColors[select_theme];
    		    	Funcs.makeUpdateActivity = true;
    		    	
    		    	// Indices 0 to 14 each map to their own border drawable; any other value
    		    	// leaves BorderResId unchanged.
    		    	switch (select_theme)
    		    	{
    		    		case 0:
    		    			Funcs.BorderResId = R.drawable.border;
    		    			break;	
    		    			
    		    		case 1:
    		    			Funcs.BorderResId = R.drawable.border1;
    		    			break;
    		    			
    		    		case 2:
    		    			Funcs.BorderResId = R.drawable.border2;
    		    			break;	
    		    			
    		    		case 3:
    		    			Funcs.BorderResId = R.drawable.border3;
    		    			break;
    		    			
    		    		case 4:
    		    			Funcs.BorderResId = R.drawable.border4;
    		    			break;	
    		    			
    		    		case 5:
    		    			Funcs.BorderResId = R.drawable.border5;
    		    			break;
    		    			
    		    		case 6:
    		    			Funcs.BorderResId = R.drawable.border6;
    		    			break;
    		    			
    		    		case 7:
    		    			Funcs.BorderResId = R.drawable.border7;
    		    			break;	
    		    			
    		    		case 8:
    		    			Funcs.BorderResId = R.drawable.border8;
    		    			break;	
    		    			
    		    		case 9:
    		    			Funcs.BorderResId = R.drawable.border9;
    		    			break;	
    		    			
    		    		case 10:
    		    			Funcs.BorderResId = R.drawable.border10;
    		    			break;	
    		    			
    		    		case 11:
    		    			Funcs.BorderResId = R.drawable.border11;
    		    			break;	
    		    			
    		    		case 12:
    		    			Funcs.BorderResId = R.drawable.border12;
    		    			break;	
    		    			
    		    		case 13:
    		    			Funcs.BorderResId = R.drawable.border13;
    		    			break;	
    		    			
    		    		case 14:
    		    			Funcs.BorderResId = R.drawable.border14;
    		    			break;	
    		    	}
    		    	
    		    	// Returning true lets the ListPreference save the new value.
    		    	return true;
    		    }
     	});
     	
     	//WRITE TO DEVELOPER WITH EMAIL
     	findPreference("WriteToDeveloper").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		    	
		    	Funcs.DoNotNeedLockScreenTemp = true;
		    	//Open email client to write message
		    	Intent mailIntent = new Intent(Intent.ACTION_SEND);
		    	// The intent carries no body; only the recipient is set.
		    	mailIntent.setType("plain/text");
				mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{DEVELOPERMAIL});
		    	startActivity(mailIntent);
		    	
		    	return true;
		    }
		});
     	
     	//RATE APLICATION
     	findPreference("RateApplication").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		    	
		    	Funcs.DoNotNeedLockScreenTemp = true; //temporarily do not lock the screen
		    	
		    	// Opens the store details page for this app's id.
		    	Uri uri = Uri.parse("market://details?id="+rateURL);
			  	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			  	startActivity(intent);
		    	
		    	return true;
		    }
		});
     	
     	//Send all entries to email
		findPreference("SendAllToMail").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {

		    	// Set before the confirmation dialog, since the export ends by opening a mail app.
		    	Funcs.DoNotNeedLockScreenTemp = true;
		    	
		    	AlertDialog.Builder dialog = new AlertDialog.Builder(Preferences.this);
		    	dialog.setTitle(getResources().getString(R.string.SendAllToMail));

			    dialog.setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int which) {
    					
		    				final ProgressDialog pd = ProgressDialog.show(Preferences.this, "", "Loading...", true,false);
		    				Thread thread = new Thread()
		    				{
		    				    public void run()
		    				    {
		    				    	try {
		    				    		// The worker opens its own connection and closes it once
		    				    		// the loop is done.
		    				    		dba = new dbinterface(Preferences.this);
		    				    		
		    				    		//CREATE *.txt FILE
		    				    		File TXTFile = new File(Environment.getExternalStorageDirectory() + "/PrivateDiary/" + ExportToMail_FILE);
		    						    TXTFile.createNewFile();
		    						    BufferedWriter bwr = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(Environment.getExternalStorageDirectory() + "/PrivateDiary/" + ExportToMail_FILE)));
		    						    
		    						    final String[] month = getResources().getStringArray(R.array.Month);
		    					  	    final String[] weekdays = getResources().getStringArray(R.array.DayOfWeekArray);
		    					  	    
		    	                        // Each row becomes a date line, a title line with the
		    	                        // category, the text, and a divider.
		    	                        dba_cursor = dba.Records_select(true, false);

		    	                        dba_cursor.moveToFirst();
		    	                        while (dba_cursor.getPosition() < dba_cursor.getCount())
		    	                        {
		    	                        	//Get date from database
		    	                        	Date converttoDate = new Date();
		    	    					  	java.text.DateFormat datformat = DateFormat.getTimeFormat(getApplicationContext());
		    	    					  	// Column 1 holds the entry time in milliseconds.
		    	    					  	converttoDate.setTime(dba_cursor.getLong(1));

		    	    					  	//days + ' ' + month + ' ' + years + ' ' + day_of_week + ' ' + clock
		    	    					  	bwr.write(String.valueOf(converttoDate.getDate()) + " " + month[converttoDate.getMonth()] + " " 
		    	    							+ String.valueOf(converttoDate.getYear() + 1900) + " " + weekdays[converttoDate.getDay()] + " "
		    	    							+ datformat.format(converttoDate) + "\n");
		    	    					  	
		    	    					  	//Get record title and category
		    	                        	bwr.write(dba_cursor.getString(8) + " (" + dba_cursor.getString(10) + ")\n");
		    	                        	//Get record text
		    	                        	bwr.write(dba_cursor.getString(9) + "\n");
		    	                        	//paragraph	
		    	                        	bwr.write("-------------------------\n");
		    	                        	
		    	                        	dba_cursor.moveToNext();
		    	                        }
		    	                        dba_cursor.close();
		    						    bwr.close();
		    				    		
		    						    dba.close();
		    				    		
		    						    //CREATE ARCHIVE
		    						    String files[] = {Environment.getExternalStorageDirectory() + "/PrivateDiary/" + ExportToMail_FILE};
		    				    		ZipFiles createArchive = new ZipFiles(files,Environment.getExternalStorageDirectory() + "/PrivateDiary/" + ExportToMail_FILE_ZIP);
		    				    		createArchive.zip();
		    						    
		    				    		// The plain-text copy is deleted once it is zipped,
		    				    		// leaving only the zip.
		    				    		File deletefrom = new File(Environment.getExternalStorageDirectory() + "/PrivateDiary/" + ExportToMail_FILE);
		    				    		if (deletefrom.exists())
		    				    		{
		    				    			deletefrom.delete();
		    				    		}
		    				    		
		    				    		Log.v("Send entries by mail", "TXT file generated");

		    				        } catch (IOException e) {
		    				        	// Export errors are only logged here. The user is not
		    				        	// shown them, and the mail step below still runs.
		    				        	Log.v("Send entries by mail", e.getMessage());
		    				        } catch(Exception e)
		    				        {
		    				        	Log.v("Send entries by mail", e.getMessage());
		    				    	}		    				    			
		    				    	// Posted after every attempt, so the mail app opens even when
		    				    	// the export failed.
		    				    	SendMailHandler_.sendEmptyMessage(0);
		    				    	pd.dismiss();
		    				    }

		    				};
		    				thread.setPriority(Thread.MAX_PRIORITY);
		    				thread.start();
    				
    					}
    				});
    				dialog.setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    					}
    				});
    				dialog.show();
		    	
		    	return true;
		    }
		});
    }
    
    //Handler for mail
    @SuppressLint("HandlerLeak")
	private Handler SendMailHandler_ = new Handler(){
    	@Override
		public void handleMessage(Message msg){
        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setType("plain/text");
        mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Private Diary Entries");
        mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("Private diary entries from my device"));
        String sd = Environment.getExternalStorageDirectory() + "/PrivateDiary/";
        // Attaches the zip through a file Uri on external storage.
        mailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(sd + ExportToMail_FILE_ZIP)));
        // After the mail app is launched, setOneTimeAlarm is called.
        startActivity(mailIntent);
        
        //set one-time alarm
        setOneTimeAlarm();
    	}    	
    };
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    }

    @Override
    protected void onPause() 
    {
	    super.onPause();
	    // Funcs is notified on every pause so it can handle the screen lock.
	    Funcs.PassLockerOnPause();
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
        // Funcs handles the lock first. The Dropbox state is checked each time the screen becomes
        // visible, including on return from the OAuth screen.
        Funcs.PassLockerOnResume(this);

        // With no stored token, both Dropbox entries are disabled. When a token is already stored,
        // they keep their current enabled state.
        if (dropBoxTokenExists() == false) {
			DropBoxCopyFilePref.setEnabled(false);
			DropBoxDownloadFiles.setEnabled(false);


			// Returns a token when an OAuth flow started from this screen has just finished, and
			// null otherwise.
			String accessToken = Auth.getOAuth2Token();
			if (accessToken != null) {
				//Store accessToken in SharedPreferences
				SharedPreferences prefs = getSharedPreferences("app.diary", Context.MODE_PRIVATE);
				// apply writes in the background; the token is already in memory, so the next
				// dropBoxTokenExists call sees it.
				prefs.edit().putString("access-token", accessToken).apply();

				DropBoxCopyFilePref.setEnabled(true);
				DropBoxDownloadFiles.setEnabled(true);
			}
		}
    }
    
    @Override
    public void onStop() 
    {
 	    super.onStop();
    }
    
    //Set timer, when user push Send zip button
    public void setOneTimeAlarm() 
    {
	   // Schedules a single broadcast to timealarm 15 minutes from now, which is 15 × 60 000 = 900
	   // 000 ms. The request code and intent are fixed, so calling it again replaces the pending
	   // alarm instead of adding one.
	   AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
	   Intent intent = new Intent(this, timealarm.class);
	   PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
	   //After 15 minutes
	   am.set(AlarmManager.RTC_WAKEUP, (new Date().getTime()) + (15 * DateUtils.MINUTE_IN_MILLIS), pendingIntent);
	} 
    
    
    //Just warning
    public void showAlert(String message){
    	
    // A simple warning box whose only OK button closes it; used by handler_ to report the
    // background results.
    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    alertDialog.setTitle(getResources().getString(R.string.Warning));
    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

        }
    });
    alertDialog.setMessage(message);
    alertDialog.show();
    }
}
