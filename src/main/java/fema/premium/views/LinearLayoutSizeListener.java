/*
 * Lays its children out exactly as a LinearLayout does, but first hands the width and height
 * offered by each measure pass to one optional listener, which setOnSizeChanged sets or replaces.
 */
package fema.premium.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutSizeListener extends LinearLayout {
    public LinearLayoutSizeListener(Context context) {
        super(context);
    }

    public LinearLayoutSizeListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutSizeListener(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public void setOnSizeChanged(onSizeChanged onSizeChanged){
        this.onSizeChanged = onSizeChanged;
    }
    private onSizeChanged onSizeChanged;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The sizes come from the parent's measure specs, not from the measured result, and the
        // listener runs on every pass, even when nothing changed.
        if(onSizeChanged != null) {
            onSizeChanged.onSizeChanged(MeasureSpec.getSize(widthMeasureSpec),
                    MeasureSpec.getSize(heightMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public static interface onSizeChanged {
        void onSizeChanged(int w, int h);
    }
}
