/*
 * A NumberPicker that claims every touch it sees: it intercepts events meant for its children and
 * reports each one as handled.
 */
package fema.time.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.NumberPicker;

// Consumes every touch event so that parent views cannot steal it
public class NumberPickerCatchTouches extends NumberPicker {

	public NumberPickerCatchTouches(Context context) {
        super(context);
    }

    public NumberPickerCatchTouches(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPickerCatchTouches(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Super still runs so the picker keeps tracking the gesture, and returning true sends
		// events from its children to onTouchEvent.
		super.onInterceptTouchEvent(ev);
        return true;
	}

	 @Override
     public boolean onTouchEvent(MotionEvent ev) {
         super.onTouchEvent(ev);

         return true;
     }
}
