package fema.time;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import fema.time.alarm.Alarm;
import fema.time.alarm.AlarmAction;
import fema.time.alarm.ExitAction;
import fema.time.database.Database;
import fema.time.services.AlarmDismisserService;
import fema.time.views.TimeView;
import fema.time.views.UpDownSelector;

import java.util.Date;

/**
 * The ringing screen. AlarmManager starts it with the long extra "id" (Alarm.setAlarms, and the
 * snoozes scheduled here). Dragging the selector up snoozes, down dismisses.
 */
public class ActivityAlarmRing extends Activity {

	/**
	 * Snooze notifications use this plus the alarm id: CountdownService takes 1..501 and
	 * StopwatchService 502..1002.
	 */
	public static final int SNOOZE_NOTIFICATION = 2000;

	private static final long[] VIBRATION_PATTERN = new long[]{0, 800, 800};
	// Step of the incremental volume.
	private static final int VOLUME_STEP = 1000;
	// Face up beyond this, then face down beyond its opposite, is a flip (m/s^2 on the z axis).
	private static final float FLIP_Z = 7;
	// An acceleration above this many g is a shake.
	private static final float SHAKE_G = 2.5f;

	long id;
	Alarm alarm;
	boolean done = false;

	TimeView timeView;
	TextView name;
	UpDownSelector selector;

	final AlarmSound sound = new AlarmSound();
	Vibrator vibrator;
	AudioManager audioManager;
	// The alarm stream volume to give back when force volume changed it, -1 when untouched.
	int previousVolume = -1;
	long ringStart;

	SensorManager sensorManager;
	SensorEventListener sensorListener;
	boolean faceUpSeen = false;

	final Handler handler = new Handler();

	final Runnable volumeStep = new Runnable() {
		@Override
		public void run() {
			// From almost nothing to full volume in getIncrementalSpeed() ms.
			float volume = Math.min(1f, (float) (System.currentTimeMillis() - ringStart + VOLUME_STEP)
					/ alarm.getIncrementalSpeed());
			sound.setVolume(volume);
			if (volume < 1f)
				handler.postDelayed(this, VOLUME_STEP);
		}
	};

	final Runnable silence = new Runnable() {
		@Override
		public void run() {
			// Only the sound and the vibration stop; the screen still waits for a choice.
			stopSound();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		setContentView(R.layout.activity_alarm_ring);
		timeView = (TimeView) findViewById(R.id.time_view);
		name = (TextView) findViewById(R.id.name);
		selector = (UpDownSelector) findViewById(R.id.selector);
		selector.setUpperText(getString(R.string.snooze));
		selector.setLowerText(getString(R.string.dismiss));
		selector.setOnItemSelected(new UpDownSelector.OnItemSelected() {
			@Override
			public void onUpperConfirmed() {
				snooze();
			}

			@Override
			public void onLowerConfirmed() {
				dismiss();
			}
		});
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		setAlarm();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Another alarm (or a snooze) fired while this one rings: it takes over the screen.
		setIntent(intent);
		stopRinging();
		setAlarm();
	}

	/**
	 * Loads the alarm of the intent's "id" and starts ringing it. A missing or removed alarm
	 * closes the screen.
	 */
	public void setAlarm() {
		id = getIntent().getLongExtra("id", -1);
		alarm = id == -1 ? null : Database.getInstance(this).getAlarm(id);
		if (alarm == null) {
			done = true;
			finish();
			return;
		}
		done = false;
		// A one-time alarm rings once: without this its next occurrence would be tomorrow. It is
		// done at the first ring, so a later snooze ring (already disabled) changes nothing.
		// The ring used up the one pending alarm, so the next one is scheduled here: editAlarm
		// does it, and setAlarms does it for every other ring.
		if (!alarm.getRepeating() && alarm.getEnabled()) {
			alarm.setEnabled(false);
			Database.getInstance(this).editAlarm(id, alarm);
		} else
			Alarm.setAlarms(this);
		// A snooze of this alarm has just rung, so its "snoozed to" notification is stale.
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(SNOOZE_NOTIFICATION + (int) id);
		timeView.setTimeAlarmClock(alarm.getTime());
		String label = alarm.getName();
		name.setText(label == null || label.trim().isEmpty() ? getString(R.string.no_label) : label);
		startRinging();
	}

	private void startRinging() {
		ringStart = System.currentTimeMillis();
		int force = alarm.getForceVolume();
		if (force > 0) {
			if (previousVolume == -1)
				previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
					Math.round(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) * force / 100f), 0);
		}
		if (alarm.isRingtoneEnabled()) {
			String ringtone = alarm.getRingtone();
			sound.play(this, ringtone.isEmpty() ? Settings.System.DEFAULT_ALARM_ALERT_URI : Uri.parse(ringtone));
			if (alarm.isIncrementalVolumeEnabled())
				volumeStep.run();
		}
		if (alarm.isVibrationEnabled() && vibrator != null)
			vibrator.vibrate(VIBRATION_PATTERN, 0);
		if (alarm.getSilence() > 0)
			handler.postDelayed(silence, alarm.getSilence());
		registerSensors();
	}

	/**
	 * Stops sound, vibration and sensors, and gives the alarm stream its volume back.
	 */
	private void stopRinging() {
		handler.removeCallbacks(silence);
		stopSound();
		unregisterSensors();
		if (previousVolume != -1) {
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM, previousVolume, 0);
			previousVolume = -1;
		}
	}

	private void stopSound() {
		handler.removeCallbacks(volumeStep);
		sound.stop();
		if (vibrator != null)
			vibrator.cancel();
	}

	/**
	 * One accelerometer listener serves both the flip and the shake action, when either is on.
	 */
	private void registerSensors() {
		final AlarmAction flip = alarm.getFlipAction(), shake = alarm.getShakeAction();
		if ((flip == AlarmAction.DO_NOTHING && shake == AlarmAction.DO_NOTHING) || sensorManager == null)
			return;
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer == null)
			return;
		faceUpSeen = false;
		sensorListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				float x = event.values[0], y = event.values[1], z = event.values[2];
				if (flip != AlarmAction.DO_NOTHING) {
					// Only a phone seen face up and then face down was flipped; one already lying
					// face down when the alarm starts does nothing.
					if (z > FLIP_Z)
						faceUpSeen = true;
					else if (faceUpSeen && z < -FLIP_Z) {
						doAction(flip);
						return;
					}
				}
				if (shake != AlarmAction.DO_NOTHING
						&& Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH > SHAKE_G)
					doAction(shake);
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
	}

	private void unregisterSensors() {
		if (sensorListener != null) {
			sensorManager.unregisterListener(sensorListener);
			sensorListener = null;
		}
	}

	private void doAction(AlarmAction action) {
		if (action == AlarmAction.SNOOZE)
			snooze();
		else if (action == AlarmAction.DISMISS)
			dismiss();
	}

	/**
	 * Rings again after the alarm's snooze time, with a notification whose tap cancels that ring
	 * through AlarmDismisserService.
	 */
	public void snooze() {
		if (done)
			return;
		done = true;
		stopRinging();
		long when = System.currentTimeMillis() + alarm.getSnooze();
		// Request code (int) id and a plain intent to this class: the PendingIntent that
		// AlarmDismisserService rebuilds to cancel it.
		PendingIntent pi = PendingIntent.getActivity(this, (int) id,
				new Intent(this, ActivityAlarmRing.class).putExtra("id", id), PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			am.setExact(AlarmManager.RTC_WAKEUP, when, pi);
		else
			am.set(AlarmManager.RTC_WAKEUP, when, pi);
		// The dismisser does not remove the notification, so it cancels itself on tap.
		Notification.Builder builder = new Notification.Builder(this)
				.setContentTitle(getString(R.string.alarm_snoozed_to, DateFormat.getTimeFormat(this).format(new Date(when))))
				.setContentText(getString(R.string.tap_to_dismiss_alarm))
				.setSmallIcon(R.drawable.ic_stat_chrono)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getService(this, (int) id,
						new Intent(this, AlarmDismisserService.class).putExtra("id", id), PendingIntent.FLAG_CANCEL_CURRENT));
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(SNOOZE_NOTIFICATION + (int) id,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? builder.build() : builder.getNotification());
		Toast.makeText(this, R.string.alarm_snoozed, Toast.LENGTH_LONG).show();
		Alarm.setAlarms(this);
		finish();
	}

	/**
	 * Stops this alarm, with any pending snooze of it.
	 */
	public void dismiss() {
		if (done)
			return;
		done = true;
		stopRinging();
		PendingIntent pi = PendingIntent.getActivity(this, (int) id,
				new Intent(this, ActivityAlarmRing.class), PendingIntent.FLAG_CANCEL_CURRENT);
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(pi);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(SNOOZE_NOTIFICATION + (int) id);
		Toast.makeText(this, R.string.alarm_dismissed, Toast.LENGTH_LONG).show();
		Alarm.setAlarms(this);
		finish();
	}

	/**
	 * Leaving without choosing (back, or home) applies the alarm's exit action.
	 */
	private void exit() {
		if (alarm == null)
			return;
		if (alarm.getExitAction() == ExitAction.DISMISS)
			dismiss();
		else
			snooze();
	}

	@Override
	public void onBackPressed() {
		exit();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		exit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopRinging();
	}
}
