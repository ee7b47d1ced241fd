/*
 * A TextView that always shows the light sans-serif face: on Jelly Bean and later the system
 * family, before that the bundled asset font.
 */
package font;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * All three constructors apply the light face, so the text looks the same however it is built.
 */
public class TextViewRobotoLight extends TextView {
	public TextViewRobotoLight(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Setting the face after super overrides any typeface or textStyle the attributes gave.
		// Before Jelly Bean, roboto-light.ttf is read from the assets on every construction.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            this.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		else
			this.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "roboto-light.ttf"));
	}
	
	public TextViewRobotoLight(Context context, AttributeSet attrs) {
		// Layout inflation calls this two-argument constructor.
		super(context, attrs);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            this.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		else
			this.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "roboto-light.ttf"));
	}

	public TextViewRobotoLight(Context context) {
		// Views built in code use this constructor.
		super(context);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            this.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		else
			this.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "roboto-light.ttf"));
	}
}
