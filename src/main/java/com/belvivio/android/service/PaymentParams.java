/*
 * Carries a payment's currency, amount and description. It converts them into request parameters
 * and passes them between Android components as a Parcelable. toMap builds the string map for a
 * request, while writeToParcel and readFromParcel must keep the same field order.
 */
package com.belvivio.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvivio.android.factory.PMPaymentParams;

import java.util.HashMap;
import java.util.Map;

public final class PaymentParams implements PMPaymentParams {
    private String currency;
    private int amount;
    private String description;

    private void setAmount(final int amount) {
        this.amount = amount;
    }

    private void setCurrency(final String currency) {
        this.currency = currency;
    }

    private void setDescription(final String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Map<String, String> toMap() {
        // A null currency or description is left out of the map, but amount is always present. For
        // example, EUR, 1500, null gives {currency=EUR, amount=1500}.
        Map<String, String> map = new HashMap<String, String>();
        if (currency != null) {
            map.put("currency", currency);
        }
        map.put("amount", String.valueOf(amount));
        if (description != null) {
            map.put("description", description);
        }
        return map;
    }

    @Override
    public int getAmount() {
        return amount;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    /*
    Parcelable
     */
    @Override
    public int describeContents() {
        // Nothing special such as file descriptors is written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The write order is currency, amount, description. readFromParcel reads in that same
        // order, so changing one without the other would shift values into the wrong fields.
        out.writeString(currency);
        out.writeInt(amount);
        out.writeString(description);
    }

    /**
     * Android uses this to rebuild instances from a parcel; it delegates to the parcel
     * constructor.
     */
    public static final Parcelable.Creator<PaymentParams> CREATOR //
            = new Parcelable.Creator<PaymentParams>() {
        @Override
        public PaymentParams createFromParcel(final Parcel in) {
            return new PaymentParams(in);
        }

        @Override
        public PaymentParams[] newArray(final int size) {
            return new PaymentParams[size];
        }
    };

    /**
     * A null string written with writeString comes back as null from readString, so null fields
     * survive the round trip.
     */
    private void readFromParcel(final Parcel in) {
        currency = in.readString();
        amount = in.readInt();
        description = in.readString();
    }

    PaymentParams(final Parcel in) {
        readFromParcel(in);
    }

    public PaymentParams(final String currency, int amount, final String description) {
        this.currency = currency;
        this.amount = amount;
        this.description = description;
    }

}
