package fema.time.utils;

import android.content.Context;

import fema.time.R;
import fema.time.openweatherapi.UnitType;

public class WeatherUtils {

    /**
     * Eight sectors of 45 degrees each.
     */
    private static final int numDirection = 8;

    /**
     * From weather condition code to drawable
     */
    public static int getImageResource(long weatherConditionID, boolean isNight) {
        // The order of the branches matters. 721 is tested before the 700 to 799 range so it gets
        // haze, and 800 to 802 are tested before the 800 to 899 catch-all. Any id not matched,
        // e.g. 302, 400 to 499 or 512 to 519, gets w_empty.
        int out;
        // Light storm, gifted with ligthing
        if (weatherConditionID >= 200 && weatherConditionID < 211)
            out = isNight ? R.drawable.w_chancestorm_n : R.drawable.w_chancestorm;

        else if (weatherConditionID >= 211 && weatherConditionID < 300)
            out = R.drawable.w_storm;

        else if (weatherConditionID == 300 || weatherConditionID == 301)
            out = isNight ? R.drawable.w_cloudyrain_n : R.drawable.w_cloudyrain;

        else if (weatherConditionID > 302 && weatherConditionID < 310)
            out = R.drawable.w_lightrain;

        else if (weatherConditionID >= 310 && weatherConditionID < 400)
            out = R.drawable.w_rain;

        // rain
        else if (weatherConditionID == 500 || weatherConditionID == 501)
            out = isNight ? R.drawable.w_cloudyrain_n : R.drawable.w_cloudyrain;

        else if (weatherConditionID == 502)
            out = R.drawable.w_lightrain;

        else if (weatherConditionID > 502 && weatherConditionID < 511)
            out = R.drawable.w_rain;

        // icy rain
        else if (weatherConditionID == 511)
            out = R.drawable.w_icyrain;

        // rain
        else if (weatherConditionID == 520)
            out = R.drawable.w_lightrain;

        // rain
        else if (weatherConditionID == 521)
            out = R.drawable.w_lightrain;

        else if (weatherConditionID > 521 && weatherConditionID < 600)
            out = R.drawable.w_rain;

        // chance of snow
        else if (weatherConditionID >= 600 && weatherConditionID < 602)
            out = R.drawable.w_chancesnow;

        // snow
        else if (weatherConditionID >= 602 && weatherConditionID < 700)
            out = R.drawable.w_snow;

        // haze
        else if (weatherConditionID == 721)
            out = R.drawable.w_haze;

        // mist
        else if (weatherConditionID >= 700 && weatherConditionID < 800)
            out = R.drawable.w_fog;

        // sunny
        else if (weatherConditionID == 800)
            out = isNight ? R.drawable.w_sunny_n : R.drawable.w_sunny;

        // mostly sunny
        else if (weatherConditionID == 801)
            out = isNight ? R.drawable.w_mostlysunny_n : R.drawable.w_mostlysunny;

        // mostly cloudy
        else if (weatherConditionID == 802)
            out = isNight ? R.drawable.w_mostlycloudy_n : R.drawable.w_mostlycloudy;

        // cloudy
        else if (weatherConditionID >= 800 && weatherConditionID < 900)
            out = R.drawable.w_cloudy;

        // tornado
        else if (weatherConditionID >= 900 && weatherConditionID < 903)
            out = R.drawable.w_tornado;

        // cold
        else if (weatherConditionID == 903)
            out = R.drawable.w_cold;

        // hot
        else if (weatherConditionID == 904)
            out = R.drawable.w_hot;

        // wind
        else if (weatherConditionID == 905)
            out = R.drawable.w_wind;

        // hail
        else if (weatherConditionID == 906)
            out = R.drawable.w_hail;

        else
            out = R.drawable.w_empty;
        return out;
    }

    /**
     * Returns the worse of the two weather
     */
    public static long worse(long idWeather1, long idWeather2) {
        // Precedence is extreme, then snow, thunderstorm, rain, drizzle, fog (700 to 799), and
        // finally the higher id. Among extremes the lower id wins, and elsewhere the higher one
        // does. Examples: worse(211, 601) is 601, and worse(900, 905) is 900.
        if (isExtreme(idWeather1) && !isExtreme(idWeather2))
            return idWeather1;
        else if (!isExtreme(idWeather1) && isExtreme(idWeather2))
            return idWeather2;
        else if (isExtreme(idWeather1) && isExtreme(idWeather2))
            return Math.min(idWeather1, idWeather2);
        // SNOW
        else if (isSnow(idWeather1) && !isSnow(idWeather2))
            return idWeather1;
        else if (!isSnow(idWeather1) && isSnow(idWeather2))
            return idWeather2;
        else if (isSnow(idWeather1) && isSnow(idWeather2))
            return Math.max(idWeather1, idWeather2);
        // THUNDERSTORM
        else if (isThunderStorm(idWeather1) && !isThunderStorm(idWeather2))
            return idWeather1;
        else if (!isThunderStorm(idWeather1) && isThunderStorm(idWeather2))
            return idWeather2;
        else if (isThunderStorm(idWeather1) && isThunderStorm(idWeather2))
            return Math.max(idWeather1, idWeather2);
        // RAIN
        else if (isRain(idWeather1) && !isRain(idWeather2))
            return idWeather1;
        else if (!isRain(idWeather1) && isRain(idWeather2))
            return idWeather2;
        else if (isRain(idWeather1) && isRain(idWeather2))
            return Math.max(idWeather1, idWeather2);
        // DRIZZLE
        else if (isDrizzle(idWeather1) && !isDrizzle(idWeather2))
            return idWeather1;
        else if (!isDrizzle(idWeather1) && isDrizzle(idWeather2))
            return idWeather2;
        else if (isDrizzle(idWeather1) && isDrizzle(idWeather2))
            return Math.max(idWeather1, idWeather2);
        // FOG
        else if (isFog(idWeather1) && !isFog(idWeather2))
            return idWeather1;
        else if (!isFog(idWeather1) && isFog(idWeather2))
            return idWeather2;
        else if (isFog(idWeather1) && isFog(idWeather2))
            return Math.max(idWeather1, idWeather2);
        // CLOUDS
        else
            return Math.max(idWeather1, idWeather2);
    }

    /**
     * From weather ID to bool if is thunderstorm
     */
    public static boolean isThunderStorm(long idWeather) {
        return idWeather >= 200 && idWeather < 300;
    }

    /**
     * From weather ID to bool if this weather is extreme (hot, cold, etc, Natural Disaster)
     */
    public static boolean isExtreme(long idWeather) {
        return idWeather >= 900;
    }

    /**
     * From weather ID to bool if this weather is snow
     */
    public static boolean isSnow(long idWeather) {
        // The upper bound is 621, exclusive. So ids from 621 to 699 take the snow icon in
        // getImageResource but are not snow here.
        return idWeather >= 600 && idWeather < 621;
    }

    /**
     * From weather ID to bool if this weather is rain
     */
    public static boolean isRain(long idWeather) {
        return idWeather >= 500 && idWeather < 600;
    }

    /**
     * From weather ID to bool if this weather is drizzle
     */
    public static boolean isDrizzle(long idWeather) {
        return idWeather >= 300 && idWeather < 400;
    }

    /**
     * From weather ID to bool if this weather is cloud
     */
    public static boolean isCloud(long idWeather) {
        return idWeather >= 800 && idWeather < 900;
    }

    /**
     * From weather ID to bool if this weather is fog
     */
    public static boolean isFog(long idWeather) {
        return idWeather >= 700 && idWeather < 800;
    }

    /**
     * The order must run clockwise from north, one entry per sector, and the length must equal
     * numDirection.
     */
    private static final int[] windDirectionRES = new int[]{
            R.string.north_abbreviation,
            R.string.north_east_abbreviation,
            R.string.east_abbreviation,
            R.string.south_east_abbreviation,
            R.string.south_abbreviation,
            R.string.south_west_abbreviation,
            R.string.west_abbreviation,
            R.string.north_west_abbreviation,
    };

    /**
     * Gets the wind direction
     */
    public static int fromDegreeToStringResID(double degree) {
        // Adding half a sector (22.5 degrees) centres each label on its direction. For example,
        // 350 gives 372.5 % 360 = 12.5, which is sector 0 (north), and 30 gives 52.5 / 45, which
        // is sector 1 (north-east). Java's % keeps the sign, so sufficiently negative degrees give
        // a negative index and the lookup throws.
        return windDirectionRES[((int) (((degree + ((360.0 / numDirection) / 2)) % 360 / (360 / numDirection))) % numDirection)];
    }

    /**
     * From kelvin to current unit type
     */
    public static String fromDegreeToString(Context context, double kelvin) {
        // The input is in kelvin. The converted value is rounded to a whole number and followed by
        // a degree sign.
        return String.valueOf(Math.round(UnitType.fromKelvinToCurrentUnitType(context, kelvin))) + "\u00b0";
    }
}
