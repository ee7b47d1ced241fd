package fema.time;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import fema.time.database.Database;
import fema.time.openweatherapi.City;
import fema.time.views.CityDetailedView;

/**
 * The daily forecasts of one city, opened from the weather list and from the widgets. Tapping a
 * day opens ActivityDay on it (CityDetailedView does that).
 */
public class ActivityCityDetails extends Activity {

	public static final String CITY_ID = "CITY_ID";

	long cityID;
	City citta;
	CityDetailedView details;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Kept ahead of super.onCreate as in ActivityDay: a widget can start this screen before
		// any other one has measured the display, and the list reads the width for its columns.
		MetricsUtils.init(this);
		super.onCreate(savedInstanceState);
		// -1 is the current-location city, which is also the fallback for a missing extra.
		citta = Database.getInstance(this).getCity(
				cityID = getIntent().getLongExtra(CITY_ID, -1));
		// The city may have been removed (or the current city disabled) since the caller read it.
		if (citta == null) {
			finish();
			return;
		}
		setTitle(citta.baseInfo.name);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		details = new CityDetailedView(this);
		setContentView(details);
		details.setCitta(cityID);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// There is no menu, so the only item is home/up, which closes the screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}
}
