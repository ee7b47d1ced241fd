/*
 * Groups saved cities by raw UTC offset and shows one MultiCityClockView per group. The groups are
 * rebuilt from the database on every notifyDataSetChanged. Cities with empty base info are
 * skipped. If no group results, one placeholder city named after the system time in the device's
 * default zone is shown. The first row uses wider cells than later rows.
 */
package fema.time;

import android.content.Context;

import fema.time.database.Database;
import fema.time.openweatherapi.City;
import fema.time.openweatherapi.CityWithOnlyCurrentInfo;
import fema.time.utils.GridAdapter;
import fema.time.views.MultiCityClockView;

import java.util.ArrayList;
import java.util.TimeZone;

public class ClockAdapter extends GridAdapter<MultiCityClockView> {
    final Context c;
    /**
     * Each inner list is a non-empty group whose cities share one raw offset; its first city
     * stands for the group.
     */
    ArrayList<ArrayList<City>> fusiOrari;
    public ClockAdapter(Context c) {
        super(c,1);
        this.c = c;
        fusiOrari = new ArrayList<ArrayList<City>>();
        loadCities();
        setMargin(MetricsUtils.DpToPx(8,c));
    }
    @Override
    public MultiCityClockView createView(int column, int index_view) {
        return new MultiCityClockView(c);
    }

    @Override
    public void updateView(int viewToUpdateIndex, MultiCityClockView v) {
        v.setCities(fusiOrari.get(viewToUpdateIndex));
    }
    @Override
    public int getNumberOfColumns(int row) {
        // Row 0 fits one column per 450 dp, and later rows one per 300 dp, at least one each: at
        // 900 dp that is 2, then 3.
        return row < 1 ? Math.max(1,MetricsUtils.Measuredwidth_dp / 450) : Math.max(1,MetricsUtils.Measuredwidth_dp / 300);
    }

    @Override
    public int getViewCount() {
        return fusiOrari.size();
    }
    @Override
    public void notifyDataSetChanged() {
        // Reload before the base refresh so the grid counts and binds the new groups.
        loadCities();
        super.notifyDataSetChanged();
    }

    /**
     * Returns the first group whose first city has the same raw offset, or null. Raw offsets
     * ignore daylight saving, so zones with equal standard offsets share a group. An unrecognised
     * id resolves to GMT, offset 0.
     */
    public ArrayList<City> hasTimeZone(String timezoneId) {
        ArrayList<City> group = null;
        TimeZone tz = TimeZone.getTimeZone(timezoneId);
        long offset = tz.getRawOffset();
        for (ArrayList<City> cityL : fusiOrari) {
            if (TimeZone.getTimeZone(cityL.get(0).getTimeZone()).getRawOffset() == offset) {
                group = cityL;
                break;
            }
        }
        return group;
    }

    private void loadCities() {
        // Cleared first so repeated reloads don't duplicate cities.
        fusiOrari.clear();
        ArrayList<City> cl = Database.getInstance(c).getAllCities();
        for (final City ci : cl) {
            if (!ci.baseInfo.isEmpty()) {
                ArrayList<City> cityL;
                if ((cityL = hasTimeZone(ci.getTimeZone())) != null) {
                    cityL.add(ci);
                } else
                    fusiOrari.add(new ArrayList<City>() {
                        {
                            add(ci);
                        }
                    });
            }
        }
        if (fusiOrari.isEmpty()) {
            fusiOrari.add(new ArrayList<City>() {
                {
                    add(new City(new CityWithOnlyCurrentInfo.BaseInfo() {{name = c.getString(R.string.system_time);}},null,null,0,TimeZone.getDefault().getID()));
                }
            });
        }
    }
}
