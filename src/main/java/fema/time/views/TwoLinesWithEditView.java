/*
 * A card-like row with two stacked text lines on the left and an edit button on the right. The
 * line column takes all width the button leaves, and the first line scrolls as an endless marquee
 * instead of wrapping. The setters forward text, a click listener and button visibility to the
 * child views built in init.
 */
package fema.time.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fema.time.MetricsUtils;
import fema.time.R;

import font.TextViewRobotoLight;

public class TwoLinesWithEditView extends LinearLayout {

	TextViewRobotoLight text1, text2;
	ImageButton edit;

	public TwoLinesWithEditView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TwoLinesWithEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TwoLinesWithEditView(Context context) {
		super(context);
		init();
	}

	public void init() {
		LinearLayout lines = new LinearLayout(getContext());
		lines.setOrientation(VERTICAL);
		text1 = new TextViewRobotoLight(getContext());
		// getDimension gives pixels, already scaled for the screen.
		text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(
				R.dimen.label_font_size));
		// text1 is kept to one line that scrolls: the marquee needs horizontal scrolling, a repeat
		// limit of -1 loops it forever, and setSelected(true) starts it.
		text1.setSingleLine();
		text1.setHorizontallyScrolling(true);
		text1.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		text1.setMarqueeRepeatLimit(-1);
		text1.setSelected(true);
		lines.addView(text1, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		// text2 keeps the default size and line settings, so it can wrap.
		text2 = new TextViewRobotoLight(getContext());
		lines.addView(text2, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		setOrientation(HORIZONTAL);
		// Width 0 with weight 1 gives the column every pixel left after the button, so long text
		// never pushes the button out of the row.
		addView(lines, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		// borderlessButtonStyle as the default style attribute gives the button no boxed
		// background.
		edit = new ImageButton(getContext(), null, android.R.attr.borderlessButtonStyle);
		edit.setImageResource(R.drawable.ic_action_content_edit);
		edit.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		addView(edit, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT));

		// setPadding comes after setBackgroundResource, since setting a background can replace the
		// padding with the drawable's own; 12dp is applied on all four sides.
		int pad12 = MetricsUtils.DpToPx(12, getContext());
		setBackgroundResource(R.drawable.card_clickable);
		setPadding(pad12, pad12, pad12, pad12);
	}

	public void setText1(String text) {
		text1.setText(text);
	}

	public void setText2(String text) {
		text2.setText(text);
	}

	public void setEditOnClickListener(OnClickListener onClickListener) {
		edit.setOnClickListener(onClickListener);
	}

	public void setEditVisible(boolean visible) {
		// GONE rather than INVISIBLE hands the button's width back to the text column.
		edit.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

}
