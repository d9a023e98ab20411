/*
 * Drives the diary's entry screens end to end from a fresh install: adding, editing, viewing,
 * deleting, sending and closing entries. Each test starts main, opens newrecord or records_pager
 * through the helpers, which also take the started intent and hand results back. It then checks
 * what the screens show, the database rows through dbinterface, and the intents the app starts. A
 * fresh install already holds three entries, so one new entry makes the count 4/4.
 */
package app.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import app.diary.db.add_record_collection;
import app.diary.db.dbinterface;
import app.diary.host.Start;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EntriesTest extends DiaryTestCase {

	/**
	 * Fills every field of a new entry by hand, including a new category and a new tag typed into
	 * dialogs, and checks how the saved row shows them.
	 */
	@Test
	public void addEntryWithCategoryTagsDateTimeAndEmotion() {
		main list = startMain();
		list.findViewById(R.id.IBAdd).performClick();
		newrecord entry = next(list, newrecord.class);
		type(entry, R.id.editTextNoteTitle, "Trip");
		type(entry, R.id.editTextNote, "We went to the lake");
		entry.AddCategory(null);
		Dialog d = dialog();
		type(d, R.id.editTextTag, "Garden");
		click(d, R.id.buttonSelect);
		assertEquals("Garden", text(entry, R.id.spinnerCategory));
		entry.findViewById(R.id.spinnerCategory).performClick();
		d = dialog();
		ListView categories = d.findViewById(R.id.lvCategory);
		// Picking a category from the list replaces the one just typed in ("Garden"), so Work is
		// what the saved row shows.
		shadowOf(categories).performItemClick(categories.getCount() - 1); // Work
		click(d, R.id.buttonSelect);
		entry.AddTag(null);
		d = dialog();
		type(d, R.id.editTextTag, "lake");
		click(d, R.id.buttonSelect);
		entry.findViewById(R.id.editTextSetTag).performClick();
		d = dialog();
		// Tags picked from the list join those already set; the field shows them as "favourite,
		// lake".
		shadowOf((ListView) d.findViewById(R.id.lvCategory)).performItemClick(0); // favourite
		click(d, R.id.buttonSelect);
		assertEquals("favourite, lake", text(entry, R.id.editTextSetTag));
		entry.findViewById(R.id.buttonNewDate).performClick();
		d = dialog();
		((DatePicker) d.findViewById(R.id.datePicker1)).updateDate(2025, 4, 9);
		click(d, R.id.buttonSelect);
		entry.findViewById(R.id.buttonNewTime).performClick();
		d = dialog();
		((TimePicker) d.findViewById(R.id.timePicker1)).setHour(7);
		((TimePicker) d.findViewById(R.id.timePicker1)).setMinute(30);
		click(d, R.id.buttonSelect);
		entry.findViewById(R.id.imageButtonEmotion).performClick();
		// Grid position n is smile_{n+1}, so position 3 gives smile_4, checked below.
		shadowOf((GridView) dialog().findViewById(R.id.gridviewEmotion)).performItemClick(3);
		idle();
		save(entry, list);

		// The count reads shown/total; both are 4 because no filter is set.
		assertEquals("ENTRIES: 4/4", text(list, R.id.textViewTotalRecords));
		View row = row(list, "Trip");
		// The row upper-cases the weekday, month, category and tags, but not the title or note.
		assertTrue(Start.visibleTexts(row).containsAll(List.of("FRIDAY", "9", "MAY", "2025", "7:30 AM", "Trip",
				"We went to the lake", "WORK", "FAVOURITE, LAKE", "[Mood]")));
		ImageView mood = row.findViewById(R.id.imageViewSmile);
		assertEquals(R.drawable.smile_4, shadowOf(mood.getDrawable()).getCreatedFromResId());
		// The next new entry starts in the category used last.
		list.findViewById(R.id.IBAdd).performClick();
		assertEquals("Work", text(next(list, newrecord.class), R.id.spinnerCategory));
	}

	@Test
	public void editEntryFromTheListsContextDialog() {
		main list = startMain();
		write(list, "Trip", "We went to the lake", null, 2025, 4, 9);
		newrecord entry = edit(list, "Trip");
		assertEquals("EDIT ENTRY", text(entry, R.id.TopTextViewEditEntry));
		assertEquals("We went to the lake", text(entry, R.id.editTextNote));
		type(entry, R.id.editTextNote, "We swam in the lake");
		save(entry, list);
		// The list refreshes the edited row after another thread posts its result, so the check
		// polls the main looper rather than reading the row at once.
		waitUntil(() -> Start.visibleTexts(row(list, "Trip")).contains("We swam in the lake"));
		assertEquals("ENTRIES: 4/4", text(list, R.id.textViewTotalRecords));
	}

	@Test
	public void viewSwipeAndUseThePagersEditAndDelete() {
		main list = startMain();
		write(list, "Monday", "First day", null, 2025, 4, 5);
		newrecord tuesday = compose(list, "Tuesday", "Second day", "lake", 2025, 4, 6);
		tuesday.ShowEmotion(null);
		GridView smileys = dialog().findViewById(R.id.gridviewEmotion);
		View cell = smileys.getAdapter().getView(0, null, smileys);
		// Passing cell back as the recycled view for position 1 checks that the adapter rebinds
		// the image: the reused view must now hold smile_2.
		smileys.getAdapter().getView(1, cell, smileys); // recycled for the next position
		assertTrue(shadowOf(((BitmapDrawable) ((ImageView) cell).getDrawable()).getBitmap()).getDescription().contains("smile_2"));
		shadowOf(smileys).performItemClick(1);
		idle();
		save(tuesday, list);
		dbinterface dba = new dbinterface(list);
		// Tags are kept as extra rows of kind "Tag" under the record id, not in the record row
		// itself.
		assertEquals("lake", new add_record_collection(dba).GetAddRecordsArray(id(list, "Tuesday"), "Tag").get(0).getRecord_add_value());
		dba.close();
		records_pager pager = open(list, "Tuesday");
		// The pager shows its 0-based page as page + 1 over the count, so Tuesday here is page 3
		// and reads 4/5.
		assertEquals("ENTRY 4/5", text(pager, R.id.textViewShownEntry));
		assertTrue(Start.visibleTexts(page(pager)).containsAll(List.of("Tuesday", "Second day", "6", "MAY", "2025", "TUESDAY", "FAMILY", "LAKE")));
		ImageView mood = page(pager).findViewById(R.id.ShowRecordSmile);
		assertEquals(R.drawable.smile_2, shadowOf(mood.getDrawable()).getCreatedFromResId());
		ViewPager swipe = pager.findViewById(R.id.viewpager);
		// false turns off the smooth scroll, so after idle the pager has settled and page() finds
		// the child whose left edge matches the scroll.
		swipe.setCurrentItem(4, false);
		idle();
		assertEquals("ENTRY 5/5", text(pager, R.id.textViewShownEntry));
		assertTrue(Start.visibleTexts(page(pager)).containsAll(List.of("Monday", "First day", "5", "MONDAY")));
		// Goes back to Tuesday's page so that Edit opens Tuesday rather than Monday.
		swipe.setCurrentItem(3, false);
		idle();
		pager.findViewById(R.id.Edit).performClick();
		newrecord entry = next(pager, newrecord.class);
		type(entry, R.id.editTextNote, "Second day, rainy");
		save(entry, pager);
		// Saving from the pager refreshes the page it shows at once.
		assertTrue(Start.visibleTexts(page(pager)).contains("Second day, rainy"));
		pager.CloseActivity(null);
		// Closing the pager returns its result to main, which then reloads the edited row.
		back(pager, list);
		waitUntil(() -> Start.visibleTexts(row(list, "Tuesday")).contains("Second day, rainy"));

		pager = open(list, "Tuesday");
		pager.findViewById(R.id.Delete).performClick();
		click(dialog(), R.id.buttonApply);
		back(pager, list);
		// The pager's delete drops the count back to the fresh install's 4/4.
		assertEquals("ENTRIES: 4/4", text(list, R.id.textViewTotalRecords));
		assertFalse(texts(list).contains("Tuesday"));
	}

	@Test
	public void deleteEntryAsksAndRemovesItsRowsAndPhotoAndLogsItsGuid() throws Exception {
		main list = startMain();
		newrecord trip = compose(list, "Trip", "We went to the lake", null);
		File photo = draw(trip);
		save(trip, list);
		int id = id(list, "Trip");
		String guid = record(id).getGUID();
		longPress(list, "Trip");
		click(dialog(), R.id.textViewDelete);
		assertEquals(list.getString(R.string.IsDeleteEntry), ((TextView) dialog().findViewById(R.id.textViewWarning)).getText().toString());
		click(dialog(), R.id.buttonCancel);
		assertEquals("ENTRIES: 4/4", text(list, R.id.textViewTotalRecords));
		// Cancel leaves the entry and its photo file in place.
		assertTrue(photo.exists());

		longPress(list, "Trip");
		click(dialog(), R.id.textViewDelete);
		click(dialog(), R.id.buttonApply);
		assertEquals("ENTRIES: 3/3", text(list, R.id.textViewTotalRecords));
		assertFalse(photo.exists());
		dbinterface dba = new dbinterface(list);
		assertEquals(0, count(dba.Records_select(id, false)));
		assertEquals(0, count(dba.RecordsADD_Select_By_Record_ID(id)));
		Cursor deleted = dba.DeletedItems_select();
		// The deleted-items log starts empty on a fresh install, so its first row is this
		// deletion: column 0 the kind, column 1 the GUID.
		assertTrue(deleted.moveToFirst());
		assertEquals(Funcs.DeletedEntryType, deleted.getString(0));
		assertEquals(guid, deleted.getString(1));
		deleted.close();
		dba.close();
	}

	@Test
	public void sendEntryByMailWithItsPhotoOrToTwitter() throws Exception {
		main list = startMain();
		newrecord trip = compose(list, "Trip", "We went to the lake", null);
		draw(trip);
		save(trip, list);
		int id = id(list, "Trip");
		longPress(list, "Trip");
		click(dialog(), R.id.textViewSend);
		click(dialog(), R.id.textViewMail);
		Intent mail = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("Trip (Private Diary)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("We went to the lake", mail.getStringExtra(Intent.EXTRA_TEXT));
		ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The attachment is a copy in the export folder named from the record id; for id 7 this is
		// privatediary_7_0.jpg.
		File copy = new File(main.exportDirectory, "privatediary_" + id + "_0.jpg");
		assertEquals(List.of(Uri.fromFile(copy)), attached);
		assertTrue(copy.length() > 0);

		longPress(list, "Trip");
		click(dialog(), R.id.textViewSend);
		click(dialog(), R.id.textViewTwitter);
		// With no activity for that component the app shows an error and starts nothing.
		assertEquals(list.getString(R.string.ErrorTwitter), ((TextView) dialog().findViewById(R.id.textViewWarning)).getText().toString());
		assertEquals(null, shadowOf(list).getNextStartedActivity());

		ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.PostActivity");
		IntentFilter share = new IntentFilter(Intent.ACTION_SEND);
		share.addDataType("text/plain");
		// Registers that component for text/plain ACTION_SEND; the app then targets it by name, as
		// the component check shows.
		shadowOf(list.getPackageManager()).addActivityIfNotPresent(twitter);
		shadowOf(list.getPackageManager()).addIntentFilterForActivity(twitter, share);
		longPress(list, "Trip");
		click(dialog(), R.id.textViewSend);
		click(dialog(), R.id.textViewTwitter);
		Intent tweet = shadowOf(list).getNextStartedActivity();
		assertEquals(twitter, tweet.getComponent());
		// The tweet text is the title, a newline, then the note.
		assertEquals("Trip\nWe went to the lake", tweet.getStringExtra(Intent.EXTRA_TEXT));

		// With no mail app the list and the viewer say so.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With activity checks on, starting an intent that nothing resolves throws. Only the
		// Twitter component is registered, so the mail send fails and both screens show ErrorMail.
		longPress(list, "Trip");
		click(dialog(), R.id.textViewSend);
		click(dialog(), R.id.textViewMail);
		assertEquals(list.getString(R.string.ErrorMail), ((TextView) dialog().findViewById(R.id.textViewWarning)).getText().toString());
		records_pager pager = open(list, "Trip");
		pager.findViewById(R.id.Send).performClick();
		click(dialog(), R.id.textViewMail);
		assertEquals(list.getString(R.string.ErrorMail), ((TextView) dialog().findViewById(R.id.textViewWarning)).getText().toString());
	}

	@Test
	public void closingWithUnsavedChangesAsksToSave() {
		main list = startMain();
		list.buttonAddOnClick(null);
		newrecord entry = next(list, newrecord.class);
		type(entry, R.id.editTextNoteTitle, "Draft");
		entry.CloseActivity(null);
		Dialog ask = dialog();
		assertEquals(list.getString(R.string.SaveChanges), ((TextView) ask.findViewById(R.id.textViewWarning)).getText().toString());
		// Apply saves the draft before closing, so the count rises to 4/4.
		click(ask, R.id.buttonApply);
		back(entry, list);
		assertEquals("ENTRIES: 4/4", text(list, R.id.textViewTotalRecords));

		list.buttonAddOnClick(null);
		ActivityController<newrecord> scrap = Robolectric.buildActivity(newrecord.class, shadowOf(list).getNextStartedActivity()).setup();
		type(scrap.get(), R.id.editTextNoteTitle, "Scrap");
		// Back needs both the down and the up event. The screen stays open while the save question
		// is up, and Cancel then discards and finishes.
		scrap.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		scrap.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(scrap.get().isFinishing());
		ask = dialog();
		assertEquals(list.getString(R.string.SaveChanges), ((TextView) ask.findViewById(R.id.textViewWarning)).getText().toString());
		click(ask, R.id.buttonCancel);
		assertTrue(scrap.get().isFinishing());
		scrap.pause().stop().destroy();
		dbinterface dba = new dbinterface(list);
		// Still 4, so "Scrap" was not saved.
		assertEquals(4, dba.GetRecordsCount());

		// Save keeps the screen open; what is typed after it is saved when the app goes to the background.
		list.buttonAddOnClick(null);
		ActivityController<newrecord> kept = Robolectric.buildActivity(newrecord.class, shadowOf(list).getNextStartedActivity()).setup();
		type(kept.get(), R.id.editTextNoteTitle, "Kept");
		// IBSave stores the entry and leaves the screen open, unlike IBCloseAndSave.
		kept.get().findViewById(R.id.IBSave).performClick();
		type(kept.get(), R.id.editTextNote, "Typed after saving");
		// Pause and stop alone must store the note typed after the save; nothing else saves it.
		kept.pause().stop();
		List<String> notes = new ArrayList<String>();
		Cursor rows = dba.Records_select(true, false);
		while (rows.moveToNext()) notes.add(rows.getString(rows.getColumnIndex("note_text")));
		rows.close();
		assertTrue(notes.contains("Typed after saving"));
		dba.close();
	}

	@Test
	public void emptyCategoryOrTagIsSkippedAndAnExistingTagIsNotAddedTwice() {
		main list = startMain();
		list.buttonAddOnClick(null);
		newrecord entry = next(list, newrecord.class);
		dbinterface dba = new dbinterface(list);
		int categories = count(dba.Categories_select(false));
		int tags = count(dba.Tags_select(false));
		String category = text(entry, R.id.spinnerCategory);
		entry.AddCategory(null);
		click(dialog(), R.id.buttonSelect);
		assertEquals(categories, count(dba.Categories_select(false)));
		assertEquals(category, text(entry, R.id.spinnerCategory));
		entry.AddTag(null);
		click(dialog(), R.id.buttonSelect);
		assertEquals(tags, count(dba.Tags_select(false)));
		assertEquals("", text(entry, R.id.editTextSetTag));
		entry.AddTag(null);
		type(dialog(), R.id.editTextTag, "favourite, lake");
		click(dialog(), R.id.buttonSelect);
		// Only one tag is added for "favourite, lake": favourite already exists, lake is new.
		assertEquals(tags + 1, count(dba.Tags_select(false)));
		entry.AddTag(null);
		type(dialog(), R.id.editTextTag, "lake");
		click(dialog(), R.id.buttonSelect);
		// Typing an existing tag again adds no duplicate row.
		assertEquals(tags + 1, count(dba.Tags_select(false)));
		dba.close();
	}

	@Test
	public void optionsMenuAddsOpensSettingsAndExits() {
		main list = startMain();
		RoboMenu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		assertEquals(3, menu.size());
		list.onOptionsItemSelected(menu.findItem(R.id.AddRecord));
		// New entry is started for a result with request code NEW_ENTRY, so main can react when it
		// returns. Settings is started without a result.
		ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(newrecord.class.getName(), add.intent.getComponent().getClassName());
		assertEquals(Funcs.NEW_ENTRY, add.requestCode);
		list.onOptionsItemSelected(menu.findItem(R.id.Settings));
		assertEquals(Preferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		list.onOptionsItemSelected(menu.findItem(R.id.Exit));
		assertTrue(list.isFinishing());
	}
}
