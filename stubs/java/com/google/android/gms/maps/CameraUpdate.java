/* Stand-in for Google Maps' CameraUpdate (a renderer, not rebuilt here): where the camera goes. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdate {
	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
