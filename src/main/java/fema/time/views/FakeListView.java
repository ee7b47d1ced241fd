/*
 * A ScrollView that shows every item of a ListAdapter at once as children of one vertical
 * LinearLayout, with no view recycling. Each data change clears the layout and rebuilds all rows
 * with getView, always passing a null convertView, so every row is a new view.
 */
package fema.time.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

public class FakeListView extends ScrollView {

	public FakeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public FakeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FakeListView(Context context) {
		super(context);
		init();
	}

	LinearLayout ll;

	private void init() {
		ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		addView(ll);
	}

	ListAdapter adap;
	DataSetObserver observer;

	public void setAdapter(ListAdapter adap) {
		// The previous adapter's changes no longer rebuild these rows.
		if (this.adap != null)
			this.adap.unregisterDataSetObserver(observer);
		this.adap = adap;
		ll.removeAllViews();
		// The observer is kept in a field so the next setAdapter can unregister it. Only onChanged
		// triggers a rebuild.
		adap.registerDataSetObserver(observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				onDataChanged();
			}
		});
		int count = adap.getCount();
		// Every row is built immediately, so large adapters create all their views up front.
		for (int c = 0; c < count; c++)
			ll.addView(adap.getView(c, null, ll));
	}

	private void onDataChanged() {
		// Old row views are discarded, not reused.
		ll.removeAllViews();
		int count = adap.getCount();
		for (int c = 0; c < count; c++)
			ll.addView(adap.getView(c, null, ll));
	}
}
