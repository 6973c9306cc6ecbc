package com.belvivio.android.service;

/**
 * The data a payment is created from.
 */
public interface PaymentData {

    /**
     * The card a payment is created from, e.g. {@link CardDetails}.
     */
    interface CardInfo {
        String getCardNumber();

        String getCardHolder();

        /** The expiry as month/year, e.g. "07/2027". */
        String getExpiryDate();

        /**
         * Sent as the cvc field of the payment request.
         */
        String getSecurityCode();
    }
}
