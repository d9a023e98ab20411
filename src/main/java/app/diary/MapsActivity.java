/*
 * Lets the user pick a place for a note on a map and hand it back to the calling screen. onCreate
 * reads a starting text and coordinates from the intent. Each onResume finds the map and connects
 * a Google Play services location client, and onConnected either goes to the given point or, when
 * both coordinates are 0, to the device's last known fix. Dragging the marker or asking for the
 * current fix starts a background reverse-geocoding task that fills the text box.
 * CloseSaveActivity returns the text and coordinates as the result. The pair (0, 0) stands for "no
 * place" throughout.
 */
package app.diary;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapsActivity extends FragmentActivity implements
GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener,
GoogleMap.OnMarkerDragListener {

	/**
	 * Keys the caller uses to pass the starting text and coordinates in; the result goes back
	 * under different keys in CloseSaveActivity.
	 */
	public final static String EXT_LocationText = "LocationText";
	public final static String EXT_Latitude = "Latitude";
	public final static String EXT_Longitud = "Longitud";

	private Marker myMarker;
	private GoogleApiClient mGoogleApiClient;
	private GoogleMap mMap;
	private EditText mNoteLocationText;
	private Boolean isFinish = false;
	/**
	 * The current choice, with both at 0 meaning none. Written on drag end and by getAddressString
	 * on the worker thread, and read when saving.
	 */
	private double mLatitude;
	private double mLongitud;
	private SharedPreferences MenuSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// FLAG_SECURE keeps the window out of screenshots and the recent-apps preview while a
		// passcode is in force; it is applied only on Honeycomb and later.
		if(Funcs.isNeededPassCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		};

		setContentView(R.layout.activity_maps);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		TableLayout mainLayout = (TableLayout) findViewById(R.id.MainMapLayout);
		mainLayout.setBackgroundColor(Color.parseColor(Funcs.MainBackGroundColor));

		MenuSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// The transparent-buttons setting wins over the theme. Theme "0" picks the default button
		// drawables, and any other number picks the alternative set.
		int iThemeID = Integer.valueOf(MenuSettings.getString("ChangeTheme","0"));
		Boolean isTransparentButtons = MenuSettings.getBoolean("CheckBoxTransporantButton", false);

		if(isTransparentButtons) {
			((ImageButton)findViewById(R.id.getLocationButton)).setBackgroundResource(R.drawable.main_button_states_tr);
			((ImageButton)findViewById(R.id.IBCloseAndSave)).setBackgroundResource(R.drawable.main_button_states_tr);
			((ImageButton)findViewById(R.id.IBSave)).setBackgroundResource(R.drawable.main_button_states_tr);
		} else 	if(iThemeID == 0) {
			((ImageButton)findViewById(R.id.getLocationButton)).setBackgroundResource(R.drawable.main_button_states);
			((ImageButton)findViewById(R.id.IBCloseAndSave)).setBackgroundResource(R.drawable.main_button_states);
			((ImageButton)findViewById(R.id.IBSave)).setBackgroundResource(R.drawable.main_button_states);
		} else {
			((ImageButton)findViewById(R.id.getLocationButton)).setBackgroundResource(R.drawable.main_button_states_nd);
			((ImageButton)findViewById(R.id.IBCloseAndSave)).setBackgroundResource(R.drawable.main_button_states_nd);
			((ImageButton)findViewById(R.id.IBSave)).setBackgroundResource(R.drawable.main_button_states_nd);
		};

		mNoteLocationText = (EditText) findViewById(R.id.editTextNoteLocation);

		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			mNoteLocationText.setText(extras.getString(EXT_LocationText));
			// getDouble gives 0.0 for a missing key, so a caller that passes only text also ends
			// up at the device location.
			mLatitude = extras.getDouble(EXT_Latitude);
			mLongitud = extras.getDouble(EXT_Longitud);
		} else {
			mLatitude   = 0;
			mLongitud = 0;
		};

	}

	public void ClickButtonClose(View view) {
		this.finish();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sets the closing animation before the default handling finishes the activity;
		// onBackPressed sets it again.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {}

	@Override
	protected void onResume() {
		super.onResume();
		Funcs.PassLockerOnResume(this);
		setUpMapIfNeeded();
		// The client has to exist before connect. It is built once and reused, connected on every
		// resume and disconnected in onPause, so onConnected runs again after each return to this
		// screen.
		setUpGoogleApiClientIfNeeded();
		mGoogleApiClient.connect();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mGoogleApiClient != null)
			mGoogleApiClient.disconnect();
		Funcs.PassLockerOnPause();
	}

	private void setUpMapIfNeeded() {
		if (mMap == null) {
			// getMap can return null while map services are not ready. The field then stays null
			// and the next resume tries again; the marker methods return early in the meantime.
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			if (mMap != null) {
				mMap.setOnMarkerDragListener(this);
			}
		}
	}

	private void setUpGoogleApiClientIfNeeded() {
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(this)
			.addApi(LocationServices.API)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this).build();
		}
	}

	@Override
	public void onConnected(Bundle dataBundle) {
		// Example: extras with 48.2 and 16.4 show that saved point with its passed text. No extras
		// give (0, 0), which falls back to the last known fix and a fresh address lookup.
		if((mLatitude == 0) && (mLongitud == 0)) {
			ToMyLocation();
		} else {
			ToMyExistLocation();
		};
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Both failure callbacks only swap in the "can't find location" text and leave the
		// coordinates as they were.
		mNoteLocationText.setText(getResources().getString(R.string.CantFindLocation));
	}

	@Override
	public void onConnectionSuspended(int cause) {
		mNoteLocationText.setText(getResources().getString(R.string.CantFindLocation));
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
		// Hides the old info window and shows a loading message until the new address arrives.
		myMarker.hideInfoWindow();
		mNoteLocationText.setText(getResources().getString(R.string.LoadingAddress));
	}

	@Override
	public void onMarkerDrag(Marker marker) {}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		LatLng dragPosition = marker.getPosition();
		// Stored at once, so a save before the address arrives returns the new place.
		mLatitude = dragPosition.latitude;
		mLongitud = dragPosition.longitude;
		myMarker.showInfoWindow();
		// The lookup runs off the main thread because Geocoder does blocking I/O.
		new GetAddressTask().execute(dragPosition);
	}

	/**
	 * Runs getAddressString on a worker thread and writes its text into the edit box on the main
	 * thread; onPreExecute shows the loading message first.
	 */
	private class GetAddressTask extends AsyncTask<LatLng, Void, String> {

		protected String doInBackground(LatLng... params) {
			return getAddressString(params[0]);
		}
		protected void showAddress(String addressText) {
			// String.format writes "null" for missing address lines. Example: lines "A", null,
			// null format as "null, null, A", which becomes "  A" here. A trailing "null" with no
			// comma after it is removed by the next replace.
			addressText = addressText.replace("null,", "");
			addressText = addressText.replace("null", "");
			mNoteLocationText.setText(addressText);
		}
		protected void onPreExecute() {
			mNoteLocationText.setText(R.string.LoadingAddress);
		}
		protected void onPostExecute(String address) {
			showAddress(address);
		}
	}

	/**
	 * Places or moves the draggable marker at the stored coordinates and zooms to level 14. It
	 * starts no lookup, so the text passed in stays as it is.
	 */
	private void ToMyExistLocation() {
		if (mMap == null) return;
		LatLng latLng = new LatLng(mLatitude, mLongitud);
		if (myMarker == null) {
			myMarker = mMap.addMarker(new MarkerOptions()
			.position(latLng)
			.draggable(true));
			myMarker.setTitle(getResources().getString(R.string.YourLocation));
		} else {
			myMarker.setPosition(latLng);
		}
		myMarker.showInfoWindow();
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
	}

	/**
	 * Does nothing while the client is not connected or there is no map. getLastLocation can return null when no fix
	 * is cached.
	 */
	private void ToMyLocation() {
		if (mMap != null && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			Location myCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			if (myCurrentLocation != null) {
				LatLng latLng = new LatLng(myCurrentLocation.getLatitude(), myCurrentLocation.getLongitude());
				if (myMarker == null) {
					myMarker = mMap.addMarker(new MarkerOptions()
					.position(latLng)
					.draggable(true));
					myMarker.setTitle(getResources().getString(R.string.YourLocation));
				} else {
					myMarker.setPosition(latLng);
				}
				myMarker.showInfoWindow();
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
				// Unlike ToMyExistLocation, this path starts a lookup. That lookup also stores the
				// fix's coordinates as the current choice.
				new GetAddressTask().execute(latLng);
			} else {
				// A connected client with no cached fix leaves the marker and the coordinates
				// unchanged.
				mNoteLocationText.setText(getResources().getString(R.string.CantFindLocation));
			};
		};
	}

	public void showMyLocation(View view) {
		ToMyLocation();
	}

	/**
	 * Runs on the worker thread. As a side effect it stores the given point as the current
	 * coordinates, or resets both to 0 when the point is (0, 0).
	 */
	public String getAddressString(LatLng latLng) {
		String addressText;
		try {
			Address address;
			Geocoder geocoder = new Geocoder(this);
			if ((latLng.latitude == 0) && (latLng.longitude == 0)) {
				mLongitud = 0;
				mLatitude = 0;
				addressText = getResources().getString(R.string.CantFindLocation);
			} else {
				mLatitude = latLng.latitude;
				mLongitud = latLng.longitude;
				// Asks for at most one result. An empty list makes get(0) throw, and that case and
				// any I/O failure both end in the catch with the "can't detect address" text.
				address  = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1).get(0);
				String address_1_Line = address.getAddressLine(0);
				String address_2_Line = address.getAddressLine(1);
				String address_3_Line = address.getAddressLine(2);
				// Joins the lines from the third back to the first. Example: "Street 1", "City",
				// "Country" give "Country, City, Street 1".
				addressText = String.format("%s, %s, %s", address_3_Line, address_2_Line, address_1_Line);
			};
		} catch (Exception ex) {
			addressText = getResources().getString(R.string.CantDetectAddress);
		}
		return addressText;
	}
	public void CloseSaveActivity(View view) {
		Intent retIntent = new Intent();
		// The caller has to read these three keys, not the EXT_ keys. The text is whatever the box
		// holds, whether or not the user edited it.
		retIntent.putExtra("LocationString", mNoteLocationText.getText().toString());
		retIntent.putExtra("LocationLatitude", mLatitude);
		retIntent.putExtra("LocationLongitud",mLongitud);
		setResult(RESULT_OK, retIntent);
		finish();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	/**
	 * Leaves without setResult, so the caller gets the default canceled result.
	 */
	public void CloseActivity(View view) {
		finish();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}
}
