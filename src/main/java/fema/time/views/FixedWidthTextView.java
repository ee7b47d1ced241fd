/*
 * A text view whose width is fixed to the width of charNumber zeros in its current paint, plus 1
 * px, whatever width the parent offers. The width is computed once, in setCharNumber, so that
 * method must be called again after a change of text size or typeface.
 */
package fema.time.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import font.TextViewRobotoThin;

public class FixedWidthTextView extends TextViewRobotoThin {
	int charNumber, measureSpec;
	
	public FixedWidthTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FixedWidthTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedWidthTextView(Context context) {
		super(context);
	}

	public void setCharNumber(int charNumber) {
		this.charNumber=charNumber;
		
		String maxWidth = "";
		for (int c = 0; c < charNumber; c++)
			maxWidth += "0";
		// The added 1 px makes up for truncating the measured width to an int.
		measureSpec = View.MeasureSpec.makeMeasureSpec((int) getPaint().measureText(maxWidth)+1,
				View.MeasureSpec.EXACTLY);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's width spec is ignored. Before setCharNumber, measureSpec is 0, which
		// MeasureSpec reads as UNSPECIFIED with size 0.
		super.onMeasure(measureSpec, heightMeasureSpec);
	}
}
