package fema.time;

import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part of unbindService: a phone throws for a connection that was never bound (or is
 * already unbound), where Robolectric alone accepts it. Registered in robolectric.properties.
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
}
