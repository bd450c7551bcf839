/*
 * Static integer helpers over a fixed table holding 1 to 7; both checks throw
 * NullPointerException, via throw null, when given zero.
 */
package app.event;

public abstract class IntUtils {

    public static final int[] values = { 1, 2, 3, 4, 5, 6, 7 };

    public static boolean equalsNonZero(int firstValue, int secondValue) {
        if (firstValue != 0) {
            return firstValue == secondValue;
        } else {
            throw null;
        }
    }

    public static int decrement(int value) {
        if (value != 0) {
            return value - 1;
        } else {
            throw null;
        }
    }
    /**
     * A maxIndex above 7 makes arraycopy throw IndexOutOfBoundsException; copyOf(3) gives {1, 2,
     * 3}.
     */
    public static int[] copyOf(int maxIndex) {
        int[] copy = new int[maxIndex];
        System.arraycopy(values, 0, copy, 0, maxIndex);
        return copy;
    }
}
