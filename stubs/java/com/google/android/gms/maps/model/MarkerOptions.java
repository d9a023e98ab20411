// Stand-in for Google Maps' com.google.android.gms.maps.model.MarkerOptions: position and draggable of a new marker.
package com.google.android.gms.maps.model;

public class MarkerOptions {

	private LatLng position;
	private boolean draggable = false;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public boolean isDraggable() {
		return draggable;
	}
}
