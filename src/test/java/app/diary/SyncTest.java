/*
 * Robolectric tests that drive the diary app's account and sync screens by clicking real views,
 * then check the result in the app's database and preferences and in syncService, which
 * DiaryTestCase provides. The helpers below carry the state between steps. Funcs.isSyncing is the
 * static flag every sync wait polls. Install moves one install's databases, Media folder and two
 * preference files aside and back, so two installs on one account can take turns in a single
 * process; park must run before the other install starts, and each Install can be restored only
 * once because restore moves its files back out.
 */
package app.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.diary.db.dbinterface;
import app.diary.db.record_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Account and sync against the sync service's stand-in (DiaryTestCase.syncService); each test has its own user. */
public class SyncTest extends DiaryTestCase {

	/**
	 * main keeps its folders in static finals, made from the external storage of the test that loaded it, while
	 * newrecord and uploadentries ask for the storage each time; on a device both are one folder. So each test
	 * here runs on main's storage, emptied.
	 */
	@Test
	public void signUpFromSettingsChecksTheFormRegistersAndStoresTheLogin() throws Exception {
		main list = startMain();
		list.findViewById(R.id.ButtonPreSettings).performClick();
		list.findViewById(R.id.textViewSettings).performClick();
		Preferences settings = next(list, Preferences.class);
		clickPref(settings, "SignUp");
		sign_up form = next(settings, sign_up.class);
		fill(form, "uma", "uma@example", "secret1", "secret1");
		assertEquals(list.getString(R.string.EnterCorrectUserEmail), alert());
		fill(form, "uma", "uma@example.org", "secret1", "secret2");
		assertEquals(list.getString(R.string.RepeatPassword), alert());
		// A password mismatch clears the first password field as well as showing the alert.
		assertEquals("", ((EditText) form.findViewById(R.id.editTextPreferenceSetPasswd1)).getText().toString());
		fill(form, "uma", "uma@example.org", "sec1", "sec1");
		assertEquals(list.getString(R.string.Password6Characters), alert());
		fill(form, "uma", "uma@example.org", "secret1", "secret1");
		waitUntil(form::isFinishing);
		assertEquals(list.getString(R.string.RegistrationSuccessful), ShadowToast.getTextOfLatestToast());
		assertEquals("uma", prefs().getString("PD_SignInLogin", ""));
		assertEquals("secret1", prefs().getString("PD_SignInPasswd", ""));

		// A fresh sign_up form with a name already registered gets the service's refusal, and the
		// form stays open so the user can correct it.
		sign_up again = Robolectric.buildActivity(sign_up.class).setup().get();
		fill(again, "uma", "other@example.org", "secret9", "secret9");
		assertEquals("The user name uma is already taken", alert());
		assertFalse(again.isFinishing());
	}

	@Test
	public void signInFromTheSyncButtonSavesTheLoginAndRegisterSwitchesToSignUp() {
		main list = startMain();
		list.findViewById(R.id.SyncButton).performClick();
		sign_in in = next(list, sign_in.class);
		// With no login stored, the sync button opens sign_in and no sync starts.
		assertFalse(Funcs.isSyncing);
		// The spaces around the name are typed on purpose: the assert below shows that sign_in
		// trims the login before storing it.
		type(in, R.id.editTextPreferenceSetLogin, " vera ");
		type(in, R.id.editTextPreferenceSetPasswd, "pass123");
		in.findViewById(R.id.buttonSave).performClick();
		assertTrue(in.isFinishing());
		assertEquals("vera", prefs().getString("PD_SignInLogin", ""));
		assertEquals("pass123", prefs().getString("PD_SignInPasswd", ""));

		list.findViewById(R.id.ButtonPreSettings).performClick();
		list.findViewById(R.id.textViewSettings).performClick();
		Preferences settings = next(list, Preferences.class);
		clickPref(settings, "SignIn");
		in = next(settings, sign_in.class);
		assertEquals("vera", text(in, R.id.editTextPreferenceSetLogin));
		// Register on sign_in closes it and starts sign_up, as the next started activity shows.
		in.RegisterClick(null);
		assertTrue(in.isFinishing());
		assertEquals(sign_up.class.getName(), shadowOf(in).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Two installs of the app on one account: each has its own database, Media folder and preferences; the one
	 * not running is kept aside (see Install) while the other runs.
	 */
	@Test
	public void twoInstallsOnOneAccountConverge() throws Exception {
		ActivityController<main> installA = launchMain();
		main a = installA.get();
		signUp("tess");
		newrecord entry = compose(a, "Trip", "We went to the lake", "lake");
		entry.AddCategory(null);
		type(dialog(), R.id.editTextTag, "Garden");
		click(dialog(), R.id.buttonSelect);
		draw(entry);
		save(entry, a);
		write(a, "Picnic", "Sandwiches", null);
		// An older photo row that holds a media uri instead of a path.
		Robolectric.buildContentProvider(PhotosTest.Media.class).create("media");
		File beach = new File(Environment.getExternalStorageDirectory(), "DCIM/beach.png");
		beach.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(beach)) {
			Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		dbinterface dba = new dbinterface(a);
		dba.RecordsADD_insert(0, id(a, "Picnic"), "photo", PhotosTest.Media.add(beach).toString());
		dba.close();
		sync(a, a.findViewById(R.id.SyncButton));
		assertTrue(syncService.entryTitles("tess").containsAll(List.of("Trip", "Picnic")));
		assertTrue(syncService.categories("tess").contains("Garden"));
		assertTrue(syncService.tags("tess").contains("lake"));
		assertEquals(Set.of("sketch.DIARY", "beach.png"), Set.copyOf(syncService.imageNames("tess")));
		// Parking A destroys its screen and moves its data away, so the launch below starts B with
		// empty storage.
		Install aside = Install.park(installA);

		ActivityController<main> installB = launchMain();
		main b = installB.get();
		// B has no login yet, so the header upload button neither syncs nor opens sign_in; only
		// the sync button at 145 does.
		upload(b).performClick();
		assertFalse(Funcs.isSyncing);
		assertNull(shadowOf(b).getNextStartedActivity());
		b.SyncClick(null);
		sign_in in = next(b, sign_in.class);
		type(in, R.id.editTextPreferenceSetLogin, "tess");
		type(in, R.id.editTextPreferenceSetPasswd, "secret1");
		in.buttonPreferenceSignInSave(null);
		sync(b, b.findViewById(R.id.SyncButton));
		// The counts fit A's 3 starting entries plus Trip and Picnic, 5 on the server, with B's
		// own 3 added on top; the autosync test shows 3 entries reaching the server from an
		// install where nothing was written.
		assertEquals("ENTRIES: 8/8", text(b, R.id.textViewTotalRecords));
		record_ trip = entries(b).get("Trip");
		assertEquals("Garden", trip.getCategory());
		assertEquals(List.of("lake"), trip.getTags());
		assertTrue(names(b, "Categories").contains("Garden"));
		assertTrue(names(b, "Tags").contains("lake"));
		File photo = new File(mediaDir(), "sketch.DIARY");
		assertEquals(List.of(photo.getAbsolutePath()), photos(b, trip.getRecordId()));
		// The width comes from the drawing the draw helper makes, so this shows B received the
		// image itself and not just a name.
		assertEquals(30, android.graphics.BitmapFactory.decodeFile(photo.getPath()).getWidth());
		File beachCopy = new File(mediaDir(), "beach.png");
		assertEquals(List.of(beachCopy.getAbsolutePath()), photos(b, entries(b).get("Picnic").getRecordId()));
		// 20 is the width of the bitmap written to beach.png above, so the file behind the uri was
		// uploaded.
		assertEquals(20, android.graphics.BitmapFactory.decodeFile(beachCopy.getPath()).getWidth());

		Install asideB = Install.park(installB);
		installA = aside.restore();
		// A edits Trip first and B edits it afterwards, but A syncs last; the note asserted at 184
		// shows the later edit wins over the later sync.
		entry = edit(installA.get(), "Trip");
		type(entry, R.id.editTextNote, "Edited first, on A");
		save(entry, installA.get());
		aside = Install.park(installA);
		installB = asideB.restore();
		b = installB.get();
		entry = edit(b, "Trip");
		type(entry, R.id.editTextNote, "Edited later, on B");
		save(entry, b);
		// Long-press, Delete, then Apply removes Picnic on B before B syncs.
		longPress(b, "Picnic");
		click(dialog(), R.id.textViewDelete);
		click(dialog(), R.id.buttonApply);
		sync(b, b.findViewById(R.id.SyncButton));
		Install.park(installB);

		a = aside.restore().get();
		sync(a, upload(a));
		// After B deletes Picnic, 8 becomes 7, both on A and on the server.
		assertEquals("ENTRIES: 7/7", text(a, R.id.textViewTotalRecords));
		assertEquals("Edited later, on B", entries(a).get("Trip").getNote());
		assertFalse(entries(a).containsKey("Picnic"));
		assertFalse(syncService.entryTitles("tess").contains("Picnic"));
		assertEquals(7, syncService.entryTitles("tess").size());
	}

	@Test
	public void aWrongPasswordOffersSignInAndAServiceThatIsDownIsReported() throws Exception {
		main list = startMain();
		signUp("walt");
		// A stored login with the wrong password makes the sync fail with an alert offering CANCEL
		// and CHANGE.
		prefs().edit().putString("PD_SignInPasswd", "wrong").commit();
		sync(list, list.findViewById(R.id.SyncButton));
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Invalid username or password", shadowOf(warning).getMessage().toString());
		assertEquals("CANCEL", warning.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals("CHANGE", warning.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// CHANGE opens sign_in; idle lets the click's work run before the started activity is
		// read.
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(sign_in.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertTrue(syncService.entryTitles("walt").isEmpty());

		// The service can't be reached: every connection goes to a port nothing listens on.
		ServerSocket closed = new ServerSocket(0);
		final InetSocketAddress nowhere = new InetSocketAddress("127.0.0.1", closed.getLocalPort());
		closed.close();
		ProxySelector system = ProxySelector.getDefault();
		// Every URI is routed through an HTTP proxy at the dead port, so the sync fails to connect
		// without any change to the app.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return List.of(new Proxy(Proxy.Type.HTTP, nowhere));
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			prefs().edit().putString("PD_SignInPasswd", "secret1").commit();
			sync(list, list.findViewById(R.id.SyncButton));
		} finally {
			// The default selector is restored even if the sync assertions throw, so later tests
			// connect normally.
			ProxySelector.setDefault(system);
		}
		warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(list.getString(R.string.ServiceIsUnavailable), shadowOf(warning).getMessage().toString());
		assertEquals("OK", warning.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void autoSyncOnOpeningAndClosingAndOnlyOnWifiWhenAsked() throws Exception {
		main list = startMain();
		signUp("olga");
		list.findViewById(R.id.ButtonPreSettings).performClick();
		list.findViewById(R.id.textViewSettings).performClick();
		Preferences settings = next(list, Preferences.class);
		clickPref(settings, "CheckBoxAutoSyncOpening");
		// Wi-Fi-only is switched on, so with Wi-Fi disconnected the opening sync below uploads
		// nothing.
		clickPref(settings, "CheckBoxAutoSyncWifiUsing");
		wifi(NetworkInfo.State.DISCONNECTED);
		startMain();
		waitUntil(() -> !Funcs.isSyncing);
		assertTrue(syncService.entryTitles("olga").isEmpty());

		// CONNECTING is enough for the Wi-Fi-only check: the opening sync runs and uploads this
		// install's 3 entries.
		wifi(NetworkInfo.State.CONNECTING);
		ActivityController<main> opened = Robolectric.buildActivity(main.class).setup();
		waitUntil(() -> !Funcs.isSyncing);
		assertEquals(3, syncService.entryTitles("olga").size());

		// clickPref toggles, so this turns sync-on-opening off and sync-on-closing on.
		clickPref(settings, "CheckBoxAutoSyncOpening");
		clickPref(settings, "CheckBoxAutoSyncClosing");
		wifi(NetworkInfo.State.CONNECTED);
		write(opened.get(), "Evening", "Closing syncs this", null);
		assertFalse(syncService.entryTitles("olga").contains("Evening"));
		// Destroying the screen starts the closing sync, which uploads Evening.
		opened.pause().stop().destroy();
		waitUntil(() -> !Funcs.isSyncing);
		assertTrue(syncService.entryTitles("olga").contains("Evening"));
	}

	// ---- helpers ----

	/** The database, Media folder and preferences of one install, kept aside while another install runs. */
	static class Install {
		/**
		 * A temporary folder holding the install's database files and its Media folder.
		 */
		final File aside;
		/**
		 * Saved preference values keyed by preference file name, then by key.
		 */
		final Map<String, Map<String, ?>> prefs = new HashMap<String, Map<String, ?>>();

		private Install(File aside) {
			this.aside = aside;
		}

		/** Closes the install's main screen and puts its data aside: the next start is a fresh install. */
		static Install park(ActivityController<main> running) throws IOException {
			// The closing of the screen can start a sync, so park waits for isSyncing to clear
			// before it moves any files.
			Install install = new Install(java.nio.file.Files.createTempDirectory("install").toFile());
			running.pause().stop().destroy();
			idle();
			waitUntil(() -> !Funcs.isSyncing);
			Context app = RuntimeEnvironment.getApplication();
			// Every file in the databases folder is moved, not just the main database file, so
			// side files such as the journal move with it.
			for (File file : app.getDatabasePath("private_diary.db").getParentFile().listFiles()) {
				move(file, new File(install.aside, file.getName()));
			}
			move(mediaDir(), new File(install.aside, "Media"));
			for (String name : new String[] {"PRIVATEDIARYCONST", app.getPackageName() + "_preferences"}) {
				SharedPreferences kept = app.getSharedPreferences(name, Context.MODE_PRIVATE);
				install.prefs.put(name, new HashMap<String, Object>(kept.getAll()));
				// The preferences are cleared after copying, so the next install starts without
				// this install's login or sync settings.
				kept.edit().clear().commit();
			}
			return install;
		}

		/** Brings the install's data back and starts its main screen. */
		@SuppressWarnings("unchecked")
		ActivityController<main> restore() throws IOException {
			Context app = RuntimeEnvironment.getApplication();
			File databases = app.getDatabasePath("private_diary.db").getParentFile();
			// Files.move does not replace existing targets, so the running install's databases and
			// Media folder are removed first.
			for (File file : databases.listFiles()) {
				file.delete();
			}
			deleteTree(mediaDir());
			for (File file : aside.listFiles()) {
				// The folder named Media goes back to mediaDir; every other file goes back to the
				// databases folder.
				move(file, file.getName().equals("Media") ? mediaDir() : new File(databases, file.getName()));
			}
			for (Map.Entry<String, Map<String, ?>> one : prefs.entrySet()) {
				// clear() drops the current install's values in that file so only the saved ones
				// remain.
				SharedPreferences.Editor editor = app.getSharedPreferences(one.getKey(), Context.MODE_PRIVATE).edit().clear();
				for (Map.Entry<String, ?> value : one.getValue().entrySet()) {
					Object v = value.getValue();
					// getAll returns boxed values, so each value's type picks the matching put; a
					// set can only be a string set, hence the unchecked cast.
					if (v instanceof Boolean) editor.putBoolean(value.getKey(), (Boolean) v);
					else if (v instanceof Integer) editor.putInt(value.getKey(), (Integer) v);
					else if (v instanceof Long) editor.putLong(value.getKey(), (Long) v);
					else if (v instanceof Float) editor.putFloat(value.getKey(), (Float) v);
					else if (v instanceof Set) editor.putStringSet(value.getKey(), (Set<String>) v);
					else editor.putString(value.getKey(), (String) v);
				}
				editor.commit();
			}
			return launchMain();
		}

		static void move(File from, File to) throws IOException {
			java.nio.file.Files.move(from.toPath(), to.toPath());
		}
	}

	static File mediaDir() {
		// The Media folder under main's PrivateDiary folder, where synced photos are written, as
		// the photo paths in the two-install test show.
		return new File(Environment.getExternalStorageDirectory(), "PrivateDiary/Media");
	}

	/** Registers the user with password "secret1" through sign_up, which stores the login on this install. */
	static void signUp(String user) throws Exception {
		sign_up form = Robolectric.buildActivity(sign_up.class).setup().get();
		fill(form, user, user + "@example.org", "secret1", "secret1");
		// The form finishes only once registration succeeds, so returning means the login is
		// stored.
		waitUntil(form::isFinishing);
	}

	static void fill(sign_up form, String user, String mail, String password1, String password2) {
		type(form, R.id.editTextPreferenceSetLogin, user);
		type(form, R.id.editTextPreferenceSetEmail, mail);
		type(form, R.id.editTextPreferenceSetPasswd1, password1);
		type(form, R.id.editTextPreferenceSetPasswd2, password2);
		// The form checks the email, the match of the two passwords and their length before
		// registering.
		form.findViewById(R.id.buttonRegister).performClick();
	}

	/** Clicks a sync button of main; the progress bar shows until the whole sync has ended. */
	static void sync(main list, View button) {
		// The sync starts on the click and runs in the background: the flag is already set and the
		// progress bar shows right after the click, and the bar is hidden only when the flag
		// clears.
		button.performClick();
		assertTrue(Funcs.isSyncing);
		assertEquals(View.VISIBLE, list.findViewById(R.id.progressBar).getVisibility());
		waitUntil(() -> !Funcs.isSyncing);
		assertEquals(View.GONE, list.findViewById(R.id.progressBar).getVisibility());
	}

	/** main's header button that runs UploadEntriesToServer. */
	static View upload(main list) {
		// The first child of the header row.
		return ((android.view.ViewGroup) list.findViewById(R.id.LLHeader)).getChildAt(0);
	}

	/** The list's entries by title. */
	static Map<String, record_> entries(main list) {
		ListView lv = list.findViewById(R.id.listViewRecords);
		Map<String, record_> entries = new HashMap<String, record_>();
		dbinterface dba = new dbinterface(list);
		for (int i = 0; i < lv.getCount(); i++) {
			// Each list item is an entry id; entries that share a title keep only the last one.
			record_ entry = new record_(dba, (Integer) lv.getItemAtPosition(i), false);
			entries.put(entry.getTitle(), entry);
		}
		dba.close();
		return entries;
	}

	/** Names in the Categories or Tags table of this install. */
	static List<String> names(Context context, String table) {
		dbinterface dba = new dbinterface(context);
		// The table name picks both the select and the name column to read.
		Cursor c = table.equals("Categories") ? dba.Categories_select(false) : dba.Tags_select(false);
		List<String> names = new ArrayList<String>();
		while (c.moveToNext()) names.add(c.getString(c.getColumnIndex(table.equals("Categories") ? "category_name" : "tag_name")));
		c.close();
		dba.close();
		return names;
	}

	/**
	 * The values of the entry's "photo" rows in RecordsADD, whether they hold file paths or uris.
	 */
	static List<String> photos(Context context, int id) {
		dbinterface dba = new dbinterface(context);
		Cursor c = dba.RecordsADD_select(id, "photo");
		List<String> values = new ArrayList<String>();
		while (c.moveToNext()) values.add(c.getString(c.getColumnIndex("value")));
		c.close();
		dba.close();
		return values;
	}

	static void wifi(NetworkInfo.State state) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The detailed state is looked up by the simple state's name, so each value passed here
		// must exist under that name in both enums; the network is Wi-Fi and reported available.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
	}

	/** The message of the alert shown now. */
	static String alert() {
		// ProgressDialog is itself an AlertDialog, so it is excluded, and only a dialog still
		// showing counts.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
		AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = shadowOf(shown).getMessage().toString();
		// Dismissing it means the next call waits for a new alert instead of reading this one
		// again.
		shown.dismiss();
		return message;
	}
}
