package app.diary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.zip.ZipFile;

public class SettingsScratchTest extends DiaryTestCase {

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

	static String waitAlert() throws Exception {
		for (int i = 0; i < 200; i++) {
			idle();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
				return shadowOf((AlertDialog) d).getMessage().toString();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no alert");
	}

	@Test
	public void explore() throws Exception {
		org.robolectric.android.controller.ActivityController<main> mc = Robolectric.buildActivity(main.class).setup();
		idle();
		main m = mc.get();
		m.buttonAddOnClick(null);
		Intent toNew = shadowOf(m).getNextStartedActivityForResult().intent;
		newrecord n = Robolectric.buildActivity(newrecord.class, toNew).setup().get();
		idle();
		((EditText) n.findViewById(R.id.editTextNoteTitle)).setText("Trip");
		((EditText) n.findViewById(R.id.editTextNote)).setText("Sea");
		n.DrawImage(null);
		Intent toDraw = shadowOf(n).getNextStartedActivityForResult().intent;
		DrawActivity d = Robolectric.buildActivity(DrawActivity.class, toDraw).setup().get();
		idle();
		System.out.println("views " + texts(d));
		((android.view.ViewGroup) d.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
		android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		root.getChildAt(0).performClick();
		idle();
		System.out.println("draw finished " + d.isFinishing() + " " + shadowOf(d).getResultCode());
		shadowOf(n).receiveResult(toDraw, Activity.RESULT_OK, shadowOf(d).getResultIntent());
		idle();
		n.CloseSaveActivity(null);
		idle();
		shadowOf(m).receiveResult(toNew, shadowOf(n).getResultCode(), shadowOf(n).getResultIntent());
		idle();
		System.out.println("main " + texts(m));
		File media = new File(Environment.getExternalStorageDirectory(), "PrivateDiary/Media");
		System.out.println("media " + java.util.Arrays.toString(media.list()));

		m.findViewById(R.id.ButtonPreSettings).performClick();
		m.findViewById(R.id.textViewSettings).performClick();
		Preferences p = next(m, Preferences.class);
		clickPref(p, "DataBackUpTotal");
		AlertDialog yes = (AlertDialog) ShadowDialog.getLatestDialog();
		yes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		System.out.println("alert " + waitAlert());
		File zip = new File(Environment.getExternalStorageDirectory(), "PrivateDiaryBackup.zip");
		System.out.println("zip " + zip.exists());
		try (ZipFile z = new ZipFile(zip)) { z.stream().forEach(e -> System.out.println(" " + e.getName() + " " + e.getSize())); }
		// change: delete the Trip entry and its photo
		app.diary.db.dbinterface dba = new app.diary.db.dbinterface(p);
		android.database.Cursor c = dba.Records_select(true, false);
		c.moveToFirst();
		System.out.println("first " + c.getString(8));
		dba.Records_delete(c.getInt(0));
		c.close();
		dba.close();
		for (File f : media.listFiles()) if (f.getName().endsWith(".DIARY")) f.delete();
		p.finish();
		mc.pause().resume(); idle();
		System.out.println("main after delete " + text(m, R.id.textViewTotalRecords));
		m.findViewById(R.id.ButtonPreSettings).performClick();
		m.findViewById(R.id.textViewSettings).performClick();
		p = next(m, Preferences.class);
		clickPref(p, "DataRestoreTotal");
		yes = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("restore q " + shadowOf(yes).getMessage());
		yes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		System.out.println("alert " + waitAlert());
		System.out.println("media " + java.util.Arrays.toString(media.list()));
		System.out.println("upd " + Funcs.makeUpdateActivity);
		mc.pause().resume();
		idle();
		System.out.println("main after restore " + text(m, R.id.textViewTotalRecords) + texts(m));
	}
}
