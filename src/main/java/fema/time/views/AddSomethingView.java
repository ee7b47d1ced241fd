/*
 * Builds a clickable vertical card: a large add icon above a centred 36sp label, with clicks
 * anywhere on the card going to the given listener. Only the (Context, String, OnClickListener)
 * constructor creates these children; the two attribute-set constructors leave the layout empty.
 */
package fema.time.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fema.time.MetricsUtils;
import fema.time.R;

import font.TextViewRobotoCondensed;

public class AddSomethingView extends LinearLayout {
	public AddSomethingView(Context context, String text, View.OnClickListener click) {
		super(context);
		init(text, click);
	}

	public AddSomethingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AddSomethingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressWarnings("deprecation")
	private void init(String text, View.OnClickListener click){
		setOrientation(VERTICAL);
		ImageView addIcon = new ImageView(getContext());
		addIcon.setImageResource(R.drawable.add_big_clickable);
		addIcon.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
		// A height of 0 with weight 1 makes the icon take all the height the label leaves over, so
		// the label keeps its natural height at the bottom.
		addView(addIcon, new LayoutParams(LayoutParams.FILL_PARENT,
				0, 1f));

		TextView label = new TextViewRobotoCondensed(getContext());
		label.setTextColor(getContext().getResources().getColorStateList(R.color.grey_onclick_blue));
		label.setText(text);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
		label.setGravity(Gravity.CENTER_HORIZONTAL);
		int dp48 = MetricsUtils.DpToPx(48, getContext());
		// The 48dp bottom padding keeps the label text clear of the card's lower edge.
		label.setPadding(0, 0, 0, dp48);
		addView(label, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		setOnClickListener(click);
	}
}
