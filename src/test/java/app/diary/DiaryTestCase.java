package app.diary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.diary.host.Start;
import app.diary.host.DropboxService;
import app.diary.host.SyncService;
import app.diary.host.WeatherService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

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
		main activity = Robolectric.buildActivity(main.class).setup().get();
		idle();
		return activity;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity that {@code from} started last, created and resumed with its intent. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	protected static List<String> texts(Activity activity) {
		return Start.visibleTexts(activity.getWindow().getDecorView());
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
