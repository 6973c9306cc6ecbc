package com.cyridor.common.cardpay;

/**
 * An identification document of the cardholder, e.g. type "CC" with its number, that some
 * gateways (PayU Latam) send along with the card.
 */
public class IdCard {
    /**
     * These are public final fields, set only by the constructor.
     */
    public final String type;
    public final String number;

    public IdCard(String type, String number) {
        this.type = type;
        this.number = number;
    }
}
