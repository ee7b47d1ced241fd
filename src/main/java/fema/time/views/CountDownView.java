/*
 * A card that shows and controls one CountdownService.Countdown: an editable label, the remaining
 * time, a progress bar, and two buttons whose labels follow the countdown's state. setCounter
 * binds the countdown and must come before any other call, since most methods read counter. Calls
 * to setTime update the bar and the time color. While a running countdown is overrun, a Timer
 * toggles the time between red and the default color every 500 ms, posting each change to the UI
 * thread.
 */
package fema.time.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fema.time.MetricsUtils;
import fema.time.R;
import fema.time.services.CountdownService;
import fema.time.utils.EditTextDialog;

import font.ButtonRobotoCondensed;
import font.TextViewRobotoLight;

import java.util.Timer;
import java.util.TimerTask;

public class CountDownView extends LinearLayout {

	public CountDownView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CountDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CountDownView(Context context) {
		super(context);
		init();
	}

	ButtonBarButton stop, addMinute;
	/**
	 * Non-null only while flashing. It is created by startFlashing and cancelled and cleared by
	 * stopFlashing.
	 */
	Timer red;
	public CountdownService.Countdown counter;
	TimeView tv;
	BIgProgreesBar progress;
	TextView label;
	/**
	 * The TimeView's initial text color, used as the normal, not-overrun color.
	 */
	int black;

	private void init() {
		setBackgroundResource(R.drawable.card_clickable);
		setOrientation(LinearLayout.VERTICAL);

		LinearLayout labelRow = new LinearLayout(getContext());

		labelRow.setGravity(Gravity.CENTER_VERTICAL);
		label = new TextViewRobotoLight(getContext());
		label.setSingleLine();
		label.setGravity(Gravity.CENTER);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
		labelRow.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		ImageButton edit = new ImageButton(getContext(), null,
				android.R.attr.borderlessButtonStyle);
		edit.setImageResource(R.drawable.ic_action_content_edit);
		edit.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		edit.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(getContext(), R.string.change_label,
						Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		edit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditTextDialog e = new EditTextDialog(getContext());
				e.setTitle(R.string.change_label);
				// The dialog is prefilled with the current name. On confirm, the countdown is
				// renamed and the label is refreshed from it.
				e.setText(counter.name);
				e.setListener(new EditTextDialog.EditTextDialogListener() {
					@Override
					public void onConfirm(String text) {
						counter.setName(text);
						label.setText(counter.name);
					}
				});
				e.show();
			}
		});
		int dp64 = MetricsUtils.DpToPx(64, getContext());
		labelRow.addView(edit, new LayoutParams(dp64, dp64));
		addView(labelRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(tv = new TimeView(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		// Read right after creation, before any red is applied.
		black = tv.getCurrentTextColor();
		progress = new BIgProgreesBar(getContext());
		addView(progress);
		LinearLayout ll = new LinearLayout(getContext(), null,
				android.R.attr.buttonBarStyle);

		stop = new ButtonBarButton(getContext());
		stop.setText(R.string.pause);
		stop.setOnClickListener(pauseResumeListener);
		addMinute = new ButtonBarButton(getContext());
		addMinute.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// While paused, this button is labelled delete (see setIsGoing) and removes the
				// countdown.
				if (counter.isRunning())
					counter.addMinute();
				else
					counter.remove();
			}
		});
		addMinute.setText(R.string.add_a_minute);
		ll.addView(stop, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		ll.addView(addMinute, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(ll);
	}

	public void setTime(long total, long current) {
		// total is the full duration and current the elapsed time. Both are narrowed to int for
		// the bar.
		progress.setMax((int) total);
		progress.setProgress((int) current);
		// The remaining time turns negative once the countdown has overrun.
		long time = total - current;
		tv.setTime(time);

		// While running, an overrun flashes and time left has the default color. While paused,
		// the color is steady: red if overrun, otherwise the default.
		if (counter.isRunning()) {
			if (time < 0) {
				startFlashing();
			} else {
				stopFlashing();
				tv.setTextColor(black);
			}
		} else {
			tv.setTextColor(counter.getRemainingTime() < 0 ? 0xffCC0000
					: black);
		}

	}

	public void startFlashing() {
		if (red == null) {
			// Only one timer at a time. The first toggle comes after currentTimeMillis % 1000 ms,
			// and later ones every 500 ms.
			red = new Timer();
			red.schedule(new TimerTask() {

				@Override
				public void run() {
					// TimerTask runs on the timer's thread, so the color change is posted to the
					// view.
					tv.post(new Runnable() {
						@Override
						public void run() {
							// Any color other than the default counts as red, so the toggle always
							// returns to black or red.
							if (tv.getCurrentTextColor() == black)
								tv.setTextColor(0xffCC0000);
							else
								tv.setTextColor(black);
						}
					});
				}
			}, System.currentTimeMillis() % 1000, 500);
		}
	}

	public void stopFlashing() {
		if (red != null) {
			red.cancel();
			// After the timer stops, the color settles to steady red if overrun, otherwise the
			// default.
			tv.setTextColor(counter.getRemainingTime() < 0 ? 0xffCC0000
					: black);
			red = null;
		}
	}

	/**
	 * The flashing stops with the view; the service's next tick (setTime) starts it again on a
	 * bound card.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopFlashing();
	}

	public void setIsGoing(boolean isGoing) {
		if (isGoing) {
			showOpacity(false);
			// While running, the first button reads stop once overrun and pause otherwise.
			if (counter.getRemainingTime() < 0) {
				stop.setText(R.string.stop);
			} else {
				stop.setText(R.string.pause);
			}
			addMinute.setText(R.string.add_a_minute);
		} else {
			hideOpacity(false);
			stopFlashing();
			// While paused, the label is start when pausedDelta equals totalTime, resume when time
			// remains, and reset once overrun.
			if (counter.pausedDelta == counter.totalTime) {
				stop.setText(R.string.start);
			} else if (counter.getRemainingTime() > 0) {
				stop.setText(R.string.resume);
			} else {
				stop.setText(R.string.reset);
			}
			addMinute.setText(R.string.delete);
		}
	}

	public void setCounter(CountdownService.Countdown count) {
		this.counter = count;
		setIsGoing(!count.paused);
		// Elapsed time is total minus remaining. For example, total 60000 and remaining 15000 give
		// progress 45000 and a shown time of 15000.
		setTime(count.totalTime, count.totalTime - count.getRemainingTime());
		label.setText(count.name);
	}

	private final OnClickListener pauseResumeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			pauseOrResume();
		}
	};
	private final OnClickListener pauseResumeResetListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			pauseOrResumeOrReset();
		}
	};

	/**
	 * Running pauses. Paused with time left resumes. Paused and overrun resets.
	 */
	public void pauseOrResume() {
		if (counter.isRunning())
			counter.pause();
		else {
			if (counter.getRemainingTime() > 0)
				counter.resume();
			else
				counter.reset();
		}
	}

	/**
	 * With time left it toggles pause and resume. Once overrun it resets, pausing first if still
	 * running.
	 */
	public void pauseOrResumeOrReset() {
		if (counter.getRemainingTime() > 0) {
			if (counter.isRunning())
				counter.pause();
			else
				counter.resume();
		} else {
			if (counter.isRunning())
				counter.pause();
			counter.reset();
		}
	}

	public void showOpacity(boolean immediatly) {
		tv.clearAnimation();
		// A fade in progress is cancelled so the new target alpha takes effect.
		tv.animate().cancel();
		if (immediatly)
			tv.setAlpha(1);
		else
			tv.animate().alpha(1);
	}

	public void hideOpacity(boolean immediatly) {
		tv.clearAnimation();
		tv.animate().cancel();
		// The time is dimmed to 40% while paused.
		if (immediatly)
			tv.setAlpha(.4f);
		else
			tv.animate().alpha(.4f);
	}

	int prevWidth;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		// The time's text size is recomputed only when the measured width changes. The size is
		// posted so it is set after this measure pass, fitted so "00:00:00" spans the width and
		// capped at the text_verybig dimension.
		if (width > 0 && width != prevWidth) {
			post(new Runnable() {
				@Override
				public void run() {
					tv.setTextSize(Math.min(getContext().getResources()
							.getDimension(R.dimen.text_verybig), MetricsUtils
							.getTextSizeToFit(
									new Paint(tv.bold.getPaint()),
									"00:00:00", width, 1000, 14, 1000).textSize));
				}
			});
		}
		prevWidth = width;
	}

	private static class ButtonBarButton extends ButtonRobotoCondensed {

		public ButtonBarButton(Context context) {
			// Uses the platform's button bar button style, in all caps with black text.
			super(context, null, android.R.attr.buttonBarButtonStyle);
			setAllCaps(true);
			setTextColor(Color.BLACK);
		}

	}
}
