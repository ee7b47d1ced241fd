// Stand-in for the time picker library's picker view: a FrameLayout around the framework's
// TimePicker.
package com.android.datetimepicker.time;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TimePicker;

public class RadialPickerLayout extends FrameLayout {
	private final TimePicker timePicker;

	public RadialPickerLayout(Context context) {
		this(context, null);
	}

	public RadialPickerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		timePicker = new TimePicker(context);
		addView(timePicker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				android.view.Gravity.CENTER));
	}

	public TimePicker getTimePicker() {
		return timePicker;
	}
}
