/* Stand-in for Google Maps' UiSettings (a renderer, not rebuilt here): the map draws no toolbar. */
package com.google.android.gms.maps;

public class UiSettings {
	public void setMapToolbarEnabled(boolean enabled) {
	}
}
