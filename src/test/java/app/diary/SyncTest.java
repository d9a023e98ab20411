package app.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SyncTest extends DiaryTestCase {

	@Test
	public void probe() throws Exception {
		main list = startMain();
		list.findViewById(R.id.ButtonPreSettings).performClick();
		list.findViewById(R.id.textViewSettings).performClick();
		Preferences prefs = next(list, Preferences.class);
		clickPref(prefs, "SignUp");
		sign_up up = next(prefs, sign_up.class);
		type(up, R.id.editTextPreferenceSetLogin, "anna");
		type(up, R.id.editTextPreferenceSetEmail, "anna@example.org");
		type(up, R.id.editTextPreferenceSetPasswd1, "secret1");
		type(up, R.id.editTextPreferenceSetPasswd2, "secret1");
		up.findViewById(R.id.buttonRegister).performClick();
		for (int i = 0; i < 100 && !up.isFinishing(); i++) { Thread.sleep(20); idle(); }
		System.out.println("toast " + ShadowToast.getTextOfLatestToast());
		System.out.println(list.getSharedPreferences("PRIVATEDIARYCONST", 0).getAll());
		list.SyncClick(list.findViewById(R.id.SyncButton));
		System.out.println("progress " + list.findViewById(R.id.progressBar).getVisibility());
		for (int i = 0; i < 300 && Funcs.isSyncing; i++) { Thread.sleep(20); idle(); }
		System.out.println("synced " + Funcs.isSyncing + " " + syncService.entryTitles("anna") + syncService.categories("anna") + syncService.tags("anna"));
		System.out.println("dialog " + ShadowDialog.getLatestDialog());
		System.out.println(list.getDatabasePath("private_diary.db") + " " + java.util.Arrays.toString(list.getDatabasePath("private_diary.db").getParentFile().list()));
	}

	static void type(android.app.Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static void clickPref(Preferences p, String key) {
		ListView lv = p.getListView();
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (key.equals(((Preference) a.getItem(i)).getKey())) {
				lv.performItemClick(a.getView(i, null, lv), i, a.getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError(key);
	}
}
