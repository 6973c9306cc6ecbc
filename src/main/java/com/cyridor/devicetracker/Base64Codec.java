package com.cyridor.devicetracker;

import java.util.Base64;

/**
 * Base64 text for binary fields of the protocol.
 */
public class Base64Codec {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Text with line breaks or other characters outside the basic alphabet throws
     * IllegalArgumentException.
     */
    public static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
