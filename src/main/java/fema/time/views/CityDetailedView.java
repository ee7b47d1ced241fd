/*
 * A padded ListView that shows one city's daily forecasts as cards in a grid, one
 * MinimalWeatherView per forecast, with the column count taken from the screen width. The adapter
 * is created on the first setCitta and only refreshed afterwards. Tapping a card opens ActivityDay
 * with the city's database id and the tapped position.
 */
package fema.time.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import fema.time.ActivityDay;
import fema.time.MetricsUtils;
import fema.time.database.Database;
import fema.time.openweatherapi.City;
import fema.time.utils.GridAdapter;

public class CityDetailedView extends ListView {

	public CityDetailedView(Context context) {
		super(context);
		init();
	}

	public CityDetailedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CityDetailedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	City citta;

	/**
	 * Loads the city from the Database singleton and binds it like the City overload.
	 */
	public void setCitta(long idCitta) {
		setCitta(Database.getInstance(getContext()).getCity(idCitta));
	}

	public void setCitta(City c) {
		citta = c;
		// The first call attaches a new adapter. Later calls keep that adapter and notify it, and
		// it reads the new citta field when it rebinds.
		if (adap == null) {
			adap = new CittaDetailsAdapter();
			setAdapter(adap);
		} else {
			adap.notifyDataSetChanged();
		}
	}

	CittaDetailsAdapter adap;

	private void init() {
		final int margin = MetricsUtils.DpToPx(8, getContext());
		setPadding(margin, margin, margin, margin);
		// Content can scroll into the padding instead of being clipped at it.
		setClipToPadding(false);
	}

	public void reloadAdapter() {
		if (adap != null)
			adap.notifyDataSetChanged();
	}

	private class CittaDetailsAdapter extends GridAdapter<MinimalWeatherView> {

		public CittaDetailsAdapter() {
			super(CityDetailedView.this.getContext(), 1);
			setMargin(MetricsUtils
					.DpToPx(8, CityDetailedView.this.getContext()));
			setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The clicked position is passed as DAY_ID.
					CityDetailedView.this.getContext().startActivity(
							new Intent(CityDetailedView.this.getContext(), ActivityDay.class)
									.putExtra("CITY_ID",
											citta.getDatabseId())
									.putExtra("DAY_ID", position));
				}
			});
		}

		@Override
		public MinimalWeatherView createView(int position, int viewType) {
			MinimalWeatherView m = new MinimalWeatherView(CityDetailedView.this.getContext());
			m.setForecastSplitWidth(true);
			return m;
		}

		@Override
		public void updateView(int position, MinimalWeatherView d) {
			d.setDailyForecast(citta, citta.dailyForecasts.get(position),
					position);
		}

		@Override
		public int getNumberOfColumns(int rowNumber) {
			// Columns = screen width in dp / 450, at least 1, and the same for every row. For
			// example, 1000dp gives 2 columns and 400dp gives 1.
			return Math.max(1, MetricsUtils.Measuredwidth_dp / 450);
		}

		@Override
		public int getViewCount() {
			// A city with no forecast list shows no cards.
			return citta.dailyForecasts == null ? 0 : citta.dailyForecasts
					.size();
		}
	}

}
