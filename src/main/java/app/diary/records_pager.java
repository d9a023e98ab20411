/*
 * Pages through a list of entry ids passed in the starting intent, with one showrecord fragment
 * per id, and acts on the entry currently shown. onCreate reads the id list and the starting
 * index, sizes a bitmap LruCache, styles the buttons and builds the pager. onPageSelected keeps
 * row_id and selected_position in step with the visible page, and ButtonClick's delete, edit and
 * send actions read those two fields. Deletions and edits report back through setResult with the
 * index under "UpdatedEntryId". Funcs.PassLockerOnPause and Funcs.PassLockerOnResume are called on
 * every pause and resume.
 */
package app.diary;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.diary.db.add_record_collection;
import app.diary.db.dbinterface;
import app.diary.db.record_;
import app.diary.filter.send_entry_dialog;
import app.diary.filter.warning_dialog;
import app.diary.filter.yes_no_dialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class records_pager extends FragmentActivity implements ViewPager.OnPageChangeListener{

	/**
	 * Despite its key string, this extra holds an index into the EXT_Records list, not a record
	 * id.
	 */
	public static final String EXT_SelectedPosition = "record_id";
	public static final String EXT_Records = "records_ids";
	private dbinterface dba = null;
	/**
	 * Record ids in page order; page i shows the record whose id is entries_.get(i).
	 */
	private ArrayList<Integer> entries_;
	private EntriesPagerAdapter mPagerAdapter;
	private ViewPager mPagerView;
	private Boolean isFinish = false;
	private SharedPreferences MenuSettings;
	public TextView textViewShownEntry;
	/**
	 * Bitmap cache sized in kilobytes in onCreate and set to null in onDestroy; this class reads
	 * it only through getBitmapFromMemCache.
	 */
	public LruCache<String, Bitmap> mMemoryCache;
	/**
	 * Id of the record on the visible page; it is always entries_.get(selected_position).
	 */
	private int row_id = 0;
	private int selected_position;
	
	
	/**
	 * Each call builds a new adapter, so every page is recreated from entries_ (after an edit or a
	 * configuration change) and the pager returns to selected_position. mPagerView must already be
	 * set.
	 */
	private void MakeGUI()
	{
		mPagerAdapter = new EntriesPagerAdapter(getSupportFragmentManager());
		mPagerView.setAdapter(mPagerAdapter);
		mPagerView.setCurrentItem(selected_position);
	}
	
	public boolean ButtonClick(View v) {
		switch(v.getId()) {
			case (R.id.Delete) :
				final yes_no_dialog deleteDialog = new yes_no_dialog(this,this.getResources().getString(R.string.Warning), this.getResources().getString(R.string.IsDeleteEntry),R.drawable.alert);
				deleteDialog.setOwnerActivity(this);
				deleteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						// isApply tells whether the user confirmed the dialog; dismissing it any
						// other way deletes nothing.
						if(deleteDialog.isApply)
						{
							dba = new dbinterface(records_pager.this);
							record_ record = new record_(dba, row_id, false);
							// When the record has a non-empty GUID, it is logged in the
							// deleted-items table under Funcs.DeletedEntryType after the record
							// row is removed.
							dba.Records_delete(record.getRecordId());
							if(record.getGUID().length() > 0) {dba.DeletedItems_insert(Funcs.DeletedEntryType, record.getGUID());}
							//delete photos from directory PrivateDiary
							add_record_collection ac = new add_record_collection(dba);
							// Photo paths must be read before RecordsADD_deleteByRecord removes
							// their rows. Only files whose path contains "PrivateDiary" are
							// deleted from disk; other photo paths are left alone.
							List<String> list = ac.GetAddRecordsValueArray(row_id,"photo");
							for (String item : list)
							{
								if(item.contains("PrivateDiary"))
								{
									File file = new File(item);
									if(file.exists()) file.delete();
								}
							}
							dba.RecordsADD_deleteByRecord(row_id);
							dba.close();
						    Intent data = new Intent();
						    // The result carries the page index, not the record id, and uses
						    // Funcs.RESULT_DELETED_OK as its code.
						    data.putExtra("UpdatedEntryId", selected_position);
							records_pager.this.setResult(Funcs.RESULT_DELETED_OK, data);
							finish();
							overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
						}
					}
				});
				deleteDialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
				deleteDialog.show();
				break;
				
			case (R.id.Edit) :
				// Opens the editor for the current record; its result comes back to
				// onActivityResult under Funcs.UPDATE_ENTRY.
				Intent intent = new Intent();
				intent.setClass(records_pager.this, newrecord.class);
				intent.putExtra("RecordId", row_id);
				startActivityForResult(intent, Funcs.UPDATE_ENTRY);
				break;
				
			case (R.id.Send) :
				dba = new dbinterface(records_pager.this);
				// The record is loaded when the button is pressed; the dismiss listener works on
				// this copy even if the page changes later.
				final record_ record = new record_(dba,row_id, false);
				dba.close();
	    		final send_entry_dialog sendDialog= new send_entry_dialog(this);
	    		sendDialog.setOwnerActivity(this);
	    		sendDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						if(sendDialog.Action =="Twitter")
						{	
							// Set before handing the entry to another app; Funcs reads this flag.
							Funcs.DoNotNeedLockScreenTemp = true;
							try
							 {
								String msg = record.getTitle() + "\n" + record.getNote();
								
								Intent shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.putExtra( Intent.EXTRA_TEXT, msg);
								shareIntent.setType("text/plain");

								PackageManager pm = getPackageManager();
								// Lists every activity that accepts a plain-text ACTION_SEND and
								// looks for one whose class name is
								// com.twitter.android.PostActivity, which is then launched
								// directly by component. If none matches, isShared stays false and
								// a warning is shown.
								List activityList = pm.queryIntentActivities(shareIntent, 0);
								int len = activityList.size();
								Boolean isShared = false;
								for (int i = 0; i < len; i++) 
								{
									ResolveInfo app = (ResolveInfo) activityList.get(i);
									if ("com.twitter.android.PostActivity".equals(app.activityInfo.name)) 
									{
										// Twitter posting entry activity
										ActivityInfo activity = app.activityInfo;
										ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
										Intent shareIntentByTwitter = new Intent(Intent.ACTION_SEND);
										shareIntentByTwitter.addCategory(Intent.CATEGORY_LAUNCHER);
										shareIntentByTwitter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
										shareIntentByTwitter.setComponent(name);
										shareIntentByTwitter.putExtra(Intent.EXTRA_TEXT,msg);
										startActivity(shareIntentByTwitter);
										isShared = true;
										break;
									}
								}
								if (!isShared) {
									warning_dialog scd = new warning_dialog(records_pager.this, records_pager.this.getResources().getString(R.string.Warning), records_pager.this.getResources().getString(R.string.ErrorTwitter),R.drawable.alert);
									scd.setOwnerActivity(records_pager.this);
									scd.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
									scd.show();
								}
							 } 
							 catch (ActivityNotFoundException ex)
							 {
								 warning_dialog scd = new warning_dialog(records_pager.this, records_pager.this.getResources().getString(R.string.Warning), records_pager.this.getResources().getString(R.string.ErrorTwitter),R.drawable.alert);
								 scd.setOwnerActivity(records_pager.this);
								 scd.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
								 scd.show();
							 }
						}
						else if (sendDialog.Action == "Mail") {
							Funcs.DoNotNeedLockScreenTemp = true;
							// Sends a mail intent with no preset recipients; the subject is the
							// title plus a fixed suffix and the body is the note.
							Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
							intent.setType("message/rfc822");
							intent.putExtra(Intent.EXTRA_EMAIL  , new String[0]);
							intent.putExtra(Intent.EXTRA_SUBJECT, record.getTitle() + " (Private Diary)");
							intent.putExtra(Intent.EXTRA_TEXT   , record.getNote());
							
							// Attachments are added only when getRecordAddId is non-zero.
							if (record.getRecordAddId() != 0) {
								ArrayList<Uri> imageUris = new ArrayList<Uri>();
								ArrayList<String> files = null;
								dba = new dbinterface(records_pager.this);
								add_record_collection ari = new add_record_collection(dba);
								files = new ArrayList<String>();
								files.addAll(ari.GetAddRecordsValueArray(record.getRecordId(), "photo"));
								dba.close();
								
								for (int x = 0; x <= files.size()-1; x++)
								{
								    if(files.get(x).startsWith("content://")) imageUris.add(Uri.parse(files.get(x)));
								    else {
								    	// copy local photo to the export directory so it can be attached
								    	File tmpFile = new File(Funcs.SD_CARD_EXPORT_DIR, "privatediary_"+record.getRecordId()+"_"+x + ".jpg");
							            new CopyFiles(new File(files.get(x).replace("file://", "").replace("%20", " ")), tmpFile).copy();
							            imageUris.add(Uri.fromFile(tmpFile));
							            tmpFile.deleteOnExit();
								    }
								}

								intent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, imageUris); 
							}
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException ex) {
								warning_dialog scd = new warning_dialog(records_pager.this, records_pager.this.getResources().getString(R.string.Warning), records_pager.this.getResources().getString(R.string.ErrorMail),R.drawable.alert);
								scd.setOwnerActivity(records_pager.this);
								scd.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
								scd.show();
							}
							// Schedules the broadcast to timealarm after the mail intent is
							// started, whether or not a mail app was found.
							setOneTimeAlarm();
						}
					}
				});
	    		sendDialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
	    		sendDialog.show();
				break;
		}
		return true;
	}
	
	public void CloseActivity(View V) {
		finish();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	public void clickToBuyFullVersion(View v) {
		   Uri uri = Uri.parse("market://details?id=" + Funcs.buyURL);
		   startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	
	public Bitmap getBitmapFromMemCache(String key) {
	    return mMemoryCache.get(key);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result from the editor rebuilds the pages and passes the editor's result code back
		// with the current index.
		if (requestCode == Funcs.UPDATE_ENTRY) {
			MakeGUI();
		    Intent result = new Intent();
		    result.putExtra("UpdatedEntryId", selected_position);
			records_pager.this.setResult(resultCode, result );
		}
	}
	
	@Override
    public void onBackPressed() 
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the adapter so the pages are recreated for the new configuration.
        MakeGUI();
    }
	
	 @Override
	public void onCreate(Bundle savedInstanceState) 
	 {
		 super.onCreate(savedInstanceState);
		 this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 Bundle param = getIntent().getExtras();
		 // The starting intent must carry both extras; a missing list or an index outside it makes
		 // onCreate throw.
		 entries_ = param.getIntegerArrayList(EXT_Records);
		 selected_position = param.getInt(EXT_SelectedPosition);
		 row_id = entries_.get(selected_position);

	     MenuSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	     // One eighth of the maximum heap, in kilobytes; a 64 MB heap gives 65536 / 8 = 8192 KB.
	     // sizeOf counts each bitmap the same way, so a 1000×750 ARGB_8888 bitmap (4000 row bytes)
	     // costs 4000 × 750 / 1024 = 2929 KB.
	     final int cacheSize = (int) ((Runtime.getRuntime().maxMemory() / 1024)/8);
 			 mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
 			 @Override
	 		 protected int sizeOf(String key, Bitmap bitmap) {
	          // The cache size will be measured in kilobytes rather than
	          // number of items.
	          return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
	         }
 		};
 			// FLAG_SECURE stops screenshots and non-secure displays from showing the window; it is
 			// set only when a passcode is required and the API level is 11 or higher.
 			if (Funcs.isNeededPassCode && Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
			setContentView(R.layout.records_pager);
			overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		 TableLayout tl = (TableLayout) findViewById(R.id.RecordsPagerLayout);
		 tl.setBackgroundColor(Color.parseColor(Funcs.MainBackGroundColor));
		 // The theme preference is stored as a string and parsed to an int; a non-numeric value
		 // would throw here.
		 int iThemeID = Integer.valueOf(MenuSettings.getString("ChangeTheme", "0"));
		 // The transparent-button preference takes priority over the theme choice.
		 if(MenuSettings.getBoolean("CheckBoxTransporantButton", false))
         {
            findViewById(R.id.Edit).setBackgroundResource(R.drawable.main_button_states_tr);
            findViewById(R.id.Send).setBackgroundResource(R.drawable.main_button_states_tr);
            findViewById(R.id.Delete).setBackgroundResource(R.drawable.main_button_states_tr);
         }
         else if (iThemeID==0)
         {
        	 findViewById(R.id.Edit).setBackgroundResource(R.drawable.main_button_states);
        	 findViewById(R.id.Send).setBackgroundResource(R.drawable.main_button_states);
        	 findViewById(R.id.Delete).setBackgroundResource(R.drawable.main_button_states);
         }
         else
         {    
        	 findViewById(R.id.Edit).setBackgroundResource(R.drawable.main_button_states_nd);
        	 findViewById(R.id.Send).setBackgroundResource(R.drawable.main_button_states_nd);
        	 findViewById(R.id.Delete).setBackgroundResource(R.drawable.main_button_states_nd);
         }
		 textViewShownEntry = (TextView) findViewById(R.id.textViewShownEntry);
		 // Below index 99 the counter starts with the upper-cased Entry label, for example
		 // "<Entry> 5/10" for index 4 of 10. From the 100th entry on only the numbers are shown,
		 // for example "121/150".
		 if(selected_position < 99) {
				textViewShownEntry.setText(this.getResources().getString(R.string.Entry).toUpperCase() + " " + (selected_position + 1) + "/" + entries_.size());
			} else {
				textViewShownEntry.setText((selected_position + 1) + "/" + entries_.size());
			}
		 mPagerView = (ViewPager) findViewById(R.id.viewpager);
		 // Keeps one page on each side of the visible page alive.
		 mPagerView.setOffscreenPageLimit(1);
		 mPagerView.setOnPageChangeListener(this);
		 MakeGUI();
	 }	 
	 
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		 MenuInflater inflater = getMenuInflater();
		 inflater.inflate(R.menu.menu_record, menu);
		 return true;
     }
	 
	 @Override
	 public void onDestroy() {
		 super.onDestroy();
		 if (mMemoryCache != null) mMemoryCache = null;
	 }

	 /**
     * Handle options menu items
     */
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 
		 switch (item.getItemId()) {
		 case R.id.HideInterface:
			 	// Toggles the top row between VISIBLE and GONE on each selection.
			 	TableRow topLayout = (TableRow) findViewById(R.id.TopLayout);
				if (topLayout.getVisibility() == View.VISIBLE) topLayout.setVisibility(TableRow.GONE);
					else {topLayout.setVisibility(TableRow.VISIBLE);}
				break;
		 }
		 return true;
	 }
	 
	public void onPageScrollStateChanged(int state) {
	}

	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	/**
	 * Keeps row_id, selected_position and the counter text in step with the page the user swiped
	 * to; the button actions depend on these fields.
	 */
	public void onPageSelected(int selection) {
		row_id = entries_.get(selection);
		selected_position = selection;
		if(selected_position < 99) {
			textViewShownEntry.setText(this.getResources().getString(R.string.Entry).toUpperCase() + " " + (selected_position + 1) + "/" + entries_.size());
		} else {
			textViewShownEntry.setText((selected_position + 1) + "/" + entries_.size());
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Funcs.PassLockerOnPause();
	}
	
	@Override
	protected void onResume() {
		 super.onResume();
		 Log.e("records_pager", "onResume");
		 Funcs.PassLockerOnResume(this);
	}
	
	/**
	 * FragmentStatePagerAdapter destroys pages that are off screen and keeps only their saved
	 * state. Each page is a showrecord fragment built from the record id at that index.
	 */
	private class EntriesPagerAdapter extends FragmentStatePagerAdapter {
		public EntriesPagerAdapter(FragmentManager fm) {super(fm);}

		@Override
		public int getCount() {return entries_.size();}

		@Override
		public Fragment getItem(int i) {
			return showrecord.newInstance(entries_.get(i));
		}
	}

	public void setOneTimeAlarm() {
		Intent intent = new Intent(this, timealarm.class);
		// Request code 0 with the same intent gives the same PendingIntent each time, so a new
		// call replaces any alarm still pending.
		PendingIntent sender = PendingIntent.getBroadcast(this, 0,intent, 0);
		AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);
		// Fires 15 × 1000 × 60 = 900000 ms (15 minutes) from now and wakes the device if needed.
		am.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+(15*1000*60), sender);
	}
	
	public void showAlert(String content)
	{
		// A plain dialog whose OK button only closes it.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	    alertDialog.setTitle(this.getResources().getString(R.string.Warning));
	    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int which) {}
	    });
	    alertDialog.setMessage(content);
	    alertDialog.show();
	} 
	
}
