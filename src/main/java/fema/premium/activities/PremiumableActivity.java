/*
 * Registers a PremiumReceiver in onCreate, passing the activity as both arguments, and unregisters
 * it in onDestroy, so the registration lasts exactly as long as the activity.
 */
package fema.premium.activities;

import android.app.Activity;
import android.os.Bundle;

import fema.premium.PremiumReceiver;
import fema.premium.Premiumable;

public abstract class PremiumableActivity extends Activity implements Premiumable {
	PremiumReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		receiver = PremiumReceiver.registerReceiver(this, this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(receiver);
	}
}
