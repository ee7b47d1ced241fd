/*
 * Refreshes weather for every stored city on a background thread when started with the "start"
 * action, then records the outcome in shared preferences. startMe sends the starting intent.
 * onStartCommand reads the city list and hands it to a worker thread. The worker downloads data,
 * judges success from the share of downloads that worked, stores the status and times, schedules
 * the next update and sends the "cityUpdateAll" action. Binding is not supported.
 */
package fema.time.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import fema.time.database.Database;
import fema.time.debug.FileLog;
import fema.time.intentutils.ActionReceiver;
import fema.time.openweatherapi.City;
import fema.time.openweatherapi.CurrentCity;
import fema.time.utils.SharedPreferencesUtils;

import java.util.ArrayList;

public class WeatherUpdateService extends Service{

    @Override
    public int onStartCommand(Intent i, int flags, int startId)
    {
        // Any other intent, including a null one, starts no refresh and only returns.
        if(i!=null && i.hasExtra("action") && i.getStringExtra("action").equals("start"))
        {
            FileLog.addEvent("Starting refresh all weather...");
            // The list is read before the thread starts and is final so the worker thread can use
            // it.
            final ArrayList<City> cities=Database.getInstance(this).getAllCities();
            new Thread()
            {
                public void run()
                {
                    int positiveCount=0,negativeCount=0;
                    for(City city:cities)
                    {
                        // Current-location cities refresh through their own update and add nothing
                        // to either count.
                        if(city instanceof CurrentCity)
                            ((CurrentCity)city).update(WeatherUpdateService.this);
                        else
                        {
                            if(city.downloadAndSetCurrentConditions(WeatherUpdateService.this))
                                positiveCount++;
                            else
                                negativeCount++;
                            if(city.downloadAndSetDailyForecasts(WeatherUpdateService.this))
                                positiveCount++;
                            else
                                negativeCount++;
                            if(city.downloadAndSetThreeHourForecasts(WeatherUpdateService.this))
                                positiveCount++;
                            else
                                negativeCount++;
                        }
                    }
                    // With no counted downloads, for example when the only city is a
                    // current-location one, a count of one avoids dividing zero by zero and marks
                    // the run successful.
                    if(positiveCount==0 && negativeCount==0)
                        positiveCount=1;
                    // At least three in four downloads must work: 3 successes and 1 failure give
                    // 0.75 and pass, while 2 and 2 give 0.5 and fail.
                    boolean updateSuccefull=((float)positiveCount/((float)positiveCount+(float)negativeCount)>=0.75);
                    SharedPreferencesUtils sp=new SharedPreferencesUtils(WeatherUpdateService.this)
                            .putBoolean("lastWeatherUpdateStatus",updateSuccefull)
                            .putLong("lastWeatherUpdate",System.currentTimeMillis());

                    if(updateSuccefull)
                        sp.putLong("lastSuccefulWeatherUpdate",System.currentTimeMillis());
                    sp.commit();
                    FileLog.addEvent("Update ended "+(updateSuccefull?"succefully":"with errors"));
                    // The next update is scheduled and the action sent only after the status and
                    // times have been committed.
                    City.setNextScheduledWeatherUpdate(WeatherUpdateService.this);
                    ActionReceiver.sendActionIntent(WeatherUpdateService.this, "cityUpdateAll");
                }
            }.start();
        }
        // If the process is killed, the system does not restart the service for this start.
        return START_NOT_STICKY;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void startMe(Context context)
    {
        context.startService(new Intent(context,WeatherUpdateService.class)
            .putExtra("action","start"));
    }
}
