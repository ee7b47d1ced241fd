/*
 * Hosts a preference screen in which each change broadcasts an action name through ActionReceiver
 * so other screens can react. The activity registers its own receiver for those broadcasts, and on
 * "cityUpdateAll" it refreshes the last-update summary and the current-city checkbox; the receiver
 * is unregistered in onDestroy. Static helpers keep the stopwatch backup folder in shared
 * preferences and let the user choose it in a dialog.
 */
package fema.time;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import fema.time.database.Database;
import fema.time.intentutils.ActionReceiver;
import fema.time.intentutils.Actionable;
import fema.time.openweatherapi.City;
import fema.time.utils.FolderSelectDialog;
import fema.time.utils.SharedPreferencesUtils;
import fema.time.utils.StringUtils;

import java.io.File;
import java.util.Date;
import java.util.Locale;

public class ActivitySettings extends Activity implements Actionable{
	ActionReceiver actionReceiver;
	SettingsFragment settingsFragment;

	@Override
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);
		// Registered before the fragment exists, which is why onAction checks settingsFragment for
		// null.
		actionReceiver=ActionReceiver.registerActionReceiver(this,this);
		getFragmentManager().beginTransaction().replace(android.R.id.content,settingsFragment=new SettingsFragment()).commit();
		ActionBar actionBar=getActionBar();
		setTitle(R.string.settings);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	@Override
	public boolean onMenuItemSelected(int featureId,MenuItem item){
		finish();
		return true;
	}

	/**
	 * The text field starts with the stored path. The folder picker receives the typed path and
	 * the default path, and its choice is written back into the field. The path is saved only when
	 * OK is pressed, and cancelling changes nothing.
	 */
	public static void showSelectBackupFolderDialog(final Context context){
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		builder.setTitle(R.string.select_backup_folder);
		final View view=LayoutInflater.from(context).inflate(R.layout.select_folder_dialog,null);
		final SharedPreferencesUtils sp=new SharedPreferencesUtils(context);
		final EditText pathField=(EditText)view.findViewById(R.id.path);
		Button button=(Button)view.findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				//show folder pick dialog
				(new FolderSelectDialog(context,new FolderSelectDialog.OnEndDialogListener() {
					@Override
					public void dialogEnded(File selectedFolder){
						pathField.setText(selectedFolder.getAbsolutePath());
					}
				},new File(pathField.getText().toString()),getDefaultBackup())).showDialog();
			}
		});
		pathField.setText(getBackupPath(context));
		builder.setView(view);
		builder.setCancelable(true);
		builder.setNegativeButton(android.R.string.cancel,null);
		builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which){
				// Stored under the same key that getBackupPath reads.
				sp.putString("saved_stopwatches_backup_folder",pathField.getText().toString()).commit();
			}
		});
		builder.show();
	}


	public static String getDefaultBackup(){
		// Resolved under the external storage root, ending in a slash.
		return Environment.getExternalStorageDirectory()+"/FEMA Time/Saved Stopwatches Backup/";
	}

	public static String getBackupPath(Context context){
		String defaultPath=getDefaultBackup();
		String path=new SharedPreferencesUtils(context).getString("saved_stopwatches_backup_folder",defaultPath);
		// Only the default folder is created here; a path the user chose is returned as stored and
		// not checked.
		if(path.equals(defaultPath)) new File(path).mkdirs();
		return path;
	}

	@Override
	public void onAction(Context c,ActionMap actions){
		// Both refreshes read current values again: the last-update time from preferences and the
		// current-city flag from the database.
		if(actions.hasAction("cityUpdateAll")&&settingsFragment!=null){
			settingsFragment.setWeatherUpdate();
			settingsFragment.setCurrentCityCheck();
		}
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Pairs with the registration in onCreate so the receiver does not outlive the activity.
		unregisterReceiver(actionReceiver);
	}

	public static class SettingsFragment extends PreferenceFragment{
		ListPreference weatherUpdate;
		CheckBoxPreference currentCity;

		@Override
		public void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.settings);

			((ListPreference)findPreference("weather_unit")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,Object newValue){
					// Broadcasting "cityUpdateAll" also reaches this activity's own onAction,
					// which refreshes the summary and checkbox.
					ActionReceiver.sendActionIntent(getActivity(),"cityUpdateAll");
					return true;
				}
			});

			// The checkbox is set from the database, not from its stored preference, so it follows
			// the flag that the search screen also changes when the current city is removed.
			currentCity=(CheckBoxPreference)findPreference("weather_current_city");
			setCurrentCityCheck();
			currentCity.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,Object newValue){
					// The new value is turned into a string and matched against "true" ignoring
					// case, so the database flag mirrors the checkbox.
					boolean enabled=newValue.toString().equalsIgnoreCase("true");
					Database.getInstance(getActivity()).setCurrentCityEnabled(enabled);
					return true;
				}
			});

			weatherUpdate=(ListPreference)findPreference("weather_update");
			setWeatherUpdate();
			weatherUpdate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,Object newValue){
					// The next scheduled weather update is set again whenever the interval
					// changes; the new interval is stored first, as the scheduling reads it.
					weatherUpdate.setValue(newValue.toString());
					City.setNextScheduledWeatherUpdate(getActivity());
					return true;
				}
			});

			// The notification and sort-order settings only broadcast an action name; the screens
			// that listen for it apply the change, and returning true lets the preference save the
			// new value.
			findPreference("countdown_multiple_notifications").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,Object newValue){
					ActionReceiver.sendActionIntent(getActivity(),"countdownSingleNotificationSettingChanged");
					return true;
				}
			});
			findPreference("stopwatch_multiple_notifications").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,Object newValue){
					ActionReceiver.sendActionIntent(getActivity(),"stopwatchSingleNotificationSettingChanged");
					return true;
				}
			});

			findPreference("countdown_sort_order").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,Object newValue){
					ActionReceiver.sendActionIntent(getActivity(),"countdownSortOrderSettingChanged");
					return true;
				}
			});
			findPreference("stopwatch_sort_order").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,Object newValue){
					ActionReceiver.sendActionIntent(getActivity(),"stopwatchSortOrderSettingChanged");
					return true;
				}
			});
		}

		public void setWeatherUpdate(){
			// The sentinel -1 means no update has succeeded, so the summary shows the lower-cased
			// "never" string instead of a formatted date and time.
			long lastSuccefulUpdate=new SharedPreferencesUtils(getActivity()).getLong("lastSuccefulWeatherUpdate",-1L);
			weatherUpdate.setSummary(getString(R.string.weather_update_summary,lastSuccefulUpdate!=-1L?StringUtils.toCompleteDateAndTime(getActivity(),new Date(lastSuccefulUpdate),true,true,true):getString(R.string.never).toLowerCase(Locale.US)));
		}

		public void setCurrentCityCheck(){
			currentCity.setChecked(Database.getInstance(getActivity()).getCurrentCityEnabled());
		}
	}
}
