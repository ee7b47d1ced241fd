/*
 * On any broadcast it receives, it reschedules the app's timed work: the next weather update, the
 * alarms and the widget refresh, each given only the context.
 */
package fema.time.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fema.time.alarm.Alarm;
import fema.time.openweatherapi.City;
import fema.time.widgets.WidgetUpdater;

public class StartupReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		City.setNextScheduledWeatherUpdate(context);
		Alarm.setAlarms(context);
		WidgetUpdater.scheduleUpdate(context);
	}
}
