/*
 * Checks MainActivity's action-bar tabs and the ViewPager page it opens, both on a fresh launch
 * and when a later intent carries tabToOpen.
 */
package fema.time;

import static org.junit.Assert.assertEquals;

import android.app.ActionBar;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsWithFiveTabsAndTabToOpenPicksThePage() {
		Host host = new Host();
		// Settings: no current-location city, so no location lookup starts its own screen.
		fema.time.database.Database.getInstance(host.app).setCurrentCityEnabled(false);
		// The settings change has to come before this launch, because the activity reads it as it
		// starts.
		MainActivity main = host.launch(MainActivity.class, new Intent(host.app, MainActivity.class));
		ActionBar bar = main.getActionBar();
		assertEquals(5, bar.getTabCount());
		// The titles are compared in upper case, exactly as getText returns them.
		String[] titles = {"WEATHER", "CLOCK", "STOPWATCH", "COUNTDOWN", "ALARM CLOCK"};
		for (int i = 0; i < 5; i++)
			assertEquals(titles[i], bar.getTabAt(i).getText().toString());
		assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());

		// The widget opens the alarm tab of the running, single-top MainActivity.
		main.startActivity(new Intent(main, MainActivity.class).putExtra("tabToOpen", 4));
		// follow hands back the running instance rather than a new activity, so the extra reached
		// the activity that already exists.
		assertEquals(main, host.follow());
		assertEquals(4, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		// The pager and the selected tab must agree, which shows the tab selection and the page
		// change stay in step.
		assertEquals(4, bar.getSelectedNavigationIndex());
	}
}
