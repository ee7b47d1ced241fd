package fema.time.utils;

import android.content.Context;
import android.widget.TextView;

import fema.time.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class TimeUtils {

    /**
     * 86,400,000 ms, which still fits in int arithmetic.
     */
    public static final long ONE_DAY_IN_MS = 24 * 60 * 60 * 1000;

    public static final long HALF_DAY_IN_MS = (ONE_DAY_IN_MS) / 2;

    /**
     * Converte da millisecondi a secondi
     *
     * @param time millisecondi
     * @return secondi
     *
     * Convert millisecond to second
     */
    public static long getSeconds(long time) {
        return time / 1000;
    }

    /**
     * Converte da millisecondi a minuti
     *
     * @param time millisecondi
     * @return minuti
     *
     * Convert millisecond to minutes
     */
    public static long getMinutes(long time) {
        return time / (1000 * 60);
    }

    /**
     * Converte da millisecondi a centesimi
     *
     * @param time millisecondi
     * @return centesimi
     *
     * Converts millisecond to hundredths
     */
    public static long getCent(long time) {
        return (time / 10);
    }

    /**
     * Converte da millisecondi a ore
     *
     * @param time millisecondi
     * @return ore
     *
     * Converts millisecond to hours
     */
    public static long getHours(long time) {
        return time / (1000 * 60 * 60);
    }

    /**
     * Converte da millisecondi a giorni
     *
     * @param time millisecondi
     * @return giorni
     *
     * Converts millisecond to days
     */
    public static long getDays(long time) {
        return time / (ONE_DAY_IN_MS);
    }

    /**
     * Ritorna una stringa rappresentata da minuti:secondi.centesimiDiSecondo
     *
     * @param time millisecondi
     * @return stringa rappresentata da minuti:secondi.centesimiDiSecondo
     *
     * Return a string representing minutes:seconds.hundreth
     */
    public static String getFormattedTime(long time) {
        return getFormattedTime(time, true);
    }

    /**
     * Ritorna una stringa rappresentata da minuti:secondi.centesimiDiSecondi o minuti:secondi
     *
     * @param time tempo in millisecondi
     * @param cent se essere su base con i centesimi o secondi
     *
     * Returns a string represented by minutes:seconds.centesimi di secondo o minutes:seconds
     */
    public static String getFormattedTime(long time, boolean cent) {
        boolean negative = false;
        // Formatting works on the magnitude, and the sign is added back as a prefix.
        if (time < 0) { // case negative period
            time = -time;
            negative = true;
        }
        if (!cent) {
            // round time
            DecimalFormat d = new DecimalFormat("#");
            d.setRoundingMode(RoundingMode.HALF_UP);
            // Rounds half-up to whole seconds, e.g. 1,499 ms becomes 1,000 and 1,500 becomes
            // 2,000.
            time = Long.valueOf(d.format(time / 1000.0)) * 1000;
        }
        long h = getHours(time);
        long minuti = getMinutes(time);
        long secondi = getSeconds(time);
        // The minus sign shows only when the rounded magnitude is at least 500 ms, so a tiny
        // negative value prints with no sign.
        String out = (negative && time >= 500) ? "-" : "";
        out += h > 0 ? h + ":" : "";
        // Minutes are taken within the hour and padded to two digits only when hours are shown.
        // Example: 3,723,450 ms gives "1:02:03.45".
        out += StringUtils.addZeros(minuti - (h * 60), h > 0 ? 2 : 1) + ":";
        out += StringUtils.addZeros(secondi - (minuti * 60), 2);
        out += cent ? "." + StringUtils.addZeros(getCent(time) - (secondi * 100), 2) : "";
        return out;
    }

    /**
     * From timestamp to string represented by hours and minutes
     *
     * @param time in millisecond
     * @return hours and minutes
     */
    public static String getFormattedTimeOfDay(long time) {
        // Uses the default time zone and returns a 24-hour "HH:mm".
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);

        long h = c.get(Calendar.HOUR_OF_DAY);
        long minuti = c.get(Calendar.MINUTE);
        String out;
        out = StringUtils.addZeros(h, 2) + ":";
        out += StringUtils.addZeros(minuti, 2);
        return out;
    }

    /**
     * Scrive nelle textview di un cronometro. Con i secondi scrive minuti e secondi(.centesimi), altrimenti ore e minuti
     *
     * @param time tempo in millisecondi
     * @param cent essere con i centesimi o secondi
     * @param hour se scrivere minuti e secondi invece di ore e minuti
     * @param p1 textView ore/minuti
     * @param p2 textView minuti/secondi
     *
     * Write in textview of a stopwatch
     */
    public static void setFormattedTime(long time, boolean cent, boolean hour, TextView p1, TextView p2) {
        boolean negative = false;
        if (time < 0) { // case negative period
            time = -time;
            negative = true;
        }
        if (!cent) {
            // round time
            DecimalFormat d = new DecimalFormat("#");
            d.setRoundingMode(RoundingMode.HALF_UP);
            time = Long.valueOf(d.format(time / 1000.0)) * 1000;
        }
        long ore = getHours(time);
        long minuti = getMinutes(time);
        long secondi = getSeconds(time);
        // With hour true, p1 gets [h:]m and p2 gets ":ss[.cc]". Otherwise p1 gets the unpadded
        // hours and p2 gets ":mm".
        if (hour) {
            String out = (negative && time >= 500) ? "-" : "";
            out += ore > 0 ? StringUtils.addZeros(ore, 1) + ":" : "";
            out += StringUtils.addZeros(minuti - (ore * 60), (ore > 0) ? 2 : 1);
            p1.setText(out);

            out = ":";
            out += StringUtils.addZeros(secondi - (minuti * 60), 2);
            out += (cent ? "." + StringUtils.addZeros(getCent(time) - (secondi * 100), 2) : "");
            p2.setText(out);

        } else {
            String out = (negative && time >= 500) ? "-" : "";
            out += StringUtils.addZeros(ore, 1);
            p1.setText(out);

            out = ":";
            out += StringUtils.addZeros(minuti - (ore * 60), 2);
            p2.setText(out);
        }
    }

    /**
     * Scrive nelle textview di una sveglia ore e minuti, in formato 12 ore se c'e' la textview AM/PM
     *
     * @param c contesto
     * @param time tempo in millisecondi
     * @param p1 textView ore
     * @param p2 textView minuti
     * @param p3 textView AM or PM
     *
     * Write in textview of an alarm clock
     */
    public static void setFormattedTimeAlarmClock(Context c, long time, TextView p1, TextView p2, TextView p3) {
        boolean negative = false;
        if (time < 0) { // case negative period
            time = -time;
            negative = true;
        }
        // round time
        DecimalFormat d = new DecimalFormat("#");
        d.setRoundingMode(RoundingMode.HALF_UP);
        // An alarm time is always rounded to whole seconds before the hours and minutes are split
        // out.
        time = Long.valueOf(d.format(time / 1000.0)) * 1000;

        long ore = getHours(time);
        long minuti = getMinutes(time);
        boolean pm = ore >= 12;

        String out = (negative && time >= 500) ? "-" : "";
        // With an AM/PM view, hour 0 shows as 12 and 13 to 23 as 1 to 11. pm is decided from the
        // 24-hour value above, so 13:05 gives "1", ":05", PM.
        out += StringUtils.addZeros(p3 != null ? ore > 12 ? ore - 12 : ore == 0 ? 12 : ore : ore, 1);
        p1.setText(out);

        out = ":";
        out += StringUtils.addZeros(minuti - (ore * 60), 2);
        p2.setText(out);

        if (p3 != null)
            p3.setText(c.getString(pm ? R.string.pm : R.string.am));

    }

    /**
     * From calendar returns time of the day in millisecond
     *
     * @param c a calendar
     * @return time of the day in millisecond
     */
    public static long getTimeOfTheDayInMsFromCalendar(Calendar c) {
        // MILLISECOND is ignored, so the result is a whole number of seconds in 0 to 86,399,000
        // ms. For example, 13:05:30 gives 47,130,000.
        return c.get(Calendar.SECOND) * 1000
                + c.get(Calendar.MINUTE) * 1000 * 60
                + c.get(Calendar.HOUR_OF_DAY) * 1000 * 60 * 60;
    }

    /**
     * Returns time of the day of system time
     *
     * @return time of the day in millisecond
     *
     */
    public static long getTimeOfTheDayInMs() {
        return getTimeOfTheDayInMsFromCalendar(Calendar.getInstance());
    }

    /**
     * Scrive una durata in modo leggibile
     *
     * @param c contesto
     * @param time millisecondi
     * @param corta accortciare la stringa
     * @return time in millisecondi in modo leggibile
     *
     * Written in a readable format
     */
    public static String getWrittenTime(Context c, long time, boolean corta) {
        // Example: 90,060,000 ms is 1 day, 1 hour, 1 minute. Once a larger unit is non-zero, zero
        // smaller units are still written, e.g. "1 day, 0 hours, 5 minutes".
        long giorni = getDays(time);
        long ore = getHours(time) - (24 * giorni);
        long minuti = getMinutes(time) - (24 * giorni * 60) - (60 * ore);
        StringBuilder b = new StringBuilder();
        if (giorni != 0)
            b.append(giorni).append(" ").append(c.getString(corta ? R.string.day_short : ((giorni == 1) ? R.string.day : R.string.days)).toLowerCase());
        if (giorni != 0 || ore != 0)
            b.append((giorni != 0) ? ", " : "").append(ore).append(" ").append(c.getString(corta ? R.string.hour_short : ((ore == 1) ? R.string.hour : R.string.hours)).toLowerCase());
        if (giorni != 0 || ore != 0 || minuti != 0) {
            b.append(((giorni != 0) || (ore != 0)) ? ", " : "")
                    .append(minuti)
                    .append(" ")
                    .append(c.getString(corta ? R.string.minute_short : ((minuti == 1) ? R.string.minute : R.string.minutes)).toLowerCase());
        }
        // Anything under 60,000 ms is written as the less-than-a-minute text.
        if (giorni == 0 && ore == 0 && minuti == 0) {
            b.append(c.getString(R.string.less_than_a_minute).toLowerCase());
        }
        return b.toString();
    }

    /**
     * From millisec since 1970 to time of the day in that timeZone
     *
     * @param timeInMs millisec from 1970
     * @param timeZone timezone to convert
     */
    public static long getTimeFromTimeZone(long timeInMs, String timeZone) {
        // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        c.setTimeInMillis(timeInMs);
        return getTimeOfTheDayInMsFromCalendar(c);
    }

    /**
     * Current time of the day in that timeZone
     *
     * @param timeZone to convert
     */
    public static long getTimeFromTimeZone(String timeZone) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        return getTimeOfTheDayInMsFromCalendar(c);
    }

    public static long getTimeOfTheDayInMsFromMs(long timeInMs) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMs);
        return getTimeOfTheDayInMsFromCalendar(c);
    }

    /**
     * Scrive la data, recuperando dal numero di millisecondi passati
     *
     * @return data in formattoGG/MM HH:mm
     */
    public static String getGGMMHHmm(long milliseconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(milliseconds);
        // Calendar.MONTH is zero-based, and every field has two digits, so 5 March at 09:07 prints
        // "05/03 09:07".
        return StringUtils.addZeros(c.get(Calendar.DAY_OF_MONTH), 2) + "/" + StringUtils.addZeros(c.get(Calendar.MONTH) + 1, 2) + " "
                + StringUtils.addZeros(c.get(Calendar.HOUR_OF_DAY), 2) + ":" + StringUtils.addZeros(c.get(Calendar.MINUTE), 2);
    }

    /**
     * Makes a string represent a time
     *
     * @param timeInMs
     *                 represented in seconds under a minute, otherwise in minutes
     */
    public static String getTimeRapresentation(Context context, long timeInMs) {
        String out;
        // Under a minute the output is seconds and hundredths, e.g. 5,230 gives "5.23" plus the
        // abbreviation. Otherwise it is m:ss with hundredths dropped, e.g. 125,400 gives "2:05".
        if (timeInMs < 60 * 1000) { // secondi
            long sec = timeInMs / 1000;
            out = sec + ".";
            out += StringUtils.addZeros((timeInMs - (sec * 1000)) / 10, 2);
            out += context.getString(R.string.seconds_abbreviation_s);
        } else {
            long min = (timeInMs / (1000 * 60));
            out = min + ":";
            out += StringUtils.addZeros((timeInMs - (min * (1000 * 60))) / 1000, 2);
        }
        return out;
    }

    /**
     * Get the abbreviated day of the week from Calendar
     */
    public static String getShortDayOfWeekFromCalendar(Context context, Calendar calendar) {
        String out;
        // The array is read Monday first. Index 6 is Sunday and also serves any unexpected value,
        // so the array needs at least seven entries.
        String[] daysOfWeek = context.getResources().getStringArray(R.array.days_of_week_short);
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                out = daysOfWeek[0];
                break;
            case Calendar.TUESDAY:
                out = daysOfWeek[1];
                break;
            case Calendar.WEDNESDAY:
                out = daysOfWeek[2];
                break;
            case Calendar.THURSDAY:
                out = daysOfWeek[3];
                break;
            case Calendar.FRIDAY:
                out = daysOfWeek[4];
                break;
            case Calendar.SATURDAY:
                out = daysOfWeek[5];
                break;
            case Calendar.SUNDAY:
            default:
                out = daysOfWeek[6];
                break;
        }
        return out;
    }
}
