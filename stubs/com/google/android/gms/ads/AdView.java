// Stand-in for the Play services ad banner: a plain light grey box labelled "Ad", 50dp high.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private final Paint fill = new Paint();
	private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AdView(Context context) {
		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		fill.setColor(Color.LTGRAY);
		text.setColor(Color.DKGRAY);
		text.setTextAlign(Paint.Align.CENTER);
		text.setTextSize(16 * getResources().getDisplayMetrics().density);
	}

	/**
	 * Unlike the Play services AdView, which loads an ad for the request, this stub ignores the
	 * request and only redraws its fixed grey box.
	 */
	public void loadAd(AdRequest request) {
		invalidate();
	}

	/** The stand-in holds no ad content, so there is nothing to release. */
	public void destroy() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (50 * getResources().getDisplayMetrics().density + 0.5f);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth(), getHeight(), fill);
		float y = getHeight() / 2f - (text.descent() + text.ascent()) / 2f;
		canvas.drawText("Ad", getWidth() / 2f, y, text);
	}
}
