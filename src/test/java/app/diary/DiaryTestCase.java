package app.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.diary.db.dbinterface;
import app.diary.db.record_;
import app.diary.host.Start;
import app.diary.host.DropboxService;
import app.diary.host.SyncService;
import app.diary.host.WeatherService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Starts the app as a user would, on a fresh install, and reads what its screens show. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public abstract class DiaryTestCase {

	/** The outside services' stand-ins, started before any test so that the app's settings point at them. */
	protected static final SyncService syncService;
	protected static final WeatherService weatherService;
	protected static final DropboxService dropboxService;

	static {
		try {
			Start.startServices();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		syncService = Start.sync;
		weatherService = Start.weather;
		dropboxService = Start.dropbox;
	}

	@Before
	public void freshInstall() throws Exception {
		// Funcs keeps the app's state in statics, which outlive one test in the same class loader.
		Funcs.IsCalendarView = false;
		Funcs.isNeededPassCode = false;
		Funcs.DoNotNeedLockScreenTemp = false;
		Funcs.makeUpdateActivity = false;
		Funcs.isSyncing = false;
		Funcs.isFahrenheits = false;
		Funcs.mTimer = null;
		Funcs.NewDrawImageFileName = "";
		Start.grantRequestedPermissions(RuntimeEnvironment.getApplication());
		// main keeps its folders' paths from the first test's storage; on a device both are one.
		File storage = new File(main.appDirectory).getParentFile();
		deleteTree(storage);
		storage.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
	}

	protected static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	protected static main startMain() {
		return launchMain().get();
	}

	/** Starts main as startMain does, with the controller that pauses, resumes and closes it. */
	protected static ActivityController<main> launchMain() {
		ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
		idle();
		return controller;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity that {@code from} started last, created and resumed with its intent. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		T activity = Robolectric.buildActivity(type, started(from, type)).setup().get();
		idle();
		return activity;
	}

	/** As next where pausing counts (the pass-code lock): from pauses, the new screen comes up, from stops. */
	protected static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> type) {
		Intent intent = started(from.get(), type);
		from.pause();
		idle();
		ActivityController<T> to = Robolectric.buildActivity(type, intent).setup();
		idle();
		from.stop();
		return to;
	}

	/** Takes the intent from started last, for a screen of this type, off Robolectric's lists of started and started-for-result intents. */
	private static Intent started(Activity from, Class<?> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		IntentForResult forResult = shadowOf(from).peekNextStartedActivityForResult();
		if (forResult != null && forResult.intent == intent) {
			shadowOf(from).getNextStartedActivityForResult();
		}
		return intent;
	}

	protected static List<String> texts(Activity activity) {
		return Start.visibleTexts(activity.getWindow().getDecorView());
	}

	/** The first view under root, depth first, that matches. */
	protected static View find(View root, Predicate<View> matches) {
		if (matches.test(root)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), matches);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The app's own preferences (password, sign-in, reminders), as PRIVATEDIARYCONST keeps them. */
	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("PRIVATEDIARYCONST", Context.MODE_PRIVATE);
	}

	/** Runs the main looper until done holds (other threads post their results to it); fails after 30 seconds. */
	protected static void waitUntil(BooleanSupplier done) {
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
		assertTrue(done.getAsBoolean());
	}

	/** Hands the finished child's result to the activity that started it. */
	protected static void back(Activity child, Activity parent) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/** As back where pausing counts: child pauses, parent has its result and comes back, child stops. */
	protected static void back(ActivityController<?> child, ActivityController<?> parent) {
		child.pause();
		idle();
		back(child.get(), parent.get());
		parent.restart().resume();
		idle();
		child.stop().destroy();
	}

	/** Opens newrecord from main's add button and types an entry, with tags (or null), on a day (year, month from 0, day; or today). */
	protected static newrecord compose(main list, String title, String note, String tags, int... day) {
		list.buttonAddOnClick(null);
		newrecord entry = next(list, newrecord.class);
		type(entry, R.id.editTextNoteTitle, title);
		type(entry, R.id.editTextNote, note);
		if (tags != null) {
			entry.AddTag(null);
			type(dialog(), R.id.editTextTag, tags);
			click(dialog(), R.id.buttonSelect);
		}
		if (day.length > 0) {
			entry.findViewById(R.id.buttonNewDate).performClick();
			Dialog d = dialog();
			((DatePicker) d.findViewById(R.id.datePicker1)).updateDate(day[0], day[1], day[2]);
			click(d, R.id.buttonSelect);
		}
		return entry;
	}

	/** Writes an entry as compose types it and saves it. */
	protected static void write(main list, String title, String note, String tags, int... day) {
		save(compose(list, title, note, tags, day), list);
	}

	/** Saves and closes newrecord, back to the screen that opened it. */
	protected static void save(newrecord entry, Activity parent) {
		entry.findViewById(R.id.IBCloseAndSave).performClick();
		back(entry, parent);
	}

	/** Hands newrecord a drawing as DrawActivity does (Media/sketch.DIARY, 30x20); returns its file. */
	protected static File draw(newrecord entry) throws IOException {
		File drawing = new File(Environment.getExternalStorageDirectory(), "PrivateDiary/Media/sketch.DIARY");
		FileOutputStream out = new FileOutputStream(drawing);
		Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		entry.DrawImage(null);
		shadowOf(entry).receiveResult(started(entry, DrawActivity.class), Activity.RESULT_OK, new Intent().putExtra("DrawBitmap", drawing.getName()));
		idle();
		return drawing;
	}

	/** Opens the entry with this title from its menu in main's list in newrecord. */
	protected static newrecord edit(main list, String title) {
		longPress(list, title);
		click(dialog(), R.id.textViewEdit);
		return next(list, newrecord.class);
	}

	/** The dialog shown last, once the main looper has run. */
	protected static Dialog dialog() {
		idle();
		return ShadowDialog.getLatestDialog();
	}

	protected static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		idle();
	}

	protected static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	protected static void type(Dialog d, int id, String s) {
		((EditText) d.findViewById(id)).setText(s);
	}

	/** Clicks the item of the settings' list with this key. */
	protected static void clickPref(Preferences settings, String key) {
		ListView lv = settings.getListView();
		ListAdapter adapter = lv.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
				lv.performItemClick(adapter.getView(i, null, lv), i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no item " + key);
	}

	/** The position in main's list of the entry with this title. */
	protected static int position(main list, String title) {
		ListView lv = list.findViewById(R.id.listViewRecords);
		dbinterface dba = new dbinterface(list);
		try {
			for (int i = 0; i < lv.getCount(); i++) {
				if (title.equals(new record_(dba, (Integer) lv.getItemAtPosition(i), false).getTitle())) return i;
			}
		} finally {
			dba.close();
		}
		throw new AssertionError("no row " + title);
	}

	/** The shown row of the entry with this title, scrolled into view. */
	protected static View row(main list, String title) {
		ListView lv = list.findViewById(R.id.listViewRecords);
		int pos = position(list, title);
		lv.setSelection(pos);
		idle();
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}

	/** Opens the entry with this title from main's list in the entry viewer. */
	protected static records_pager open(main list, String title) {
		ListView lv = list.findViewById(R.id.listViewRecords);
		int pos = position(list, title);
		lv.performItemClick(row(list, title), pos, pos);
		return next(list, records_pager.class);
	}

	/** Long-presses the entry with this title in main's list, which opens its menu dialog. */
	protected static void longPress(main list, String title) {
		ListView lv = list.findViewById(R.id.listViewRecords);
		int pos = position(list, title);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
	}

	/** The page the pager shows now. */
	protected static View page(records_pager pager) {
		ViewPager vp = pager.findViewById(R.id.viewpager);
		for (int i = 0; i < vp.getChildCount(); i++) {
			if (vp.getChildAt(i).getLeft() == vp.getScrollX()) return vp.getChildAt(i);
		}
		throw new AssertionError("no page shown");
	}

	/** The record id of the entry with this title in main's list. */
	protected static int id(main list, String title) {
		return (Integer) ((ListView) list.findViewById(R.id.listViewRecords)).getItemAtPosition(position(list, title));
	}

	/** The entry with this record id, as the database holds it. */
	protected static record_ record(int id) {
		dbinterface dba = new dbinterface(RuntimeEnvironment.getApplication());
		record_ r = new record_(dba, id, false);
		dba.close();
		return r;
	}

	/** The cursor's row count; closes the cursor. */
	protected static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}
}
