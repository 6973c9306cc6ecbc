package com.belvivio.android.service;

import android.content.Context;

import com.belvivio.android.factory.PMPaymentParams;

/**
 * The Class PaymentTaskWithKey runs a payment task with an explicitly given
 * merchant key and service callback.
 * 
 */
final class PaymentTaskWithKey extends PaymentTask {

    /** The Merchant Key. */
    private String merchantKey;

    /** The service callback. */
    private PMService.ServiceCallback serviceCallback;

    /**
     * Instantiates a new payment task with key.
     *
     * @param context
     *            the context
     * @param cardInfo
     *            the card info
     * @param params
     *            the payment params
     * @param merchantKey
     *            the merchant public key of the Merchant
     * @param callback
     *            the callback
     */
    public PaymentTaskWithKey(final Context context, final PaymentData.CardInfo cardInfo, final PMPaymentParams params,
                              final String merchantKey, final PMService.ServiceCallback callback) {
        // Unlike PaymentTokenTask, the key and callback come from the caller. The getters below
        // return these, not the values initialize stored in PMService. A null callback is kept as
        // given.
        super(context, cardInfo, params);
        this.merchantKey = merchantKey;
        this.serviceCallback = callback;
    }

    @Override
    protected boolean requiresNetwork() {
        return false;
    }

    @Override
    String getMerchantKey() {
        return merchantKey;
    }

    @Override
    PMService.ServiceCallback getServiceCallback() {
        return serviceCallback;
    }

}
