/*
 * An overflow-icon image button that opens a modal ListPopupWindow, anchored to itself and 250dp
 * wide, when clicked. Items come from setAdapter or from setItems, which wraps a string array.
 * Choosing an item first dismisses the popup, then forwards the click to the given listener, if
 * any. All three constructors do the same setup.
 */
package fema.time.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListPopupWindow;

import fema.time.MetricsUtils;
import fema.time.R;

public class HoloMenu extends ImageButton {
	ListPopupWindow popup;
	public HoloMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundResource(R.drawable.white_clickable);
		setImageResource(R.drawable.ic_action_overflow_holo_light);
		setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		popup = new ListPopupWindow(getContext());
		popup.setAnchorView(this);
		popup.setModal(true);
		popup.setWidth(MetricsUtils.DpToPx(250, getContext()));
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.show();
			}
		});
	}
	public HoloMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.white_clickable);
		setImageResource(R.drawable.ic_action_overflow_holo_light);
		setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		popup = new ListPopupWindow(getContext());
		popup.setAnchorView(this);
		popup.setModal(true);
		popup.setWidth(MetricsUtils.DpToPx(250, getContext()));
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.show();
			}
		});
	}
	public HoloMenu(Context context) {
		super(context);
		setBackgroundResource(R.drawable.white_clickable);
		setImageResource(R.drawable.ic_action_overflow_holo_light);
		setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		popup = new ListPopupWindow(getContext());
		popup.setAnchorView(this);
		popup.setModal(true);
		popup.setWidth(MetricsUtils.DpToPx(250, getContext()));
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.show();
			}
		});
	}
	
	
	
	
	
	/**
	 * Each call replaces the popup's adapter and its click handler.
	 */
	public void setAdapter(BaseAdapter adap, final AdapterView.OnItemClickListener onItemClick){
		popup.setAdapter(adap);
		popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popup.dismiss();
				// A null listener is allowed. The popup then just closes on selection.
				if(onItemClick!=null)onItemClick.onItemClick(parent, view, position, id);
			}
		});
	}

	/**
	 * The light icon is also the default set by the constructors.
	 */
	public void setHoloLight(){
		setImageResource(R.drawable.ic_action_overflow_holo_light);
	}
	public void setHoloDark(){
		setImageResource(R.drawable.ic_action_overflow_holo_dark);
	}

	public void setItems(String[] strings,final AdapterView.OnItemClickListener onItemClick) {
		// Each string becomes one row in the platform's simple_list_item_1 layout.
		setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, strings),onItemClick);
	}

}
