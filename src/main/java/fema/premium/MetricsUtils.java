/*
 * Measures the screen into shared static fields, converts between pixels, dp and sp using the
 * display density, and searches for the text size that fits a string in a box. An init call must
 * come before the Measured fields hold anything but 0, and each call overwrites them for every
 * reader. getTextSizeToFit probes sizes through ciSta, which sets the Paint's text size and reuses
 * one Rect and one FontMetrics holder across probes.
 */
package fema.premium;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class MetricsUtils {
    /**
     * Zero until an init call; the dp pair is derived from the px pair by PxToDp.
     */
    public static int Measuredwidth_px = 0;
    public static int Measuredheight_px = 0;
    public static int Measuredwidth_dp = 0;
    public static int Measuredheight_dp = 0;

    public static void init(Activity activity) {
        Point size = new Point();
        WindowManager w = activity.getWindowManager();

        // From API 13 the size comes from Display.getSize; older releases use the deprecated
        // getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            w.getDefaultDisplay().getSize(size);
            Measuredwidth_px = size.x;
            Measuredheight_px = size.y;
        } else {
            Display d = w.getDefaultDisplay();
            @SuppressWarnings("deprecation")
            int displayWidth = d.getWidth();
            @SuppressWarnings("deprecation")
            int displayHeight = d.getHeight();
            Measuredwidth_px = displayWidth;
            Measuredheight_px = displayHeight;
        }
        Measuredwidth_dp = PxToDp(Measuredwidth_px, activity);
        Measuredheight_dp = PxToDp(Measuredheight_px, activity);

    }

    /**
     * Takes the size from the resource display metrics rather than the window's display, for
     * callers without an Activity.
     */
    public static void init(Context ctxt) {
        DisplayMetrics dm = ctxt.getResources().getDisplayMetrics();
        Measuredwidth_px = dm.widthPixels;
        Measuredheight_px = dm.heightPixels;
        Measuredwidth_dp = PxToDp(Measuredwidth_px, ctxt);
        Measuredheight_dp = PxToDp(Measuredheight_px, ctxt);
    }

    /**
     * Divides by the density and rounds, e.g. 1080 px at density 2.0 gives 540 dp; DpToPx
     * multiplies instead, so 3 dp at density 1.5 gives 4.5, rounded to 5, while preciseDpToPx
     * keeps 4.5.
     */
    public static int PxToDp(int pixel, Context c) {
        float scale = c.getResources().getDisplayMetrics().density;
        return Math.round(((float) pixel) / scale);
    }

    public static int DpToPx(int dp, Context c) {
        float scale = c.getResources().getDisplayMetrics().density;
        return Math.round(((float) dp) * scale);
    }

    public static float preciseDpToPx(int dp, Context c) {
        float scale = c.getResources().getDisplayMetrics().density;
        return ((float) dp) * scale;
    }

    /**
     * The sp conversions use scaledDensity, which also follows the user's font scale, unlike the
     * dp ones.
     */
    public static float PxToSp(float pixel, Context c) {
        float scale = c.getResources().getDisplayMetrics().scaledDensity;
        return pixel / scale;
    }

    public static float SpToPx(int sp, Context c) {
        float scale = c.getResources().getDisplayMetrics().scaledDensity;
        return sp * scale;
    }

    public static class TextFitResult {
        public float textSize;
        public int textWidth;
        public int textHeight;

        public TextFitResult(float textSize, int textWidth, int textHeight) {
            this.textSize = textSize;
            this.textWidth = textWidth;
            this.textHeight = textHeight;
        }
    }

    /**
     * Returns maxTextSize if it already fits, minTextSize if even that does not fit, and otherwise
     * the midpoint after narrowing the range; the Paint is left at the last probed size.
     */
    public static TextFitResult getTextSizeToFit(Paint p, String text, int blockWidth, int blockHeight, float minTextSize,
            float maxTextSize) {

        TextFitResult res = null;
        Rect bound = new Rect();
        Pointer<Paint.FontMetrics> fontMetrics = new Pointer<Paint.FontMetrics>();
        float mid;
        if (ciSta(maxTextSize, text, blockWidth, blockHeight, p, bound, fontMetrics)) {
            res = new TextFitResult(maxTextSize, bound.width(), bound.height());
        } else {
            if (!ciSta(minTextSize, text, blockWidth, blockHeight, p, bound, fontMetrics)) {
                res = new TextFitResult(minTextSize, bound.width(), bound.height());
            } else {
                // binary search for the largest size that still fits
                for (int i = 0; i <= 12; i++) {
                    mid = (minTextSize + maxTextSize) / 2f;
                    if (!ciSta(mid, text, blockWidth, blockHeight, p, bound, fontMetrics)) {
                        maxTextSize = mid;
                    } else {
                        minTextSize = mid;
                    }
                }
                mid = (minTextSize + maxTextSize) / 2f;
                res = new TextFitResult(mid, bound.width(), bound.height());
            }
        }
        return res;
    }

    /**
     * A size fits when the text bounds are narrower than blockWidth minus 20 and shorter than
     * blockHeight minus 15, and the line height (descent minus ascent plus leading) is also under
     * blockHeight minus 15; e.g. a 200-wide block needs bounds under 180.
     */
    private static boolean ciSta(float val, String text, int blockWidth, int blockHeight, Paint p, Rect bound,
            Pointer<Paint.FontMetrics> fontMetrics) {
        p.setTextSize(val);
        p.getTextBounds(text, 0, text.length(), bound);
        // The first call allocates the FontMetrics; later calls refill the same object.
        if (fontMetrics.value == null)
            fontMetrics.value = p.getFontMetrics();
        else
            p.getFontMetrics(fontMetrics.value);

        final float labeltHeight = fontMetrics.value.descent - fontMetrics.value.ascent + fontMetrics.value.leading;

        boolean ci = (bound.width() < blockWidth - 20) && (bound.height() < blockHeight - 15) && (labeltHeight < blockHeight - 15);

        // After the test, bound is shifted to start at 0 and its bottom raised to the line height,
        // so the height read from it is at least one full line.
        bound.bottom -= bound.top;
        bound.top = 0;
        bound.bottom = Math.max(bound.bottom, (int) labeltHeight);

        return ci;
    }

    /**
     * Mutable holder that lets ciSta keep one FontMetrics object across calls.
     */
    static class Pointer<T> {
        T value;

        Pointer(T value) {
            this.value = value;
        }

        Pointer() {
        }
    }

    public static Rect getTextBounds(String txt, Paint p) {
        Rect ret = new Rect();
        getTextBounds(ret, txt, p);
        return ret;
    }

    private static void getTextBounds(Rect bounds, String txt, Paint p) {
        p.getTextBounds(txt, 0, txt.length(), bounds);
    }

}
