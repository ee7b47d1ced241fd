/*
 * Shows one day's weather for a stored city. onCreateView reads the day offset and the city id
 * from the arguments. loadCity then fetches the city from the Database, fills the summary view
 * with that day's daily forecast and collects the three-hour forecasts that fall within that
 * calendar day. With three or more of them, a PlotDatasProvider is handed to the plot view; it
 * reads the collected list and the axis bounds computed beforehand and exposes six layers. With
 * fewer, the plot is hidden and a centred message takes its place.
 */
package fema.time;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fema.time.database.Database;
import fema.time.openweatherapi.City;
import fema.time.openweatherapi.City.ThreeHourForecast;
import fema.time.openweatherapi.UnitType;
import fema.time.utils.StringUtils;
import fema.time.views.MinimalWeatherView;
import fema.time.views.SimplePlotView;
import fema.time.views.SimplePlotView.PlotDatasProvider;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DayFragment extends Fragment {
	/**
	 * Argument keys; DAY_DIFF holds the offset in days from today (0 is today), which also indexes
	 * citta.dailyForecasts.
	 */
	public static final String DAY_DIFF = "DAY_ID", CITY_ID = "CITY_ID";
	/**
	 * Formats temperature captions with at most one decimal, e.g. 21.46 becomes 21.5 and 20.0
	 * becomes 20.
	 */
	private static final DecimalFormat df = new DecimalFormat("#.#");
	MinimalWeatherView panoramic;
	SimplePlotView plot;
	int dayDiff;
	City citta;
	Calendar cal;
	LinearLayout container;
	ScrollView scroll;
	TextView noDetails;
	/**
	 * Three-hour forecasts of the shown day, filled by loadCity and read by the plot provider for
	 * every point.
	 */
	ArrayList<ThreeHourForecast> orari;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		scroll = (ScrollView) inflater.inflate(R.layout.fragment_day, parent, false);
		container = (LinearLayout) scroll.findViewById(R.id.container);
		panoramic = (MinimalWeatherView) container.findViewById(R.id.weather);
		panoramic.setForecastSplitWidth(true);
		plot = (SimplePlotView) container.findViewById(R.id.plot);
		// getArguments() must be non-null; a missing day offset defaults to today and a missing
		// city id to 0.
		dayDiff = getArguments().getInt(DAY_DIFF, 0);
		loadCity(getArguments().getLong(CITY_ID, 0));
		return scroll;
	}

	private void loadCity(long idCity) {
		// Precondition: the city must exist and dailyForecasts must have an entry at index
		// dayDiff.
		citta = Database.getInstance(getActivity()).getCity(idCity);
		panoramic.setDailyForecast(citta, citta.dailyForecasts.get(dayDiff), dayDiff);
		// Builds midnight at the start of the target day: today's date moved by dayDiff days, with
		// the time fields cleared.
		cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, dayDiff);
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// HOUR is the 12-hour field, so HOUR 0 together with AM gives 00:00.
		cal.set(Calendar.AM_PM, Calendar.AM);
		long oggi = cal.getTimeInMillis();
		// The window ends 24 hours later (86,400,000 ms); a forecast at exactly that instant
		// belongs to the next day.
		long domani = oggi + 24 * 3600 * 1000;
		orari = new ArrayList<City.ThreeHourForecast>();
		for (ThreeHourForecast ora : citta.threeHourForecast) {
			// Half-open range [oggi, domani): with oggi at 00:00, forecasts from 00:00 through
			// 21:00 are kept and one at the next 00:00 is not.
			if (ora.time >= oggi && ora.time < domani) {
				orari.add(ora);
			}
		}
		// Three or more points are needed to draw the plot; with 0 to 2 the else branch shows the
		// message instead.
		if (orari.size() > 2) {// mostriamo il grafico
			// Each block below scans orari for one quantity, starting from a -1000 or 1000
			// sentinel, and pads the result by 5 so points do not sit on the plot edge.
			// Temperatures are converted to the current unit first, so values from 12 to 19 give a
			// 7..24 range. Rain, humidity and clouds get no minimum here, because getMinValue
			// returns 0 for them.
			double max = -1000, maxTemp, maxRain, minTemp, min, maxWind, minWind, minPressure, maxPressure, maxClouds;
			for (ThreeHourForecast f : orari) {
				double newMax = UnitType.fromKelvinToCurrentUnitType(getActivity(), f.temp);
				if (max < newMax)
					max = newMax;
			}
			maxTemp = max + 5;
			max = -1000;
			for (ThreeHourForecast f : orari) {
				if (max < f.wind_speed)
					max = f.wind_speed;
			}
			maxWind = max + 5;
			max = -1000;
			for (ThreeHourForecast f : orari) {
				if (max < f.clouds_all)
					max = f.clouds_all;
			}
			maxClouds = max + 5;
			max = -1000;
			for (ThreeHourForecast f : orari) {
				if (max < f.pressure)
					max = f.pressure;
			}
			maxPressure = max + 5;
			max = -1000;
			for (ThreeHourForecast f : orari) {
				if (max < f.rain_3h)
					max = f.rain_3h;
			}
			maxRain = max + 5;
			min = 1000;
			for (ThreeHourForecast f : orari) {
				double newMin = UnitType.fromKelvinToCurrentUnitType(getActivity(), f.temp);
				if (min > newMin)
					min = newMin;
			}
			minTemp = min - 5;
			min = 1000;
			for (ThreeHourForecast f : orari) {
				if (min > f.wind_speed)
					min = f.wind_speed;
			}
			minWind = min - 5;
			// Pressure readings lie around 1000 mBar, so its min starts above any of them.
			min = Double.MAX_VALUE;
			for (ThreeHourForecast f : orari) {
				if (min > f.pressure)
					min = f.pressure;
			}
			minPressure = min - 5;
			// post queues the provider assignment to run later on the UI thread rather than now;
			// the provider then reads orari and the bounds computed above whenever the plot asks.
			plot.post(new Runnable() {
				@Override
				public void run() {
					plot.setPlotDatasProvider(new PlotDatasProvider() {
						// The order here fixes the layer index used by every switch below: 0 rain,
						// 1 humidity, 2 temperature, 3 wind, 4 clouds, 5 pressure.
						private final int labelNameResID[] = { R.string.rain, R.string.humidity, R.string.temperature, R.string.wind, R.string.clouds, R.string.pressure };

						@Override
						public int getPlotLayersCount() {
							return labelNameResID.length;
						}

						@Override
						public String getPlotLayerName(int plotLayer) {
							return DayFragment.this.getString(labelNameResID[plotLayer]);
						}

						@Override
						public int getPlotLayerSubPlotsCount(int plotLayer) {
							return 1;
						}

						@Override
						public int getPlotLayerColor(int plotLayer, int subPlot) {
							// Rain and humidity share one colour, temperature has its own, and
							// wind, clouds and pressure share a third.
							switch (plotLayer) {
							case 0:
								return 0xff33b5e5;
							case 1:
								return 0xff33b5e5;
							case 2:
								return 0xffff4444;
							case 3:
								return 0xff999999;
							case 4:
								return 0xff999999;
							case 5:
								return 0xff999999;
							default:
								return 0;
							}
						}

						@Override
						public int getPointCount(int plotLayer) {
							return orari.size();
						}

						@Override
						public String getPointLabel(int plotLayer, int pointIndex) {
							Calendar c = Calendar.getInstance();
							c.setTimeInMillis(orari.get(pointIndex).time);
							int hour = c.get(Calendar.HOUR_OF_DAY);
							// The label is the forecast's hour of day followed by ":00".
							return StringUtils.addZeros(hour, 1) + ":00";
						}

						@Override
						public double getPointValue(int plotLayer, int pointIndex, int subPlot) {
							ThreeHourForecast forecast = orari.get(pointIndex);
							switch (plotLayer) {
							case 0:
								// Negative rain values are drawn as 0, matching the caption.
								return Math.max(0.0, forecast.rain_3h);
							case 1:
								return forecast.humidity;
							case 2:
								return UnitType.fromKelvinToCurrentUnitType(getActivity(), forecast.temp);
							case 3:
								return forecast.wind_speed;
							case 4:
								return Math.max(0.0, forecast.clouds_all);
							case 5:
								return forecast.pressure;
							default:
								return 0;
							}
						}

						@Override
						public double getMaxValue(int plotLayer) {
							switch (plotLayer) {
							case 0:
								// The rain scale tops out at 5 or more, so a dry day (max 0,
								// maxRain 5) or values below zero still leave a usable range.
								return Math.max(5, maxRain);
							case 1:
								// Humidity is a percentage, so its scale is fixed at 0..100.
								return 100;
							case 2:
								return maxTemp;
							case 3:
								return maxWind;
							case 4:
								return maxClouds;
							case 5:
								return maxPressure;
							default:
								return 0;
							}
						}

						@Override
						public double getMinValue(int plotLayer) {
							switch (plotLayer) {
							case 2:
								return minTemp;
							case 3:
								return minWind;
							case 5:
								return minPressure;
							default:
								return 0;
							}
						}

						@Override
						public String getPointCaption(int plotLayer, int pointIndex, int subPlot) {
							ThreeHourForecast forecast = orari.get(pointIndex);
							switch (plotLayer) {
							case 0:
								return Math.max(0.0, forecast.rain_3h) + "mm";
							case 1:
								return forecast.humidity + "%";
							case 2:
								return df.format(UnitType.fromKelvinToCurrentUnitType(getActivity(), forecast.temp)) + "°";
							case 3:
								// The wind caption comes fully formatted from UnitType, unit text
								// included.
								return UnitType.fromMstoCurrentUnitTypeWithString(getActivity(), forecast.wind_speed);
							case 4:
								return Math.max(0.0, forecast.clouds_all) + "%";
							case 5:
								return Math.round(forecast.pressure) + "mBar";
							default:
								return "";
							}
						}

						@Override
						public boolean drawTextUp(int plotLayer, int subPlot, int pointIndex) {
							// Pressure captions alternate: even indices return true and odd ones
							// false. Every other layer returns true for all points.
							if (plotLayer == 5) {
								return pointIndex % 2 == 0;
							}
							return true;
						}

						@Override
						public int getPlotLayerIcon(int plotLayer) {
							switch (plotLayer) {
							case 0:
								return R.drawable.wi_umbrella;
							case 1:
								return R.drawable.wi_humidity;
							case 2:
								return R.drawable.wi_temp;
							case 3:
								return R.drawable.wi_wind;
							case 4:
								return R.drawable.wi_cloud;
							// Pressure (index 5) and any other index fall to this icon.
							default:
								return R.drawable.wi_pression;
							}
						}
					});
				}
			});
		} else {
			// With fewer than three forecasts, the plot is removed from the layout and a message
			// view is appended instead.
			plot.setVisibility(View.GONE);
			noDetails = new TextView(getActivity());
			noDetails.setText(R.string.no_hour_forecast);
			noDetails.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			// Before Jelly Bean, the condensed italic face is loaded from a bundled asset; from
			// Jelly Bean on, the system sans-serif-condensed family is used.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				noDetails.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "roboto-condensed-italic.ttf"));
			} else {
				noDetails.setTypeface(Typeface.create("sans-serif-condensed", Typeface.ITALIC));
			}
			noDetails.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			noDetails.setTextColor(0xff666666);
			noDetails.setAllCaps(true);
			noDetails.setPadding(0, MetricsUtils.DpToPx(96, getActivity()), 0, MetricsUtils.DpToPx(48, getActivity()));
			// Zero height with weight 1 makes the message take up the container's leftover
			// vertical space.
			container.addView(noDetails, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		}
	}
}
