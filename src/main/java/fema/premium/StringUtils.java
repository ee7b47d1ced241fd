/*
 * Formats numbers with leading zeros, and formats dates as text for display. A date can be
 * replaced by a today, yesterday or tomorrow label, and a localized time can be appended. isToday
 * picks the label by comparing local calendar fields.
 */
package fema.premium;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Date;

public class StringUtils {

	/**
	 * Pads on the left to a minimum width: addZeros(7, 3) gives "007", while 1234 with width 3
	 * stays "1234" because toFill is negative and the loop does not run.
	 */
	public static String addZeros(long value, int zeroes) {
		String s = null;
		if (zeroes <=0) {
			s = Long.toString(value);
		} else {
			StringBuilder builder = new StringBuilder(Long.toString(value));
			int toFill = zeroes - builder.length();
			for (int i=0;i<toFill;i++) {
				builder.insert(0, '0');
			}
			s = builder.toString();
		}
		return s;
	}

	public static String toCompleteDateAndTime(Context context, Date date, boolean withTime, boolean userFriendly, boolean shortDate) {
		// Working on a copy keeps the caller's Date unchanged by the day shifts below; null means
		// now.
		if (date == null) date = new Date();
		else date = new Date(date.getTime());

		String ret = "";
		boolean datePrinted = false;

		if (userFriendly) {
			if (isToday(date)) {
				ret += context.getString(R.string.today);
				datePrinted = true;
			} else {
				// If date plus a day is today, then date was yesterday.
				date.setTime(date.getTime()+DateUtils.DAY_IN_MILLIS);
				if (isToday(date)) {
					ret += context.getString(R.string.yesterday);
					datePrinted = true;
				} else {
					// Going back two days tests date minus one day. The shifts that follow restore
					// the original time before formatting.
					date.setTime(date.getTime()-2*DateUtils.DAY_IN_MILLIS);
					if (isToday(date)) {
						ret += context.getString(R.string.tomorrow);
						datePrinted = true;
					}
					date.setTime(date.getTime()+2*DateUtils.DAY_IN_MILLIS);
				}
				// Undoes the one-day shift made above, so formatting sees the original instant in
				// every branch.
				date.setTime(date.getTime()-DateUtils.DAY_IN_MILLIS);
			}
		}

		if (!datePrinted) {
			if (shortDate) ret += DateFormat.getDateFormat(context).format(date);
			else ret += DateFormat.getLongDateFormat(context).format(date);
		}

		if (withTime) {
			ret += " "+context.getString(R.string.at)+" ";

			ret += DateFormat.getTimeFormat(context).format(date);
		}

		return ret;
	}

	private static boolean isToday(Date d) {
		Date today = new Date();
		return today.getDate() == d.getDate()&&today.getMonth() == d.getMonth()&&today.getYear() == d.getYear();
	}

}
