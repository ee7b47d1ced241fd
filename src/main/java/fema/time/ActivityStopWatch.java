/*
 * Shows one stopwatch, either live from StopwatchService or read-only from a saved database
 * record. The main stopwatch fragment is shown with a laps fragment and a stats fragment, which
 * are paged in a ViewPager or placed in their own containers, depending on which views the layout
 * has. onCreate picks the source from the "id" and "dbId" extras. The live path fills the
 * fragments and attaches a listener once the bound service answers; the saved path fills them at
 * once. fromDb stays null until the source is known and decides which menu is inflated. Restoring
 * a saved stopwatch starts the service, closes this screen and reopens it for the running copy.
 */
package fema.time;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import fema.time.database.Database;
import fema.time.intentutils.ActionReceiver;
import fema.time.services.StopwatchService;
import fema.time.services.utils.GetServiceClass;
import fema.time.services.utils.GetServiceUtils;
import fema.time.services.utils.SuperServiceConnection;

import java.util.ArrayList;

public class ActivityStopWatch extends FragmentActivity {
    FragmentStopwatch stopwatch;
    FragmentStopWatchLaps laps;
    FragmentLapStats stats;
    StopwatchService.Stopwatch st;
    /**
     * Null means the source is not yet known, so onCreateOptionsMenu adds no items; true means a
     * saved record, false a live stopwatch.
     */
    Boolean fromDb = null;
    /**
     * -1 means no saved record was passed in the intent.
     */
    long dbId = -1;
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        MetricsUtils.init(this);
        setTitle(R.string.stopwatch);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        int id = getIntent().getIntExtra("id",-1);
        // A live id counts only while the service is running; otherwise the id is ignored and only
        // the saved record can be shown.
        boolean notRunningId = id == -1 || !stopwatchWorking();
        dbId = getIntent().getLongExtra("dbId", -1);

        // With neither a running stopwatch nor a saved record there is nothing to show, so the
        // activity closes before any layout is set.
        if (notRunningId && dbId == -1) {
            finish();
        } else {
            setContentView(R.layout.stopwatch_activity);
            stopwatch = new FragmentStopwatch();
            laps = new FragmentStopWatchLaps();
            stats = new FragmentLapStats();
            getSupportFragmentManager().beginTransaction().replace(R.id.stopwatch,stopwatch).commit();
            // Live path: the stopwatch comes from the bound service in a callback, so fromDb is
            // only set once the service answers, and the menu is asked for again then.
            if (!notRunningId) {
                getService(new GetServiceClass<StopwatchService>() {
                    @Override
                    public void onGottenService(StopwatchService service) {
                        // If the service no longer has this id, the screen closes instead of
                        // showing empty fragments.
                        st = service.getStopwatch(id);
                        if (st != null) {
                            st.addStopwatchListener(listener);
                            stopwatch.setStopwatch(st);
                            laps.setStopwatch(st);
                            stats.setStopwatch(st);
                            fromDb = false;
                            invalidateOptionsMenu();
                        } else finish();
                    }
                });
            } else {
                // Hiding the buttons and disabling lap selection keep the saved copy read-only.
                st = StopwatchService.Stopwatch.getInstance(Database.getInstance(this).getSavedStopwatch(dbId));
                stopwatch.setButtonsVisible(false);
                stopwatch.setStopwatch(st);
                laps.setStopwatch(st);
                laps.disableLapsSelecting();
                stats.setStopwatch(st);
                fromDb = true;
            }
            // On the saved path fromDb is already true, so the menu is built now. On the live path
            // fromDb may still be null here, giving an empty menu until the callback asks again.
            invalidateOptionsMenu();
            final ViewPager vP = (ViewPager) findViewById(R.id.pager);
            if (vP != null) {
                vP.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {

                    @Override
                    public Fragment getItem(int i) {
                        // Page 0 is the laps list and page 1 the stats, matching the fixed count
                        // of 2.
                        return i == 0 ? laps : stats;
                    }

                    @Override
                    public int getCount() {
                        return 2;
                    }

                    @Override
                    public float getPageWidth(int position) {
                        // At 900 dp or wider each page takes half the pager, so laps and stats
                        // show side by side. At 960 dp the width is 0.5; at 600 dp it is 1, one
                        // page at a time.
                        return MetricsUtils.Measuredwidth_dp >= 900 ? 0.5f : 1f;
                    }
                });
            }
            // Layouts without a pager put laps and stats in their own containers; each fragment is
            // added only if its container exists.
            if (findViewById(R.id.stopwatch_laps) != null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.stopwatch_laps, laps).commit();
            }
            if (findViewById(R.id.stopwatch_stats) != null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.stopwatch_stats, stats).commit();
            }
        }
    }
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save_stopwatch:
                // st is null on the live path until the service answers, so a tap before then does
                // nothing.
                if (st != null) {
                    if (st.isSaved()) st.unSave(this);
                    else st.save(this);
                }
                break;
            case R.id.restore_stopwatch:
                // A running service may already hold a copy of this record, which must not be
                // loaded twice. If the service is not running, no copy can exist, so loading
                // starts directly.
                if (stopwatchWorking()) {
                    getService(new GetServiceClass<StopwatchService>() {
                        @Override
                        public void onGottenService(StopwatchService service) {
                            if (!service.isDbIdRunning(dbId)) {
                                startFromDB(dbId);
                            } else {
                                Toast.makeText(ActivityStopWatch.this,R.string.stopwatch_already_running,Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    });
                } else startFromDB(dbId);
                break;
            // Any other item, including home/up, closes the screen.
            default:
                finish();
        }
        return true;
    }

    /**
     * Null while unbound; reset on disconnect so the next getService binds again.
     */
    SuperServiceConnection<StopwatchService> conn;
    /**
     * Binds at most once and reuses conn afterwards. Flag 0 means binding never creates the
     * service: gsc is called once it runs, so callers check stopwatchWorking() first, unless they have
     * just started it (startFromDB).
     */
    public void getService(GetServiceClass gsc) {
           if (conn == null) bindService(new Intent(this, StopwatchService.class), conn = new SuperServiceConnection<StopwatchService>() {
               @Override
               public void onServiceDisconnected(ComponentName componentName) {
                   conn = null;
               }

           }, 0);
           conn.getService(gsc);
    }

    private boolean stopwatchWorking() {
        return GetServiceUtils.getServiceWorking(this,StopwatchService.class);
    }

    /**
     * Lap deletions refresh the stats, name changes rebind the main fragment so it redraws, and
     * deletion of the stopwatch closes the screen. Time and button updates are ignored here.
     */
    private StopwatchService.Stopwatch.StopwatchListener listener = new StopwatchService.Stopwatch.StopwatchListener() {

        @Override
        public void onDeleteLaps(ArrayList<Integer> indexes) {
            stats.setTookTimes();
        }

        @Override
        public void onNameChanged(String oldName) {
            if (stopwatch != null)
            stopwatch.setStopwatch(st);
        }

        @Override
        public void onDelete() {
            finish();
        }

        @Override
        public void onTimeTaken(long takenTime, ArrayList<Long> allTimes) {

        }

        @Override
        public void updateTime(long time, StopwatchService.Stopwatch s) {

        }

        @Override
        public void updateButtons() {

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The service notification is hidden while this screen is in front and shown again in
        // onPause.
        ActionReceiver.sendActionIntent(this,"servicesHideNotification");
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActionReceiver.sendActionIntent(this,"servicesShowNotification");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The stopwatch lives on in the service, so the screen detaches from it and unbinds.
        if (st != null) st.removeStopwatchListener(listener);
        if (conn != null) unbindService(conn);
    }
    /**
     * The live menu takes its first item's title and icon from the saved state, so the save item
     * must stay at index 0 of activity_stopwatch.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        if (fromDb != null) {
            if (fromDb) getMenuInflater().inflate(R.menu.activity_stopwatch_from_db, menu);
            else {
                getMenuInflater().inflate(R.menu.activity_stopwatch,menu);
                if (st.isSaved()) {
                    menu.getItem(0).setTitle(R.string.unsave_this_stopwatch);
                    menu.getItem(0).setIcon(R.drawable.ic_action_content_unsave);
                } else {
                    menu.getItem(0).setTitle(R.string.save_this_stopwatch);
                    menu.getItem(0).setIcon(R.drawable.ic_action_content_save);
                }
            }
        }

        return true;
    }
    /**
     * Asks the service to load the saved record, announces "stopwatchAdded", and closes this
     * read-only screen. It then finds the running copy by its database id and opens a live
     * ActivityStopWatch with that copy's "id". If the copy is not registered yet, waitDbId defers
     * the launch until it is.
     */
    private void startFromDB(long id) {
        startService(new Intent(this, StopwatchService.class).putExtra("action","load").putExtra("id",id));
        ActionReceiver.sendActionIntent(this, "stopwatchAdded");
        // finish only schedules the close, so the bind below still runs from this instance.
        finish();
        getService(new GetServiceClass<StopwatchService>() {
            @Override
            public void onGottenService(StopwatchService service) {
                final StopwatchService.Stopwatch s = service.getStopwatchFromDbIdRunning(id);
                if (s == null) service.waitDbId(new StopwatchService.OnDbIdListener() {
                    @Override
                    public void onDbId(StopwatchService.Stopwatch s) {
                        startActivity(new Intent(ActivityStopWatch.this,ActivityStopWatch.class).putExtra("id",s.id));
                    }

                    @Override
                    public long getId() {
                        return id;
                    }
                });
                else startActivity(new Intent(ActivityStopWatch.this,ActivityStopWatch.class).putExtra("id",s.id));
            }
        });
    }
}
