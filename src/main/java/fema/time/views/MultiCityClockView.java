/*
 * Shows one clock for a list of cities, with their names joined below it. setCities sets the clock
 * from the first city's time and starts a Timer that refreshes it at each minute boundary, and
 * detaching from the window cancels that timer. onMeasure sizes the clock text so that 00:00 plus
 * the wider AM/PM label fits the width.
 */
package fema.time.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fema.time.MetricsUtils;
import fema.time.R;
import fema.time.openweatherapi.City;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MultiCityClockView extends RelativeLayout{
	
	TimeView clock;
    ArrayList<City> cities;
    Timer timer;
    TextView citiesNames;

    public MultiCityClockView(Context context) {
        super(context);
        init();
    }

    public MultiCityClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MultiCityClockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init(){
    	setBackgroundResource(R.drawable.card);
        clock = new TimeView(getContext());
        clock.setShowSeconds(false);
        // Fixed id so the names label can be placed below the clock.
        clock.setId(213);
       addView(clock, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        int padding=MetricsUtils.DpToPx(8, getContext());
        citiesNames=new TextViewAlwaysMarquee(getContext());
        citiesNames.setGravity(Gravity.CENTER_HORIZONTAL);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
        	citiesNames.setTypeface(Typeface.create("sans-serif-condensed",Typeface.NORMAL));
        else
        	citiesNames.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "roboto-condensed.ttf"));
        citiesNames.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        citiesNames.setAllCaps(true);
    	
        addView(citiesNames, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT){{
        	addRule(RelativeLayout.BELOW,clock.getId());
        	addRule(RelativeLayout.CENTER_HORIZONTAL);
        	// The negative top margin pulls the names 16 dp up into the space at the bottom of the
        	// clock.
        	topMargin=-MetricsUtils.DpToPx(16, getContext());
        	
        	rightMargin=leftMargin=padding;
        }});

    
    }

    public void setCities(final ArrayList<City> cities) {
    	this.cities=cities;
    	// An empty list only clears the names.
    	if(!cities.isEmpty()){
    		StringBuilder sb=new StringBuilder(cities.get(0).baseInfo.name);
    		for(int i=1;i< cities.size();i++)
    			sb.append(", ").append(cities.get(i).baseInfo.name);
    		citiesNames.setText(sb.toString());
    		// The clock always follows the first city; the other cities appear only in the names.
    		long now=cities.get(0).getTime();
    		clock.setTimeAlarmClock(now);
    		// Cancels the previous timer so that repeated binds do not stack refresh tasks.
    		if(timer!=null)
    			timer.cancel();
    		// The first delay is the time to the next whole minute; with now % 60000 at 45000 ms
    		// it fires after 15000 ms, then every 60000 ms.
    		timer=new Timer();
    		// Refresh the clock at the start of every minute
    		timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					// Runs on the Timer's own thread and reads the list captured when the task was
					// scheduled.
					clock.setTimeAlarmClock(cities.get(0).getTime());
					
				}
			}, DateUtils.MINUTE_IN_MILLIS-now%DateUtils.MINUTE_IN_MILLIS, 
					DateUtils.MINUTE_IN_MILLIS);
    	}else citiesNames.setText("");
    	
	}
    /**
     * The minute refresh stops with the view; the adapter's next bind (setCities) starts it anew.
     */
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	if(timer!=null)
    		timer.cancel();
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	int width=MeasureSpec.getSize(widthMeasureSpec);
    	if(clock != null && clock.ampm!=null)
    	{
    		// Subtracts the wider of the AM and PM labels, measured with the clock's AM/PM paint.
    		int ampmWidth=Math.max(MetricsUtils.getTextBounds(getContext().getString(R.string.am), clock.ampm.getPaint()).width(), MetricsUtils.getTextBounds(getContext().getString(R.string.pm), clock.ampm.getPaint()).width()); 
    		width-=ampmWidth;
    	}
    	if(width>0)
    	{
    		// Picks a text size at which 00:00 in a copy of the clock's bold paint fits the
    		// remaining width.
    		final float  textSize=MetricsUtils.getTextSizeToFit(new Paint(clock.bold.getPaint()), "00:00", width, 1000,14, 1000).textSize;
    		// The size is applied in a posted runnable, after this measure pass has finished
    		// rather than during it.
    		post(new Runnable() {
				
				@Override
				public void run() {
					clock.setTextSize(textSize);
				}
			});
    	}
    }
}
