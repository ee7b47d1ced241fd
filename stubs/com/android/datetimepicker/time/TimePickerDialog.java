// Stand-in for the time picker library's dialog: an AlertDialog holding a RadialPickerLayout (the
// framework's TimePicker); OK reports the picked time, Cancel closes.
package com.android.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

public class TimePickerDialog extends DialogFragment {
	public interface OnTimeSetListener {
		void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
	}

	private static final String HOUR = "hour_of_day", MINUTE = "minute", IS_24 = "is_24_hour_mode";

	// Not parcelable: kept in the retained instance.
	private OnTimeSetListener listener;

	public TimePickerDialog() {
	}

	public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
		TimePickerDialog dialog = new TimePickerDialog();
		dialog.listener = listener;
		Bundle args = new Bundle();
		args.putInt(HOUR, hourOfDay);
		args.putInt(MINUTE, minute);
		args.putBoolean(IS_24, is24HourMode);
		dialog.setArguments(args);
		dialog.setRetainInstance(true);
		return dialog;
	}

	@SuppressWarnings("deprecation")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		final RadialPickerLayout layout = new RadialPickerLayout(getActivity());
		final TimePicker picker = layout.getTimePicker();
		picker.setIs24HourView(args.getBoolean(IS_24));
		picker.setCurrentHour(args.getInt(HOUR));
		picker.setCurrentMinute(args.getInt(MINUTE));
		return new AlertDialog.Builder(getActivity())
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						picker.clearFocus();
						if (listener != null)
							listener.onTimeSet(layout, picker.getCurrentHour(), picker.getCurrentMinute());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	@Override
	public void onDestroyView() {
		// A retained dialog fragment would otherwise lose its dialog on a configuration change.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}
}
