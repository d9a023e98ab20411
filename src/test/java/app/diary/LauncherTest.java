/*
 * Starts the main list and checks that it shows the three first-launch entry titles, an entry
 * counter reading "ENTRIES: 3/3" and the "[Add entry]" text, using the helpers of DiaryTestCase.
 */
package app.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class LauncherTest extends DiaryTestCase {

	@Test
	public void freshInstallListsTheThreeFirstLaunchEntries() {
		main activity = startMain();

		List<String> screen = texts(activity);
		assertEquals("ENTRIES: 3/3", text(activity, R.id.textViewTotalRecords));
		assertTrue(screen.contains(activity.getString(R.string.FirstNoteTitle)));
		assertTrue(screen.contains(activity.getString(R.string.FirstNoteTitle1)));
		assertTrue(screen.contains(activity.getString(R.string.FirstNoteTitle3)));
		assertTrue(screen.contains("[Add entry]"));
	}
}
