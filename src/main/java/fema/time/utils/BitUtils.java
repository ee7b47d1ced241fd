package fema.time.utils;

/**
 * <p>Some tools to work with bit bytes</p>
 */
public class BitUtils {
    /**
     * <p>Check if the bit cell of a byte is 1 or not</p>
     * @param i The byte number
     * @param n The cell number
     * @return If the cell is 1 or not
     */
    public static boolean getBoolean(long i, int n)
    {
        // Bits count from 0 at the least significant end: i=5 (binary 101), n=2 gives true.
        return ((i >> n) & 1) == 1;
    }

    /**
     * <p>Set a bit cell of a byte at true or 1 or false or 0, return its result</p>
     * @param i The byte to modify
     * @param value The boolean value to set
     * @param n The cell to modify
     * @return The modified value
     */
    public static long setBoolean(long i, boolean value, int n)
    {
        // Uses 1L so positions 32 to 63 work; an int 1 shift would wrap at 32.
        return value ? (i | (1L<<n)) : (i & ~(1L<<n));
    }

    /**
     * <p>Get the correspondent 1 or 0 value of a cell of a byte</p>
     * @param i The byte number
     * @param n The cell number
     * @return The 1 or 0 value
     */
    public static int getBinary(long i, int n)
    {
        return getBoolean(i,n) ? 1 : 0;
    }
}
