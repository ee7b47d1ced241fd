/*
 * Keeps a City that follows the device's position. update connects a Play services LocationClient.
 * On connection a worker thread reads the last location, downloads current conditions by
 * coordinates, then the forecasts by the returned city id, then the time zone, and stores all of
 * them as the current city. A static flag lets only one update run at a time. When no data can be
 * obtained and the city has no coordinates yet, the current city is disabled and an error activity
 * is opened. Each worker run ends by sending the cityUpdateAll action.
 */
package fema.time.openweatherapi;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;

import fema.time.ActivityNoLocation;
import fema.time.database.Database;
import fema.time.intentutils.ActionReceiver;

public class CurrentCity extends City {

    /**
     * Static, so only one location update runs at a time across all instances. It is cleared when
     * the worker thread ends, when the connection fails or when Play services are missing.
     */
    public static boolean updating = false;

    public CurrentCity(final Context c,
                       BaseInfo baseInfo, String dailyForecasts, String threeHourForecasts, long order, String timezone) {
        super(baseInfo, dailyForecasts, threeHourForecasts, order, timezone);

        // A city restored without coordinates starts a location update at once.
        if (baseInfo.isEmpty())
            update(c);
    }

    /**
     * Shared with the callbacks below and replaced on each update.
     */
    private LocationClient lc;

    /**
     * Does nothing while another update is running.
     */
    public final void update(final Context c) {

        if (!updating) {

            updating = true;

            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(c)
                    == ConnectionResult.SUCCESS) {

                lc = new LocationClient(c, new GooglePlayServicesClient.ConnectionCallbacks() {

                    @Override
                    public void onDisconnected() {
                    }

                    @Override
                    public void onConnected(Bundle bundle) {
                        new Thread() {

                            @Override
                            public void run() {

                                try {
                                    // A null location throws on the next line and takes the catch
                                    // path.
                                    Location l = lc.getLastLocation();

                                    String current = BaseInfo.downloadJSONString(c,
                                            l.getLatitude(), l.getLongitude());

                                    lc.disconnect();

                                    // Id 0 is a placeholder that the reply's "id" overwrites. The
                                    // forecasts are then fetched by that id.
                                    BaseInfo b = new BaseInfo(0, current);

                                    String daily = City.DailyForecast.downloadJSONString(c, b.id);

                                    String hours = City.ThreeHourForecast.downloadJSONString(c, b.id);

                                    String timeZone = downloadTimeZone(b);

                                    if (timeZone.trim().isEmpty())
                                        throw new RuntimeException();

                                    Database.getInstance(c).setCurrentCity(
                                            current, daily, hours, timeZone);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Released here too when the failure came before the disconnect.
                                    lc.disconnect();

                                    // The current city is disabled only when no earlier
                                    // coordinates exist. Otherwise the stored data is kept.
                                    if (baseInfo.isEmpty()) {
                                        Database.getInstance(c).setCurrentCityEnabled(false);

                                        showLocationErrorDialog(c);
                                    }
                                }

                                // Sent after both success and failure, so listeners refresh either
                                // way.
                                ActionReceiver.sendActionIntent(c, "cityUpdateAll");

                                updating = false;
                            }

                        }.start();
                    }
                }, new GooglePlayServicesClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        if (baseInfo.isEmpty()) {
                            Database.getInstance(c).setCurrentCityEnabled(false);
                            showLocationErrorDialog(c);
                        }
                        updating = false;
                    }
                });

                lc.connect();
            } else {
                // Without Play services no location can come: as when the connection fails.
                if (baseInfo.isEmpty()) {
                    Database.getInstance(c).setCurrentCityEnabled(false);
                    showLocationErrorDialog(c);
                }
                updating = false;
            }
        }
    }

    @Override
    public long getDatabseId() {
        // Returns -1 in place of a weather id, which keeps this city apart from those stored by
        // id.
        return -1;
    }

    public void showLocationErrorDialog(Context c) {
        // The NEW_TASK flag lets the activity start from a Context that is not an Activity.
        c.startActivity(new Intent(c, ActivityNoLocation.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
