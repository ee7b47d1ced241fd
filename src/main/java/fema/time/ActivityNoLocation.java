/*
 * Shows the no-location layout and closes itself when ok is called with any view.
 */
package fema.time;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class ActivityNoLocation extends Activity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_no_location);
	}

	public void ok(View v) {
		finish();
	}
}
