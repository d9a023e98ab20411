/*
 * Runs the diary's main screen. It lists entry ids from the database, filtered by category, tags,
 * search text and optionally a date range, and lets the user open, add, edit, delete or send
 * entries. onCreate prepares storage folders, one-time database upgrades, theme values and the
 * daily reminder, then calls MakeIntent to bind views and restore the period from preferences, and
 * then ShowList to query ids and rebuild the adapter. The period lives both in the cyear…cday2
 * fields and in the PERIOD_* preferences, so every change writes both. Standard mode lists a
 * range, while calendar mode (Funcs.IsCalendarView) shows one day with previous and next arrows.
 * Child screens report back through onActivityResult, which either patches single rows or reloads
 * the whole list.
 */
package app.diary;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.diary.adapters.DiaryCursorAdapter;
import app.diary.db.add_record_collection;
import app.diary.db.dbinterface;
import app.diary.db.record_;
import app.diary.db.record_collection;
import app.diary.filter.FilterSettings;
import app.diary.filter.calendar_dialog;
import app.diary.filter.main_context_dialog;
import app.diary.filter.send_entry_dialog;
import app.diary.filter.warning_dialog;
import app.diary.filter.yes_no_dialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class main extends Activity {
	
	/**
	 * Tag for the Log.e lines in the lifecycle methods.
	 */
	private final static String TAG = "MAIN";
	/**
	 * Shared by almost every method and reassigned on each use, so it only refers to an open
	 * connection between a method's own open and close. CalendarClick is the exception: it keeps
	 * the connection open while its dialog is showing and closes it in the dismiss listener.
	 */
	private dbinterface dba = null;

	private EditText editTextSerch;
	private TextView totlaRecords;
	private ListView lvRecords;

	private LinearLayout linearLayoutBottomCalendar;
	private LinearLayout linearLayoutBottomMain;
	private LinearLayout LLEntriesNotFound;
	private RelativeLayout LLoading;

	private LinearLayout LLCoverPreSettings;
	private LinearLayout PreSettingsLayer;
	private LinearLayout SearchTableRow;

	private ProgressBar progressBarCalendar;
	private ProgressBar progressBar;

	/**
	 * Root app folder on external storage. onCreate creates it if it does not exist.
	 */
	protected static final String appDirectory = Environment
			.getExternalStorageDirectory() + File.separator + "PrivateDiary";
	/**
	 * APP_DIR and IMAGE_DIR are constant strings, so their values are folded in here even though
	 * they are declared further down the class.
	 */
	protected static final String mediaDirectory = Environment
			.getExternalStorageDirectory()
			+ File.separator
			+ main.APP_DIR
			+ "/Media";
	/**
	 * Hidden export folder under Media. Mail attachments are copied into it, and onCreate deletes
	 * every file inside it on each start.
	 */
	protected static final String exportDirectory = Environment
			.getExternalStorageDirectory()
			+ File.separator
			+ main.IMAGE_DIR
			+ File.separator
			+ ".EXPORT";
	/**
	 * Temp folder under Media. onCreate creates it and keeps the File in tmpdir_.
	 */
	protected static final String tempDirectory = Environment
			.getExternalStorageDirectory()
			+ File.separator
			+ main.IMAGE_DIR + File.separator + "TEMP";

	private static final String APP_DIR = "PrivateDiary";
	private static final String IMAGE_DIR = main.APP_DIR + "/Media";

	/**
	 * Number of ids that match the current filter, shown as the left side of the "matches/total"
	 * label. After a delete it is decremented by hand instead of being queried again.
	 */
	private int SelectedParamsRecordsCount = 0;
	/**
	 * List position of the row last tapped or long-pressed. Dialog listeners and the UPDATE_ENTRY
	 * result use it to index Entries and the adapter after the user returns.
	 */
	private int PositionEditing = 0;
	private int recordCollTotalRecordCount = 0;
	private static int MaxRecordsFromDB = 1000;

	/**
	 * Extra key under which the entry viewer returns the list position of the entry it changed or
	 * deleted.
	 */
	public static final String UpdatedPosition = "UpdatedEntryId";

	/**
	 * Request code for the filter screen, matched in onActivityResult.
	 */
	private static int FILTER_SETTINGS = 99;

	/**
	 * Preference key that marks the sample entries as already inserted. See FirstTimeInsert.
	 */
	private static String IsFirstLunch = "IsFirstLunch";
	/**
	 * One editor reused for every write to settings. Each batch of puts ends with commit().
	 */
	private SharedPreferences.Editor PrefEditor;
	/**
	 * The "PRIVATEDIARYCONST" preferences. They hold the period, the category and tag filters, the
	 * mode flags, sign-in data and the one-time upgrade flags.
	 */
	private static SharedPreferences settings;
	/**
	 * Default preferences written by the Preferences screen: theme, button style, Fahrenheit,
	 * auto-sync and auto-backup options.
	 */
	private SharedPreferences MenuSettings;
	private String CountLunch = "CountLunch";
	private int ThisCountLunch = 0;
	/**
	 * Gates the auto-backup and sync-on-close work in onDestroy.
	 */
	private Boolean DoBackUp = true;

	/**
	 * Month and weekday names loaded in onCreate. The month arrays are indexed by the zero-based
	 * Calendar.MONTH value, for example monthFull[2] for March. All four arrays are passed to the
	 * adapter.
	 */
	private static String[] monthShort;
	private static String[] monthFull;
	private static String[] dayOfWeekShort;
	private static String[] dayOfWeek;
	/**
	 * Record ids in list order. A list position is an index into this list, which is why positions
	 * from the ListView can be used with Entries.get directly.
	 */
	private ArrayList<Integer> Entries;

	private DiaryCursorAdapter DCadapter;
	/**
	 * True while the long-press menu is open. It stops the click that can follow a long press from
	 * also opening the entry.
	 */
	private boolean isLongClicked = false;

	/**
	 * Start day of the period. cmonth is zero-based like Calendar.MONTH.
	 */
	private int cyear;
	private int cmonth;
	private int cday;

	/**
	 * End day of the period. In calendar mode the start fields are kept equal to these.
	 */
	private int cyear2;
	private int cmonth2;
	private int cday2;

	/**
	 * The most recently started upload task. onDestroy tells it the activity is gone.
	 */
	private uploadentries mSyncThreat;

	/**
	 * Background colour strings from resources, indexed by the ChangeTheme preference.
	 */
	static String[] themeColors;

	private File tmpdir_;
	private File exportdir_;
	private ImageButton FilterButton;
	/**
	 * Current orientation, set in MakeIntent and onConfigurationChanged. It decides whether the
	 * bottom bar can hide and which empty-list hint is shown.
	 */
	private int Orientation;

	/**
	 * Hides the bottom bar when the finger moves up and shows it again when the finger moves down,
	 * but only after the scroll listener has set EnableHideBar.
	 */
	View.OnTouchListener scrollTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			float y = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				if (EnableHideBar) {
					// Movement must exceed one pixel in either direction. Example: with the last y
					// at 300, y = 298.5 gives 299.5 < 300 and collapses the bar, while y = 299.5
					// gives 300.5 and does nothing. BottomBarIsHidden makes each collapse or
					// expand run only once per change.
					if ((y + 1) < mLastY) {
						if (BottomBarIsHidden == false) {
							BottomBarIsHidden = true;
							Funcs.CollapseView(BottomBar, 3);
						}
					} else if ((y - 1) > mLastY) {
						if (BottomBarIsHidden) {
							BottomBarIsHidden = false;
							Funcs.ExpandView(BottomBar, 3);
						}
					}
				}
				break;
			}

			// Updated after every event, so each move is compared with the previous event and not
			// with the point where the finger went down.
			mLastY = y;
			// Returning false leaves the event to the ListView, so scrolling and item clicks still
			// work.
			return false;

		}
	};
	private int mLastFirstVisibleItem = 0;

	private float mLastY = 0;
	/**
	 * Current state of the bottom bar. Only the touch listener sets it true. Code that reloads or
	 * removes rows expands the bar and resets this flag.
	 */
	private boolean BottomBarIsHidden = false;
	private LinearLayout BottomBar;
	/**
	 * True once the list has more rows than fit on screen. ShowList and the delete paths reset it,
	 * and the scroll listener sets it again.
	 */
	private boolean EnableHideBar = false;

	/**
	 * Long press stores the position and shows the context menu dialog. All the real work runs in
	 * the dismiss listener, after the user has chosen an action.
	 */
	AdapterView.OnItemLongClickListener recordLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(final AdapterView<?> parent, final View view,
				int position, long id) {

			isLongClicked = true;
			PositionEditing = position;
			final main_context_dialog contextDialog = new main_context_dialog(main.this);

			contextDialog.setOwnerActivity(main.this);
			contextDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				

				public void onDismiss(DialogInterface dialog) {

					// Cleared first, so that taps work again whatever the chosen action.
					isLongClicked = false;

					// The id and GUID are read when the dialog closes, using the position saved at
					// the long press.
					final int recordId = Entries.get(PositionEditing);

					dba = new dbinterface(main.this);
					final String guid = new record_(dba, Entries.get(PositionEditing), false)
							.getGUID();
					dba.close();

					// The Action value left by the context dialog picks delete, edit or send. If
					// the dialog was closed without choosing, no branch runs.
					if (contextDialog.Action == "Delete") { // DELETE Entry
						final yes_no_dialog yes_no_dialog = new yes_no_dialog(main.this,
								main.this.getResources().getString(R.string.Warning), main.this
										.getResources().getString(R.string.IsDeleteEntry),
								R.drawable.alert);

						yes_no_dialog.setOwnerActivity(main.this);
						
						yes_no_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

							
							public void onDismiss(DialogInterface dialog) {
								File file;
								// isApply is set when the user confirms. A cancel leaves the
								// database and the list untouched.
								if (yes_no_dialog.isApply) {
									dba = new dbinterface(main.this);
									// The order matters. The photo paths are read from the
									// additional rows before RecordsADD_deleteByRecord removes
									// those rows, so the files can still be found.
									dba.Records_delete(recordId);

									// Entries with an empty GUID get no row in the deleted-items
									// table.
									if (guid.length() > 0) {
										dba.DeletedItems_insert(Funcs.DeletedEntryType, guid);
									}

									ArrayList<String> PhotoUri = new add_record_collection(dba)
											.GetAddRecordsValueArray(recordId, "photo");

									for (String s : PhotoUri) {
										if (s.contains(main.APP_DIR)) {
											file = new File(s);
											if (file.exists()) {
												file.delete();
											}
										}
									}

									dba.RecordsADD_deleteByRecord(recordId);
									dba.close();

									// The adapter row is removed in place instead of reloading.
									// The two counters are reduced to match, and the label is only
									// refreshed in standard mode, because calendar mode does not
									// show it.
									DCadapter.removeRecord(PositionEditing);
									DCadapter.notifyDataSetChanged();
									if (!Funcs.IsCalendarView) {
										SelectedParamsRecordsCount--;
										recordCollTotalRecordCount--;

										totlaRecords.setText((getResources().getString(
												R.string.totalEntries)
												+ ": "
												+ String.valueOf(SelectedParamsRecordsCount)
												+ "/" + recordCollTotalRecordCount)
												.toUpperCase());
									}
									
									// After a removal the list may fit on screen again, so the bar
									// is shown and hiding stays off until scrolling turns it back
									// on.
									if(BottomBarIsHidden){
										BottomBarIsHidden = false;
										Funcs.ExpandView(BottomBar, 0);
										EnableHideBar = false;
									}
								}
							}
						});

						yes_no_dialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
						yes_no_dialog.show();
					} else if (contextDialog.Action == "Edit") { // EDIT Entry

						// Opens the editor for this id. The UPDATE_ENTRY result is handled in
						// onActivityResult, using PositionEditing.
						Intent intent = new Intent();
						intent.setClass(main.this, newrecord.class);
						intent.putExtra("RecordId", recordId);
						startActivityForResult(intent, Funcs.UPDATE_ENTRY);
					} else if (contextDialog.Action == "Send") { // SEND Entry

						// The record is loaded once and the connection closed. Both send branches
						// then read title, note and ids from this object.
						dba = new dbinterface(main.this);
						final record_ record = new record_(dba, recordId, false);
						dba.close();

						final send_entry_dialog send_entry_dialog = new send_entry_dialog(
								main.this);
						send_entry_dialog.setOwnerActivity(main.this);
						send_entry_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							public void onDismiss(DialogInterface dialog) {
								if (send_entry_dialog.Action == "Twitter") {

									try {

										Funcs.DoNotNeedLockScreenTemp = true;

										// The shared text is the title, a newline, then the note.
										String EntryContetn = record.getTitle() + "\n" + record.getNote();
										Intent shareIntent = new Intent(
												android.content.Intent.ACTION_SEND);
										shareIntent.putExtra(Intent.EXTRA_TEXT, EntryContetn);
										shareIntent.setType("text/plain");
										final PackageManager pm = getPackageManager();
										// Lists every activity that accepts plain-text
										// ACTION_SEND, then launches only the one whose class name
										// matches the listed post activity, addressing it directly
										// by component. If no match is found, or the launch
										// throws, the same warning dialog is shown.
										final List<ResolveInfo> matches = pm.queryIntentActivities(
												shareIntent, 0);
										boolean found = false;
										for (final ResolveInfo info : matches) {
											if ("com.twitter.android.PostActivity"
													.equals(info.activityInfo.name)) {
												final ActivityInfo activity = info.activityInfo;
												final ComponentName name = new ComponentName(
														activity.applicationInfo.packageName,
														activity.name);
												final Intent i = new Intent(
														Intent.ACTION_SEND);
												i.addCategory(Intent.CATEGORY_LAUNCHER);
												i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
														| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
												i.setComponent(name);
												i.putExtra(Intent.EXTRA_TEXT, EntryContetn);
												main.this.startActivity(i);
												found = true;
												break;
											}
										}

										if (!found) {
											final warning_dialog warning_dialog = new warning_dialog(
													main.this, main.this.getResources().getString(
															R.string.Warning), main.this
															.getResources().getString(
																	R.string.ErrorTwitter),
													R.drawable.alert);
											warning_dialog.setOwnerActivity(main.this);
											warning_dialog.getWindow().setBackgroundDrawableResource(
													Funcs.BorderResId);
											warning_dialog.show();
										}
									} catch (final ActivityNotFoundException e) {
										final warning_dialog warning_dialog = new warning_dialog(
												main.this, main.this.getResources().getString(
														R.string.Warning), main.this
														.getResources().getString(
																R.string.ErrorTwitter),
												R.drawable.alert);
										warning_dialog.setOwnerActivity(main.this);
										warning_dialog.getWindow().setBackgroundDrawableResource(
												Funcs.BorderResId);
										warning_dialog.show();
									}
								} else if (send_entry_dialog.Action == "Mail") {

									Funcs.DoNotNeedLockScreenTemp = true;

									// ACTION_SEND_MULTIPLE is used so that EXTRA_STREAM can carry
									// a list of attachments. The recipient list is empty and the
									// subject is the title plus " (Private Diary)".
									final Intent emailIntent = new Intent(
											Intent.ACTION_SEND_MULTIPLE);
									emailIntent.setType("message/rfc822");
									emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {});
									emailIntent.putExtra(Intent.EXTRA_SUBJECT, record.getTitle()
											+ " (Private Diary)");
									emailIntent.putExtra(Intent.EXTRA_TEXT, record.getNote());

									// Attachments are only looked up when the record has a
									// non-zero additional-record id.
									if (record.getRecordAddId() != 0) {
										dba = new dbinterface(main.this);
										ArrayList<String> ImageUri = new ArrayList<String>();
										ImageUri.addAll(new add_record_collection(dba)
												.GetAddRecordsValueArray(record.getRecordId(),
														"photo"));
										dba.close();

										File file;
										ArrayList<Uri> uris = new ArrayList<Uri>();

										for (int i = 0; i <= ImageUri.size() - 1; i++) {
											if (ImageUri.get(i).startsWith("content://"))
												uris.add(Uri.parse(ImageUri.get(i)));
											else {
												// local files are copied to the export folder before attaching
												file = new File(exportDirectory, "privatediary_"
														+ record.getRecordId() + "_" + i + ".jpg");
												new CopyFiles(new File(ImageUri.get(i).replace(
														"file://", "").replace("%20", " ")), file)
														.copy();

												uris.add((Uri.fromFile(file)));
												// deleteOnExit only runs when the VM exits. Besides
												// that, onCreate empties the export folder on the
												// next start.
												file.deleteOnExit();
											}
										}

										emailIntent
												.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
														uris);
									}

									try {
										main.this.startActivity(emailIntent);
									} catch (final ActivityNotFoundException e) {
										final warning_dialog warning_dialog = new warning_dialog(
												main.this, main.this.getResources().getString(
														R.string.Warning), main.this
														.getResources().getString(
																R.string.ErrorMail),
												R.drawable.alert);
										warning_dialog.setOwnerActivity(main.this);
										warning_dialog.getWindow().setBackgroundDrawableResource(
												Funcs.BorderResId);
										warning_dialog.show();
									}
									// Schedules the one-time alarm after the mail attempt, whether
									// or not a mail app was found.
									setOneTimeAlarm();
								}
							}
						});

						send_entry_dialog.getWindow().setBackgroundDrawableResource(
								Funcs.BorderResId);
						send_entry_dialog.show();
					}
				}
			});

			// Dialog backgrounds follow the theme border chosen in onCreate.
			contextDialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
			contextDialog.show();

			// Returning false does not consume the long press, so a click can still be delivered.
			// isLongClicked is what keeps that click from opening the entry.
			return false;
		}

	};

	/**
	 * Opens the entry viewer unless the long-press menu is active. The loading overlay shown here
	 * is hidden again in onResume.
	 */
	AdapterView.OnItemClickListener recordClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			if (!isLongClicked) {

				PositionEditing = position;

				LLoading.setVisibility(LinearLayout.VISIBLE);
				ShowRecordIntent(position);
			}
		}
	};

	/**
	 * Shows the next arrow only if an entry exists after 23:59:59 of the given day, and the
	 * previous arrow only if one exists before 00:00:00 of it. A returned time of 0 is treated as
	 * none. dba must already be open; ShowList calls this before closing it.
	 */
	private void CheckLeftRightCallendarArrow(Calendar calendar) {

		Calendar c = Calendar.getInstance();
		c.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
		if (dba.GetTimeOfNextRight(c.getTimeInMillis()) == 0) {
			((ImageView) findViewById(R.id.nextDay)).setVisibility(View.INVISIBLE);
		} else {
			((ImageView) findViewById(R.id.nextDay)).setVisibility(View.VISIBLE);
		}

		c.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		if (dba.GetTimeOfNextLeft(c.getTimeInMillis()) == 0) {
			((ImageView) findViewById(R.id.previousDay)).setVisibility(View.INVISIBLE);
		} else {
			((ImageView) findViewById(R.id.previousDay)).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Binds every view of the current layout, attaches listeners, restores the period from
	 * preferences, applies mode visibility and button styles, and seeds the sample entries. It
	 * runs from onCreate, from onConfigurationChanged after a new setContentView, and from
	 * onResume when Funcs.makeUpdateActivity is set.
	 */
	private void MakeIntent() {

		Orientation = getResources().getConfiguration().orientation;

		editTextSerch = (EditText) findViewById(R.id.editTextSerch);

		// The keyboard's search action hides the keyboard and reloads the list using the typed
		// text.
		editTextSerch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (editTextSerch.isFocused()) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(editTextSerch.getWindowToken(), 0);
					}

					ShowList();
					handled = true;
				}
				return handled;
			}
		});

		Calendar c = Calendar.getInstance();

		totlaRecords = (TextView) findViewById(R.id.textViewTotalRecords);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		SearchTableRow = (LinearLayout) findViewById(R.id.SearchTableRow);
		SearchTableRow.setVisibility(LinearLayout.GONE);

		// Only a complete stored start date is used. Without one, the start is day 1 of the
		// current month one year back: on day 15 of month M in year Y it becomes day 1 of month M
		// in year Y-1.
		if (settings.contains("PERIOD_START_YEAR") && settings.contains("PERIOD_START_MONTH")
				&& settings.contains("PERIOD_START_DAY")) {

			cyear = settings.getInt("PERIOD_START_YEAR", c.get(Calendar.YEAR));
			cmonth = settings.getInt("PERIOD_START_MONTH", Calendar.JANUARY);
			cday = settings.getInt("PERIOD_START_DAY", 1);
		} else {
			cyear = c.get(Calendar.YEAR) - 1;
			cmonth = c.get(Calendar.MONTH);
			if (cmonth == -1) {
				cmonth = Calendar.DECEMBER;
				cyear -= 1;
			}
			cday = 1;
		}

		// Without a complete stored end date, the end is today.
		if (settings.contains("PERIOD_END_YEAR") && settings.contains("PERIOD_END_MONTH")
				&& settings.contains("PERIOD_END_DAY")) {
			cyear2 = settings.getInt("PERIOD_END_YEAR", c.get(Calendar.YEAR));
			cmonth2 = settings.getInt("PERIOD_END_MONTH", Calendar.JANUARY);
			cday2 = settings.getInt("PERIOD_END_DAY", 1);
		} else {
			cyear2 = c.get(Calendar.YEAR);
			cmonth2 = c.get(Calendar.MONTH);
			cday2 = c.get(Calendar.DAY_OF_MONTH);
		}

		PreSettingsLayer = (LinearLayout) findViewById(R.id.LLpreSettings);
		LLCoverPreSettings = (LinearLayout) findViewById(R.id.LLCoverPreSettings);
		LLCoverPreSettings.setVisibility(LinearLayout.GONE);
		linearLayoutBottomMain = (LinearLayout) findViewById(R.id.linearLayoutBottomMain);
		linearLayoutBottomCalendar = (LinearLayout) findViewById(R.id.linearLayoutBottomCalendar);

		// Calendar mode shows a single day, so the start is set equal to the end day.
		if (Funcs.IsCalendarView) {
			linearLayoutBottomCalendar.setVisibility(LinearLayout.VISIBLE);
			linearLayoutBottomMain.setVisibility(LinearLayout.GONE);
			((TextView) findViewById(R.id.textViewStandard)).setVisibility(TextView.VISIBLE);
			((TextView) findViewById(R.id.textViewCalendar)).setVisibility(TextView.GONE);
			((TextView) findViewById(R.id.textViewSearch)).setVisibility(TextView.GONE);
			((LinearLayout) findViewById(R.id.LLSearchDoted)).setVisibility(LinearLayout.GONE);

			cday = cday2;
		    cmonth = cmonth2;
		    cyear = cyear2;
			
		} else {
			linearLayoutBottomCalendar.setVisibility(LinearLayout.GONE);
			linearLayoutBottomMain.setVisibility(LinearLayout.VISIBLE);
			((TextView) findViewById(R.id.textViewStandard)).setVisibility(TextView.GONE);
			((TextView) findViewById(R.id.textViewCalendar)).setVisibility(TextView.VISIBLE);
			((TextView) findViewById(R.id.textViewSearch)).setVisibility(TextView.VISIBLE);
			((LinearLayout) findViewById(R.id.LLSearchDoted)).setVisibility(LinearLayout.VISIBLE);
		}

		LLoading = (RelativeLayout) findViewById(R.id.LLoading);
		LLoading.setVisibility(RelativeLayout.GONE);

		FilterButton = (ImageButton) findViewById(R.id.FilterButton);
		LLEntriesNotFound = (LinearLayout) findViewById(R.id.LLEntriesNotFound);

		// A fresh id list is created. ShowList replaces it again on every reload.
		Entries = new ArrayList<Integer>();

		/* FIND LISTVIEW AND SET OnClickListener ON IT */
		lvRecords = (ListView) findViewById(R.id.listViewRecords);
		lvRecords.setOnItemClickListener(recordClickListener);
		lvRecords.setLongClickable(true);
		lvRecords.setOnItemLongClickListener(recordLongClickListener);

		// Hide-on-scroll is only wired in portrait on screens smaller than xlarge. BottomBar is
		// only looked up in this branch.
		if (Orientation == Configuration.ORIENTATION_PORTRAIT
				&& (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {

			BottomBarIsHidden = false;
			BottomBar = (LinearLayout) findViewById(R.id.BottomBar);

			lvRecords.setOnTouchListener(scrollTouchListener);
			lvRecords.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
				
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {

					// Once the list overflows the screen the flag is latched on. The listener
					// never turns it off again; ShowList and the delete paths do that.
					if (EnableHideBar == false) {
						if (totalItemCount > visibleItemCount) {
							EnableHideBar = true;
						} else {
							EnableHideBar = false;
						}
					}

				}
			});
		}

		// The temperature unit is copied into the shared Funcs flag for other code to read.
		if (MenuSettings.getBoolean("ShowDegreeInFahrenheits", false) == true) {
			Funcs.isFahrenheits = true;
		} else {
			Funcs.isFahrenheits = false;
		}

		// Writes a default of true once, so later reads find the key even before the user opens
		// the settings.
		if (MenuSettings.contains("CheckBoxMainListWithTime") == false) {
			MenuSettings.edit().putBoolean("CheckBoxMainListWithTime", true).commit();
		}

		((RelativeLayout) findViewById(R.id.MainLayout))
				.setBackgroundColor(Color
						.parseColor(Funcs.MainBackGroundColor));

		((LinearLayout) findViewById(R.id.LLoadingInside))
				.setBackgroundResource(Funcs.BorderResId);

		// Shows either the lock or the unlock menu item, depending on whether a passcode is set.
		if (Funcs.isNeededPassCode) {
			((TextView) findViewById(R.id.textViewLockApp)).setVisibility(TextView.GONE);
			((TextView) findViewById(R.id.textViewUnLockApp)).setVisibility(TextView.VISIBLE);
		} else {
			((TextView) findViewById(R.id.textViewLockApp)).setVisibility(TextView.VISIBLE);
			((TextView) findViewById(R.id.textViewUnLockApp)).setVisibility(TextView.GONE);
		}

		// The theme index is stored as a string. With the transparent-button option on, every
		// button uses the _tr background whatever the theme. Otherwise theme 0 uses the plain
		// background and any other theme uses _nd.
		int ThemeColorId = Integer.valueOf(MenuSettings.getString("ChangeTheme", "0"));
		if (MenuSettings.getBoolean("CheckBoxTransporantButton", false)) {
			((ImageButton) findViewById(R.id.IBAdd))
					.setBackgroundResource(R.drawable.main_button_states_tr);
			((ImageButton) findViewById(R.id.ButtonPreSettings))
					.setBackgroundResource(R.drawable.main_button_states_tr);
			((ImageButton) findViewById(R.id.FilterButton))
					.setBackgroundResource(R.drawable.main_button_states_tr);
			((ImageButton) findViewById(R.id.SyncButton))
					.setBackgroundResource(R.drawable.main_button_states_tr);
			((ImageButton) findViewById(R.id.ButtonSearch))
					.setBackgroundResource(R.drawable.main_button_states_tr);
			((ImageButton) findViewById(R.id.ButtonDropSearch))
					.setBackgroundResource(R.drawable.main_button_states_tr);
			((ImageButton) findViewById(R.id.CalendarButton))
					.setBackgroundResource(R.drawable.main_button_states_tr);
			((ImageButton) findViewById(R.id.SyncButtonCalendar))
					.setBackgroundResource(R.drawable.main_button_states_tr);
			// ButtonPreSettingsCalendar is only styled in landscape.
			if (Orientation == Configuration.ORIENTATION_LANDSCAPE) {
				((ImageButton) findViewById(R.id.ButtonPreSettingsCalendar))
						.setBackgroundResource(R.drawable.main_button_states_tr);
			}

		} else {
			if (ThemeColorId == 0) {
				((ImageButton) findViewById(R.id.IBAdd))
						.setBackgroundResource(R.drawable.main_button_states);
				((ImageButton) findViewById(R.id.ButtonPreSettings))
						.setBackgroundResource(R.drawable.main_button_states);
				((ImageButton) findViewById(R.id.FilterButton))
						.setBackgroundResource(R.drawable.main_button_states);
				((ImageButton) findViewById(R.id.SyncButton))
						.setBackgroundResource(R.drawable.main_button_states);
				((ImageButton) findViewById(R.id.ButtonSearch))
						.setBackgroundResource(R.drawable.main_button_states);
				((ImageButton) findViewById(R.id.ButtonDropSearch))
						.setBackgroundResource(R.drawable.main_button_states);
				((ImageButton) findViewById(R.id.CalendarButton))
						.setBackgroundResource(R.drawable.main_button_states);
				((ImageButton) findViewById(R.id.SyncButtonCalendar))
						.setBackgroundResource(R.drawable.main_button_states);
				if (Orientation == Configuration.ORIENTATION_LANDSCAPE) {
					((ImageButton) findViewById(R.id.ButtonPreSettingsCalendar))
							.setBackgroundResource(R.drawable.main_button_states);
				}
			} else {
				((ImageButton) findViewById(R.id.IBAdd))
						.setBackgroundResource(R.drawable.main_button_states_nd);
				((ImageButton) findViewById(R.id.ButtonPreSettings))
						.setBackgroundResource(R.drawable.main_button_states_nd);
				((ImageButton) findViewById(R.id.FilterButton))
						.setBackgroundResource(R.drawable.main_button_states_nd);
				((ImageButton) findViewById(R.id.SyncButton))
						.setBackgroundResource(R.drawable.main_button_states_nd);
				((ImageButton) findViewById(R.id.ButtonSearch))
						.setBackgroundResource(R.drawable.main_button_states_nd);
				((ImageButton) findViewById(R.id.ButtonDropSearch))
						.setBackgroundResource(R.drawable.main_button_states_nd);
				((ImageButton) findViewById(R.id.CalendarButton))
						.setBackgroundResource(R.drawable.main_button_states_nd);
				((ImageButton) findViewById(R.id.SyncButtonCalendar))
						.setBackgroundResource(R.drawable.main_button_states_nd);
				if (Orientation == Configuration.ORIENTATION_LANDSCAPE) {
					((ImageButton) findViewById(R.id.ButtonPreSettingsCalendar))
							.setBackgroundResource(R.drawable.main_button_states_nd);
				}
			}
		}

		// Runs last, after all views are bound.
		FirstTimeInsert();
	}

	/**
	 * position is a list position, as onItemClick passes it. The viewer gets the full id list plus
	 * that index.
	 */
	private void ShowRecordIntent(int position) {

		// Entries is an ArrayList<Integer>, so putExtra stores it as a Serializable extra. The
		// SHOW_ENTRY result is handled in onActivityResult.
		int mRecordID = Entries.get(PositionEditing);

		Intent intent = new Intent();
		intent.setClass(main.this, records_pager.class);
		intent.putExtra("records_ids", Entries);
		intent.putExtra("record_id", position);

		startActivityForResult(intent, Funcs.SHOW_ENTRY);

	}

	/**
	 * Opens the calendar dialog at the current end day and reloads for the day the user picks.
	 */
	public void CalendarClick(View view) {

		dba = new dbinterface(main.this);

		// The month here is zero-based, while the returned string is read as one-based: a return
		// of "Y-3-5" stores month index 2, day 5.
		String EventDate = cyear2 + "-" + cmonth2 + "-" + cday2;
		final calendar_dialog calendarDialog = new calendar_dialog(main.this, EventDate,
				Integer.valueOf(getResources().getString(R.string.calendar_type)), dba);
		calendarDialog.setOwnerActivity(main.this);
		calendarDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			public void onDismiss(DialogInterface dialog) {

				dba.close();
				String dialogRet = calendarDialog.return_;
				if (dialogRet != null) {

					String EditDate[] = dialogRet.split("-");

					// The picked day becomes both start and end, UseDateRange is switched on, and
					// the fields are then kept equal to the stored values.
					PrefEditor.putBoolean("UseDateRange", true);
					PrefEditor.putInt("PERIOD_START_YEAR", Integer.valueOf(EditDate[0]));
					PrefEditor.putInt("PERIOD_START_MONTH", Integer.valueOf(EditDate[1]) - 1);
					PrefEditor.putInt("PERIOD_START_DAY", Integer.valueOf(EditDate[2]));

					PrefEditor.putBoolean("UseDateRange", true);
					PrefEditor.putInt("PERIOD_END_YEAR", Integer.valueOf(EditDate[0]));
					PrefEditor.putInt("PERIOD_END_MONTH", Integer.valueOf(EditDate[1]) - 1);
					PrefEditor.putInt("PERIOD_END_DAY", Integer.valueOf(EditDate[2]));

					PrefEditor.commit();

					cyear2 = Integer.valueOf(EditDate[0]);
					cmonth2 = Integer.valueOf(EditDate[1]) - 1;
					cday2 = Integer.valueOf(EditDate[2]);

					cyear = cyear2;
					cmonth = cmonth2;
					cday = cday2;

					ShowList();
				}
			}
		});

		calendarDialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
		calendarDialog.show();

	}

	public void FilterClick(View view) {
		OpenFilter();
	}

	/**
	 * Inserts three sample entries once, each stamped with the current time and a fresh random
	 * UUID. The IsFirstLunch flag is written only after all three inserts.
	 */
	public void FirstTimeInsert() {
		if (!settings.contains(IsFirstLunch) && !settings.getBoolean(IsFirstLunch, false)) {
			Calendar c = Calendar.getInstance();
			Date date = new Date();
			date.setTime(c.getTimeInMillis());

			long timeval = date.getTime();

			dba = new dbinterface(main.this);

			dba.Records_insert(0, timeval, getResources().getString(R.string.FirstNoteTitle1),
					getResources().getString(R.string.FirstNoteMessage1),
					getResources().getString(R.string.FirstNoteCategory1),
					System.currentTimeMillis(), UUID.randomUUID().toString());

			dba.close();

			c = Calendar.getInstance();
			date = new Date();
			date.setTime(c.getTimeInMillis());

			timeval = date.getTime();

			dba = new dbinterface(main.this);

			dba.Records_insert(0, timeval, getResources().getString(R.string.FirstNoteTitle3),
					getResources().getString(R.string.FirstNoteMessage3),
					getResources().getString(R.string.FirstNoteCategory3),
					System.currentTimeMillis(), UUID.randomUUID().toString());

			dba.close();

			c = Calendar.getInstance();
			date = new Date();
			date.setTime(c.getTimeInMillis());

			timeval = date.getTime();

			dba = new dbinterface(main.this);

			dba.Records_insert(0, timeval, getResources().getString(R.string.FirstNoteTitle),
					getResources().getString(R.string.FirstNoteMessage),
					getResources().getString(R.string.FirstNoteCategory),
					System.currentTimeMillis(), UUID.randomUUID().toString());

			dba.close();

			PrefEditor.putBoolean(IsFirstLunch, true);
			PrefEditor.commit();
		}
	}

	/**
	 * Moves to the nearest earlier day that has entries, searching from 00:00:00 of the current
	 * start day. That day becomes both start and end, is stored, and the list is reloaded.
	 */
	public void GetNextLeftEntries(View view) {
		dba = new dbinterface(main.this);
		Calendar c = Calendar.getInstance();
		c.set(cyear, cmonth, cday, 0, 0, 0);

		// The previous arrow is hidden by CheckLeftRightCallendarArrow when this lookup finds
		// nothing, so a tap normally reaches here only when an earlier entry exists.
		long timeinmillis = dba.GetTimeOfNextLeft(c.getTimeInMillis());

		c.setTimeInMillis(timeinmillis);

		dba.close();

		cyear = c.get(Calendar.YEAR);
		cmonth = c.get(Calendar.MONTH);
		cday = c.get(Calendar.DAY_OF_MONTH);

		cyear2 = cyear;
		cmonth2 = cmonth;
		cday2 = cday;

		PrefEditor.putInt("PERIOD_START_YEAR", cyear);
		PrefEditor.putInt("PERIOD_START_MONTH", cmonth);
		PrefEditor.putInt("PERIOD_START_DAY", cday);

		PrefEditor.putInt("PERIOD_END_YEAR", cyear2);
		PrefEditor.putInt("PERIOD_END_MONTH", cmonth2);
		PrefEditor.putInt("PERIOD_END_DAY", cday2);
		PrefEditor.commit();

		ShowList();

	}

	/**
	 * Same as GetNextLeftEntries, but searches forward from 23:59:59 of the current day, so
	 * entries later on the same day are skipped.
	 */
	public void GetNextRightEntries(View view) {
		dba = new dbinterface(main.this);
		Calendar c = Calendar.getInstance();
		c.set(cyear, cmonth, cday, 23, 59, 59);
		long timeinmillis = dba.GetTimeOfNextRight(c.getTimeInMillis());
		c.setTimeInMillis(timeinmillis);
		dba.close();

		cyear = c.get(Calendar.YEAR);
		cmonth = c.get(Calendar.MONTH);
		cday = c.get(Calendar.DAY_OF_MONTH);

		cyear2 = cyear;
		cmonth2 = cmonth;
		cday2 = cday;

		PrefEditor.putInt("PERIOD_START_YEAR", cyear);
		PrefEditor.putInt("PERIOD_START_MONTH", cmonth);
		PrefEditor.putInt("PERIOD_START_DAY", cday);

		PrefEditor.putInt("PERIOD_END_YEAR", cyear2);
		PrefEditor.putInt("PERIOD_END_MONTH", cmonth2);
		PrefEditor.putInt("PERIOD_END_DAY", cday2);
		PrefEditor.commit();

		ShowList();

	}

	/**
	 * Tapping the cover closes the pre-settings panel.
	 */
	public void HidePreSettings(View view) {
		LLCoverPreSettings.setVisibility(LinearLayout.GONE);
	}

	/**
	 * Handles the items of the pre-settings panel, choosing by the id of the tapped view. Every
	 * branch closes the panel again.
	 */
	public void MenuActionClick(View view) {

		LLCoverPreSettings.setVisibility(LLCoverPreSettings.VISIBLE);

		if (view.getId() == R.id.textViewSearch) {

			// Entering search first shows the bottom bar again, then swaps the bottom buttons for
			// the search row.
			if(BottomBarIsHidden){
				BottomBarIsHidden = false;
				Funcs.ExpandView(BottomBar, 0);
			}
			
			LLCoverPreSettings.setVisibility(LinearLayout.GONE);
			((TextView) findViewById(R.id.textViewSearch)).setVisibility(TextView.GONE);
			((LinearLayout) findViewById(R.id.LLSearchDoted)).setVisibility(LinearLayout.GONE);
			Funcs.CollapseView(linearLayoutBottomMain, 5);
			Funcs.ExpandView(SearchTableRow, 5);

		} else if (view.getId() == R.id.textViewStandard) {

			LLCoverPreSettings.setVisibility(LinearLayout.GONE);
			// Standard mode resets the range to its default and switches UseDateRange off.
			// ShowList then ignores the dates, but they stay stored. The category and tag filters
			// are kept.
			Funcs.IsCalendarView = false;
			((TextView) findViewById(R.id.textViewStandard)).setVisibility(TextView.GONE);
			((TextView) findViewById(R.id.textViewCalendar)).setVisibility(TextView.VISIBLE);
			((TextView) findViewById(R.id.textViewSearch)).setVisibility(TextView.VISIBLE);
			((LinearLayout) findViewById(R.id.LLSearchDoted)).setVisibility(LinearLayout.VISIBLE);
			Funcs.CollapseView(linearLayoutBottomCalendar, 5);
			Funcs.ExpandView(linearLayoutBottomMain, 5);

			Calendar c2 = Calendar.getInstance();
			cyear = c2.get(Calendar.YEAR) - 1;
			cmonth = c2.get(Calendar.MONTH);

			if (cmonth == -1) {
				cmonth = Calendar.DECEMBER;
				cyear -= 1;
			}

			cday = 1;
			PrefEditor.putInt("PERIOD_START_YEAR", cyear);
			PrefEditor.putInt("PERIOD_START_MONTH", cmonth);
			PrefEditor.putInt("PERIOD_START_DAY", cday);

			cyear2 = c2.get(Calendar.YEAR);
			cmonth2 = c2.get(Calendar.MONTH);
			cday2 = c2.get(Calendar.DAY_OF_MONTH);

			PrefEditor.putInt("PERIOD_END_YEAR", cyear2);
			PrefEditor.putInt("PERIOD_END_MONTH", cmonth2);
			PrefEditor.putInt("PERIOD_END_DAY", cday2);

			PrefEditor.putBoolean("UseDateRange", false);
			PrefEditor.putBoolean("IsCalendarView", false);
			PrefEditor.commit();
			ShowList();

		} else if (view.getId() == R.id.textViewCalendar) {

			// Calendar mode jumps to the day of the latest entry, or to today if there are none.
			// It clears the search text and the category and tag filters, and sets UseDateRange so
			// that only that day is listed.
			Funcs.IsCalendarView = true;
			LLCoverPreSettings.setVisibility(LinearLayout.GONE);

			((TextView) findViewById(R.id.textViewStandard)).setVisibility(TextView.VISIBLE);
			((TextView) findViewById(R.id.textViewCalendar)).setVisibility(TextView.GONE);
			((TextView) findViewById(R.id.textViewSearch)).setVisibility(TextView.GONE);
			((LinearLayout) findViewById(R.id.LLSearchDoted)).setVisibility(LinearLayout.GONE);
			Funcs.CollapseView(linearLayoutBottomMain, 5);
			Funcs.ExpandView(linearLayoutBottomCalendar, 5);
			editTextSerch.setText("");

			Calendar c = Calendar.getInstance();
			dba = new dbinterface(main.this);
			if (dba.GetTimeOfLastRecord() > 0) {
				c.setTimeInMillis(dba.GetTimeOfLastRecord());
			}

			cyear = c.get(Calendar.YEAR);
			cmonth = c.get(Calendar.MONTH);
			cday = c.get(Calendar.DAY_OF_MONTH);
			cyear2 = cyear;
			cmonth2 = cmonth;
			cday2 = cday;
			dba.close();

			PrefEditor.putInt("PERIOD_START_YEAR", cyear);
			PrefEditor.putInt("PERIOD_START_MONTH", cmonth);
			PrefEditor.putInt("PERIOD_START_DAY", cday);

			PrefEditor.putInt("PERIOD_END_YEAR", cyear);
			PrefEditor.putInt("PERIOD_END_MONTH", cmonth);
			PrefEditor.putInt("PERIOD_END_DAY", cday);

			PrefEditor.putString("ShownCategory", "");
			PrefEditor.putString("ShownTags", "");

			PrefEditor.putBoolean("UseDateRange", true);
			PrefEditor.putBoolean("IsCalendarView", true);

			PrefEditor.commit();

			ShowList();

		} else if (view.getId() == R.id.textViewSettings) {
			LLCoverPreSettings.setVisibility(LinearLayout.GONE);
			startActivity(new Intent(this, Preferences.class));

		} else if (view.getId() == R.id.textViewLockApp) {
			LLCoverPreSettings.setVisibility(LinearLayout.GONE);

			// Request code 50 is matched in onActivityResult to refresh the lock and unlock items.
			Intent intentsetpassword = new Intent(main.this, setpassword.class);
			startActivityForResult(intentsetpassword, 50);

		} else if (view.getId() == R.id.textViewUnLockApp) {
			LLCoverPreSettings.setVisibility(LinearLayout.GONE);

			final yes_no_dialog unlockDialog = new yes_no_dialog(main.this,
					getResources().getString(R.string.UnlockApp),
					getResources().getString(R.string.Sure), R.drawable.unlock_title);
			unlockDialog.setOwnerActivity(main.this);
			unlockDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				public void onDismiss(DialogInterface dialog) {

					if (unlockDialog.isApply) {

						// Removes the password and the secret question and answer. The menu items
						// are only swapped if the commit succeeds, but the Funcs passcode state is
						// cleared either way.
						PrefEditor.remove("PasswdText");
						PrefEditor.remove("SecretQuestion");
						PrefEditor.remove("SecretAnswer");

						if (PrefEditor.commit()) {
							((TextView) findViewById(R.id.textViewLockApp))
									.setVisibility(TextView.VISIBLE);
							((TextView) findViewById(R.id.textViewUnLockApp))
									.setVisibility(TextView.GONE);
						}

						Funcs.mTimer = null;
						Funcs.isNeededPassCode = false;
					}
				}
			});

			unlockDialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
			unlockDialog.show();
		}
	}

	public void OpenFilter() {
		Intent intentFilter = new Intent();
		intentFilter.setClass(main.this, FilterSettings.class);
		startActivityForResult(intentFilter, FILTER_SETTINGS);
	}

	/**
	 * Toggles the pre-settings panel. Opening it applies the theme border and expands the panel.
	 */
	public void PreSettingsShow(View view) {

		if (LLCoverPreSettings.getVisibility() == LinearLayout.GONE) {

			LLCoverPreSettings.setVisibility(LinearLayout.VISIBLE);
			PreSettingsLayer.setBackgroundResource(Funcs.BorderResId);
			Funcs.ExpandView(PreSettingsLayer, 1);
		} else {
			LLCoverPreSettings.setVisibility(LinearLayout.GONE);
		}
	}

	/**
	 * Central reload. It refreshes the filter icon, builds the time bounds, queries matching ids
	 * and the total count, updates the header or the counter label, rebuilds the adapter and
	 * toggles the empty-state panel.
	 */
	public void ShowList() {

		if(BottomBarIsHidden){
			BottomBarIsHidden = false;
			Funcs.ExpandView(BottomBar, 0);
		}
		
		// The full filter icon is shown when any filter is active: a category, search text, tags,
		// or the date range.
		if (settings.getString("ShownCategory", "").length() > 0
				|| editTextSerch.getText().length() > 0
				|| settings.getString("ShownTags", "").length() > 0
				|| settings.getBoolean("UseDateRange", false)) {
			FilterButton.setImageResource(R.drawable.filter_full);
		} else {
			FilterButton.setImageResource(R.drawable.filter);
		}

		Calendar c = Calendar.getInstance();
		// The start bound is 00:00:00.000 of the start day and the end bound is 23:59:59.999 of the
		// end day, so both days are included whole.
		c.set(Calendar.YEAR, cyear);
		c.set(Calendar.MONTH, cmonth);
		c.set(Calendar.DAY_OF_MONTH, cday);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		long startTimeValue = c.getTime().getTime();

		c = Calendar.getInstance();
		c.set(Calendar.YEAR, cyear2);
		c.set(Calendar.MONTH, cmonth2);
		c.set(Calendar.DAY_OF_MONTH, cday2);
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);

		long endTimeValue = c.getTime().getTime();

		Entries.clear();
		// The new list is a different object from the one the old adapter was built on, so the old
		// adapter is disposed and a new one is created further down.
		Entries = new ArrayList<Integer>();

		if (DCadapter != null) {
			DCadapter.Dispose();
			DCadapter = null;
		}

		EnableHideBar = false;
		
		dba = new dbinterface(main.this);
		record_collection rc = new record_collection(dba);
		// With UseDateRange the bounds computed above limit the query. Without it, entries of any
		// date are returned.
		if (settings.getBoolean("UseDateRange", false)) {

			Entries.addAll(rc.GetRecordsArray(startTimeValue, endTimeValue, settings.getString(
					"ShownCategory", ""), editTextSerch.getText().toString(),
					settings.getString("ShownTags", "")));

		} else {

			Entries.addAll(rc.GetRecordsArray(settings.getString("ShownCategory", ""), editTextSerch
					.getText().toString(), settings.getString("ShownTags", "")));
		}

		SelectedParamsRecordsCount = Entries.size();
		// The total ignores all filters. Example: 7 matches out of 120 entries show as "<label>:
		// 7/120", uppercased.
		recordCollTotalRecordCount = rc.GetTotalRecordCount();

		// In calendar mode the header shows the selected day. Low-density screens get the short
		// month name. dba is still open here, which CheckLeftRightCallendarArrow needs.
		if (Funcs.IsCalendarView) {
			Calendar c2 = Calendar.getInstance();
			c2.set(cyear2, cmonth2, cday2);
			CheckLeftRightCallendarArrow(c2);
			
			if(Funcs.DENSITY == DisplayMetrics.DENSITY_LOW){
				((TextView) findViewById(R.id.textViewSelectedDay)).setText((cday2 + " "
						+ monthShort[cmonth2] + " " + String.valueOf(cyear2)).toUpperCase());	
			}else{
				((TextView) findViewById(R.id.textViewSelectedDay)).setText((cday2 + " "
						+ monthFull[cmonth2] + " " + String.valueOf(cyear2)).toUpperCase());
			}
			
		} else {
			totlaRecords.setText((getResources().getString(R.string.totalEntries) + ": "
					+ String.valueOf(SelectedParamsRecordsCount) + "/" + recordCollTotalRecordCount)
					.toUpperCase());
		}

		dba.close();

		// DCadapter was set to null above, so a new adapter is always built on the fresh Entries
		// list.
		if (DCadapter == null) {
			DCadapter = new DiaryCursorAdapter(this, R.layout.records_list_view, Entries,
					dayOfWeekShort, dayOfWeek, monthShort, monthFull, MenuSettings);
			lvRecords.setAdapter(DCadapter);
		}

		DCadapter.notifyDataSetChanged();
		// The check-filter hint appears only when the database has entries and the filters hide
		// all of them. Its text depends on the mode and the orientation.
		if (SelectedParamsRecordsCount == 0) {
			LLEntriesNotFound.setVisibility(LinearLayout.VISIBLE);
			LLEntriesNotFound.setBackgroundResource(Funcs.BorderResId);

			TextView mTV = (TextView) findViewById(R.id.textCheckFilterSettings);
			if (recordCollTotalRecordCount > 0) {
				mTV.setVisibility(TextView.VISIBLE);
				if (Funcs.IsCalendarView) {
					mTV.setText(getResources().getString(R.string.CheckFilterSettingsCalendar));
				} else {
					if (Orientation == Configuration.ORIENTATION_PORTRAIT) {
						mTV.setText(getResources().getString(R.string.CheckFilterSettings));
					} else {
						mTV.setText(getResources().getString(R.string.CheckFilterSettingsLand));
					}
				}
			} else {
				mTV.setVisibility(TextView.GONE);
			}
		} else {
			LLEntriesNotFound.setVisibility(LinearLayout.GONE);
		}
	}

	/**
	 * Starts an upload when a login and password are stored and no sync is running. Without
	 * credentials it opens the sign-in screen instead.
	 */
	public void SyncClick(View view) {

		if (settings.getString("PD_SignInLogin", "").length() > 0
				&& settings.getString("PD_SignInPasswd", "").length() > 0) {

			if (!Funcs.isSyncing) {

				mSyncThreat = new uploadentries(settings.getString("PD_SignInLogin", ""),
						settings.getString("PD_SignInPasswd", ""), this, true, progressBar);
				mSyncThreat.execute();

			}
		} else {
			Intent intentSignIn = new Intent();
			intentSignIn.setClass(main.this, sign_in.class);
			startActivity(intentSignIn);
		}
	}

	/**
	 * Like SyncClick, but does nothing when no credentials are stored.
	 */
	public void UploadEntriesToServer(View view) {
		if (settings.getString("PD_SignInLogin", "").length() > 0
				&& settings.getString("PD_SignInPasswd", "").length() > 0) {
			if (!Funcs.isSyncing) {
				mSyncThreat = new uploadentries(settings.getString("PD_SignInLogin", ""),
						settings.getString("PD_SignInPasswd", ""), this, true, progressBar);
				mSyncThreat.execute();
			}
		}
	}

	/**
	 * The NEW_ENTRY result reloads the list in onActivityResult.
	 */
	public void buttonAddOnClick(View view) {
		Intent intentAdd = new Intent();
		intentAdd.setClass(main.this, newrecord.class);
		startActivityForResult(intentAdd, Funcs.NEW_ENTRY);
	}

	public void clickToBuyFullVersion(View v) {

		// Opens the store page whose id comes from Funcs.buyURL.
		Uri uri = Uri.parse("market://details?id=" + Funcs.buyURL);
		Intent BuyFullVersion = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(BuyFullVersion);
	}

	/**
	 * Routes results by request code. Small edits patch single adapter rows; other changes reload
	 * through ShowList.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		Calendar c = Calendar.getInstance();

		if (requestCode == Funcs.UPDATE_ENTRY) {
			if (resultCode == Funcs.RESULT_EDIT_OK) {

				// Clearing the row at PositionEditing makes the adapter rebuild that row, without
				// querying the database again.
				DCadapter.clearRecord(PositionEditing);
				DCadapter.notifyDataSetChanged();

			} else if (resultCode == Funcs.RESULT_OK_MAKE_UPDATE) {
				ShowList();
			}
		} else if (requestCode == Funcs.NEW_ENTRY) {
			if (resultCode == Funcs.RESULT_EDIT_OK) {

				// The period is read back from preferences before reloading. The defaults used
				// when a key is missing are this year, January and day 1.
				cyear = settings.getInt("PERIOD_START_YEAR", c.get(Calendar.YEAR));
				cmonth = settings.getInt("PERIOD_START_MONTH", Calendar.JANUARY);
				cday = settings.getInt("PERIOD_START_DAY", 1);

				cyear2 = settings.getInt("PERIOD_END_YEAR", c.get(Calendar.YEAR));
				cmonth2 = settings.getInt("PERIOD_END_MONTH", Calendar.JANUARY);
				cday2 = settings.getInt("PERIOD_END_DAY", 1);

				ShowList();
			}
		} else if (requestCode == Funcs.SHOW_ENTRY) {
			if (resultCode == Funcs.RESULT_DELETED_OK) {

				// The deleted entry's list position comes back in the UpdatedPosition extra, with
				// 0 as the default. Counters and the bar are then handled as in the long-press
				// delete.
				int id = intent.getIntExtra(main.UpdatedPosition, 0);
				DCadapter.removeRecord(id);
				DCadapter.notifyDataSetChanged();
				if (!Funcs.IsCalendarView) {
					SelectedParamsRecordsCount--;
					recordCollTotalRecordCount--;
					totlaRecords.setText((getResources().getString(R.string.totalEntries) + ": "
							+ String.valueOf(SelectedParamsRecordsCount) + "/"
							+ recordCollTotalRecordCount).toUpperCase());
				}
				
				if(BottomBarIsHidden){
					BottomBarIsHidden = false;
					Funcs.ExpandView(BottomBar, 0);
					EnableHideBar = false;
				}

			} else if (resultCode == Funcs.RESULT_EDIT_OK) {

				// With an intent, only the changed row is refreshed and the list scrolls to it.
				// Without one, the whole list is reloaded.
				if (intent != null) {
					int id = intent.getIntExtra(main.UpdatedPosition, 0);
					DCadapter.clearRecord(id);
					DCadapter.notifyDataSetChanged();

					lvRecords.setSelection(id);
				} else {
					ShowList();
				}
			} else if (resultCode == Funcs.RESULT_OK_MAKE_UPDATE) {
				ShowList();
			}
		} else if (requestCode == FILTER_SETTINGS) {

			// This reload also runs when the filter screen is left with Back.
			if (resultCode == RESULT_CANCELED) {

				// The same defaults as in MakeIntent apply when the stored period is incomplete.
				if (settings.contains("PERIOD_START_YEAR")
						&& settings.contains("PERIOD_START_MONTH")
						&& settings.contains("PERIOD_START_DAY")) {

					cyear = settings.getInt("PERIOD_START_YEAR", c.get(Calendar.YEAR));
					cmonth = settings.getInt("PERIOD_START_MONTH", Calendar.JANUARY);
					cday = settings.getInt("PERIOD_START_DAY", 1);
				} else {
					cyear = c.get(Calendar.YEAR) - 1;
					cmonth = c.get(Calendar.MONTH);
					if (cmonth == -1) {
						cmonth = Calendar.DECEMBER;
						cyear -= 1;
					}

					cday = 1;
				}

				if (settings.contains("PERIOD_END_YEAR") && settings.contains("PERIOD_END_MONTH")
						&& settings.contains("PERIOD_END_DAY")) {
					cyear2 = settings.getInt("PERIOD_END_YEAR", c.get(Calendar.YEAR));
					cmonth2 = settings.getInt("PERIOD_END_MONTH", Calendar.JANUARY);
					cday2 = settings.getInt("PERIOD_END_DAY", 1);
				} else {
					cyear2 = c.get(Calendar.YEAR);
					cmonth2 = c.get(Calendar.MONTH);
					cday2 = c.get(Calendar.DAY_OF_MONTH);
				}

				ShowList();

			}
		} else if (requestCode == 50) {
			// Refreshes the lock and unlock items after the set-password screen returns.
			if (Funcs.isNeededPassCode) {
				((TextView) findViewById(R.id.textViewLockApp)).setVisibility(TextView.GONE);
				((TextView) findViewById(R.id.textViewUnLockApp)).setVisibility(TextView.VISIBLE);
			} else {
				((TextView) findViewById(R.id.textViewLockApp)).setVisibility(TextView.VISIBLE);
				((TextView) findViewById(R.id.textViewUnLockApp)).setVisibility(TextView.GONE);
			}
		}
	}

	/**
	 * Closing search clears the text and reloads, so the full list comes back. The keyboard is
	 * only hidden when the field has focus.
	 */
	public void onClickButtonDropSearch(View view) {
		if (editTextSerch.isFocused()) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editTextSerch.getWindowToken(), 0);
		}
		Funcs.CollapseView(SearchTableRow, 5);
		Funcs.ExpandView(linearLayoutBottomMain, 5);
		((TextView) findViewById(R.id.textViewSearch)).setVisibility(TextView.VISIBLE);
		((LinearLayout) findViewById(R.id.LLSearchDoted)).setVisibility(LinearLayout.VISIBLE);
		editTextSerch.setText("");
		ShowList();
	}

	public void onClickButtonSearch(View view) {

		if (editTextSerch.isFocused()) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editTextSerch.getWindowToken(), 0);
		}
		ShowList();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The layout is inflated again for the new orientation, so MakeIntent must rebind every
		// view before ShowList uses them. The progress bar is new as well, so its visibility is
		// restored from Funcs.isSyncing.
		Orientation = newConfig.orientation;
		setContentView(R.layout.main);

		MakeIntent();
		ShowList();

		if (Funcs.isSyncing) {
			progressBar.setVisibility(ProgressBar.VISIBLE);
		} else {
			progressBar.setVisibility(ProgressBar.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, which is why it runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		/* CREATE DIRS */
		File dir = new File(appDirectory);
		if (!dir.exists())
			dir.mkdir();

		dir = new File(mediaDirectory);
		if (!dir.exists())
			dir.mkdir();

		tmpdir_ = new File(tempDirectory);
		if (!tmpdir_.exists())
			tmpdir_.mkdir();

		exportdir_ = new File(exportDirectory);
		if (!exportdir_.exists())
			exportdir_.mkdir();

		// Clears attachment copies left behind by earlier mails.
		if (exportdir_.exists()) {
			String[] children = exportdir_.list();
			for (int i = 0; i < children.length; i++) {
				new File(exportdir_, children[i]).delete();
			}
		}

		/* FIND DENSITY */
		Funcs.DENSITY = getResources().getDisplayMetrics().densityDpi;

		themeColors = getResources().getStringArray(R.array.ThemesColorValues);

		settings = getSharedPreferences("PRIVATEDIARYCONST", Context.MODE_PRIVATE);
		PrefEditor = settings.edit();

		// Restores the last mode before MakeIntent applies its layout.
		Funcs.IsCalendarView = settings.getBoolean("IsCalendarView", false);
		
		// Counts launches up to 4. A stored 3 becomes 4; a stored 4 stays 4.
		ThisCountLunch = settings.getInt(CountLunch, 0);
		if (ThisCountLunch <= 3) {
			ThisCountLunch += 1;
			PrefEditor.putInt(CountLunch, ThisCountLunch);
			PrefEditor.commit();
		}

		// Each one-time step stores the helper's return value as its flag, so a step that returns
		// false runs again on the next launch.
		if (!settings.getBoolean("isUpdateOldEntries", false)) {
			dba = new dbinterface(main.this);
			PrefEditor.putBoolean("isUpdateOldEntries", Funcs.makeUpdateOldEntries(dba));
			PrefEditor.commit();
			dba.close();
		}

		if (!settings.getBoolean("isDefaultCategoriesInsert", false)) {
			dba = new dbinterface(main.this);
			String temp[] = getResources().getStringArray(R.array.Category);
			PrefEditor.putBoolean("isDefaultCategoriesInsert",
					Funcs.makeInsertCategories(dba, temp));
			PrefEditor.commit();
			dba.close();
		}

		if (!settings.getBoolean("isUpdateOldSmiles", false)) {
			dba = new dbinterface(main.this);
			PrefEditor.putBoolean("isUpdateOldSmiles", Funcs.makeUpdateOldSmiles(dba));
			PrefEditor.commit();
			dba.close();
		}

		// When no reminder time is stored, 20:10 is saved and a reminder is scheduled.
		if (!settings.contains("NotifyTimeHours") || !settings.contains("NotifyTimeMinutes")) {

			Calendar c = Calendar.getInstance();
			Date date = new Date();
			date.setTime(c.getTimeInMillis());
			date.setHours(20);
			date.setMinutes(10);
			date.setSeconds(0);
			PrefEditor.putInt("NotifyTimeHours", date.getHours());
			PrefEditor.putInt("NotifyTimeMinutes", date.getMinutes());
			PrefEditor.commit();
			// The first reminder fires one day after today's 20:10. The date is moved to 20:10:00,
			// then a day is added.
			Funcs.SetNotification(main.this,
					getResources().getString(R.string.NotifyMessage),
					date.getTime() + DateUtils.DAY_IN_MILLIS);

		}
		
		MenuSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// The theme index picks the background colour and the border drawable. Values 0 to 14 are
		// mapped; any other value leaves Funcs.BorderResId unchanged.
		int ChosenStyle = Integer.valueOf(MenuSettings.getString("ChangeTheme", "0"));

		Funcs.MainBackGroundColor = themeColors[ChosenStyle];

		switch (ChosenStyle) {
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
		
		// A stored password turns the passcode requirement on. On Honeycomb and later, FLAG_SECURE
		// then blocks screenshots and hides the window content in the recent-apps view.
		if(settings.contains("PasswdText")){
			Funcs.isNeededPassCode = true;
		}
		
		if(Funcs.isNeededPassCode){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
						WindowManager.LayoutParams.FLAG_SECURE);
			}
		}
		
		// Makes sure the category filter key exists, holding an empty string.
		if (!settings.contains("ShownCategory")) {
			PrefEditor.putString("ShownCategory", "");
			PrefEditor.commit();
		}
		
		monthShort = getResources().getStringArray(R.array.MonthShort);
		monthFull = getResources().getStringArray(R.array.Month);
		dayOfWeekShort = getResources().getStringArray(R.array.DayOfWeekArrayShort);
		dayOfWeek = getResources().getStringArray(R.array.DayOfWeekArray);

		// The layout is set after the theme values and the name arrays are ready, and before
		// MakeIntent looks up views.
		setContentView(R.layout.main);

		Entries = new ArrayList<Integer>();
		MakeIntent();
		ShowList();
										
		// The screen has just been built, so a pending rebuild request is dropped.
		Funcs.makeUpdateActivity = false;

		if (MenuSettings.getBoolean("CheckBoxAutoSyncOpening", false) == true) {

			// Wi-Fi is only checked when the Wi-Fi-only option is on. A CONNECTING state also
			// counts as Wi-Fi.
			Boolean isWifi = true;
			if (MenuSettings.getBoolean("CheckBoxAutoSyncWifiUsing", false)) {
				ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo.State state = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				isWifi = state == NetworkInfo.State.CONNECTED
						|| state == NetworkInfo.State.CONNECTING;
			}
			if (isWifi) {
				if (settings.getString("PD_SignInLogin", "").length() > 0
						&& settings.getString("PD_SignInPasswd", "").length() > 0) {

					if (!Funcs.isSyncing) {

						mSyncThreat = new uploadentries(settings.getString("PD_SignInLogin", ""),
								settings.getString("PD_SignInPasswd", ""), this, true, progressBar);
						mSyncThreat.execute();
					}
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releases the adapter and the id list, then flags any running upload so it knows the
		// activity is destroyed.
		if (DCadapter != null) {
			DCadapter.Dispose();
			DCadapter.clear();
			DCadapter = null;
		}
		if (Entries != null) {
			Entries.clear();
			Entries = null;
		}

		if (mSyncThreat != null) {
			mSyncThreat.SetAppIsDestoryed(true);
		}

		Log.e(TAG, "onDestroy");

		if (DoBackUp) {
			if (MenuSettings.getBoolean("CheckBoxAutoBackUp", false)) {
				// The backup task gets its own dbinterface instance.
				new DataBackup(main.this, new dbinterface(main.this)).execute();
			}

			if (MenuSettings.getBoolean("CheckBoxAutoSyncClosing", false) == true) {

				Boolean isWifi = true;
				if (MenuSettings.getBoolean("CheckBoxAutoSyncWifiUsing", false)) {
					ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					NetworkInfo.State state = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
					isWifi = state == NetworkInfo.State.CONNECTED
							|| state == NetworkInfo.State.CONNECTING;
				}
				if (isWifi) {
					if (settings.getString("PD_SignInLogin", "").length() > 0
							&& settings.getString("PD_SignInPasswd", "").length() > 0) {
						if (!Funcs.isSyncing) {
							// The closing sync passes false and no progress bar, since this
							// activity's views are going away.
							mSyncThreat = new uploadentries(settings.getString("PD_SignInLogin",
									""), settings.getString("PD_SignInPasswd", ""), this, false,
									null);
							mSyncThreat.execute();
						}
					}
				}
			}

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the search row (clearing the text and reloading), then the open panel.
		// Only when neither is showing does it fall through to the default behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (SearchTableRow.getVisibility() == LinearLayout.VISIBLE) {
				Funcs.CollapseView(SearchTableRow, 5);
				Funcs.ExpandView(linearLayoutBottomMain, 5);
				editTextSerch.setText("");
				ShowList();
				return true;
			} else if (LLCoverPreSettings.getVisibility() == LinearLayout.VISIBLE) {
				LLCoverPreSettings.setVisibility(LinearLayout.GONE);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.AddRecord:
			Intent intent = new Intent();
			intent.setClass(main.this, newrecord.class);
			startActivityForResult(intent, Funcs.NEW_ENTRY);
			break;
		case R.id.Settings:
			startActivity(new Intent(getBaseContext(), Preferences.class));
			break;
		case R.id.Exit:
			finish();
			break;
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Paired with PassLockerOnResume in onResume.
		Funcs.PassLockerOnPause();

		Log.e(TAG, "onPause");
	}

	@Override
	public void onResume() {
		super.onResume();

		Funcs.PassLockerOnResume(main.this);
		
		// Closes the panel and hides the loading overlay shown by a row tap. The progress bar is
		// synced with Funcs.isSyncing.
		if (LLCoverPreSettings.getVisibility() == LinearLayout.VISIBLE) {
			LLCoverPreSettings.setVisibility(LinearLayout.GONE);
		}
		LLoading.setVisibility(RelativeLayout.GONE);
		if (Funcs.isSyncing) {
			progressBar.setVisibility(ProgressBar.VISIBLE);
		} else {
			progressBar.setVisibility(ProgressBar.GONE);
		}

		// Another screen can set this flag to ask for a full rebuild. It is cleared before
		// rebuilding so the rebuild runs only once.
		if (Funcs.makeUpdateActivity) {
			Funcs.makeUpdateActivity = false;
			MakeIntent();
			ShowList();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		Log.e(TAG, "onStop");
	}

	public void setOneTimeAlarm() {

		Intent intent = new Intent(this, timealarm.class);
		// Request code 0 with the same intent gives the same PendingIntent each time, so a new
		// call replaces the alarm set earlier.
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

		Date date = new Date();
		// Fires 15 minutes from now: a call at 10:00 triggers at 10:15. RTC_WAKEUP wakes the
		// device if it is asleep.
		long triggerTime = date.getTime() + 15 * DateUtils.MINUTE_IN_MILLIS;
		am.set(AlarmManager.RTC_WAKEUP, triggerTime, sender);
	}

}
