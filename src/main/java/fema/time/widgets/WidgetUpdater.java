/*
 * Arms a repeating alarm that sends the widget update broadcast every minute, and can send the
 * same broadcast once on demand.
 */
package fema.time.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import fema.time.database.Database;

public class WidgetUpdater {
	static final String INTENT = "fema.time.INTENT.widgetUpdate";
	
	public static void scheduleUpdate(Context context) {
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		Intent i = new Intent(INTENT);			
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		// The earlier schedule is always cancelled, and a new one is armed only if widgets exist.
		// The first trigger is the next whole minute: if now modulo a minute is 42500 ms, it fires
		// 17500 ms later.
		alarmManager.cancel(pendingIntent);

		// Ripete ogni minuto, a partire dall'inizio del minuto successivo
		if(Database.getInstance(context).getWidgetsCount() > 0)
			alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis()+DateUtils.MINUTE_IN_MILLIS-(System.currentTimeMillis()%DateUtils.MINUTE_IN_MILLIS), DateUtils.MINUTE_IN_MILLIS, pendingIntent);
	}
	
	public static void sendWidgetUpdateBroadcast(Context ctx) {
		ctx.sendBroadcast(new Intent(WidgetUpdater.INTENT));
	}
}
