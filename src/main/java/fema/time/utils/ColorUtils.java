package fema.time.utils;

import android.graphics.Color;

/**
 * <p>To get some info or transform stuff in colors</p>
 */
public class ColorUtils {

    /**
     * Get the average brightness of the color channels
     * @param color The color to understand
     * @return The brightness, between 0 and 1
     */
    public static float getBrightness(int color)
    {
        // Unweighted mean of red, green and blue, ignoring alpha: white is 1, black 0, pure red
        // about 0.33.
        return (Color.blue(color)+Color.red(color)+Color.green(color))/(255f*3f);
    }
}
