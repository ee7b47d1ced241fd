/*
 * A started service that takes an alarm id from the intent, cancels that alarm's scheduled ring
 * activity with the AlarmManager, shows a toast and then stops itself.
 */
package fema.time.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import fema.time.ActivityAlarmRing;
import fema.time.R;
import fema.time.alarm.Alarm;
import fema.time.database.Database;

public class AlarmDismisserService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId){
	    if(intent != null) {
	        // -1 marks a missing id extra, and in that case nothing is cancelled.
	        long id = intent.getLongExtra("id", -1);
	        if(id != -1){
	        	Alarm alarm = Database.getInstance(this).getAlarm(id);
	        	if(alarm != null){
	        		// AlarmManager.cancel removes only an equal pending intent, so the request
	        		// code (the alarm id cast to int) and the activity target must match the ones
	        		// used when scheduling.
	        		PendingIntent pending = PendingIntent.getActivity(this, (int) alarm.getId(), new Intent(this, ActivityAlarmRing.class), PendingIntent.FLAG_CANCEL_CURRENT);
	        		AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
	        		manager.cancel(pending);
	        		Toast.makeText(this, R.string.alarm_dismissed, Toast.LENGTH_LONG).show();
	        	}
	        }
	    }
	    // The work is done at once: the service ends and is not restarted.
	    stopSelf(startId);
	    return Service.START_NOT_STICKY;
	}
}
