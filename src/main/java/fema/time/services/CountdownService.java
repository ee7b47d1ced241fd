/*
 * Runs a set of countdown timers inside a started Android service and shows them either as one
 * summary foreground notification or as one notification per countdown. Commands arrive as intents
 * with an action extra, from notification buttons and the static addCountdown helper, and as
 * broadcast actions for showing, hiding and settings changes. Two Timers drive the service: a fast
 * one detects countdowns reaching zero, launches the ring activity and feeds the listener, and a
 * slower one refreshes notifications through the handler. Countdown objects hold a back-reference
 * to the service and call its listener, timers and notification methods directly when their state
 * changes. onCreate sets the shared pendingIntent and notification manager, so it must run before
 * any notification is built.
 */
package fema.time.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import fema.premium.OnPremiumReceiver;
import fema.premium.PremiumType;
import fema.time.ActivityCountdownRing;
import fema.time.MainActivity;
import fema.time.R;
import fema.time.intentutils.ActionReceiver;
import fema.time.intentutils.Actionable;
import fema.time.premium.MyPremium;
import fema.time.services.utils.GetServiceUtils;
import fema.time.services.utils.SuperService;
import fema.time.utils.SharedPreferencesUtils;
import fema.time.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class CountdownService extends SuperService implements Actionable {

   /**
    * Foreground id of the summary notification. Per-countdown notifications use id + 1, and since
    * ids start at 1 they are 2 or more and never collide with it.
    */
   private static final int ONGOING_NOTIFICATION = 1;
   static PendingIntent pendingIntent;
   /**
    * Static so Countdown's notify and cancel calls can reach it; set in onCreate.
    */
   private static NotificationManager myNotificationManager;
   /**
    * True on API 16 and up, where Notification.Builder.build and BigTextStyle exist; it stays
    * false until onCreate sets it.
    */
   private static boolean isMoreThanICS = false;
   Notification mNotification;
   ActionReceiver actionReceiver;
   Notification.Builder singleNotificationBuilder;
   /**
    * Countdown shown in the summary notification at its last build or update.
    */
   Countdown latestFirst;
   /**
    * True when all countdowns share the summary notification. It is loaded from the inverted
    * countdown_multiple_notifications preference, so it defaults to true, and it is overridden
    * while exactly one countdown exists.
    */
   boolean singleNotification;
   /**
    * Whether notifications should be visible now; reNotify and updateNotification read it before
    * posting anything.
    */
   boolean showNotification = false;
   Timer tickTimer;
   Timer notificationTimer;
   // The main thread's, where removals and hides run too.
   final Handler handler = new Handler();
   /**
    * Counter for Countdown.sequentialId; it rises with every countdown created and is never
    * reused, unlike the ids from nextId.
    */
   int ids = 1;
   /**
    * Set when onAdd or onDelete forced per-countdown mode because exactly one countdown exists, so
    * the next add restores the user's setting.
    */
   boolean multipleForces = false;
   /**
    * Keyed by Countdown.id. It is concurrent because the tick timer thread iterates it while the
    * main thread adds and removes entries.
    */
   ConcurrentHashMap<Integer, Countdown> countdowns = new ConcurrentHashMap<Integer, Countdown>();
   boolean notificationShow = false;
   /**
    * Set by cancelTimers; scheduleTimer builds new timers only while it is true.
    */
   boolean timersCanceled = true;
   private OnCountdownActionListener countdownActionListener;

   @Override
   public void onCreate() {
      super.onCreate();
      // This static intent is shared by every notification built here, so onCreate must run before
      // any notification is built. CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity
      // instead of stacking a new one. Request code 4 keeps it apart from the stopwatch service's 0
      // and the clock widget's 1 to 3, all to MainActivity.
      pendingIntent = PendingIntent.getActivity(this, 4, new Intent(this, MainActivity.class).putExtra("tabToOpen", 3).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_CANCEL_CURRENT);
      myNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      actionReceiver = ActionReceiver.registerActionReceiver(this, this);
      isMoreThanICS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
      loadSingleNotificationSettings();
   }

   /**
    * Hides under the mode currently in force before reading the preference, because
    * hideNotification cancels per-countdown notifications only when singleNotification is false.
    * It then reshows under the new mode if notifications were visible.
    */
   public void loadSingleNotificationSettings() {
      boolean show = showNotification;
      hideNotification();
      singleNotification = !new SharedPreferencesUtils(this).getBoolean("countdown_multiple_notifications", false, true);
      if (show) {
         showNotification();
      }
   }

   /**
    * Returns the lowest positive id not in use, or -1 when 1 to 500 are all taken. Example: ids
    * {1, 2, 4} sort to [1, 2, 4]; next matches 1 and 2, then 3 differs from 4, so 3 is returned.
    * With ids 1 to 500 the loop ends at next = 501, which becomes -1. Keeping ids at 500 or below
    * keeps the PendingIntent request codes id, id + 500, id + 1000 and id + 1500 in separate
    * ranges.
    */
   public int nextId() {
      if (!countdowns.isEmpty()) {
         Set<Integer> set = getCountdownIds();
         Integer[] list = new Integer[set.size()];
         set.toArray(list);
         Arrays.sort(list);
         int next = 1;
         for ( Integer i : list ) {
            if (i.compareTo(next) != 0) {
               return next;
            }
            next++;
         }
         if (next > 500){
            next = -1;
         }
         return next;
      } else {
         return 1;
      }
   }

   /**
    * Runs after a countdown is put in the map. With exactly one countdown, per-countdown mode is
    * forced and visible notifications are rebuilt in it; when the second one arrives, the forced
    * mode is dropped and the preference is reloaded.
    */
   private void onAdd() {
      ArrayList<Countdown> c = getCountdowns();
      if (c.size() == 1) {
         singleNotification = false;
         multipleForces = true;
         if (showNotification) {
            hideNotification();
            showNotification();
         }
      } else if (multipleForces) {
         multipleForces = false;
         loadSingleNotificationSettings();
      }
   }

   /**
    * remove() has cancelled the removed countdown's own notification; the rest are rebuilt first.
    * With none left the service stops itself; with one left the per-countdown mode is forced as in
    * onAdd.
    */
   public void onDelete() {
      reloadNotifications();
      ArrayList<Countdown> c = getCountdowns();
      if (c.isEmpty()) {
         killMe();
      } else if (c.size() == 1) {
         singleNotification = false;
         multipleForces = true;
         if (showNotification) {
            hideNotification();
            showNotification();
         }
      }
   }

   /**
    * Removes the notification and ends the service; onDelete calls it when the last countdown is
    * gone.
    */
   public void killMe() {
      hideNotification();
      stopSelf();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         String action = intent.getStringExtra("action");
         if (action != null) {
            Countdown c = countdowns.get(intent.getIntExtra("id", -1));
            if (action.equals("start")) {
               SharedPreferencesUtils sp = new SharedPreferencesUtils(this);
               // Missing ring and vibrate extras fall back to the countdown_ring and
               // countdown_vibrate preferences, both defaulting to true. A missing timeDelta gives
               // -1, which makes a countdown already past zero.
               start(intent.getLongExtra("timeDelta", -1), intent.getStringExtra("name"), intent.getBooleanExtra("ring", sp.getBoolean("countdown_ring", true, true)), intent.getBooleanExtra("vibrate", sp.getBoolean("countdown_vibrate", true, true)));
            } else if (c != null) {
               if (action.equals("resume")) {
                  c.resume();
               } else if (action.equals("pause")) {
                  c.pause();
               } else if (action.equals("remove")) {
                  c.remove();
               } else if (action.equals("addMinute")) {
                  c.addMinute();
               } else if (action.equals("reset")) {
                  c.reset();
               }
            } else {
               stopForeground(true);
               for ( Countdown ct : getCountdowns() ){
                  myNotificationManager.cancel(ct.id + 1);
               }
               stopSelf();
            }
         } else {
            stopSelf();
         }
      }
      return START_NOT_STICKY;
   }

   /**
    * Does nothing when nextId returns -1, so at most 500 countdowns exist. Example: timeDelta
    * 90000 at wall time T gives targetTime T + 90000 and totalTime 90000, running at once. onAdd
    * runs after the put, so its mode switch sees the new count.
    */
   public void start(long timeDelta, String name, boolean ring, boolean vibrate) {
      int next = nextId();
      if (next != -1) {
         Countdown c = new Countdown(next, this, ring, vibrate);
         c.setName(name);
         c.targetTime = System.currentTimeMillis() + timeDelta;
         c.totalTime = timeDelta;
         c.paused = false;
         if (countdownActionListener != null) {
            countdownActionListener.onModify(getCountdowns());
         }
         scheduleTimer();
         countdowns.put(c.id, c);
         onAdd();
         // Posts its own notification (per-countdown mode), whose builder the updates reuse.
         c.reNotify();
         if (countdownActionListener != null) {
            countdownActionListener.onModify(getCountdowns());
         }
      }
   }

   /**
    * Returns a new sorted list, so callers may hold it while the map changes. Preference values 0
    * and 1 of countdown_sort_order_values sort by signed remaining time, with value 1 reversing
    * the order so the most time left comes first. Other values sort by creation order, with value
    * 3 putting the newest first.
    */
   public ArrayList<Countdown> getCountdowns() {
      ArrayList<Countdown> cont = new ArrayList<Countdown>();
      for ( Integer id : countdowns.keySet() ) {
         cont.add(countdowns.get(id));
      }
      String[] vals = getResources().getStringArray(R.array.countdown_sort_order_values);
      String pref = new SharedPreferencesUtils(this).getString("countdown_sort_order", getString(R.string.countdown_sort_order_values_default), true);
      if (pref.equals(vals[0]) || pref.equals(vals[1])) {
         Collections.sort(cont, new Countdown.RemainingTimeComparator(false, pref.equals(vals[1])));
      } else {
         Collections.sort(cont, new Countdown.AddingTimeComparator(pref.equals(vals[3])));
      }
      return cont;
   }

   /**
    * Collects running countdowns past zero, ordered by distance from zero with the smallest first,
    * so the most recently finished comes first.
    */
   public ArrayList<Countdown> getPastRunningCountdowns() {
      ArrayList<Countdown> cont = new ArrayList<Countdown>();
      for ( Integer id : countdowns.keySet() ) {
         Countdown c = countdowns.get(id);
         if (c.getRemainingTime() < 0 && c.isRunning()) {
            cont.add(c);
         }
      }
      Collections.sort(cont, new Countdown.RemainingTimeComparator(true));
      return cont;
   }

   /**
    * Picks the countdown for the summary notification from four groups tried in this order:
    * running with time left, paused with time left, running past zero, paused past zero. Zero
    * remaining counts as time left, and within a group the smallest distance to zero wins.
    * Example: running A at 30 s, paused B at 5 s and running C at -10 s give A. Returns null when
    * there are no countdowns.
    */
   public Countdown getFirstFinishCountdown() {
      ArrayList<Countdown> paused = new ArrayList<Countdown>();
      ArrayList<Countdown> going = new ArrayList<Countdown>();
      ArrayList<Countdown> paused_neg = new ArrayList<Countdown>();
      ArrayList<Countdown> going_neg = new ArrayList<Countdown>();
      for ( Countdown c : getCountdowns() ) {
         boolean neg;
         if (c.getRemainingTime() < 0) {
            neg = true;
         } else {
            neg = false;
         }
         if (c.paused) {
            if (neg) {
               paused_neg.add(c);
            } else {
               paused.add(c);
            }
         } else {
            if (neg) {
               going_neg.add(c);
            } else {
               going.add(c);
            }
         }
      }
      Collections.sort(going, new Countdown.RemainingTimeComparator(true));
      Collections.sort(paused, new Countdown.RemainingTimeComparator(true));
      Collections.sort(going_neg, new Countdown.RemainingTimeComparator(true));
      Collections.sort(paused_neg, new Countdown.RemainingTimeComparator(true));
      return going.isEmpty() ? paused.isEmpty() ? going_neg.isEmpty() ? paused_neg.isEmpty() ? null : paused_neg.get(0) : going_neg.get(0) : paused.get(0) : going.get(0);
   }

   /**
    * Counts countdowns with more than 0 ms left, paused ones included, for the summary text.
    */
   public int getUnfinishedCountdowns() {
      int i = 0;
      for ( Countdown c : getCountdowns() ) {
         if (c.getRemainingTime() > 0) {
            i++;
         }
      }
      return i;
   }

   /**
    * Keeps the builder in singleNotificationBuilder so updateSingleNotification can rewrite only
    * the title and text on each refresh. The text, the leader's formatted time followed by the
    * unfinished count, also serves as big text for the expanded view.
    */
   private Notification buildSingleNotification() {
      Countdown c = getFirstFinishCountdown();
      latestFirst = c;
      int unfinished = getUnfinishedCountdowns();
      String text = TimeUtils.getFormattedTime(c.getRemainingTime(), false) + " - "
            + getResources().getQuantityString(R.plurals.remaining_n, unfinished, unfinished);
      singleNotificationBuilder = new Notification.Builder(this).setContentTitle(getString(c.paused ? R.string.countdown_paused : R.string.countdown_running, c.name))
            .setContentText(text).setContentIntent(pendingIntent).setSmallIcon(R.drawable.ic_stat_chrono).setOnlyAlertOnce(true).setOngoing(true);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
         singleNotificationBuilder.setShowWhen(false);
      }
      return buildFromNotificationBuilder(singleNotificationBuilder, text);
   }

   /**
    * Recomputes the leading countdown on every refresh, so the summary switches when another
    * countdown becomes nearest to finishing or when the leader is paused.
    */
   public void updateSingleNotification() {
      if (singleNotificationBuilder != null) {
         Countdown c = getFirstFinishCountdown();
         latestFirst = c;
         int unfinished = getUnfinishedCountdowns();
         Notification.Builder builder = singleNotificationBuilder.setContentTitle(getString(c.paused ? R.string.countdown_paused : R.string.countdown_running, c.name));
         String text = TimeUtils.getFormattedTime(c.getRemainingTime(), false) + " - "
               + getResources().getQuantityString(R.plurals.remaining_n, unfinished, unfinished);
         builder.setContentText(text);
         // Under ONGOING_NOTIFICATION this replaces the foreground notification in place. It runs
         // only after buildSingleNotification has created the builder.
         myNotificationManager.notify(ONGOING_NOTIFICATION, buildFromNotificationBuilder(singleNotificationBuilder, text));
      }
   }

   /**
    * Each countdown reuses the builder kept by its last buildNotification, so its action buttons
    * stay as they were built; reNotify rebuilds them after a state change.
    */
   public void updateMultipleNotifications() {
      for ( Countdown c : getCountdowns() ) {
         c.updateNotification();
      }
   }

   /**
    * Sends the current list at once so a new listener starts in sync; passing null detaches the
    * listener.
    */
   public void setOnCountdownActionListener(OnCountdownActionListener countdownActionListener) {
      this.countdownActionListener = countdownActionListener;
      if (countdownActionListener != null) {
         countdownActionListener.onModify(getCountdowns());
      }
   }

   @Override
   public void onAction(Context context, ActionMap actions) {
      if (actions.hasAction("servicesShowNotification")) {
         showNotification();
      }
      if (actions.hasAction("servicesHideNotification")) {
         hideNotification();
      }
      if (actions.hasAction("countdownSingleNotificationSettingChanged")) {
         loadSingleNotificationSettings();
      }
      if (actions.hasAction("countdownSortOrderSettingChanged") && countdownActionListener != null) {
         countdownActionListener.onModify(getCountdowns());
      }
   }

   /**
    * Runs on the tick timer thread as well as from pause and resume, so listener onUpdate calls
    * can arrive on that thread.
    */
   private void updateTime() {
      for ( Countdown c : getCountdowns() ) {
         if (c.isRunning()) {
            if (countdownActionListener != null) {
               countdownActionListener.onUpdate(c.id, c);
            }
         }
      }

   }

   /**
    * Returns the map's live key view, not a copy; nextId copies it into an array before sorting.
    */
   public Set<Integer> getCountdownIds() {
      return countdowns.keySet();
   }

   public void scheduleTimer() {
      if (timersCanceled) {
         // Any existing timers are cancelled first, so a fresh pair replaces the previous pair
         // instead of running alongside it. tickTimer ticks every 16 ms for finish checks and
         // listener updates; notificationTimer refreshes notifications every 500 ms on the main
         // thread, so a refresh never posts a countdown that was removed, or notifications that
         // were hidden.
         cancelTimers(true);
         tickTimer = new Timer();
         tickTimer.schedule(new TimerTask() {
            @Override
            public void run() {
               try {
                  // Zero is handled once per countdown: notificated stops repeats until reset or
                  // addMinute clears it. The countdown's notification is reposted so its first
                  // button reads stop, and the ring activity is launched. NEW_TASK is needed
                  // because the start comes from the application context, not from an activity.
                  for ( Countdown c : getCountdowns() ) {
                     if (!c.notificated) {
                        if (c.getRemainingTime() <= 0) {
                           c.notificated = true;
                           c.reNotify();
                           Intent dialogIntent = new Intent(getBaseContext(), ActivityCountdownRing.class);
                           dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                           getApplication().startActivity(dialogIntent);
                        }
                     }
                  }
                  // Listener updates run on every tick, whether or not anything finished.
                  updateTime();
               } catch (Exception e) {
               }
            }
         }, 0, 16);
         notificationTimer = new Timer();
         notificationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
               handler.post(new Runnable() {
                  @Override
                  public void run() {
                     try {
                        updateNotification();
                     } catch (Exception e) {
                     }
                  }
               });
            }
         }, 500, 500);
      }
   }

   /**
    * Dispatches a refresh for the current mode; nothing is posted while notifications are hidden.
    */
   public void updateNotification() {
      if (showNotification) {
         if (singleNotification) {
            updateSingleNotification();
         } else {
            updateMultipleNotifications();
         }
      }
   }

   /**
    * In per-countdown mode the first countdown in sort order carries the foreground notification
    * under its own id + 1, and the rest are posted as plain notifications. With no countdowns
    * nothing is posted, though the flag stays set.
    */
   public void showNotification() {
      showNotification = true;
      if (singleNotification) {
         startForeground(ONGOING_NOTIFICATION, buildSingleNotification());
      } else {
         ArrayList<Countdown> c = getCountdowns();
         if (!c.isEmpty()) {
            startForeground(c.get(0).id + 1, c.get(0).buildNotification(this));
            for ( int i = 1; i < c.size(); i++ ) {
               myNotificationManager.notify(c.get(i).id + 1, c.get(i).buildNotification(this));
            }
         }
      }
   }

   /**
    * stopForeground(true) removes whichever notification is in the foreground; in per-countdown
    * mode the others are then cancelled by their id + 1.
    */
   public void hideNotification() {
      showNotification = false;
      stopForeground(true);
      if (!singleNotification) {
         for ( Countdown c : getCountdowns() ) {
            myNotificationManager.cancel(c.id + 1);
         }
      }
   }

   /**
    * The id must be present in the map.
    */
   public boolean isRunning(int id) {
      return countdowns.get(id).isRunning();
   }

   /**
    * True if any countdown is not paused, including running ones past zero, so the timers keep
    * going while an overdue countdown counts on.
    */
   public boolean isSomeoneMoving() {
      for ( Countdown c : getCountdowns() ) {
         if (!c.paused) {
            return true;
         }
      }
      return false;
   }

   /**
    * Without force, the timers stop only when nothing is running, as after the last pause or
    * removal. Timer.cancel drops future runs, and purge clears the cancelled tasks from the queue.
    */
   public void cancelTimers(boolean force) {
      if (force || !isSomeoneMoving()) {
         if (tickTimer != null) {
            tickTimer.cancel();
            tickTimer.purge();
         }
         if (notificationTimer != null) {
            notificationTimer.cancel();
            notificationTimer.purge();
         }
         timersCanceled = true;
      }
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      cancelTimers(true);
      unregisterReceiver(actionReceiver);
   }

   /**
    * On API 16 and up, a non-null bigText wraps the builder in BigTextStyle for the expanded view;
    * below that getNotification is used and bigText is ignored. It depends on isMoreThanICS having
    * been set in onCreate.
    */
   public static Notification buildFromNotificationBuilder(Notification.Builder builder, String bigText) {
      return isMoreThanICS ? (bigText == null ? builder.build() : new Notification.BigTextStyle(builder).bigText(bigText).build()) : builder.getNotification();
   }

   /**
    * Rebuilds every notification in the current mode if they were visible; hideNotification clears
    * the flag, so its value is saved first.
    */
   public void reloadNotifications() {
      boolean show = showNotification;
      hideNotification();
      if (show) {
         showNotification();
      }
   }

   /**
    * Adds directly when the service is not running. When it is, the helper binds with flags 0,
    * which does not create the service, and counts the existing countdowns: with fewer than 2 the
    * add goes ahead, and otherwise the premium check decides. Example: with 2 countdowns a third
    * needs premium; without it the buy screen is shown and the listener gets false. The listener
    * gets true once the start intent is sent, before the service has handled it.
    */
   public static void addCountdown(final Context ctx, final String countdownName, final long time, final boolean sound,
         final boolean vibrate, final OnCountdownAddListener list) {
      final Runnable run = new Runnable() {
         @Override
         public void run() {
            addCountdownWithoutComplaining(ctx, countdownName, time, sound, vibrate);
            if (list != null) {
               list.onEvent(true);
            }
         }
      };
      if (GetServiceUtils.getServiceWorking(ctx, CountdownService.class)) {
         ctx.bindService(new Intent(ctx, CountdownService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
               // The binder exposes the running instance so its countdown count can be read in
               // process.
               GetServiceUtils.GetServiceBinder in = (GetServiceUtils.GetServiceBinder) service;
               CountdownService s = (CountdownService) in.getService();
               if (s != null) {
                  if (s.getCountdowns().size() < 2) {
                     run.run();
                  } else {
                     MyPremium.getInstance().isPremium(ctx, new OnPremiumReceiver() {
                        @Override
                        public void onReceive(boolean isPremium, PremiumType type) {
                           if (isPremium) {
                              run.run();
                           } else {
                              MyPremium.getInstance().showBuyMeActivity(ctx);
                              if (list != null) {
                                 list.onEvent(false);
                              }
                           }
                        }
                     });
                  }
               }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
         }, 0);
      } else {
         run.run();
      }
   }

   /**
    * The extra keys match the ones read by the start branch of onStartCommand.
    */
   private static void addCountdownWithoutComplaining(Context ctx, String countdownName, long time, boolean sound, boolean vibrate) {
      ctx.startService(new Intent(ctx, CountdownService.class).putExtra("action", "start").putExtra("vibrate", vibrate).putExtra("ring", sound)
            .putExtra("timeDelta", time).putExtra("name", countdownName));
   }

   public interface OnCountdownAddListener {

      public void onEvent(boolean success);

   }

   // Notified when the set of countdowns changes and on every timer tick of a running countdown.
   public interface OnCountdownActionListener {

      public void onModify(ArrayList<Countdown> countdowns);

      public void onUpdate(int id, Countdown c);

   }

   /**
    * Time is held in one of two forms: targetTime, a wall-clock deadline, while running, and
    * pausedDelta, the milliseconds left, while paused; pause and resume convert between them.
    * totalTime is the starting length plus any added minutes, and reset returns to it.
    */
   public static class Countdown {

      public long targetTime;
      public long totalTime;
      public long pausedDelta = 0;
      public boolean paused = false;
      /**
       * Set once the tick timer has handled reaching zero; cleared when time is added back or on
       * reset.
       */
      public boolean notificated = false;
      public Notification notification;
      /**
       * Slot from nextId, 1 to 500, reused after removal. It keys the map, the notification id + 1
       * and the PendingIntent request codes.
       */
      public int id;
      /**
       * Taken from service.ids at construction and unique for the service's life; it orders
       * countdowns by adding time and numbers the default name.
       */
      public int sequentialId;
      public String name;
      /**
       * Builder from the last buildNotification, reused by updateNotification.
       */
      Notification.Builder builder;
      Notification.Builder notificationBuilder;
      private CountdownService service;
      private boolean ring;
      private boolean vibrate;

      public Countdown(int id, CountdownService service, boolean ring, boolean vibrate) {
         this.id = id;
         this.service = service;
         sequentialId = service.ids++;
         this.setRing(ring);
         this.setVibrate(vibrate);
      }

      public boolean isRing() {
         return ring;
      }

      public void setRing(boolean ring) {
         this.ring = ring;
      }

      public boolean isVibrate() {
         return vibrate;
      }

      public void setVibrate(boolean vibrate) {
         this.vibrate = vibrate;
      }

      /**
       * Negative once a running countdown passes its deadline. Example: targetTime T + 90000 read
       * at T + 100000 gives -10000.
       */
      public long getRemainingTime() {
         return paused ? pausedDelta : targetTime - System.currentTimeMillis();
      }

      /**
       * Shifts both values by 60000 ms. Only a running countdown's remaining time changes, because
       * a paused one reads pausedDelta. Example: at -20000 it becomes 40000, so notificated is
       * cleared and zero is handled again; at -70000 it becomes -10000 and stays handled.
       */
      public void addMinute() {
         totalTime += 60000;
         targetTime += 60000;
         if (getRemainingTime() > 0) {
            notificated = false;
         }
         service.updateNotification();
      }

      /**
       * A null or blank name becomes the countdown_n string numbered with sequentialId, which the
       * constructor has already set.
       */
      public void setName(String name) {
         if (name != null && !name.trim().isEmpty()) {
            this.name = name;
         } else {
            this.name = service.getString(R.string.countdown_n, sequentialId);
         }
      }

      /**
       * The map entry goes first so cancelTimers and the listener see the list without it;
       * onDelete then rebuilds the notifications or stops the service.
       */
      public void remove() {
         service.countdowns.remove(id);
         // Its own notification goes too, so its buttons cannot act on a countdown that is gone.
         myNotificationManager.cancel(id + 1);
         service.cancelTimers(false);
         if (service.countdownActionListener != null) {
            service.countdownActionListener.onModify(service.getCountdowns());
         }
         service.onDelete();
      }

      /**
       * buildNotification offers this only for paused countdowns past zero. Restoring pausedDelta
       * to totalTime clears the finish, and the rebuilt notification then offers start because
       * pausedDelta equals totalTime.
       */
      public void reset() {
         notificated = false;
         pausedDelta = totalTime;
         reNotify();
         if (service.countdownActionListener != null) {
            service.countdownActionListener.onModify(service.getCountdowns());
         }
      }

      /**
       * Turns the remaining time back into a deadline: paused at 40000 at time T gives targetTime
       * T + 40000. The timers are rescheduled because this countdown now runs.
       */
      public void resume() {
         if (paused) {
            targetTime = System.currentTimeMillis() + pausedDelta;
            paused = false;
            service.scheduleTimer();
            reNotify();
            service.updateTime();
            if (service.countdownActionListener != null) {
               service.countdownActionListener.onModify(service.getCountdowns());
            }
         }
      }

      /**
       * Freezes the remaining time, which is negative if the countdown is paused after zero. The
       * timers stop only when this was the last running countdown.
       */
      public void pause() {
         if (!paused) {
            pausedDelta = targetTime - System.currentTimeMillis();
            paused = true;
            service.cancelTimers(false);
            reNotify();
            service.updateTime();
            if (service.countdownActionListener != null) {
               service.countdownActionListener.onModify(service.getCountdowns());
            }
         }
      }

      public boolean isRunning() {
         return !paused;
      }

      @Override
      public boolean equals(Object o) {
         // Equality rests on id alone, since ids are unique within the map.
         return o instanceof Countdown && id == ((Countdown) o).id;
      }

      /**
       * Posts a freshly built notification under id + 1 only while notifications are shown, and
       * only in per-countdown mode or when this is the only countdown.
       */
      public void reNotify() {
         if (service.showNotification) {
            if (!service.singleNotification || service.countdowns.size() == 1) {
               myNotificationManager.notify(id + 1, buildNotification(service));
            }
         }
      }

      /**
       * Absolute remaining time, so 5000 ms before zero and 5000 ms after it count the same.
       */
      public long distanceToZero() {
         long time = getRemainingTime();
         if (time < 0) {
            time = time * -1;
         }
         return time;
      }

      @SuppressWarnings("deprecation")
      public Notification buildNotification(Context c) {
         Notification n = null;
         builder = new Notification.Builder(c).setContentTitle(c.getString(paused ? R.string.countdown_paused : R.string.countdown_running, name)).setContentText(getNotificationText())
               .setContentIntent(pendingIntent).setSmallIcon(R.drawable.ic_stat_chrono).setOnlyAlertOnce(true).setOngoing(true);
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setShowWhen(false);
         }
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int firstTitle;
            int secondTitle;
            int firstIcon;
            int secondIcon;
            PendingIntent firstIntent, secondIntent;
            // Paused: the first button is start when pausedDelta equals totalTime, resume while
            // time is left, or reset once past zero, and the second deletes. Running: the first
            // button pauses and is labelled stop once past zero, and the second adds a minute.
            if (paused) {
               Intent intent = new Intent(c, CountdownService.class).putExtra("id", id);
               firstIcon = R.drawable.ic_stat_play;
               if (pausedDelta == totalTime) {
                  firstTitle = R.string.start;
                  intent.putExtra("action", "resume");
               } else {
                  if (getRemainingTime() > 0) {
                     firstTitle = R.string.resume;
                     intent.putExtra("action", "resume");
                  } else {
                     firstTitle = R.string.reset;
                     firstIcon = R.drawable.ic_stat_reset;
                     intent.putExtra("action", "reset");
                  }
               }
               firstIntent = PendingIntent.getService(c, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
               secondIcon = R.drawable.ic_stat_close;
               secondTitle = R.string.delete;
               secondIntent = PendingIntent.getService(c, id + 500, new Intent(c, CountdownService.class).putExtra("action", "remove").putExtra("id", id),
                     PendingIntent.FLAG_CANCEL_CURRENT);
            } else {
               firstIcon = R.drawable.ic_stat_pause;
               if (getRemainingTime() < 0) {
                  firstTitle = R.string.stop;
               } else {
                  firstTitle = R.string.pause;
               }
               firstIntent = PendingIntent.getService(c, id + 1000, new Intent(c, CountdownService.class).putExtra("id", id).putExtra("action", "pause"),
                     PendingIntent.FLAG_CANCEL_CURRENT);
               secondIcon = R.drawable.ic_action_add;
               secondTitle = R.string.add_a_minute;
               secondIntent = PendingIntent.getService(c, id + 1500, new Intent(c, CountdownService.class).putExtra("id", id).putExtra("action", "addMinute"),
                     PendingIntent.FLAG_CANCEL_CURRENT);
            }
            builder.addAction(firstIcon, c.getString(firstTitle), firstIntent);
            builder.addAction(secondIcon, c.getString(secondTitle), secondIntent);
            n = builder.build();
         } else {
            // Below API 16 there are no action buttons.
            n = builder.getNotification();
         }
         return n;
      }

      public String getNotificationText() {
         return TimeUtils.getFormattedTime(getRemainingTime(), false);
      }

      private void updateNotification() {
         // Changes only the text; bigText is null, so no expanded style is added.
         builder.setContentText(getNotificationText());
         myNotificationManager.notify(id + 1, buildFromNotificationBuilder(builder, null));
      }

      /**
       * Orders by sequentialId, earliest added first, or newest first when the flag is set.
       * Example: ids 3 and 7 give 3 - 7 = -4 without the flag, which places 3 first.
       */
      public static class AddingTimeComparator implements Comparator<Countdown> {

         boolean ascending;

         public AddingTimeComparator(boolean ascending) {
            this.ascending = ascending;
         }

         @Override
         public int compare(Countdown lhs, Countdown rhs) {
            return ascending ? rhs.sequentialId - lhs.sequentialId : lhs.sequentialId - rhs.sequentialId;
         }
      }

      /**
       * Compares signed remaining time, or distance from zero when useDistance is set. The
       * ascending flag swaps the operands, so true puts larger values first, while both
       * constructors without that flag give natural order, smallest first.
       */
      public static class RemainingTimeComparator implements Comparator<Countdown> {

         boolean useDistance;
         boolean ascending;

         public RemainingTimeComparator(boolean useDistance, boolean ascending) {
            this.useDistance = useDistance;
            this.ascending = ascending;
         }

         public RemainingTimeComparator(boolean useDistance) {
            this(useDistance, false);
         }

         public RemainingTimeComparator() {
            this(false, false);
         }

         @SuppressWarnings("deprecation")
         @Override
         public int compare(Countdown lhs, Countdown rhs) {
            return useDistance ? (ascending ? new Long(rhs.distanceToZero()).compareTo(new Long(lhs.distanceToZero()))
                  : new Long(lhs.distanceToZero()).compareTo(new Long(rhs.distanceToZero()))) : (ascending ? new Long(rhs.getRemainingTime()).compareTo(
                  new Long(lhs.getRemainingTime())) : new Long(lhs.getRemainingTime()).compareTo(new Long(rhs.getRemainingTime())));
         }
      }
   }

}
