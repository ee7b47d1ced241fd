/*
 * A horizontal row of three text views showing a time: bold and sec share the large size and one
 * colour, and ampm is smaller and shown only for the alarm-clock form. Both setTime methods post
 * their work to bold's queue and hand the views to TimeUtils for formatting. The showSeconds flag
 * and lastColor are the only state kept beside the child views.
 */
package fema.time.views;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fema.time.MetricsUtils;
import fema.time.R;
import fema.time.utils.TimeUtils;

import font.TextViewRobotoBold;
import font.TextViewRobotoLight;
import font.TextViewRobotoThin;

public class TimeView extends LinearLayout {

	/**
	 * Created by init in this order and added left to right; public so callers can reach them
	 * directly.
	 */
	public TextView bold, sec, ampm;
	/**
	 * Read only when a posted setTime runnable runs, so a change made after setTime but before the
	 * post runs still applies.
	 */
	boolean showSeconds = true;

	public TimeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TimeView(Context context) {
		super(context);
		init();
	}

	public void setTime(final long ms) {
		// ampm is hidden at once, before the formatting runs, so the plain time never shows an
		// am/pm slot.
		ampm.setVisibility(View.GONE);
		bold.post(new Runnable() {
			@Override
			public void run() {
				TimeUtils.setFormattedTime(ms, false, showSeconds, bold, sec);
			}
		});
	}

	public void setShowSeconds(boolean showSeconds) {
		this.showSeconds = showSeconds;
	}

	public void setTimeAlarmClock(final long ms) {
		bold.post(new Runnable() {
			@Override
			public void run() {
				// ampm is shown only when the device uses 12-hour format; otherwise null goes to
				// TimeUtils in its place.
				boolean show = !DateFormat.is24HourFormat(getContext());
				ampm.setVisibility(show ? View.VISIBLE : View.GONE);
				TimeUtils.setFormattedTimeAlarmClock(getContext(), ms, bold, sec,
						show ? ampm : null);
			}
		});
	}

	private void init() {
		setGravity(Gravity.CENTER_HORIZONTAL);
		bold = new TextViewRobotoBold(getContext());
		bold.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext()
				.getResources().getDimension(R.dimen.text_verybig));
		bold.setTextColor(Color.parseColor("#323232"));
		addView(bold, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		sec = new TextViewRobotoThin(getContext());
		sec.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
				.getDimension(R.dimen.text_verybig));
		sec.setTextColor(Color.parseColor("#323232"));
		addView(sec, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		// ampm gets the smaller text_little size, a 24sp top padding and the full row height, so
		// its text sits lower than the big digits.
		ampm = new TextViewRobotoLight(getContext());
		ampm.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext()
				.getResources().getDimension(R.dimen.text_little));
		ampm.setTextColor(Color.parseColor("#323232"));
		ampm.setPadding(0,
				(int) MetricsUtils.SpToPx(24, getContext()), 0, 0);
		addView(ampm, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT));

		// Seeded from bold so getCurrentTextColor reports the colour set in init before any
		// setTextColor call.
		lastColor = bold.getCurrentTextColor();
	}

	int lastColor;

	public int getCurrentTextColor() {
		return lastColor;
	}

	public void setTextSize() {
		setTextSize(getContext().getResources()
				.getDimension(R.dimen.text_verybig));
	}

	/**
	 * Only bold and sec change; ampm keeps the size from init.
	 */
	public void setTextSize(float size) {
		sec.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		bold.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	/**
	 * ampm is left out and keeps its colour from init.
	 */
	public void setTextColor(int color) {
		lastColor = color;
		bold.setTextColor(color);
		sec.setTextColor(color);
	}

}
