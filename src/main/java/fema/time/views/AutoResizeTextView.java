/*
 * A TextView that picks its own text size, in pixels, so its text fits on one line across the
 * view's width minus padding. Whenever the text, the width or either size bound changes, refitText
 * measures the text at trial sizes between the bounds, using a copy of the view's paint, and
 * applies the size it finds. The default bounds are 17sp and 150sp, converted to pixels.
 */
package fema.time.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoResizeTextView extends TextView {

	/**
	 * Number of bisection steps, each halving the search interval, so the final interval is (max -
	 * min) / 128 wide.
	 */
	private static final int PRECISION = 7;
	private float maxTextSize, minTextSize;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoResizeTextView(Context context) {
		super(context);
		init();

	}

	public float SptoPixel(float sp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
				getResources().getDisplayMetrics());
	}

	private void init() {
		// The bounds are kept in pixels because refitText applies its result with COMPLEX_UNIT_PX,
		// so the setters below also take pixels.
		maxTextSize = SptoPixel(150);
		minTextSize = SptoPixel(17);
	}

	public void setMaxTextSize(float textSize) {
		maxTextSize = textSize;
		refitText(this.getText().toString(), this.getWidth(), this.getHeight());
	}

	public void setMinTextSize(float textSize) {
		minTextSize = textSize;
		refitText(this.getText().toString(), this.getWidth(), this.getHeight());
	}

	/**
	 * Resize the text size with default width and height
	 */
	private void refitText(String text, int textWidth, int textHeight) {
		float newTextSize = refitText(text, textWidth, textHeight, PRECISION,
				minTextSize, maxTextSize);
		setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
	}

	/**
	 * Compute the text size that fits the specified width, searching
	 * between min and max with a fixed number of bisection steps
	 */
	private float refitText(String text, int textWidth, int textHeight,
			int precision, float amin, float amax) {
		float newSize;
		// Before layout the width is 0, so the minimum size is used until onSizeChanged reports a
		// real width.
		if (textWidth > 0) {
			int availableWidth = textWidth - this.getPaddingLeft()
					- this.getPaddingRight();
			int availableHeight = textHeight - getPaddingBottom()
					- getPaddingTop();
			float trySize, min = amin;
			float max = amax;
			// Trial sizes are set on a copy so the view's own paint keeps its current size while
			// searching.
			Paint p = new Paint(getPaint());

			// If the largest size fits, it is used. If even the smallest does not fit, the
			// smallest is used anyway and the text may overflow. Otherwise the loop keeps min
			// fitting and max not fitting.
			if (ciSta(max, text, availableWidth, availableHeight, p)) {
				newSize = max;
			} else if (!ciSta(min, text, availableWidth, availableHeight, p)) {
				newSize = min;
			} else {
				for (int i = 0; i < precision; i++) {
					trySize = (min + max) / 2.0f;
					if (ciSta(trySize, text, availableWidth, availableHeight, p))
						min = trySize;
					else
						max = trySize;
				}
				newSize = ((min + max) / 2.0f);
			}
		} else {
			newSize = amin;
		}
		return newSize;
	}

	final Rect bound = new Rect();

	private boolean ciSta(float trySize, String text, int availableWidth,
			int availableHeight, Paint p) {
		p.setTextSize(trySize);
		p.getTextBounds(text, 0, text.length(), bound);
		// A size fits only if the text bounds are at least 20 px narrower than the available
		// width. Height is never checked.
		return bound.width() < availableWidth - 20;
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) {
		refitText(text.toString(), this.getWidth(), this.getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A change in height alone does not refit, because the fit depends only on width.
		if (w != oldw) {
			refitText(this.getText().toString(), w, h);
		}
	}

}
