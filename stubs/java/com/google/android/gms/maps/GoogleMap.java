// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap: nothing is drawn; it keeps the markers, the last
// camera update and the listeners. The getters let a test drag a marker: set its position and call the drag listener.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);
		void onMarkerDrag(Marker marker);
		void onMarkerDragEnd(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);
		View getInfoContents(Marker marker);
	}

	private ArrayList<Marker> markers = new ArrayList<Marker>();
	private CameraUpdate camera;
	private OnMarkerDragListener onMarkerDragListener;
	private InfoWindowAdapter infoWindowAdapter;

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public void animateCamera(CameraUpdate update) {
		camera = update;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		onMarkerDragListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	/** The last update given to animateCamera or moveCamera, or null. */
	public CameraUpdate getCameraUpdate() {
		return camera;
	}

	public OnMarkerDragListener getOnMarkerDragListener() {
		return onMarkerDragListener;
	}

	public InfoWindowAdapter getInfoWindowAdapter() {
		return infoWindowAdapter;
	}
}
