package fema.time;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's part that Robolectric only records (shared/HOST.md): it runs the services the app
 * starts, hands their binders to bindService, lists them for ActivityManager, opens the activities
 * the app starts, fires due alarms, and routes the app's http and https requests to the stand-in
 * servers of stubs/ on 127.0.0.1. The start (LaunchApp) and every test use it.
 */
public class Host {
	/** The stand-in servers of stubs/, each with the hosts it answers for. */
	static final Class<?>[] SERVERS = {servers.WeatherServer.class};

	public final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private int startId;

	public Host() {
		routeHttp();
		shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(new ArrayList<ActivityManager.RunningServiceInfo>());
	}

	/** Starts an activity as the launcher or another app would, and keeps it. */
	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		activities.add(c);
		pump();
		return c.get();
	}

	/** Opens the activity the app started last; a live single-top one gets it through onNewIntent. */
	public Activity follow() {
		pump();
		Intent intent = shadowApp.getNextStartedActivity();
		if (intent == null)
			return null;
		try {
			ComponentName cn = intent.getComponent() != null ? intent.getComponent() : intent.resolveActivity(app.getPackageManager());
			Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
			ActivityInfo info = app.getPackageManager().getActivityInfo(cn, 0);
			for (ActivityController<? extends Activity> c : activities)
				if (c.get().getClass() == cls && !c.get().isFinishing() && !c.get().isDestroyed() && info.launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
					c.newIntent(intent);
					pump();
					return c.get();
				}
			return launch(cls, intent);
		} catch (Exception e) {
			throw new IllegalStateException("cannot open " + intent, e);
		}
	}

	/** Closes an activity as the back key would once it has finished or is left. */
	public void close(Activity activity) {
		for (ActivityController<? extends Activity> c : activities)
			if (c.get() == activity) {
				c.pause().stop().destroy();
				activities.remove(c);
				break;
			}
		pump();
	}

	/** Runs the main looper and the started services until neither has anything new. */
	public void pump() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!runServices())
				break;
		}
	}

	/** The running instance of a service, or null. */
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = services.get(cls);
		return c == null ? null : cls.cast(c.get());
	}

	/** Fires the earliest scheduled alarm now, as AlarmManager would at its time. */
	public boolean fireNextAlarm() {
		ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm next = am.peekNextScheduledAlarm();
		if (next == null)
			return false;
		am.fireAlarm(next);
		pump();
		return true;
	}

	private boolean runServices() {
		boolean any = false;
		Intent intent;
		while ((intent = shadowApp.getNextStartedService()) != null) {
			ComponentName cn = intent.getComponent();
			// Robolectric records binds among the starts; the app's own starts all carry extras.
			if (cn == null || !app.getPackageName().equals(cn.getPackageName()) || intent.getExtras() == null)
				continue;
			any = true;
			try {
				Class<? extends Service> cls = Class.forName(cn.getClassName()).asSubclass(Service.class);
				ServiceController<? extends Service> c = services.get(cls);
				if (c == null) {
					c = Robolectric.buildService(cls, intent).create();
					services.put(cls, c);
					shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), cn, c.get().onBind(intent));
					listServices();
				}
				c.withIntent(intent).startCommand(0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		while ((intent = shadowApp.getNextStoppedService()) != null)
			if (intent.getComponent() != null)
				for (Class<?> cls : new ArrayList<>(services.keySet()))
					if (cls.getName().equals(intent.getComponent().getClassName()))
						stop(cls);
		for (Class<?> cls : new ArrayList<>(services.keySet()))
			if (shadowOf(services.get(cls).get()).isStoppedBySelf())
				stop(cls);
		return any;
	}

	private void stop(Class<?> cls) {
		services.remove(cls).destroy();
		listServices();
	}

	private void listServices() {
		List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
		for (Class<?> cls : services.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, cls);
			info.started = true;
			list.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
	}

	/**
	 * Once per JVM: http and https go to the stand-in server that answers for the URL's host, as
	 * plain http on 127.0.0.1; a host no stand-in answers for fails as on a phone without network.
	 * The routes live in system properties, as test classes may come from several class loaders.
	 */
	static synchronized void routeHttp() {
		for (Class<?> server : SERVERS)
			if (System.getProperty("host.server." + server.getName()) == null) {
				try {
					int port = (Integer) server.getMethod("start").invoke(null);
					for (String host : (String[]) server.getField("HOSTS").get(null))
						System.setProperty("host.route." + host, String.valueOf(port));
					System.setProperty("host.server." + server.getName(), String.valueOf(port));
				} catch (Exception e) {
					throw new IllegalStateException("cannot start " + server, e);
				}
			}
		if (System.getProperty("host.routed") != null)
			return;
		System.setProperty("host.routed", "true");
		final URL local;
		try {
			local = new URL("http://127.0.0.1/");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) && !"https".equals(protocol) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) throws IOException {
				String port = System.getProperty("host.route." + u.getHost());
				if (port == null)
					throw new java.net.UnknownHostException(u.getHost());
				// A URL made against `local` keeps the JDK's own http handler.
				return new URL(local, "http://127.0.0.1:" + port + u.getFile()).openConnection();
			}
		});
	}
}
