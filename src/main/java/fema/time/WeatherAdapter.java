/*
 * Lays out one MinimalWeatherView per city in a grid whose data is the fragment's allCities list,
 * read directly on each call. updateView binds a city and picks a night style from its sunrise and
 * sunset. getViewCount switches the empty view and the footer as a side effect. notifyCityChanged
 * reloads the list from the database before asking the grid to redraw.
 */
package fema.time;

import android.content.Context;
import android.view.View;

import fema.time.database.Database;
import fema.time.openweatherapi.City;
import fema.time.utils.GridAdapter;
import fema.time.utils.TimeUtils;
import fema.time.views.MinimalWeatherView;

class WeatherAdapter extends GridAdapter<MinimalWeatherView> {
	
	private final Context c;
	final boolean onlyOneColumn;
	View emptyView, footer;
	private final FragmentWeather fragment;
	public WeatherAdapter(Context c, FragmentWeather fragment, boolean onlyOneColumn, View emptyView, View footer) {     
		super(c,1);
        this.fragment = fragment;
		this.c = c;
		this.onlyOneColumn = onlyOneColumn;
		this.emptyView = emptyView;
		this.footer = footer;
		setMargin(MetricsUtils.DpToPx(8, c));
	}
	
	@Override
	public MinimalWeatherView createView(int position, int mode) {
		return new MinimalWeatherView(c);
	}
	
	@Override
	public void updateView(int position, MinimalWeatherView w) {
		City citta = fragment.allCities.get(position);
		boolean night = false;
		
		if(citta.baseInfo.currentConditions != null){
			long time = citta.getTime();
			long sunset = TimeUtils.getTimeFromTimeZone(citta.baseInfo.currentConditions.sunset, citta.getTimeZone());
			long sunrise = TimeUtils.getTimeFromTimeZone(citta.baseInfo.currentConditions.sunrise, citta.getTimeZone());
			// It is night when the city's local time is before sunrise or after sunset, both
			// converted to its time zone; with no current conditions, the city is shown as day.
			if(time < sunrise || time > sunset)
				night = true;
		}

		// Only cities in the first grid line show a forecast.
		w.setShowForecast(position < getNumberOfColumns(0));
		w.setCity(citta, night);
	}

	@Override
	public int getNumberOfColumns(int line) {

		// Example: at 1000 dp wide, the first line holds 2 cells (1000/450) and later lines hold 3
		// (1000/300); narrow screens still get 1.
		return onlyOneColumn ? 1 : (line < 1 ? Math.max(1, MetricsUtils.Measuredwidth_dp/450) : Math.max(1, MetricsUtils.Measuredwidth_dp/300));
	}

	@Override
	public int getViewCount() {
        boolean isEmpty = fragment.allCities.isEmpty();
		emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
		footer.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
		return fragment.allCities.size();
	}

	public void notifyCityChanged(){
		fragment.allCities = Database.getInstance(c).getAllCities();
		super.notifyDataSetChanged();
	}
}
