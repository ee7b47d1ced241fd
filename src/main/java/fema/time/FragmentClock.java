/*
 * Shows an 8dp-padded list backed by ClockAdapter, along with the weather options menu. An
 * ActionReceiver, registered in onCreate and unregistered in onDestroy, refreshes the adapter when
 * a city is added or removed or all cities are updated.
 */
package fema.time;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import fema.time.intentutils.ActionReceiver;
import fema.time.intentutils.Actionable;

public class FragmentClock extends Fragment implements Actionable {
	ClockAdapter adap;
	ListView list;
	ActionReceiver ac;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ListView(getActivity());
		int dp8 = MetricsUtils.DpToPx(8, getActivity());
		list.setPadding(dp8, dp8, dp8, dp8);
		list.setAdapter(adap = new ClockAdapter(getActivity()));
		// Lets items scroll through the padding area instead of being clipped at its edge.
		list.setClipToPadding(false);
		return list;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.weather, menu);
	}

	@Override
	public void onAction(Context c, ActionMap actions) {
		if (actions.hasAction("cityAdded") || actions.hasAction("cityRemoved") || actions.hasAction("cityUpdateAll")) {
			adap.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		ac = ActionReceiver.registerActionReceiver(getActivity(), this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(ac);
	}
}
