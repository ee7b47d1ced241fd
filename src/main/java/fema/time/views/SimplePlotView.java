/*
 * Draws a card that plots one layer at a time of the values from a PlotDatasProvider. It has a
 * large title showing the layer name, an inner PlotView that draws points, connecting lines,
 * captions and column labels, and a bar of icon buttons that switch layers when there is more than
 * one. init builds the widgets according to the two XML flags. setPlotDatasProvider fills the
 * button bar and selects layer 0, and setLayerSelection hands the index to PlotView, which
 * recomputes its caption rows before the view is re-measured. The provider must be set before
 * notifyDataSetChanged or setLayerSelection, since both read it without a null check.
 */
package fema.time.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fema.time.MetricsUtils;
import fema.time.R;

public class SimplePlotView extends LinearLayout{
	private static final LinearLayout.LayoutParams	LAYOUT_PARAMS	= new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

	/**
	 * Minimum height in dp of each layer button; the non-fixed-width plot also reserves this much
	 * height per layer.
	 */
	public static final int							ICON_MIN_HEIGHT	= 36;
	PlotDatasProvider								data;
	TextView										title;
	PlotView										plot;
	LinearLayout									bottomBar;
	/**
	 * Horizontal space per point in pixels (60dp). It only affects measuring when fixedWidth is
	 * set.
	 */
	private float									width;
	private boolean									fixedWidth;
	private boolean									labelsAtBottom;
	/**
	 * Point count of the last onDraw, compared by notifyDataSetChanged to choose between re-layout
	 * and redraw.
	 */
	public int										lastCount;

	public SimplePlotView(Context context){
		super(context);
		init(null);
	}

	public SimplePlotView(Context context, AttributeSet attrs){
		super(context, attrs);
		init(attrs);
	}

	public SimplePlotView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init(attrs);
	}

	/**
	 * Both flags must be read before anything is built, because every layout choice below depends
	 * on them. Without attributes, labelsAtBottom keeps its default false.
	 */
	private void init(AttributeSet attrs){
		if(attrs != null){
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SimplePlotView);
			for(int i = 0; i<a.getIndexCount(); i++){
				// styleable indices: 0 = fixed width, 1 = labels at bottom
				switch(a.getIndex(i)){
					case R.styleable.SimplePlotView_fixed_width:
						fixedWidth = a.getBoolean(i, false);
						break;
					case R.styleable.SimplePlotView_layers_at_bottom:
						labelsAtBottom = a.getBoolean(i, false);
						break;
				}
			}
			a.recycle();
		}else{
			fixedWidth = false;
		}
		width = MetricsUtils.DpToPx(60, getContext());
		int padding = MetricsUtils.DpToPx(16, getContext());
		setBackgroundResource(R.drawable.card);
		setOrientation(LinearLayout.VERTICAL);
		title = new TextViewAlwaysMarquee(getContext());
		// From Jelly Bean on, the system light family is used; older versions load the bundled
		// font asset instead.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			title.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		}else{
			title.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "roboto-light.ttf"));
		}
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
		title.setPadding(padding / 2, 0, 0, 0);
		addView(title);
		// A horizontal container puts the button bar beside the plot. A vertical container stacks
		// the plot above the bar.
		LinearLayout container = new LinearLayout(getContext());
		if(labelsAtBottom){
			container.setOrientation(LinearLayout.VERTICAL);
		}
		bottomBar = new LinearLayout(getContext(), null, android.R.attr.buttonBarStyle);
		// With the bar at the side it is added before the plot so it sits on the left. With labels
		// at the bottom it is added after the plot further down.
		if(!labelsAtBottom){
			bottomBar.setOrientation(LinearLayout.VERTICAL);
			container.addView(bottomBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		addView(container);
		plot = new PlotView(getContext());
		// With a fixed width the plot can grow wider than the screen, so it scrolls inside a
		// HorizontalScrollView at a fixed 220dp height. fillViewport stretches a short plot to the
		// visible width. The bottom padding then goes on the plot inside the scroller rather than
		// on the container.
		if(fixedWidth){
			HorizontalScrollView scroll = new HorizontalScrollView(getContext());
			scroll.setFillViewport(true);
			scroll.addView(plot, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, MetricsUtils.DpToPx(220, getContext())));
			plot.setPadding(0, 0, 0, padding / 2);
			container.addView(scroll, labelsAtBottom ? new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT) : new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}else{
			container.addView(plot, labelsAtBottom ? new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT) : new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			container.setPadding(0, 0, 0, padding / 2);
		}
		if(labelsAtBottom){
			container.addView(bottomBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * The button bar is rebuilt from scratch on each call, so replacing the provider leaves no
	 * stale buttons. With one layer or none the bar is hidden.
	 */
	public void setPlotDatasProvider(PlotDatasProvider data){
		this.data = data;
		if(data.getPlotLayersCount() > 1){
			bottomBar.setVisibility(View.VISIBLE);
			bottomBar.removeAllViews();
			for(int i = 0; i<data.getPlotLayersCount(); i++){
				// Each button gets weight 1 along the bar's axis: equal widths when the bar is at
				// the bottom, equal heights when it is vertical at the side.
				bottomBar.addView(getBottomBarBotton(data.getPlotLayerName(i), data.getPlotLayerIcon(i), i),
						labelsAtBottom ?
								new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1) :
								new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1));
			}
		}else{
			bottomBar.setVisibility(View.GONE);
		}
		// Always selects layer 0, so the provider must report at least one layer for the title and
		// plot to be set.
		setLayerSelection(0);
	}

	/**
	 * A changed point count alters the fixed-width measurement, so it needs a new layout;
	 * otherwise a redraw is enough.
	 */
	public void notifyDataSetChanged(){
		if(lastCount != data.getPointCount(plot.plotLayerDisplayed))
			plot.requestLayout();
		else{
			plot.invalidate();
		}
	}

	/**
	 * Redraws only the strip around one point index; see PlotView.invalidate(int).
	 */
	public void notifyDataSetChanged(int pointChanged){
		plot.invalidate(pointChanged);
	}

	/**
	 * The title follows the selected layer. requestLayout is needed because the point count, and
	 * with it the measured width, may differ between layers.
	 */
	public void setLayerSelection(int plotLayerIndex){
		plot.setPlotLayerDisplayed(plotLayerIndex);
		title.setText(data.getPlotLayerName(plotLayerIndex));
		plot.requestLayout();
	}

	/**
	 * Each button closes over its layer index. A tap switches to that layer, and a long press
	 * shows the layer name as a toast.
	 */
	private ImageButton getBottomBarBotton(final String name, final int iconID, final int index){
		return new ImageButton(getContext(), null, android.R.attr.buttonBarButtonStyle){
			{
				setOnLongClickListener(new View.OnLongClickListener(){
					@Override
					public boolean onLongClick(View v){
						Toast.makeText(getContext(), name, Toast.LENGTH_SHORT).show();
						return true;
					}
				});
				setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						setLayerSelection(index);
					}
				});
				setImageResource(iconID);
				setMinimumHeight(MetricsUtils.DpToPx(ICON_MIN_HEIGHT, getContext()));
				setScaleType(ScaleType.CENTER_INSIDE);
			}
		};
	}

	/**
	 * Draws the selected layer as evenly spaced columns, one per point. Each sub-plot adds a
	 * translucent polyline, a circle per point and a caption above or below the circle.
	 */
	private class PlotView extends View{
		Paint	plotPaint	= new Paint();
		Paint	labels;
		Paint	gridPaint;
		Paint	circlePaint;
		/**
		 * Line height measured from plotPaint, whose text size is left at the default. It is used
		 * for the caption rows.
		 */
		float	textHeight;
		float	availableHeight;
		float	labeltHeight;
		float	radius;
		/**
		 * Whether any caption of the selected layer is drawn above or below its point. Each flag
		 * reserves one row of textHeight.
		 */
		boolean	hasLabelTop, hasLabelBottom;
		int		plotLayerDisplayed;

		public PlotView(Context context){
			super(context);
			plotPaint.setStrokeWidth(MetricsUtils.DpToPx(2, context));
			plotPaint.setAntiAlias(true);
			Paint.FontMetrics metrics = plotPaint.getFontMetrics();
			textHeight = metrics.descent-metrics.ascent+metrics.leading;
			circlePaint = new Paint();
			circlePaint.setAntiAlias(true);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				circlePaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
			}else{
				circlePaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "roboto-condensed.ttf"));
			}
			circlePaint.setTextAlign(Paint.Align.CENTER);
			circlePaint.setTextSize(MetricsUtils.SpToPx(14, context));
			gridPaint = new Paint();
			gridPaint.setAntiAlias(true);
			radius = MetricsUtils.preciseDpToPx(8, getContext());
			labels = new Paint();
			labels.setAntiAlias(true);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				labels.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
			}else{
				labels.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "roboto-condensed.ttf"));
			}

			labels.setTextAlign(Paint.Align.CENTER);
			labels.setTextSize(MetricsUtils.SpToPx(16, context));
			labels.setColor(0xFF323232);
			metrics = labels.getFontMetrics();
			labeltHeight = metrics.descent-metrics.ascent+metrics.leading;
		}

		/**
		 * Fixed width: at least the offered width, or one width step per point. For example, 12
		 * points at 120px each give 1440px. Otherwise the height spec is built from the larger of
		 * one button height per layer and a third of the offered width; with 3 layers and 900px
		 * this is max(108dp, 300px).
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
			if(fixedWidth){
				super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(MeasureSpec.getSize(widthMeasureSpec), data != null ? (int) (width*data.getPointCount(plotLayerDisplayed)) : 0), MeasureSpec.EXACTLY), heightMeasureSpec);
			}else{
				super.onMeasure(widthMeasureSpec, Math.max(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.makeMeasureSpec(Math.max(data != null ? MetricsUtils.DpToPx(data.getPlotLayersCount()*ICON_MIN_HEIGHT, getContext()) : 0, MeasureSpec.getSize(widthMeasureSpec)/3), MeasureSpec.EXACTLY)));
			}
			// availableHeight depends on the measured height, so it has to be refreshed after
			// every measure.
			recomputeAvailableHeight();
		}

		/**
		 * The dirty strip spans from half a column before this point's column to half a column
		 * past the next one, trimmed by the radius. It covers the point and the lines to its
		 * neighbours. For example, width 600 with 6 points gives rect 100, and point 2 dirties
		 * from about 150+radius to 350-radius.
		 */
		void invalidate(int point){
			float rect = (float) getWidth()/data.getPointCount(plotLayerDisplayed);
			invalidate((int) (point*rect-rect/2+radius-1), 0, (int) (point*rect+rect*3/2-radius+2), getHeight());
		}

		@Override
		protected void onDraw(Canvas canvas){
			super.onDraw(canvas);
			if(data != null){
				int n = data.getPointCount(plotLayerDisplayed);
				// Stored here so notifyDataSetChanged can later tell whether the point count
				// changed since this draw.
				lastCount = n;
				int width = getWidth();
				float rect = (float) width/n;
				// Baseline of the column labels. Stems and the grid stop a label height above it.
				int max = getHeight()-getPaddingBottom();
				float x, y;
				for(int i = 0; i<data.getPlotLayerSubPlotsCount(plotLayerDisplayed); i++){
					int color = data.getPlotLayerColor(plotLayerDisplayed, i);
					plotPaint.setColor(color);
					// setColor also resets the alpha, so the 64 alpha has to be applied after it
					// to make the polyline translucent.
					plotPaint.setAlpha(64);
					circlePaint.setColor(color);
					for(int j = 0; j<n; j++){
						x = rect*j+rect/2;
						y = getY(data.getPointValue(plotLayerDisplayed, j, i));
						// Grid lines and column labels are per column, not per sub-plot, so they
						// are drawn only during the first sub-plot's pass.
						if(i == 0){
							gridPaint.setColor(0xFFE0E0E0);
							canvas.drawLine(x, 0, x, max-labeltHeight, gridPaint);
							canvas.drawText(data.getPointLabel(plotLayerDisplayed, j).toUpperCase(),
								x, max,
								labels);
						}
						gridPaint.setColor(0xFFD0D0D0);
						canvas.drawLine(x, max-labeltHeight, x, y, gridPaint);
						// Each point is joined to the previous one, so the first column draws no
						// line.
						if(j > 0){
							canvas.drawLine(rect*(j-1)+rect/2, getY(data.getPointValue(plotLayerDisplayed, j-1, i)), x, y, plotPaint);
						}
						canvas.drawCircle(x, y, radius, circlePaint);
						// A caption above has its baseline half a text row above the circle. A
						// caption below sits one and a half rows beneath it.
						canvas.drawText(data.getPointCaption(plotLayerDisplayed, j, i), x, (data.drawTextUp(plotLayerDisplayed, i, j) ? -radius-textHeight/2 : radius+textHeight+textHeight/2)+y, circlePaint);
					}
				}
			}
		}

		/**
		 * Maps a value linearly so the max ends at the top and the min at the bottom of
		 * availableHeight, shifted down by the radius and the top caption space. For example, min
		 * 0, max 10 and value 5 give radius + availableHeight/2 + textHeight, or 3*textHeight when
		 * captions sit above.
		 */
		public float getY(double y){
			double min = data.getMinValue(plotLayerDisplayed);
			return radius+(float) (1-(y-min)/(data.getMaxValue(plotLayerDisplayed)-min))*availableHeight+(hasLabelTop ? 3*textHeight : textHeight);
		}

		public void setPlotLayerDisplayed(int plotLayerDisplayed){
			this.plotLayerDisplayed = plotLayerDisplayed;
			int subPlots = data.getPlotLayerSubPlotsCount(plotLayerDisplayed);
			int points = data.getPointCount(plotLayerDisplayed);
			hasLabelBottom = false;
			hasLabelTop = false;
			// Scans every caption of the layer, but stops as soon as both directions have been
			// seen, since nothing more can change.
			out: for(int i = 0; i<subPlots; i++){
				for(int j = 0; j<points; j++){
					if(data.drawTextUp(plotLayerDisplayed, i, j)){
						hasLabelTop = true;
						if(hasLabelBottom) break out;
					}else{
						hasLabelBottom = true;
						if(hasLabelTop) break out;
					}
				}
			}
			recomputeAvailableHeight();
			invalidate();
		}

		/**
		 * Subtracts from the measured height two radii, one text row per caption direction in use
		 * plus two spare rows, the label row and the vertical padding. getY spreads values over
		 * what remains.
		 */
		private void recomputeAvailableHeight(){
			availableHeight = getMeasuredHeight()-2*radius-((hasLabelTop ? 1 : 0)+(hasLabelBottom ? 1 : 0)+2)*textHeight-labeltHeight-getPaddingBottom()-getPaddingTop();
		}
	}

	/**
	 * Layer indexes run from 0 to getPlotLayersCount()-1, point indexes from 0 to
	 * getPointCount(layer)-1, and sub-plot indexes from 0 to getPlotLayerSubPlotsCount(layer)-1.
	 */
	public interface PlotDatasProvider{
		int getPlotLayersCount();

		int getPointCount(int plotLayerIndex);

		int getPlotLayerSubPlotsCount(int plotLayerIndex);

		int getPlotLayerColor(int plotLayerIndex, int subPlotLayersIndex);

		String getPointCaption(int plotLayerIndex, int index, int subPlotLayersIndex);

		String getPointLabel(int plotLayerIndex, int index);

		String getPlotLayerName(int plotLayerIndex);

		boolean drawTextUp(int plotLayerIndex, int subPlotLayersIndex, int index);

		double getMinValue(int plotLayerIndex);

		double getMaxValue(int plotLayerIndex);

		double getPointValue(int plotLayerIndex, int index, int subPlotLayersIndex);

		int getPlotLayerIcon(int plotLayerIndex);
	}
}
