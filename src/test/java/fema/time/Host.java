package fema.time;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IRemoteCallback;
import android.os.SystemClock;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;

import com.android.vending.billing.StoreBillingService;

import fema.premium.Premium;
import fema.time.premium.MyPremium;
import fema.time.services.utils.GetServiceUtils;
import fema.time.services.utils.SuperService;
import fema.time.services.utils.SuperServiceConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import org.robolectric.shadows.ShadowServiceManager;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Proxy;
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
 * servers of stubs/ on 127.0.0.1. The start (LaunchApp) and every test use it. Unbinding a
 * connection never bound throws, as on a phone (HostContextImpl).
 */
public class Host {
	/** The stand-in servers of stubs/, each with the hosts it answers for. */
	static final Class<?>[] SERVERS = {servers.WeatherServer.class, servers.PremiumServer.class};

	public final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private int startId;
	/** The store's billing service, which the app binds by its action: unpaid until a test owns an item. */
	public final StoreBillingService billing = new StoreBillingService();

	public Host() {
		freshProcess();
		routeHttp();
		shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(new ArrayList<ActivityManager.RunningServiceInfo>());
		registerDefaultSounds();
		accelerometer();
		bindBilling();
		bindWaiting();
		deviceId();
		offline(false);
	}

	/** The phone's accelerometer; a test moves the phone with shadowOf(sensorManager).sendSensorEventToListeners. */
	private void accelerometer() {
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/**
	 * Each Host is a new app process: Robolectric keeps the app's static fields from one test to
	 * the next, so the singletons that hold the last test's context and the static caches start empty,
	 * and the premium library has neither a cached answer nor an upload behind it.
	 */
	private static void freshProcess() {
		try {
			Field db = fema.time.database.Database.class.getDeclaredField("databaseHelper");
			db.setAccessible(true);
			db.set(null, null);
			for (Class<?> prefs : new Class<?>[]{fema.time.utils.SharedPreferencesUtils.class, fema.premium.SharedPreferencesUtils.class})
				for (String name : new String[]{"ints", "longs", "booleans", "strings"}) {
					Field cache = prefs.getDeclaredField(name);
					cache.setAccessible(true);
					((Map<?, ?>) cache.get(null)).clear();
				}
			for (String name : new String[]{"PREMIUM", "PREMIUM_TYPE", "uploaded", "definitive"}) {
				Field state = Premium.class.getDeclaredField(name);
				state.setAccessible(true);
				state.set(MyPremium.getInstance(), state.getType() == boolean.class ? false : null);
			}
			Premium.InstallDetails.invalidateCache();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A phone always has its default sounds: MediaPlayer can play them (a minute long, ready at once). */
	public void registerDefaultSounds() {
		for (Uri uri : new Uri[]{Settings.System.DEFAULT_ALARM_ALERT_URI, Settings.System.DEFAULT_RINGTONE_URI, Settings.System.DEFAULT_NOTIFICATION_URI})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** The phone loses (or gets back) its connection: then no stand-in answers. */
	public void offline(boolean offline) {
		if (offline)
			System.setProperty("host.offline", "true");
		else
			System.clearProperty("host.offline");
	}

	/** A phone has a device id (Settings.Secure.ANDROID_ID); Robolectric has none. */
	private void deviceId() {
		if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null)
			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1e7b5d4086");
	}

	/**
	 * A bind (flag 0) to one of the app's services that does not run yet waits, as on a phone: its
	 * connection gets a binder without a service until runServices creates it (connectWaiting).
	 */
	private void bindWaiting() {
		try {
			Constructor<GetServiceUtils.GetServiceBinder> none = GetServiceUtils.GetServiceBinder.class.getDeclaredConstructor(Service.class);
			none.setAccessible(true);
			for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services)
				if (SuperService.class.isAssignableFrom(Class.forName(info.name)))
					shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent().setClassName(app, info.name), new ComponentName(app, info.name), none.newInstance((Service) null));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Connects, after the waiting answer already posted, the binds made to cls before it ran. */
	private void connectWaiting(Class<?> cls, ComponentName cn, IBinder binder) {
		for (ServiceConnection sc : shadowApp.getBoundServiceConnections())
			if (sc instanceof SuperServiceConnection && ((SuperServiceConnection<?>) sc).service == null && !shadowApp.getUnboundServiceConnections().contains(sc)
					&& sc.getClass().getGenericSuperclass() instanceof ParameterizedType && ((ParameterizedType) sc.getClass().getGenericSuperclass()).getActualTypeArguments()[0] == cls)
				new Handler(Looper.getMainLooper()).post(() -> sc.onServiceConnected(cn, binder));
	}

	/** The store is installed: its billing service answers the app's implicit bind. */
	private void bindBilling() {
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(StoreBillingService.ACTION),
				new ComponentName("com.android.vending", StoreBillingService.class.getName()), billing);
	}

	/** The user leaves an activity (home key, or a screen opened over it): it is paused and stopped. */
	public void leave(Activity activity) {
		controller(activity).pause().stop();
		pump();
	}

	/** The user comes back to an activity left before: it is restarted and resumed. */
	public void returnTo(Activity activity) {
		controller(activity).restart().resume();
		pump();
	}

	private ActivityController<? extends Activity> controller(Activity activity) {
		for (ActivityController<? extends Activity> c : activities)
			if (c.get() == activity)
				return c;
		throw new IllegalArgumentException("not opened by the host: " + activity);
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
		ActivityController<? extends Activity> c = controller(activity);
		c.pause().stop().destroy();
		activities.remove(c);
		pump();
	}

	/** Runs the main looper and the started services until neither has anything new. */
	public void pump() {
		// A phone creates a started service before it delivers the broadcasts sent after the start.
		runServices();
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!runServices())
				break;
		}
	}

	/** Lets the services' 500 ms notification refresh come round once, and runs what it posted. */
	public void afterRefresh() throws InterruptedException {
		Thread.sleep(600);
		pump();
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

	/**
	 * Places a widget of the provider on the home screen as a launcher does: the app widget manager
	 * creates it with the provider's initial layout, then the launcher starts the provider's
	 * configure activity for it (follow() opens it). Returns the widget's id.
	 */
	public int placeWidget(Class<? extends AppWidgetProvider> provider) {
		String ns = "http://schemas.android.com/apk/res/android";
		try {
			ComponentName cn = new ComponentName(app, provider);
			int xml = app.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
			XmlResourceParser info = app.getResources().getXml(xml);
			while (info.next() != XmlPullParser.START_TAG)
				;
			int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, info.getAttributeResourceValue(ns, "initialLayout", 0));
			String configure = info.getAttributeValue(ns, "configure");
			if (configure != null)
				app.startActivity(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(app, configure)
						.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			pump();
			return id;
		} catch (Exception e) {
			throw new IllegalStateException("cannot place " + provider, e);
		}
	}

	/** The launcher resizes a widget: its provider hears of the new size in dp. */
	public void resizeWidget(int id, int widthDp, int heightDp) {
		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
		AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
		widgetBroadcast(id, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
	}

	/** The user removes a widget from the home screen: its provider hears of the deletion. */
	public void removeWidget(int id) {
		widgetBroadcast(id, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED));
	}

	private void widgetBroadcast(int id, Intent intent) {
		shadowOf(AppWidgetManager.getInstance(app)).getAppWidgetProviderFor(id).onReceive(app, intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		pump();
	}

	/**
	 * Starts a screen saver as the phone does when it dreams: binds the dream service, attaches it
	 * with a window token and opens the DreamActivity that holds its window. Robolectric has no
	 * dream manager, so the host stands in for its startDreamActivity; and the framework's clock,
	 * which the dream's TextClock reads, is set to the real time that the app's own code reads.
	 */
	public <T extends DreamService> T dream(Class<T> cls) {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		final Intent[] window = new Intent[1];
		ShadowServiceManager.addBinderService(DreamService.DREAM_SERVICE, IDreamManager.class, (IDreamManager) Proxy.newProxyInstance(
				IDreamManager.class.getClassLoader(), new Class<?>[] {IDreamManager.class}, (proxy, method, args) -> {
					if (method.getName().equals("startDreamActivity"))
						window[0] = (Intent) args[0];
					return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				}));
		T dream = Robolectric.buildService(cls).create().get();
		try {
			IDreamService.Stub.asInterface(dream.onBind(new Intent(DreamService.SERVICE_INTERFACE))).attach(new Binder(), false, false, new IRemoteCallback.Stub() {
				@Override
				public void sendResult(Bundle data) {
				}
			});
		} catch (android.os.RemoteException e) {
			throw new IllegalStateException(e);
		}
		pump();
		launch(DreamActivity.class, window[0]);
		return dream;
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
					c = Robolectric.buildService(cls, intent);
					// Not controller.create(), which idles the looper: a phone runs onCreate and the
					// first onStartCommand back to back.
					c.get().onCreate();
					services.put(cls, c);
					shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), cn, c.get().onBind(intent));
					connectWaiting(cls, cn, c.get().onBind(intent));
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
				if (port == null || System.getProperty("host.offline") != null)
					throw new java.net.UnknownHostException(u.getHost());
				// A URL made against `local` keeps the JDK's own http handler.
				return new URL(local, "http://127.0.0.1:" + port + u.getFile()).openConnection();
			}
		});
	}
}
