/*
 * Reads one number from an open JSON object, skipping other names, and returns 0 when the name is
 * missing or reading fails.
 */
package fema.time.openweatherapi;

import android.util.JsonReader;

public class JsonUtils {
    public static double getDoubleFromNode(JsonReader r, String node) {

        try {

            while (r.hasNext()) {
                String n = r.nextName();
                if (n.equals(node))
                    return r.nextDouble();
                else
                    r.skipValue();
            }

        } catch (Exception e) {
        }
        return 0;
    }
}
