/*
 * An EditText that shows its text in light Roboto. It uses the sans-serif-light family from Jelly
 * Bean on, and otherwise loads roboto-light.ttf from the app assets.
 */
package font;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextRobotoLight extends EditText {
	/**
	 * The typeface is set after super, so it overrides any typeface from XML attributes or
	 * defStyle.
	 */
	public EditTextRobotoLight(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            this.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		else
			this.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "roboto-light.ttf"));
	}
	
	/**
	 * Inflation constructor. It repeats the version branch so every creation path gets the light
	 * face.
	 */
	public EditTextRobotoLight(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            this.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		else
			this.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "roboto-light.ttf"));
	}

	/**
	 * Code-only constructor, applying the same typeface choice as the other constructors.
	 */
	public EditTextRobotoLight(Context context) {
		super(context);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            this.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		else
			this.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "roboto-light.ttf"));
	}
}
