/*
 * Runs an Android service that keeps a set of stopwatches in memory, feeds elapsed times to
 * on-screen listeners and posts ongoing notifications with controls. Commands arrive as intents
 * carrying an "action" extra in onStartCommand, or as broadcast actions in onAction, and screens
 * bind through addStopwatch or register listeners. One timer pushes elapsed times to listeners
 * about every 17 ms, and a second refreshes notifications every 500 ms on the main thread.
 * Notifications are either one summary under id 502 or one per stopwatch under id+502. A stopwatch
 * with a dbId copies its pauses, laps and renames into the database, and the service stops itself
 * once no stopwatch is left.
 */
package fema.time.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import fema.premium.OnPremiumReceiver;
import fema.premium.PremiumType;
import fema.time.ActivityStopWatch;
import fema.time.MainActivity;
import fema.time.R;
import fema.time.database.Database;
import fema.time.intentutils.ActionReceiver;
import fema.time.intentutils.Actionable;
import fema.time.premium.MyPremium;
import fema.time.services.utils.GetServiceUtils;
import fema.time.services.utils.SuperService;
import fema.time.utils.SharedPreferencesUtils;
import fema.time.utils.StringUtils;
import fema.time.utils.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class StopwatchService extends SuperService implements Actionable {

	/**
	 * Static so the nested Stopwatch class can read it when reposting its own notification; true
	 * means one summary notification instead of one per stopwatch.
	 */
	public static boolean singleNotification = false;

	/**
	 * True on API 16 and above, where notifications are built with build() and BigTextStyle
	 * instead of getNotification().
	 */
	private static boolean isMoreThanICS = false;
	
	/**
	 * Evaluates to 502. Per-stopwatch notifications use id+502, and ids start at 1, so they begin
	 * at 503 and never collide with the summary.
	 */
	private static final int ONGOING_NOTIFICATION =	448+54;
	/**
	 * Opens MainActivity on tab 2 from the summary notification; created in onCreate.
	 */
	static PendingIntent pendingIntent;
	/**
	 * Static so Stopwatch instances can post and cancel their own notifications; stays null until
	 * onCreate runs.
	 */
	static  NotificationManager nm;
	
    /**
     * Keyed by the slot id from nextId. It is concurrent because the tick timer thread iterates it
     * while the main thread adds and removes entries.
     */
    ConcurrentHashMap<Integer, Stopwatch> stopwatches;
	
    
    /**
     * Source of sequentialId: it only counts up, so unlike the slot id it is never reused while
     * the service lives.
     */
    int ids = 1;
    /**
     * Returns the smallest free slot from 1 upward by sorting the used ids and stopping at the
     * first gap. Example: ids {1, 2, 4} give 3, and ids {1, 2, 3} run out of gaps and give 4. When
     * slots 1 to 500 are all taken, c reaches 501 and -1 is returned, which onStartCommand takes
     * as no room.
     */
    public int nextId() {
    	if(!stopwatches.isEmpty()) {
    		Integer[] list = new Integer[getStopwatchesIds().size()];
        	getStopwatchesIds().toArray(list);
        	Arrays.sort(list);
        	
        	int c = 1;
        	for (Integer i : list) {
        		if(i.intValue() != c) {
        			return c;
        		}
        		c++;
    		}
    		
    		if(c>500) {
    			c = -1;
    		}
    		return c;
    	}
    	
    	return 1;
    	
    }

    /**
     * Returns one more than the highest nameId in use, so gaps are not refilled: nameIds {1, 3}
     * give 4, and an empty service gives 1. It runs inside the Stopwatch constructor before the
     * new stopwatch is put in the map.
     */
    public int getNextNameId() {//get the numerotation for the name.
    	ArrayList<Stopwatch> s = getStopwatches();
    	Collections.sort(s, new Comparator<Stopwatch>() {
			public int compare(Stopwatch lhs, Stopwatch rhs) {
				return lhs.nameId - rhs.nameId;
			}});
    	return s.isEmpty() ? 1 : s.get(s.size()-1).nameId+1;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Must exist before loadSingleNotificationSettings, whose hideNotification iterates the
    	// stopwatches.
    	stopwatches = new ConcurrentHashMap<Integer, Stopwatch>();
    	
    	loadSingleNotificationSettings();
        
        //set the timers
        scheduleTimer();
        
        // Assigned after loadSingleNotificationSettings; that earlier call reaches nm only when
        // there are stopwatches, and right after creation there are none.
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        ar = ActionReceiver.registerActionReceiver(this, this);
        
        isMoreThanICS = Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN;
        
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).putExtra("tabToOpen", 2).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_CANCEL_CURRENT);
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getStringExtra("action");
			if(action != null) {
				if(action.equals("startNewTimer")) {
					
					int ni = nextId();
					if(ni != -1) {
						// A new stopwatch starts running at once and takes the next sequential id.
						stopwatches.put(ni, new Stopwatch(ni, ids++, System.currentTimeMillis(), true, this));
						onUpdate();
						onAdd();
					}
				} else if(action.equals("start")) {
					try {
						getStopwatch(intent.getIntExtra("id", -1)).start();
					} catch (Exception e) {}
				} else if(action.equals("pause")) {
					try {
						getStopwatch(intent.getIntExtra("id", -1)).pause();
					} catch (Exception e) {}
				} else if(action.equals("takeTime")) {
					try {
						getStopwatch(intent.getIntExtra("id", -1)).takeTime();
					} catch (Exception e) {}
				} else if(action.equals("remove")) {
					try {
						getStopwatch(intent.getIntExtra("id", -1)).delete();
					} catch (Exception e) {}
				} else if(action.equals("load")) {
					try {
						long dbId = intent.getLongExtra("id", -1);
						if(dbId != -1) {
							int ni = nextId();
							if(ni != -1) {
								// Created paused. The default name the constructor gave it is
								// overwritten from the row just below, and add takes the saved
								// total, so elapsed time resumes from where it was saved.
								Stopwatch loaded = new Stopwatch(ni, ids++, System.currentTimeMillis(), false, this);
								Database.SavedStopwatch ds = Database.getInstance(this).getSavedStopwatch(dbId);
								loaded.name = ds.name;
								loaded.add = ds.time;
								loaded.times = ds.laps;
								loaded.dbId = dbId;
								stopwatches.put(ni, loaded);
								// One-shot hand-off: a screen waiting through waitDbId for this
								// row gets the stopwatch, and the listener is then cleared.
								if(onDbId!= null && onDbId.getId() == dbId) {
									onDbId.onDbId(loaded);
									onDbId = null;
								}
								onUpdate();
								onAdd();
							}
						}
					} catch (Exception e) {}
				}
				else if(action.equals("stopService")) {
					killMe();
				}
				else if(stopwatches.isEmpty()){//if there are no timers, kill me
					killMe();
				}
			} else if(stopwatches.isEmpty()){//if there are no timers, kill me
				killMe();
			}
		}
		// Not recreated by the system after being killed, so a null intent is only seen here if
		// something delivers one explicitly.
		return START_NOT_STICKY;
	}
	
	
	public interface StopwatchServiceListener {
		public void onUpdate(ArrayList<Stopwatch> timers);
	}
	
	/**
	 * Hides under the old mode before switching, because hideNotification only cancels
	 * per-stopwatch notifications while single mode is off. The preference stores the opposite
	 * ("multiple"), hence the negation, and notifications come back only if they were showing.
	 */
	public void loadSingleNotificationSettings() {
		boolean isNotificationshown = showNotification;
		hideNotification();
		singleNotification = !new SharedPreferencesUtils (this).getBoolean("stopwatch_multiple_notifications", false, true);
		if(isNotificationshown) 
			showNotification();
	}
	
	/**
	 * Same hide-then-show cycle without rereading the preference, so the posted notifications
	 * match the current list and order.
	 */
	public void reloadNotifications() {
		boolean isNotificationShown = showNotification;
		hideNotification();
		if(isNotificationShown)
			showNotification();
	}
	
	public void scheduleTimer() {
		tickTimer = new Timer();
		// Two Timer threads run here: listeners get elapsed times about every 17 ms off the main
		// thread, and notifications refresh every 500 ms on it, where hides and deletes run, so a
		// refresh never posts a stopwatch that was deleted, or notifications that were hidden.
		tickTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				updateTimes();
				
			}
		}, 0, 17);
		
		notificationTimer = new Timer();
		notificationTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateNotification();
					}
				});
			}
		}, 500, 500);
	}
	
	/**
	 * Created while the service is constructed on the main thread, so runnables posted to it run
	 * there.
	 */
	final Handler handler = new Handler();
	
	Timer tickTimer;
	/**
	 * Runs on the tick timer thread, so listener updateTime callbacks arrive off the main thread.
	 */
	public void updateTimes() {
    	ArrayList<Stopwatch> st = getStopwatches();
		for (Stopwatch s : st) {
			s.updateTime();
		}
    }
	
	/**
	 * Does nothing while notifications are hidden, so a tick cannot bring back notifications that
	 * hideNotification removed.
	 */
	public void updateNotification() {
		if(showNotification)
			if(singleNotification) {
				updateSingleNotification();
			} else {
				updateMultipleNotifications();
			}
    }
	
	Timer notificationTimer;
	ActionReceiver ar;
	
	
	/**
	 * Builds a new sorted list on every call, so callers may sort or edit it freely. The first two
	 * preference values sort by elapsed time, with the second putting the longest first, and any
	 * other value sorts by sequentialId, with the fourth putting the newest first.
	 */
	public ArrayList<Stopwatch> getStopwatches() {
		ArrayList<Stopwatch> st = new ArrayList<Stopwatch>();
		
		// Values, not a get per key: a stopwatch deleted meanwhile would give null.
		for (Stopwatch s : stopwatches.values()) {
			st.add(s);
		}
		
		String[] vals = getResources().getStringArray(R.array.stopwatch_sort_order_values);
		String pref = new SharedPreferencesUtils(this).getString("stopwatch_sort_order", getString(R.string.stopwatch_sort_order_values_default), true);
		if(pref.equals(vals[0]) || pref.equals(vals[1])) {
			Collections.sort(st, new Stopwatch.RemainingTimeComparator(pref.equals(vals[1])));
		}else {
			Collections.sort(st, new Stopwatch.AddingTimeComparator(pref.equals(vals[3])));
		}
		return st;
	}
	
	/**
	 * A live view of the map's keys, so it changes as stopwatches are added or removed.
	 */
	public Set<Integer> getStopwatchesIds() {
		return stopwatches.keySet();
	}
	
	/**
	 * Pushes a freshly sorted list to the one registered listener, if any.
	 */
	public void onUpdate() {//when update, this method gets called.
		if(ssl != null)
			ssl.onUpdate(getStopwatches());
	}
	
	StopwatchServiceListener ssl;
	
	/**
	 * Only one listener is kept, so setting a new one drops the previous. It gets the current list
	 * straight away, so it can draw without waiting for a change.
	 */
	public void setStopwatchServiceListener(StopwatchServiceListener ssl) {
		this.ssl = ssl;
		onUpdate();
	}
	
	public Stopwatch getStopwatch(int id) {
		return stopwatches.get(id);//if the stopwatch is not available, get null
	}
	
	boolean showNotification = false;
	
	@Override
	public void onAction(Context c, Actionable.ActionMap actions) {
		if(actions.hasAction("stopwatchSingleNotificationSettingChanged")) {
			loadSingleNotificationSettings();
		}
		
		if(actions.hasAction("servicesShowNotification")) {
			showNotification();
		}
		
		if(actions.hasAction("servicesHideNotification")) {
			hideNotification();
		}
		
		if(actions.hasAction("stopwatchSortOrderSettingChanged")) {
			if(ssl!= null)
				ssl.onUpdate(getStopwatches());
		}
	}
	
	/**
	 * In multiple mode the first stopwatch in sort order becomes the foreground notification and
	 * the rest are plain notifications. With no stopwatches nothing is posted, but the flag stays
	 * set, so later refreshes still run.
	 */
	public void showNotification() {//shows notification
		showNotification = true;
		if(singleNotification) {
			startForeground(ONGOING_NOTIFICATION, buildSingleNotification());
		} else {
			ArrayList<Stopwatch> s = getStopwatches();
	    	if(!s.isEmpty()) {
	    		startForeground(s.get(0).id+502, s.get(0).buildNotification(this));
	    		for (int i = 1; i < s.size(); i++) {
					nm.notify(s.get(i).id+502, s.get(i).buildNotification(this));
				}
	    	}
		}
	}
	
	
	/**
	 * stopForeground(true) removes whichever notification was foreground; in multiple mode the
	 * other stopwatches' notifications must also be cancelled by id.
	 */
	public void hideNotification() {
		showNotification = false;
		stopForeground(true);
		if(!singleNotification) {
			for (Stopwatch s : getStopwatches()) {
				nm.cancel(s.id+502);
			}
		}
	}
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	unregisterReceiver(ar);
    	tickTimer.cancel();
    	notificationTimer.cancel();
    }
	
    /**
     * Index 0 counts running stopwatches and index 1 counts paused ones; getSingleNotificationText
     * reads both.
     */
    public int[] getRunningAndPaused() {//returns an array with the running elements and the paused elements
		int a = 0;//running
		int b = 0;//paused
		for (Stopwatch s : getStopwatches()) {
			if(s.isPaused()) b++;
			else a++;
		}
		return new int [] {a,b};
	}
    
    Notification.Builder singleNotificationBuilder;
	
    /**
     * Elapsed time is add plus, while running, the time since starttime. Example: add is 5000,
     * started at 10000, now 13000, so elapsed is 8000, and pausing then stores 8000 in add.
     */
    public static class Stopwatch {
    	public static interface StopwatchListener {
    		public void updateTime(long time, Stopwatch stopwatch);
    		public void onDelete();
    		/**sets the name when renamed*/
    		public void onNameChanged(String newName);
    		/** fired when a new lap is taken*/
    		public void onTimeTaken(long lastLap, ArrayList<Long> laps);
    		/** fired when the running or paused state changes*/
    		public void updateButtons();
    		/** fired when laps are deleted*/
    		public void onDeleteLaps(ArrayList<Integer> indexes);
    	}
    	/**
    	 * Slot from nextId, 1 to 500; it keys the map and offsets notification ids and
    	 * PendingIntent request codes.
    	 */
    	public int id;
    	/**
    	 * Shown in the notification title and used by AddingTimeComparator.
    	 */
    	public int sequentialId;
    	
    	/**
    	 * Database row id, or -1 while not saved; isSaved and the database writes depend on it.
    	 */
    	public long dbId = -1;
    	
    	long starttime;//time where started
    	long add = 0;//elapsed time accumulated before the last start
    	
    	boolean paused = true;
    	
    	/**
    	 * Number put into the default name; read by getNextNameId.
    	 */
    	int nameId;
    	
    	/**
    	 * Each lap holds the total elapsed time when it was taken, not the time since the previous
    	 * lap.
    	 */
    	ArrayList<Long> times;
    	
    	String name;
    	/**
    	 * Null for stopwatches made by getInstance, which stay outside any service.
    	 */
    	StopwatchService service;
    	
    	/**
    	 * Weak references, so a screen that goes away without removing itself can still be
    	 * collected; cleared entries are skipped when notifying.
    	 */
    	ArrayList<WeakReference<StopwatchListener>> stopwatchListener = new ArrayList<WeakReference<StopwatchListener>>();
    	
    	/**
    	 * Builds a detached, paused copy of a saved row: with no service the constructor gives no
    	 * default name, so the name, total and laps all come from the row.
    	 */
    	public static Stopwatch getInstance(Database.SavedStopwatch s) {
			Stopwatch ss = new Stopwatch(-1, -1, -1, false, null);
			ss.add = s.time;
			ss.name = s.name;
			ss.times.addAll(s.laps);
			ss.dbId = s.id;
			return ss;
    	}
    	
    	Notification.Builder notificationBuilder;
    	
    	/**
    	 * Reuses the builder from buildNotification and changes only the text, keeping the action
    	 * buttons; a null big text makes buildFromNotificationBuilder use the plain style.
    	 */
    	private void updateNotification() {
    		// notificationBuilder is null until buildNotification has run once, and nm is null
    		// until the service is created.
    		if(notificationBuilder!=null&&nm != null) {
    			notificationBuilder.setContentText(getNotificationText());
    			nm.notify(id+502, buildFromNotificationBuilder(notificationBuilder, null));
    		}
    	}
    	
    	public Stopwatch(int id, int sid, long starttime, boolean autostart, StopwatchService service) {
			
    		this.id = id;
    		this.sequentialId = sid;
    		this.starttime = starttime;
			this.paused = !autostart;
			
			times = new ArrayList<Long>();
			
			this.service = service;
			
			// nameId is assigned inside this call, so it stays 0 for detached stopwatches.
			if(service != null)
				name = service.getString(R.string.stopwatch_n, nameId = service.getNextNameId());//default name
			
			
		}
    	
    	
    	public Stopwatch(int id, int sid, long starttime, StopwatchService service) {
			this(id, sid, starttime, false, service);
		}
    	
    	
    	/**
    	 * Read on both the tick thread and the main thread; it holds no lock and reads paused,
    	 * starttime and add separately.
    	 */
    	public long getElapsedTime() {
    		return paused ? add : System.currentTimeMillis()-starttime+add;
    	}
    	
    	public void start() {
    		// Counts from now on top of the total already stored in add by pause.
    		starttime = System.currentTimeMillis();
    		paused = false;
    		updateButtons();
    	}
    	
    	public void pause() {//if paused, elapsedTime will stop increasing
    		// Folds the running span into add before marking paused, so later reads return a fixed
    		// value.
    		add = getElapsedTime();
    		paused = true;
    		updateButtons();
    		// Saved stopwatches write their total on each pause, so the row stays at the last
    		// paused time.
    		if(dbId != -1) {
    			Database.getInstance(service).changeTime(dbId, add);
    		}
    	}
    	
    	public boolean isPaused() {
    		return paused;
    	}
    	
    	/**
    	 * Records the current total as a lap and hands listeners the live lap list rather than a
    	 * copy.
    	 */
    	public void takeTime() {
			long time = getElapsedTime();
    		this.times.add(time);
    		for (int i = 0; i < stopwatchListener.size(); i++) {
    			WeakReference<StopwatchListener> stopwatchl = stopwatchListener.get(i);
    			if(stopwatchl!=null&&stopwatchl.get() != null)
    				stopwatchl.get().onTimeTaken(time, getTimes());
    		}
    		if(dbId!=-1) {
    			Database.getInstance(service).addLap(dbId, time);
    		}
    	}
    	
    	public String getName() {
    		return this.name;
    	}
    	
    	public void setName(String newName) {
    		this.name = newName;
    		for (int i = 0; i < stopwatchListener.size(); i++) {
    			WeakReference<StopwatchListener> stopwatchl = stopwatchListener.get(i);
    			if(stopwatchl!=null&&stopwatchl.get() != null)
    				stopwatchl.get().onNameChanged(newName);
    		}
    		if(dbId!=-1) {
    			Database.getInstance(service).renameSavedStopwatch(dbId, newName);
    		}
    	}
    	
    	public ArrayList<Long> getTimes() {
    		return times;
    	}


		public void updateButtons() {
			for (int i = 0; i < stopwatchListener.size(); i++) {
				WeakReference<StopwatchListener> stopwatchl = stopwatchListener.get(i);
				if(stopwatchl!=null&&stopwatchl.get() != null)
					stopwatchl.get().updateButtons();
    		}
			// Reposts the notification so its action buttons match the new state. Single mode
			// shows only the summary.
			if(service.showNotification && !singleNotification)
				nm.notify(id+502, buildNotification(service));
		}
    	
		
		/**
		 * Called from updateTimes about every 17 ms on the timer thread.
		 */
		public void updateTime() {
    		for (int i = 0; i < stopwatchListener.size(); i++) {
    			WeakReference<StopwatchListener> stopwatchl = stopwatchListener.get(i);
    			if(stopwatchl!=null&&stopwatchl.get() != null)
    				stopwatchl.get().updateTime(getElapsedTime(), this);
    		}
    	}
    	
		/**
		 * Pausing first writes the final total for a saved stopwatch. It is removed from the map
		 * before listeners hear onDelete, and service.onDelete runs last because it may stop the
		 * whole service.
		 */
		public void delete() {
			pause();
			service.stopwatches.remove(id);
			// pause() may have posted this stopwatch's notification again, and the reload in
			// onDelete only cancels those of stopwatches still listed.
			nm.cancel(id+502);
			service.onUpdate();
			for (int i = 0; i < stopwatchListener.size(); i++) {
				WeakReference<StopwatchListener> stopwatchl = stopwatchListener.get(i);
				if(stopwatchl!=null&&stopwatchl.get() != null)
					stopwatchl.get().onDelete();
    		}
			service.onDelete();
		}
		
		/**
		 * The cast makes remove take a position rather than a Long value. Each index applies to
		 * the list as left by earlier removals: with [a, b, c] and indexes [2, 0], c then a are
		 * removed, leaving [b].
		 */
		public void deleteLaps(ArrayList<Integer> array) {
			for (Integer i : array)
				times.remove((int)i);
			
			for (int i = 0; i < stopwatchListener.size(); i++) {
				WeakReference<StopwatchListener> stopwatchl = stopwatchListener.get(i);
				if(stopwatchl!=null&&stopwatchl.get() != null)
					stopwatchl.get().onDeleteLaps(array);
    		}
		}
		
		public void addStopwatchListener(StopwatchListener stopwatchListener) {
    		this.stopwatchListener.add(new WeakReference<StopwatchListener>(stopwatchListener));
    	}
		public void removeStopwatchListener(StopwatchListener stopwatchListener) {
			for (int i = 0; i < this.stopwatchListener.size(); i++) {
				WeakReference<StopwatchListener> s = this.stopwatchListener.get(i);
				if(s==null||s.get() == stopwatchListener)this.stopwatchListener.remove(s);
    		}
		}
		
		public String getNotificationText() {
			return TimeUtils.getFormattedTime(getElapsedTime(), false);
		}
		
		/**
		 * Stores the builder for later text updates. The content intent's request code is the slot
		 * id, so with FLAG_CANCEL_CURRENT one stopwatch's intent does not replace another's.
		 */
		public Notification buildNotification(Context c) {
			notificationBuilder = new Notification.Builder(c)
			        .setContentTitle(c.getString(R.string.stopwatch_n, sequentialId))
			        .setContentText(getNotificationText())
			        .setContentIntent(PendingIntent.getActivity(c, id, new Intent(c, ActivityStopWatch.class).putExtra("id", id), PendingIntent.FLAG_CANCEL_CURRENT))
			        .setSmallIcon(R.drawable.ic_stat_chrono)
			        .setOnlyAlertOnce(true)
			        .setOngoing(true);
			
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
		        notificationBuilder.setShowWhen(false);
			}
			
			Notification notification;
			
		
			// Action buttons exist only from API 16. Request codes keep each action apart for ids
			// 1 to 500: start uses 2 to 501, pause 503 to 1002, lap 1004 to 1503 and remove 1505
			// to 2004.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
				int resourceAction;
				int resourceActionString;
				
				int resourceAction2 = 0;
				int resourceActionString2 = 0;
				
				int resourceAction3 = 0;
				
				PendingIntent actionIntent = null;
				PendingIntent lapIntent = null;
				
				// Paused shows Start and Delete; running shows Pause and Lap.
				if(paused) {
					actionIntent = PendingIntent.getService(c, id+1, new Intent(c, StopwatchService.class).putExtra("action", "start").putExtra("id", id), PendingIntent.FLAG_CANCEL_CURRENT);
					resourceAction = R.drawable.ic_stat_play;
					resourceActionString = R.string.start;
					resourceAction2 = R.drawable.ic_stat_reset;
				}  else {
					actionIntent = PendingIntent.getService(c, id+502, new Intent(c, StopwatchService.class).putExtra("action", "pause").putExtra("id", id), PendingIntent.FLAG_CANCEL_CURRENT);
					lapIntent = PendingIntent.getService(c, id+1003, new Intent(c, StopwatchService.class).putExtra("action", "takeTime").putExtra("id", id), PendingIntent.FLAG_CANCEL_CURRENT);
					resourceAction = R.drawable.ic_stat_pause;
					resourceActionString = R.string.pause;
					resourceAction2 = R.drawable.ic_stat_lap;
					resourceActionString2 = R.string.lap;
				}
				notificationBuilder.addAction(resourceAction, c.getString(resourceActionString), actionIntent);
				
				if(lapIntent!=null) {
					notificationBuilder.addAction(resourceAction2, c.getString(resourceActionString2), lapIntent);
				}
				
				if(paused) {
					actionIntent = PendingIntent.getService(c, id+1504, new Intent(c, StopwatchService.class).putExtra("action", "remove").putExtra("id", id), PendingIntent.FLAG_CANCEL_CURRENT);
					resourceAction3 = R.drawable.ic_stat_close;
					resourceActionString = R.string.delete;
					
					notificationBuilder.addAction(resourceAction3, c.getString(resourceActionString), actionIntent);
				}
				
				notification = notificationBuilder.build();
			} else {
				notification = notificationBuilder.getNotification();
			}
			return notification;
		}
		
		/**
		 * Runs on the worker thread from save. A name already in the database is replaced with one
		 * that StringUtils.newName reports free, and the rename is pushed to listeners on the UI
		 * thread.
		 */
		public boolean saveCode(Activity a) {//true if it has been saved
			final Database db = Database.getInstance(a);
			if(db.savedStopwatchNameExists(name)) {
				name = StringUtils.newName(name, new StringUtils.OnNewName() {
					
					@Override
					public boolean accept(String name) {
						return !db.savedStopwatchNameExists(name);
					}
				}, false);
				a.runOnUiThread(new Runnable() {			
					@Override
					public void run() {
						Stopwatch.this.setName(Stopwatch.this.name);
					}
				});
			}
			dbId = db.saveStopwatch(this);
			return dbId != -1;
		}
		
		/**
		 * The worker thread keeps the database off the UI thread. Refreshing the options menu
		 * afterwards lets the activity show the new saved state.
		 */
		public void save(final Activity a) {
			final ProgressDialog p = new ProgressDialog(a);
			p.setIndeterminate(true);
			p.setCancelable(false);
			p.setMessage(a.getString(R.string.wait_please));
			p.show();
			new Thread() {
				public void run() {
					if(saveCode(a)) {
						showToast(a, R.string.stopwatch_saved_succefully, true);
					} else {
						showToast(a, R.string.error, false);
					}
					p.dismiss();
					a.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							a.invalidateOptionsMenu();
						}
					});
				}
			}.start();
		}
		
		public boolean isSaved() {
			return dbId != -1;
		}
		
		/**
		 * Deletes the row and marks the stopwatch unsaved; if removal throws, dbId keeps its value
		 * and no toast is shown.
		 */
		public void unSave(final Activity a) {
			final ProgressDialog p = new ProgressDialog(a);
			p.setIndeterminate(true);
			p.setCancelable(false);
			p.setMessage(a.getString(R.string.wait_please));
			p.show();
			new Thread() {
				
				
				public void run() {
					try {
						Database.getInstance(a).removeSavedStopwatch(dbId);
						dbId = -1;
						p.dismiss();
						showToast(a, R.string.stopwatch_unsaved_succefully, true);
					} catch (Exception e) {
					}
					a.invalidateOptionsMenu();
				}
			}.start();
			
		}
		
		/**
		 * Posts to the UI thread because save and unSave call it from worker threads.
		 */
		private void showToast(final Activity a, final int message, final boolean isShort) {
			a.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(a, message, isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
				}
			});
		}
		
		public static class RemainingTimeComparator implements Comparator<Stopwatch> {
			boolean ascending = false;
			public RemainingTimeComparator(boolean ascending) {
				this.ascending = ascending;
			}
			/**
			 * With ascending true the longer elapsed time comes first; with false the shorter
			 * does.
			 */
			public int compare(Stopwatch lhs, Stopwatch rhs) {
				return ascending ? Long.valueOf(rhs.getElapsedTime()).compareTo(Long.valueOf(lhs.getElapsedTime())) : Long.valueOf(lhs.getElapsedTime()).compareTo(Long.valueOf(rhs.getElapsedTime()));
			}
		}
		
		public static class AddingTimeComparator implements Comparator<Stopwatch> {
			boolean ascending = false;
			public AddingTimeComparator(boolean ascending){
				this.ascending = ascending;
			}
			
			/**
			 * With ascending true the higher sequentialId, the newer stopwatch, comes first.
			 */
			public int compare(Stopwatch lhs, Stopwatch rhs) {
				return ascending ? rhs.sequentialId - lhs.sequentialId : lhs.sequentialId - rhs.sequentialId;
			}
		}
    }
    
	/**
	 * Reloading first takes down the deleted stopwatch's notification and re-posts the rest. An
	 * empty service stops. With one stopwatch left, multiple mode is forced so it shows its own
	 * controls, and multipleForces records that the mode was forced.
	 */
	public void onDelete() {
		reloadNotifications();
		ArrayList<Stopwatch> s = getStopwatches();
    	if(s.isEmpty()) {//exit
    		killMe();
    	} else if(s.size() == 1) {//multiple
    		singleNotification = false;
    		multipleForces = true;
    		if(showNotification) {
    			hideNotification();
        		showNotification();
    		}
    	}
	}
	
	boolean multipleForces = false;
	/**
	 * A first stopwatch forces multiple mode. When a second arrives after that, the user's setting
	 * is read again. Example: with single mode preferred, stopwatch one shows its own
	 * notification, and adding stopwatch two switches back to the summary.
	 */
	public void onAdd() {
		ArrayList<Stopwatch> s = getStopwatches();
    	if(s.size() == 1) {//multiple
    		singleNotification = false;
    		multipleForces = true;
    		if(showNotification) {
    			hideNotification();
        		showNotification();
    		}
    	} else if(multipleForces) {
    		multipleForces = false;
    		loadSingleNotificationSettings();
    	}
	}

	public void killMe() {
		// Taken down before stopSelf so no foreground notification outlives the service.
		hideNotification();//for removing the ongoing one
    	stopSelf();
	}
	
	/**
	 * A linear scan of the running stopwatches. Passing -1 matches any unsaved stopwatch, since -1
	 * marks unsaved.
	 */
	public boolean isDbIdRunning(long dbId) {
		for (Stopwatch s : getStopwatches()) {
			if(s.dbId == dbId) 
				return true;
		}
		return false;
	}
	
	public Stopwatch getStopwatchFromDbIdRunning(long dbId) {
		for (Stopwatch s : getStopwatches()) {
			if(s.dbId == dbId) 
				return s;
		}
		return null;
	}
	
	/**
	 * Lets a screen ask to get the stopwatch created by a "load" command for a given row.
	 */
	public interface OnDbIdListener {
		public long getId();
		public void onDbId(Stopwatch s);
	}

	public Stopwatch getRunningSavedStopwatch(long dbId) {
		for (Stopwatch s : getStopwatches()) {
			if(s.dbId == dbId)
				return s;
		}
		return null;
	}
	
	OnDbIdListener onDbId;
	/**
	 * Only one request is held; a new call replaces any pending one.
	 */
	public void waitDbId(OnDbIdListener ondbid) {
		onDbId = ondbid;
	}
	
	/**
	 * Kept in singleNotificationBuilder so updateSingleNotification can change only the text
	 * later.
	 */
	private Notification buildSingleNotification() {
		String text = getSingleNotificationText();
		singleNotificationBuilder = new Notification.Builder(this)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(text)
        .setContentIntent(pendingIntent)
        
        .setSmallIcon(R.drawable.ic_stat_chrono)
        .setOnlyAlertOnce(true)
        .setOngoing(true);
        
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1)
        singleNotificationBuilder.setShowWhen(false);
        
        
        return isMoreThanICS ? new Notification.BigTextStyle(singleNotificationBuilder).bigText(text).build() : singleNotificationBuilder.getNotification();
	}
	
	private String getSingleNotificationText() {
		int[] rp = getRunningAndPaused();
		Resources r = getResources();
		// Joins the two counts with ", " only when both are nonzero; with no stopwatches the text
		// is empty.
		return (rp[0] > 0 ? r.getQuantityString(R.plurals.x_stopwatches_running, rp[0], rp[0]) : "")+(rp[0] > 0&&rp[1] > 0 ? ", ":"") + (rp[1] > 0 ? r.getQuantityString(R.plurals.x_stopwatches_paused, rp[1], rp[1]) : "");
	}
	
	public void updateSingleNotification() {
		// Nothing is posted until buildSingleNotification has run once.
		if(singleNotificationBuilder!=null) {
			String text = getSingleNotificationText();
			singleNotificationBuilder.setContentText(text);
			nm.notify(ONGOING_NOTIFICATION, buildFromNotificationBuilder(singleNotificationBuilder, text));
		}
	}
	
	/**
	 * Below API 16 it uses getNotification; otherwise it builds plain when bigText is null and
	 * with BigTextStyle when it is not.
	 */
	public static Notification buildFromNotificationBuilder(Notification.Builder builder, String bigText) {
		return isMoreThanICS ? bigText==null ? builder.build() : new Notification.BigTextStyle(builder).bigText(bigText).build() : builder.getNotification();
	}
	
	public void updateMultipleNotifications() {
		for (Stopwatch s : getStopwatches()) {
			s.updateNotification();
		}
	}
	
	/**
	 * If the service is already running, it binds to it to count stopwatches: fewer than two are
	 * added freely, and more need a premium check or the buy screen. With flags 0 the bind does
	 * not create the service; when the service is not running, the add goes straight through.
	 */
	public static void addStopwatch(final Context ctx) {
		if(GetServiceUtils.getServiceWorking(ctx, StopwatchService.class)) {
			ctx.bindService(new Intent(ctx, StopwatchService.class), new ServiceConnection() {
				public void onServiceDisconnected(ComponentName name) {}
				public void onServiceConnected(ComponentName name, IBinder service) {
					StopwatchService s = (StopwatchService) ((GetServiceUtils.GetServiceBinder) service).getService();
					if(s!=null) {
						if(s.getStopwatches().size()<2) {
							addStopwatchWithoutComplaining(ctx);
						} else {
							MyPremium.getInstance().isPremium(ctx, new OnPremiumReceiver() {
								@Override
								public void onReceive(boolean isPremium, PremiumType type) {
									if(isPremium) {
										addStopwatchWithoutComplaining(ctx);
									} else {
										MyPremium.getInstance().showBuyMeActivity(ctx);
									}
								}
							});
						}            		
					}
				}
			}, 0);
		} else {
			addStopwatchWithoutComplaining(ctx);
		}
	}
	
	/**
	 * Starts the service with "startNewTimer" and broadcasts "stopwatchAdded" for other listeners.
	 */
	private static void addStopwatchWithoutComplaining(Context ctx) {
		ctx.startService(new Intent(ctx, StopwatchService.class).putExtra("action", "startNewTimer"));
		ActionReceiver.sendActionIntent(ctx, "stopwatchAdded");
	}
	
}
