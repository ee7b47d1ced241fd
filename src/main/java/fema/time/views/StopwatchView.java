/*
 * Shows one StopwatchService.Stopwatch as minutes, seconds and hundredths, with its name, a
 * start/pause button, a lap/delete button and a rename button, all from an inflated layout.
 * setStopwatch binds the view and subscribes stopwatchListener. Time ticks are posted onto the
 * view's thread, and lap times feed a running "lap" label. The listener is dropped when the view
 * leaves the window and re-added when it returns. A tap on the card either opens the stopwatch's
 * activity or toggles pause, according to OnClickMode. Most methods read the bound stopwatch, so
 * setStopwatch must be called before the view is used.
 */
package fema.time.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import fema.time.ActivityStopWatch;
import fema.time.R;
import fema.time.services.StopwatchService;
import fema.time.utils.EditTextDialog;
import fema.time.utils.StringUtils;
import fema.time.utils.TimeUtils;

import java.util.ArrayList;

public class StopwatchView extends FrameLayout{
	public enum								OnClickMode
	{
		OPEN_ACTIVITY, START_RESUME
	}
	TextView								min, name;
	FixedWidthTextView						sec, cent;
	Button									start, reset;
	ImageButton								editName;
	StopwatchService.Stopwatch				stopwatch;
	OnClickMode								mode;
	View									superContainer, timeContainer;
	boolean									disableClick, paused;
	long									lastLap, liveTime;
	/**
	 * Receives the stopwatch's updates for as long as it is registered; setStopwatch and the
	 * attach/detach hooks manage that registration.
	 */
	private final StopwatchService.Stopwatch.StopwatchListener	stopwatchListener	= new StopwatchService.Stopwatch.StopwatchListener(){
																	@Override
																	public void updateTime(final long time, final StopwatchService.Stopwatch stopwatch){
																		// post queues the update on the view's thread, so
																		// widgets are changed there whatever thread reports
																		// the time.
																		post(new Runnable(){
																			@Override
																			public void run(){
																				setTime(time);
																				liveTime = time;
																				// While running after at least one lap, the reset
																				// button shows the time since the last lap.
																				if(lastLap != 0 && !paused)
																					reset.setText(getContext().getString(R.string.lap)+" ("+TimeUtils.getFormattedTime(time-lastLap)+")");
																			}
																		});
																	}

																	@Override
																	public void updateButtons(){
																		setTime();
																		setButtons();
																	}

																	@Override
																	public void onDeleteLaps(ArrayList<Integer> indexes){
																	}

																	@Override
																	public void onTimeTaken(long time, ArrayList<Long> allTimes){
																		// Starting point for the running lap duration shown
																		// by updateTime.
																		lastLap = time;
																	}

																	@Override
																	public void onNameChanged(String name){
																		// Keeps the label in step with renames, including
																		// those made through the edit dialog.
																		StopwatchView.this.name.setText(name);
																	}

																	@Override
																	public void onDelete(){
																	}
																};
	/**
	 * One shared instance serves the start button and the card in START_RESUME mode.
	 */
	final View.OnClickListener				toggleListener		= new View.OnClickListener(){
																	@Override
																	public void onClick(View view){
																		togglePauseState();
																	}
																};

	/**
	 * The layout is inflated without attaching so it can be added once with addView. OPEN_ACTIVITY
	 * is the default click mode.
	 */
	public StopwatchView(Context context){
		super(context);
		superContainer = LayoutInflater.from(getContext()).inflate(R.layout.fragment_stopwatch, this, false);
		min = (TextView) superContainer.findViewById(R.id.min);
		sec = (FixedWidthTextView) superContainer.findViewById(R.id.sec);
		sec.setCharNumber(2);
		cent = (FixedWidthTextView) superContainer.findViewById(R.id.cent);
		cent.setCharNumber(2);
		start = (Button) superContainer.findViewById(R.id.start);
		reset = (Button) superContainer.findViewById(R.id.reset);
		name = (TextView) superContainer.findViewById(R.id.name);
		editName = (ImageButton) superContainer.findViewById(R.id.editName);
		timeContainer = superContainer.findViewById(R.id.time_container);
		setTime(0);
		setOnClickMode(OnClickMode.OPEN_ACTIVITY);
		addView(superContainer);
		liveTime = 0;
		lastLap = 0;
		disableClick = false;
	}

	public StopwatchView(Context context, AttributeSet attrs){
		super(context, attrs);
		superContainer = LayoutInflater.from(getContext()).inflate(R.layout.fragment_stopwatch, this, false);
		min = (TextView) superContainer.findViewById(R.id.min);
		sec = (FixedWidthTextView) superContainer.findViewById(R.id.sec);
		sec.setCharNumber(2);
		cent = (FixedWidthTextView) superContainer.findViewById(R.id.cent);
		cent.setCharNumber(2);
		start = (Button) superContainer.findViewById(R.id.start);
		reset = (Button) superContainer.findViewById(R.id.reset);
		name = (TextView) superContainer.findViewById(R.id.name);
		editName = (ImageButton) superContainer.findViewById(R.id.editName);
		timeContainer = superContainer.findViewById(R.id.time_container);
		setTime(0);
		setOnClickMode(OnClickMode.OPEN_ACTIVITY);
		addView(superContainer);
		liveTime = 0;
		lastLap = 0;
		disableClick = false;
	}

	public StopwatchView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		superContainer = LayoutInflater.from(getContext()).inflate(R.layout.fragment_stopwatch, this, false);
		min = (TextView) superContainer.findViewById(R.id.min);
		sec = (FixedWidthTextView) superContainer.findViewById(R.id.sec);
		sec.setCharNumber(2);
		cent = (FixedWidthTextView) superContainer.findViewById(R.id.cent);
		cent.setCharNumber(2);
		start = (Button) superContainer.findViewById(R.id.start);
		reset = (Button) superContainer.findViewById(R.id.reset);
		name = (TextView) superContainer.findViewById(R.id.name);
		editName = (ImageButton) superContainer.findViewById(R.id.editName);
		timeContainer = superContainer.findViewById(R.id.time_container);
		setTime(0);
		setOnClickMode(OnClickMode.OPEN_ACTIVITY);
		addView(superContainer);
		liveTime = 0;
		lastLap = 0;
		disableClick = false;
	}

	@Override
	public void setBackgroundResource(int resid){
		// Backgrounds go to the inflated card, not to this wrapping frame.
		superContainer.setBackgroundResource(resid);
	}

	public void setStopwatch(final StopwatchService.Stopwatch stopwatch){
		// Detaching from the previous stopwatch keeps it from driving this view after the switch.
		if(this.stopwatch != null) this.stopwatch.removeStopwatchListener(stopwatchListener);
		this.stopwatch = stopwatch;
		// true applies the opacity at once, with no fade, because this is a fresh binding.
		if(stopwatch.isPaused()){
			showOpacity(true);
		}else{
			hideOpacity(true);
		}
		name.setText(stopwatch.getName());
		editName.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				EditTextDialog e = new EditTextDialog(getContext());
				e.setTitle(R.string.change_label);
				e.setText(stopwatch.getName());
				e.setListener(new EditTextDialog.EditTextDialogListener(){
					@Override
					public void onConfirm(String text){
						// Only the stopwatch is renamed here; the label changes when onNameChanged
						// is delivered.
						stopwatch.setName(text);
					}
				});
				e.show();
			}
		});
		ArrayList<Long> laps = stopwatch.getTimes();
		// Laps are stored oldest first, so the last entry is the last lap.
		lastLap = laps.isEmpty() ? 0 : laps.get(laps.size()-1);
		setButtons();
		setTime();
		stopwatch.addStopwatchListener(stopwatchListener);
	}

	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		// A detach let go of the stopwatch, so it drives this view again (once: setStopwatch may
		// already have added the listener).
		if(stopwatch != null){
			stopwatch.removeStopwatchListener(stopwatchListener);
			stopwatch.addStopwatchListener(stopwatchListener);
		}
	}

	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		// A discarded view no longer gets the updates of a stopwatch that lives on in the service.
		if(stopwatch != null) stopwatch.removeStopwatchListener(stopwatchListener);
	}

	/**
	 * Hiding the buttons also removes the card's tap action, so a buttonless view does nothing
	 * when tapped.
	 */
	public void setButtonsVisible(boolean visible){
		int code = visible ? View.VISIBLE : View.GONE;
		start.setVisibility(code);
		reset.setVisibility(code);
		editName.setVisibility(code);
		disableClick = !visible;
		setContainerClick();
	}

	public void setOnClickMode(OnClickMode mode){
		this.mode = mode;
		setContainerClick();
	}

	private void setTime(){
		setTime(stopwatch.getElapsedTime());
	}

	/**
	 * The subtractions treat getSeconds and getCent as running totals. For example, totals of 1
	 * minute, 83 seconds and 8345 hundredths display as 1, 23 and 45.
	 */
	private void setTime(long time){
		long minuti = TimeUtils.getMinutes(time);
		long secondi = TimeUtils.getSeconds(time);
		long centesimi = TimeUtils.getCent(time)-100*secondi;
		min.setText(StringUtils.addZeros(minuti, 1));
		sec.setText(StringUtils.addZeros(secondi-minuti*60, 2));
		cent.setText(StringUtils.addZeros(centesimi, 2));
	}

	@Override
	public void setOnClickListener(View.OnClickListener l){
		superContainer.setOnClickListener(l);
	}

	@Override
	public void setOnLongClickListener(View.OnLongClickListener l){
		superContainer.setOnLongClickListener(l);
	}

	/**
	 * Rebuilt whenever the mode or the button visibility changes. In OPEN_ACTIVITY mode the
	 * stopwatch id is read at tap time, so the current binding is used.
	 */
	private void setContainerClick(){
		if(disableClick){
			superContainer.setOnClickListener(null);
		}else{
			switch (mode){
				case START_RESUME:
					superContainer.setOnClickListener(toggleListener);
					break;
				case OPEN_ACTIVITY:
					superContainer.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v){
							getContext().startActivity(new Intent(getContext(), ActivityStopWatch.class).putExtra("id", stopwatch.id));
						}
					});
					break;
			}
		}
	}

	public void setButtons(){
		start.setOnClickListener(toggleListener);
		reset.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// When paused the second button deletes the stopwatch; while running it records a
				// lap.
				if(stopwatch.isPaused())
					stopwatch.delete();
				else
					stopwatch.takeTime();
			}
		});
		setButtonText(stopwatch.isPaused());
	}

	/**
	 * paused is also read by the tick handler, which stops overwriting the delete text while
	 * paused.
	 */
	public void setButtonText(boolean tostart){
		paused = tostart;
		if(tostart){
			showOpacity(false);
			start.setText(R.string.resume);
			reset.setText(R.string.delete);
		}else{
			hideOpacity(false);
			start.setText(R.string.pause);
			reset.setText(R.string.lap);
		}
	}

	/**
	 * Dims the time digits to show the paused state, fading over 250ms unless now is set.
	 */
	private void showOpacity(boolean now){
		setAlpha(timeContainer, 0.4f, now ? 0 : 250);
	}

	private void hideOpacity(boolean now){
		setAlpha(timeContainer, 1, now ? 0 : 250);
	}

	/**
	 * A fill-after AlphaAnimation does not change the view's alpha property, so the last target is
	 * kept in the tag and used as the next animation's start. This avoids a jump back to full
	 * opacity. A target of 0 also hides the view once the fade ends.
	 */
	private void setAlpha(final View v, float alpha, int duration){
		v.setVisibility(VISIBLE);
		float from;
		if(v.getTag() instanceof Float){
			from = (float) v.getTag();
		}else{
			from = v.getAlpha();
		}
		AlphaAnimation animation = new AlphaAnimation(from, alpha);
		animation.setDuration(duration);
		animation.setFillAfter(true);
		if(alpha == 0){
			animation.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationStart(Animation animation){
				}

				@Override
				public void onAnimationEnd(Animation animation){
					v.setVisibility(GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation){
				}
			});
		}else{
			v.animate().setListener(null);
		}
		v.startAnimation(animation);
		v.setTag(alpha);
	}

	/**
	 * Only asks the stopwatch to change state; the buttons and opacity update through the
	 * listener's updateButtons.
	 */
	public void togglePauseState(){
		if(stopwatch.isPaused()){
			stopwatch.start();
		}else{
			stopwatch.pause();
		}
	}
}
