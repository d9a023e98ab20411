/*
 * The start of the app on this machine. Robolectric is the Android host here: this launcher runs
 * the manifest's launcher activity inside Robolectric, as a user would open the app, and prints
 * what the screen then shows, its visible texts top to bottom. It is the host's part, not a test:
 * it asserts nothing.
 *
 * Run: mvn -q test-compile exec:exec
 */
package app.diary.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Start {

	/** The stand-ins of the outside services, on this machine. */
	public static SyncService sync;
	public static WeatherService weather;
	public static DropboxService dropbox;

	public static void main(String[] args) throws IOException {
		startServices();
		Result result = new JUnitCore().run(Screen.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Starts the sync, weather and Dropbox stand-ins on free ports and points the app's settings
	 * at them: the system properties diary.sync.url (Funcs.URL) and diary.weather.url
	 * (RemoteFetch), and Dropbox's hosts routed to its stand-in. This comes before the app's
	 * classes load, as Funcs.URL is read once.
	 */
	public static synchronized void startServices() throws IOException {
		if (sync != null) {
			return;
		}
		sync = SyncService.start(0);
		System.setProperty("diary.sync.url", sync.url());
		weather = WeatherService.start(0);
		System.setProperty("diary.weather.url", weather.url());
		dropbox = DropboxService.start(0);
		DropboxService.routeDropboxHostsTo(dropbox);
	}

	/** Runs inside Robolectric's Android environment. */
	@RunWith(RobolectricTestRunner.class)
	@Config(qualifiers = "w360dp-h800dp")
	public static class Screen {

		@Test
		public void open() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			grantRequestedPermissions(app);
			java.security.Security.addProvider(new keystore.AndroidKeyStoreProvider());

			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(app.getPackageName());
			ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
			Class<? extends Activity> launcher = Class.forName(info.activityInfo.name)
					.asSubclass(Activity.class);

			Activity activity = Robolectric.buildActivity(launcher).setup().get();
			Shadows.shadowOf(Looper.getMainLooper()).idle();

			System.out.println("== " + activity.getClass().getName() + " ==");
			for (String line : visibleTexts(activity.getWindow().getDecorView())) {
				System.out.println(line);
			}
		}
	}

	/** The user allows what the app asks for at its first start. */
	public static void grantRequestedPermissions(Application app) throws Exception {
		PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS);
		if (pkg.requestedPermissions != null) {
			Shadows.shadowOf(app).grantPermissions(pkg.requestedPermissions);
		}
	}

	/** Texts of the shown text views, ordered by their place on the screen. */
	public static List<String> visibleTexts(View root) {
		List<View> views = new ArrayList<View>();
		collect(root, views);
		views.sort((a, b) -> {
			int[] pa = new int[2];
			int[] pb = new int[2];
			a.getLocationOnScreen(pa);
			b.getLocationOnScreen(pb);
			return pa[1] != pb[1] ? Integer.compare(pa[1], pb[1]) : Integer.compare(pa[0], pb[0]);
		});
		List<String> lines = new ArrayList<String>();
		for (View v : views) {
			CharSequence text = v instanceof TextView ? ((TextView) v).getText()
					: "[" + v.getContentDescription() + "]";
			if (text != null && text.toString().trim().length() > 0) {
				lines.add(text.toString().trim().replace('\n', ' '));
			}
		}
		return lines;
	}

	private static void collect(View view, List<View> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView
				|| (view instanceof ImageView && view.getContentDescription() != null)) {
			out.add(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
