/*
 * Turns a stored Widget configuration into the RemoteViews for the home-screen clock widget.
 * getClockWidget stacks up to four sections into one container in a fixed order: clock, date,
 * alarm, weather. A mode value on the Widget chooses each section. All builders share one Pointer
 * holding the height still free in pixels; each subtracts what it uses, and getClockWidget checks
 * what remains before adding the later sections. As a result, a short widget loses its later
 * sections first.
 */
package fema.time.widgets;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RemoteViews;

import fema.time.ActivityCityDetails;
import fema.time.ActivityDay;
import fema.time.MainActivity;
import fema.time.MetricsUtils;
import fema.time.R;
import fema.time.alarm.Alarm;
import fema.time.database.Database;
import fema.time.debug.SysOut;
import fema.time.openweatherapi.City;
import fema.time.utils.Pointer;
import fema.time.utils.StringUtils;
import fema.time.utils.TimeUtils;
import fema.time.utils.WeatherUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RemoteViewsProvider {

    /**
     * Returns null for a null widget. At 1dp = 1px, a height of 110 with an analog clock leaves
     * 84; the date then leaves 71, the alarm 58 and the weather 8, and each check passes first.
     */
    public static RemoteViews getClockWidget(Context context, long widgetID, Widget widget){
        if(widget == null)
            return null;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_clock);
        // Clears the container so only the sections added below appear.
        views.removeAllViews(R.id.container);
        // Height budget in pixels. Each section builder lowers value, and the checks below read
        // it.
        Pointer<Integer> remainingHeightPX = new Pointer<>(widget.height);
        RemoteViews current;

        int dp40 = MetricsUtils.DpToPx(40, context);

        // Mode 1 is the digital clock and 2 the analog one; any other value shows no clock.
        switch (widget.clockMode){
            case 1:
                views.addView(R.id.container, getDigitalClock(context, widget, remainingHeightPX));
                break;
            case 2:
                views.addView(R.id.container, getAnalogClock(context, widget, remainingHeightPX));
                break;
            default:break;
        }

        switch (widget.date){

            case 1:
                // The date needs more than 20dp of height left and a width above 40dp.
                if(remainingHeightPX.value > dp40/2 && widget.width > dp40)
                    views.addView(R.id.container, getCurrentDate(context, widget, remainingHeightPX));
                break;

            default:break;

        }

        SysOut.sysOut("width = " + MetricsUtils.PxToDp(widget.width, context), SysOut.DEBUGGING_LEVEL_DEBUG);
        SysOut.sysOut("height = " + MetricsUtils.PxToDp(widget.height, context), SysOut.DEBUGGING_LEVEL_DEBUG);
        SysOut.sysOut("remainingHeightPX.value = " + remainingHeightPX.value, SysOut.DEBUGGING_LEVEL_DEBUG);
        SysOut.sysOut("dp40 = " + dp40, SysOut.DEBUGGING_LEVEL_DEBUG);
        SysOut.sysOut("w.extra = " + widget.weather, SysOut.DEBUGGING_LEVEL_DEBUG);

        switch (widget.alarm){
            case 1:
                // The alarm needs more than 40dp of height left and a width above 80dp.
                if(remainingHeightPX.value > dp40 && widget.width > dp40 * 2) {
                    current = getAlarm(context, widget, remainingHeightPX);
                    if(current != null)
                        views.addView(R.id.container, current);
                }
                break;
            default:break;
        }

        // Mode 1 shows current weather only, and 2 adds the daily forecast row. Both need some
        // positive height and a width above 40dp, and a null result from getCurrentForecast adds
        // nothing.
        switch (widget.weather){
            case 1:
                if(remainingHeightPX.value > 0 && widget.width > dp40) {
                    current = getCurrentForecast(context, widget, remainingHeightPX, false);
                    if(current != null)
                        views.addView(R.id.container, current);
                }
                break;
            case 2:
                if(remainingHeightPX.value > 0 && widget.width > dp40) {
                    current = getCurrentForecast(context, widget, remainingHeightPX, true);
                    if(current != null)
                        views.addView(R.id.container, current);
                }
                break;
            default: break;
        }

        return views;
    }

    /**
     * Builds the time section, using the same 12/24-hour conversion and width rule as the
     * configuration preview.
     */
    private static RemoteViews getDigitalClock(Context context, Widget widget, Pointer<Integer> remainingHeightPX){
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_clock_simple_clock);

        long now = TimeUtils.getTimeOfTheDayInMs();
        boolean f24 = android.text.format.DateFormat.is24HourFormat(context);
        long ore = TimeUtils.getHours(now);
        boolean am = true;
        long minuti = TimeUtils.getMinutes(now) - ore * 60;

        if(!f24 && ore>=12){
            if(ore>12)
                ore -= 12;
            am = false;
        }else if(!f24 && ore==0){
            ore = 12;
        }

        // The AM label is 24sp on widgets wider than 100dp and 16sp otherwise.
        final float amTextSize = MetricsUtils.SpToPx(MetricsUtils.PxToDp(widget.width, context) > 100 ? 24 : 16, context);

        views.setTextViewText(R.id.mm, ":" + StringUtils.addZeros(minuti, 2));
        views.setTextViewText(R.id.hh, Long.toString(ore));
        views.setViewVisibility(R.id.am, f24 ? View.GONE : View.VISIBLE);
        views.setTextViewText(R.id.am, am ? "AM" : "PM");

        int availableWidth = widget.width - (f24 ? 0 : MetricsUtils.getTextBounds("AM", new Paint() {
            {
                setTextSize(amTextSize);
                setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
            }
        }).width() + MetricsUtils.DpToPx(16, context));

        // The height limit is the widget height minus widget.getApproximateHeight, but at least
        // 64dp and at most the full height. At 1dp = 1px, height 110 and approximate height 80
        // give max(64, 30) = 64, then min(110, 64) = 64.
        MetricsUtils.TextFitResult result = MetricsUtils.getTextSizeToFit(new Paint() {
            {
                setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            }
        }, "00:00", availableWidth,
                Math.min(widget.height, Math.max(MetricsUtils.DpToPx(64, context), widget.height - widget.getApproximateHeight(context))),
                MetricsUtils.SpToPx(12, context), MetricsUtils.SpToPx(144, context));

        // Through RemoteViews this calls TextView.setTextSize(float), which takes sp, so the
        // fitted pixel sizes are converted back to sp.
        views.setFloat(R.id.mm, "setTextSize", MetricsUtils.PxToSp(result.textSize, context));
        views.setFloat(R.id.hh, "setTextSize", MetricsUtils.PxToSp(result.textSize, context));
        views.setFloat(R.id.am, "setTextSize", MetricsUtils.PxToSp(amTextSize, context));
        int color = widget.isWhite ? 0xFFFFFFFF : 0xFF323232;

        views.setTextColor(R.id.mm, color);
        views.setTextColor(R.id.hh, color);
        views.setTextColor(R.id.am, color);

        // The clock takes only the fitted text height from the budget.
        remainingHeightPX.value = remainingHeightPX.value - result.textHeight;
        SysOut.sysOut("textSizeToFit.textHeight = " + result.textHeight, SysOut.DEBUGGING_LEVEL_DEBUG);

        // Request code 1 keeps this PendingIntent apart from the alarm's. The alarm opens the same
        // MainActivity tab 4 with code 2, and extras alone do not tell PendingIntents apart.
        views.setOnClickPendingIntent(R.id.clock_container, PendingIntent.getActivity(context, 1,
                new Intent(context, MainActivity.class)
                        .putExtra("tabToOpen", 4),
                0));

        return views;
    }

    /**
     * Builds the weather section for the first stored city. With no city it returns null and
     * consumes no height.
     */
    private static RemoteViews getCurrentForecast(Context context, Widget w, Pointer<Integer> remainingHeightPX, boolean withForecast){
        City citta = Database.getInstance(context).getFirstCity();
        RemoteViews views = null;
        if(citta != null) {


            views = new RemoteViews(context.getPackageName(), R.layout.widget_clock_weather);
            views.removeAllViews(R.id.forecast_container);

            views.setTextViewText(R.id.city_name, citta.baseInfo.name);
            // Without current conditions both texts show "N/D" and the icon keeps whatever the
            // layout sets.
            if (citta.baseInfo.currentConditions != null) {
                views.setTextViewText(R.id.weather_details, citta.baseInfo.currentConditions.weathers.get(0).description);
                views.setTextViewText(R.id.temp, WeatherUtils.fromDegreeToString(context, citta.baseInfo.currentConditions.temp));

                long now = citta.getTime();
                long sunset = TimeUtils.getTimeFromTimeZone(citta.baseInfo.currentConditions.sunset, citta.getTimeZone());
                long sunrise = TimeUtils.getTimeFromTimeZone(citta.baseInfo.currentConditions.sunrise, citta.getTimeZone());

                // The night icon is chosen when the city's current time is before sunrise or after
                // sunset, both converted with the city's time zone.
                views.setImageViewResource(R.id.weather_icon, WeatherUtils.getImageResource(
                        citta.baseInfo.currentConditions.weathers.get(0).getId(),
                        now < sunrise || now > sunset));
            } else {
                views.setTextViewText(R.id.weather_details, "N/D");
                views.setTextViewText(R.id.temp, "N/D");
            }
            int color = w.isWhite ? 0xFFFFFFFF : 0xFF323232;

            views.setTextColor(R.id.city_name, color);
            views.setTextColor(R.id.weather_details, color);
            views.setTextColor(R.id.temp, color);

            // The city's database id is the request code, and FLAG_UPDATE_CURRENT refreshes the
            // CITY_ID extra on a matching PendingIntent.
            views.setOnClickPendingIntent(R.id.weather_city, PendingIntent.getActivity(context, (int) citta.getDatabseId(),
                    new Intent(context, ActivityCityDetails.class)
                            .putExtra("CITY_ID", citta.getDatabseId()), PendingIntent.FLAG_UPDATE_CURRENT));

            if (withForecast) {
                Calendar cal = Calendar.getInstance();
                RemoteViews day;
                // The width left after 165dp for current conditions is split into 72dp cells.
                // 320dp gives 155 / 72 = 2 cells, and any width under 237dp gives none.
                int cellCount = (MetricsUtils.PxToDp(w.width, context) - 165) / 72;
                for (int a = 1; a <= cellCount && a < citta.dailyForecasts.size(); a++) {
                    cal.add(Calendar.DATE, 1);

                    day = new RemoteViews(context.getPackageName(), R.layout.widget_clock_weather_single_day);
                    day.setImageViewResource(R.id.weather_icon, WeatherUtils.getImageResource(citta.dailyForecasts.get(a).weathers.get(0).getId(), false));
                    day.setTextViewText(R.id.day, cal.getDisplayName(Calendar.DAY_OF_WEEK,
                            Calendar.SHORT,
                            Locale.getDefault()));
                    day.setTextColor(R.id.day, color);

                    // The request code is the city id plus the day index, so the day cells get
                    // PendingIntents that differ from one another, each carrying its own DAY_ID.
                    day.setOnClickPendingIntent(R.id.weather_city, PendingIntent.getActivity(context, (int) citta.getDatabseId() + a,
                            new Intent(context, ActivityDay.class)
                                    .putExtra("CITY_ID", citta.getDatabseId())
                                    .putExtra("DAY_ID", a),
                            PendingIntent.FLAG_UPDATE_CURRENT));
                    views.addView(R.id.forecast_container, day);
                }
            }

            // The weather section uses 50dp whether or not the forecast row is shown.
            remainingHeightPX.value = remainingHeightPX.value - MetricsUtils.DpToPx(50, context);
        }

        return views;
    }

    /**
     * Builds the date line in the resource pattern and the default locale, using 13dp of the
     * height budget.
     */
    private static RemoteViews getCurrentDate(Context context, Widget w, Pointer<Integer> remainingHeightPX){
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_clock_date);
        SimpleDateFormat bf = new SimpleDateFormat(context.getString(R.string.abbrev_wday_month_day_no_year));
        views.setTextViewText(R.id.date, bf.format(new Date()));
        views.setTextColor(R.id.date, w.isWhite ? 0xFFFFFFFF : 0xFF323232);
        remainingHeightPX.value = remainingHeightPX.value - MetricsUtils.DpToPx(13, context);
        return views;
    }

    /**
     * The dark layout is used when the text is not white. This section takes 26dp. Its tap opens
     * MainActivity with request code 3, apart from the digital clock's tab 4.
     */
    private static RemoteViews getAnalogClock(Context context, Widget w, Pointer<Integer> remainingHeightPX){
        RemoteViews views = new RemoteViews(context.getPackageName(),
                w.isWhite ? R.layout.widget_clock_analog_clock : R.layout.widget_clock_analog_clock_dark);

        remainingHeightPX.value = remainingHeightPX.value - MetricsUtils.DpToPx(26, context);

        views.setOnClickPendingIntent(R.id.analog_clock, PendingIntent.getActivity(context, 3,
                new Intent(context, MainActivity.class), 0));
        return views;
    }

    /**
     * Shows the next alarm text, and a tap opens MainActivity on tab 4. It never returns null and
     * uses 13dp of the budget.
     */
    private static RemoteViews getAlarm(Context context, Widget w, Pointer<Integer> remainingHeightPX){
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_clock_alarm);

        views.setTextViewText(R.id.alarm_name,  Alarm.getNextAlarmString(context));
        views.setOnClickPendingIntent(R.id.alarm_name, PendingIntent.getActivity(context, 2,
                new Intent(context, MainActivity.class)
                        .putExtra("tabToOpen", 4), PendingIntent.FLAG_UPDATE_CURRENT));
        views.setTextColor(R.id.alarm_name, w.isWhite ? 0xFFFFFFFF : 0xFF323232);

        remainingHeightPX.value = remainingHeightPX.value - MetricsUtils.DpToPx(13, context);
        return views;
    }
}
