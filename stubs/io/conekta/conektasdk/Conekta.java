// Replacement for Conekta's Android SDK (io.conekta.conektasdk.Conekta): the SDK-wide settings
// that Token sends with each card. Conekta's token API is at the base URL in the system property
// "conekta.api.url" (default https://api.conekta.io).
package io.conekta.conektasdk;

import android.app.Activity;

import java.util.UUID;

public class Conekta {

    private static String publicKey;
    private static String apiVersion;
    private static String deviceFingerprint;

    public static void setPublicKey(String key) {
        publicKey = key;
    }

    public static String getPublicKey() {
        return publicKey;
    }

    public static void setApiVersion(String version) {
        apiVersion = version;
    }

    public static String getApiVersion() {
        return apiVersion;
    }

    /** Names this device session once; the id goes with every token request. */
    public static void collectDevice(Activity activity) {
        if (deviceFingerprint == null) {
            deviceFingerprint = UUID.randomUUID().toString().replace("-", "");
        }
    }

    public static String getDeviceFingerprint() {
        return deviceFingerprint;
    }

    public static String getBaseUri() {
        return System.getProperty("conekta.api.url", "https://api.conekta.io");
    }
}
