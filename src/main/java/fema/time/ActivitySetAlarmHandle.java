/*
 * Handles the platform's set-alarm intent without showing a screen of its own, finishing in every
 * case. With hour and minutes present it either saves a default alarm at once when the caller asks
 * to skip the UI, or passes the values to ActivityAlarmClock. A missing intent or missing time
 * extras show an error toast.
 */
package fema.time;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.widget.Toast;

import fema.time.alarm.Alarm;
import fema.time.database.Database;

public class ActivitySetAlarmHandle extends Activity{
	@Override
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);

		Intent alarmIntent=getIntent();
		if(alarmIntent!=null){
			if(alarmIntent.hasExtra(AlarmClock.EXTRA_HOUR)&&alarmIntent.hasExtra(AlarmClock.EXTRA_MINUTES)){
				String name=alarmIntent.getStringExtra(AlarmClock.EXTRA_MESSAGE);
				if(alarmIntent.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI,false)){
					Alarm alarm=Alarm.getDefaultAlarm(this);
					// The time is stored in milliseconds after midnight; 7:30 gives 7×3600000 +
					// 30×60000 = 27000000.
					alarm.setTime(alarmIntent.getIntExtra(AlarmClock.EXTRA_HOUR,12)*3600000+
							alarmIntent.getIntExtra(AlarmClock.EXTRA_MINUTES,0)*60000);
					// A missing label becomes an empty name.
					alarm.setName(name!=null?name:"");
					// A return of -1 is taken as a failed insert and shows the error toast instead
					// of the ring-time message.
					if(Database.getInstance(this).addAlarm(alarm)!=-1){
						Toast.makeText(this,alarm.getWillRingString(this,false),Toast.LENGTH_LONG).show();
					}else makeError();
				}else{
					startActivity(new Intent(this,ActivityAlarmClock.class)
							.putExtra(AlarmClock.EXTRA_HOUR,alarmIntent.getIntExtra(AlarmClock.EXTRA_HOUR,12))
							.putExtra(AlarmClock.EXTRA_MINUTES,alarmIntent.getIntExtra(AlarmClock.EXTRA_MINUTES,0))
							.putExtra(AlarmClock.EXTRA_MESSAGE,name));
				}
			}else makeError();
		}else{
			makeError();
		}
		finish();
	}

	public void makeError(){
		Toast.makeText(this,R.string.error,Toast.LENGTH_LONG).show();
	}
}
