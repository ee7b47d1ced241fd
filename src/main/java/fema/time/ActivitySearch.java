/*
 * Lets the user find cities by typed name or by long-pressing the map, shows the matches as a list
 * and as map markers, and edits the saved city list. Two overlapping panels share the screen: the
 * search result list, and the draggable saved-city list with its hint. The fade methods cross-fade
 * between them, and the edit button's activated state follows which one is meant to show. A typed
 * search shows a loading row, runs a CitySearch, and then swaps in the results, the no-city rows
 * or the error row. Picking a city from a list row or a marker's info window goes through a
 * confirm dialog, which saves the city and returns to the saved list.
 */
package fema.time;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fema.time.database.Database;
import fema.time.openweatherapi.City;
import fema.time.openweatherapi.CitySearch;
import fema.time.openweatherapi.CityWithOnlyCurrentInfo;
import fema.time.openweatherapi.CurrentCity;
import fema.time.utils.AdapterUtils;
import fema.time.views.DragSortListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ActivitySearch extends Activity{
	/**
	 * Can be null when the fragment gives no map, so every map step first checks it or runs inside
	 * a listener set only on a non-null map.
	 */
	private GoogleMap mMap;
	ListView list;
	/**
	 * Holds the saved-city adapter from reloadCityList; the drop and remove listeners refresh it,
	 * while setAdapter uses a local of the same name for search results.
	 */
	BaseAdapter adap;
	TextView hint;
	DragSortListView dragList;
	ImageButton cancel;
	EditText search;
	Button edit;

	/**
	 * An activated button means the saved list is showing, so a click hides it; otherwise the
	 * click brings the saved list back, hides results and empties the search field.
	 */
	private View.OnClickListener onEditClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(edit.isActivated()){
				fadeEditListOut();
			}else{
				fadeEditListIn();
				fadeResultListOut();
				clearSearchBar();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar=getActionBar();
		setTitle(R.string.city_search);
		setContentView(R.layout.add_city);
		edit=(Button)findViewById(R.id.edit);
		MapFragment mapFragment=(MapFragment)getFragmentManager().findFragmentById(R.id.map);
		mMap=mapFragment.getMap();
		list=(ListView)findViewById(R.id.list);
		hint=(TextView)findViewById(R.id.hint);
		dragList=(DragSortListView)findViewById(R.id.offline_list);
		reloadCityList();

		edit.setActivated(true);
		edit.setOnClickListener(onEditClickListener);
		search=(EditText)findViewById(R.id.search);

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		// The result list starts hidden, and fadeResultListIn only fades it in when it is GONE, so
		// this state must hold at start.
		list.setVisibility(View.GONE);
		cancel=(ImageButton)findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search.setText("");
				cancel.setVisibility(View.GONE);
				fadeResultListOut();
				hideKeyboard();
			}
		});
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s,int start,int count,int after) {
			}

			@Override
			public void onTextChanged(CharSequence s,int start,int before,int count) {
				// The clear button shows only while the field holds text; for example it is hidden
				// again once "Rome" is deleted down to "".
				cancel.setVisibility(search.getText().toString().length()>0?View.VISIBLE:View.GONE);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		search.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v,int actionId,KeyEvent event) {
				boolean handled=false;
				// Either value starts the search, and returning true consumes the action so the
				// editor does nothing more with it.
				if(actionId==KeyEvent.KEYCODE_ENTER||actionId==EditorInfo.IME_ACTION_SEARCH){
					hideKeyboard();
					search(search.getText().toString());
					handled=true;
				}
				return handled;
			}
		});

		hideKeyboard();
		// No search results exist yet, so a long-press marker's info window has no other markers
		// to resolve.
		setOnMapLongClickListener(null);
	}

	/**
	 * Only a visible list is faded, and it is set GONE when the fade ends so the GONE check in
	 * fadeResultListIn can later show it again; alpha stays at 0 until that fade-in.
	 */
	private void fadeResultListOut(){
		if(list.getVisibility()==View.VISIBLE){
			list.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					list.setVisibility(View.GONE);
				}
			});
		}
	}

	private void fadeResultListIn(){
		edit.setActivated(true);
		if(list.getVisibility()==View.GONE){
			list.setVisibility(View.VISIBLE);
			// The null listener replaces the fade-out's end handler, which would otherwise set the
			// list GONE again when this animation ends.
			list.animate().alpha(1f).setListener(null);
		}
	}

	/**
	 * The edit button loses its click listener during the fade so the panels can't be toggled
	 * mid-animation; the hint's end handler hides both views and restores the listener.
	 */
	private void fadeEditListOut(){
		edit.setActivated(false);
		if(dragList.getVisibility()==View.VISIBLE){
			edit.setOnClickListener(null);
			dragList.animate().alpha(0f).setListener(null);
			hint.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					hint.setVisibility(View.GONE);
					edit.setOnClickListener(onEditClickListener);
					dragList.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Markers are cleared and the long-press handler reset with no results, since search results
	 * no longer show; clicks stay off until the fade-in ends.
	 */
	private void fadeEditListIn(){
		edit.setActivated(true);
		if(dragList.getVisibility()==View.GONE){
			if(mMap!=null) mMap.clear();
			setOnMapLongClickListener(null);
			dragList.setVisibility(View.VISIBLE);
			edit.setOnClickListener(null);
			dragList.animate().alpha(1f).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					edit.setOnClickListener(onEditClickListener);
					super.onAnimationEnd(animation);
				}
			});
			hint.setVisibility(View.VISIBLE);
			hint.animate().alpha(1f).setListener(null);
		}
	}

	/**
	 * Row clicks map the position straight into results, so the adapter must keep the same order
	 * as the list passed in.
	 */
	public void setAdapter(final ArrayList<CityWithOnlyCurrentInfo> results){
		BaseAdapter adap=AdapterUtils.getArrayAdapter(this,android.R.layout.simple_list_item_1,results);
		ListView listView=getListView();
		if(listView!=null){
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent,View view,int position,long id){
					CityWithOnlyCurrentInfo c=results.get(position);
					addCity(c);
				}
			});
			listView.setAdapter(adap);
		}

		//put also cities in map, if there is one
		if(mMap==null) return;
		mMap.clear();
		ArrayList<MarkerOptions> markers=new ArrayList<MarkerOptions>();
		for(CityWithOnlyCurrentInfo city:results){
			MarkerOptions markerOptions=new MarkerOptions();
			markerOptions.position(new LatLng(city.baseInfo.lat,city.baseInfo.lon));
			markerOptions.title(city.baseInfo.name);
			markerOptions.snippet(city.baseInfo.country);
			// The marker ID is kept on each city so that an info window click can find its city
			// again by ID.
			city.markerID=mMap.addMarker(markerOptions).getId();
			markers.add(markerOptions);
		}

		// Each marker adds a box two degrees wide on each side, so even one result gives an area
		// to zoom to; a city at (45, 9) adds the corners (43, 7) and (47, 11), framed with 96 dp
		// of padding.
		LatLngBounds.Builder builder=new LatLngBounds.Builder();
		for(MarkerOptions m:markers){
			LatLng position=m.getPosition();
			builder.include(new LatLng(position.latitude-2.,position.longitude-2.));
			builder.include(new LatLng(position.latitude+2.,position.longitude+2.));
		}
		LatLngBounds bounds=builder.build();
		CameraUpdate cameraUpdate=CameraUpdateFactory.newLatLngBounds(bounds,MetricsUtils.DpToPx(96,this));
		mMap.animateCamera(cameraUpdate);

		//onClick
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker){
				String id=marker.getId();
				for(CityWithOnlyCurrentInfo city:results){
					if(id.equals(city.markerID)){
						addCity(city);
						break;
					}
				}
			}
		});
		// These results are passed on so that, after a long-press, clicks on the search markers
		// still resolve to their cities.
		setOnMapLongClickListener(results);
	}

	public void setErrorAdapter(){
		getListView().setAdapter(AdapterUtils.getErrorAdapter(this,getString(R.string.error),null));
	}

	public void setLoadingAdapter(){
		getListView().setAdapter(AdapterUtils.getLoadingAdapter(this,getString(R.string.searching)));
	}

	public void setNoCityAdapter(){
		getListView().setAdapter(AdapterUtils.getTwoLinesAdapter(this,getString(R.string.no_city_found),getString(R.string.no_city_found_details)));
	}

	@Override
	public boolean onMenuItemSelected(int featureId,MenuItem item){
		finish();
		return true;
	}

	private ListView getListView(){
		return list;
	}

	/**
	 * Nothing is saved until the user confirms; once the city is added, the saved list reloads and
	 * the screen returns to it with an empty search bar.
	 */
	private void addCity(final CityWithOnlyCurrentInfo c){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.city_add_question,c.baseInfo.name));
		builder.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which){
				c.addToDatabase(ActivitySearch.this,new CityWithOnlyCurrentInfo.onCityAddedListener() {
					@Override
					public void onCityAddedListener(){
						reloadCityList();
						fadeResultListOut();
						fadeEditListIn();
						clearSearchBar();
					}
				});
			}
		});
		builder.setNegativeButton(android.R.string.no,null);
		builder.show();
	}

	private void hideKeyboard(){
		InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(search.getWindowToken(),0);
	}

	private void clearSearchBar(){
		cancel.setVisibility(View.GONE);
		search.setText("");
	}

	/**
	 * Switches to the result panel with a loading row before the lookup starts; each callback
	 * hands its view changes to the UI thread with runOnUiThread.
	 */
	private void search(String query){
		fadeResultListIn();
		edit.setActivated(false);
		fadeEditListOut();
		setLoadingAdapter();
		new CitySearch(this,query) {
			@Override
			public void onEnd(final ArrayList<CityWithOnlyCurrentInfo> results){
				runOnUiThread(new Runnable() {
					@Override
					public void run(){
						// An empty result list shows the two-line no-city message instead of an
						// empty list.
						if(results.isEmpty()){
							setNoCityAdapter();
						}else{
							setAdapter(results);
						}
					}
				});
			}

			@Override
			public void onError(){
				runOnUiThread(new Runnable() {
					public void run(){
						setErrorAdapter();
					}
				});
			}
		}.start();
	}

	/**
	 * Only one long-press marker exists at a time; each new long-press removes the previous one
	 * before adding its own.
	 */
	Marker marker=null;
	/**
	 * A long-press drops a temporary marker titled as loading and looks up cities at that point.
	 * The first match retitles the marker and makes its info window offer that city, while other
	 * markers fall back to the given results by markerID. A failed or empty lookup shows an error
	 * toast and removes that lookup's marker.
	 */
	private void setOnMapLongClickListener(final ArrayList<CityWithOnlyCurrentInfo> results){
		if(mMap!=null){
			mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
				@Override
				public void onMapLongClick(LatLng latlng){
					try{
						final MarkerOptions markerOptions=new MarkerOptions();
						markerOptions.title(getString(R.string.loading));
						markerOptions.position(latlng);
						if(marker!=null) marker.remove();
						// This lookup's own marker: a later long-press replaces the field.
						final Marker probe=marker=mMap.addMarker(markerOptions);
						marker.showInfoWindow();
						new CitySearch(ActivitySearch.this,latlng.latitude,latlng.longitude) {
							@Override
							public void onEnd(final ArrayList<CityWithOnlyCurrentInfo> res){
								// Only the first match is used; a null or empty list goes to
								// onError.
								if(res!=null&&res.size()>=1){
									final CityWithOnlyCurrentInfo city=res.get(0);
									runOnUiThread(new Runnable() {
										@Override
										public void run(){
											// A newer long-press's marker is not this lookup's.
											if(marker!=probe) return;
											marker.setTitle(city.baseInfo.name);
											marker.showInfoWindow();
											mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
												@Override
												public void onInfoWindowClick(Marker clicked){
													String id=clicked.getId();
													// The field holds the marker of the latest
													// long-press, which the check above ensured is this
													// lookup's.
													if(clicked.equals(marker)){
														addCity(city);
													}else{
														if(results!=null){
															for(CityWithOnlyCurrentInfo resultCity:results){
																if(id.equals(resultCity.markerID)){
																	addCity(resultCity);
																	break;
																}
															}
														}
													}
												}
											});
										}
									});
								}else{
									// Called directly, so the toast and marker removal are still
									// posted to the UI thread.
									onError();
								}
							}

							@Override
							public void onError(){
								runOnUiThread(new Runnable() {
									@Override
									public void run(){
										Toast.makeText(ActivitySearch.this,R.string.error,Toast.LENGTH_SHORT).show();
										// The lookup's own marker is removed rather than the
										// field, so a failed older lookup leaves a newer marker in
										// place.
										probe.remove();
									}
								});
							}
						}.start();
					}catch(Exception e){
					}
				}
			});
		}
	}

	private void reloadCityList(){
		// Cities are sorted by their order value, and the difference is cast to int; orders 3 and
		// 5 give -2, so the first comes first. With no saved cities the saved panel is hidden.
		final ArrayList<City> allCities=Database.getInstance(this).getAllCities();
		Collections.sort(allCities,new Comparator<City>() {
			@Override
			public int compare(City lhs,City rhs){
				return (int)(lhs.order-rhs.order);
			}
		});
		if(allCities.isEmpty()){
			fadeEditListOut();
		}
		// The adapter is stored in the field so the drop and remove listeners below refresh this
		// same adapter.
		dragList.setAdapter(adap=AdapterUtils.getDraggableArrayAdapter(this,android.R.layout.simple_list_item_1,allCities));
		dragList.setDropListener(new DragSortListView.DropListener() {
			@Override
			public void drop(int from,int to){
				// The in-memory order changes first so the list redraws at once. The whole order
				// is then written to the database off the main thread.
				// The list is changed and written under its lock, so no drag changes it while a
				// write goes through it, and each write saves the latest order.
				synchronized(allCities){
					City moved=allCities.remove(from);
					allCities.add(to,moved);
				}
				adap.notifyDataSetChanged();
				new Thread(new Runnable() {
					@Override
					public void run(){
						synchronized(allCities){
							Database.getInstance(ActivitySearch.this).setCitiesOrder(allCities);
						}
					}
				}).start();
			}
		});
		dragList.setRemoveListener(new DragSortListView.RemoveListener() {
			@Override
			public void remove(int which){
				final City removed;
				synchronized(allCities){
					// The city is taken out under the same lock the order write uses, so a running
					// write never sees the list change mid-pass.
					removed=allCities.remove(which);
				}
				adap.notifyDataSetChanged();
				new Thread(new Runnable() {
					@Override
					public void run(){
						//if its current city, just disable it
						if(removed instanceof CurrentCity)
							Database.getInstance(ActivitySearch.this).setCurrentCityEnabled(false);
						else Database.getInstance(ActivitySearch.this).removeCity(removed.baseInfo.id);
					}
				}).start();
			}
		});
	}
}
