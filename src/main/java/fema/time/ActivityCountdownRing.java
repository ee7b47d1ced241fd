package fema.time;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fema.time.services.CountdownService;
import fema.time.services.utils.GetServiceClass;
import fema.time.services.utils.GetServiceUtils;
import fema.time.services.utils.SuperServiceConnection;
import fema.time.utils.SuperAdapter;
import fema.time.utils.TimeUtils;

import java.util.ArrayList;

/**
 * Started by CountdownService, with no extras, each time a countdown reaches zero. It lists the
 * running countdowns past zero, rings and vibrates as they ask, and closes once none is left.
 */
public class ActivityCountdownRing extends Activity {

	private static final long[] VIBRATION_PATTERN = new long[]{0, 800, 800};
	private static final int REFRESH_DELAY = 500;

	SuperServiceConnection<CountdownService> connection;
	ArrayList<CountdownService.Countdown> countdowns = new ArrayList<CountdownService.Countdown>();
	SuperAdapter adapter;
	ListView list;

	final AlarmSound sound = new AlarmSound();
	Vibrator vibrator;
	boolean vibrating = false;

	final Handler handler = new Handler();
	final Runnable refresher = new Runnable() {
		@Override
		public void run() {
			refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		setContentView(createView());
		refresh();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Another countdown reached zero while this screen was open.
		setIntent(intent);
		refresh();
	}

	private View createView() {
		final int margin = MetricsUtils.DpToPx(16, this);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(margin, margin, margin, margin);

		TextView title = new TextView(this);
		title.setId(R.id.title);
		title.setText(R.string.countdown);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		root.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		list = new ListView(this);
		list.setId(R.id.list);
		list.setAdapter(adapter = new SuperAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View ret = convertView != null ? convertView : LayoutInflater.from(
						ActivityCountdownRing.this).inflate(android.R.layout.simple_list_item_2, parent, false);
				CountdownService.Countdown c = countdowns.get(position);
				((TextView) ret.findViewById(android.R.id.text1)).setText(c.name);
				// Past zero the remaining time is negative, so this reads as "-m:ss".
				((TextView) ret.findViewById(android.R.id.text2)).setText(
						TimeUtils.getFormattedTime(c.getRemainingTime(), false));
				return ret;
			}

			@Override
			public int getCount() {
				return countdowns.size();
			}
		});
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button addMinute = new Button(this);
		addMinute.setText(R.string.add_a_minute);
		addMinute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addMinute();
			}
		});
		buttons.addView(addMinute, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button stop = new Button(this);
		stop.setText(R.string.stop);
		stop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stop();
			}
		});
		buttons.addView(stop, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return root;
	}

	/**
	 * Binds only while the service is already running, since flag 0 never creates it, as
	 * FragmentCountdown does.
	 */
	public void getService(final GetServiceClass gsc) {
		if (countdownWorking()) {
			if (connection == null)
				bindService(new Intent(this, CountdownService.class),
						connection = new SuperServiceConnection<CountdownService>() {

					@Override
					public void onServiceDisconnected(ComponentName name) {
						connection = null;
					}

				}, 0);
			connection.getService(gsc);
		}
	}

	private boolean countdownWorking() {
		return GetServiceUtils.getServiceWorking(this, CountdownService.class);
	}

	/**
	 * Reloads the countdowns past zero every REFRESH_DELAY ms, so the times move on and the screen
	 * closes once they are all stopped (here, from the notification or from the list).
	 */
	public void refresh() {
		handler.removeCallbacks(refresher);
		if (!countdownWorking()) {
			// No service, no countdowns.
			finish();
			return;
		}
		getService(new GetServiceClass<CountdownService>() {

			@Override
			public void onGottenService(CountdownService service) {
				if (isFinishing())
					return;
				countdowns = service.getPastRunningCountdowns();
				if (countdowns.isEmpty()) {
					finish();
					return;
				}
				adapter.notifyDataSetChanged();
				updateAlert();
				handler.postDelayed(refresher, REFRESH_DELAY);
			}
		});
	}

	/**
	 * Rings if any countdown shown asks to, vibrates if any asks to.
	 */
	private void updateAlert() {
		boolean ring = false, vibrate = false;
		for (CountdownService.Countdown c : countdowns) {
			ring |= c.isRing();
			vibrate |= c.isVibrate();
		}
		if (ring)
			sound.play(this, Settings.System.DEFAULT_ALARM_ALERT_URI);
		else
			sound.stop();
		if (vibrate && !vibrating && vibrator != null) {
			vibrator.vibrate(VIBRATION_PATTERN, 0);
			vibrating = true;
		} else if (!vibrate)
			stopVibration();
	}

	private void stopVibration() {
		if (vibrating && vibrator != null)
			vibrator.cancel();
		vibrating = false;
	}

	/**
	 * One more minute to every countdown shown, then the screen closes.
	 */
	public void addMinute() {
		for (CountdownService.Countdown c : countdowns)
			c.addMinute();
		finish();
	}

	/**
	 * Pauses every countdown shown (the "stop" of an overdue card), then the screen closes.
	 */
	public void stop() {
		for (CountdownService.Countdown c : countdowns)
			c.pause();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(refresher);
		sound.stop();
		stopVibration();
		// Any failure of unbindService is swallowed, as in FragmentCountdown.
		if (connection != null) {
			try {
				unbindService(connection);
				connection = null;
			} catch (Exception e) {

			}
		}
	}
}
