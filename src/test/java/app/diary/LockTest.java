/*
 * Tests the app lock: a password set from the menu is stored encrypted with a secret question and
 * answer, and login appears when the user comes back to the app. Each test either sets the lock
 * through the UI or writes the preferences directly with storePassword(), starts main through
 * launch() and then follows the started activities with next() and back(). The away() helper stops
 * and restarts the current screen after a given time on the idle clock, and that is how returning
 * to the app is simulated. The assertions pin the rules: about three seconds away locks, one
 * second does not, and screens inside the app or a mail hand-over never lock.
 */
package app.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.diary.crypto.StringEncrypter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.security.Security;
import java.time.Duration;

/** The pass-code lock: set, lock, unlock by password, secret answer or finger, remove. */
public class LockTest extends DiaryTestCase {

	/**
	 * Expected to be item 1 of the question spinner, since the test selects position 1 and then
	 * decrypts this text from the preferences.
	 */
	private static final String QUESTION = "What was the name of your first pet?";
	/**
	 * Set by launch() and used by unlock() and the tests to follow the activities that main
	 * starts.
	 */
	private ActivityController<main> mainCtl;

	@Before
	public void keyStore() {
		// As the host does: the in-memory stand-in for Android's key store (this sandbox's copy).
		Security.removeProvider("AndroidKeyStore");
		// A provider whose name is already registered is not added again, so it is removed first
		// to make each test use a new instance.
		Security.addProvider(new keystore.AndroidKeyStoreProvider());
	}

	@Test
	public void setPasswordFromTheMenu() throws Exception {
		main m = launch();
		m.findViewById(R.id.ButtonPreSettings).performClick();
		m.findViewById(R.id.textViewLockApp).performClick();
		ActivityController<setpassword> setCtl = next(mainCtl, setpassword.class);
		setpassword set = setCtl.get();

		type(set, R.id.editTextPreferenceSetPasswd1, "rose7");
		type(set, R.id.editTextPreferenceSetPasswd2, "rose8");
		type(set, R.id.editTextSecretAnswer, "Fluffy");
		set.findViewById(R.id.buttonPreferenceSetPasswd).performClick();
		// Passwords that do not match bring up the repeat-password warning, clear both fields and
		// store nothing.
		assertEquals(set.getString(R.string.RepeatPassword), dialogText(R.id.textViewWarning));
		assertEquals("", text(set, R.id.editTextPreferenceSetPasswd1));
		assertEquals("", text(set, R.id.editTextPreferenceSetPasswd2));
		assertFalse(prefs().contains("PasswdText"));

		type(set, R.id.editTextPreferenceSetPasswd1, "rose7");
		type(set, R.id.editTextPreferenceSetPasswd2, "rose7");
		((Spinner) set.findViewById(R.id.spinnerSecretQuestionsList)).setSelection(1);
		set.findViewById(R.id.buttonPreferenceSetPasswd).performClick();
		assertTrue(set.isFinishing());
		// Reading the three values back with this key proves they were stored encrypted and not as
		// plain text.
		StringEncrypter key = new StringEncrypter("CHANGE_ME_VECTOR");
		assertEquals("rose7", key.decrypt(prefs().getString("PasswdText", null)));
		assertEquals(QUESTION, key.decrypt(prefs().getString("SecretQuestion", null)));
		assertEquals("Fluffy", key.decrypt(prefs().getString("SecretAnswer", null)));

		back(setCtl, mainCtl);
		// Coming back from the set-password screen must not ask for the new password.
		assertNull(shadowOf(m).getNextStartedActivity());
		assertEquals(View.GONE, m.findViewById(R.id.textViewLockApp).getVisibility());
		assertEquals(View.VISIBLE, m.findViewById(R.id.textViewUnLockApp).getVisibility());

		away(mainCtl, Duration.ofSeconds(3));
		ActivityController<login> loginCtl = next(mainCtl, login.class);
		// The answer matches without regard to case, and the dialog then shows the stored
		// password.
		assertEquals(m.getString(R.string.Password) + ": rose7", answer(loginCtl.get(), "fluffy"));
		unlock(loginCtl, "rose7");
	}

	@Test
	public void locksOnStartAndOnReturnButNotInsideTheAppNorAfterAHandOver() {
		storePassword("rose7");
		main m = launch();
		// FLAG_SECURE is set on main's window, and below it is checked on the entry screen too.
		assertTrue(secure(m));
		unlock(next(mainCtl, login.class), "rose7");
		assertNull(shadowOf(m).getNextStartedActivity());

		// To the app's own entry screen, out to the gallery for a long time, back, and home.
		m.findViewById(R.id.IBAdd).performClick();
		ActivityController<newrecord> recCtl = next(mainCtl, newrecord.class);
		newrecord rec = recCtl.get();
		assertNull(shadowOf(rec).getNextStartedActivity());
		assertTrue(secure(rec));
		rec.findViewById(R.id.IBSelect_photo).performClick();
		Intent pick = shadowOf(rec).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Five minutes away in the gallery, started from inside the app, must not bring up login
		// on return.
		recCtl.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		shadowOf(rec).receiveResult(pick, Activity.RESULT_CANCELED, null);
		recCtl.restart().resume();
		idle();
		assertNull(shadowOf(rec).getNextStartedActivity());
		rec.onBackPressed();
		back(recCtl, mainCtl);
		assertNull(shadowOf(m).getNextStartedActivity());

		// An entry sent by mail: the mail app may take long.
		ListView list = (ListView) m.findViewById(R.id.listViewRecords);
		// A long press on the first row opens the dialog from which the entry is sent by mail.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		ShadowDialog.getLatestDialog().findViewById(R.id.textViewSend).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.textViewMail).performClick();
		idle();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, shadowOf(m).getNextStartedActivity().getAction());
		// After the mail hand-over even five minutes away does not lock.
		away(mainCtl, Duration.ofMinutes(5));
		assertNull(shadowOf(m).getNextStartedActivity());

		// One second away does not lock, but three seconds does, so the limit lies between these
		// two times.
		away(mainCtl, Duration.ofSeconds(1));
		assertNull(shadowOf(m).getNextStartedActivity());
		away(mainCtl, Duration.ofSeconds(3));
		assertEquals(login.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unlockWithThePlainOrEncryptedPassword() throws Exception {
		storePassword("rose7");
		main m = launch();
		ActivityController<login> loginCtl = next(mainCtl, login.class);
		login l = loginCtl.get();
		type(l, R.id.editTextLoginPassword, "rose6");
		l.findViewById(R.id.buttonLogin).performClick();
		assertEquals(l.getString(R.string.RepeatPassword), dialogText(R.id.textViewWarning));
		assertEquals("", text(l, R.id.editTextLoginPassword));
		assertFalse(l.isFinishing());

		// Spaces around the password are ignored, so " rose7 " unlocks.
		unlock(loginCtl, " rose7 ");
		assertNull(shadowOf(m).getNextStartedActivity());
		assertTrue(texts(m).contains(m.getString(R.string.FirstNoteTitle)));

		// An encrypted stored value is also accepted, once it has been decrypted with the same
		// key.
		prefs().edit().putString("PasswdText", new StringEncrypter("CHANGE_ME_VECTOR").encrypt("lily3")).commit();
		away(mainCtl, Duration.ofSeconds(3));
		unlock(next(mainCtl, login.class), "lily3");
		assertNull(shadowOf(m).getNextStartedActivity());
	}

	@Test
	public void forgotPasswordAsksTheSecretQuestion() {
		storePassword("rose7");
		launch();
		login l = next(mainCtl, login.class).get();

		// Case and spaces around the answer are ignored.
		assertEquals(l.getString(R.string.Password) + ": rose7", answer(l, "  fLUFFY "));
		// A wrong answer gives the incorrect-answer text with "!" added, and login stays open.
		assertEquals(l.getString(R.string.AnswerIncorrect) + "!", answer(l, "Rex"));
		assertFalse(l.isFinishing());
	}

	@Test
	public void unlockWithAFinger() {
		storePassword("rose7");
		Context app = RuntimeEnvironment.getApplication();
		ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
		// The finger icon needs detected hardware, an enrolled print and a secure keyguard, so all
		// three are set before main starts.
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
		shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
		main m = launch();
		ActivityController<login> loginCtl = next(mainCtl, login.class);
		login l = loginCtl.get();
		assertEquals(View.VISIBLE, l.findViewById(R.id.finger_icon).getVisibility());

		// A failed scan shows a toast and leaves login open; only a success finishes it.
		sensor.authenticationFails();
		idle();
		assertEquals("Authentication failed", ShadowToast.getTextOfLatestToast());
		assertFalse(l.isFinishing());
		sensor.authenticationSucceeds();
		idle();
		assertTrue(l.isFinishing());
		back(loginCtl, mainCtl);
		assertNull(shadowOf(m).getNextStartedActivity());

		// The setting is read when login is shown again, so the next lock hides the icon.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("CheckBoxDisableFingerPrint", true).commit();
		away(mainCtl, Duration.ofSeconds(3));
		l = next(mainCtl, login.class).get();
		assertEquals(View.GONE, l.findViewById(R.id.finger_icon).getVisibility());
	}

	@Test
	public void removeTheLock() {
		storePassword("rose7");
		main m = launch();
		unlock(next(mainCtl, login.class), "rose7");
		m.findViewById(R.id.ButtonPreSettings).performClick();
		m.findViewById(R.id.textViewUnLockApp).performClick();
		// The removal dialog needs Apply; after that all three keys are gone and nothing locks.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonApply).performClick();
		idle();

		assertFalse(prefs().contains("PasswdText"));
		assertFalse(prefs().contains("SecretQuestion"));
		assertFalse(prefs().contains("SecretAnswer"));
		assertEquals(View.VISIBLE, m.findViewById(R.id.textViewLockApp).getVisibility());
		assertEquals(View.GONE, m.findViewById(R.id.textViewUnLockApp).getVisibility());
		away(mainCtl, Duration.ofSeconds(3));
		assertNull(shadowOf(m).getNextStartedActivity());
	}

	// --- helpers ---

	private main launch() {
		mainCtl = launchMain();
		return mainCtl.get();
	}

	private static void storePassword(String passwd) {
		// Stores the password as plain text, which login accepts as well as an encrypted value.
		prefs().edit().putString("PasswdText", passwd).putString("SecretQuestion", QUESTION)
				.putString("SecretAnswer", "Fluffy").commit();
	}

	private static boolean secure(Activity activity) {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
	}

	/** Types the password on login and unlocks: login closes and the locked screen comes back. */
	private void unlock(ActivityController<login> loginCtl, String passwd) {
		type(loginCtl.get(), R.id.editTextLoginPassword, passwd);
		loginCtl.get().findViewById(R.id.buttonLogin).performClick();
		// Login must finish on its own before back() returns the test to main.
		assertTrue(loginCtl.get().isFinishing());
		back(loginCtl, mainCtl);
	}

	/** Forgot password: checks the question shown, answers it and gives back the message shown. */
	private static String answer(login l, String answer) {
		((ViewGroup) l.findViewById(R.id.LLForgotpass)).getChildAt(0).performClick();
		Dialog forgot = ShadowDialog.getLatestDialog();
		assertEquals(QUESTION, ((TextView) forgot.findViewById(R.id.textViewQuestion)).getText().toString());
		((EditText) forgot.findViewById(R.id.editTextAnswer)).setText(answer);
		forgot.findViewById(R.id.buttonSelect).performClick();
		return dialogText(R.id.textViewWarning);
	}

	private static String dialogText(int id) {
		// Runs pending tasks first so that the latest dialog is the one showing the warning.
		idle();
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/** The user leaves the app from the screen of ctl for the given time and comes back. */
	private static void away(ActivityController<?> ctl, Duration time) {
		ctl.pause().stop();
		// Moves the main looper's clock forward by the given time while the screen is stopped, so
		// the app sees that much time away.
		shadowOf(Looper.getMainLooper()).idleFor(time);
		ctl.restart().resume();
		// Runs what the resume posted, so that any login start can be seen with
		// getNextStartedActivity.
		idle();
	}
}
