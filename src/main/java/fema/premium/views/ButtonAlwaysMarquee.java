package fema.premium.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that passes the tests to make the text scroll.
 *
 */
public class ButtonAlwaysMarquee extends Button {
    public ButtonAlwaysMarquee(Context context) {
        super(context);
        init();
    }

    public ButtonAlwaysMarquee(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ButtonAlwaysMarquee(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setSingleLine();
        setHorizontallyScrolling(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 repeats the marquee forever.
        setMarqueeRepeatLimit(-1);
        // A marquee only scrolls while the view is selected or focused, so selecting it here keeps
        // the text scrolling without needing focus.
        setSelected(true);
        // The colour from the layout or theme, until setTextColor(int) gives another.
        color = getCurrentTextColor();
    }
    int color;
    public void setTextColor(int color) {
        this.color=color;
        super.setTextColor(color);
    }
    public void setEnabled(boolean en) {
        // Enabling restores the colour last passed to setTextColor (at first the layout's or the
        // theme's), and disabling shows light gray instead.
        super.setTextColor(en?color:Color.LTGRAY);
        super.setEnabled(en);
    }
}
