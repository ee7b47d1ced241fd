/*
 * Hosts five sections (weather, clock, stopwatch, countdown and alarm clock) in a ViewPager whose
 * page and action bar tab are kept in step in both directions. onCreate caches screen metrics,
 * registers the premium and action receivers, builds the tabs, picks the starting tab from the
 * intent, schedules the next weather update and sets alarms. The options menu launches other
 * screens or services. Premium status, checked on create and on every resume, decides whether the
 * banner ad is loaded or hidden. Resume and pause broadcast actions that hide or show service
 * notifications while this screen is in front.
 */
package fema.time;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import fema.premium.DealDialog;
import fema.premium.OnPremiumReceiver;
import fema.premium.PremiumReceiver;
import fema.premium.PremiumType;
import fema.premium.Premiumable;
import fema.time.alarm.Alarm;
import fema.time.debug.SysOut;
import fema.time.debug.ViewServer;
import fema.time.intentutils.ActionReceiver;
import fema.time.intentutils.Actionable;
import fema.time.openweatherapi.City;
import fema.time.premium.MyPremium;
import fema.time.services.StopwatchService;
import fema.time.services.WeatherUpdateService;

import java.util.Locale;

public class MainActivity extends FragmentActivity implements ActionBar.TabListener, Actionable, Premiumable {


	/**
	 * Creates the page fragments; its getCount also drives how many tabs are added.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	AdView adView;
	
	PremiumReceiver premiumReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fills the static screen size fields before anything reads them, such as
		// StopwatchAdapter's column count.
		MetricsUtils.init(this); 
		
		super.onCreate(savedInstanceState);
		// Unregistered in onDestroy along with the action receiver.
		premiumReceiver= PremiumReceiver.registerReceiver(this, this);
		setContentView(R.layout.activity_main);
		adView = (AdView) findViewById(R.id.adView);
		
		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// The limit of 6 is above the 5 pages, so every page fragment is kept alive once created
		// instead of being recreated on swipe.
		mViewPager.setOffscreenPageLimit(6);
		// Swiping selects the matching tab; onTabSelected does the reverse.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});
		actionReceiver=ActionReceiver.registerActionReceiver(this, this);
		
		// One tab per page, with each title taken from getPageTitle.
		for (int position = 0; position < mSectionsPagerAdapter.getCount(); position++) {
			actionBar.addTab(actionBar.newTab().setText(mSectionsPagerAdapter.getPageTitle(position)).setTabListener(this));
		}
		// The "tabToOpen" extra can choose the starting page; onNewIntent reuses the same logic.
		setTabFromIntent(getIntent());
		
		City.setNextScheduledWeatherUpdate(this);
		// The view server is used only when the debug level is nonzero; onResume and onDestroy
		// check the same condition.
		if(SysOut.getDEBUGGING_LEVEL()!=0){
			ViewServer.get(this).addWindow(this);
		}
		
		checkPremiumViewVisibility();
		
		Alarm.setAlarms(this);
	}

	
    /**
     * Falls back to page 0 when the intent is null or carries no "tabToOpen" extra.
     */
    public void setTabFromIntent(Intent intent){
	    if(mViewPager!=null && intent!=null && intent.hasExtra("tabToOpen")){
	    	mViewPager.setCurrentItem(intent.getIntExtra("tabToOpen", 0));
	    }else{
	    	mViewPager.setCurrentItem(0);
	    }
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Every item is reported as handled, even an id not listed here.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch(item.getItemId()){
		case R.id.add_alarm:
			startActivity(new Intent(this, ActivityAlarmClock.class));
			break;
		case R.id.add_countdown:
			startActivity(new Intent(this, CountdownCreator.class));
			break;
		case R.id.action_refresh_weather:
			// Starts the update service and tells the user with a short toast; the weather list
			// refreshes later through its receiver.
			WeatherUpdateService.startMe(this);
			Toast.makeText(this, R.string.updating_weather, Toast.LENGTH_SHORT).show();
			break;
		case R.id.action_settings:
			startActivity(new Intent(this, ActivitySettings.class));
			break;
			
		case R.id.faqs:
			startActivity(new Intent(this, ActivityFAQs.class));
			break;
		case R.id.info:
			startActivity(new Intent(this, ActivityInfo.class));
			break;

		case R.id.saved_stopwatches:
			startActivity(new Intent(this, ActivitySavedStopwatches.class));
			break;
		case R.id.add_stopwatch:
			// Adds a stopwatch through the service without leaving this screen.
			StopwatchService.addStopwatch(this);
			break;
		case R.id.add_a_city:
			startActivity(new Intent(this, ActivitySearch.class));
		}
		return true;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	/**
	 * Page positions are fixed: 0 weather, 1 clock, 2 stopwatch, 3 countdown, 4 alarm clock.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			// Any position above 3 falls to the alarm clock page, which with a count of 5 means
			// position 4.
			switch (position) {
			case 0:
				return new FragmentWeather();
			case 1:
				return new FragmentClock();
			case 2:
				// Keeps a reference to the stopwatch page in the activity's stopwatchList field.
				stopwatchList=new FragmentStopwatchList();
				return stopwatchList;
			case 3:
				return new FragmentCountdown();
			default:
				return new FragmentAlarmClock();
			}
		}
		@Override
		public int getCount() {
			// Must match the titled cases in getPageTitle and the cases in getItem.
			return 5;
		}
		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are uppercased with the default locale.
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return getString(R.string.weather).toUpperCase(l);
			case 1:
				return getString(R.string.clock).toUpperCase(l);
			case 2:
				return getString(R.string.stopwatch).toUpperCase(l);
			case 3:
				return getString(R.string.countdown).toUpperCase(l);
			case 4:
				return getString(R.string.alarm_clock).toUpperCase(l);
			}
			// Positions outside 0 to 4 have no title.
			return null;
		}
	}


	/**
	 * Null until the pager creates page 2.
	 */
	FragmentStopwatchList stopwatchList;

	ActionReceiver actionReceiver;

	@Override
	public void onAction(Context context, ActionMap actions) {
	}
	
	
	
	/**
	 * Non-premium users get a banner ad request; premium users have the ad view removed from the
	 * layout.
	 */
	@Override
	public void onPremiumStatusChanged(final Boolean isPremium, final PremiumType premiumType) {
		if(adView!=null){
			if(!isPremium){
				adView.loadAd(new AdRequest.Builder().build());
			}else{
				adView.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		setTabFromIntent(intent);
	}
	
	public void checkPremiumViewVisibility(){
		// The result is posted to the UI thread before onPremiumStatusChanged runs, because that
		// method touches the ad view.
		MyPremium.getInstance().isPremium(this, new OnPremiumReceiver(){
			@Override
			public void onReceive(final boolean isPremium, final PremiumType type) {
				runOnUiThread(new Runnable(){

					@Override
					public void run() {
						onPremiumStatusChanged(isPremium, type);
					}
				});
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Services hide their notifications while this screen is in front; onPause sends the
		// action that shows them again.
		ActionReceiver.sendActionIntent(this, "servicesHideNotification");
		if(SysOut.getDEBUGGING_LEVEL()!=0){
			ViewServer.get(this).setFocusedWindow(this);
		}
		checkPremiumViewVisibility();
	}
	@Override
	protected void onPause() {
		super.onPause();
		ActionReceiver.sendActionIntent(this, "servicesShowNotification");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(SysOut.getDEBUGGING_LEVEL()!=0){
			ViewServer.get(this).removeWindow(this);
		}
		// Both receivers registered in onCreate are released here, and the ad view is destroyed.
		unregisterReceiver(actionReceiver);
		unregisterReceiver(premiumReceiver);
		if(adView!=null)
			adView.destroy();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after creation completes, checking for sales to offer with the default typeface.
		DealDialog.checkSales(this, MyPremium.getInstance(), Typeface.DEFAULT);
	}
}
