package app.diary;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.zip.ZipFile;

public class SettingsScratch2Test extends DiaryTestCase {

	@Test
	public void mail() throws Exception {
		main m = startMain();
		AlarmManager am = (AlarmManager) m.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			System.out.println("alarm at start " + new java.util.Date(a.getTriggerAtMs()) + " " + shadowOf(a.operation).getSavedIntent().getExtras());
		m.findViewById(R.id.ButtonPreSettings).performClick();
		m.findViewById(R.id.textViewSettings).performClick();
		Preferences p = next(m, Preferences.class);
		SettingsScratchTest.clickPref(p, "SendAllToMail");
		AlertDialog yes = (AlertDialog) ShadowDialog.getLatestDialog();
		yes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent send = null;
		for (int i = 0; i < 100 && send == null; i++) { idle(); send = shadowOf(p).getNextStartedActivity(); Thread.sleep(50); }
		System.out.println("send " + send + " " + send.getExtras());
		File zip = new File(Environment.getExternalStorageDirectory(), "PrivateDiary/allentries.zip");
		try (ZipFile z = new ZipFile(zip)) { z.stream().forEach(e -> { try { System.out.println(" " + e.getName() + "\n" + new String(z.getInputStream(e).readAllBytes())); } catch (Exception x) {} }); }
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			System.out.println("alarm " + new java.util.Date(a.getTriggerAtMs()) + " " + shadowOf(a.operation).getSavedIntent().getExtras());
		ShadowAlarmManager.ScheduledAlarm cleanup = null;
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getExtras() == null) cleanup = a;
		shadowOf(am).fireAlarm(cleanup);
		idle();
		System.out.println("zip after alarm " + zip.exists());
	}

	@Test
	public void deletes() throws Exception {
		main m = startMain();
		m.findViewById(R.id.ButtonPreSettings).performClick();
		m.findViewById(R.id.textViewSettings).performClick();
		Preferences p = next(m, Preferences.class);
		SettingsScratchTest.clickPref(p, "DeleteCategory");
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("cat dialog " + d + " " + texts2(d));
		ListView lv = d.findViewById(R.id.lvCategory);
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		d.findViewById(R.id.buttonSelect).performClick();
		idle();
		app.diary.db.dbinterface dba = new app.diary.db.dbinterface(p);
		android.database.Cursor c = dba.Categories_select(false);
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) System.out.println("cat " + c.getInt(0) + " " + c.getString(1) + " " + c.getString(2));
		c.close();
		c = dba.DeletedItems_select();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) System.out.println("del " + c.getString(0) + " " + c.getString(1));
		c.close();
		c = dba.Tags_select(false);
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) System.out.println("tag " + c.getInt(0) + " " + c.getString(1) + " " + c.getString(2));
		c.close();
		dba.close();
		SettingsScratchTest.clickPref(p, "DeleteTag");
		System.out.println("tag dialog " + ShadowDialog.getLatestDialog());
		SettingsScratchTest.clickPref(p, "NotifyMeSetTime");
		d = ShadowDialog.getLatestDialog();
		System.out.println("time dialog " + d + texts2(d));
		SettingsScratchTest.clickPref(p, "NotifyMeDayOfWeek");
		d = ShadowDialog.getLatestDialog();
		System.out.println("dow dialog " + d + texts2(d));
	}

	static java.util.List<String> texts2(Dialog d) { return app.diary.host.Start.visibleTexts(d.getWindow().getDecorView()); }
}
