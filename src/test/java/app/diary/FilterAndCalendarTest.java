/*
 * Tests how main narrows and orders its list: text search, the FilterSettings screen (category,
 * tags, date range), the one-day calendar view, and the look and sort order set in the default
 * preferences. Each test writes entries through main, changes a setting, and reads the "ENTRIES:
 * shown/total" counter, row order and row texts. The filter icon and the empty-result hint show
 * whether a filter is active. The file ends with helpers that open FilterSettings, confirm it back
 * into main, pick dates and read lists.
 */
package app.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.diary.adapters.CalendarAdapter;
import app.diary.adapters.DiaryCursorAdapter;
import app.diary.filter.FilterSettings;
import app.diary.host.Start;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class FilterAndCalendarTest extends DiaryTestCase {

	@Test
	public void searchFiltersByTitleAndTextAndDropClearsIt() {
		main list = startMain();
		write(list, "Lake trip", "Cold water", null, 2025, 4, 5);
		write(list, "Market", "Apples from the lake farm", null, 2025, 4, 6);
		list.MenuActionClick(list.findViewById(R.id.textViewSearch));
		// The search menu item shows the search row, which is hidden otherwise.
		assertEquals(View.VISIBLE, list.findViewById(R.id.SearchTableRow).getVisibility());
		type(list, R.id.editTextSerch, "lake");
		list.findViewById(R.id.ButtonSearch).performClick();
		// Search matches both title and note text, ignoring case: "lake" finds "Lake trip" by
		// title and "Market" by its note, so 2 of 5.
		assertEquals("ENTRIES: 2/5", text(list, R.id.textViewTotalRecords));
		assertEquals(R.drawable.filter_full, icon(list));
		type(list, R.id.editTextSerch, "apples");
		((EditText) list.findViewById(R.id.editTextSerch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("ENTRIES: 1/5", text(list, R.id.textViewTotalRecords));
		assertEquals(0, position(list, "Market"));
		// Dropping the search empties the field, shows all entries and sets the plain icon again.
		list.findViewById(R.id.ButtonDropSearch).performClick();
		assertEquals("", text(list, R.id.editTextSerch));
		assertEquals("ENTRIES: 5/5", text(list, R.id.textViewTotalRecords));
		assertEquals(R.drawable.filter, icon(list));
	}

	@Test
	public void filterByCategoryTagsAndDatesAndHintWhenNothingMatches() {
		main list = startMain();
		write(list, "Swim", "Cold water", "lake", 2025, 4, 5);
		write(list, "Market", "Apples", null, 2025, 4, 20);

		FilterSettings filter = openFilter(list);
		filter.findViewById(R.id.spinnerListCategories).performClick();
		Dialog d = dialog();
		ListView categories = d.findViewById(R.id.lvCategory);
		// The first item means no category filter. Item 1, Family, is picked next.
		assertEquals("[All categories, Family, Ideas, Personal]", Arrays.toString(items(categories)));
		shadowOf(categories).performItemClick(1);
		click(d, R.id.buttonSelect);
		// ok confirms the screen and hands its result to the same main, so the returned list is
		// that main.
		list = ok(filter, list);
		assertEquals("ENTRIES: 2/5", text(list, R.id.textViewTotalRecords));
		assertEquals(R.drawable.filter_full, icon(list));

		filter = openFilter(list);
		// The screen reopens with the filter already set, here Family.
		assertEquals("Family", text(filter, R.id.spinnerListCategories));
		filter.SelectTagsClick(null);
		d = dialog();
		ListView tags = d.findViewById(R.id.lvCategory);
		shadowOf(tags).performItemClick(Arrays.asList(items(tags)).indexOf("lake"));
		click(d, R.id.buttonSelect);
		assertEquals("lake", text(filter, R.id.editTextSetTag));
		list = ok(filter, list);
		assertEquals("ENTRIES: 1/5", text(list, R.id.textViewTotalRecords));
		assertEquals(0, position(list, "Swim"));

		// Clear all first, so the date range alone decides: 10 to 31 May keeps Market (20 May) and
		// drops Swim (5 May).
		filter = openFilter(list);
		filter.findViewById(R.id.buttonClearAll).performClick();
		filter.findViewById(R.id.checkBoxDateRange).performClick();
		pickDate(filter, R.id.LLShowFrom, 2025, 4, 10);
		pickDate(filter, R.id.LLShowTo, 2025, 4, 31);
		list = ok(filter, list);
		assertEquals("ENTRIES: 1/5", text(list, R.id.textViewTotalRecords));
		assertEquals(0, position(list, "Market"));
		assertEquals(View.GONE, list.findViewById(R.id.LLEntriesNotFound).getVisibility());

		filter = openFilter(list);
		// Ending the range on 11 May leaves nothing, so the empty list hides the rows and shows
		// the check-settings hint instead.
		pickDate(filter, R.id.LLShowTo, 2025, 4, 11);
		list = ok(filter, list);
		assertEquals("ENTRIES: 0/5", text(list, R.id.textViewTotalRecords));
		assertEquals(View.VISIBLE, list.findViewById(R.id.LLEntriesNotFound).getVisibility());
		assertEquals(list.getString(R.string.CheckFilterSettings), text(list, R.id.textCheckFilterSettings));
		// isShown also needs every parent visible, so this proves the hint is on screen, not only
		// flagged visible.
		assertTrue(list.findViewById(R.id.textCheckFilterSettings).isShown());

		filter = openFilter(list);
		filter.findViewById(R.id.buttonClearAll).performClick();
		list = ok(filter, list);
		assertEquals("ENTRIES: 5/5", text(list, R.id.textViewTotalRecords));
		assertEquals(R.drawable.filter, icon(list));
	}

	@Test
	public void calendarViewShowsOneDayAndMovesBetweenDaysWithEntries() {
		main list = startMain();
		write(list, "Monday", "First day", null, 2025, 8, 1); // September 2025 starts on a Monday
		write(list, "Tuesday", "Second day", null, 2025, 8, 2);
		list.MenuActionClick(list.findViewById(R.id.textViewCalendar));
		Calendar today = Calendar.getInstance();
		String[] months = list.getResources().getStringArray(R.array.Month);
		assertEquals((today.get(Calendar.DAY_OF_MONTH) + " " + months[today.get(Calendar.MONTH)] + " "
				+ today.get(Calendar.YEAR)).toUpperCase(), text(list, R.id.textViewSelectedDay));
		assertEquals(3, rows(list));
		// No day after today has entries, so nextDay is hidden.
		assertEquals(View.INVISIBLE, list.findViewById(R.id.nextDay).getVisibility());
		assertEquals(View.VISIBLE, list.findViewById(R.id.previousDay).getVisibility());

		// Previous skips the empty days between today and 2 September, the latest earlier day with
		// an entry.
		list.findViewById(R.id.previousDay).performClick();
		assertEquals("2 SEPTEMBER 2025", text(list, R.id.textViewSelectedDay));
		assertEquals(0, position(list, "Tuesday"));
		assertEquals(1, rows(list));
		list.findViewById(R.id.previousDay).performClick();
		assertEquals("1 SEPTEMBER 2025", text(list, R.id.textViewSelectedDay));
		// 1 September holds the earliest entry, so previousDay hides.
		assertEquals(View.INVISIBLE, list.findViewById(R.id.previousDay).getVisibility());
		assertEquals(View.VISIBLE, list.findViewById(R.id.nextDay).getVisibility());
		list.findViewById(R.id.nextDay).performClick();
		assertEquals("2 SEPTEMBER 2025", text(list, R.id.textViewSelectedDay));

		list.findViewById(R.id.CalendarButton).performClick();
		Dialog d = dialog();
		assertEquals("SEPTEMBER 2025", ((TextView) d.findViewById(R.id.title)).getText().toString());
		GridView grid = d.findViewById(R.id.gridview);
		// days holds the grid's labels; indexOf takes the first "1", the first day of the month,
		// before any later day labels.
		shadowOf(grid).performItemClick(Arrays.asList(((CalendarAdapter) grid.getAdapter()).days).indexOf("1"));
		idle();
		assertEquals("1 SEPTEMBER 2025", text(list, R.id.textViewSelectedDay));
		assertEquals(0, position(list, "Monday"));

		// Going back to the standard view clears the calendar flag and shows all five entries
		// again.
		list.MenuActionClick(list.findViewById(R.id.textViewStandard));
		assertEquals("ENTRIES: 5/5", text(list, R.id.textViewTotalRecords));
		assertFalse(Funcs.IsCalendarView);
	}

	@Test
	public void sortOrderAndRowLookFollowTheSettings() throws Exception {
		// Built directly, not through startMain, to keep the controller for the pause and resume
		// that reload the settings.
		ActivityController<main> start = Robolectric.buildActivity(main.class).setup();
		main list = start.get();
		idle();
		write(list, "Monday", "First day", null, 2025, 4, 5);
		newrecord entry = compose(list, "Tuesday", "Second day by the lake", "lake", 2025, 4, 6);
		entry.findViewById(R.id.buttonGetLocation).performClick();
		// Hands back a place the way the location screen would; the longitude key is spelled
		// "LocationLongitud" in the extras.
		shadowOf(entry).receiveResult(shadowOf(entry).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
				.putExtra("LocationString", "Lake Town").putExtra("LocationLatitude", 45.5).putExtra("LocationLongitud", 9.2));
		entry.findViewById(R.id.buttonGetWeather).performClick(); // the weather service's stand-in answers
		// The weather reply comes on another thread; the delete-weather button shows once it has
		// been applied.
		waitUntil(() -> entry.findViewById(R.id.buttonDeleteWeather).getVisibility() == View.VISIBLE);
		save(entry, list);
		// By default the later date sorts first.
		assertTrue(position(list, "Tuesday") < position(list, "Monday"));
		// The stored weather is split on "|", and field 1 is read as degrees Celsius.
		int celsius = Integer.parseInt(record(id(list, "Tuesday")).getWeather().split("\\|")[1]);
		List<String> row = Start.visibleTexts(row(list, "Tuesday"));
		assertTrue(row.containsAll(List.of(celsius + "℃", "LAKE TOWN", "LAKE", "Second day by the lake")));

		PreferenceManager.getDefaultSharedPreferences(list).edit().putString("SortingEntries", "1")
				.putString("recordFontSize", "20").putString("previewTextSize", "10").putString("textColor", "#FF0000")
				.putString("textColorTitle", "#00FF00").putBoolean("CheckBoxDisableTags", true)
				.putBoolean("CheckBoxDisableLocation", true).putBoolean("ShowDegreeInFahrenheits", true).commit();
		Funcs.makeUpdateActivity = true; // as Preferences does on each change
		// Resume reloads the list only because makeUpdateActivity is set.
		start.pause().resume();
		idle();
		assertTrue(position(list, "Monday") < position(list, "Tuesday"));
		View tuesday = row(list, "Tuesday");
		row = Start.visibleTexts(tuesday);
		// Fahrenheit uses integer maths: 21 °C gives 21 * 9 / 5 = 37, plus 32 = 69°F. With
		// previewTextSize 10 the note is cut after "Second day" and gets "...".
		assertTrue(row.containsAll(List.of((celsius * 9 / 5 + 32) + "°F", "Tuesday", "Second day...")));
		assertFalse(row.contains("LAKE TOWN"));
		assertFalse(row.contains("LAKE"));
		TextView title = tuesday.findViewById(R.id.TextViewTitle);
		TextView note = tuesday.findViewById(R.id.TextViewNoteText);
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, list.getResources().getDisplayMetrics()), title.getTextSize(), 0.01);
		// The note's text size equals the title's, the 20 sp set by recordFontSize.
		assertEquals(title.getTextSize(), note.getTextSize(), 0.01);
		assertEquals(Color.GREEN, title.getCurrentTextColor());
		assertEquals(Color.GREEN, ((TextView) tuesday.findViewById(R.id.TextViewNoteCategory)).getCurrentTextColor());
		assertEquals(Color.RED, note.getCurrentTextColor());

		// A row view recycled while its entry reloads keeps the entry it was bound to last.
		write(list, "Wednesday", "Third day", null, 2025, 4, 7);
		ListView lv = list.findViewById(R.id.listViewRecords);
		DiaryCursorAdapter rows = (DiaryCursorAdapter) lv.getAdapter();
		// Drops the cached record at position 5 so the next getView for 5 starts a reload, then
		// reuses that same view for position 0.
		rows.clearRecord(5);
		View recycled = rows.getView(5, null, lv);
		rows.getView(0, recycled, lv);
		waitUntil(() -> rows.records_.get(5) != null);
		// When position 5's reload lands, it must not overwrite the recycled view, which still
		// shows position 0's title.
		assertEquals(rows.records_.get(0).getTitle(), ((TextView) recycled.findViewById(R.id.TextViewTitle)).getText().toString());
	}

	// ---- helpers ----

	static int icon(main list) {
		// The resource id the filter button's drawable was made from: filter_full while a filter
		// or search is active, filter otherwise.
		return shadowOf(((ImageButton) list.findViewById(R.id.FilterButton)).getDrawable()).getCreatedFromResId();
	}

	static int rows(main list) {
		// Counts the adapter's items, not just the rows laid out on screen.
		return ((ListView) list.findViewById(R.id.listViewRecords)).getCount();
	}

	static FilterSettings openFilter(main list) {
		list.findViewById(R.id.FilterButton).performClick();
		return next(list, FilterSettings.class);
	}

	static main ok(FilterSettings filter, main list) {
		filter.findViewById(R.id.buttonOK).performClick();
		back(filter, list);
		return list;
	}

	/**
	 * Clicks the from or to field of the date range, sets the date in the dialog (month from 0)
	 * and confirms it.
	 */
	static void pickDate(FilterSettings filter, int field, int year, int month, int day) {
		filter.findViewById(field).performClick();
		Dialog d = dialog();
		((DatePicker) d.findViewById(R.id.datePicker1)).updateDate(year, month, day);
		click(d, R.id.buttonSelect);
	}

	static String[] items(ListView lv) {
		String[] items = new String[lv.getCount()];
		// Each item's toString, in list order; used for names and to find an item's position.
		for (int i = 0; i < items.length; i++) items[i] = lv.getItemAtPosition(i).toString();
		return items;
	}
}
