/*
 * Passes the sizes offered in each measure pass to an optional listener before the layout measures
 * itself.
 */
package fema.time.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutSizeListener extends LinearLayout {

    private onSizeChanged onSizeChanged;

    public interface onSizeChanged {
        public void onSizeChanged(int w, int h);
    }

    public LinearLayoutSizeListener(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LinearLayoutSizeListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutSizeListener(Context context) {
        super(context);
    }

    public void setOnSizeChanged(onSizeChanged onSizeChanged) {
        this.onSizeChanged = onSizeChanged;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The values are the parent's spec sizes, not the measured result. They arrive on every
        // pass, even when nothing has changed.
        if(onSizeChanged != null)
            onSizeChanged.onSizeChanged(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
        super.onMeasure(widthSpec, heightSpec);
    }
}
