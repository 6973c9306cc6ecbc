package encoding;

/**
 * Polyline encoding of integers: 5-bit groups, low group first, each with 0x20 set while more
 * follow, offset by 63 into printable characters.
 */
public class PolylineEncoder {

    /**
     * Signed values are zigzagged first (shifted left, inverted when negative).
     */
    public static void encodeSigned(int value, StringBuffer out) {
        int v = value << 1;
        if (value < 0) {
            // -1 becomes -2, then 1, and encodes as '@'; 1 becomes 2 and encodes as 'A'.
            v = ~v;
        }
        encodeUnsigned(v, out);
    }

    public static void encodeUnsigned(int value, StringBuffer out) {
        int v = value;
        while ((v & ~0x1f) != 0) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            // The unsigned shift makes a negative input end after seven groups. For example, 32
            // encodes as "_@".
            v >>>= 5;
        }
        out.append((char) (v + 63));
    }
}
