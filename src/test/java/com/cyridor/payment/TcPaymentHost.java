package com.cyridor.payment;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;

import com.belvivio.android.net.RequestBuilder;
import com.belvivio.android.service.PMService;
import com.belvivio.stub.MobileApiStub;
import com.cyridor.stub.pay.ProcessorStub;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The React Native host's part for TcPayment under Robolectric: the context, the module, the JS
 * maps and promises, the payment SDK's service binding, and the stand-in servers.
 */
class TcPaymentHost {

    /** A JS promise that records how it settled. */
    static class Settled implements Promise {
        /**
         * Volatile, so the polling loop in await sees a value set from another thread.
         */
        volatile String result;
        /** How often it was settled: a JS promise settles once. */
        volatile int times;

        public void resolve(Object value) {
            result = "resolved " + value;
            times++;
        }

        public void reject(String code, String message) {
            result = "rejected " + code + " " + message;
            times++;
        }

        public void reject(String message) {
            result = "rejected " + message;
            times++;
        }
    }

    /** Started once for the process, as the gateways read their URL settings once. */
    static ProcessorStub processors;
    static MobileApiStub mobileApi;
    final ReactApplicationContext context;
    final PaymentModule module;
    final KeyPair rsa;

    TcPaymentHost() throws Exception {
        // The stubs are static and started only for the first host. Later hosts reuse them.
        if (processors == null) {
            processors = ProcessorStub.start().setSystemProperties();
            mobileApi = MobileApiStub.start();
        }
        // Set on every construction, so each host points the SDK's request builder at the stub.
        System.setProperty(RequestBuilder.BASE_URL_PROPERTY, mobileApi.url());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        PMService service = Robolectric.setupService(PMService.class);
        // Binding PMService hands back the real service's binder, so the SDK talks to it
        // in-process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PMService.class), service.onBind(null));
        context = new ReactApplicationContext(app);
        module = new PaymentModule(context);
        // Every host has its own key pair. Ciphertext only decrypts with the host that issued
        // publicKey().
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        rsa = generator.generateKeyPair();
    }

    /** The public key as the app gets it: the base64 modulus. */
    String publicKey() {
        // The modulus is in BigInteger's signed form. A 1024-bit modulus has its top bit set, so
        // it carries a leading zero byte.
        return Base64.getEncoder().encodeToString(((java.security.interfaces.RSAPublicKey) rsa.getPublic()).getModulus().toByteArray());
    }

    /** Reverses RsaEncryptor: RSA with the private key, then PKCS#1 v1.5 unpadding. */
    String decrypt(String base64) {
        RSAPrivateKey key = (RSAPrivateKey) rsa.getPrivate();
        // Plain RSA: c^d mod n, with the ciphertext read as unsigned. toByteArray drops the
        // block's leading 00, so index 0 holds the block-type byte.
        byte[] padded = new BigInteger(1, Base64.getDecoder().decode(base64)).modPow(key.getPrivateExponent(), key.getModulus()).toByteArray();
        // Padding bytes are nonzero, so the first zero after index 0 is the separator. The message
        // follows it.
        for (int i = 1; i < padded.length; i++) {
            if (padded[i] == 0) {
                return new String(Arrays.copyOfRange(padded, i + 1, padded.length));
            }
        }
        // No separator means the block was not decrypted with this key.
        return null;
    }

    /**
     * Arguments are key, value pairs. An odd count throws.
     */
    static ReadableMap map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // Each call hands out a copy, so a caller cannot change the stored entries.
        return () -> new HashMap<>(map);
    }

    /** Registers the card with the gateway of the id, for user 7 and account 42. */
    String register(int gatewayId, String apiKey, String number, String expiry, String groupInfo) throws InterruptedException {
        Settled promise = new Settled();
        // Numbers are doubles because JS numbers reach the bridge as doubles.
        module.registerCard(map("cardholder", "Ann Lee", "number", number, "expiry", expiry, "csc", "123"),
                map("userId", 7.0, "id", 70.0, "email", "ann@example.com", "country", "MX"),
                map("clientId", (double) gatewayId, "apiKey", apiKey), 42, groupInfo, promise);
        String settled = await(promise);
        // A double settle shows in the returned string, so exact-match assertions fail on it.
        return promise.times > 1 ? settled + ", settled " + promise.times + " times" : settled;
    }

    /** Runs the main looper until the promise settles (at most ~10 s). */
    static String await(Settled promise) throws InterruptedException {
        // 500 rounds of 20 ms. Returns null if the promise never settles.
        for (int i = 0; i < 500 && promise.result == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return promise.result;
    }
}
