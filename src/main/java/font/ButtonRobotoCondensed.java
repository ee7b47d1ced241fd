/*
 * A Button that draws text in condensed Roboto. From Jelly Bean on it uses the system
 * sans-serif-condensed family, and on older releases it loads roboto-condensed.ttf from the app
 * assets.
 */
package font;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonRobotoCondensed extends Button {
	/**
	 * Styled-inflation constructor. The typeface is set after super, so it replaces any typeface
	 * given by XML attributes or the style.
	 */
	public ButtonRobotoCondensed(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        } else {
            this.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "roboto-condensed.ttf"));
        }
	}
	
	/**
	 * Layout-inflation constructor, with the same version check so the face is applied however the
	 * view is built.
	 */
	public ButtonRobotoCondensed(Context context, AttributeSet attrs) {
		super(context, attrs);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        } else {
            this.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "roboto-condensed.ttf"));
        }
	}

    /**
     * Constructor for views created in code. It applies the face with the identical branch.
     */
    public ButtonRobotoCondensed(Context context) {
        super(context);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        } else {
            this.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "roboto-condensed.ttf"));
        }
    }
}
