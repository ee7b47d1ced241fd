/*
 * Carries named actions, each with its own Bundle of extras, inside one broadcast limited to the
 * app's package, and delivers them to Actionable objects. The sendActionIntent overloads funnel
 * into the last one: string names are wrapped as Action objects and a single target class becomes
 * a one-element array. That overload packs the names under "actions", each extras Bundle under its
 * index inside "extras", and the target class names under "classes". A receiver made by
 * registerActionReceiver checks the class list, if any, against its Actionable's class and hands
 * the intent over as an ActionMap.
 */
package fema.time.intentutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class ActionReceiver extends BroadcastReceiver {

	// intent action
	public static final String ACTION_INTENT = "fema.time.intent.ACTION";

	/**
	 * Action names travel in the "actions" array, not as the intent action, which is always
	 * ACTION_INTENT.
	 */
	public static final String ACTION_ALARM_ADDED = "alarmAdded";
	public static final String ACTION_ALARM_REMOVED = "alarmRemoved";
	public static final String ACTION_ALARM_CHANGED = "alarmChanged";
	
	public static final String ACTION_CITY_ADDED = "cityAdded";
	public static final String ACTION_CITY_REMOVED = "cityRemoved";
	public static final String ACTION_CITY_UPDATE_ALL = "cityUpdateAll";
	
	public static final String ACTION_STOPWATCH_ADDED = "stopwatchAdded";
	public static final String ACTION_COUNTDOWN_SORT_ORDER_SETTING_CHANGED = "countdownSortOrderSettingChanged";
	public static final String ACTION_COUNTDOWN_SINGLE_NOTIFICATION_SETTING_CHANGED = "countdownSingleNotificationSettingChanged";
	public static final String ACTION_STOPWATCH_SORT_ORDER_SETTING_CHANGED = "stopwatchSortOrderSettingChanged";
	public static final String ACTION_STOPWATCH_SINGLE_NOTIFICATION_SETTING_CHANGED = "stopwatchSingleNotificationSettingChanged";
	
	public static final String ACTION_SERVICES_HIDE_NOTIFICATION = "servicesHideNotification";
	public static final String ACTION_SERVICES_SHOW_NOTIFICATION = "servicesShowNotification";
	
	/**
	 * When null, onReceive does nothing.
	 */
	Actionable actionable;

	public ActionReceiver(Actionable actionable) {
		super();
		this.actionable = actionable;
	}

	/**
	 * BroadcastReceiver extends
	 * When it receives a broadcast it lauch {@link Actionable#onAction(Context, ActionMap)}
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (actionable != null) {
			CharSequence[] classes = intent.getCharSequenceArrayExtra("classes");

			if (classes != null) {
				// Matching uses the fully qualified runtime class name, the same form the sender
				// writes with Class.getName, so a subclass of a targeted class does not match.
				CharSequence name = actionable.getClass().getName();

				for(CharSequence c:classes) {
					if (c.equals(name)) {
						actionable.onAction(context, new Actionable.ActionMap(intent));
						// Returning after the first match means duplicate class names still
						// deliver only once.
						return;
					}
				}
			} else {
				// No class list means every registered receiver delivers the intent.
				actionable.onAction(context, new Actionable.ActionMap(intent));
			}
		}
	}
	
	/**
	 * Send broadcast to each {@link Actionable#onAction(Context, ActionMap)}
	 * @param c
	 * @param actions
	 */
	public static void sendActionIntent(Context c,String... actions) {
		// The cast picks the Class[] overload with a null array, which sends no class list.
		sendActionIntent(c,(Class[])null,actions);
	}

	public static void sendActionIntent(Context c, Class singleClass, String... actions) {
		sendActionIntent(c,new Class[]{singleClass},actions);
	}

	public static void sendActionIntent(Context c, Class[] classes, String... actions) {
		Action[] actionObjects = new Action[actions.length];
		for (int i=0;i < actions.length;i++) {
			actionObjects[i] = new Action(actions[i]);
		}

		sendActionIntent(c, classes, actionObjects);
	}
	
	/**
	 * Send broadcast to each {@link Actionable#onAction(Context, ActionMap)}
	 * @param c
	 * @param actions
	 */
	public static void sendActionIntent(Context c,Action... actions) {
		sendActionIntent(c,(Class[])null,actions);
	}

	public static void sendActionIntent(Context c, Class singleClass, Action... actions) {
		sendActionIntent(c,new Class[]{singleClass},actions);
	}

	/**
	 * Send action intent
	 * @param c
	 * @param classes
	 * @param actions
	 */
	public static void sendActionIntent(Context c, Class[] classes, Action... actions) {
		Intent intent = new Intent(ACTION_INTENT);
		// Restricts delivery to receivers in this app's own package.
		intent.setPackage(c.getPackageName());
		String[] cls = null;

		if (classes != null) {
			cls = new String[classes.length];
			for (int i=0;i < cls.length;i ++) {
				cls[i] = classes[i].getName();
			}
		}

		String[] act = new String[actions.length];
		Bundle extras = new Bundle();
		for (int i=0;i < actions.length;i++) {
			act[i] = actions[i].name;
			// Extras are keyed by position, "0", "1" and so on, and ActionMap pairs them back to
			// the names by the same index.
			extras.putBundle(String.valueOf(i), actions[i].extra);
		}

		// With no target classes this stores a null array, which onReceive reads as no filter.
		intent.putExtra("classes", cls);
		intent.putExtra("actions", act);
		intent.putExtra("extras", extras);
		c.sendBroadcast(intent);
	}
	
	/**
	 * 
	 * @param c
	 * @param actionable the object that will received the broadcast
	 */
	public static ActionReceiver registerActionReceiver(Context c,Actionable actionable){
		ActionReceiver receiver = new ActionReceiver(actionable);
		
		// The returned receiver is the handle the caller needs to unregister it later.
		c.registerReceiver(receiver, new IntentFilter(ACTION_INTENT));
		return receiver;
	}

	/**
	 * Builder for one action: each put method adds to the extras Bundle and returns this, so calls
	 * can be chained.
	 */
	public static class Action {
		String name;
		Bundle extra = new Bundle();

		public Action(String name) {
			this.name = name;
		}

		public Action putLong(String key,long value) {
			extra.putLong(key, value);
			return this;
		}

		public Action putLongArray(String key,long[] value) {
			extra.putLongArray(key, value);
			return this;
		}

		public Action putString(String key,String value) {
			extra.putString(key,value);
			return this;
		}

		public Action putInt(String key,int value) {
			extra.putInt(key,value);
			return this;
		}

		public Action putBoolean(String key, boolean b) {
			extra.putBoolean(key, b);
			return this;
		}
	}

	public static class ActionSenderUtils {

	}
}
