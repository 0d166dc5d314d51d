/* Stand-in for Google Maps' BitmapDescriptor (a renderer, not rebuilt here): a marker's hue. */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
	final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
