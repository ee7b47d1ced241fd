/*
 * Draws a translucent bar from the left edge, behind the children, whose width is lap / max of the
 * view's width. setLap repaints only the strip that changed.
 */
package fema.time.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LapView extends LinearLayout{

    static final int COLOR = 0x2f3eb6e3;
    final Paint paint;
    long lap;
    long max;

    public LapView(Context context) {
        super(context);
        // Without this, a LinearLayout skips onDraw.
        setWillNotDraw(false);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(COLOR);
    }

    public LapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(COLOR);
    }

    public LapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(COLOR);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth() * (float)lap / (float)max, getHeight(), paint);
    }

    /**
     * Nothing is redrawn here; the new max takes effect at the next draw or setLap.
     */
    public void setMax(long max) {
        this.max = max;
    }

    public void setLap(long lap) {
        final float width = getWidth();

        int prev;
        int news;

        prev = (int)(this.lap * width / max);
        news = (int)(lap * width / max);
        this.lap = lap;

        // Invalidates between the old and new bar ends with 2px to spare. Example: width 200, max
        // 1000 and lap going from 250 to 300 give 50 and 60, so x 48 to 62 is redrawn.
        invalidate(Math.min(prev, news) - 2, 0, Math.max(prev, news) + 2, getHeight());
    }
}
