/*
 * Picks a payment gateway by numeric id, initialises it with a publishable key, and hands it to
 * the caller through a GatewayInitCallback. Initialised gateways are kept in the static
 * gatewayCache, so later calls with the same key skip creation and init. Card registration goes to
 * a gateway the caller got from getGateway, with this manager's PayerRecord as the payer, and the
 * gateway's result is turned into a RegisterCallback result. The two requirement checks read flags
 * from PaymentGatewayType and need no gateway instance.
 */
package com.cyridor.app.managers;

import com.facebook.react.bridge.ReactApplicationContext;
import com.cyridor.app.payment.gateway.CardResultCallback;
import com.cyridor.app.payment.gateway.GatewayInitCallback;
import com.cyridor.app.payment.gateway.PaymentGateway;
import com.cyridor.app.payment.gateway.PaymentGatewayType;
import com.cyridor.app.payment.gateway.conekta.ConektaGateway;
import com.cyridor.app.payment.gateway.conekta2.Conekta2Gateway;
import com.cyridor.app.payment.gateway.eway.EwayGateway;
import com.cyridor.app.payment.gateway.payulatam.PayuLatamGateway;
import com.cyridor.app.payment.gateway.paymentwall.PaymentwallGateway;
import com.cyridor.app.payment.gateway.belvivio.BelvivioGateway;
import com.cyridor.app.payment.gateway.peach2.Peach2Gateway;
import com.cyridor.app.payment.gateway.stripe.StripeGateway;
import com.cyridor.common.cardpay.IdCard;
import com.cyridor.devicetracker.datatypes.PayerRecord;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class GatewayManager {

    /**
     * Passed to the gateway constructors that take it, and used in getGateway to get the current
     * activity for init.
     */
    private final ReactApplicationContext reactContext;
    /**
     * Gateways whose init succeeded, by publishable key. It outlives this manager, as the module
     * makes one for each call.
     */
    static HashMap<String, PaymentGateway> gatewayCache = new HashMap<>();
    /**
     * Sent as the payer on every registerCard call; this class only reads it.
     */
    private final PayerRecord userInfo;

    public GatewayManager(ReactApplicationContext reactContext, PayerRecord userInfo) {
        this.reactContext = reactContext;
        this.userInfo = userInfo;
    }

    /**
     * Turns the id into an enum value, then into a new gateway that is not yet initialised. It
     * returns null for ids fromId does not know and for enum values with no case here, such as
     * DATACOM (13), which falls to default.
     */
    private PaymentGateway createGateway(int gatewayId) {
        PaymentGatewayType type = PaymentGatewayType.fromId(gatewayId);

        // unknown gateway ids are treated as unsupported
        if (type == null) {
            return null;
        }

        switch (type) {
            case BELVIVIO:
                return new BelvivioGateway(reactContext);
            case EWAY:
                return new EwayGateway(reactContext);
            case STRIPE:
                return new StripeGateway();
            case PAYULATAM:
                return new PayuLatamGateway(reactContext);
            case CONEKTA:
                return new ConektaGateway();
            case CONEKTA2:
                return new Conekta2Gateway(reactContext);
            case PEACHPAYMENTS:
                return new Peach2Gateway(reactContext);
            case PAYMENTWALL:
                return new PaymentwallGateway(reactContext);
            default:
                return null;
        }
    }

    /**
     * The cache is looked up by key alone, so a hit is returned even if gatewayId names another
     * type. On a miss the gateway is created and init is called, and only a successful init stores
     * it. A failed init is not cached, so the next call tries again. Exceptions thrown by init
     * reach the caller.
     */
    public void getGateway(int gatewayId, String key, final GatewayInitCallback callback) throws Exception {
        PaymentGateway paymentGateway = gatewayCache.get(key);

        if (paymentGateway != null) {
            callback.onSuccess(paymentGateway);
            return;
        }

        paymentGateway = createGateway(gatewayId);

        if (paymentGateway == null) {
            callback.onFailure();
            return;
        }

        // getCurrentActivity can be null when no activity is attached, and the gateway gets that
        // value as it is.
        paymentGateway.init(reactContext.getCurrentActivity(), key, new GatewayInitCallback() {
            @Override
            public void onFailure() {
                callback.onFailure();
            }

            @Override
            public void onSuccess(PaymentGateway paymentGateway) {
                // The instance stored is the one init reports, under the key the caller passed.
                gatewayCache.put(key, paymentGateway);
                callback.onSuccess(paymentGateway);
            }
        });
    }

    /**
     * The exception from the gateway is dropped, so on failure the caller gets only the fixed code
     * string below and never the cause.
     */
    public void registerCard(PaymentGateway gateway, int companyId, String cardholder, String cardNumber, String cardExpiryDate, String cardCSC, ArrayList<IdCard> idCards, final RegisterCallback callback) {
        gateway.registerCard(userInfo, companyId, cardholder, cardNumber, cardExpiryDate, cardCSC, idCards, new CardResultCallback() {
            @Override
            public void onFailure(Exception e) {
                callback.onError("0xffffffff");
            }

            @Override
            public void onSuccess(JSONObject payload) {
                callback.onSuccess(payload);
            }
        });
    }

    /**
     * Unknown ids give false instead of throwing. For example, 4 has no enum value, so the result
     * is false, while 5 (PAYULATAM) gives true.
     */
    public boolean isCscRequired(int gatewayId) {
        PaymentGatewayType type = PaymentGatewayType.fromId(gatewayId);

        if (type != null) {
            return type.getRequiresCSC();
        }

        return false;
    }

    /**
     * Works the same way as isCscRequired. Id 5 gives true, and an unknown id such as 4 gives
     * false.
     */
    public boolean isIdentificationRequired(int gatewayId) {
        PaymentGatewayType type = PaymentGatewayType.fromId(gatewayId);

        if (type != null) {
            return type.getRequiresIdentification();
        }

        return false;
    }

    /**
     * Result of registerCard: onSuccess gets the payload the gateway built, and onError gets a
     * message string.
     */
    public interface RegisterCallback {
        void onError(String message);

        void onSuccess(JSONObject object);
    }
}
