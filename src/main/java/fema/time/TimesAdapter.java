/*
 * Feeds a ListView of stopwatch laps: the first row is the running lap, and below it there is one
 * row per recorded time, newest first. Recorded times are cumulative, so each lap is the
 * difference from the previous time. max tracks the longest lap, never below 1000, so that every
 * LapView bar shares one scale. update and addTime change the data and notify the list, while
 * updateHeader refreshes only the live first row between notifications. updateHeaderMAX_CHANGED
 * also rescales the other rows that were created. now is only read here, so row 0 and the running
 * lap reflect whatever value was last stored in it.
 */
package fema.time;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fema.time.utils.TimeUtils;
import fema.time.views.LapView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class TimesAdapter extends BaseAdapter {
	/**
	 * Number of recorded times, kept equal to times.size() by update, addTime and reset; addTime
	 * reads it to find the last time.
	 */
	int count = 0;
	final ArrayList<Long> times = new ArrayList<Long>();
	/**
	 * Longest lap in ms, never below 1000. Example: times 3000, 5000 and 9000 give laps of 3000,
	 * 2000 and 4000, so max is 4000.
	 */
	long max = 1000;
	long now = 0;
	/**
	 * Holder currently bound to row 0. It is cleared when that holder is rebound to a lap row, so
	 * updateHeader never writes into a lap row.
	 */
	Holder nowView;
	final Context c;
	
	TimesAdapter(Context c){
		this.c = c;
	}
	
	/**
	 * Replaces all times and recomputes max from scratch, including the running lap (now minus the
	 * last time). With an empty list, the running lap is now itself.
	 */
	void update(ArrayList<Long> times){
		this.count = times.size();
		this.times.clear();
		this.times.addAll(times);
		if(count > 0){
			max = this.times.get(0);
			for(int i = 1; i < count; i++){
				long newLap = this.times.get(i) - this.times.get(i-1);
				if(newLap > max)
					max = newLap;
			}
		}else
			max = 1000;
		long newLap;
		if(this.times.isEmpty())
			newLap = now;
		else
			newLap = now - this.times.get(this.times.size()-1);
		// With times 3000, 5000 and 9000 and now at 10000, the running lap is 1000, so max stays
		// 4000.
		max = Math.max(max, Math.max(1000, newLap));
		notifyDataSetChanged();
	}
	
	/**
	 * Appends one cumulative time and only ever grows max, comparing just the new lap instead of
	 * rescanning like update.
	 */
	void addTime(long time){
		if(count > 0){
			if(time  - times.get(count - 1) > max)
				max = time  - times.get(count - 1);
		}else{
			// For the first time, max becomes the largest of the time, 1000 and the running lap.
			long newLap = times.isEmpty()?now:(now - times.get(times.size()-1));
			max = Math.max(time, Math.max(1000, newLap));
		}
		count++;
		times.add(time);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// One extra row for the running lap at position 0.
		return count + 1;
	}

	@Override
	public Object getItem(int pos) {
		return null;
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	/**
	 * millis is the total elapsed time; the lap shown is millis minus the last recorded time.
	 */
	void updateHeader(long millis){
		if(nowView != null){
			nowView.number.setText(R.string.current);
			nowView.abs.setText(TimeUtils.getFormattedTime(millis));
			if(!times.isEmpty())
				millis -= times.get(times.size()-1);
			nowView.lap.setText(TimeUtils.getFormattedTime(millis));
			// The running lap is drawn on the scale of the present max.
			nowView.container.setMax(max);
			nowView.container.setLap(millis);
		}		
	}

    void updateHeaderMAX_CHANGED(long millis) {
        updateHeader(millis);

        // Weak references let recycled holders be collected. Entries whose holder is gone are
        // skipped; each is read once, as it may be collected between two reads.
        for (WeakReference<Holder> w : this.viewPointers) {
            Holder h = w == null ? null : w.get();
            if (h != null && h != this.nowView) {
                h.container.setMax(max);
            }
        }
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder h;
        if(convertView == null){
            h = new Holder();
            // Each new holder is registered once, so updateHeaderMAX_CHANGED can rescale rows that
            // no notification redraws.
            viewPointers.add(new WeakReference<Holder>(h));

            h.container = (LapView) LayoutInflater.from(c).inflate(R.layout.time_row, parent, false);
            h.number = (TextView)h.container.findViewById(R.id.number);
            h.abs = (TextView)h.container.findViewById(R.id.absoulte_time);
            h.lap = (TextView)h.container.findViewById(R.id.lap_time);
            h.container.setTag(h);
        }else
            h = (Holder) convertView.getTag();

        if(position == 0){
            h.number.setText(R.string.current);
            h.abs.setText(TimeUtils.getFormattedTime(now));
            long newLap = times.isEmpty()?now:(now - times.get(times.size()-1));
            h.lap.setText(TimeUtils.getFormattedTime(newLap));
            h.container.setLap(newLap);
            nowView = h;
        }else{
            if(nowView == h)
                nowView = null;
            // Rows run newest first: with 3 times, position 1 maps to index 2 and is labelled 3,
            // and position 3 maps to index 0 and is labelled 1.
            int i = times.size() - position;
            h.number.setText(Integer.toString(i+1));
            h.abs.setText(TimeUtils.getFormattedTime(times.get(i)));
            // The first lap is the first time itself.
            long newLap = i == 0 ? times.get(i) : (times.get(i) - times.get(i-1));
            h.lap.setText(TimeUtils.getFormattedTime(newLap));
            h.container.setMax(max);
            h.container.setLap(newLap);
        }
        // Every row, including row 0, ends with the current scale.
        h.container.setMax(max);
        return h.container;
	}

    ArrayList<WeakReference<Holder>> viewPointers = new ArrayList<WeakReference<Holder>>();

    private static class Holder{
        LapView container;
        TextView abs;
        TextView lap;
        TextView number;
    }

    /**
     * now is left as it is; only the recorded times and the scale are cleared.
     */
    void reset(){
		count = 0;
		max = 1000;
		times.clear();
		notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Row 0 is the running lap and can't be selected.
		return position > 0;
	}
}
