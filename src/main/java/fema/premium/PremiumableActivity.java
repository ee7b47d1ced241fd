package fema.premium;

import android.app.Activity;
import android.os.Bundle;

/**
 * Abstract class implementing {@link Premiumable}, registering to premium status
 * changes
 * 
 */
public abstract class PremiumableActivity extends Activity implements Premiumable {
	PremiumReceiver r;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and released in onDestroy, so updates reach the activity only while it
		// exists.
		r = PremiumReceiver.registerReceiver(this, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// r must be the instance returned in onCreate.
		unregisterReceiver(r);
	}
}
