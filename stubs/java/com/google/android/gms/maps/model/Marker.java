/* Stand-in for Google Maps' Marker (a renderer, not rebuilt here): one info window shows at a time. */
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
	private static Marker infoWindow;
	private final List<Marker> map;
	private final MarkerOptions options;

	public Marker(List<Marker> map, MarkerOptions options) {
		this.map = map;
		this.options = options;
	}

	public void remove() {
		map.remove(this);
	}

	public void showInfoWindow() {
		infoWindow = this;
	}

	public boolean isInfoWindowShown() {
		return infoWindow == this && map.contains(this);
	}

	public String getTitle() {
		return options.title;
	}

	public LatLng getPosition() {
		return options.position;
	}
}
