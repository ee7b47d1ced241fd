package font;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * All three constructors apply the thin face, so the text looks the same however it is built.
 */
public class TextViewRobotoThin extends TextView {
	public TextViewRobotoThin(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// From Jelly Bean the system thin family is used (on API 16 itself, which lacks it, create
		// falls back to plain sans-serif). Earlier versions read the asset file on every
		// construction.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            this.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
		else
			this.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "roboto-thin.ttf"));
	}
	
	public TextViewRobotoThin(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            this.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
		else
			this.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "roboto-thin.ttf"));
	}

	public TextViewRobotoThin(Context context) {
		super(context);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            this.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
		else
			this.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "roboto-thin.ttf"));
	}
}
