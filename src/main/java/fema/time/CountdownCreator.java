/*
 * Collects hours, minutes, seconds, a label and sound and vibrate toggles, then passes them to
 * CountdownService.addCountdown when the accept item is chosen. The screen closes only after the
 * service reports the countdown was added. The toggle defaults come from shared preferences.
 */
package fema.time;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import fema.time.services.CountdownService;
import fema.time.utils.SharedPreferencesUtils;

public class CountdownCreator extends Activity {
    TextView vibrate,sound;
    NumberPicker h_picker,min_picker,sec_picker;
    EditText newLabel;
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitle(R.string.add_countdown);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.countdown_creator);
        vibrate = ((TextView)findViewById(R.id.vibrate));
        // The two TextViews act as toggles through their activated state, which ok() reads.
        vibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrate.setActivated(!vibrate.isActivated());
            }
        });
        vibrate.setActivated(new SharedPreferencesUtils(this).getBoolean("countdown_vibrate",true,true));
        sound = ((TextView)findViewById(R.id.sound));
        sound.setActivated(new SharedPreferencesUtils(this).getBoolean("countdown_ring",true,true));
        sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sound.setActivated(!sound.isActivated());
            }
        });
        sec_picker = ((NumberPicker)findViewById(R.id.sec_picker));
        min_picker = ((NumberPicker)findViewById(R.id.min_picker));
        h_picker = ((NumberPicker)findViewById(R.id.h_picker));
        sec_picker.setMaxValue(59);
        min_picker.setMaxValue(59);
        // Hours range 0 to 999 without wrapping, so scrolling below 0 does not jump to 999;
        // minutes and seconds go up to 59.
        h_picker.setMaxValue(999);
        h_picker.setWrapSelectorWheel(false);
        newLabel = ((EditText)findViewById(R.id.label));
    }
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.accept:
                ok();
                break;
            default:
                // Any other item, including home/up, closes without adding.
                finish();
        }
        return true;
    }
    public void ok() {
        // A zero duration is raised to one second.
        if (h_picker.getValue() == 0 && min_picker.getValue() == 0 && sec_picker.getValue() == 0) sec_picker.setValue(1);
        // Duration in milliseconds: 1 h 2 min 3 s gives 3600000 + 120000 + 3000 = 3723000. The
        // hours term uses a long literal because 999 h is 3596400000, which is beyond the int
        // range.
        CountdownService.addCountdown(this,newLabel.getText().toString(), sec_picker.getValue() * 1000 + min_picker.getValue() * 60000 + h_picker.getValue() * 3600000l, sound.isActivated(), vibrate.isActivated(), new CountdownService.OnCountdownAddListener() {
            @Override
            public void onEvent(boolean added) {
                // If the countdown was not added, the values stay and the screen stays open.
                if (added) {
                    sec_picker.setValue(0);
                    min_picker.setValue(0);
                    h_picker.setValue(0);
                    finish();
                }
            }
        });
    }
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.accept_menu, menu);
        return true;
    }
}
