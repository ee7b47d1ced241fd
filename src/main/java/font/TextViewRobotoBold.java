package font;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * All three constructors apply the bold face, so the text looks the same however it is built.
 */
public class TextViewRobotoBold extends TextView {
	public TextViewRobotoBold(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// From Jelly Bean, bold sans-serif comes from the system. Earlier versions read the asset
		// file on every construction.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            this.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
		else
			this.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "roboto-bold.ttf"));
	}
	
	public TextViewRobotoBold(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            this.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
		else
			this.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "roboto-bold.ttf"));
	}

	public TextViewRobotoBold(Context context) {
		super(context);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            this.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
		else
			this.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "roboto-bold.ttf"));
	}
}
