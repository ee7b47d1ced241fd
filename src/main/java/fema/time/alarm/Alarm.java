/*
 * Models one alarm clock entry and turns it into its next wall-clock ring time. Most settings are
 * packed as bits into the single long flags through BitUtils, while time holds milliseconds after
 * midnight; every setter then fires the optional OnChangeListener. getActualTime combines the time
 * with the day bits and the repeating bit. getNextAlarmToRing picks the earliest future enabled
 * alarm from the database, and setAlarms hands only that one to AlarmManager, so it has to run
 * again whenever the set of alarms changes. The remaining statics build a default alarm from
 * preferences and produce user-facing strings.
 */
package fema.time.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import fema.time.ActivityAlarmRing;
import fema.time.R;
import fema.time.database.Database;
import fema.time.utils.BitUtils;
import fema.time.utils.SharedPreferencesUtils;
import fema.time.utils.StringUtils;
import fema.time.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

// bits 0-6 of the flags hold the enabled days of the week (0 = monday)
public class Alarm implements Cloneable{

    /**
     * Invoked synchronously by every setter after the field or bit has changed; constructors and
     * cloneAddingTime assign fields directly and don't trigger it.
     */
    public interface OnChangeListener {
		public void onChange();
	}
	OnChangeListener onChange;
	/**
	 * Bit positions within flags; the pairs and the triple below together encode small numbers
	 * rather than independent switches.
	 */
	public static final int BIT_REPEATING = 7;
	public static final int BIT_RINGTONE_ENABLED = 8;
	public static final int BIT_VIBRATION_ENABLED =9;
	public static final int BIT_INCREMENTAL_VOLUME_ENABLED =10;
	public static final int BIT_FLIP_ACTION_1=11;
	public static final int  BIT_FLIP_ACTION_2=12;
	public static final int  BIT_SHAKE_ACTION_1=13;
	public static final int  BIT_SHAKE_ACTION_2=14;
	public static final int BIT_EXIT_ACTION=15;//0->snooze 1->dismiss
	public static final int BIT_ENABLED = 16;
	public static final int BIT_INCREMENTAL_SPEED_1 = 17;
	public static final int BIT_INCREMENTAL_SPEED_2 = 18;

	public static final int BIT_FORCE_VOLUME_1 = 19;
	public static final int BIT_FORCE_VOLUME_2 = 20;
	public static final int BIT_FORCE_VOLUME_3 = 21;
	
	/**
	 * Packed settings, compared as a single value, so equals sees any bit change.
	 */
	long flags;
	/**
	 * Time of day in ms after midnight; for example, 27000000 is 07:30:00.
	 */
	long time;
	String ringtone;
	long snooze;
	private long id;
    private String name;
    private long silence;

    public Alarm(long id, long time, long flags, String ringtone,
                 long snooze, String name, long silence){
		this.time = time;
		this.flags = flags;
		this.ringtone = ringtone;
		this.snooze = snooze;
		this.id = id;
		this.name = name;
		this.silence = silence;
	}

    /**
     * flags start at 0, so the alarm is disabled and not repeating, with no days set.
     */
    public Alarm(long id, long time){
		this.id = id;
		this.time = time;
		this.flags = 0;
	}

    public Alarm(){
		this.flags = 0;
	}

    /**
     * Builds a new unsaved copy (id -1) shifted by time ms, with a name the acceptor takes only
     * when no stored alarm already uses it.
     */
    public Alarm cloneAddingTime(final Context c, long time){
        Alarm alarm = new Alarm(-1, this.time + time);
        alarm.flags = this.getFlags();
        alarm.ringtone = this.getRingtone();
        alarm.snooze = this.getSnooze();
        alarm.name = StringUtils.newName(this.getName(), new StringUtils.OnNewName() {
            @Override
            public boolean accept(String name) {
                return !Database.getInstance(c).alarmNameExsist(name);
            }
        }, true);
        alarm.silence = this.getSilence();
        return alarm;
    }
	
	public long getTime(){
		return time;
	}
	
	public void setTime(long time) {
		this.time = time;
        onChange();
	}

    /**
     * day runs from 0 for Monday to 6 for Sunday; out of range, it reads as false and writes are
     * ignored.
     */
    public boolean getDayOfWeekEnabled(int day){
        if(day < 0 || day >= 7) return false;
		return BitUtils.getBoolean(flags, day);
	}
	
	public void setDayOfWeekEnabled(int day, boolean value){
        if(day < 0 || day >= 7) return;
        flags = BitUtils.setBoolean(flags, value, day);
        onChange();
	}
	
	public boolean getRepeating(){
		return BitUtils.getBoolean(flags, BIT_REPEATING);
	}
	
	public void setRepeating(boolean value){
		flags = BitUtils.setBoolean(flags, value, BIT_REPEATING);
        onChange();
	}
	
	public boolean isRingtoneEnabled(){
		return BitUtils.getBoolean(flags, BIT_RINGTONE_ENABLED);
	}
	
	public void setRingtoneEnabled(boolean value){
        flags = BitUtils.setBoolean(flags, value, BIT_RINGTONE_ENABLED);
        onChange();
	}

	public boolean isVibrationEnabled(){
		return BitUtils.getBoolean(flags, BIT_VIBRATION_ENABLED);
	}
	
	public void setVibrationEnabled(boolean value){
		flags = BitUtils.setBoolean(flags, value, BIT_VIBRATION_ENABLED);
        onChange();
	}
	
	public boolean isIncrementalVolumeEnabled(){
		return BitUtils.getBoolean(flags, BIT_INCREMENTAL_VOLUME_ENABLED);
	}
	
	public void setIncrementalEnabled(boolean value){
		flags = BitUtils.setBoolean(flags, value, BIT_INCREMENTAL_VOLUME_ENABLED);
        onChange();
	}
	
	/**
	 * Two bits: with BIT_FLIP_ACTION_1 clear the result is DO_NOTHING, whatever the second bit
	 * holds; when it is set, the second bit picks DISMISS over SNOOZE.
	 */
	public AlarmAction getFlipAction(){
		if(!BitUtils.getBoolean(flags, BIT_FLIP_ACTION_1)) return AlarmAction.DO_NOTHING;
		return BitUtils.getBoolean(flags, BIT_FLIP_ACTION_2) ? AlarmAction.DISMISS : AlarmAction.SNOOZE;
	}
	
	public void setFlipAction(AlarmAction value){
		// DO_NOTHING clears only the first bit and leaves the second as it was, which
		// getFlipAction then ignores.
		if(value == AlarmAction.DO_NOTHING)
			flags = BitUtils.setBoolean(flags, false, BIT_FLIP_ACTION_1);
		else{
			flags = BitUtils.setBoolean(flags, true, BIT_FLIP_ACTION_1);
			if(value == AlarmAction.DISMISS)
				flags = BitUtils.setBoolean(flags, true, BIT_FLIP_ACTION_2);
			else
				flags = BitUtils.setBoolean(flags, false, BIT_FLIP_ACTION_2);
		}
		onChange();
	}
	
	/**
	 * Same two-bit encoding as the flip action.
	 */
	public AlarmAction getShakeAction(){
		if(!BitUtils.getBoolean(flags, BIT_SHAKE_ACTION_1)) return AlarmAction.DO_NOTHING;
		return BitUtils.getBoolean(flags, BIT_SHAKE_ACTION_2) ? AlarmAction.DISMISS : AlarmAction.SNOOZE;
	}
	
	public void setShakeAction(AlarmAction value){
		if(value == AlarmAction.DO_NOTHING)
			flags = BitUtils.setBoolean(flags, false, BIT_SHAKE_ACTION_1);
		else{
			flags = BitUtils.setBoolean(flags, true, BIT_SHAKE_ACTION_1);
			if(value == AlarmAction.DISMISS)
				flags = BitUtils.setBoolean(flags, true, BIT_SHAKE_ACTION_2);
			else
				flags = BitUtils.setBoolean(flags, false, BIT_SHAKE_ACTION_2);
		}
		onChange();
	}
	
	public ExitAction getExitAction(){
		return BitUtils.getBoolean(flags, BIT_EXIT_ACTION) ? ExitAction.DISMISS : ExitAction.SNOOZE;
	}
	
	public void setExitAction(ExitAction action){
		flags = BitUtils.setBoolean(flags, action == ExitAction.DISMISS, BIT_EXIT_ACTION);
        onChange();
	}
	
	public void setEnabled(boolean enabled){
		flags = BitUtils.setBoolean(flags, enabled, BIT_ENABLED);
        onChange();
	}
	
	public boolean getEnabled(){
		return BitUtils.getBoolean(flags, BIT_ENABLED);
	}
	
	public static final long[] INCREMENTAL_SPEEDS= new long[]{60000, 45000, 30000, 15000}; //one minutes, 45 sec, 30 sec, 15 sec
	/**
	 * Bit 1 selects the faster half of the table and bit 2 the faster entry within it: neither bit
	 * gives 60000, bit 2 alone gives 45000, bit 1 alone gives 30000, and both give 15000.
	 */
	public long getIncrementalSpeed(){
		return BitUtils.getBoolean(flags, BIT_INCREMENTAL_SPEED_1) ? (BitUtils.getBoolean(flags, BIT_INCREMENTAL_SPEED_2) ?
				INCREMENTAL_SPEEDS[3] : INCREMENTAL_SPEEDS[2]) : (BitUtils.getBoolean(flags, BIT_INCREMENTAL_SPEED_2) ?
						INCREMENTAL_SPEEDS[1] : INCREMENTAL_SPEEDS[0]);
	}
	/**
	 * A value not in INCREMENTAL_SPEEDS sets both bits and so reads back as 15000.
	 */
	public void setIncrementalSpeed(long incrementalSpeed){
		if(incrementalSpeed == INCREMENTAL_SPEEDS[0] || incrementalSpeed == INCREMENTAL_SPEEDS[1])
			flags = BitUtils.setBoolean(flags, false, BIT_INCREMENTAL_SPEED_1);
		else
			flags = BitUtils.setBoolean(flags, true, BIT_INCREMENTAL_SPEED_1);
		
		if(incrementalSpeed == INCREMENTAL_SPEEDS[0] || incrementalSpeed == INCREMENTAL_SPEEDS[2])
			flags = BitUtils.setBoolean(flags, false, BIT_INCREMENTAL_SPEED_2);
		else
			flags = BitUtils.setBoolean(flags, true, BIT_INCREMENTAL_SPEED_2);
        onChange();
	}

	/**
	 * The three bits form a number from 0 to 7; 1 to 6 map to 20 through 100 below, and 0 or 7 map
	 * to 0. Example: only BIT_FORCE_VOLUME_3 set gives 4, which returns 60.
	 */
	public int getForceVolume() {
		int binary = BitUtils.getBinary(flags, BIT_FORCE_VOLUME_1)
			+ BitUtils.getBinary(flags, BIT_FORCE_VOLUME_2) * 2
			+ BitUtils.getBinary(flags, BIT_FORCE_VOLUME_3) * 4;

		switch(binary){
			case 1: return 20; case 2: return 40; case 3: return 50; case 4: return 60;
			case 5: return 80; case 6: return 100; default: return 0;
		}
	}

	/**
	 * Inverse of getForceVolume; any value other than 20, 40, 50, 60, 80 or 100 stores 0. Example:
	 * 80 becomes 5, so the first and third bits are set and the second is cleared.
	 */
	public void setForceVolume(int forceVolume) {
		int num;
		switch(forceVolume){
			case 20: num = 1; break; case 40: num = 2; break; case 50: num = 3; break;
			case 60: num = 4; break; case 80: num = 5;break; case 100: num = 6; break;
			default: num = 0;
		}
		flags = BitUtils.setBoolean(flags, BitUtils.getBoolean(num, 0), BIT_FORCE_VOLUME_1);
		flags = BitUtils.setBoolean(flags, BitUtils.getBoolean(num, 1), BIT_FORCE_VOLUME_2);
		flags = BitUtils.setBoolean(flags, BitUtils.getBoolean(num, 2), BIT_FORCE_VOLUME_3);
        onChange();
	}

	public String getRingtone() {
		// null reads as an empty string, so equals can call equals on the result directly.
		return ringtone == null ? "" : ringtone;
	}

	public void setRingtone(String ringtone) {
		this.ringtone = ringtone;
        onChange();
	}

	public long getFlags() {
		return flags;
	}

	public long getSnooze() {
		return snooze;
	}

	public void setSnooze(long snooze) {
		this.snooze = snooze;
        onChange();
	}
	
	/**
	 * Keeps the enabled alarms whose next ring is still in the future and returns the earliest, or
	 * null when none qualify. getActualTime reads the clock on each call, in both the filter and
	 * the sort.
	 */
	public static Alarm getNextAlarmToRing(Context c){
    	ArrayList<Alarm> alarms = Database.getInstance(c).getAllAlarms();
    	ArrayList<Alarm> enabled = new ArrayList<>();
    	for(Alarm a : alarms){
    		long time = a.getActualTime();
    		if(a.getEnabled() && time > System.currentTimeMillis())
    			enabled.add(a);
    	}
    	Collections.sort(enabled, new Comparator<Alarm>(){
			@Override
			public int compare(Alarm lhs, Alarm rhs) {
				return Long.valueOf(lhs.getActualTime()).compareTo(rhs.getActualTime());
			}
    	});
    	return enabled.isEmpty() ? null : enabled.get(0);
    }
	
	public static void setAlarms(Context c){
		Alarm alarmToRing = getNextAlarmToRing(c);
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 with FLAG_CANCEL_CURRENT keeps a single pending ring intent, replaced
		// on each call and cancelled when no alarm is due. From API 19, set() may be delivered
		// inexactly, hence setExact.
		PendingIntent pi = PendingIntent.getActivity(c, 0, new Intent(c, ActivityAlarmRing.class).putExtra("id", alarmToRing == null ? -1 : alarmToRing.getId()), PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(pi);
		if(alarmToRing != null){
			long when = alarmToRing.getActualTime();
			if(when != -1)
			    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    		        am.setExact(AlarmManager.RTC_WAKEUP, when, pi);
                else
                    am.set(AlarmManager.RTC_WAKEUP, when, pi);
		}
	}

    /**
     * Converts Calendar's Sunday-first DAY_OF_WEEK (1 to 7) to the Monday-first 0 to 6 index used
     * by the day bits.
     */
    private int dayOfWeekUSAToLocale(Calendar c){
        switch (c.get(Calendar.DAY_OF_WEEK)){
            case 1:return 6; //sunday
            case 2:return 0; //monday
            case 3:return 1; //tuesday
            case 4:return 2; //wednesday
            case 5:return 3; //thursday
            case 6:return 4; //friday
            case 7:return 5; //saturday
        }
        return -1;
    }
	
	/**
	 * Returns the next ring time in ms, or -1 when the alarm is disabled or is repeating with no
	 * day enabled. Hour, minute and second are split out of time; for example, 27000000 gives 7,
	 * 30 and 0.
	 */
	public long getActualTime(){
		if(!getEnabled())
			return -1;
		int hour = (int) time/3600000;// 1000*60*60
		int minute = (int) time/60000 - 60*hour;		
		int second = (int) time/1000 - 3600*hour - minute*60;
        Calendar c = Calendar.getInstance();
        int day = dayOfWeekUSAToLocale(c);
        // True once the alarm's time of day is strictly behind the current time, so an alarm set
        // for the current second still counts as today.
        boolean passedToday = c.get(Calendar.HOUR_OF_DAY) > hour || (c.get(Calendar.HOUR_OF_DAY) == hour && c.get(Calendar.MINUTE) > minute) || (c.get(Calendar.HOUR_OF_DAY) == hour && c.get(Calendar.MINUTE) == minute && c.get(Calendar.SECOND) > second);
        // Once the time has passed, the search starts from tomorrow, wrapping Sunday (6) round to
        // Monday (0).
        if(passedToday)
            day++;
        if(day == 7) day = 0;
        int nextDay = getNextEnabledDayAfterThis(day);
        // With no enabled day, a repeating alarm never rings. A non-repeating alarm
        // (getNextEnabledDayAfterThis always returns -1 for it) rings at the next occurrence of
        // its time: for example, Wednesday at 08:00 with a time of 07:00 gives Thursday at 07:00.
        if(nextDay == -1){
           if(getRepeating())
                return -1;
            nextDay = day;
        }
        day = nextDay;
        // Handles the wrap back to today. Example: repeating on Monday only, on Monday at 08:00
        // with a time of 07:00, the search from Tuesday finds Monday; stepping one day first lets
        // the loop below reach next Monday instead of stopping today.
        if(day == dayOfWeekUSAToLocale(c) && passedToday)
            c.add(Calendar.DAY_OF_WEEK, 1);

        // Advances the date at most six days, to the chosen weekday.
        while(dayOfWeekUSAToLocale(c) != day)
            c.add(Calendar.DAY_OF_WEEK, 1);

        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTimeInMillis();
	}
	
	/**
	 * Searches day through 6 and then 0 through day-1, so day itself is checked first;
	 * non-repeating alarms always get -1.
	 */
	public int getNextEnabledDayAfterThis(int day){
        if(!getRepeating()) return -1;
        for(int i = day; i < 7; i++){
            if(getDayOfWeekEnabled(i))
                return i;
        }
        for(int i = 0; i < day; i++){
            if(getDayOfWeekEnabled(i))
                return i;
        }
		return -1;
	}
	
	public long getId(){
		return id;
	}
	public void setId(long id){
		this.id = id;
	}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        onChange();
    }

    public long getSilence() {
        return silence;
    }

    public void setSilence(long silence) {
        this.silence = silence;
        onChange();
    }

    public void setOnChangeListener(OnChangeListener onChange) {
        this.onChange = onChange;
    }
	
	private void onChange(){
        if(onChange != null)
            onChange.onChange();
	}

    /**
     * Builds a noon alarm from preferences, falling back to resource defaults. The string
     * preferences go through Long.valueOf or Integer.parseInt, which throw NumberFormatException
     * on non-numeric text. No listener is set yet, so the setters notify nobody.
     */
    public static Alarm getDefaultAlarm(final Context c){
        Alarm alarm = new Alarm(-1, 12 * 3600000);
        SharedPreferencesUtils sp = new SharedPreferencesUtils(c);
        alarm.setVibrationEnabled(sp.getBoolean("default_vibration", true, true));
        alarm.setRingtoneEnabled(sp.getBoolean("default_ringtone_enabled", true, true));
        alarm.setRingtone(sp.getString("default_ringtone", Settings.System.DEFAULT_ALARM_ALERT_URI.toString(), true));
        alarm.setSnooze(Long.valueOf(sp.getString("default_snooze", c.getString(R.string.snooze_durations_values_default), true)));
        alarm.setIncrementalEnabled(sp.getBoolean("default_incremental_volume", false, true));
        alarm.setIncrementalSpeed(Long.valueOf(sp.getString("default_incremental_volume_speed", c.getString(R.string.incremental_volume_speeds_values_default), true)));
        alarm.setFlipAction(AlarmAction.getActionFromPref(sp.getString("default_flip_action", c.getString(R.string.alarm_clock_actions_values_default), true)));
        alarm.setShakeAction(AlarmAction.getActionFromPref(sp.getString("default_shake_action", c.getString(R.string.alarm_clock_actions_values_default), true)));
        alarm.setName("");
        alarm.setSilence(Long.valueOf(sp.getString("default_silence_after", c.getString(R.string.silence_after_values_default), true)));
        alarm.setForceVolume(Integer.parseInt(sp.getString("default_force_volume", "0", true)));
        alarm.setEnabled(true);
        return alarm;
    }

    @Override
    public Object clone(){
        Object o = null;
        try {
            o = super.clone();
        } catch(CloneNotSupportedException e) {

        }
        return o;
    }

	@Override
	public boolean equals(Object o){
		if(o instanceof Alarm){
			Alarm other = (Alarm) o;
			return  this.getTime() == other.getTime() &&
					this.getFlags() == other.getFlags() &&
					this.getSnooze() == other.getSnooze() &&
					this.getRingtone().equals(other.getRingtone()) &&
					TextUtils.equals(this.getName(), other.getName());
		}
		return false;
	}

	public String getWillRingString(Context c, boolean groupSeconds){
		// -1 from getActualTime means the alarm won't ring; otherwise the text gives the time
		// remaining from now.
		long ringTime = getActualTime();
		return ringTime == -1 ? c.getString(R.string.wont_ring) : StringUtils.capitalizeString(c.getString(R.string.will_ring_in, TimeUtils.getWrittenTime(c, ringTime - System.currentTimeMillis(), groupSeconds)), false);
	}

    public static String getNextAlarmString(Context c){
        String s;
        Alarm a = Alarm.getNextAlarmToRing(c);
        if(a != null){
            long time = a.getActualTime();
            Calendar now = Calendar.getInstance();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            boolean is24Hours = DateFormat.is24HourFormat(c);
            int hod = cal.get(Calendar.HOUR_OF_DAY);
            String day;
            // Difference of day-of-year values: 0 shows today and 1 tomorrow; anything else,
            // including a negative value across a year boundary, shows the short weekday name.
            int dayOffset = (cal.get(Calendar.DAY_OF_YEAR) - now.get(Calendar.DAY_OF_YEAR));
            if(dayOffset == 0)
                day = c.getString(R.string.today);
            else
            if(dayOffset == 1)
                day = c.getString(R.string.tomorrow);
            else
                day = TimeUtils.getShortDayOfWeekFromCalendar(c, cal);
            s = c.getString(R.string.alarm_in_x, day,
                    (is24Hours ? cal.get(Calendar.HOUR_OF_DAY) : (cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR))) + ":" +
                            StringUtils.addZeros(cal.get(Calendar.MINUTE), 2) +
                            (is24Hours ? "" : c.getString((hod >= 12) ?  R.string.pm : R.string.am)),
                    TimeUtils.getWrittenTime(c, a.getActualTime() - System.currentTimeMillis(), true));
        }else
            s = c.getString(R.string.no_scheduled_alarms);
        return s;
    }



    @Override
    public String toString() {
        // Prints the literal "null" when the name is null, followed by the formatted time of day
        // and the raw ms value.
        return (name == null ? "null" : name) + " - " + TimeUtils.getFormattedTimeOfDay(time) + " - " + time;
    }
}
