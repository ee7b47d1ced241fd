/*
 * Picks metric or imperial units from the stored preference, and converts Kelvin temperatures and
 * metre-per-second speeds into them.
 */
package fema.time.openweatherapi;

import android.content.Context;

import fema.time.R;
import fema.time.utils.SharedPreferencesUtils;

import java.text.DecimalFormat;

public enum UnitType {
    METRIC, IMPERIAL;

    public static UnitType getCurrentUnitType(Context c) {
        String s = new SharedPreferencesUtils(c).getString("weather_unit",
                c.getString(R.string.weather_units_values_default), true);
        // Only a value equal to the first entry of weather_units_values counts as metric. Any
        // other value means imperial.
        return s.equals(c.getResources().getStringArray(R.array.weather_units_values)[0]) ?
                METRIC : IMPERIAL;
    }

    public static double fromKelvinToCurrentUnitType(Context c, double kelvin) {

        switch (getCurrentUnitType(c)) {
            case METRIC:
                // 300 K gives 26.85 °C here. The imperial branch gives 26.85 × 1.8 + 32 = 80.33
                // °F.
                return kelvin - 273.15;
            case IMPERIAL:
                return (kelvin - 273.15) * 1.8 + 32;
        }

        return 0;
    }

    private static double fromMStoXUnitType(double ms, UnitType unitType) {
        switch (unitType) {
            case METRIC:
                // 10 m/s gives 36 km/h. The imperial branch gives about 22.37 mph.
                return ms * 3.6;
            case IMPERIAL:
                return ms * 2.2369362920544025;
        }

        return 0;
    }

    public static double fromMStoCurrentUnitType(Context c, double ms) {
        return fromMStoXUnitType(ms, getCurrentUnitType(c));
    }

    public static String fromMstoCurrentUnitTypeWithString(Context c, double ms) {

        UnitType unitType = getCurrentUnitType(c);

        // The result has at most one decimal, for example "36 km/h" or "22.4 mph".
        DecimalFormat df = new DecimalFormat("#.#");

        String ret = df.format(fromMStoXUnitType(ms, unitType));

        switch (unitType) {
            case METRIC:
                ret += " km/h";
                break;
            case IMPERIAL:
                ret += " mph";
                break;
        }

        return ret;
    }

    public static String getWindSpeedUnitType(Context c) {
        switch (getCurrentUnitType(c)) {
            case IMPERIAL:
                return "mph";
            case METRIC:
            default:
                return "km/h";
        }
    }
}
