/*
 * Lets the user configure a home-screen clock widget over a preview drawn on the current
 * wallpaper, then saves and renders it. onCreate fills each HorizontalSliderView page with live
 * time, date, alarm and weather data and collects every preview TextView into textViews. Only
 * after that does it pick a text colour from the wallpaper's average brightness, so setColor can
 * recolour the whole list. When the set button is pressed, buildWidget reads back the slider pages
 * and the colour choice. setWidget then stores the Widget, pushes the RemoteViews from
 * RemoteViewsProvider.getClockWidget and returns RESULT_OK with the widget id.
 */
package fema.time.widgets;

import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AnalogClock;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import fema.time.MetricsUtils;
import fema.time.R;
import fema.time.alarm.Alarm;
import fema.time.database.Database;
import fema.time.openweatherapi.City;
import fema.time.utils.ColorUtils;
import fema.time.utils.StringUtils;
import fema.time.utils.TimeUtils;
import fema.time.utils.WeatherUtils;
import fema.time.views.HorizontalSliderView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ActivityWidgetClockConfiguration extends Activity{

    /**
     * Every preview TextView whose colour follows the light or dark choice. setColor walks this
     * list, so a view added after the last setColor call keeps its old colour until the next
     * toggle.
     */
    ArrayList<TextView> textViews = new ArrayList<>();
    ArrayList<AnalogClock> clocks = new ArrayList<>();
    /**
     * True when the widget text is white. buildWidget copies it into the Widget, and
     * RemoteViewsProvider then picks white or dark grey from it.
     */
    boolean isWhite;
    /**
     * Id of the widget being configured, taken from the launching intent. It becomes
     * INVALID_APPWIDGET_ID when the extras exist but lack the key.
     */
    int mAppWidgetId;
    CheckBox forceDark;
    HorizontalSliderView clockSlider, dataSlider, alarmSlider, weatherSlider;
    TextView alarm;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Set before any early exit so that leaving by back or finish() reports cancellation and
        // the host drops the widget. setWidget replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        // With no extras at all there is no widget to configure, so the activity closes at once.
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }else{
            finish();
            return;
        }

        setContentView(R.layout.widget_activity_clock_configuration);

        findViewById(R.id.set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWidget();
            }
        });

        // This must run before setUpClock and setUpWeather, which read
        // MetricsUtils.Measuredwidth_px and Measuredwidth_dp.
        MetricsUtils.init(this);

        // The wallpaper is both the preview background and the input to isWallpaperLight at the
        // end of onCreate.
        Drawable wall = WallpaperManager.getInstance(this).getFastDrawable();
        ((ImageView) findViewById(R.id.back)).setImageDrawable(wall);

        textViews.add((TextView)findViewById(R.id.title)) ;

        clockSlider = ((HorizontalSliderView)findViewById(R.id.show_clock));
        dataSlider = ((HorizontalSliderView)findViewById(R.id.date_type));
        // Every slider starts on page 1, and buildWidget sends whichever page is current as that
        // section's mode.
        dataSlider.setCurrentIndex(1);
        alarmSlider = ((HorizontalSliderView)findViewById(R.id.alarm_slider));
        alarmSlider.setCurrentIndex(1);
        clockSlider.setCurrentIndex(1);
        weatherSlider = ((HorizontalSliderView)findViewById(R.id.extra));
        weatherSlider.setCurrentIndex(1);

        alarm = (TextView)findViewById(R.id.alarm_name);
        alarm.setText(Alarm.getNextAlarmString(this));
        textViews.add(alarm);
        forceDark = (CheckBox)findViewById(R.id.force_dark);
        forceDark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored choice rather than reading the checkbox, so each click toggles
                // between white and dark text. setColor then sets the checked state to match.
                setColor(!isWhite);
            }
        });


        // These register the clock, analog clock and date views. The no_* labels and weather views
        // follow, and all of them must be in textViews before the final setColor.
        setUpClock();
        setUpAnalogsClock();
        setData();

        textViews.add((TextView)findViewById(R.id.no_clock));
        textViews.add((TextView)findViewById(R.id.no_date));
        textViews.add((TextView)findViewById(R.id.no_weather));
        textViews.add((TextView)findViewById(R.id.no_alarm));

        setUpWeather();

        // A light wallpaper gets dark text and a dark one white text. This runs last so every
        // collected TextView is coloured.
        setColor(! isWallpaperLight(wall));



    }

    /**
     * The size is fixed at 250dp by 110dp converted to pixels, not read from the host. The four
     * slider indices are passed in the order clock, alarm, weather, date.
     */
    private Widget buildWidget(){
        return new Widget(mAppWidgetId,
                MetricsUtils.DpToPx(250, this),
                MetricsUtils.DpToPx(110, this),
                isWhite,
                clockSlider.getCurrentIndex(),
                alarmSlider.getCurrentIndex(),
                weatherSlider.getCurrentIndex(),
                dataSlider.getCurrentIndex());
    }

    private void setWidget(){
        final Context context = ActivityWidgetClockConfiguration.this;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        Widget widget = buildWidget();
        // Stores the configuration and renders it from the same Widget object for the host. Only
        // then is RESULT_OK with the widget id returned.
        Database.getInstance(context).widgetCreateClockWidget(widget);
        RemoteViews views = RemoteViewsProvider.getClockWidget(context, mAppWidgetId, widget);
        appWidgetManager.updateAppWidget(mAppWidgetId, views);
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    /**
     * Fills each digital clock page of clockSlider with the current time and sizes its digits to
     * the screen width. Pages that are not ViewGroups, or have no mm view such as an analog page,
     * are skipped.
     */
    private void setUpClock(){
        View container;
        TextView mm;
        TextView hh;
        TextView ampm;

        for (int i = 0; i < clockSlider.getChildCount(); i++) {
            container = clockSlider.getChildAt(i);
            if (! (container instanceof ViewGroup))
                continue;
             mm =(TextView)container.findViewById(R.id.mm);
             hh = (TextView)container.findViewById(R.id.hh);
             ampm = (TextView)container.findViewById(R.id.am);

            if(mm == null)
                continue;


            textViews.add(mm);
            textViews.add(ampm);
            textViews.add(hh);



            // minuti is taken before ore is changed below, so the subtraction uses the 24-hour
            // value. At 13:05, with 785 minutes since midnight, that gives 785 - 13 * 60 = 5.
            long now = TimeUtils.getTimeOfTheDayInMs();
            boolean f24 = android.text.format.DateFormat.is24HourFormat(this);
            long ore = TimeUtils.getHours(now);
            boolean am = true;
            long minuti = TimeUtils.getMinutes(now) - ore * 60;


            // In 12-hour mode, 13..23 become 1..11 PM, 12 stays 12 PM and 0 becomes 12 AM. In
            // 24-hour mode the hour is left as it is.
            if(!f24 && ore>=12){
                if(ore>12)
                    ore -= 12;
                am = false;
            }else if(!f24 && ore==0){
                ore = 12;
            }

            final float amTextSize = MetricsUtils.SpToPx(24, this);
            mm.setText(":" + StringUtils.addZeros(minuti, 2));
            hh.setText(Long.toString(ore));
            ampm.setVisibility(f24 ? View.GONE : View.VISIBLE);
            ampm.setText(am ? "AM" : "PM");




            // In 12-hour mode the digits must leave room for the 24sp AM label plus 16dp of
            // spacing. In 24-hour mode the label is gone and the full measured screen width is
            // used.
            int availableWidth = MetricsUtils.Measuredwidth_px - (f24 ? 0 : MetricsUtils.getTextBounds("AM", new Paint() {
                {
                    setTextSize(amTextSize);
                    // Below Jelly Bean the Roboto files bundled in assets are loaded instead of
                    // the named system families.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
                    else
                        setTypeface(Typeface.createFromAsset(getAssets(), "roboto-thin.ttf"));
                }
            }).width() + MetricsUtils.DpToPx(16, this));

            // Finds the size at which the sample "00:00" in the bold face fits availableWidth,
            // between 12sp and 144sp. The 10000px height limit leaves width as the only real
            // constraint, and hours and minutes share the result.
            MetricsUtils.TextFitResult result = MetricsUtils.getTextSizeToFit(new Paint() {
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                    else
                        setTypeface(Typeface.createFromAsset(getAssets(), "roboto-bold.ttf"));
                }
            }, "00:00", availableWidth, 10000, MetricsUtils.SpToPx(12, this), MetricsUtils.SpToPx(144, this));

            mm.setTextSize(TypedValue.COMPLEX_UNIT_PX, result.textSize);
            hh.setTextSize(TypedValue.COMPLEX_UNIT_PX, result.textSize);
            ampm.setTextSize(TypedValue.COMPLEX_UNIT_PX, amTextSize);

        }
    }

    /**
     * Applies white (true) or dark grey text to the checkbox, every registered TextView, the four
     * sliders and the four icons. It keeps forceDark checked exactly when the text is dark.
     */
    private void setColor(boolean white){
        forceDark.setChecked(! white);
        this.isWhite = white;
        int color = isWhite ? 0xFFFFFFFF : 0xFF323232;

        forceDark.setTextColor(color);

        for (TextView t : textViews)
            t.setTextColor(color);

        clockSlider.setTheme(! isWhite);
        weatherSlider.setTheme(! isWhite);
        dataSlider.setTheme(! isWhite);
        alarmSlider.setTheme(! isWhite);

        int[] ids = new int[]{R.id.x, R.id.x_1, R.id.x_2, R.id.x_3};
        // White text gets the x_dark image and dark text the x_light image.
        for (int id : ids)
            ((ImageView)findViewById(id)).setImageResource(isWhite ? R.drawable.x_dark : R.drawable.x_light);

        for (AnalogClock clock : clocks){
        }
    }

    /**
     * Averages ColorUtils.getBrightness over every pixel of the bitmap from getSmallBitmap and
     * calls the wallpaper light when the mean is above 0.5. An empty bitmap gives 0/0, which is
     * NaN, and NaN > 0.5 is false, so it counts as dark.
     */
    private boolean isWallpaperLight(Drawable drawable){
        Bitmap bitmap = getSmallBitmap(drawable);
        float differenzaTOtale = 0;
        int counter = 0;
        for (int i = 0; i < bitmap.getWidth(); i++) {
            for(int j = 0; j < bitmap.getHeight(); j++) {
                differenzaTOtale += ColorUtils.getBrightness(bitmap.getPixel(i, j));
                counter++;
            }
        }
        float differenzaMedia = differenzaTOtale/counter;
        return differenzaMedia > 0.5;
    }

    /**
     * A BitmapDrawable's own bitmap is returned at full size, so isWallpaperLight visits all of
     * its pixels. Any other drawable is drawn into a new 20 by 20 ARGB_4444 bitmap of 400 pixels.
     */
    private Bitmap getSmallBitmap(Drawable drawable){
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, 20, 20);
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Fills the weather pages of weatherSlider with the first stored city's current conditions,
     * visiting pages from last to first. Only the first page that gets through the block without
     * an exception receives forecast cells, because first is cleared only there.
     */
    private void setUpWeather(){
        LinearLayout forecastContainer;
        City citta;
        TextView cityName;
        TextView details;
        TextView temp;
        ImageView icon;
        LayoutInflater inflater;
        boolean first = true;


        for(int i=weatherSlider.getChildCount() - 1; i>=0; i--) {
            View container = weatherSlider.getChildAt(i);

            if(!(container instanceof ViewGroup))
                continue;
           // An exception anywhere in this block, for instance from get(0) on an empty list, ends
           // work on that page silently. Views set so far keep their values, but its city, details
           // and temp views are not added to textViews and so are not recoloured.
           try{
                forecastContainer = (LinearLayout)container.findViewById(R.id.forecast_container);

                citta = Database.getInstance(this).getAllCities().get(0);
                cityName = (TextView)container.findViewById(R.id.city_name);
                details = (TextView)container.findViewById(R.id.weather_details);
                temp = (TextView)container.findViewById(R.id.temp);
                icon = (ImageView)container.findViewById(R.id.weather_icon);
                cityName.setText(citta.baseInfo.name);
                details.setText(citta.baseInfo.currentConditions.weathers.get(0).description);
                temp.setText(WeatherUtils.fromDegreeToString(this, citta.baseInfo.currentConditions.temp));
                icon.setImageResource(WeatherUtils.getImageResource(citta.baseInfo.currentConditions.weathers.get(0).getId(), false));
                inflater = LayoutInflater.from(this);
                if(first){
                    Calendar cal = Calendar.getInstance();

                    LinearLayout ll;
                    // Gives one forecast cell per 150dp of screen width, so 360dp gives 2. Index 0
                    // of dailyForecasts is skipped, and the loop also stops at the end of the
                    // list.
                    int cellCount = MetricsUtils.Measuredwidth_dp / 150;
                    for (int a = 1; a <= cellCount && a < citta.dailyForecasts.size(); a++) {
                        // The date advances before each cell, so labels read tomorrow, the day
                        // after and so on, matching forecast indices 1, 2 and up.
                        cal.add(Calendar.DATE, 1);

                        ll = (LinearLayout)inflater.inflate(R.layout.widget_clock_weather_single_day, forecastContainer, false);
                        ((ImageView)ll.findViewById(R.id.weather_icon)).setImageResource(WeatherUtils.getImageResource(citta.dailyForecasts.get(a).weathers.get(0).getId(), false));
                        TextView data = (TextView)ll.findViewById(R.id.day);
                        textViews.add(data);
                        data.setText(cal.getDisplayName(Calendar.DAY_OF_WEEK,
                                Calendar.SHORT,
                                Locale.getDefault()));
                        // Zero width with weight 1 makes the cells share the row equally.
                        forecastContainer.addView(ll, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    }

                    first = false;
                }



                textViews.add(cityName);
                textViews.add(details);
                textViews.add(temp);
            }catch (Exception e){

            }

        }
    }

    private void setData(){
        // The pattern comes from a string resource, and SimpleDateFormat formats it in the
        // device's default locale.
        SimpleDateFormat bf = new SimpleDateFormat(getString(R.string.abbrev_wday_month_day_no_year));
        TextView data = (TextView)findViewById(R.id.date);
        data.setText(bf.format(new Date()));
        textViews.add(data);
    }

    /**
     * Collects each AnalogClock found under a clockSlider page into clocks. A page without one
     * adds nothing.
     */
    private void setUpAnalogsClock(){
        for (int i = 0; i < clockSlider.getChildCount(); i++) {
            View ac = clockSlider.getChildAt(i).findViewById(R.id.analog_clock);
            if(ac != null)
                clocks.add((AnalogClock) ac);
        }
    }

}
