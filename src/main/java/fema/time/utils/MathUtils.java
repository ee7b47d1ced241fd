package fema.time.utils;

public class MathUtils {
    public static float avg(int... i) {
        float sum = 0;
        for (int ii : i) {
            sum += ii;
        }
        // With no arguments this is 0/0, which gives NaN.
        return sum / i.length;
    }

    public static int sum(int... i) {
        int sum = 0;
        for (int ii : i) {
            // Wraps silently on int overflow.
            sum += ii;
        }
        return sum;
    }
}
