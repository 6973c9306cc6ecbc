package com.belvivio.android.factory;

import android.os.Parcelable;

import java.util.Map;

/**
 * The amount, currency and description a payment, transaction or subscription is made for.
 */
public interface PMPaymentParams extends Parcelable {

    /**
     * Being Parcelable, params can travel in an Intent or Bundle between components.
     */
    String getCurrency();

    int getAmount();

    String getDescription();

    /**
     * @return the params as they are sent to the mobile API
     */
    Map<String, String> toMap();
}
