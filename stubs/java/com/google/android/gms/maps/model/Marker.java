// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker. showInfoWindow() asks the map's InfoWindowAdapter
// for the window's view (getInfoWindow, else getInfoContents) and keeps it; nothing is drawn.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public class Marker {

	private GoogleMap map;
	private LatLng position;
	private String title;
	private boolean draggable;
	private View infoWindow;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		this.position = options.getPosition();
		this.draggable = options.isDraggable();
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isDraggable() {
		return draggable;
	}

	public void showInfoWindow() {
		View view = null;
		GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
		if (adapter != null) {
			view = adapter.getInfoWindow(this);
			if (view == null) {
				view = adapter.getInfoContents(this);
			}
		}
		infoWindow = view;
	}

	public void hideInfoWindow() {
		infoWindow = null;
	}

	/** The view the InfoWindowAdapter gave at the last showInfoWindow(), or null (no adapter, or hidden since). */
	public View getInfoWindow() {
		return infoWindow;
	}
}
