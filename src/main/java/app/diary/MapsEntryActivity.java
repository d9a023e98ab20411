/*
 * Shows a saved note's place on a map without letting the user change it. onCreate reads the text
 * and coordinates from the intent. Every onResume fetches the map if needed and puts a fixed
 * marker at that point, and a custom adapter shows the note text in the marker's info window. No
 * location client or geocoding is used, and closing returns no result. One button opens the store
 * listing named by Funcs.buyURL.
 */
package app.diary;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapsEntryActivity extends FragmentActivity {

	public final static String EXT_LocationText = "LocationText";
	public final static String EXT_Latitude = "Latitude";
	public final static String EXT_Longitud = "Longitud";

	private Marker myMarker;
	private GoogleMap mMap;
	private String  mNoteLocationText;
	private Boolean isFinish = false;
	private double mLatitude;
	private double mLongitud;
	private SharedPreferences MenuSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// FLAG_SECURE keeps this screen out of screenshots and the recent-apps preview while a
		// passcode is needed.
		if(Funcs.isNeededPassCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		};

		setContentView(R.layout.activity_entry_map);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		TableLayout mainLayout = (TableLayout) findViewById(R.id.MainEntryMapLayout);
		mainLayout.setBackgroundColor(Color.parseColor(Funcs.MainBackGroundColor));

		MenuSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		int iThemeID = Integer.valueOf(MenuSettings.getString("ChangeTheme","0"));
		Boolean isTransparentButtons = MenuSettings.getBoolean("CheckBoxTransporantButton", false);

		// Only the location button is styled here; the transparent setting takes precedence over
		// the theme.
		if(isTransparentButtons) {
			((ImageButton)findViewById(R.id.getLocationButton)).setBackgroundResource(R.drawable.main_button_states_tr);
		} else 	if(iThemeID == 0) {
			((ImageButton)findViewById(R.id.getLocationButton)).setBackgroundResource(R.drawable.main_button_states);
		} else {
			((ImageButton)findViewById(R.id.getLocationButton)).setBackgroundResource(R.drawable.main_button_states_nd);
		};

		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			mNoteLocationText = extras.getString(EXT_LocationText);
			mLatitude = extras.getDouble(EXT_Latitude);
			// Missing keys give 0.0, and nothing here treats (0, 0) as special: the marker is
			// simply placed there.
			mLongitud = extras.getDouble(EXT_Longitud);
		} else {
			mLatitude   = 0;
			mLongitud = 0;
		};

	}

	public void clickToBuyFullVersion(View view){
		// A market: URI is handled by whatever store app is installed. If none is installed,
		// startActivity throws ActivityNotFoundException.
		Uri uri = Uri.parse("market://details?id=" + Funcs.buyURL);
		Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(myIntent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
		// Runs on every resume with mMap from setUpMapIfNeeded, which stays null while map
		// services are unavailable. The camera jumps rather than animates.
		ToMyExistLocation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Funcs.PassLockerOnPause();
	}

	private void setUpMapIfNeeded() {
		if (mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			if (mMap != null) {
				// Because getInfoWindow returns null, the default window frame is kept and only
				// its contents come from getInfoContents, which inflates marker_info and fills it
				// with the note text.
				mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
					@Override
					public View getInfoContents(Marker marker) {
						marker.hideInfoWindow();
						View v = getLayoutInflater().inflate(R.layout.marker_info, null);
						TextView tv = (TextView) v.findViewById(R.id.markerTextView);
						tv.setText(mNoteLocationText);
						return v;

					}
					@Override
					public View getInfoWindow(Marker marker) {
						return null;
					};
				});
			}
		}
	}

	private void ToMyExistLocation() {
		if (mMap == null) return;
		// The marker is not draggable, so its position changes only on resume or through the
		// location button, and both use the same stored point.
		LatLng latLng = new LatLng(mLatitude, mLongitud);
		if (myMarker == null) {
			myMarker = mMap.addMarker(new MarkerOptions()
			.position(latLng));
		} else {
			myMarker.setPosition(latLng);
		}
		myMarker.showInfoWindow();
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
	}

	public void showMyLocation(View view) {
		// Only re-centres on the stored point; the device location is never queried here.
		ToMyExistLocation();
	}

	/**
	 * Does the same as CloseActivity. There is no setResult, so nothing is handed back.
	 */
	public void CloseSaveActivity(View view) {
		finish();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	public void CloseActivity(View view) {
		finish();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
