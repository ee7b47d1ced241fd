// Stand-in for the Play services location client: connects at once (reported later on the main
// looper) and answers the last location LocationManager knows.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient implements GooglePlayServicesClient {
	private static final String[] PROVIDERS = {
			LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

	private final Context context;
	private final ConnectionCallbacks callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable reportConnected = new Runnable() {
		@Override
		public void run() {
			callbacks.onConnected(null);
		}
	};

	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
	}

	public void connect() {
		handler.post(reportConnected);
	}

	public void disconnect() {
		handler.removeCallbacks(reportConnected);
	}

	public Location getLastLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null)
			return null;
		for (String provider : PROVIDERS) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null)
					return l;
			} catch (SecurityException | IllegalArgumentException e) {
				// no permission or no such provider: try the next one
			}
		}
		return null;
	}
}
