// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not served for the support library):
// only the type MapsActivity.onConnectionFailed receives. The stand-in GoogleApiClient never fails.
package com.google.android.gms.common;

public class ConnectionResult {
}
