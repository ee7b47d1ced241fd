// Stand-in for the Play services maps CameraUpdate: remembers the bounds asked for; the stand-in
// map always shows the whole world, so it moves nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(LatLngBounds bounds, int padding) {
		this.bounds = bounds;
		this.padding = padding;
	}
}
