package fema.time.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonAlwaysMarquee extends Button {

	int color;
	public ButtonAlwaysMarquee(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ButtonAlwaysMarquee(Context context) {
		super(context);
		init();
	}
	

    public ButtonAlwaysMarquee(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
	private void init(){
		setSingleLine();
		setHorizontallyScrolling(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// -1 repeats the marquee forever. Selected state lets it scroll without focus.
		setMarqueeRepeatLimit(-1);
		this.setSelected(true);
		// The color from the layout or theme, until setTextColor(int) gives another.
		color = getCurrentTextColor();
	}

	@Override
	public void setTextColor(int color) {
		this.color=color;
		super.setTextColor(color);
	}
	
	/**
	 * Disabled text shows light grey. Enabling restores the last color passed to
	 * setTextColor(int), at first the layout's or the theme's.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setTextColor(enabled?color:Color.LTGRAY);
		super.setEnabled(enabled);
	}

}
