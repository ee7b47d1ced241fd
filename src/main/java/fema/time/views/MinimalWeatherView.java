/*
 * Builds a weather card with a title, a row holding the condition icon, a column of four detail
 * rows and the temperature, a description line and a horizontal forecast strip. setCity fills the
 * card from a City's current conditions and a daily strip of up to seven days. When the city has
 * no base info, setCity replaces every child with a spinner and a waiting message, and the next
 * setCity with data rebuilds the layout through init. setDailyForecast instead shows one day:
 * detail rows plus a strip of part-of-day icons built from the three-hour forecasts. The night
 * field chooses day or night icons, so it must be set before icons are drawn.
 */
package fema.time.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fema.time.ActivityDay;
import fema.time.MetricsUtils;
import fema.time.R;
import fema.time.openweatherapi.City;
import fema.time.openweatherapi.CityWithOnlyCurrentInfo;
import fema.time.openweatherapi.UnitType;
import fema.time.utils.BitmapFiga;
import fema.time.utils.StringUtils;
import fema.time.utils.TimeUtils;
import fema.time.utils.WeatherUtils;

import font.TextViewRobotoCondensed;
import font.TextViewRobotoThin;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;

public class MinimalWeatherView extends LinearLayout
{
    /**
     * Set while the spinner placeholder replaces the card; the view fields then point to detached
     * views until setCity runs init again.
     */
    boolean removed = false;
    ImageView                       weatherConditions;
    TextView                        degrees;
    TextViewAlwaysMarquee                      weatherDescription;
    TextViewAlwaysMarquee                      title;
    HorizontalListView              forecast;
    LinearLayout                    detailedConditions;
    /**
     * Read by the detail column's onMeasure; it becomes true only once the detail rows are built,
     * so the column stays hidden before any data arrives.
     */
    boolean                         showdetailedConditions;
    /**
     * Row icons in the order rain, temperature, wind, pressure; each row picks its icon by the
     * child count at build time divided by two.
     */
    private static final int iconsResID[] = new int[]
            {
              R.drawable.wi_umbrella,R.drawable.wi_temp,R.drawable.wi_wind,R.drawable.wi_pression
            };
    /**
     * Prints at most one decimal digit and none when the value is whole: 3.0 prints as 3 and 3.46
     * as 3.5.
     */
    DecimalFormat windSpeedFormat=new DecimalFormat("#.#");
    boolean                         showForecast;
    /**
     * Titles for the four six-hour slots used by setDailyForecast, indexed 0 to 3.
     */
    private int []resID={    R.string.morning,R.string.afternoon,R.string.evening,
            R.string.night};
    public MinimalWeatherView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public MinimalWeatherView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public MinimalWeatherView(Context context)
    {
        super(context);
        init();
    }

    /**
     * Only creates children and assigns the view fields, leaving flags such as showForecast and
     * night untouched; this is what lets setCity call it again to rebuild after the placeholder.
     */
    private void init()
    {
        int padding = MetricsUtils.DpToPx(16, getContext());
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(R.drawable.card_clickable);
        title = new TextViewAlwaysMarquee(getContext());
        // System font families by name are used from Jelly Bean on; older versions load the font
        // file bundled in assets.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
        	title.setTypeface(Typeface.create("sans-serif-light",Typeface.NORMAL));
        else
        	title.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "roboto-light.ttf"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        title.setPadding(padding/2, 0,0,0);
        
        addView(title);
        weatherConditions = new ImageView(getContext());
        weatherConditions.setId("weatherConditions".hashCode());
        weatherConditions.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        weatherDescription = new TextViewAlwaysMarquee(getContext());
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
        	weatherDescription.setTypeface(Typeface.create("sans-serif-condensed",Typeface.NORMAL));
        else
        	weatherDescription.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "roboto-condensed.ttf"));
        weatherDescription.setAllCaps(true);
        weatherDescription.setPadding(padding, 0,0,0);
        
        final LinearLayout ll=new LinearLayout(getContext());
        ll.setPadding(padding, 0,0,0);
        ll.addView(weatherConditions, new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        {
            {
                addRule(RelativeLayout.CENTER_VERTICAL);
            }
        });
        detailedConditions=new LinearLayout(getContext())
        {

        	// Hide the details when there is not enough horizontal room for them
        	@Override
        	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        		// Visibility is decided before super measures, and INVISIBLE rather than GONE
        		// keeps the column's weighted width, so the icon and the temperature do not shift.
        		setVisibility(showdetailedConditions && MeasureSpec.getSize(widthMeasureSpec)>=MetricsUtils.DpToPx(85, getContext()) ? View.VISIBLE : View.INVISIBLE);
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
        	
        };
        detailedConditions.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1: the column takes whatever width the icon and the temperature
        // leave in the row.
        ll.addView(detailedConditions, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        
        degrees = new TextViewRobotoThin(getContext());
        degrees.setId("degree".hashCode());
       
        degrees.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext()
                .getResources().getDimension(R.dimen.degree_size));
        ll.addView(degrees, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        
        addView(ll);
        addView(weatherDescription, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        forecast=new HorizontalListView(getContext());
        // The strip is 96 dp tall when the smaller of MetricsUtils.Measuredheight_dp and
        // Measuredwidth_dp exceeds 450, and 72 dp otherwise; for example, 360 by 640 gives 72.
        addView(forecast, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, MetricsUtils.DpToPx(Math.min(MetricsUtils.Measuredheight_dp, MetricsUtils.Measuredwidth_dp)>450 ? 96 : 72, getContext())));
       
    }
    City citta;
    /**
     * Night means the city's time is before sunrise or after sunset, with both converted through
     * the city's time zone; with empty base info night is false and the overload shows the
     * placeholder.
     */
    public void setCity(City citta)
    {
        if(!citta.baseInfo.isEmpty())
        {
            long timeMs = citta.getTime();
            long sunSet = TimeUtils.getTimeFromTimeZone(citta.baseInfo.currentConditions.sunset, citta.getTimeZone());
            long sunRise = TimeUtils.getTimeFromTimeZone(citta.baseInfo.currentConditions.sunrise, citta.getTimeZone());
            setCity(citta, timeMs < sunRise || timeMs > sunSet);
        }
        else
            setCity(citta, false);
    }

    boolean night;
    public void setCity(City citta, boolean night)
    {
        this.citta = citta;
        this.night = night;
        if (!citta.baseInfo.isEmpty())
        {
            // The placeholder removed every child, so the layout must be rebuilt before any view
            // field is written.
            if(removed)
            {
                // The rebuilt strip keeps the shown and split-width settings of the old one.
                boolean splitWidth=forecast.splitWidth;
                removeAllViews();
                // init creates a new forecast strip, which is why splitWidth was copied out of the
                // old one first.
                init();
                setShowForecast(showForecast);
                setForecastSplitWidth(splitWidth);
                removed=false;
            }
            title.setText(citta.baseInfo.name);
            // A time of 0 means no current reading, and only the description is set, to N/D.
            if (citta.baseInfo.currentConditions.time != 0)
            {
                // Detail rows are filled even when the weather list is empty; in that case the
                // description shows the temperature and the large degree label keeps its previous
                // text.
                setCurrentConditions(citta.baseInfo.currentConditions);
                if (citta.baseInfo.currentConditions.weathers != null
                        && !citta.baseInfo.currentConditions.weathers.isEmpty())
                {
                    setDegree(citta.baseInfo.currentConditions.temp);
                    CityWithOnlyCurrentInfo.Weather weather = citta.baseInfo.currentConditions.weathers.get(0);
                    setWeather(weather);
                  
                } else
                {
                    weatherDescription.setText(WeatherUtils.fromDegreeToString(getContext(), citta.baseInfo.currentConditions.temp));
                }
            } else
            {
                weatherDescription.setText("N/D");
            }
            // The strip is refreshed only while it is shown; with no daily data it is hidden.
            if (showForecast){
                if (citta.dailyForecasts != null && !citta.dailyForecasts.isEmpty()) {
                    forecast.setVisibility(View.VISIBLE);
                    forecast.setAdap(new HorizontalListView.Adapt() {

                        @Override
                        public String getTitle(int position) {
                            if (position == 0)
                                return getContext().getString(R.string.today);
                            // Day names come from the device's calendar and locale, counting from
                            // today, so position 2 gives the short name of the day after tomorrow.
                            Calendar cal = Calendar.getInstance();
                            cal.add(Calendar.DAY_OF_MONTH, position);
                            return cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
                        }

                        @Override
                        public int getIcon(int position) {
                            // Uses the first weather entry of each day with the day icon.
                            return WeatherUtils.getImageResource(citta.dailyForecasts.get(position).weathers.get(0).getId(), false);
                        }

                        @Override
                        public int getCount() {
                            // Caps the strip at seven days, or fewer when less data is present.
                            return Math.min(7, citta.dailyForecasts.size());
                        }

                        @Override
                        public void onClick(int position) {
                            // Opens the day screen with the city's database id and the strip
                            // position as the day index.
                            getContext().startActivity(new Intent(getContext(), ActivityDay.class).putExtra("CITY_ID", citta.getDatabseId()).putExtra("DAY_ID", position));
                        }

                        @Override
                        public boolean isClickable() {
                            return true;
                        }
                    });
                    
                } else forecast.setVisibility(View.GONE);
            }
        }else
        {
        	// Placeholder state: every card child is dropped, and removed records that init must
        	// run before the next fill.
        	removeAllViews();
        	removed=true;
            addView(new ProgressBar(getContext()), new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            {{
                    setGravity(Gravity.CENTER);
                }});
            TextView waitLocation=new TextView(getContext());
            waitLocation.setText(R.string.wait_location);
            addView(waitLocation, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            {{
                    setGravity(Gravity.CENTER);
                }});
            
        }
    }

    public void setForecastAdapter(HorizontalListView.Adapt adap) {
    	forecast.setAdap(adap);
    }
    
    /**
     * Re-renders the whole card from the stored city so that icons switch between day and night.
     */
    public void setNight(boolean night) {
    	this.night=night;
    	if(citta != null)
    		setCity(citta, night);
	}

	public void setTitle(String title) {
		this.title.setText(title);
		
	}
	
	/**
	 * setNight(false) first re-renders the stored city with day icons; this forecast's title,
	 * icon, temperature and details then overwrite what that render set.
	 */
	public void setDailyForecast(final City citta, City.DailyForecast forecast, int dayDiff) {
		setNight(false);
		// Calendar at local midnight of the target day, dayDiff days from today; HOUR 0 together
		// with AM gives 00:00.
		Calendar cal=Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, dayDiff);
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.AM_PM, Calendar.AM);
		// Other days show the capitalized full weekday name, the day of the month and the full
		// month name.
		if(dayDiff!=0)
			setTitle(StringUtils.capitalizeString(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG,Locale.getDefault()),false)+", "+cal.get(Calendar.DAY_OF_MONTH)+" "+cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));
		else
			setTitle(getContext().getString(R.string.today));
		setWeather(forecast.weathers.get(0));
		setDegree(forecast.temp_day);
		// The setters write children 1, 3, 5 and 7 (rain, temperature range, wind, pressure);
		// negative rain is clamped and prints as 0.0mm.
		createDetailedForecastConditionsChilds();
		((TextView)detailedConditions.getChildAt(1)).setText("  "+Math.max(0., forecast.rain)+"mm");
		((TextView)detailedConditions.getChildAt(3)).setText("  "+WeatherUtils.fromDegreeToString(getContext(), forecast.temp_min)+" \u00F7 "+WeatherUtils.fromDegreeToString(getContext(), forecast.temp_max));
		((TextView)detailedConditions.getChildAt(5)).setText(Html.fromHtml("&nbsp;&nbsp;"+windSpeedFormat.format(UnitType.fromMStoCurrentUnitType(getContext(), forecast.wind_speed))+"<small> "+UnitType.getWindSpeedUnitType(getContext())+"</small> "+getContext().getString(WeatherUtils.fromDegreeToStringResID(forecast.wind_deg))));
		((TextView)detailedConditions.getChildAt(7)).setText("  "+Math.round(forecast.pressure)+" "+getContext().getString(R.string.millibar_abbreviation));
		// One icon per six-hour slot of the day, the worse of two three-hour forecasts
		final long[]  icons=new long[4];
		{
			int i=0;
			// 21600000 ms is six hours, so slot j starts at 06:00 plus 6j hours: morning 06–12,
			// afternoon 12–18, evening 18–24, and night covers the first six hours after the day
			// ends.
			long time=cal.getTimeInMillis()+21600000L;
			// Skips three-hour entries before 06:00 of the target day.
			while(i<citta.threeHourForecast.size() && citta.threeHourForecast.get(i).time<time)
				i++;
			if(i<citta.threeHourForecast.size()){
				int j=0;
				// Moves the starting slot past six-hour windows that have no entry; for example, a
				// first entry at 13:00 gives j = 1, afternoon.
				while(citta.threeHourForecast.get(i).time >= time+21600000L){
					j++;
					time+=21600000L;
				}
				// Each slot takes two consecutive entries and keeps the worse weather id, so from
				// here on slots follow entry order rather than timestamps; a lone last entry fills
				// its slot by itself.
				while(j<4 && i<citta.threeHourForecast.size())
				{
					icons[j]=citta.threeHourForecast.get(i++).weathers.get(0).id;
					if(i>=citta.threeHourForecast.size())
						break;
					icons[j]=WeatherUtils.worse(citta.threeHourForecast.get(i).weathers.get(0).id, icons[j]);
					i++;
					j++;
				}
			}
		}
		// Filled slots are contiguous from the first one, so the count of non-zero ids is the
		// strip length and the index of the first one is the offset.
		final int viewCount;
		{
			int k=0;
			for(long l :icons)
				if(l!=0)
					k++;
			viewCount=k;
		}
		// With one slot or none, the strip is hidden instead.
		if(viewCount>1){
			setShowForecast(true);
			setForecastAdapter(new HorizontalListView.Adapt() {
				
				@Override
				public String getTitle(int position) {
					// Skips to the first filled slot; for example, icons {0, a, b, 0} give a count
					// of 2, and position 0 maps to slot 1, afternoon.
					int j=0;
					while(icons[j]==0)
						j++;
					return getContext().getString(resID[position+j]);
				}
				
				@Override
				public int getIcon(int position) {
					int j=0;
					while(icons[j]==0)
						j++;
					// Only slot 3, night, uses the night icon.
					return WeatherUtils.getImageResource(icons[position+j], position+j==3);
				}
				
				@Override
				public int getCount() {
					return viewCount;
				}
				
				@Override
				public void onClick(int position) {
				}
				
				@Override
				public boolean isClickable() {
					return false;
				}
			});
		}
		else
			setShowForecast(false);
	}

	/**
	 * Fills the four detail rows from current conditions, creating the rows first if needed; wind
	 * speed is converted from m/s to the chosen unit, with the unit in small type and the
	 * direction name after it.
	 */
	public void setCurrentConditions(CityWithOnlyCurrentInfo.CurrentConditions currentConditions) {
		createDetailedForecastConditionsChilds();
		((TextView)detailedConditions.getChildAt(1)).setText("  "+Math.max(0., currentConditions.rain_3h)+"mm");
		((TextView)detailedConditions.getChildAt(3)).setText("  "+WeatherUtils.fromDegreeToString(getContext(), currentConditions.temp_min)+" \u00F7 "+WeatherUtils.fromDegreeToString(getContext(), currentConditions.temp_max));
		((TextView)detailedConditions.getChildAt(5)).setText(Html.fromHtml("&nbsp;&nbsp;"+windSpeedFormat.format(UnitType.fromMStoCurrentUnitType(getContext(), currentConditions.wind_speed))+"<small> "+UnitType.getWindSpeedUnitType(getContext())+"</small> "+getContext().getString(WeatherUtils.fromDegreeToStringResID(currentConditions.wind_deg))));
		((TextView)detailedConditions.getChildAt(7)).setText("  "+Math.round(currentConditions.pressure)+" "+getContext().getString(R.string.millibar_abbreviation));
	}
	
	/**
	 * Fills the same four rows from a single three-hour forecast entry.
	 */
	public void setThreeHourForecast(City.ThreeHourForecast threeHourForecast) {
		createDetailedForecastConditionsChilds();
		((TextView)detailedConditions.getChildAt(1)).setText("  "+Math.max(0., threeHourForecast.rain_3h)+"mm");
		((TextView)detailedConditions.getChildAt(3)).setText("  "+WeatherUtils.fromDegreeToString(getContext(), threeHourForecast.temp_min)+" \u00F7 "+WeatherUtils.fromDegreeToString(getContext(), threeHourForecast.temp_max));
		((TextView)detailedConditions.getChildAt(5)).setText(Html.fromHtml("&nbsp;&nbsp;"+windSpeedFormat.format(UnitType.fromMStoCurrentUnitType(getContext(), threeHourForecast.wind_speed))+"<small> "+UnitType.getWindSpeedUnitType(getContext())+"</small> "+getContext().getString(WeatherUtils.fromDegreeToStringResID(threeHourForecast.wind_deg))));
		((TextView)detailedConditions.getChildAt(7)).setText("  "+Math.round(threeHourForecast.pressure)+" "+getContext().getString(R.string.millibar_abbreviation));
	}
	
    /**
     * A null weather changes nothing, and an empty description keeps the previous text; the icon
     * follows the night field, so night must be set before this call.
     */
    public void setWeather(CityWithOnlyCurrentInfo.Weather weather)
    {
        if(weather!=null){
            if (weather.description != null
                    && weather.description.length() > 0) {
                weatherDescription.setText(weather.description);
            }
            long id = weather.getId();
            weatherConditions.setImageBitmap(BitmapFiga.loadBitmap(getContext(),
                    WeatherUtils.getImageResource(id, night)));
        }
    }


    public void setDegree(double temperature)
    {
        degrees.setText(WeatherUtils.fromDegreeToString(getContext(),
                temperature));
    }

	/**
	 * Besides showing or hiding the strip, the flag decides whether setCity refreshes it.
	 */
	public void setShowForecast(boolean showForecast) {
		this.showForecast=showForecast;
		forecast.setVisibility(showForecast ? View.VISIBLE : View.GONE);
	}

	public void setForecastSplitWidth(boolean forecastSplitWidth) {
		forecast.setSplitWidth(forecastSplitWidth);
	}
	
	// Children: spacer, then four rows (rain, temperature, wind, pressure) each followed by a spacer
	private void createDetailedForecastConditionsChilds()
	{
		// Turns the detail column on; its onMeasure can still hide it when the column is too
		// narrow.
		showdetailedConditions=true;
		detailedConditions.setVisibility(showdetailedConditions ?  View.VISIBLE : View.INVISIBLE);
		// Rows are added only once; the nine children are a spacer, then a row and a spacer four
		// times, and the setters address the rows at odd indexes.
		if(detailedConditions.getChildCount()<9)
		{
			// Every spacer shares this one zero-height, weight-1 params object, so the free height
			// splits equally among them.
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1);
			detailedConditions.addView(new View(getContext()), params);
			while(detailedConditions.getChildCount()<9)
			{
				detailedConditions.addView(new TextViewRobotoCondensed(getContext()){{
					setAllCaps(true);
					setSingleLine(true);
					setGravity(Gravity.CENTER_VERTICAL);
					// Translucent black text.
					setTextColor(0x60000000);
					// The child count before this row is added is 1, 3, 5 or 7; halved, that gives
					// 0 to 3, which is rain, temperature, wind and pressure.
					setCompoundDrawablesWithIntrinsicBounds(iconsResID[detailedConditions.getChildCount()/2], 0, 0, 0);
				}});
				detailedConditions.addView(new View(getContext()), params);
			}
		}
	}
}
