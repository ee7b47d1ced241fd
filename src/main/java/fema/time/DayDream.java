/*
 * Screensaver showing a white hour:minute clock, sized to fill its container, with a date
 * TextClock. A Timer aligned to minute boundaries refreshes the time while dreaming. The timer is
 * cancelled when dreaming stops or the window detaches.
 */
package fema.time;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.service.dreams.DreamService;
import android.widget.TextClock;

import fema.time.utils.TimeUtils;
import fema.time.views.LinearLayoutSizeListener;
import fema.time.views.TimeView;

import java.util.Timer;
import java.util.TimerTask;

public class DayDream extends DreamService {
    TimeView tv;
    Timer timer;
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setContentView(R.layout.daydream);
        tv = (TimeView)findViewById(R.id.clock);
        tv.setShowSeconds(false);
        tv.setTextColor(Color.WHITE);
        ((LinearLayoutSizeListener)findViewById(R.id.container)).setOnSizeChanged(new LinearLayoutSizeListener.onSizeChanged() {
            @Override
            public void onSizeChanged(int width, int height) {
                // On every container resize the text size is recomputed so the sample "00:00" fits
                // the new width.
                tv.setTextSize(MetricsUtils.getTextSizeToFit(new Paint(tv.bold.getPaint()),"00:00",width,1000,14,1000).textSize);
            }
        });
        TextClock tc = (TextClock)findViewById(R.id.date);
        // Uses the condensed system font from API 16 on, and the bundled asset before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            tc.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        } else tc.setTypeface(Typeface.createFromAsset(getAssets(), "roboto-condensed.ttf"));
        // Draws the time at once so the clock is not blank until the first tick.
        updateTime();
        setFullscreen(true);
    }
    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        startTimer();
    }

    @Override
    public void onDreamingStopped() {
        super.onDreamingStopped();
        stopClockUpdate();
    }
    private void updateTime() {
        if (tv != null) tv.setTimeAlarmClock(TimeUtils.getTimeOfTheDayInMs());
    }
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopClockUpdate();
    }
    private void stopClockUpdate() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    // Fires at the start of each minute, then every minute
    private void startTimer() {
        // Cancels any earlier timer so repeated starts never stack timers.
        stopClockUpdate();
        timer = new Timer();
        // The first delay is what is left of the current minute: 20500 ms into a minute gives
        // 39500.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateTime();
            }
        },60000L - TimeUtils.getTimeOfTheDayInMs() % 60000L,60000L);
    }

}
