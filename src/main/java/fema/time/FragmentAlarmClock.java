/*
 * Lists every stored alarm and lets the user open one for editing or select several for removal.
 * The list is loaded from the Database into alarms and shown through AlarmClockAdapter, with an
 * AddSomethingView as the empty view. An ActionReceiver, registered in onCreate and unregistered
 * in onDestroy, reloads the data when alarms are added, changed or removed. A long click starts a
 * contextual action mode held in mMode. While it is open, clicks toggle selection, and
 * MyActionMode removes the checked alarms after confirmation and clears the selection when the
 * mode ends.
 */
package fema.time;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import fema.time.alarm.Alarm;
import fema.time.database.Database;
import fema.time.intentutils.ActionReceiver;
import fema.time.intentutils.Actionable;
import fema.time.utils.ConfirmRemoveDialog;
import fema.time.views.AddSomethingView;

import java.util.ArrayList;

public class FragmentAlarmClock extends Fragment implements Actionable {
    ActionReceiver ar;
    ArrayList<Alarm> alarms;
    AlarmClockAdapter adap;
    ListView list;
    View emptyView;
    /**
     * Non-null only while the selection action mode is open; the click handler uses it to choose
     * between toggling a check and opening an alarm.
     */
    private ActionMode mMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ar = ActionReceiver.registerActionReceiver(getActivity(), this);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list, container, false);
        ((RelativeLayout) v.findViewById(R.id.list_container)).addView(emptyView = new AddSomethingView(getActivity(), getString(R.string.add_alarm_clock).toUpperCase(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ActivityAlarmClock.class));
            }
        }) {
            {
                // Instance initializer of the anonymous subclass: the view fills its parent.
                setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
            }
        });
        list = (ListView) v.findViewById(R.id.list);
        // The first time, loadData must run before loadAdapter: adap is still null, and the
        // adapter is built from alarms.
        loadData();
        loadAdapter();
        return v;
    }

    public void loadData() {
        alarms = Database.getInstance(getActivity()).getAllAlarms();
        // On later calls, the fresh list is pushed into the existing adapter instead of building a
        // new one.
        if (adap != null) {
            adap.setAlarms(alarms);
            adap.notifyDataSetChanged();
        }
    }

    public void loadAdapter() {
        adap = new AlarmClockAdapter(alarms, getActivity(), emptyView);
        adap.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mMode != null) {
                    adap.setCheckedValue(position, !adap.getCheckedValue(position));
                    // Unchecking the last selected item ends the mode; otherwise the menu is
                    // refreshed and the title shows the new count.
                    if (adap.getCheckedCount() > 0) {
                        if (mMode != null)
                            mMode.invalidate();
                        reloadActionBar();
                    } else
                        if (mMode != null)
                            mMode.finish();
                } else {
                    // Outside action mode, the alarm's id is passed as the "id" extra so that
                    // alarm can be edited.
                    startActivity(new Intent(getActivity(), ActivityAlarmClock.class).putExtra("id", alarms.get(position).getId()));
                }
            }
        });
        list.setAdapter(adap);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setItemsCanFocus(false);
        adap.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long click while a mode is already open does nothing. The first one starts the
                // mode and checks the pressed item. Returning true consumes the event, so no
                // regular click follows.
                if (mMode == null) {
                    mMode = getActivity().startActionMode(new MyActionMode());
                    mMode.invalidate();
                    adap.setCheckedValue(position, true);
                    reloadActionBar();
                }
                return true;
            }
        });
    }

    @Override
    public void onAction(Context c, ActionMap actions) {
        // Reloads the list and ends any open action mode. Ending it clears the checks through
        // onDestroyActionMode, since the checked positions referred to the previous list.
        if (actions.hasAction("alarmAdded") || actions.hasAction("alarmChanged") || actions.hasAction("alarmRemoved")) {
            loadData();
            if (mMode != null)
                mMode.finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        getActivity().unregisterReceiver(ar);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.alarm_clock, menu);
    }

    /**
     * This method reloads all the information on the Actionbar such as number
     * of checked alarms and so on.
     */
    @SuppressWarnings("deprecation")
    private void reloadActionBar() {
        if (mMode != null)
            mMode.setTitle(getResources().getQuantityString(R.plurals.x_alarm_selected, adap.getCheckedCount(), adap.getCheckedCount()));
    }

    public class MyActionMode implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.alarm_clock_context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.remove_alarms:
                    int size = adap.getCheckedCount();
                    new ConfirmRemoveDialog(getActivity())
                            .setQuantityMessage(R.plurals.alarms, size, size)
                            .setOnRemoveListener(new ConfirmRemoveDialog.OnRemoveListener() {
                                @Override
                                public void onRemove() {
                                    // Each checked position is mapped to its alarm id in the
                                    // current list before removal.
                                    for (int i : adap.getChecked())
                                        Database.getInstance(getActivity()).removeAlarm(alarms.get(i).getId());
                                    mode.finish();
                                }
                            }).show();
                    break;

                default:
                    // Any other item closes the mode and reports the click as not handled.
                    mode.finish();
                    return false;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the checks and nulling mMode makes clicks open alarms again.
            adap.cleanCheckedValues();
            mMode = null;
        }
    }
}
