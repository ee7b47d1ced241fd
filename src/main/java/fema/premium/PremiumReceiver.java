/*
 * Carries premium state changes as a broadcast: sendPremiumStateChangedIntent encodes the nullable
 * flag and type as small integers and onReceive decodes them for the Premiumable. Flag codes are 0
 * null, 1 true, 2 false; type codes are 0 null, 1 UNLOCK_KEY, 2 IN_APP_PURCHASE, 3 NOT_PREMIUM.
 */
package fema.premium;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class PremiumReceiver extends BroadcastReceiver {
	
	public static final String PREMIUM_INTENT = "fema.premium.PREMIUM_STATUS_CHANGED";
	private Premiumable impl;
	
	public PremiumReceiver(Premiumable impl) {
		this.impl = impl;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Ignores any other action delivered to this receiver.
		if(intent.getAction().equals(PREMIUM_INTENT)) {
			if(impl != null) {
				Boolean isPremium;
				// A missing extra reads as 0 and decodes as null.
				int isPremiumValue = intent.getIntExtra("isPremium", 0);
				switch(isPremiumValue) {
					case 0:
						isPremium = null;
						break;
					case 1:
						isPremium = true;
						break;
					case 2:
						isPremium = false;
						break;
					// Unknown codes decode as null rather than failing.
					default:
						isPremium = null;
						break;						
				}
				
				PremiumType premiumType;
				int premiumTypeValue = intent.getIntExtra("premiumType", 0);
				switch(premiumTypeValue) {
					case 0:
						premiumType = null;
						break;
					case 1:
						premiumType = PremiumType.UNLOCK_KEY;
						break;
					case 2:
						premiumType = PremiumType.IN_APP_PURCHASE;
						break;		
					case 3:
						premiumType = PremiumType.NOT_PREMIUM;
						break;
					default:
						premiumType = null;
						break;
				}
				
				impl.onPremiumStatusChanged(isPremium, premiumType);
			}
		}
	}
	
	/** Call on {@link Context#unregisterReceiver(BroadcastReceiver)} when you want to stop receiving updates */
	public static PremiumReceiver registerReceiver(Context c, Premiumable p) {
		// The caller owns the returned receiver and must unregister it.
		PremiumReceiver r = new PremiumReceiver(p);
		c.registerReceiver(r, new IntentFilter(PREMIUM_INTENT));
		return r;
	}
	
	public static void sendPremiumStateChangedIntent(Context c, Boolean isPremium, PremiumType premiumType) {
		int isPremiumValue;
		if(isPremium == null) {
			isPremiumValue = 0;
		} else if(isPremium.equals(true)) {
			isPremiumValue = 1;
		} else {
			isPremiumValue = 2;
		}
		
		int premiumTypeValue;
		if(premiumType == null) {
			premiumTypeValue = 0;
		} else if(premiumType == PremiumType.UNLOCK_KEY) {
			premiumTypeValue = 1;
		} else if(premiumType == PremiumType.IN_APP_PURCHASE) {
			premiumTypeValue = 2;
		} else {
			// Every other type, BETA and PROMOTION included, is sent as 3 and decodes as
			// NOT_PREMIUM.
			premiumTypeValue = 3;
		}
		
		Intent i = new Intent(PREMIUM_INTENT);
		i.putExtra("isPremium", isPremiumValue);
		i.putExtra("premiumType", premiumTypeValue);
		
		c.sendBroadcast(i);
	}
}
