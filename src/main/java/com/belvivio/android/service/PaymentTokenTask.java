package com.belvivio.android.service;

import android.content.Context;
import android.text.TextUtils;

import com.belvivio.android.factory.PMPaymentParams;

/**
 * The Class PaymentTokenTask runs the payment creation with the merchant key
 * and service callback stored in {@link PMService}.
 *
 */
final class PaymentTokenTask extends PaymentTask {

    /**
     * Instantiates a new payment task.
     *
     * @param context
     *            the context
     * @param cardInfo
     *            the card info
     * @param params
     *            the payment params
     */
    public PaymentTokenTask(final Context context, final PaymentData.CardInfo cardInfo, final PMPaymentParams params) {
        super(context, cardInfo, params);
    }

    /**
     * Runs the task synchronously and returns the payment id.
     *
     * @param context
     *            the context
     * @param cardInfo
     *            the card info
     * @param params
     *            the payment params
     * @return the payment id
     * @throws PMError
     *             if the task fails or returns no payment id
     */
    static String createPaymentId(final Context context, final PaymentData.CardInfo cardInfo, final PMPaymentParams params) throws PMError {
        // Calls execute directly on the caller's thread, without PMService.runTask. Any PMError
        // from execute propagates unchanged.
        final PaymentTokenTask task = new PaymentTokenTask(context, cardInfo, params);
        task.execute();
        // A run that ends without a payment id becomes an error, so callers never receive an empty
        // id.
        if (TextUtils.isEmpty(task.paymentId)) {
            throw new PMError(PMError.ErrorCode.INTERNAL, "Internal error #15"); //$NON-NLS-1$
        }
        return task.paymentId;
    }

    @Override
    protected boolean requiresNetwork() {
        return true;
    }

    @Override
    String getMerchantKey() {
        // The key and callback are read from PMService at call time, so initialize must have
        // stored them first.
        return PMService.merchantKey;
    }

    @Override
    PMService.ServiceCallback getServiceCallback() {
        return PMService.serviceCallback;
    }
}
