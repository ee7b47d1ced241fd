/*
 * Shows the saved cities in a list, reloaded from the database each time the view is built, with
 * an add-a-city view for the empty case and an attribution footer. A tap opens the city in its own
 * details screen, or shows it in the details view when that field is non-null. A long press starts
 * a contextual action mode where taps toggle selection and the remove item deletes the selected
 * cities after confirmation. The mMode field is shared by the list listeners and the action mode
 * callback: non-null means selection mode is on. A receiver registered in onCreate refreshes the
 * adapter when cities change.
 */
package fema.time;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ActionMode;
import android.view.Gravity;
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

import fema.time.database.Database;
import fema.time.intentutils.ActionReceiver;
import fema.time.intentutils.Actionable;
import fema.time.openweatherapi.City;
import fema.time.openweatherapi.CurrentCity;
import fema.time.utils.ConfirmRemoveDialog;
import fema.time.views.AddSomethingView;
import fema.time.views.CityDetailedView;

import font.TextViewRobotoLight;

import java.util.ArrayList;
import java.util.Locale;

public class FragmentWeather extends Fragment implements Actionable {
	WeatherAdapter adapter;
	ListView list;
	View emptyView;
	CityDetailedView details;
	
	ActionReceiver actionReceiver;
	/**
	 * The click and removal handlers index this list by adapter position, so they assume row i
	 * shows allCities.get(i).
	 */
	public ArrayList<City> allCities;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		allCities = Database.getInstance(getActivity()).getAllCities();
		View content = inflater.inflate(R.layout.list, container, false);
		list = (ListView) content.findViewById(R.id.list);
		
		//emptyView
		((RelativeLayout)content.findViewById(R.id.list_container)).addView(emptyView=new AddSomethingView(getActivity(), getString(R.string.add_a_city).toUpperCase(Locale.US), new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Opens the search screen, where a new city can be added.
				startActivity(new Intent(getActivity(), ActivitySearch.class));
			}
		}){
			{
				// The empty view fills the list container in both directions.
				setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
			}
		});
		
		
		
		list = (ListView) content.findViewById(R.id.list);
		// The footer renders the HTML string so its links show, and LinkMovementMethod makes those
		// links clickable; the colors are translucent black.
		View footer = new TextViewRobotoLight(getActivity()){
			{
				setTextColor(0x6F000000);
				setText(Html.fromHtml(getString(R.string.openweathermap)));
				setLinkTextColor(0x90000000);
				setMovementMethod(LinkMovementMethod.getInstance());
				setTextSize(16);
				setGravity(Gravity.CENTER);
			}
		};
		// Added before list.setAdapter below, since older platform versions reject footers added
		// after the adapter is set.
		list.addFooterView(footer);
		
		//first city
		if(details!=null && !allCities.isEmpty()){
			// When the details view is present, the first city is shown in it so it doesn't start
			// out blank.
			details.setCitta(allCities.get(0));
		}

		
		// The adapter is told whether the details view exists, and gets the empty view and footer
		// so it can manage them.
		adapter=new WeatherAdapter(getActivity(), this, details!=null, emptyView, footer);
		adapter.setOnItemClickListener(new AdapterView.OnItemClickListener (){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// In selection mode a tap toggles that row's check instead of opening the city.
				if(mMode!=null){
					//ItemChecked
					adapter.setCheckedValue(position, !adapter.getCheckedValue(position));

					// While some rows stay checked, the title is refreshed; unchecking the last
					// one ends the mode, and onDestroyActionMode then clears the checks and resets
					// mMode.
					if(adapter.getCheckedCount()>0){
						
						if(mMode!=null){
							mMode.invalidate();
						}
						reloadActionBar();
					}else{
						if(mMode!=null){
							mMode.finish();
						}
					}
				}else{
					// The details screen gets the city's database id under the "CITY_ID" extra,
					// not the list position.
					City city = allCities.get(position);
					if(details==null){
						Intent intent = new Intent(getActivity(), ActivityCityDetails.class);
						intent.putExtra("CITY_ID", city.getDatabseId());
						startActivity(intent);
					}else{
						details.setCitta(city);
					}
				}
			}});
		
		
		adapter.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A new mode starts only when none is active; returning true consumes the long
				// press, so the click listener does not also toggle the row.
				if(mMode==null){
					mMode = getActivity().startActionMode(new MyActionMode());
					mMode.invalidate();
					adapter.setCheckedValue(position, true);
					reloadActionBar();
				}
				return true;
			}});
		list.setAdapter(adapter);
		return content;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the unregisterReceiver call in onDestroy.
		actionReceiver=ActionReceiver.registerActionReceiver(getActivity(), this);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(actionReceiver);
	}
	
	
	
	@Override
	public void onAction(Context context, ActionMap actions) {
		// Any of these three actions reloads the adapter; other actions are ignored.
		if(actions.hasAction("cityAdded") || actions.hasAction("cityRemoved") || actions.hasAction("cityUpdateAll")){
			adapter.notifyCityChanged();
		}
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.weather, menu);
	}
	/**
	 * Sets the mode title to the plural count, e.g. three checked rows give the quantity string
	 * for 3.
	 */
	private void reloadActionBar(){
		if(mMode!=null){
			mMode.setTitle(getResources().getQuantityString(R.plurals.x_cities_selected, adapter.getCheckedCount(), adapter.getCheckedCount()));
		}
	}
	
	/**
	 * Null outside selection mode.
	 */
	private ActionMode mMode;
	public class MyActionMode implements ActionMode.Callback{
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.cities_context_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false because the menu is not changed when the mode is invalidated.
			return false;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			switch(item.getItemId()){
			case R.id.remove_cities:
				// The count is read when the dialog opens and sizes the ids array filled on
				// confirm.
				final int size = adapter.getCheckedCount();
				final ConfirmRemoveDialog confirm = new ConfirmRemoveDialog(getActivity());
				confirm.setQuantityMessage(R.plurals.cities, size, size);
				confirm.setOnRemoveListener(new ConfirmRemoveDialog.OnRemoveListener(){
					@Override
				    public void onRemove(){
						
						// Each checked position is mapped to its city's database id so all of them
						// are removed in one database call.
						long[] ids = new long[size];
						int i=0;
						for(int index : adapter.getChecked()){
							City city = allCities.get(index);
							// Removing the current-location entry also turns off the current-city
							// setting.
							if(city instanceof CurrentCity){
								Database.getInstance(getActivity()).setCurrentCityEnabled(false);
							}
							ids[i++]=city.getDatabseId();
						}
						Database.getInstance(getActivity()).removeCities(ids);
						// Finishing the mode clears the selection through onDestroyActionMode.
						mode.finish();
					}
				});
				confirm.show();
				break;
			// Any other item ends the mode and is reported as not handled.
			default:
				mode.finish();
				return false;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the checks and resetting mMode lets the next long press start a new mode.
			adapter.cleanCheckedValues();
			mMode=null;
		}
		
	}
}
