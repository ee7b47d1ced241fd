// Stand-in for the Play services MapFragment: a Fragment whose view is a flat whole-world map
// (MapSurface); getMap() is available from the fragment's creation on.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	public MapFragment() {
	}

	public GoogleMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MapSurface view = new MapSurface(getActivity(), map);
		map.view = view;
		return view;
	}

	@Override
	public void onDestroyView() {
		map.view = null;
		super.onDestroyView();
	}
}
