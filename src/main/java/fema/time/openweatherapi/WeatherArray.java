/*
 * A list of parsed weather entries whose first entry gives the displayed text: main or
 * description, capitalised, or the nd string when the list is empty.
 */
package fema.time.openweatherapi;

import android.content.Context;

import fema.time.R;
import fema.time.utils.StringUtils;

import java.util.ArrayList;

public class WeatherArray extends ArrayList<CityWithOnlyCurrentInfo.Weather> {

    public String getWeather(Context c) {
        return getWeather(c, false);
    }

    public String getWeather(Context c, boolean descrption) {
        return isEmpty() ? c.getString(R.string.nd):
                StringUtils.capitalizeString(descrption ?
                        get(0).description: get(0).main, true);
    }

}
