/*
 * Helpers for the weather service: turning a date-time string into milliseconds, and choosing the
 * lang query parameter from the device locale.
 */
package fema.time.openweatherapi;

import fema.time.Download;

import java.util.Date;
import java.util.Locale;

public class OpenWeartherApiUtils {

    public static final String[] supportedLanguages = new String[] {
        "en", "ru", "it", "sp", "ua", "de", "pt", "pt", "pl", "fi", "nl", "fr", "bg", "se",
        "zh_tw", "zh_cn", "tr"
    };

    public static long fromStringToLong(String s) {

        // Splits on "-", "T" and ":". Only six parts, as in YYYY-MM-DDThh:mm:ss, are converted, in
        // the device's time zone. Any other shape gives 0.
        String[] arr = s.split("[\\-T:]");

        if (arr.length == 6)
            return new Date(Integer.valueOf(arr[0]) - 1900, Integer.valueOf(arr[1]) - 1,
                    Integer.valueOf(arr[2]), Integer.valueOf(arr[3]), Integer.valueOf(arr[4]),
                    Integer.valueOf(arr[5])).getTime();
        else
            return 0;
    }

    public static Download.Parametro getLanguageParameter() {
        // A language code not in the list falls back to "en".
        String l = Locale.getDefault().getLanguage();
        for (String n: supportedLanguages)
            if (l.equals(n))
                return new Download.Parametro("lang", n, Download.Parametro.Tipo.GET);
        return new Download.Parametro("lang", "en", Download.Parametro.Tipo.GET);
    }
}
