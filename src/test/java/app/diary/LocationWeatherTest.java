/*
 * Tests the diary's place and weather features through the real screens under Robolectric: picking
 * a spot in the map picker, keeping, clearing and showing it, and fetching weather for it. Every
 * address lookup goes through the PlaceNames shadow, which returns whatever answer() last set, and
 * lastKnown() sets the GPS fix the picker starts from. So each test sets both of these before it
 * opens a screen. The place() helper builds an entry with a place through the UI and then clears
 * the fix, and later steps rely on that to reach the "no location" case. The weather tests ask the
 * live service through RemoteFetch for the expected text and accept the reading taken before or
 * after the click.
 */
package app.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.preference.PreferenceManager;
import android.widget.TextView;

import app.diary.db.record_;
import app.diary.Weather.RemoteFetch;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@Config(shadows = LocationWeatherTest.PlaceNames.class)
public class LocationWeatherTest extends DiaryTestCase {

	/** Robolectric's Geocoder answers per instance; the app makes a new one for each lookup, so all answer this. */
	@Implements(Geocoder.class)
	public static class PlaceNames {
		/**
		 * Static so that every Geocoder instance reads the same answer; answer() swaps in a new
		 * list, and reset() empties it again between tests.
		 */
		static List<Address> found = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Returns a view of the list cut to maxResults, so with an empty answer the app gets
			// an empty list, and with one address and maxResults 1 it gets that one address.
			return found.subList(0, Math.min(maxResults, found.size()));
		}

		@Resetter
		public static void reset() {
			found = new ArrayList<Address>();
		}
	}

	@Test
	public void pickLocationOnTheMapAndKeepItWithTheEntry() {
		// The picker must find a fix and a geocoder answer as it opens, so both are set before the
		// entry screen is started.
		lastKnown(48.8584, 2.2945);
		answer("5 Avenue Anatole France", "75007 Paris", "France");
		main list = startMain();
		newrecord entry = compose(list, "Tower", "", null);
		MapsActivity picker = openPicker(entry);
		// The three address lines come back joined last line first with ", ", which is the text
		// the picker field is expected to show.
		waitFor(picker, "France, 75007 Paris, 5 Avenue Anatole France");
		Marker marker = map(picker).getMarkers().get(0);
		assertTrue(marker.isDraggable());
		// A delta of 0 demands the exact coordinates, because the marker is placed straight from
		// the fix set above.
		assertEquals(48.8584, marker.getPosition().latitude, 0);
		assertEquals(2.2945, map(picker).getCameraUpdate().target.longitude, 0);

		// The next lookup now answers for the dragged spot; with only two lines the expected text
		// begins with a space.
		answer("Piazza del Colosseo", "00184 Roma");
		marker.setPosition(new LatLng(41.8902, 12.4922));
		// Drag start must put the loading text into the field before drag end triggers a lookup
		// for the marker's new position.
		map(picker).getOnMarkerDragListener().onMarkerDragStart(marker);
		assertEquals(picker.getString(R.string.LoadingAddress), text(picker, R.id.editTextNoteLocation));
		map(picker).getOnMarkerDragListener().onMarkerDragEnd(marker);
		waitFor(picker, " 00184 Roma, Piazza del Colosseo");
		picker.findViewById(R.id.IBSave).performClick();
		// back() carries the picker's result into the entry screen, whose location button then
		// shows the chosen address.
		back(picker, entry);
		assertEquals(" 00184 Roma, Piazza del Colosseo", text(entry, R.id.buttonGetLocation));
		save(entry, list);
		record_ saved = record(id(list, "Tower"));
		assertEquals(" 00184 Roma, Piazza del Colosseo", saved.getLocation());
		// A small tolerance is allowed because the saved coordinates are read back from the stored
		// record.
		assertEquals(41.8902, saved.getLatitude(), 1e-9);
		assertEquals(12.4922, saved.getLongitude(), 1e-9);
	}

	@Test
	public void storedPlaceReopensCloseKeepsItDeleteClearsItAndUnknownPlacesAreSaid() {
		main list = startMain();
		place(list, "Harbour", 53.5461, 9.9661, "Bei den St. Pauli-Landungsbruecken", "20359 Hamburg", "Germany");
		newrecord entry = edit(list, "Harbour");
		String stored = "Germany, 20359 Hamburg, Bei den St. Pauli-Landungsbruecken";
		assertEquals(stored, text(entry, R.id.buttonGetLocation));
		MapsActivity picker = openPicker(entry);
		assertEquals(stored, text(picker, R.id.editTextNoteLocation));
		assertEquals(9.9661, map(picker).getMarkers().get(0).getPosition().longitude, 0);
		// Closing the picker without saving leaves the entry's stored place as it was, as the next
		// assertion checks.
		picker.ClickButtonClose(null);
		back(picker, entry);
		assertEquals(stored, text(entry, R.id.buttonGetLocation));

		// Deleting the place sets the button back to its default label, and saving then stores a
		// null location.
		entry.findViewById(R.id.buttonDeleteLocation).performClick();
		assertEquals(entry.getString(R.string.GetLocation), text(entry, R.id.buttonGetLocation));
		save(entry, list);
		assertEquals(null, record(id(list, "Harbour")).getLocation());

		list.buttonAddOnClick(null);
		// place() cleared the GPS fix, so a new entry's picker has no position and shows the
		// cannot-find text.
		picker = openPicker(next(list, newrecord.class));
		assertEquals(picker.getString(R.string.CantFindLocation), text(picker, R.id.editTextNoteLocation));
		// With a fix but an empty geocoder answer, the locate button ends on the
		// cannot-detect-address text instead.
		lastKnown(-77.85, 166.67);
		answer();
		picker.findViewById(R.id.getLocationButton).performClick();
		waitFor(picker, picker.getString(R.string.CantDetectAddress));
	}

	@Test
	public void viewerShowsTheLocationRowAndItsMapWithTheStoredText() {
		main list = startMain();
		place(list, "Harbour", 53.5461, 9.9661, "Bei den St. Pauli-Landungsbruecken", "20359 Hamburg", "Germany");
		View page = page(open(list, "Harbour"));
		View row = page.findViewById(R.id.linearLayoutLocation);
		assertEquals(View.VISIBLE, row.getVisibility());
		// The viewer shows the stored address in upper case, while the map's info window below
		// keeps the original case.
		assertEquals("GERMANY, 20359 HAMBURG, BEI DEN ST. PAULI-LANDUNGSBRUECKEN",
				((TextView) page.findViewById(R.id.textViewLocation)).getText().toString());
		row.performClick();
		// The page's context is the viewer activity, and a click on its location row starts the
		// map screen from there.
		MapsEntryActivity shown = next((Activity) page.getContext(), MapsEntryActivity.class);
		Marker marker = map(shown).getMarkers().get(0);
		assertEquals(53.5461, marker.getPosition().latitude, 0);
		assertEquals(9.9661, marker.getPosition().longitude, 0);
		assertEquals("Germany, 20359 Hamburg, Bei den St. Pauli-Landungsbruecken",
				((TextView) marker.getInfoWindow().findViewById(R.id.markerTextView)).getText().toString());
	}

	@Test
	public void weatherOfTheEntrysPlaceIsShownStoredAndListed() throws Exception {
		main list = startMain();
		place(list, "Fjord", 60.3913, 5.3221, "Bryggen", "5003 Bergen", "Norway");
		newrecord entry = edit(list, "Fjord");
		// The live reading can change between two calls, so the expected text is taken once before
		// the click and once after, and either one passes.
		String before = weather(entry, 60.3913, 5.3221, false);
		entry.findViewById(R.id.buttonGetWeather).performClick();
		// The button is re-enabled once the fetch has ended, so its state is what the wait polls.
		waitUntil(() -> entry.findViewById(R.id.buttonGetWeather).isEnabled());
		String shown = text(entry, R.id.buttonGetWeather);
		assertTrue(shown, shown.equals(before) || shown.equals(weather(entry, 60.3913, 5.3221, false)));
		save(entry, list);

		// The stored weather is split on '|' into fields: field 0 is the name of a string resource
		// for the icon, field 2 the humidity and field 3 the pressure.
		String[] stored = record(id(list, "Fjord")).getWeather().split("\\|");
		// From a button text such as "12 ℃, Clear", degrees becomes "12℃" and the label becomes
		// "Clear".
		String degrees = shown.substring(0, shown.indexOf(' ')) + "\u2103";
		String label = shown.substring(shown.indexOf(", ") + 2);
		// The icon's resource name is resolved by getIdentifier and read back as the text that the
		// list and viewer must show.
		String icon = list.getString(list.getResources().getIdentifier(stored[0], "string", list.getPackageName()));
		View row = row(list, "Fjord");
		assertEquals(icon, ((TextView) row.findViewById(R.id.textViewWeatherIcon)).getText().toString());
		assertEquals(degrees, ((TextView) row.findViewById(R.id.textViewWeather)).getText().toString());
		View page = page(open(list, "Fjord"));
		assertEquals(icon, ((TextView) page.findViewById(R.id.weather_icon)).getText().toString());
		assertEquals(label.toUpperCase(), ((TextView) page.findViewById(R.id.weather_descr)).getText().toString());
		assertEquals(degrees, ((TextView) page.findViewById(R.id.weather_temp)).getText().toString());
		assertEquals("Humidity: " + stored[2] + "%\nPressure: " + stored[3] + " mmHg",
				((TextView) page.findViewById(R.id.weather_details)).getText().toString());
	}

	@Test
	public void weatherNeedsAPlaceAndTheServiceShowsFahrenheitAndCanBeDeleted() throws Exception {
		// Written before main starts so that the Fahrenheit setting is in place for every screen
		// opened afterwards.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("ShowDegreeInFahrenheits", true).commit();
		main list = startMain();
		list.buttonAddOnClick(null);
		newrecord entry = next(list, newrecord.class);
		entry.findViewById(R.id.buttonGetWeather).performClick();
		// With no place on the entry, the weather button only shows a toast and makes no request.
		assertEquals(entry.getString(R.string.GetLocationFirst), ShadowToast.getTextOfLatestToast());

		place(list, "Desert", 23.4162, 25.6628, "Great Sand Sea", "Egypt");
		entry = edit(list, "Desert");
		String url = System.getProperty("diary.weather.url");
		// Port 0 lets the system pick a free port; closing the socket at once leaves a port
		// nothing listens on, so the request fails and the not-found path runs.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		System.setProperty("diary.weather.url", "http://127.0.0.1:" + closed.getLocalPort() + "/data/2.5/weather");
		try {
			entry.findViewById(R.id.buttonGetWeather).performClick();
			// entry is reassigned in this method, so the lambda gets an effectively final copy of
			// it.
			newrecord e = entry;
			waitUntil(() -> e.findViewById(R.id.buttonGetWeather).isEnabled());
		} finally {
			// Restored in finally so that the later fetch in this test goes to the usual service
			// even if the wait fails.
			System.setProperty("diary.weather.url", url);
		}
		assertEquals(entry.getString(R.string.weather_not_found), ShadowToast.getTextOfLatestToast());
		assertEquals(entry.getString(R.string.GetWeather), text(entry, R.id.buttonGetWeather));

		String before = weather(entry, 23.4162, 25.6628, true);
		entry.findViewById(R.id.buttonGetWeather).performClick();
		newrecord e = entry;
		waitUntil(() -> e.findViewById(R.id.buttonGetWeather).isEnabled());
		String shown = text(entry, R.id.buttonGetWeather);
		// Fahrenheit is on, so the expected text is converted in the same way the button shows it.
		assertTrue(shown, shown.equals(before) || shown.equals(weather(entry, 23.4162, 25.6628, true)));
		// Deleting the weather sets the button back to its default label, and saving stores null.
		entry.findViewById(R.id.buttonDeleteWeather).performClick();
		assertEquals(entry.getString(R.string.GetWeather), text(entry, R.id.buttonGetWeather));
		save(entry, list);
		assertEquals(null, record(id(list, "Desert")).getWeather());
	}

	@Test
	public void disableLocationHidesItInTheListAndTheViewer() {
		main list = startMain();
		place(list, "Harbour", 53.5461, 9.9661, "Bei den St. Pauli-Landungsbruecken", "20359 Hamburg", "Germany");
		assertEquals(View.VISIBLE, row(list, "Harbour").findViewById(R.id.textViewLocation).getVisibility());
		// The setting is read when the list is built, so main is started again to apply it.
		PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean("CheckBoxDisableLocation", true).commit();
		list = startMain();
		assertEquals(View.GONE, row(list, "Harbour").findViewById(R.id.textViewLocation).getVisibility());
		View page = page(open(list, "Harbour"));
		assertEquals(View.GONE, page.findViewById(R.id.linearLayoutLocation).getVisibility());
	}

	// ---- helpers ----

	/** Writes an entry placed where the device is, as the geocoder names it, and goes back to the list. */
	static void place(main list, String title, double latitude, double longitude, String... lines) {
		lastKnown(latitude, longitude);
		answer(lines);
		newrecord entry = compose(list, title, "", null);
		MapsActivity picker = openPicker(entry);
		// Waits until the lookup has replaced the loading text, so the address is there before the
		// picker closes.
		waitUntil(() -> !picker.getString(R.string.LoadingAddress).equals(text(picker, R.id.editTextNoteLocation)));
		picker.CloseSaveActivity(null);
		back(picker, entry);
		save(entry, list);
		// Clears the GPS fix so that later pickers in the same test find no position unless
		// lastKnown() is called again.
		shadowOf((LocationManager) list.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
	}

	/** What the weather button should say for the service's answer now, as the user's settings show it. */
	static String weather(Activity a, double latitude, double longitude, boolean fahrenheit) throws Exception {
		// Asks the service itself, with the coordinates as strings, for the reading the app is
		// expected to show.
		JSONObject json = RemoteFetch.getJSON(a, String.valueOf(latitude), String.valueOf(longitude));
		// The temperature is rounded to a whole degree; a reading of 11.6 gives 12.
		int celsius = (int) Math.round(json.getJSONObject("main").getDouble("temp"));
		List<String> codes = Arrays.asList(a.getResources().getStringArray(R.array.weather_codes));
		// The first weather id is looked up in weather_codes, and the same index in weather_values
		// gives the label; an id that is not in the list gives index -1 and the lookup throws.
		String label = a.getResources().getStringArray(R.array.weather_values)[codes.indexOf(json.getJSONArray("weather").getJSONObject(0).getString("id"))];
		// Integer arithmetic: 30 gives 30 * 9 / 5 + 32 = 86 °F, and -7 gives -63 / 5 = -12, plus
		// 32, which is 20 °F.
		return (fahrenheit ? (celsius * 9 / 5 + 32) + " °F, " : celsius + " \u2103, ") + label;
	}

	static void lastKnown(double latitude, double longitude) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		// The fix gets the current time so that it reads as a recent location.
		here.setTime(System.currentTimeMillis());
		// Set on the application's LocationManager, so that any activity asking for the location
		// service sees this fix.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/** What the geocoder answers next: an address with these lines, or, with none, no address. */
	static void answer(String... lines) {
		List<Address> found = new ArrayList<Address>();
		if (lines.length > 0) {
			Address a = new Address(Locale.US);
			for (int i = 0; i < lines.length; i++) a.setAddressLine(i, lines[i]);
			found.add(a);
		}
		// Only the next lookups see this list; a lookup already running keeps the list it was
		// given.
		PlaceNames.found = found;
	}

	static MapsActivity openPicker(newrecord entry) {
		entry.findViewById(R.id.buttonGetLocation).performClick();
		// next() returns the activity that the click started, so the picker is created with the
		// entry's intent.
		return next(entry, MapsActivity.class);
	}

	static GoogleMap map(FragmentActivity a) {
		// Every map screen here keeps its map in the fragment with the id map, so one helper
		// serves the picker and the viewer.
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	static void waitFor(MapsActivity picker, String address) {
		// The address lookup finishes outside the click, so the field is polled until it holds
		// exactly this text.
		waitUntil(() -> address.equals(text(picker, R.id.editTextNoteLocation)));
	}
}
