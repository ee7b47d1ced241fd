/*
 * An EditText that shows its text in bold Roboto. It uses sans-serif with BOLD style from Jelly
 * Bean on, and before that loads roboto-bold.ttf from the app assets.
 */
package font;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextRobotoBold extends EditText {
	/**
	 * The typeface is set after super, so it replaces any typeface or textStyle given in XML or
	 * defStyle.
	 */
	public EditTextRobotoBold(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            this.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
		else
			this.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "roboto-bold.ttf"));
	}
	
	/**
	 * Inflation constructor. It repeats the same branch so the bold face applies however the field
	 * is created.
	 */
	public EditTextRobotoBold(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            this.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
		else
			this.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "roboto-bold.ttf"));
	}

	/**
	 * Constructor for fields built in code. It uses the identical typeface choice.
	 */
	public EditTextRobotoBold(Context context) {
		super(context);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            this.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
		else
			this.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "roboto-bold.ttf"));
	}
}
