/*
 * Shows one alarm as a card with a title row, the clock time, the remaining-time text, a
 * daily-repeat checkbox and seven weekday toggles. setAlarm binds an Alarm and wires listeners
 * that write edits straight into it. It also starts a per-minute timer that refreshes the
 * remaining time, then applies edit mode; setEditEnabled reads the alarm, so setAlarm must run
 * first. Fades use fill-after animations whose target alpha is remembered in the view tag. The
 * card menu enables or disables the alarm, clones it on a worker thread, or removes it through the
 * database.
 */
package fema.time.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;

import fema.time.MetricsUtils;
import fema.time.R;
import fema.time.alarm.Alarm;
import fema.time.database.Database;
import fema.time.utils.ConfirmRemoveDialog;
import fema.time.utils.TimeUtils;

import font.EditTextRobotoLight;
import font.TextViewRobotoCondensed;
import font.TextViewRobotoLight;

import java.util.Timer;
import java.util.TimerTask;

public class AlarmView extends LinearLayout {
	/**
	 * A weekday label with a bar along its bottom, blue when the day is selected and grey
	 * otherwise, dimmed to 0.2 alpha while days are inactive.
	 */
	public static final class DayEnabledView extends TextView {
		public static final int COLOR_ENABLED = 0xFF3EB6E3;
		public static final int COLOR_DISABLED = 0xFF666666;

		public DayEnabledView(Context context) {
			super(context);
			init();
		}

		public DayEnabledView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		public DayEnabledView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init();
		}

		boolean daySelected = false;

		/**
		 * The flag sets both the starting opacity and the selection, so an enabled day starts
		 * fully opaque and selected with no animation.
		 */
		public DayEnabledView(Context context, String text, boolean enabled) {
			this(context);
			if(enabled)
				hideOpacityImmediatly();
			else
				showOpacityImmediatly();
			setText(text);
			setDaySelected(enabled);
		}

		@SuppressWarnings("deprecation")
		private void init(){
			setGravity(Gravity.CENTER_HORIZONTAL);
			setTextColor(getContext().getResources().getColorStateList(R.color.grey_onclick_blue));
			if(VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
				setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
			}else{
				setTypeface(Typeface.createFromAsset(getContext().getAssets(), "roboto-condensed-bold.ttf"));
			}
			setTextColor(0xFF323232);
			setDaySelected(false);
			// dp4 serves as both the bottom padding and the height of the bar drawn in onDraw, so
			// the bar occupies the padding strip under the text.
			dp4 = MetricsUtils.DpToPx(4, getContext());
			setPadding(0, 0, 0, dp4);
		}

		public void setDaySelected(boolean enabled) {
			daySelected = enabled;
			invalidate();
		}

		public boolean getDaySelected(){
			return daySelected;
		}

		public void hideOpacity() {
			clearAnimation();
			AlarmView.setAlpha(this, 1.0f, 250);
		}

		public void showOpacityImmediatly() {
			clearAnimation();
			AlarmView.setAlpha(this, 0.2f, 0);
		}

		public void hideOpacityImmediatly() {
			clearAnimation();
			AlarmView.setAlpha(this, 1.0f, 0);
		}

		public void showOpacity() {
			clearAnimation();
			AlarmView.setAlpha(this, 0.2f, 250);
		}

		final Paint bottomLinePaint = new Paint();
		private int dp4;
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The colour is chosen on every draw, so the invalidate in setDaySelected is what
			// repaints the bar after a change.
			bottomLinePaint.setColor(daySelected ? COLOR_ENABLED : COLOR_DISABLED);
			canvas.drawRect(0,getHeight()-dp4,getWidth(),getHeight(), bottomLinePaint);
		}
	}
	/**
	 * A fill-after AlphaAnimation does not change getAlpha, so the last target is stored in the
	 * tag and used as the next start value. The first call falls back to getAlpha(). Showing then
	 * hiding animates 0.2 to 1.0 over 250ms, and a duration of 0 jumps straight to the target. The
	 * view's tag is overwritten on every call.
	 */
	public static void setAlpha(View v, float alpha, int duration) {
		float prevAlpha = v.getTag() instanceof Float ? (Float) v.getTag() : v.getAlpha();
		AlphaAnimation animation = new AlphaAnimation(prevAlpha, alpha);
		animation.setDuration(duration);
		animation.setFillAfter(true);
		v.startAnimation(animation);
		v.setTag(alpha);
	}
	HoloMenu menu;
	Switch toggle;
	DayEnabledView[] days;
	TimeView tv;
	FragmentActivity fragmentActivity = null;
	TextView remainingTimeText;
	CheckBox repeatingCheck;
	EditText editTitle;
	TextView textTitle;
	ViewSwitcher title;
	LinearLayout mainll;
	Alarm alarm;
	/**
	 * True while the title switcher shows the editable field (child 0); false while it shows the
	 * fixed label (child 1).
	 */
	boolean switcherState = false;
	/**
	 * Each keystroke copies the text into the bound alarm as its name; text typed before an alarm
	 * is bound is ignored.
	 */
	public final TextWatcher titleWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(alarm != null)
				alarm.setName(String.valueOf(s));
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		@Override
		public void afterTextChanged(Editable s) { }
	};
	boolean editEnabled = false;
	/**
	 * Per-minute refresh timer; setAlarm replaces it and onDetachedFromWindow cancels it.
	 */
	Timer timer;

	public AlarmView(boolean editEnabled, Context context) {
		super(context);
		// editEnabled must be set before init, because init creates the day toggles with opacity
		// and selection taken from it. The other constructors leave it false.
		this.editEnabled = editEnabled;
		init();
	}

	public AlarmView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AlarmView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AlarmView(Context context) {
		super(context);
		init();
	}

	@SuppressWarnings("deprecation")
	private void init() {
		setOrientation(VERTICAL);

		LinearLayout ll = new LinearLayout(getContext());

		final int dp12 = MetricsUtils.DpToPx(12, getContext());
		final int dp4 = MetricsUtils.DpToPx(4, getContext());
		final int dp44 = MetricsUtils.DpToPx(44, getContext());

		title = new ViewSwitcher(getContext());
		title.addView(editTitle = new EditTextRobotoLight(getContext()), 
				0, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		editTitle.setTextSize(24);
		editTitle.setGravity(Gravity.CENTER);
		editTitle.setHint(R.string.label);

		editTitle.addTextChangedListener(titleWatcher);
		editTitle.setSingleLine();

		title.addView(textTitle = new TextViewRobotoLight(getContext()), 
				1, new LayoutParams(LayoutParams.FILL_PARENT, 
						LayoutParams.FILL_PARENT));
		textTitle.setTextSize(24);
		textTitle.setGravity(Gravity.CENTER);
		// Moves the switcher to the fixed label (index 1), matching switcherState being false.
		title.showNext();
		ll.addView(title, new LayoutParams(0, 
				LayoutParams.WRAP_CONTENT, 1f));
		toggle = new Switch(getContext());
		toggle.setVisibility(GONE);

		menu = new HoloMenu(getContext());
		menu.setVisibility(VISIBLE);
		ll.addView(toggle, new LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT));
		ll.addView(menu, 
				new LayoutParams(dp44, dp44));

		addView(ll, 
				new LayoutParams(LayoutParams.FILL_PARENT, 
						LayoutParams.WRAP_CONTENT));
		mainll = new LinearLayout(getContext());
		setBackgroundResource(R.drawable.card_clickable);
		mainll.setOrientation(VERTICAL);
		mainll.addView(tv = new TimeView(getContext()), 
				new LayoutParams(LayoutParams.FILL_PARENT, 
						LayoutParams.WRAP_CONTENT));

		remainingTimeText = new TextViewRobotoCondensed(getContext());
		remainingTimeText.setGravity(Gravity.CENTER_HORIZONTAL);
		remainingTimeText.setAllCaps(true);
		mainll.addView(remainingTimeText, new LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.WRAP_CONTENT));

		repeatingCheck = new CheckBox(getContext()){
			@Override
			public int getCompoundPaddingLeft() {
				int padding;
				if (Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR1) {
					padding = super.getCompoundPaddingLeft();
				} else {
					// Before API 17 the left compound padding, which positions the text after the
					// box, is widened by 24dp; later releases use the framework value unchanged.
					padding = super.getCompoundPaddingLeft() + dp12+dp12;
				}
				return padding;
			}
		};
		repeatingCheck.setText(R.string.daily_repeating);
		if(VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN){
			repeatingCheck.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
		}else{
			repeatingCheck.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "roboto-condensed.ttf"));
		}

		repeatingCheck.setPadding(getPaddingLeft()
				+ dp4, getPaddingTop()
				+ dp12, getPaddingRight() + dp4, getPaddingBottom()
				+ dp12);

		mainll.addView(repeatingCheck, 
				new LayoutParams(LayoutParams.WRAP_CONTENT, 
						LayoutParams.WRAP_CONTENT));
		final LinearLayout daysRow = new LinearLayout(getContext());

		daysRow.setPadding(0, 0, 0, dp12);

		final String[] daysStrings = getResources().getStringArray(R.array.days_of_week_short);
		days = new DayEnabledView[7];
		// Index i is the day index passed to the Alarm, and days_of_week_short needs at least
		// seven entries.
		for(int i=0;i<7;i++) {
			days[i] = new DayEnabledView(getContext(), daysStrings[i].toUpperCase(), editEnabled);
			daysRow.addView(days[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}
		mainll.addView(daysRow);
		addView(mainll, new LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Requires a bound alarm. The switcher flips only when the mode actually changes, so repeated
	 * calls with the same flag leave the title as it is.
	 */
	public void setEditEnabled(boolean editEnabled, FragmentActivity fragmentActivity) {
		this.editEnabled = editEnabled;
		this.fragmentActivity = fragmentActivity;
		repeatingCheck.setVisibility(editEnabled ? VISIBLE : GONE);
		toggle.setVisibility(editEnabled ? VISIBLE : GONE);
		// Day toggles respond to taps only while editing a repeating alarm.
		setButtonsEnabled(alarm.getRepeating() && editEnabled);
		if(editEnabled && !switcherState) {
			title.showNext();
			toggle.setVisibility(VISIBLE);
			menu.setVisibility(GONE);
			switcherState = true;
		}else if(!editEnabled && switcherState) {
			title.showPrevious();
			toggle.setVisibility(GONE);
			menu.setVisibility(VISIBLE);
			switcherState = false;
		}
		if(editEnabled) {
			tv.setClickable(true);
			// Tapping the time of a disabled alarm first checks the switch, whose listener enables
			// the alarm, and then opens the picker.
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!alarm.getEnabled()) {
						toggle.setChecked(true);
					}
					showSetTimeDialog();
				}
			});
		}else {
			tv.setClickable(false);
		}
	}

	public void setDaysVisible(){
		setDaysVisible(true);
	}

	public void setDaysVisible(boolean withAnimation) {
		// Repeating alarms show their days at full opacity; otherwise they are dimmed to 0.2 but
		// stay in the layout.
		boolean visible = alarm.getRepeating();
		for(DayEnabledView d : days) {
			if(visible) {
				if(withAnimation)
					d.hideOpacity();
				else
					d.hideOpacityImmediatly();
			}else {
				if(withAnimation)
					d.showOpacity();
				else
					d.showOpacityImmediatly();
			}
		}
	}

	public void setButtonsEnabled(boolean enabled) {
		for(int i=0;i<7;i++) {
			final int day = i;
			if(enabled) {
				// Each listener captures its own day index, flips the toggle's selection and
				// writes the new state to the alarm for that day.
				days[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v instanceof DayEnabledView) {
							final DayEnabledView d = ((DayEnabledView) v);
							d.setDaySelected(!d.getDaySelected());
							alarm.setDayOfWeekEnabled(day, d.getDaySelected());
						}
					}
				});
			}else {
				// A null listener stops the day from reacting to taps.
				days[i].setOnClickListener(null);
			}
		}
	}

	public void setAlarm(Alarm alarm){
		this.alarm = alarm;


		editTitle.setText(alarm.getName());

		// A blank or whitespace-only name shows the grey no-label text; otherwise the name takes
		// the colour of the remaining-time text.
		if(alarm.getName().trim().isEmpty()){
			textTitle.setTextColor(0xFF999999);
			textTitle.setText(R.string.no_label);
		}else{
			textTitle.setTextColor(remainingTimeText.getCurrentTextColor());
			textTitle.setText(alarm.getName());
		}

		this.tv.setTimeAlarmClock(alarm.getTime());

		// The listener is attached before setChecked, so a state change from the previous binding
		// passes through it and writes the alarm's own value back to the alarm.
		repeatingCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				alarm.setRepeating(isChecked);
				setButtonsEnabled(isChecked);
				setDaysVisible(true);
			}
		});
		repeatingCheck.setChecked(alarm.getRepeating());

		for(int i=0;i<days.length;i++) 
			days[i].setDaySelected(alarm.getDayOfWeekEnabled(i));
		alarm.setOnChangeListener(new Alarm.OnChangeListener() {
			@Override
			public void onChange() {
				refreshWillRing();
			}
		});
		// Fills the remaining-time text at once, before the first timer tick.
		refreshWillRing();
		// refresh at the start of every minute; the timer of an earlier bind stops first
		if(timer != null)
			timer.cancel();
		timer = new Timer();
		// The first delay runs to the next whole minute of epoch time: at 45,300ms past a minute
		// it is 60,000-45,300 = 14,700ms, and later runs follow every 60,000ms. Runs happen on the
		// timer thread, which is why refreshWillRing posts to the view.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				refreshWillRing();
			}
		}, DateUtils.MINUTE_IN_MILLIS-System.currentTimeMillis()%DateUtils.MINUTE_IN_MILLIS, DateUtils.MINUTE_IN_MILLIS);
		setEditEnabled(editEnabled, fragmentActivity);
		// Settles the day opacity without animation, replacing any fade the checkbox listener
		// started above.
		setDaysVisible(false);
		toggle.setChecked(alarm.getEnabled());
		if(alarm.getEnabled())
			hideOpacity(true);
		else
			showOpacity(true);
		// Attached after setChecked, so the initial state is not pushed through setAlarmEnabled by
		// this listener.
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setAlarmEnabled(isChecked);
			}
		});
		reloadMenuAdapter();
	}

	/**
	 * The minute refresh stops with the view; the adapter binds a card again through setAlarm,
	 * which starts it anew.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(timer != null)
			timer.cancel();
	}

	/**
	 * Updates the alarm, fades the card with animation, reapplies edit mode and rebuilds the menu
	 * so its first item matches the new state.
	 */
	public void setAlarmEnabled(boolean isChecked) {
		alarm.setEnabled(isChecked);
		if(isChecked)
			hideOpacity(false);
		else
			showOpacity(false);
		setEditEnabled(editEnabled, fragmentActivity);
		reloadMenuAdapter();
	}

	public void reloadMenuAdapter() {
		// Menu positions are fixed: 0 toggles enabled, 1 clones, 2 removes.
		menu.setItems(new String[]{getContext().getString(alarm.getEnabled() ? R.string.disable : R.string.enable), 
						getContext().getString(R.string.clone_alarm_3d), 
						getContext().getString(R.string.remove_alarm)}, 
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
						switch (position) {
						case 0:
							// A change made from the menu goes through the switch, whose listener
							// calls setAlarmEnabled, so the switch shows it too; it is also written
							// to the database. A change from the switch is not.
							toggle.setChecked(!alarm.getEnabled());
							Database.getInstance(getContext()).editAlarm(alarm.getId(), alarm, false);
							break;
						case 1:
							// The two arrays are parallel: displayValues[i] labels the offset in
							// values[i], which must parse as a long.
							final String[] displayValues = getResources().getStringArray(R.array.clone_alarm_display_values);
							final String[] values = getResources().getStringArray(R.array.clone_alarm_values);
							final ListPopupWindow popup = new ListPopupWindow(getContext());
							popup.setAnchorView(menu);
							popup.setModal(true);
							popup.setWidth(MetricsUtils.DpToPx(250, getContext()));
							popup.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, displayValues));
							popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									final ProgressDialog p = new ProgressDialog(getContext());
									
									p.setIndeterminate(true);
									p.setCancelable(false);
									p.setMessage(getContext().getString(R.string.wait_please));
									p.show();
									
									
									// The Handler is created on the UI thread during the click, so
									// handleMessage runs there. arg1 is 1 on success and 2 on
									// failure, and both paths close the popup and the progress
									// dialog.
									Handler h = new Handler() {
										@Override
										public void handleMessage(Message msg) {
											if(msg.arg1 == 1) {
												Toast.makeText(getContext(), R.string.alarm_cloned, Toast.LENGTH_SHORT).show();
											}else{
												Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
											}
											popup.dismiss();
											p.dismiss();
										}
									};
									
									new Thread(){
										public void run() {
											Message m = new Message();
											
											long add_time = Long.parseLong(values[position]);
											// addAlarm returning -1 counts as failure; the clone
											// is built from the alarm as it is when the thread
											// runs.
											if(Database.getInstance(getContext()).addAlarm(alarm.cloneAddingTime(getContext(), add_time)) != -1) {
												m.arg1 = 1;
											}else{
												m.arg1 = 2;
											}
											h.sendMessage(m);
										}
									}.start();
								}
							});
							popup.show();
							break;
						case 2:
							// The alarm is removed from the database only after the user confirms.
							new ConfirmRemoveDialog(getContext()).setMessage(R.string.remove_this_alarm_question).setOnRemoveListener(new ConfirmRemoveDialog.OnRemoveListener() {
								@Override
								public void onRemove() {
									Database.getInstance(getContext()).removeAlarm(alarm.getId());
								}
							}).show();
							break;
						}
					}
				});
	}

	/**
	 * Dims the content and title to 0.4 alpha and stops content clicks and title editing.
	 */
	public void showOpacity(boolean immediatly) {
		clearAnimation();
		setAlpha(mainll, 0.4f, immediatly ? 0 : 250);
		setAlpha(title, 0.4f, immediatly ? 0 : 250);
		mainll.setClickable(false);
		editTitle.setEnabled(false);
	}

	/**
	 * Restores full alpha, but clicks and title editing come back only in edit mode.
	 */
	public void hideOpacity(boolean immediatly) {
		clearAnimation();
		setAlpha(mainll, 1.0f, immediatly ? 0 : 250);
		setAlpha(title, 1.0f, immediatly ? 0 : 250);
		if(editEnabled) {
			mainll.setClickable(true);
			editTitle.setEnabled(true);
		}
	}

	public void refreshWillRing(){
		if(remainingTimeText != null)
			remainingTimeText.post(new Runnable() {
				@Override
				public void run() {
					remainingTimeText.setText(alarm.getWillRingString(getContext(), false));
				}
			}); 
	}

	public void showSetTimeDialog() {
		// Without a FragmentActivity the platform TimePicker in an AlertDialog is used; with one,
		// the radial TimePickerDialog is used.
		if(fragmentActivity == null) {
			AlertDialog.Builder ab = new AlertDialog.Builder(getContext());
			final TimePicker t = new TimePicker(getContext());
			t.setIs24HourView(DateFormat.is24HourFormat(getContext()));
			Integer h;
			t.setCurrentHour(h = (int)TimeUtils.getHours(alarm.getTime()));
			// The minute of the hour is the total minutes minus h*60; for 7:30 that is 450-420 =
			// 30.
			t.setCurrentMinute((int)TimeUtils.getMinutes(alarm.getTime()) - h*60);
			ab.setView(t);
			ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Time is kept as milliseconds since midnight: 7:30 gives 7*3,600,000 +
					// 30*60,000 = 27,000,000.
					alarm.setTime(t.getCurrentHour() * 60*60*1000 + t.getCurrentMinute() * 60*1000);
					tv.setTimeAlarmClock(alarm.getTime());
				}
			});
			ab.show();
		}else {
			Integer h;
			TimePickerDialog t = TimePickerDialog.newInstance(
					new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
							alarm.setTime(hourOfDay * 60*60*1000 + minute * 60*1000);
							tv.setTimeAlarmClock(alarm.getTime());
						}	
					},
					h = (int)TimeUtils.getHours(alarm.getTime()), 
					(int)TimeUtils.getMinutes(alarm.getTime()) - h*60, 
					DateFormat.is24HourFormat(getContext()));
			t.show(fragmentActivity.getFragmentManager(), "timepicker");
		}
	}
	/**
	 * The clock text size becomes the smaller of its current size and what getTextSizeToFit
	 * returns for the sample text at the measured width. The size cap is 396, 256 or 196dp when
	 * the smaller screen side is at least 600, at least 400, or less, with 36 and 1000 as further
	 * bounds. It is then reduced by the am/pm label's pixel width when that label exists.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// shrink the clock text so that it fits the measured width
		if(MeasureSpec.getSize(widthMeasureSpec) > 0)
		tv.post(new Runnable() {
			@Override
			public void run() {
				// The digits "00:00" are the sample for sizing the clock text.
				final String text = "00:00";
				tv.setTextSize(Math.min(
						tv.bold.getTextSize(),
						MetricsUtils.getTextSizeToFit(new Paint(tv.bold.getPaint()), text, MeasureSpec.getSize(widthMeasureSpec), MetricsUtils.DpToPx(Math.min(MetricsUtils.Measuredheight_dp,MetricsUtils.Measuredwidth_dp)>=600?396:Math.min(MetricsUtils.Measuredheight_dp,MetricsUtils.Measuredwidth_dp)>=400?256:196, getContext()), 36f, 1000).textSize-(tv.ampm==null?0:MetricsUtils.getTextBounds(tv.ampm.getText().toString(), tv.ampm.getPaint()).width())));
			}
		});
	}
}
