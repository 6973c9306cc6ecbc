/*
 * Holds one card's number, holder name, expiry date and security code as strings, returned through
 * the getters of the card-info interface. The values are set in the constructor, and because the
 * fields are public, callers can also read or overwrite them directly.
 */
package com.belvivio.android.service;

public final class CardDetails implements PaymentData.CardInfo {

    public String cardNumber;
    public String cardHolder;
    public String expiryDate;
    public String securityCode;

    /**
     * No argument is checked here, so null or empty strings are stored exactly as given.
     */
    public CardDetails(final String cardNumber, final String cardHolder, final String expiryDate, final String securityCode) {
        this.cardNumber = cardNumber;
        this.cardHolder = cardHolder;
        this.expiryDate = expiryDate;
        this.securityCode = securityCode;
    }

    private void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    private void setCardHolder(final String cardHolder) {
        this.cardHolder = cardHolder;
    }

    private void setExpiryDate(final String expiryDate) {
        this.expiryDate = expiryDate;
    }

    private void setSecurityCode(final String securityCode) {
        this.securityCode = securityCode;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardHolder() {
        return cardHolder;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getSecurityCode() {
        return securityCode;
    }
}
