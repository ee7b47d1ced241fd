/*
 * Holds the stored settings of one clock home-screen widget and estimates how much vertical space
 * its optional rows take.
 */
package fema.time.widgets;

import android.content.Context;

import fema.time.MetricsUtils;
import fema.time.R;

public class Widget {
	public int idWidget;
	public int width;
	public int height;
	public boolean isWhite;
	public int clockMode;
	public int alarm;
	public int weather;
	public int date;
	
	public Widget() { }
	
	public Widget(int idWidget, int width, int height, boolean isWhite, int clockMode, int alarm, int weather, int date) {
		this.idWidget = idWidget;
		this.width = width;
		this.height = height;
		this.isWhite = isWhite;
		this.clockMode = clockMode;
		this.alarm = alarm;
		this.weather = weather;
		this.date = date;
	}
    
    /**
     * The height adds one label height when date is 1, one more when alarm is nonzero, and a fixed
     * 64 when weather is nonzero. For example, with date 1, alarm 1, weather 0 and a converted
     * label height of 14, the result is 28. Width, clockMode and isWhite play no part.
     */
    public int getApproximateHeight(Context cxt) {
        // getDimensionPixelSize gives pixels, already scaled for the screen.
        int labelH = MetricsUtils.PxToDp(
                cxt.getResources().getDimensionPixelSize(R.dimen.label_font_size),
                cxt);
        int h = 0;
        if(date == 1) h += labelH;
        if(alarm != 0) h += labelH;
        if(weather != 0) h += 64;
        return h;
    }
}
