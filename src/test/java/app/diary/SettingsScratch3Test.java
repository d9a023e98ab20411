package app.diary;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;

import app.diary.host.DropboxService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class SettingsScratch3Test extends DiaryTestCase {

	@Test
	public void dropbox() throws Exception {
		main m = startMain();
		m.findViewById(R.id.ButtonPreSettings).performClick();
		m.findViewById(R.id.textViewSettings).performClick();
		Preferences p = next(m, Preferences.class);
		try {
			SettingsScratchTest.clickPref(p, "DropBox");
			Intent auth = shadowOf(p).getNextStartedActivity();
			System.out.println("dropbox click -> " + auth + " lock " + Funcs.DoNotNeedLockScreenTemp);
			org.robolectric.android.controller.ActivityController<com.dropbox.core.android.AuthActivity> ac = org.robolectric.Robolectric.buildActivity(com.dropbox.core.android.AuthActivity.class, auth).setup();
			idle();
			Intent web = shadowOf(ac.get()).getNextStartedActivity();
			System.out.println("web " + web + " " + web.getData());
			String state = web.getData().getQueryParameter("state");
			ac.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("db-YOUR_DROPBOX_APP_KEY://1/connect?oauth_token=oauth2:&oauth_token_secret=tok&uid=42&state=" + state)));
			idle();
			System.out.println("token " + com.dropbox.core.android.Auth.getOAuth2Token() + " finishing " + ac.get().isFinishing());
			p.finish();
		} catch (Throwable t) { t.printStackTrace(System.out); }
		DropboxService s = DropboxService.start(0);
		DropboxService.routeDropboxHostsTo(s);
		m.findViewById(R.id.ButtonPreSettings).performClick();
		m.findViewById(R.id.textViewSettings).performClick();
		p = next(m, Preferences.class);
		System.out.println("enabled " + p.findPreference("DropBoxCopyFiles").isEnabled());
		File zip = new File(Environment.getExternalStorageDirectory(), "PrivateDiaryBackup.zip");
		Files.write(zip.toPath(), "hello".getBytes());
		SettingsScratchTest.clickPref(p, "DropBoxCopyFiles");
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) { Thread.sleep(50); idle(); }
		System.out.println("toast " + ShadowToast.getTextOfLatestToast() + " stored " + (s.file("/PrivateDiaryBackup.zip") == null ? null : new String(s.file("/PrivateDiaryBackup.zip"))));
		zip.delete();
		SettingsScratchTest.clickPref(p, "DropBoxDownloadFiles");
		for (int i = 0; i < 100 && !zip.exists(); i++) { Thread.sleep(50); idle(); }
		Thread.sleep(300); idle();
		System.out.println("toast " + ShadowToast.getTextOfLatestToast() + " file " + new String(Files.readAllBytes(zip.toPath())));
		s.stop();
	}

	@Test
	public void handovers() throws Exception {
		main m = startMain();
		m.clickToBuyFullVersion(null);
		System.out.println("buy " + shadowOf(m).getNextStartedActivity());
		m.findViewById(R.id.ButtonPreSettings).performClick();
		m.findViewById(R.id.textViewSettings).performClick();
		Preferences p = next(m, Preferences.class);
		for (String k : new String[] {"RateApplication", "BuyCoffee", "WriteToDeveloper", "SignIn", "SignUp"}) {
			Funcs.DoNotNeedLockScreenTemp = false;
			SettingsScratchTest.clickPref(p, k);
			Intent i = shadowOf(p).getNextStartedActivity();
			System.out.println(k + " " + i + " " + (i == null ? "" : i.getExtras()) + " lock " + Funcs.DoNotNeedLockScreenTemp);
		}
	}
}
