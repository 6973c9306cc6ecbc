package com.belvivio.android.service;

import android.content.Context;

import com.belvivio.android.factory.PMPaymentParams;
import com.belvivio.android.net.RequestBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates a payment from a card and params with the mobile API and reports its id, the token
 * transactions and subscriptions are made with, to the token listeners.
 */
abstract class PaymentTask extends ServiceTask {

    private final PaymentData.CardInfo cardInfo;
    private final PMPaymentParams params;

    /** The id of the created payment. */
    String paymentId;

    PaymentTask(final Context context, final PaymentData.CardInfo cardInfo, final PMPaymentParams params) {
        super(context);
        this.cardInfo = cardInfo;
        this.params = params;
    }

    /** @return the merchant key the payment is created with */
    abstract String getMerchantKey();

    /** @return the mode the payment is created in */
    abstract PMService.ServiceCallback getServiceCallback();

    @Override
    protected void execute() throws PMError {
        if (cardInfo == null) {
            throw new PMError(PMError.ErrorCode.WRONG_PARAMS, "cardInfo cannot be null"); //$NON-NLS-1$
        }
        // Null params send only the card fields; copying leaves the map toMap returned untouched.
        final Map<String, String> request = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params.toMap());
        request.put("number", cardInfo.getCardNumber());
        request.put("holder", cardInfo.getCardHolder());
        request.put("expiry", cardInfo.getExpiryDate());
        request.put("cvc", cardInfo.getSecurityCode());
        // The form encoding skips a null mode, so the field is then left out.
        request.put("mode", getServiceCallback() == null ? null : getServiceCallback().name());
        // deviceRequired is false, so the device id header is sent only if an id is stored.
        final Map<?, ?> payment = new RequestBuilder().request(RequestBuilder.apiUrl("/payments"), getMerchantKey(), PMService.deviceId, request,
                RequestBuilder.HttpMethod.POST, Map.class, true, false);
        // A missing id leaves paymentId null, and that is reported below as an internal error.
        paymentId = (String) payment.get("id");
    }

    @Override
    protected Runnable createResultRunnable(final Object callback) {
        final Listeners.TokenListener listener = (Listeners.TokenListener) callback;
        // A success without an id becomes an INTERNAL error, so onSuccess never receives null.
        final PMError failure = error != null || paymentId != null ? error : new PMError(PMError.ErrorCode.INTERNAL, "No payment id"); //$NON-NLS-1$
        return failure == null ? () -> listener.onSuccess(paymentId) : () -> listener.onError(failure);
    }
}
