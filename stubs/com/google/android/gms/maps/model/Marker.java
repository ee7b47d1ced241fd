// Stand-in for the Play services maps Marker: a point on the stand-in map, with an info window
// that at most one marker of a map shows at a time.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final String id;
	private final LatLng position;
	private final String snippet;
	private final List<Marker> owner;
	private final Runnable onChange;
	private String title;
	private boolean infoWindowShown;

	/** Made by GoogleMap.addMarker: owner is the map's marker list, onChange redraws the map. */
	public Marker(String id, MarkerOptions options, List<Marker> owner, Runnable onChange) {
		this.id = id;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
		this.owner = owner;
		this.onChange = onChange;
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void setTitle(String title) {
		this.title = title;
		onChange.run();
	}

	public void showInfoWindow() {
		for (Marker m : owner)
			m.infoWindowShown = false;
		infoWindowShown = owner.contains(this);
		onChange.run();
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
		onChange.run();
	}

	public void remove() {
		owner.remove(this);
		infoWindowShown = false;
		onChange.run();
	}
}
