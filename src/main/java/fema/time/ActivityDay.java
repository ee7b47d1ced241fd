/*
 * Shows one city's daily forecasts as swipeable pages, one DayFragment per forecast day, for the
 * city whose database id comes in the launching intent. The layout decides the navigation: if it
 * has no list view, action bar tabs are added, and otherwise a single-choice list of day labels
 * sits beside the pager. The pager's page listener moves the tab or list selection to match, and
 * tab selection or list clicks move the pager back. The intent's day offset picks the first page
 * shown.
 */
package fema.time;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fema.time.database.Database;
import fema.time.openweatherapi.City;
import fema.time.utils.StringUtils;

import java.util.Calendar;
import java.util.Locale;

public class ActivityDay extends FragmentActivity implements ActionBar.TabListener {

	/**
	 * Key for the city's database id, used both for the intent extra and for each DayFragment's
	 * arguments.
	 */
	public static final String CITY_ID = "CITY_ID";
	/**
	 * Key for the day offset from today, where 0 is today; the string value differs from the
	 * constant's name, but both sides use the constant.
	 */
	public static final String DAY_DIFF = "DAY_ID";

	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	/**
	 * Read once in onCreate and copied into every page's fragment arguments by
	 * SectionsPagerAdapter.
	 */
	long cityID;
	/**
	 * Its dailyForecasts size sets both the page count and the number of list labels.
	 */
	City citta;
	/**
	 * Null when the layout has no list view; that null is what chooses tabs over the list.
	 */
	ListView lista;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MetricsUtils.init(this);
		super.onCreate(savedInstanceState);
		// A missing CITY_ID extra falls back to id 0; the assignment inside the call also stores
		// the id in cityID.
		citta = Database.getInstance(this).getCity(
				cityID = getIntent().getLongExtra(CITY_ID, 0));
		setTitle(citta.baseInfo.name);
		setContentView(R.layout.activity_day);
		lista = ((ListView) findViewById(R.id.list));
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						// In list mode no tabs are added, so the count is zero and this check
						// keeps the selection call from getting an index that doesn't exist.
						if (actionBar.getNavigationItemCount() > position)
							actionBar.setSelectedNavigationItem(position);
						if (lista != null)
							lista.setItemChecked(position, true);
					}
				});
		if (lista == null) {
			for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
				actionBar.addTab(actionBar.newTab()
						.setText(mSectionsPagerAdapter.getPageTitle(i))
						.setTabListener(this));
			}
		} else {
			// Labels are built once, one per forecast day, and indexed by list position.
			final String[] labels = new String[citta.dailyForecasts.size()];
			Calendar cal = Calendar.getInstance();
			for (int i = 0; i < labels.length; i++) {
				if (i == 0)
					labels[i] = getString(R.string.today);
				else {
					// The calendar moves forward one day per label, so label i is today plus i
					// days, shown as weekday, day number (through StringUtils.addZeros with width
					// 2) and month name in the default locale.
					cal.add(Calendar.DAY_OF_MONTH, 1);
					labels[i] = cal.getDisplayName(Calendar.DAY_OF_WEEK,
							Calendar.LONG, Locale.getDefault())
							+ ", "
							+ StringUtils.addZeros(
									cal.get(Calendar.DAY_OF_MONTH), 2)
							+ " "
							+ cal.getDisplayName(Calendar.MONTH, Calendar.LONG,
									Locale.getDefault());
				}
			}
			lista.setAdapter(new BaseAdapter() {

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					TextView ret;
					// Recycled rows already have their font and size, so only newly inflated rows
					// are set up.
					if (convertView == null) {
						ret = (TextView) LayoutInflater.from(
								ActivityDay.this).inflate(
								android.R.layout.simple_list_item_activated_1,
								parent, false);
						// Jelly Bean and later use the system light sans-serif family; older
						// versions load a font bundled as an asset.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
							ret.setTypeface(Typeface.create("sans-serif-light",
									Typeface.NORMAL));
						else
							ret.setTypeface(Typeface.createFromAsset(
									getAssets(), "roboto-light.ttf"));
						ret.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
					} else
						ret = (TextView) convertView;
					ret.setText(labels[position]);
					return ret;
				}

				@Override
				public long getItemId(int position) {
					// Ids and items are never read; the click listener works only from the
					// position.
					return 0;
				}

				@Override
				public Object getItem(int position) {
					return null;
				}

				@Override
				public int getCount() {
					return labels.length;
				}
			});
			// Single choice lets setItemChecked in the page listener highlight the current day.
			lista.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					mViewPager.setCurrentItem(position, true);
				}
			});
		}
		// Runs after the listeners are attached, so moving to a non-zero offset also selects the
		// matching tab or list row through onPageSelected.
		mViewPager.setCurrentItem(getIntent().getIntExtra(DAY_DIFF, 0));
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Every menu item, including the home-up button, closes the activity.
		finish();
		return true;
	}

	/**
	 * Builds a new DayFragment for each requested position, with the city id and the position as
	 * its day offset.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = new DayFragment();
			Bundle args = new Bundle();
			args.putLong(CITY_ID, cityID);
			args.putInt(DAY_DIFF, position);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return citta.dailyForecasts.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0)
				return getString(R.string.today);
			// Tab titles are shorter than the list labels: today's string for position 0,
			// otherwise weekday plus padded day number, with no month.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, position);
			return cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG,
					Locale.getDefault())
					+ " "
					+ StringUtils
							.addZeros(cal.get(Calendar.DAY_OF_MONTH), 2);
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
		// A selected tab moves the pager to the same index.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}
}
