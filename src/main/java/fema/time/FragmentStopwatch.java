/*
 * Wraps a StopwatchView, set to start or resume on click, in a fragment. The stopwatch and the
 * button visibility may be given before or after the view exists: each setter stores the value and
 * forwards it only when sv exists, and onCreateView applies the stored values to the new view.
 */
package fema.time;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fema.time.services.StopwatchService;
import fema.time.views.StopwatchView;

public class FragmentStopwatch extends Fragment {
	StopwatchView sv;
	StopwatchService.Stopwatch s;
	boolean buttonsVisible = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		sv = new StopwatchView(getActivity());
		
		sv.setOnClickMode(StopwatchView.OnClickMode.START_RESUME);
		sv.setBackgroundResource(0);
		sv.setButtonsVisible(buttonsVisible);
		if (s != null) {
			sv.setStopwatch(s);
		}
		return sv;
	}

	public void setStopwatch(StopwatchService.Stopwatch s) {
		this.s = s;
		if (sv != null && s != null) {
			sv.setStopwatch(s);
		}
	}

	public void setButtonsVisible(boolean visible) {
		buttonsVisible = visible;
		if (sv != null) {
			sv.setButtonsVisible(visible);
		}
	}

}
