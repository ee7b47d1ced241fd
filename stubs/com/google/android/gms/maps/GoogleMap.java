// Stand-in for the Play services GoogleMap: keeps the markers and the two listeners; its
// MapFragment's view draws the markers and turns touches into the listeners' calls.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	final List<Marker> markers = new ArrayList<Marker>();
	View view;
	CameraUpdate camera;
	private int nextId;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMapLongClickListener mapLongClickListener;
	private final Runnable redraw = new Runnable() {
		@Override
		public void run() {
			if (view != null)
				view.postInvalidate();
		}
	};

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + nextId++, options, markers, redraw);
		markers.add(marker);
		redraw.run();
		return marker;
	}

	public void clear() {
		for (Marker m : new ArrayList<Marker>(markers))
			m.remove();
	}

	/**
	 * Only records the update, unlike Play services, which moves the camera to it; this stub
	 * neither moves the map nor redraws it.
	 */
	public void animateCamera(CameraUpdate update) {
		camera = update;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mapLongClickListener = listener;
	}

	void longClick(LatLng point) {
		if (mapLongClickListener != null)
			mapLongClickListener.onMapLongClick(point);
	}

	void infoWindowClick(Marker marker) {
		if (infoWindowClickListener != null)
			infoWindowClickListener.onInfoWindowClick(marker);
	}
}
