package fema.time.utils;

import android.content.Context;
import android.text.format.DateFormat;

import fema.time.R;

import java.io.InputStream;
import java.util.Date;
import java.util.Scanner;
import java.util.StringTokenizer;

public class StringUtils {

    /**
     * Aggiunge zeri a un numero. Es: addZeros(5,2) restituisce "05".
     *
     * @param n numero da elaborare
     * @param numDigit numero di cifre
     * @return "n" rappresentato da "numDigit" cifre es: (10,2) 10 (3,2) 03 (9,2) 09 (55,4) 0055
     *
     * Return "n" with "numDigit" numbers. Ex: (10,2) 10 (3,2) 03...
     */
    public static String addZeros(long n, int numDigit) {
        String out;
        if (numDigit <= 0)
            out = Long.toString(n);
        else {
            StringBuilder b = new StringBuilder(Long.toString(n));
            // If n already has numDigit or more characters, tmp is zero or negative and nothing is
            // padded, e.g. (123,2) gives "123".
            int tmp = numDigit - b.length();
            for (int c = 0; c < tmp; c++)
                b.insert(0, '0');
            out = b.toString();
        }
        return out;
    }

    /**
     * Legge tutte le linee di uno stream di testo
     *
     * @param in stream da leggere
     * @return contenuto dello stream nella stringa
     */
    public static String getStringFromInputStream(InputStream in) {
        StringBuilder b = new StringBuilder();
        Scanner s = new Scanner(in);
        while (s.hasNextLine())
            b.append(s.nextLine()).append("\n");
        return b.toString();
    }

    /**
     * Ritorna una stringa con la lettera iniziale maiuscola
     *
     * @param word setta ogni parola diviza dagli spazi
     */
    public static String capitalizeString(String input, boolean word) {
        if (input.length() != 0) {
            if (word) {
                StringTokenizer t = new StringTokenizer(input);
                StringBuilder b = new StringBuilder();
                while (t.hasMoreTokens())
                    b.append(" ").append(capitalizeString(t.nextToken(), false));
                // Drops the leading space that the first append adds. Runs of whitespace between
                // words come out as a single space, and whitespace alone as an empty string.
                input = b.length() == 0 ? "" : b.substring(1);
            } else
                input = Character.toString(input.charAt(0)).toUpperCase() + input.substring(1).toLowerCase();
        }
        return input;
    }

    /**
     * Gets a date in the form 17 Octuber, today, yesterday or tomorrow, instead of a long form.
     *
     * @param context which context
     * @param time with date
     * @param withTime wheter include time or not
     * @param userFriendly get user-friendly words
     * @param isShort if its true, the short date format is used instead of the long one
     */
    public static String toCompleteDateAndTime(Context context, Date time, boolean withTime, boolean userFriendly, boolean isShort) {
        Date date;
        // A null time means now. Otherwise the code copies the date so the setTime probes below
        // never touch the caller's object.
        if (time == null)
            date = new Date();
        else
            date = new Date(time.getTime());
        String ret = "";

        boolean dateInserted = false;
        if (userFriendly) {
            if (isToday(date)) {
                ret += context.getString(R.string.today);
                dateInserted = true;
            } else {
                // Moving one day forward lands on today only if the original date was yesterday.
                date.setTime(date.getTime() + TimeUtils.ONE_DAY_IN_MS);
                if (isToday(date)) {
                    ret += context.getString(R.string.yesterday);
                    dateInserted = true;
                } else {
                    // This is a net one day back from the original, so it matches today only if
                    // the original was tomorrow.
                    date.setTime(date.getTime() - 2 * TimeUtils.ONE_DAY_IN_MS);
                    if (isToday(date)) {
                        ret += context.getString(R.string.tomorrow);
                        dateInserted = true;
                    }
                    // The +2 days here and the -1 day below cancel the probes, so the original
                    // date is what gets formatted.
                    date.setTime(date.getTime() + 2 * TimeUtils.ONE_DAY_IN_MS);
                }
                date.setTime(date.getTime() - TimeUtils.ONE_DAY_IN_MS);
            }
        }
        if (!dateInserted)
            if (isShort)
                ret += DateFormat.getDateFormat(context).format(date);
            else
                ret += DateFormat.getLongDateFormat(context).format(date);
        if (withTime) {
            ret += " " + context.getString(R.string.at) + " ";
            ret += DateFormat.getTimeFormat(context).format(date);
        }
        return ret;
    }

    /**
     * Compares day, month and year in the default time zone, ignoring the time of day.
     */
    private static boolean isToday(Date date) {
        Date today = new Date();
        return today.getDate() == date.getDate()
                && today.getMonth() == date.getMonth()
                && today.getYear() == date.getYear();
    }

    /**
     * Callback that decides whether a candidate name can be used.
     */
    public interface OnNewName {

        boolean accept(String name);
    }

    public static String newName(final String name, OnNewName accepter, boolean firstCheckName) {
        String out = name;
        // When firstCheckName is false, the name itself is never tried and a numbered suffix is
        // always added.
        if (!firstCheckName || !accepter.accept(out)) {
            int minusUntil = 1;
            if (name.matches(".* \\([0-9]+\\)")) {
                boolean find = false;
                int val = 0;
                // i starts on the closing ")" and is decremented before use, so the first
                // character read is the last digit. Example: "Alarm (12)" reads 2, then 1 (val =
                // 12), then "(" and " ", which ends the scan with offset 5, so the base becomes
                // "Alarm".
                int i = name.length() - 1;
                int offset = 1;
                while (--i >= 0 && !find) {
                    char c = name.charAt(i);
                    if (Character.isDigit(c))
                        val += Integer.parseInt(String.valueOf(c)) * Math.pow(10, offset - 1);
                    else if (c == ' ')
                        find = true;
                    offset++;
                }
                minusUntil = offset;
                out = out.substring(0, out.length() - minusUntil);
                // restart numbering from the number already in the name
                minusUntil = val;
            }
            // This loop has no upper bound and ends only when the accepter returns true. A name
            // without a numeric suffix starts at " (1)".
            for (int val = minusUntil;; val++) {
                String str = out + " (" + val + ")";
                if (accepter.accept(str)) {
                    out = str;
                    break;
                }
            }
        }
        return out;
    }

}
