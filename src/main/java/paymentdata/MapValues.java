package paymentdata;

import java.util.HashMap;

/**
 * Reads the entries of a JavaScript map, where numbers arrive as Double and absent keys as null.
 */
class MapValues {

    static String text(HashMap<String, Object> map, String key) {
        Object value = map.get(key);
        // Any non-null value is kept as its toString, so a number arrives as text such as "12.0".
        return value != null ? value.toString() : null;
    }

    static long number(HashMap<String, Object> map, String key) {
        Object value = map.get(key);
        // longValue truncates, so 12.9 reads as 12; anything not a Number, null included, reads as
        // 0.
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    static boolean isEmpty(String value) {
        // Null and "" are treated alike, so callers need no separate null check.
        return value == null || value.length() == 0;
    }
}
