/*
 * Tests the Preferences screen opened from main: full backup and restore to a zip archive, auto
 * backup on close, mailing all entries as a zip, deleting categories and tags with their deletion
 * log, daily reminder alarms, theme and list looks, Dropbox sign-in with upload and download, and
 * the about links. Work that runs on a worker thread is awaited with polling helpers
 * (waitForAlert, toastAfter, loops over the looper) before results are read. Static state shared
 * with the app, such as Funcs flags and AuthActivity.result, is set or cleared by the tests
 * themselves. Alarms are read and fired through Robolectric's alarm manager shadow, and the
 * reminder alarm is told from the others by its notify_id extra.
 */
package app.diary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import app.diary.db.dbinterface;

import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The settings screen: backup, mail export, deleting categories and tags, reminders, looks, Dropbox. */
public class SettingsTest extends DiaryTestCase {

	/**
	 * Parent of the app directory; backups and exports are written under it.
	 */
	private File sdcard;
	/**
	 * The one archive that backups write and restores read.
	 */
	private File archive;

	@Before
	public void paths() {
		sdcard = new File(main.appDirectory).getParentFile();
		archive = new File(sdcard, "PrivateDiaryBackup.zip");
	}

	/** Dropbox's sign-in keeps its answer in a static, which outlives one test in the same class loader. */
	@After
	public void forgetDropboxSignIn() {
		AuthActivity.result = null;
	}

	@Test
	public void settingsOpenFromTheMenuAndOpenTheSyncScreens() {
		ActivityController<main> home = launchMain();
		shadowOf(home.get()).clickMenuItem(R.id.Settings);
		// The menu's Settings item starts Preferences; the screen is then opened again through
		// openSettings.
		assertEquals(Preferences.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
		Preferences settings = openSettings(home).get();

		clickPref(settings, "SignIn");
		assertEquals(sign_in.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		clickPref(settings, "SignUp");
		assertEquals(sign_up.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		// ShownTags is filled first, so that clearing it when tags are turned off can be observed.
		settings.getSharedPreferences("PRIVATEDIARYCONST", 0).edit().putString("ShownTags", "important").commit();
		clickPref(settings, "CheckBoxDisableTags");
		assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("CheckBoxDisableTags", false));
		assertEquals("", settings.getSharedPreferences("PRIVATEDIARYCONST", 0).getString("ShownTags", null));
		assertTrue(Funcs.makeUpdateActivity);
	}

	@Test
	public void backupAndRestoreBringBackTheEntriesAndPhotos() throws Exception {
		ActivityController<main> home = launchMain();
		// The drawing gives the backup a media file besides the database.
		newrecord trip = compose(home.get(), "Trip", "By the sea", null);
		File photo = draw(trip);
		save(trip, home.get());
		byte[] drawing = Files.readAllBytes(photo.toPath());

		ActivityController<Preferences> settingsCtl = openSettings(home);
		Preferences settings = settingsCtl.get();
		clickPref(settings, "DataRestoreTotal");
		yes();
		// Restoring with no archive reports the missing path.
		assertEquals(archive + " not exist!", waitForAlert());

		clickPref(settings, "DataBackUpTotal");
		yes();
		assertEquals("Data saved: " + archive, waitForAlert());
		// The archive holds the drawing under its own file name and a copy of private_diary.db
		// under PrivateDiaryBackup.db.
		try (ZipFile zip = new ZipFile(archive)) {
			assertArrayEquals(drawing, read(zip, photo.getName()));
			assertArrayEquals(Files.readAllBytes(settings.getDatabasePath("private_diary.db").toPath()), read(zip, "PrivateDiaryBackup.db"));
		}
		// The database copy staged for the zip is removed afterwards.
		assertFalse(new File(sdcard, "PrivateDiary/PrivateDiaryBackup.db").exists());
		settings.finish();
		back(settingsCtl, home);

		// A later entry and a deleted drawing give the restore something to undo: 5 entries now, 4
		// after the restore.
		write(home.get(), "Later", "Not in the backup", null);
		assertTrue(photo.delete());
		assertEquals("ENTRIES: 5/5", text(home.get(), R.id.textViewTotalRecords));

		settingsCtl = openSettings(home);
		settings = settingsCtl.get();
		clickPref(settings, "DataRestoreTotal");
		yes();
		assertEquals("Data restored", waitForAlert());
		settings.finish();
		back(settingsCtl, home);

		assertEquals("ENTRIES: 4/4", text(home.get(), R.id.textViewTotalRecords));
		assertTrue(texts(home.get()).contains("Trip"));
		assertFalse(texts(home.get()).contains("Later"));
		assertArrayEquals(drawing, Files.readAllBytes(photo.toPath()));
		// No TMP folder is left behind after the restore.
		assertFalse(new File(sdcard, "PrivateDiary/TMP").exists());
	}

	@Test
	public void autoBackupRunsWhenMainCloses() throws Exception {
		// Running AsyncTasks on the calling thread lets the backup started when main closes finish
		// before the assertions.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<main> first = launchMain();
		// With auto backup off, closing main writes no archive.
		first.pause().stop().destroy();
		idle();
		assertFalse(archive.exists());

		ActivityController<main> home = launchMain();
		ActivityController<Preferences> settingsCtl = openSettings(home);
		Preferences settings = settingsCtl.get();
		// The checkbox starts unticked, so one click turns auto backup on.
		clickPref(settings, "CheckBoxAutoBackUp");
		settings.finish();
		back(settingsCtl, home);
		home.pause().stop().destroy();
		idle();

		try (ZipFile zip = new ZipFile(archive)) {
			assertArrayEquals(Files.readAllBytes(settings.getDatabasePath("private_diary.db").toPath()), read(zip, "PrivateDiaryBackup.db"));
		}
		assertFalse(new File(sdcard, "PrivateDiary/PrivateDiaryBackup.db").exists());
	}

	@Test
	public void sendAllByMailZipsEveryEntryAndTheAlarmClearsIt() throws Exception {
		Preferences settings = openSettings(launchMain()).get();
		clickPref(settings, "SendAllToMail");
		yes();
		Intent mail = null;
		// Polls up to 1200 times at 25 ms (about thirty seconds) for the mail intent started by
		// the worker.
		for (int i = 0; i < 1200 && mail == null; i++) {
			Thread.sleep(25);
			idle();
			mail = shadowOf(settings).getNextStartedActivity();
		}

		File zip = new File(sdcard, "PrivateDiary/allentries.zip");
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Uri.fromFile(zip), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		// The flag is set when the screen hands over to the mail app.
		assertTrue(Funcs.DoNotNeedLockScreenTemp);
		String txt;
		try (ZipFile z = new ZipFile(zip)) {
			txt = new String(read(z, "allentries.txt"), "UTF-8");
		}
		// The text file is removed once it has been zipped.
		assertFalse(new File(sdcard, "PrivateDiary/allentries.txt").exists());
		// Splitting on the separator lines yields three pieces, which fixes how many entries were
		// written.
		assertEquals(3, txt.split("-------------------------\n").length);
		assertTrue(txt, txt.contains(settings.getString(R.string.FirstNoteTitle) + " (" + settings.getString(R.string.FirstNoteCategory) + ")\n"
				+ settings.getString(R.string.FirstNoteMessage) + "\n"));
		// The text opens with a date: day number, capitalised month, four-digit year, a weekday
		// ending in "day", then hour and minute.
		assertTrue(txt, txt.matches("(?s)\\d+ [A-Z][a-z]+ \\d{4} [A-Z][a-z]+day \\d+:\\d\\d.*"));

		ScheduledAlarm cleanup = null;
		// The cleanup alarm is the one whose intent has no extras, unlike the reminder, which
		// carries notify_id.
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getExtras() == null) {
				cleanup = alarm;
			}
		}
		long in15min = System.currentTimeMillis() + 15 * 60000L;
		// It must fall within a minute of fifteen minutes from now.
		assertTrue(Math.abs(cleanup.getTriggerAtMs() - in15min) < 60000L);
		alarms().fireAlarm(cleanup);
		idle();
		assertFalse(zip.exists());
	}

	@Test
	public void deleteCategoryLogsItsGuidUntilNoneOfYourOwnIsLeft() {
		Preferences settings = openSettings(launchMain()).get();
		dbinterface dba = new dbinterface(settings);
		int categories = count(dba.Categories_select(false));
		dba.close();
		// The starting database holds seven categories.
		assertEquals(7, categories);

		// Row 1 is deleted each round until one category is left: with 7 categories, six rounds,
		// for left from 7 down to 2.
		for (int left = categories; left > 1; left--) {
			clickPref(settings, "DeleteCategory");
			Dialog dialog = ShadowDialog.getLatestDialog();
			ListView list = dialog.findViewById(R.id.lvCategory);
			// The chosen category is read before the click, so its name and guid can be checked
			// afterwards.
			app.diary.db.category chosen = (app.diary.db.category) list.getItemAtPosition(1);
			// getView builds the row, so the click has a real item view.
			list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
			dialog.findViewById(R.id.buttonSelect).performClick();
			idle();

			dba = new dbinterface(settings);
			assertEquals(left - 1, count(dba.Categories_select(false)));
			assertEquals(0, dba.CategoriesCount_select(chosen.toString()));
			Cursor deleted = dba.DeletedItems_select();
			// The deletion log grows by one each round: in the first round 7 - 7 + 1 = 1.
			assertEquals(categories - left + 1, deleted.getCount());
			deleted.moveToLast();
			// Column 0 of the log holds the item type and column 1 its guid.
			assertEquals(Funcs.DeletedCategoryType + " " + chosen.getGuid(), deleted.getString(0) + " " + deleted.getString(1));
			deleted.close();
			dba.close();
		}

		clickPref(settings, "DeleteCategory");
		Dialog warning = ShadowDialog.getLatestDialog();
		// With no deletable category left, the dialog shows the EmptyUserCategories warning
		// instead of a list.
		assertEquals(settings.getString(R.string.EmptyUserCategories), ((TextView) warning.findViewById(R.id.textViewWarning)).getText().toString());
	}

	@Test
	public void deleteTagsTakesThemOffTheTagsTableAndEveryEntry() {
		ActivityController<main> home = launchMain();
		write(home.get(), "Tagged", "Two tags", "favourite, important");
		dbinterface dba = new dbinterface(home.get());
		// One entry with two tags makes two Tag rows on that entry.
		assertEquals(2, count(dba.RecordsADD_select("Tag")));
		Cursor tag = dba.Tag_select("important");
		tag.moveToFirst();
		// Column 2 of the tag row is its guid, which the deletion log must record.
		String guid = tag.getString(2);
		tag.close();
		dba.close();

		ActivityController<Preferences> settingsCtl = openSettings(home);
		Preferences settings = settingsCtl.get();
		clickPref(settings, "DeleteTag");
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.lvCategory);
		// Row 1 of the dialog is "important", so that is the tag deleted.
		assertEquals("important", list.getItemAtPosition(1).toString());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		dialog.findViewById(R.id.buttonSelect).performClick();
		idle();

		dba = new dbinterface(settings);
		Cursor tags = dba.Tags_select(false);
		tags.moveToFirst();
		assertEquals(1, tags.getCount());
		assertEquals("favourite", tags.getString(1));
		tags.close();
		Cursor onEntries = dba.RecordsADD_select("Tag");
		onEntries.moveToFirst();
		assertEquals(1, onEntries.getCount());
		assertEquals("favourite", onEntries.getString(onEntries.getColumnIndex("value")));
		onEntries.close();
		Cursor deleted = dba.DeletedItems_select();
		deleted.moveToFirst();
		assertEquals(Funcs.DeletedTagType + " " + guid, deleted.getString(0) + " " + deleted.getString(1));
		deleted.close();
		dba.close();

		settings.finish();
		back(settingsCtl, home);
		// Main's list shows tags in capitals, and only FAVOURITE is left.
		assertTrue(texts(home.get()).contains("FAVOURITE"));
		assertFalse(texts(home.get()).toString().contains("IMPORTANT"));
	}

	@Test
	public void remindersFollowTheChosenTimeAndDays() throws Exception {
		ActivityController<main> home = launchMain();
		// Trigger times are compared in whole seconds; by default the reminder is due tomorrow at
		// 20:10.
		assertEquals(tomorrowAt(20, 10), reminder().getTriggerAtMs() / 1000);

		Preferences settings = openSettings(home).get();
		clickPref(settings, "NotifyMeSetTime");
		Dialog picker = ShadowDialog.getLatestDialog();
		((TimePicker) picker.findViewById(R.id.timePicker1)).setCurrentHour(0);
		((TimePicker) picker.findViewById(R.id.timePicker1)).setCurrentMinute(0);
		// Saving 00:00 reschedules the reminder and stores the hour in PRIVATEDIARYCONST.
		picker.findViewById(R.id.buttonSelect).performClick();
		idle();
		long midnight = tomorrowAt(0, 0);
		assertEquals(midnight, reminder().getTriggerAtMs() / 1000);
		assertEquals(0, settings.getSharedPreferences("PRIVATEDIARYCONST", 0).getInt("NotifyTimeHours", -1));

		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		chooseDays(settings, today);
		// Flipping today's row stores the chosen days as Calendar numbers, each followed by a
		// comma.
		assertEquals(today + ",", settings.getSharedPreferences("PRIVATEDIARYCONST", 0).getString("NotifyDaysOfWeek", null));

		NotificationManager notifications = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
		// Whenever it comes, the next reminder is at the set time again.
		alarms().fireAlarm(reminder());
		idle();
		Notification notification = shadowOf(notifications).getNotification(Funcs.NotifyMeId);
		assertEquals(settings.getString(R.string.NotifyMessage), notification.tickerText.toString());
		assertEquals(main.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(midnight, reminder().getTriggerAtMs() / 1000);

		// today % 7 + 1 is the next Calendar day; Saturday (7) wraps round to Sunday (1). Flipping
		// both rows leaves only tomorrow ticked.
		chooseDays(settings, today, today % 7 + 1);
		assertEquals((today % 7 + 1) + ",", settings.getSharedPreferences("PRIVATEDIARYCONST", 0).getString("NotifyDaysOfWeek", null));
		notifications.cancelAll();
		alarms().fireAlarm(reminder());
		idle();
		// On a day that is not chosen no notification appears, but the reminder is still
		// rescheduled.
		assertEquals(0, shadowOf(notifications).size());
		assertEquals(midnight, reminder().getTriggerAtMs() / 1000);

		// The list is copied because cancelling alarms changes the shadow's own list while it is
		// walked.
		for (ScheduledAlarm alarm : new ArrayList<ScheduledAlarm>(alarms().getScheduledAlarms())) {
			((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		}
		// The boot broadcast schedules the alarms again: the reminder and one more, two in all.
		settings.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(settings.getPackageName()));
		idle();
		assertEquals(midnight, reminder().getTriggerAtMs() / 1000);
		assertEquals(2, alarms().getScheduledAlarms().size());
	}

	/** Tomorrow at that hour and minute, in whole seconds. */
	private static long tomorrowAt(int hour, int minute) {
		// Moves one day ahead, then sets the time; for (0, 0) this is midnight at the start of
		// tomorrow. The milliseconds are dropped by the division.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 1);
		day.set(Calendar.HOUR_OF_DAY, hour);
		day.set(Calendar.MINUTE, minute);
		day.set(Calendar.SECOND, 0);
		return day.getTimeInMillis() / 1000;
	}

	@Test
	public void themeButtonsAndListLooksApplyWhenMainResumes() {
		ActivityController<main> home = launchMain();
		ActivityController<Preferences> settingsCtl = openSettings(home);
		Preferences settings = settingsCtl.get();
		// Theme row 2 gives the border2 drawable and the 0xFFCD5454 background checked below.
		choose(settings, "ChangeTheme", 2);
		clickPref(settings, "CheckBoxTransporantButton");
		// Title colour row 5 gives 0xFFB71C1C, and font size row 6 gives 24 sp.
		choose(settings, "textColorTitle", 5);
		choose(settings, "recordFontSize", 6);
		clickPref(settings, "ShowDegreeInFahrenheits");
		assertEquals(R.drawable.border2, Funcs.BorderResId);
		clickPref(settings, "DeleteCategory");
		// Dialogs opened after the theme change already use the border.
		assertEquals(R.drawable.border2, resId(ShadowDialog.getLatestDialog().getWindow().getDecorView().getBackground()));
		settings.finish();
		back(settingsCtl, home);

		main m = home.get();
		assertEquals(0xFFCD5454, ((ColorDrawable) m.findViewById(R.id.MainLayout).getBackground()).getColor());
		assertEquals(R.drawable.border2, resId(m.findViewById(R.id.LLoadingInside).getBackground()));
		assertEquals(R.drawable.main_button_states_tr, resId(m.findViewById(R.id.IBAdd).getBackground()));
		assertTrue(Funcs.isFahrenheits);
		ListView list = m.findViewById(R.id.listViewRecords);
		TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.TextViewTitle);
		assertEquals(0xFFB71C1C, title.getCurrentTextColor());
		// A size of 24 sp is 24 times scaledDensity in pixels.
		assertEquals(24 * m.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.01f);

		settingsCtl = openSettings(home);
		settings = settingsCtl.get();
		// A second click turns transparent buttons off again, so main goes back to the _nd
		// background.
		clickPref(settings, "CheckBoxTransporantButton");
		settings.finish();
		back(settingsCtl, home);
		assertEquals(R.drawable.main_button_states_nd, resId(m.findViewById(R.id.IBAdd).getBackground()));
	}

	@Test
	public void dropboxSignsInThenCopiesAndGetsTheBackup() throws Exception {
		ActivityController<main> home = launchMain();
		ActivityController<Preferences> settingsCtl = openSettings(home);
		Preferences settings = settingsCtl.get();
		// Copy and download stay disabled until a token is stored.
		assertFalse(settings.findPreference("DropBoxCopyFiles").isEnabled());
		assertFalse(settings.findPreference("DropBoxDownloadFiles").isEnabled());

		clickPref(settings, "DropBox");
		// The flag is set when the screen hands over to the sign-in activity.
		assertTrue(Funcs.DoNotNeedLockScreenTemp);
		ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
		idle();
		Uri web = shadowOf(auth.get()).getNextStartedActivity().getData();
		// The sign-in page is opened with the app key in the k parameter.
		assertEquals("YOUR_DROPBOX_APP_KEY", web.getQueryParameter("k"));
		// The browser comes back from Dropbox's sign-in with the token.
		auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-YOUR_DROPBOX_APP_KEY://1/connect?oauth_token=oauth2:"
				+ "&oauth_token_secret=token-1&uid=42&state=" + web.getQueryParameter("state"))));
		idle();
		assertEquals("token-1", Auth.getOAuth2Token());
		settings.finish();
		back(settingsCtl, home);
		settings = openSettings(home).get();
		// The token is stored under access-token in the app.diary preferences, which enables the
		// two items.
		assertEquals("token-1", settings.getSharedPreferences("app.diary", 0).getString("access-token", null));
		assertTrue(settings.findPreference("DropBoxCopyFiles").isEnabled());
		assertTrue(settings.findPreference("DropBoxDownloadFiles").isEnabled());

		// Dropbox's file service is the stand-in the test case routes Dropbox's hosts to; nothing is there yet.
		assertEquals("Failed to download file.", toastAfter(settings, "DropBoxDownloadFiles"));

		clickPref(settings, "DataBackUpTotal");
		yes();
		// A backup is made first, so there is an archive to upload.
		waitForAlert();
		byte[] backup = Files.readAllBytes(archive.toPath());
		assertEquals("File uploaded successfully", toastAfter(settings, "DropBoxCopyFiles"));
		assertArrayEquals(backup, dropboxService.file("/PrivateDiaryBackup.zip"));

		// The archive is deleted, so the download alone must bring it back.
		assertTrue(archive.delete());
		assertEquals("File downloaded successfully", toastAfter(settings, "DropBoxDownloadFiles"));
		assertArrayEquals(backup, Files.readAllBytes(archive.toPath()));
	}

	@Test
	public void aboutItemsHandOverToTheMarketAndMail() {
		ActivityController<main> home = launchMain();
		home.get().findViewById(R.id.ButtonPreSettings).performClick();
		// The about item in main's menu opens the market page for the full version.
		viewWithText(home.get().getWindow().getDecorView(), "Get the full version").performClick();
		assertEquals(Uri.parse("market://details?id=app.diary.pro"), shadowOf(home.get()).getNextStartedActivity().getData());
		// The welcome entry carries the same link.
		records_pager pager = open(home.get(), "Welcome to your diary");
		assertTrue(texts(pager).contains("Get the full version"));
		viewWithText(pager.getWindow().getDecorView(), "Get the full version").performClick();
		assertEquals(Uri.parse("market://details?id=app.diary.pro"), shadowOf(pager).getNextStartedActivity().getData());
		pager.finish();

		Preferences settings = openSettings(home).get();
		String[][] items = {{"RateApplication", "market://details?id=app.diary"},
				{"BuyCoffee", "market://details?id=com.example.privatediarycoffe"}};
		for (String[] item : items) {
			// The flag is reset before each click, so the check sees what that item set.
			Funcs.DoNotNeedLockScreenTemp = false;
			clickPref(settings, item[0]);
			Intent market = shadowOf(settings).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, market.getAction());
			assertEquals(Uri.parse(item[1]), market.getData());
			assertTrue(Funcs.DoNotNeedLockScreenTemp);
		}
		Funcs.DoNotNeedLockScreenTemp = false;
		clickPref(settings, "WriteToDeveloper");
		Intent mail = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"developer@diary.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(Funcs.DoNotNeedLockScreenTemp);
	}

	// ---- helpers ----

	/** Opens the settings from main's menu. */
	private static ActivityController<Preferences> openSettings(ActivityController<main> home) {
		// Opens main's menu, taps Settings, and returns the Preferences screen that main started.
		home.get().findViewById(R.id.ButtonPreSettings).performClick();
		home.get().findViewById(R.id.textViewSettings).performClick();
		return next(home, Preferences.class);
	}

	/** Opens a list item and picks the row at index in its dialog. */
	private static void choose(Preferences settings, String key, int index) {
		clickPref(settings, key);
		// List preferences show an AlertDialog; the row at index is clicked with a view built for
		// it.
		ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		rows.performItemClick(rows.getAdapter().getView(index, null, rows), index, index);
		idle();
	}

	/** Ticks the rows of the given days (Calendar numbers) that are not ticked, unticks the others that are. */
	private static void chooseDays(Preferences settings, int... flip) {
		clickPref(settings, "NotifyMeDayOfWeek");
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView days = dialog.findViewById(R.id.lvDays);
		for (int day : flip) {
			// Calendar day numbers 1 to 7 map to list rows 0 to 6.
			days.performItemClick(days.getAdapter().getView(day - 1, null, days), day - 1, day - 1);
		}
		dialog.findViewById(R.id.buttonSelect).performClick();
		idle();
	}

	private static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The message of the alert the settings' worker thread posts when it is done. */
	private static String waitForAlert() throws InterruptedException {
		for (int i = 0; i < 1200; i++) {
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The ProgressDialog shown while the worker runs is skipped; the first other dialog
			// that is showing is read as an AlertDialog. Polls for about thirty seconds.
			if (!(dialog instanceof ProgressDialog) && dialog.isShowing()) {
				return shadowOf((AlertDialog) dialog).getMessage().toString();
			}
			Thread.sleep(25);
		}
		throw new AssertionError("no alert");
	}

	/** Clicks the item and waits for the toast its background task shows. */
	private static String toastAfter(Preferences settings, String key) throws InterruptedException {
		// Clearing the earlier toasts ensures only this item's toast is returned; the result is
		// null if none appears within about thirty seconds.
		ShadowToast.reset();
		clickPref(settings, key);
		for (int i = 0; i < 1200 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(25);
			idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	private static org.robolectric.shadows.ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	/** The scheduled daily reminder (the alarm that carries notify_id). */
	private static ScheduledAlarm reminder() {
		ScheduledAlarm reminder = null;
		// Asserts that exactly one alarm at most carries notify_id and that it holds the
		// reminder's message; null if there is none.
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getIntExtra("notify_id", 0) == Funcs.NotifyMeId) {
				assertNull("one reminder", reminder);
				assertEquals(RuntimeEnvironment.getApplication().getString(R.string.NotifyMessage), intent.getStringExtra("alarm_message"));
				reminder = alarm;
			}
		}
		return reminder;
	}

	private static byte[] read(ZipFile zip, String name) throws Exception {
		ZipEntry entry = zip.getEntry(name);
		// Fails with the entry name and the archive name when the entry is absent.
		assertTrue(name + " in " + zip.getName(), entry != null);
		return zip.getInputStream(entry).readAllBytes();
	}

	private static int resId(Drawable drawable) {
		// The drawable resource id that the drawable was loaded from.
		return shadowOf(drawable).getCreatedFromResId();
	}

	private static View viewWithText(View view, String text) {
		// The first TextView under the view whose text equals the given text exactly.
		return find(view, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
	}
}
