// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi: the last known location
// comes from Android's LocationManager (GPS, else network provider).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

	/** The last known GPS location, else the last known network location, else null. */
	public Location getLastLocation(GoogleApiClient client) {
		LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return location;
	}
}
