/*
 * A single-line text view whose text keeps scrolling as a marquee without end and which turns down
 * every touch event.
 */
package fema.time.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class TextViewAlwaysMarquee extends TextView {

	public TextViewAlwaysMarquee(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * A marquee only runs on a selected view, so setSelected(true) is what starts the scroll; a
	 * repeat limit of -1 makes it loop forever.
	 */
	private void init() {
		setSingleLine();
		setHorizontallyScrolling(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
		setSelected(true);
	}

	public TextViewAlwaysMarquee(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TextViewAlwaysMarquee(Context context) {
		super(context);
		init();
	}

	
	/**
	 * Returning false without calling super means this view consumes nothing, so the parent treats
	 * each touch as unhandled by it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return false;
	}

}
