/* Stand-in for Google Maps' MarkerOptions (a renderer, not rebuilt here). */
package com.google.android.gms.maps.model;

public class MarkerOptions {
	BitmapDescriptor icon;
	LatLng position;
	String title;

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}
}
