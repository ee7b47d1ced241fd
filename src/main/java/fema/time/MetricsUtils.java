/*
 * Converts between px, dp and sp using a context's display metrics, and caches the screen size in
 * static fields filled by either init overload. getTextSizeToFit binary searches for the largest
 * text size between a minimum and maximum whose text fits a view, with ciSta doing each trial.
 * ciSta sets the size on the caller's Paint and writes the measured bounds into a shared Rect,
 * which getTextSizeToFit reads for its result, so the Paint ends holding the last size tried.
 */
package fema.time;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import fema.time.utils.Pointer;

public class MetricsUtils {
	/**
	 * All four stay 0 until an init overload runs, so readers before that see a zero screen size.
	 */
	public static int 
			Measuredwidth_px=0,
			Measuredheight_px=0,
			Measuredwidth_dp=0,
			Measuredheight_dp=0;
	
	public static void init (final Activity act){
		Point size = new Point();
	    WindowManager w = act.getWindowManager();
	  
	    // API 13 and later use getSize; older versions use the deprecated width and height
	    // getters.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
	    {
	        w.getDefaultDisplay().getSize(size);
	        Measuredwidth_px=size.x;
	        Measuredheight_px=size.y;
	    }
	    else
	    {
	        @SuppressWarnings("deprecation")
	        Display d = w.getDefaultDisplay();
	        Measuredwidth_px=d.getWidth();
	        Measuredheight_px=d.getHeight();
	    }
	    Measuredwidth_dp=PxToDp(Measuredwidth_px, act);
	    Measuredheight_dp=PxToDp(Measuredheight_px, act);
	}
	
	/**
	 * Reads the size from the resources' DisplayMetrics, so no Activity is needed.
	 */
	public static void init(Context context){
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		Measuredwidth_px=metrics.widthPixels;
		Measuredheight_px=metrics.heightPixels;
		Measuredwidth_dp=PxToDp(Measuredwidth_px, context);
	    Measuredheight_dp=PxToDp(Measuredheight_px, context);
	}
	
	/**
	 * Divides by density and rounds, e.g. 1080 px at density 3.0 gives 360 dp.
	 */
	public static int PxToDp(int px, Context context) {
	      Resources r = context.getResources();
	      float dp = px / r.getDisplayMetrics().density;
	      return Math.round(dp);
	}

	/**
	 * Multiplies by density and rounds, e.g. 8 dp at density 2.0 gives 16 px.
	 */
	public static int DpToPx(int dp, Context context) {
	      Resources r = context.getResources();
	      float f = dp * r.getDisplayMetrics().density;
	      return Math.round(f);
	}
	public static float preciseDpToPx(int dp, Context context){
	      Resources r = context.getResources();
	      return dp * r.getDisplayMetrics().density;
	}


	/**
	 * scaledDensity includes the user's font scale, unlike density.
	 */
	public static float PxToSp(float px, Context context){
	      Resources r = context.getResources();
	      return px/r.getDisplayMetrics().scaledDensity;
	}
	public static float SpToPx(int sp, Context context){
	      Resources r = context.getResources();
	      return sp*r.getDisplayMetrics().scaledDensity;
	}
	
	/**
	 * from a paint object and the text it set the best text size to fit in the wanted view size
	 */
	public static TextFitResult getTextSizeToFit(Paint paint, final String text, final int viewWidth, final int viewHeight, final float minTextSize, final float maxTextSize){
		// Reused by every ciSta trial, so after each call it holds that trial's measurement.
		Rect textBounds = new Rect();//get text Bounds 
		Pointer<FontMetrics> fontPtr = new Pointer<FontMetrics>();
		// If the maximum size already fits it is returned directly.
		if(ciSta(maxTextSize, text, viewWidth, viewHeight, paint, textBounds, fontPtr)){
			return new TextFitResult(maxTextSize, textBounds.width(), textBounds.height());
		}
		// If even the minimum size fails, the minimum is returned anyway, with the bounds measured
		// at that size.
		if(!ciSta(minTextSize, text, viewWidth, viewHeight, paint, textBounds, fontPtr)){
			return new TextFitResult(minTextSize, textBounds.width(), textBounds.height());
		}
		float start=minTextSize, end=maxTextSize;
		// Thirteen halvings shrink the range by 8192 times, e.g. a range of 10 to 90 ends about
		// 0.01 wide; start stays a fitting size and end a failing one.
		for(int i=0; i<=12; i++){
			float pivot = (start+end)/2f;
			if(ciSta(pivot, text, viewWidth, viewHeight, paint, textBounds, fontPtr)){
				start=pivot;
			}else{
				end=pivot;
			}
		}
		// The returned size is the midpoint of the final range, while the width and height come
		// from the last size tried in the loop.
		float pivot = (start+end)/2f;
		return new TextFitResult(pivot, textBounds.width(), textBounds.height());
	}
	
	/**
	 * has text fit size
	 * @param paint will be modified with new the textSize
	 */
	private static boolean ciSta(float size, final String text, final int viewWidth, final int viewHeight, Paint paint, Rect textBounds, Pointer<FontMetrics> fontPtr){
		paint.setTextSize(size);
		paint.getTextBounds(text, 0, text.length(), textBounds);
		// The FontMetrics object is created on the first trial and refilled on later ones.
		if(fontPtr.value==null){
			fontPtr.value=paint.getFontMetrics();
		}else{
			paint.getFontMetrics(fontPtr.value);
		}
		// Line height is descent minus ascent plus leading; ascent is negative, so this adds the
		// two extents.
		float labeltHeight = fontPtr.value.descent-fontPtr.value.ascent+fontPtr.value.leading;
		// Text fits when its width is below viewWidth minus 20 and both its glyph height and line
		// height are below viewHeight minus 15.
		boolean toret = textBounds.width()<viewWidth-20 && textBounds.height()<viewHeight-15 && labeltHeight<viewHeight-15;
		// Run after the fit test, this moves the rect to top 0 and makes its height the larger of
		// glyph height and line height.
		textBounds.bottom = (textBounds.bottom-textBounds.top);//correcting textHeight
		textBounds.top = 0;
		textBounds.bottom = Math.max(textBounds.bottom, (int)labeltHeight);
		return toret;
	}
	public static Rect getTextBounds(String text, Paint paint){
		Rect ret = new Rect();
		getTextBounds(ret, text, paint);
		return ret;
	}
	private static void getTextBounds(Rect ret, String text, Paint paint){
		paint.getTextBounds(text, 0, text.length(), ret);
		
	}
	/**
	 * Holds the chosen size and the text's measured width and height.
	 */
	public static class TextFitResult{
		public float textSize ;
		public int textWidth;
		public int textHeight;
		public TextFitResult(float textSize, int textWidth, int textHeight){
			this.textSize = textSize;
			this.textWidth = textWidth;
			this.textHeight = textHeight;
		}
	}
}
