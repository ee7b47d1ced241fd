/*
 * Float average and int sum of varargs; an empty average is NaN, and sums can overflow int.
 */
package fema.time.utils;

public class MathUtils {
    public static float avg(int... values) {
        float sum = 0;
        for (int value : values) {
            sum += value;
        }
        return sum / values.length;
    }

    public static int sum(int... values) {
        int sum = 0;
        for (int value : values) {
            sum += value;
        }
        return sum;
    }
}
