/*
 * Exposes card payment operations to React Native JavaScript under the name returned by getName,
 * and each operation reports back through a Promise. encryptCSC encrypts a card security code with
 * a supplied RSA public key and resolves with a JSON string. registerCard validates the card, user
 * and gateway maps; if all three pass, it hands the card to a gateway client, whose result settles
 * the promise through registerCallback. The constructor runs the protocol configuration setup
 * before any bridge method is called.
 */
package com.cyridor.payment;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.cyridor.app.managers.GatewayManager;
import com.cyridor.app.payment.gateway.util.PaymentGatewayClient;
import com.cyridor.devicetracker.protocol.json.ProtocolConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentModule extends ReactContextBaseJavaModule {

    /**
     * The callback for one registerCard call; it settles that call's promise.
     */
    GatewayManager.RegisterCallback registerCallback(final Promise promise) {
        return new GatewayManager.RegisterCallback() {

            @Override
            public void onError(String errorMessage) {
                // The gateway's error message becomes the rejection code, and the human-readable
                // message is fixed.
                promise.reject(errorMessage, "Could not register card");
            }

            @Override
            public void onSuccess(JSONObject data) {
                try{
                    // Resolves with the token as a string. If the response has no "token" key, get
                    // throws, and the promise is rejected through onError with a fixed code.
                    promise.resolve(data.get("token").toString());
                } catch (JSONException e) {
                    this.onError("0xffffffff");
                }
            }
        };
    }

    public PaymentModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Runs once when the bridge creates this module, ahead of every method call on it.
        ProtocolConfig.Setup.init();
    }

    @Override
    public String getName() {
        return "TcPayment";
    }

    @ReactMethod
    public void encryptCSC(String csc, String cscKeyId, String cscKeyPublicRsa, String serialId, Promise promise){
        // Both the key id and the public key are required; if either is null, the promise is
        // rejected and no encryption is attempted.
        if(cscKeyId != null && cscKeyPublicRsa != null) {
            final JSONObject result = new JSONObject();

            com.cyridor.app.payment.gateway.util.CscEncryptor encryptor = new com.cyridor.app.payment.gateway.util.CscEncryptor(cscKeyPublicRsa, cscKeyId);
            try {
                result.put("cvv", encryptor.encrypt(csc));
                // The result holds the encrypted code under "cvv" and the encoded form of the
                // encryptor's secret under "secret", and it is resolved as one JSON string.
                result.put("secret", encryptor.encodeSecret(encryptor.getSecret()));
            }catch (JSONException e){
                promise.reject("failed");
                return;
            }
            promise.resolve(result.toString());
        } else {
            promise.reject("failed");
        }
    }

    @ReactMethod
    public void registerCard(ReadableMap cardInfo, ReadableMap userData, ReadableMap gatewayInfo, int accountId, String groupInfo, Promise promise) {
        // Each map is copied to a plain HashMap and wrapped. The checks run in the order card,
        // user, gateway, and only the first failure is reported.
        paymentdata.CardInfo card = new paymentdata.CardInfo(cardInfo.toHashMap());
        paymentdata.UserInfo user = new paymentdata.UserInfo(userData.toHashMap());
        paymentdata.GatewayInfo gateway = new paymentdata.GatewayInfo(gatewayInfo.toHashMap());

        if(!card.isValid()) {
            // Card errors use their own code, which is distinct from the code shared by user and
            // gateway errors.
            promise.reject("0x00a20000", "Invalid card details.");
        } else if(!user.isValid()) {
            promise.reject("0xffffffff", "Invalid user info.");
        } else if(!gateway.isValid()) {
            promise.reject("0xffffffff", "Invalid gateway info.");
        }else {

            // A new manager is built for each call, bound to the application context and to this
            // call's user.
            GatewayManager gatewayManager = new GatewayManager(this.getReactApplicationContext(), user);
            // The gateway client gets the gateway's client id and the caller's account id; the
            // result arrives through registerCallback.
            PaymentGatewayClient client = new PaymentGatewayClient(gateway.clientId, accountId, gatewayManager);

            // The API key and group info go along with the card, and the promise stays pending
            // until the callback fires.
            client.register(card, this.registerCallback(promise), gateway.apiKey, groupInfo);
        }
    }

    @ReactMethod
    public void requiresCSC(int accountId, Promise promise) {
        promise.reject("Not implemented");
    }

    @ReactMethod
    public void requiresIdentification(int accountId, Promise promise) {
        promise.reject("Not implemented");
    }



}
