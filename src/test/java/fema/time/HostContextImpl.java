package fema.time;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The phone's rules for services where Robolectric differs: unbindService throws for a connection
 * that was never bound (or is already unbound), where Robolectric alone accepts it; implicit service
 * intents (the billing bind) are refused only for apps that target Android 5 or later (this app
 * targets 4.4), where Robolectric refuses them for every app. Registered in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl {
	@Implementation
	@Override
	protected void unbindService(ServiceConnection connection) {
		if (!shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(connection))
			throw new IllegalArgumentException("Service not registered: " + connection);
		super.unbindService(connection);
	}

	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(service);
	}
}
