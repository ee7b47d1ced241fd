/*
 * A thin horizontal progress bar with a round thumb: the line before the thumb is drawn solid, the
 * rest faint, and at or past max the whole line is solid with no thumb. Progress 0..max maps to x
 * from RADIUS to width - RADIUS, so the circle never reaches the edges. setMax should be called
 * before setProgress, since both onDraw and setProgress divide by max.
 */
package fema.time.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import fema.time.MetricsUtils;

public class BIgProgreesBar extends View {
	final Paint paint = new Paint();
	int max, progress;
	static final int COLOR_CIRCLE = 0xff3eb6e3;
	static final int COLOR = 0xaf3eb6e3;
	static final int COLOR_DISABLED = 0x2f3eb6e3;
	/**
	 * Thumb radius in pixels (8dp). It also insets both ends of the line.
	 */
	private float RADIUS;
	
	public BIgProgreesBar(Context context) {
		super(context);
		paint.setStrokeWidth(MetricsUtils.preciseDpToPx(4,getContext()));
		paint.setAntiAlias(true);
		RADIUS=MetricsUtils.DpToPx(8,getContext());
	}

	public BIgProgreesBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStrokeWidth(MetricsUtils.preciseDpToPx(4,getContext()));
		paint.setAntiAlias(true);
		RADIUS=MetricsUtils.DpToPx(8,getContext());
	}

	public BIgProgreesBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setStrokeWidth(MetricsUtils.preciseDpToPx(4,getContext()));
		paint.setAntiAlias(true);
		RADIUS=MetricsUtils.DpToPx(8,getContext());
	}
	
	public void setMax(int max){
		this.max=max;
	}
	
	public void setProgress(int progress){
		float width = getWidth();
		// Only the strip between the old and new thumb x (placed as onDraw places it), widened by
		// RADIUS + 2 px, is redrawn, so both thumb positions get repainted.
		float prec=(width - 2*RADIUS)*this.progress/max + RADIUS;
		float next = (width - 2*RADIUS)*progress/max + RADIUS;
		this.progress = progress;
		// postInvalidate can be called from any thread. The height is the whole view.
		this.postInvalidate((int)(Math.min(prec,next)-RADIUS-2),0,(int)(Math.max(prec,next)+RADIUS+2),getHeight());
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float height = getHeight();
		int width = getWidth();
		float middle = height / 2;
		
		// A countdown that has overrun (progress beyond max) also lands here and shows a full bar.
		if (progress >= max) {
			paint.setColor(COLOR);
			canvas.drawLine(RADIUS, middle, width-RADIUS, middle, paint);
		} else {
			// Example: width 216, RADIUS 8, progress 50 of 100 gives (200 * 50 / 100) + 8 = 108,
			// the centre.
			float xPos = (width - 2*RADIUS) *progress/max + RADIUS;
			paint.setColor(COLOR_DISABLED);
			canvas.drawLine(xPos, middle, width - RADIUS, middle, paint);
			paint.setColor(COLOR);
			canvas.drawLine(RADIUS, middle, xPos, middle, paint);
			paint.setColor(COLOR_CIRCLE);
			canvas.drawCircle(xPos, middle, RADIUS, paint);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is forced to exactly one thumb diameter, while the parent's width spec is
		// kept.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(2*RADIUS),MeasureSpec.EXACTLY));
	}

}
