/*
 * Screen for creating or editing one alarm: onCreate starts from a default alarm or a clone of the
 * stored one, optionally overriding time and name from intent extras, and setAlarm pushes that
 * working copy into the AlarmView and the nested preference fragment. The fragment's change
 * listeners write each edit straight into the working copy, while the database stays untouched
 * until acceptAlarm adds the alarm or replaces the stored one. Leaving by back or any menu item
 * other than accept goes through quit, which asks before discarding when the copy differs from its
 * starting point.
 */
package fema.time;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import fema.time.alarm.Alarm;
import fema.time.alarm.AlarmAction;
import fema.time.alarm.ExitAction;
import fema.time.database.Database;
import fema.time.utils.SharedPreferencesUtils;
import fema.time.views.AlarmView;

public class ActivityAlarmClock extends FragmentActivity {
    AlarmView av;
    AlarmFragment af;
    /**
     * Working copy shown and edited on screen; it reaches the database only through acceptAlarm.
     */
    Alarm alarm;
    /**
     * Stored alarm being edited, or null when adding; quit compares against it and acceptAlarm
     * uses its id to pick the record to overwrite.
     */
    Alarm alarmOriginal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpViews();
        getActionBar().setDisplayHomeAsUpEnabled(true);
        Intent thisIntent = getIntent();
        // An id of -1, which is also what a missing extra yields, selects add mode.
        long id = thisIntent.getLongExtra("id", -1);
        if (id == -1) {
            this.setTitle(R.string.add_alarm_clock);
            alarmOriginal = null;
            alarm = Alarm.getDefaultAlarm(this);
        } else {
            this.setTitle(R.string.edit_alarm_clock);
            alarmOriginal = Database.getInstance(this).getAlarm(id);
            // The id may no longer exist in the database; the screen then closes, and the return
            // keeps the rest of onCreate from using a null alarm.
            if(alarmOriginal==null){ finish();return;}
            // Edits go to the clone, so quit has a separate object to compare the working copy
            // against.
            alarm = (Alarm) alarmOriginal.clone();
        }
        // Both extras must be present, and they apply in edit mode too; for example EXTRA_HOUR 7
        // and EXTRA_MINUTES 30 give 7*3600000 + 30*60000 = 27000000 ms, and the name becomes the
        // message, or an empty string when none is given.
        if(thisIntent.hasExtra(AlarmClock.EXTRA_HOUR)&&thisIntent.hasExtra(AlarmClock.EXTRA_MINUTES)){
            String message = thisIntent.getStringExtra(AlarmClock.EXTRA_MESSAGE);
            // hours and minutes in milliseconds
            alarm.setTime(thisIntent.getIntExtra(AlarmClock.EXTRA_HOUR,12)*3600000+thisIntent.getIntExtra(AlarmClock.EXTRA_MINUTES,0)*60000);
            alarm.setName(message==null?"":message);
        }
        setAlarm();
    }

    public void setUpViews() {
        // Inflates a fresh layout and creates a new fragment on every call, so after a
        // configuration change the old views are dropped and setAlarm must run again to fill the
        // new ones.
        setContentView(R.layout.alarm_clock);
        av = (AlarmView) findViewById(R.id.alarm_view);
        af=new AlarmFragment();
        // commit only schedules the transaction, so the fragment's preferences are not yet looked
        // up when this method returns.
        getFragmentManager().beginTransaction().replace(R.id.frame,af).commit();
    }

    public void setAlarm() {
        // The work is queued rather than run at once, because the fragment from setUpViews may
        // still only be scheduled to be created.
        av.post(new Runnable() {
            @Override
            public void run() {
                av.setBackgroundResource(0);
                av.setAlarm(alarm);
                av.setEditEnabled(true, ActivityAlarmClock.this);
                af.setAlarm(alarm);
            }
        });
    }

    public void quit() {
        // The baseline is a freshly built default alarm when adding and the stored alarm when
        // editing; a new alarm opened with intent extras already differs from the default whenever
        // those extras changed its time or name, and so prompts.
        if ((alarmOriginal == null && !alarm.equals(Alarm.getDefaultAlarm(this))) || (alarmOriginal != null && !alarm.equals(alarmOriginal))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.discard_question);
            builder.setMessage(alarmOriginal == null ? R.string.discard_alarm_clock_question : R.string.discard_edited_alarm_clock_question);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            // No only closes the dialog, leaving the screen open with its edits.
            builder.setNegativeButton(android.R.string.no, null);
            builder.show();
        } else finish();
    }

    @Override
    public void onBackPressed() {
        quit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setUpViews();
        setAlarm();
    }

    public void acceptAlarm() {
        // Editing replaces the record chosen by the original's id, so the working copy's own id
        // does not select the row.
        if (alarmOriginal == null) {
            Database.getInstance(this).addAlarm(alarm);
        } else {
            Database.getInstance(this).editAlarm(alarmOriginal.getId(), alarm);
        }
        // The toast text is built from the saved alarm, and finish follows, so every save also
        // closes the screen.
        Toast.makeText(this, alarm.getWillRingString(this, false), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.accept_menu, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Every item except accept, including the home-as-up arrow enabled in onCreate, goes
        // through quit and its discard check.
        switch (item.getItemId()) {
            case R.id.accept:
                acceptAlarm();
                break;
            default:
                quit();
                break;
        }
        return true;
    }

    public static class AlarmFragment extends PreferenceFragment {
        CheckBoxPreference vibration,ringtone_enabled,incremental_volume;
        ListPreference incremental_volume_speed,snooze_duration,flip_action,shake_action,exit_action,silence_after,force_volume;
        RingtonePreference ringtone;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The lookups below cast by key, so each key in settings_alarm must exist with the
            // matching preference type.
            addPreferencesFromResource(R.xml.settings_alarm);
            vibration = (CheckBoxPreference)findPreference("vibration");
            ringtone_enabled = (CheckBoxPreference)findPreference("ringtone_enabled");
            incremental_volume = (CheckBoxPreference)findPreference("incremental_volume");
            incremental_volume_speed = (ListPreference)findPreference("incremental_volume_speed");
            ringtone = (RingtonePreference)findPreference("ringtone");
            snooze_duration = (ListPreference)findPreference("snooze_duration");
            flip_action = (ListPreference)findPreference("flip_action");
            shake_action = (ListPreference)findPreference("shake_action");
            exit_action = (ListPreference)findPreference("exit_action");
            silence_after = (ListPreference)findPreference("silence_after");
            force_volume = (ListPreference)findPreference("force_volume");
        }
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

        }
        /**
         * Each list summary is read from the entry it currently holds, so its value must be set
         * first, as setAlarm does before calling this.
         */
        public void setSummaries(Alarm alarm){
            // An empty ringtone (the picker's silent entry) has no Ringtone of its own; the ring
            // screen plays the default alarm sound for it, so that one is named.
            ringtone.setSummary(RingtoneManager.getRingtone(getActivity(), alarm.getRingtone().isEmpty() ? Settings.System.DEFAULT_ALARM_ALERT_URI : Uri.parse(alarm.getRingtone())).getTitle(getActivity()));
            incremental_volume_speed.setSummary(incremental_volume_speed.getEntry());
            snooze_duration.setSummary(snooze_duration.getEntry());
            flip_action.setSummary(flip_action.getEntry());
            shake_action.setSummary(shake_action.getEntry());
            exit_action.setSummary(exit_action.getEntry());
            silence_after.setSummary(silence_after.getEntry());
            // ListPreference uses a set summary as a format string, so a percent sign in an entry
            // such as "50%" is doubled to "50%%" to show as one.
            force_volume.setSummary(force_volume.getEntry().toString().replaceAll("%","%%"));
        }

        /**
         * Runs inside a change listener, before the preference stores newValue, so getEntry would
         * still give the old entry; the new label is found by matching newValue against the entry
         * values, and a value with no match leaves the summary unchanged.
         */
        public void onPChange(ListPreference preference,Object newValue){
            String nv = newValue.toString();
            CharSequence[] entriesValues = preference.getEntryValues();
            for(int i=0;i<entriesValues.length;i++){
                if(entriesValues[i].equals(nv)){
                    preference.setSummary(preference.getEntries()[i].toString().replaceAll("%","%%"));
                    break;
                }
            }
        }

        /**
         * Each listener below writes the change straight into the Alarm passed here, which is the
         * activity's working copy, and returns true so the preference also stores the new value.
         */
        public void setAlarm(final Alarm alarm){
            vibration.setChecked(alarm.isVibrationEnabled());
            ringtone_enabled.setChecked(alarm.isRingtoneEnabled());
            incremental_volume.setChecked(alarm.isIncrementalVolumeEnabled());
            incremental_volume_speed.setValue(String.valueOf(alarm.getIncrementalSpeed()));
            snooze_duration.setValue(String.valueOf(alarm.getSnooze()));
            flip_action.setValue(alarm.getFlipAction().getPref());
            shake_action.setValue(alarm.getShakeAction().getPref());
            exit_action.setValue(alarm.getExitAction().getPref());
            silence_after.setValue(String.valueOf(alarm.getSilence()));
            force_volume.setValue(String.valueOf(alarm.getForceVolume()));
            // The ringtone picker shows as selected the value persisted under the preference's
            // key, so the alarm's ringtone is written there before the picker can open.
            new SharedPreferencesUtils(getActivity()).putString("ringtone",alarm.getRingtone()).commit();
            ringtone.setDefaultValue(alarm.getRingtone());
            setSummaries(alarm);
            vibration.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Checkbox values arrive as a Boolean, and its string form is matched
                    // case-insensitively against "true".
                    alarm.setVibrationEnabled(newValue.toString().equalsIgnoreCase("true"));
                    return true;
                }
            });
            ringtone_enabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    alarm.setRingtoneEnabled(newValue.toString().equalsIgnoreCase("true"));
                    return true;
                }
            });
            incremental_volume_speed.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // List values are strings from the XML, so an entry value of "300000" becomes
                    // 300000L; a value that is not a number would throw here.
                    alarm.setIncrementalSpeed(Long.parseLong(newValue.toString()));
                    onPChange((ListPreference)preference,newValue);
                    return true;
                }
            });
            snooze_duration.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    alarm.setSnooze(Long.parseLong(newValue.toString()));
                    onPChange((ListPreference)preference,newValue);
                    return true;
                }
            });
            incremental_volume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    alarm.setIncrementalEnabled(newValue.toString().equalsIgnoreCase("true"));
                    return true;
                }
            });
            flip_action.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The preference string is turned back into an action by AlarmAction, the
                    // reverse of the getPref call used when filling the list.
                    alarm.setFlipAction(AlarmAction.getActionFromPref(newValue.toString()));
                    onPChange((ListPreference)preference,newValue);
                    return true;
                }
            });
            shake_action.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    alarm.setShakeAction(AlarmAction.getActionFromPref(newValue.toString()));
                    onPChange((ListPreference)preference,newValue);
                    return true;
                }
            });
            exit_action.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    alarm.setExitAction(ExitAction.getActionFromPref(newValue.toString()));
                    onPChange((ListPreference)preference,newValue);
                    return true;
                }
            });
            silence_after.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    alarm.setSilence(Long.parseLong(newValue.toString()));
                    onPChange((ListPreference)preference,newValue);
                    return true;
                }
            });
            ringtone.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The picker reports the chosen URI as a string, empty for silent, and the
                    // summary is rebuilt the same way as in setSummaries.
                    alarm.setRingtone(newValue.toString());
                    ringtone.setSummary(RingtoneManager.getRingtone(getActivity(), alarm.getRingtone().isEmpty() ? Settings.System.DEFAULT_ALARM_ALERT_URI : Uri.parse(alarm.getRingtone())).getTitle(getActivity()));
                    return true;
                }
            });
            force_volume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Unlike the other numeric lists, this value is parsed as an int.
                    alarm.setForceVolume(Integer.parseInt(newValue.toString()));
                    onPChange((ListPreference)preference,newValue);
                    return true;
                }
            });
        }
    }
}
