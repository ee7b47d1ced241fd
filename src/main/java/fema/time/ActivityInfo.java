/*
 * Fills the shared information screen with this app's logo, name, version, package name, premium
 * object, publisher name and page link, and names ActivityFAQs as the screen its FAQ entry opens.
 */
package fema.time;

import fema.premium.Premium;
import fema.premium.activities.InfoActivity;
import fema.time.premium.MyPremium;

public class ActivityInfo extends InfoActivity {

	@Override
	public int getLogo() {
		return R.drawable.ic_launcher_big;
	}

	@Override
	public String getAppName() {
		return getString(R.string.app_name);
	}

	@Override
	public String getAppVersion() {
		return getString(R.string.app_version);
	}

	@Override
	public String getFacebookPageLink() {
		return "http://www.example-studio.example";
	}

	@Override
	public String getAppPackageName() {
		// A fixed literal, not read from the running context.
		return "fema.time";
	}

	@Override
	public Premium getPremium() {
		return MyPremium.getInstance();
	}

	@Override
	public Class getFaqActivityClass() {
		return ActivityFAQs.class;
	}

	@Override
	public String getPublisherName() {
		return "Example Studio";
	}

}
